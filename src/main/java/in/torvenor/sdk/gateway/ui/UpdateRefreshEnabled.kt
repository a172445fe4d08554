package `in`.torvenor.sdk.gateway.ui

import android.view.View

/**
 * Hides the error view once connectivity is back and enables pull-to-refresh
 * only while no web view is attached to the container.
 */
internal fun WebviewFragment.updateRefreshEnabled(): Unit {
    if (binding?.errorLayout?.errorRoot?.visibility == View.VISIBLE) {
        // The URL is reset to about:blank before the web view replaces the error view again.
        viewModel.url.set("about:blank")
        binding?.webView?.visibility = View.VISIBLE
        binding?.errorLayout?.errorRoot?.visibility = View.GONE
    }
    viewModel.internet.set(true)
    // Refresh is enabled only when the container has no children.
    binding?.swipeRefresh?.isEnabled = (binding?.webViewContainer?.childCount ?: 0) == 0
}
