package `in`.torvenor.sdk.gateway.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

/**
 * Uses the owner's default factory when it provides one, otherwise the
 * fragment's default factory.
 */
internal fun lazyViewModelFactory(
    fragment: Fragment,
    owner: Lazy<ViewModelStoreOwner>,
): () -> ViewModelProvider.Factory {
    // Owners not implementing HasDefaultViewModelProviderFactory use the fragment's factory. The
    // owner is resolved lazily on first invocation.
    return {
        (owner.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory
            ?: fragment.defaultViewModelProviderFactory
    }
}
