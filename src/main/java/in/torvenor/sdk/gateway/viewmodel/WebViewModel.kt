/*
 * Keeps the gateway page's state: observables that WebviewFragment binds (URL, loading,
 * connectivity, progress, the two clients), the page's JS bridges, and fields for pending
 * permission, geolocation and file-chooser callbacks. getUrl builds the session's login URL from
 * TorvenorViewModel. setWebViewCallback creates the WebViewClient and WebChromeClient, stores them
 * in their observables, and routes each WebView event to the one WebViewCallback, updating loading
 * and progress itself on the way. As a ViewModel it outlives the fragment's view, so these fields
 * survive re-creation.
 */
package `in`.torvenor.sdk.gateway.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SafeBrowsingResponse
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.Keep
import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.databinding.ObservableInt
import androidx.lifecycle.ViewModel
import callback.WebViewCallback
import `in`.torvenor.sdk.gateway.enums.ModuleType
import `in`.torvenor.sdk.gateway.enums.TorvenorEnvironment
import `in`.torvenor.sdk.gateway.model.JSInterface
import res.CancelMessageConstants
import res.ErrorIcons
import java.io.File

/**
 * The gateway page's state: what WebviewFragment shows and what the page's bridges set.
 */
@Keep
class WebViewModel : ViewModel() {
    val url = ObservableField<String>()
    val loading = ObservableBoolean(false)
    val loadingMessage = ObservableField<String>()
    val internet = ObservableBoolean(true)
    val progress = ObservableInt(0)
    val webViewClient = ObservableField<WebViewClient>()
    val webChromeClient = ObservableField<WebChromeClient>()
    /**
     * Ordered and free of duplicates, where a duplicate is an equal JSInterface: same name and
     * same object.
     */
    val jsInterfaces = LinkedHashSet<JSInterface>()

    var callbackPermissionRequest: PermissionRequest? = null
    var geoLocationOrigin: String? = null
    var geoLocationPermissionCallback: GeolocationPermissions.Callback? = null
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    var fileChooserParams: WebChromeClient.FileChooserParams? = null
        /**
         * Each renamed setter here frees the plain setX name for the explicit setX method below,
         * which would otherwise clash with it on the JVM.
         */
        @JvmName("assignFileChooserParams") set
    var downloadedFile: File? = null
    var retry = 0
    var timedOut = false
        @JvmName("assignTimedOut") set
    /**
     * Read once from CancelMessageConstants when the model is made.
     */
    val cancelMessage = CancelMessageConstants.cancelMessage

    /** The camera object that the page passed to startKycCamera, handed on to the camera module. */
    var cameraObject: String? = null
        @JvmName("assignCameraObject") set
    /** The camera module that the next file chooser opens. */
    var featureType: ModuleType? = null
        @JvmName("assignFeatureType") set
    /** Whether the next file chooser offers the offline KYC flow beside the upload. */
    var okycFlow = false
        @JvmName("assignOkycFlow") set

    /**
     * Headings by WebViewClient error code; any other code gives null, so callers need their own
     * fallback text.
     */
    val errorHeadingTextMap: Map<Int, String> = mapOf(
        WebViewClient.ERROR_HOST_LOOKUP to "No internet connection",
        WebViewClient.ERROR_CONNECT to "Unable to connect",
        WebViewClient.ERROR_TIMEOUT to "Connection timed out",
        WebViewClient.ERROR_FAILED_SSL_HANDSHAKE to "Secure connection failed",
        WebViewClient.ERROR_IO to "Connection interrupted",
        WebViewClient.ERROR_UNKNOWN to "Page could not be loaded"
    )
    /**
     * Covers fewer codes than the heading map: SSL handshake and IO errors get a heading but null
     * here.
     */
    val errorIconMap: Map<Int, Int> = mapOf(
        WebViewClient.ERROR_HOST_LOOKUP to ErrorIcons.offline,
        WebViewClient.ERROR_CONNECT to ErrorIcons.offline,
        WebViewClient.ERROR_TIMEOUT to ErrorIcons.offline,
        WebViewClient.ERROR_UNKNOWN to ErrorIcons.webViewError
    )

