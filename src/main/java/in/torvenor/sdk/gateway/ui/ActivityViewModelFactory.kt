package `in`.torvenor.sdk.gateway.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

/**
 * Factory producer that resolves the activity's default factory when invoked.
 */
internal fun Fragment.activityViewModelFactory(): () -> ViewModelProvider.Factory {
    // Resolved at invocation, and throws if the fragment has no activity then.
    return { requireActivity().defaultViewModelProviderFactory }
}
