package `in`.torvenor.sdk.gateway.ui

import android.view.View

/**
 * Updates the progress bar and, once loading completes, hides the overlay,
 * clears the refresh indicator and subtitle and cancels the [timeout].
 */
internal fun WebviewFragment.updateProgress(progress: Int): Unit {
    binding?.progressBar?.setProgress(progress)
    binding?.progressBar?.animateProgress(1000, 1.0f)
    // Any value of 100 or more counts as complete. For example, 40 keeps the bar shown and 100
    // hides it.
    binding?.progressBar?.visibility = if (progress < 100) View.VISIBLE else View.GONE
    if (progress < 100) {
        // Below 100, the overlay shows only when isTorvenorPage() is true.
        binding?.loadingView?.visibility = if (isTorvenorPage()) View.VISIBLE else View.GONE
    } else {
        binding?.swipeRefresh?.isRefreshing = false
        binding?.swipeRefresh?.isEnabled = false
        binding?.loadingView?.visibility = View.GONE
        binding?.subtitleText?.text = ""
        // Nothing is cancelled when timeout is null.
        timeout?.cancel()
    }
}
