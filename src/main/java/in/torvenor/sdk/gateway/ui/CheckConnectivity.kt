package `in`.torvenor.sdk.gateway.ui

import android.view.View
import kotlinx.coroutines.delay

/**
 * Waits two seconds and, if the device is still offline, marks the connection
 * as lost and shows the disconnected error while a page is loading.
 */
internal suspend fun WebviewFragment.checkConnectivity(): Unit {
    // Checked after two seconds, so a connection restored within that time shows no error.
    delay(2000)
    if (isConnected().not()) {
        viewModel.internet.set(false)
        binding?.swipeRefresh?.isRefreshing = false
        if (viewModel.loading.get()) {
            // Shown only if the error view is not already visible.
            if (binding?.errorLayout?.errorRoot?.visibility == View.GONE) {
                showWebViewError(-2, "net::ERR_INTERNET_DISCONNECTED")
            }
        }
        // Refresh is disabled whenever offline, whether or not a page is loading.
        binding?.swipeRefresh?.isEnabled = false
    }
}