    fun setCameraObject(cameraObject: String?) { this.cameraObject = cameraObject }
    fun setFeatureType(featureType: ModuleType?) { this.featureType = featureType }
    fun setOkycFlow(okycFlow: Boolean) { this.okycFlow = okycFlow }
    fun setFileChooserParams(params: WebChromeClient.FileChooserParams?) { fileChooserParams = params }
    fun setTimedOut(timedOut: Boolean) { this.timedOut = timedOut }

    /**
     * The gateway's login page for the session: production or sandbox host, the document, the
     * customer and the caller's token and additional data as query parameters.
     */
    fun getUrl(torvenorViewModel: TorvenorViewModel, context: Context): String {
        // Any environment but PRODUCTION, null included, selects the ext host.
        val host = if (torvenorViewModel.config.environment == TorvenorEnvironment.PRODUCTION) "https://app.gateway.example" else "https://ext.gateway.example"
        // documentId goes into the path unencoded, while appendQueryParameter percent-encodes each
        // query value, so an identifier "a b" becomes "a%20b".
        val builder = Uri.parse("$host/gateway/login/${torvenorViewModel.documentId}").buildUpon()
            .appendQueryParameter("identifier", torvenorViewModel.identifier)
            .appendQueryParameter("aar_version", torvenorViewModel.aarVersion ?: "")
            .appendQueryParameter("package", context.packageName)
        torvenorViewModel.tokenId?.let { builder.appendQueryParameter("token_id", it) }
        // Extra pairs follow the fixed ones; a key such as "identifier" adds a second value rather
        // than replacing the first.
        torvenorViewModel.additionalData?.forEach { (key, value) -> builder.appendQueryParameter(key, value) }
        return builder.build().toString()
    }

    /** Makes the page's clients, which hand each event to [callback]. */
    fun setWebViewCallback(callback: WebViewCallback) {
        webViewClient.set(object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) = callback.onPageStarted(view, url, favicon)

            override fun onPageFinished(view: WebView?, url: String?) {
                // Cleared before the callback runs, so the callback already reads loading as
                // false.
                loading.set(false)
                callback.onPageFinished(url)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Failures of subresources such as images are dropped; a main-frame failure with
                // no error object reports ERROR_UNKNOWN.
                if (request?.isForMainFrame == true) {
                    callback.onReceivedError(error?.errorCode ?: ERROR_UNKNOWN, error?.description?.toString(), request.url?.toString())
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?) = callback.shouldOverrideUrlLoading(view, request)

            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                // The callback only sees the request; returning null lets WebView load it as
                // usual.
                callback.shouldInterceptRequest(request, null)
                return null
            }

            override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                callback.onRenderProcessGone(view, detail)
                // True tells WebView the app dealt with the dead renderer, so the app keeps
                // running; this WebView cannot be used again.
                return true
            }

            override fun onSafeBrowsingHit(view: WebView?, request: WebResourceRequest?, threatType: Int, response: SafeBrowsingResponse?) =
                callback.onSafeBrowsingHit(request, threatType, response)
        })
        webChromeClient.set(object : WebChromeClient() {
            // progress runs from 0 to 100 as WebView reports it.
            override fun onProgressChanged(view: WebView?, newProgress: Int) = progress.set(newProgress)

            override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                // A tapped link opens outside; a window that the script opens becomes the popup.
                val link = view?.hitTestResult?.extra
                // When script opens the window, no link is under the touch, so a null Uri goes on;
                // returning true promises WebView a new window through resultMsg.
                callback.onCreateWindow(link?.let { Uri.parse(it) }, resultMsg)
                return true
            }

            override fun onCloseWindow(window: WebView?) = callback.onCloseWindow()

            override fun onGeolocationPermissionsShowPrompt(origin: String?, geoCallback: GeolocationPermissions.Callback?) =
                callback.onGeolocationPermissionsShowPrompt(origin, geoCallback)

            override fun onPermissionRequest(request: PermissionRequest?) = callback.onRequestPermission(request)

            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
                callback.onShowFileChooser(filePathCallback, fileChooserParams)
                // True keeps the chooser request open until filePathCallback is called, with null
                // on cancel; WebView offers no further chooser before that call.
                return true
            }
        })
    }
}
