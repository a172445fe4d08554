/*
 * Prepares a WebView for the gateway page: it clears stored form data, history and cache, and
 * enables JavaScript, DOM storage, pop-up windows and geolocation. It then loads the url and
 * exposes each JS interface; the two setters only assign clients.
 */
package `in`.torvenor.sdk.gateway.binding

import android.annotation.SuppressLint
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.Keep
import `in`.torvenor.sdk.gateway.model.JSInterface

@SuppressLint("JavascriptInterface", "SetJavaScriptEnabled")
@Keep
internal fun loadUrl(
    webView: WebView, url: String?, jsInterfaces: Collection<JSInterface>?
) {
    // This is a static switch: it turns off remote debugging for every WebView in the process, not
    // just this one.
    WebView.setWebContentsDebuggingEnabled(false)
    webView.clearFormData()
    webView.clearHistory()
    webView.clearCache(true)
    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

    val settings = webView.settings
    settings.saveFormData = false
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    webView.requestFocus(View.FOCUS_DOWN)
    settings.javaScriptCanOpenWindowsAutomatically = true
    settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
    settings.setSupportMultipleWindows(true)
    settings.setGeolocationEnabled(true)
    // Geolocation state is stored under the app's private files directory.
    settings.setGeolocationDatabasePath(webView.context.filesDir.path)

    if (url != null) {
        webView.loadUrl(url)
    }

    // A null collection adds nothing; each interfaceObject becomes visible to page scripts under
    // its name.
    jsInterfaces?.forEach {
        webView.addJavascriptInterface(it.interfaceObject, it.name)
    }
}

@Keep
internal fun setWebChromeClient(webView: WebView, client: WebChromeClient) {
    webView.webChromeClient = client
}

@Keep
internal fun setWebViewClient(webView: WebView, client: WebViewClient) {
    webView.webViewClient = client
}
