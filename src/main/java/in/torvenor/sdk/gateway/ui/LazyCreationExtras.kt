package `in`.torvenor.sdk.gateway.ui

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Uses the given extras when available, otherwise the owner's default creation
 * extras, falling back to [CreationExtras.Empty].
 */
internal fun lazyCreationExtras(
    extrasProducer: (() -> CreationExtras?)?,
    owner: Lazy<ViewModelStoreOwner>,
): () -> CreationExtras {
    return {
        // The owner is resolved only when the producer is missing or returns null. The lambda
        // never returns null.
        extrasProducer?.invoke()
            ?: (owner.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras
            ?: CreationExtras.Empty
    }
}
