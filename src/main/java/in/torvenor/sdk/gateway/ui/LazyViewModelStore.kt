package `in`.torvenor.sdk.gateway.ui

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/**
 * Store producer that reads the `ViewModelStore` of the lazily resolved [owner].
 */
internal fun lazyViewModelStore(owner: Lazy<ViewModelStoreOwner>): () -> ViewModelStore {
    // Reading owner.value here defers resolving the owner until the store is requested.
    return { owner.value.viewModelStore }
}
