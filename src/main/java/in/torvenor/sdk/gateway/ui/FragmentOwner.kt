package `in`.torvenor.sdk.gateway.ui

import androidx.fragment.app.Fragment

/**
 * Owner producer that returns the fragment itself.
 */
internal fun Fragment.fragmentOwner(): () -> Fragment {
    // Captures the receiver fragment itself, not its activity or parent.
    return { this }
}
