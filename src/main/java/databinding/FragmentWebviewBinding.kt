/*
 * Finds the web page screen's views once, at construction, in a root that is already inflated.
 * bind is the entry point, and the nested ErrorLayout gathers the error page's views from that
 * same root.
 */
package databinding

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lansaro.android.R

/**
 * The views of fragment_webview, looked up once.
 */
class FragmentWebviewBinding private constructor(val root: View) {
    /**
     * The !! makes binding fail at once with a NullPointerException when the layout lacks an id,
     * so every property here is non-null once bind returns.
     */
    val webView: WebView = root.findViewById<WebView>(R.id.web_view)!!
    val swipeRefreshLayout: SwipeRefreshLayout = root.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)!!
    val popupContainer: RelativeLayout = root.findViewById<RelativeLayout>(R.id.popup_container)!!
    val progressView: ProgressBar = root.findViewById<ProgressBar>(R.id.progress_view)!!
    val loadingLayout: LinearLayout = root.findViewById<LinearLayout>(R.id.loading_layout)!!
    val loadingMessageText: TextView = root.findViewById<TextView>(R.id.loading_message_text)!!
    val errorLayout = ErrorLayout(root)

    /** The error page: shown in place of the web view when a load fails. */
    class ErrorLayout(root: View) {
        val errorContainer: LinearLayout = root.findViewById<LinearLayout>(R.id.error_container)!!
        val errorIcon: ImageView = root.findViewById<ImageView>(R.id.error_icon)!!
        val errorHeading: TextView = root.findViewById<TextView>(R.id.error_heading)!!
        val errorDescription: TextView = root.findViewById<TextView>(R.id.error_description)!!
        val errorSuggestion: TextView = root.findViewById<TextView>(R.id.error_suggestion)!!
        val retryButton: Button = root.findViewById<Button>(R.id.retry_button)!!
    }

    companion object {
        @JvmStatic
        fun bind(view: View) = FragmentWebviewBinding(view)
    }
}
