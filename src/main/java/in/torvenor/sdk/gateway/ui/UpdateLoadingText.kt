package `in`.torvenor.sdk.gateway.ui

import androidx.core.content.ContextCompat
import androidx.databinding.ObservableBoolean
import android.view.View
import res.CancelMessageConstants
import res.ColorRes

/**
 * Updates the title text and the header bar's colour and visibility for the
 * current [loading] state.
 */
internal fun WebviewFragment.updateLoadingText(loading: ObservableBoolean): Unit {
    // Every binding access uses ?., so nothing happens while the binding is null.
    binding?.titleText?.text = getString(
        if (loading.get()) CancelMessageConstants.titleWhileLoading else CancelMessageConstants.titleLoaded
    )
    binding?.headerBar?.setBackgroundColor(
        ContextCompat.getColor(
            requireContext(),
            if (loading.get()) ColorRes.headerWhileLoading else ColorRes.headerLoaded
        )
    )
    // The header bar is hidden during loading, so the loading colour set above is not visible
    // until it is shown again.
    binding?.headerBar?.visibility = if (loading.get()) View.GONE else View.VISIBLE
}
