package `in`.torvenor.sdk.gateway.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

/**
 * Store producer that resolves the activity's `ViewModelStore` when invoked.
 */
internal fun Fragment.activityViewModelStore(): () -> ViewModelStore {
    // requireActivity runs on each invocation and throws if the fragment has no activity then.
    return { requireActivity().viewModelStore }
}
