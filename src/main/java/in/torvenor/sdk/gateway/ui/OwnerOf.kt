package `in`.torvenor.sdk.gateway.ui

import androidx.lifecycle.ViewModelStoreOwner

/**
 * Wraps [producer] so that its result is returned as a [ViewModelStoreOwner].
 */
internal fun ownerOf(producer: () -> Any?): () -> ViewModelStoreOwner {
    // The cast runs on each call. A null result or a non-owner throws.
    return { producer() as ViewModelStoreOwner }
}
