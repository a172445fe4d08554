package `in`.torvenor.sdk.gateway.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Uses the given extras when available, otherwise the activity's default
 * creation extras.
 */
internal fun Fragment.activityCreationExtras(
    extrasProducer: (() -> CreationExtras?)?,
): () -> CreationExtras {
    // A null producer and a null result both fall back to the activity's defaults. The activity is
    // resolved only in that case.
    return { extrasProducer?.invoke() ?: requireActivity().defaultViewModelCreationExtras }
}
