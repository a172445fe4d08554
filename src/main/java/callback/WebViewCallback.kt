/*
 * Collects the WebView client and chrome-client events a host may act on into one contract. Only
 * shouldOverrideUrlLoading returns a value, a Boolean; every other hook returns nothing, so hosts
 * answer through the platform objects passed in, such as the geolocation, file-chooser and
 * safe-browsing callbacks.
 */
package callback

import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SafeBrowsingResponse
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.annotation.Keep

/**
 * Host hooks for WebView page, window, download, geolocation, permission, safe-browsing and file
 * chooser events. Every
 * parameter is nullable except the Int and Long ones.
 */
@Keep
interface WebViewCallback {
    fun onCloseWindow()
    fun onCreateWindow(uri: Uri?, message: Message?)
    fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long
    )

    fun onGeolocationPermissionsShowPrompt(
        origin: String?, callback: GeolocationPermissions.Callback?
    )

    fun onPageFinished(url: String?)
    fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?)
    fun onShowFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?
    )

    /**
     * Receives the response as an argument rather than returning one.
     */
    fun shouldInterceptRequest(request: WebResourceRequest?, response: WebResourceResponse?)

    fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?)

    /**
     * The parameter named url carries the whole WebResourceRequest, not a URL string.
     */
    fun shouldOverrideUrlLoading(view: WebView?, url: WebResourceRequest?): Boolean

    fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?)

    fun onRequestPermission(request: PermissionRequest?)

    fun onSafeBrowsingHit(request: WebResourceRequest?, threatType: Int, callback: SafeBrowsingResponse?)
}
