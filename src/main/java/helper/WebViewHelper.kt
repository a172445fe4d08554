package helper

import android.webkit.WebView
import `in`.torvenor.sdk.gateway.model.JSInterface

/**
 * The gateway's WebView set-up, as the fragment calls it.
 */
internal object WebViewHelper {
    fun loadUrl(webView: WebView, url: String?, jsInterfaces: Collection<JSInterface>?) =
        `in`.torvenor.sdk.gateway.binding.loadUrl(webView, url, jsInterfaces)
}
