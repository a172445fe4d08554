package `in`.torvenor.sdk.gateway.ui

import android.view.View
import androidx.databinding.ObservableBoolean

/**
 * Shows or hides the loading overlay ([loadingView]).
 */
internal fun WebviewFragment.updateProgressVisibility(visible: ObservableBoolean): Unit {
    // GONE rather than INVISIBLE, so the hidden overlay takes no layout space.
    binding?.loadingView?.visibility = if (visible.get()) View.VISIBLE else View.GONE
}
