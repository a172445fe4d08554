/*
 * Runs a WebView-based gateway flow inside a fragment. It loads the URL held in WebViewModel,
 * switches between the loading, progress and error layouts, and hands the outcome to the host
 * activity as a fragment result through close. Page loads are driven by observing viewModel.url:
 * every change calls loadWebviewWithGivenUrl, and reloads go through "about:blank", which
 * onPageStarted swaps back for the real URL. WebView client events arrive through the
 * WebViewCallback overrides. File choosing, permissions, location and native module screens run
 * through activity-result launchers whose handlers answer the callbacks stored on the view model.
 * Observers and the network callback are added in onCreate and removed in onDestroy, so the two
 * must stay paired.
 */
package `in`.torvenor.sdk.gateway.ui

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.DocumentsContract
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.DownloadListener
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SafeBrowsingResponse
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.Keep
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.databinding.Observable
import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.databinding.ObservableInt
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import app.webbridge.TorvenorGatewayBridge
import app.webbridge.FeatureJsBridge
import app.webbridge.GatewayEventBridge
import callback.WebViewCallback
import com.torvenor.torvenor_permissions.PermissionsActivity
import databinding.FragmentWebviewBinding
import helper.WebViewHelper
import `in`.torvenor.sdk.gateway.TORVENOR_RESULT
import `in`.torvenor.sdk.gateway.TorvenorActivity
import `in`.torvenor.sdk.gateway.enums.TorvenorErrorCode
import `in`.torvenor.sdk.gateway.enums.ModuleType
import `in`.torvenor.sdk.gateway.event.model.GatewayEvent
import `in`.torvenor.sdk.gateway.interfaces.GATEWAY_EVENT
import `in`.torvenor.sdk.gateway.model.JSInterface
import `in`.torvenor.sdk.gateway.providersList.AvailableFeatureRegistrationInterfaces
import `in`.torvenor.sdk.gateway.viewmodel.TorvenorViewModel
import `in`.torvenor.sdk.gateway.viewmodel.WebViewModel
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import res.CancelMessageConstants
import res.ErrorIcons
import res.R

/**
 * Receives the WebView client events forwarded through WebViewCallback and the page's downloads
 * through DownloadListener. It is open so a subclass can override close, onFileDownload and the
 * view model.
 */
@Keep
open class WebviewFragment : BaseFragment(R.layout.fragment_webview), WebViewCallback, DownloadListener {
    // region Fields
    var binding: FragmentWebviewBinding? = null //View binding object
    /**
     * Kept so that onDestroyView can cancel it.
     */
    private var webViewErrorDialog: AlertDialog? = null //Alert dialog for webview error
    private var cancelDialog: AlertDialog? = null //Alert dialog for cancel action
    /**
     * Referenced from inside its own button handlers so that each choice can dismiss it, which
     * then runs the dismiss listener set in showOkycOptions.
     */
    private var storageSelectionDialog: AlertDialog? = null
    /**
     * Stays enabled from onCreate until close disables it; after that, back presses pass to the
     * next handler in the activity's dispatcher.
     */
    var onBackPressedCallback: OnBackPressedCallback? = null
    /**
     * Created only when the host activity is a TorvenorActivity; otherwise it stays null and the
     * offline KYC option in showOkycOptions yields false.
     */
    private var gatewayBridge: TorvenorGatewayBridge? = null
    /**
     * Stops onGeolocationPermissionsShowPrompt from launching a second permissions screen while
     * one is open. It is cleared when the result arrives or when the permissions are already held.
     */
    internal var isAwaitingPermissionsResponse = false
    /**
     * Only one timer exists at a time. initialiseTimeOutObject cancels the old one, and
     * onPageFinished, showWebViewError and onDestroy cancel the current one.
     */
    internal var timeout: CountDownTimer? = null //CountDownTimer object used to show time out error after certain interval of time.

    /**
     * Holds the pending delayed error display, so a newer error cancels it and only the last error
     * within 2 seconds is shown.
     */
    private var pageLoadErrorJob: Job? = null

    //Webview Popup for multiple windows
    var webViewPopup: WebView? = null

    /**
     * Scoped to the activity. It supplies the theme colours and is passed to viewModel.getUrl to
     * build the page URL.
     */
    private val torvenorViewModel: TorvenorViewModel by activityViewModels()

    //Reference of WebViewModel Object to support MVVM pattern.
    open val viewModel: WebViewModel by viewModels()

    /**
     * All launchers are created as field initializers because the Activity Result API requires
     * registration before the fragment is created.
     */
    private val locationPermissionsActivityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onLocationPermissionResult(it)
        }

    private val permissionsActivityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult ->
            onPermissionsResult(activityResult)
        }

    /**
     * Answers the stored geolocation callback with allow or deny. Retain is passed as false, so
     * the WebView does not remember the answer and the page's next request prompts again.
     */
    private fun onLocationPermissionResult(activityResult: ActivityResult) {
        if (activityResult.resultCode == Activity.RESULT_OK) {
            viewModel.geoLocationPermissionCallback?.invoke(
                viewModel.geoLocationOrigin, true, false
            )
            // On success the flag is cleared here; on denial it is cleared in
            // handleLocationDenied.
            isAwaitingPermissionsResponse = false
        } else {
            viewModel.geoLocationPermissionCallback?.invoke(
                viewModel.geoLocationOrigin, false, false
            )

            // Uses the view's lifecycle scope, and viewLifecycleOwner throws if no view exists
            // when the result arrives.
            viewLifecycleOwner.lifecycleScope.launch {
                handleLocationDenied(activityResult)
            }

        }
    }

    /**
     * Grants every resource the page asked for, or denies them all; there is no partial grant.
     */
    private fun onPermissionsResult(activityResult: ActivityResult) {
        if (activityResult.resultCode == Activity.RESULT_OK) {
            viewModel.callbackPermissionRequest?.grant(viewModel.callbackPermissionRequest?.resources)
        } else {
            viewModel.callbackPermissionRequest?.deny()
        }
    }

    /**
     * The system calls these on its own thread, not the main one, so each callback hops to Main
     * before it changes the observable internet state.
     */
    private val networkCallback: ConnectivityManager.NetworkCallback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                lifecycleScope.launch(Dispatchers.Main) {
                    onNetworkAvailable()
                }
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                lifecycleScope.launch(Dispatchers.Main) {
                    onNetworkLost()
                }
            }
        }

    /**
     * A network becoming available sets internet to true; onNetworkLost sets it to false.
     */
    private fun onNetworkAvailable() {
        handleNetworkChange(false)
    }

    private fun onNetworkLost() {
        handleNetworkChange(true)
    }

    private fun onProgressChangeObserved(sender: Observable?) {
        handleProgressChange(sender)
    }

    private fun onLoadingMessageChanged(message: String) {
        handleLoadingMessage(message)
    }

    private fun onInternetChanged(sender: Observable?) {
        handleInternetChange(sender)
    }

    private fun onProgressChanged(progress: Int) {
        handleProgressValue(progress)
    }

    /**
     * The pending filePathCallback must be answered every time; an empty array tells the page that
     * nothing was chosen. parseResult returns null for a result code other than RESULT_OK, which
     * the page also treats as a cancel.
     */
    private fun onFileChooserResult(activityResult: ActivityResult) {
        if (activityResult.data == null || activityResult.data!!.data == null) {
            viewModel.filePathCallback?.onReceiveValue(arrayOf())
        } else {
            val result = WebChromeClient.FileChooserParams.parseResult(
                activityResult.resultCode, activityResult.data
            )
            viewModel.filePathCallback?.onReceiveValue(result)
        }
    }

    /**
     * Picks a branch by the "module" string extra. A result with no data intent returns at once,
     * so any pending filePathCallback is left unanswered in that case.
     */
    private fun onActivityModuleResult(activityResult: ActivityResult) {
        val data = activityResult.data ?: return
        val resultCode = activityResult.resultCode
        when (data.getStringExtra("module")) {
            ModuleType.ESIGN_OTP.toString(), ModuleType.ESIGN_BIOMETRICS.toString() -> {
                // Every result code except -1000 and RESULT_OK closes the flow using details from
                // "failingBundle". For example, RESULT_CANCELED with no bundle closes with
                // response and error code 1002 and the permissions-required message.
                if (resultCode != -1000 && resultCode != Activity.RESULT_OK) {
                    // Handle esign cases (failures)
                    val bundle = data.getBundleExtra("failingBundle")
                    val responseCode = data.getIntExtra("response_code", 1002)
                    val message = bundle?.getString("message") ?: TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED.message
                    // Bundle.getInt returns 0 for a missing key, so the 1002 fallback applies only
                    // when the bundle itself is null.
                    val errorCode = bundle?.getInt("error_code") ?: 1002
                    // An empty failing_url is replaced by the current page URL. A missing key
                    // stays null, and close passes that null through unchanged.
                    val failingUrl = bundle?.getString("failing_url")?.ifEmpty {
                        viewModel.getUrl(torvenorViewModel, requireContext())
                    }
                    close(responseCode, message, errorCode, failingUrl, bundle?.getString("permissions"))
                } else {
                    val signCompletionResponse = data.getStringExtra("signCompletionResponse")
                    // Posting to the main looper runs the JavaScript call after this result
                    // dispatch has finished.
                    val handler = Handler(Looper.getMainLooper())
                    handler.post { evaluateEsignComplete(signCompletionResponse) }
                }
            }

            ModuleType.KYC_OFFLINE.toString() -> {
                // Reset whatever the result is, so the next file chooser request takes the module
                // path again.
                viewModel.okycFlow = false
                if (resultCode == Activity.RESULT_OK) {
                    val okycResponse = data.getBundleExtra("okycResponse")

                    val shareCode: String = okycResponse?.getString("share_code") ?: ""
                    val aadhaarXmlUri: Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        okycResponse?.getParcelable("aadhaar_xml", Uri::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        okycResponse?.getParcelable("aadhaar_xml")
                    }

                    // The page's file input receives the XML URI. With no URI, the user sees the
                    // returned message or a generic one, and the chooser is answered empty.
                    if (aadhaarXmlUri != null) viewModel.filePathCallback?.onReceiveValue(
                        arrayOf(
                            aadhaarXmlUri
                        )
                    )
                    else {
                        Toast.makeText(
                            requireContext(),
                            okycResponse?.getString("message") ?: "Something went wrong",
                            Toast.LENGTH_SHORT
                        ).show()
                        viewModel.filePathCallback?.onReceiveValue(arrayOf())
                    }

                    val responseCode = okycResponse?.getInt("response_code")
                    val message = okycResponse?.getString("message")
                    // The values are pasted into the script as single-quoted strings. A null
                    // bundle or missing message shows up in the page as the text "null".
                    binding?.webView?.loadUrl(
                        "javascript:offlineKycSDKCallback('${responseCode}','${message}', '${shareCode}')"
                    )
                }
            }

            // On RESULT_OK the captured media URI answers the chooser. The other listed codes
            // either notify the app or close the flow.
            ModuleType.KYC_ML.toString(), ModuleType.KYC_NATIVE.toString() -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        val videoUri: Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            data.extras?.getParcelable("mediaFileUri", Uri::class.java)
                        } else {
                            @Suppress("DEPRECATION")
                            data.extras?.getParcelable("mediaFileUri")
                        }
                        if (videoUri != null) viewModel.filePathCallback?.onReceiveValue(
                            arrayOf(
                                videoUri
                            )
                        )
                        else viewModel.filePathCallback?.onReceiveValue(arrayOf())
                    }

                    // For these codes the bundle's message is wrapped in a GatewayEvent and
                    // broadcast. setPackage limits delivery to this app, and the chooser is then
                    // answered empty.
                    1002, 1010, -1000 -> {
                        val bundle = data.getBundleExtra("bundle")
                        val sendIntent = Intent()
                        val updateJSON = JSONObject()
                        updateJSON.put("message", bundle?.getString("message"))
                        val gatewayEvent = GatewayEvent(updateJSON)
                        sendIntent.action = GATEWAY_EVENT
                        sendIntent.putExtra(
                            "updateGatewayEvent", gatewayEvent.toString()
                        )
                        sendIntent.setPackage(requireActivity().packageName)
                        requireActivity().sendBroadcast(sendIntent)
                        viewModel.filePathCallback?.onReceiveValue(arrayOf())
                    }

                    // Permission failures and every unlisted code close the flow with the same
                    // bundle-derived values as the esign failure branch.
                    TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED.errorCode -> {
                        val bundle = data.getBundleExtra("bundle")
                        val responseCode = data.getIntExtra("response_code", 1002)
                        val message = bundle?.getString("message") ?: TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED.message
                        val errorCode = bundle?.getInt("error_code") ?: 1002
                        val failingUrl = bundle?.getString("failing_url")?.ifEmpty {
                            viewModel.getUrl(torvenorViewModel, requireContext())
                        }
                        close(responseCode, message, errorCode, failingUrl, bundle?.getString("permissions"))
                    }

                    else -> {
                        // Handle KYC cases
                        val bundle = data.getBundleExtra("bundle")
                        val responseCode = data.getIntExtra("response_code", 1002)
                        val message = bundle?.getString("message") ?: TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED.message
                        val errorCode = bundle?.getInt("error_code") ?: 1002
                        val failingUrl = bundle?.getString("failing_url")?.ifEmpty {
                            viewModel.getUrl(torvenorViewModel, requireContext())
                        }
                        close(responseCode, message, errorCode, failingUrl, bundle?.getString("permissions"))
                    }
                }
            }

            // Only RESULT_OK is handled; the failure object is forwarded to the page on the main
            // looper.
            ModuleType.ESIGN_MANDATE.toString() -> {
                if (resultCode == Activity.RESULT_OK) {
                    val upiFailureObj = data.getStringExtra("upiFailureObj")
                    val handler = Handler(Looper.getMainLooper())
                    handler.post { evaluateUpiFailure(upiFailureObj) }
                }
            }
        }
    }

    /**
     * The string is inserted into the script unquoted, so it must already be a JavaScript
     * expression such as JSON; null becomes the literal null.
     */
    private fun evaluateUpiFailure(upiFailureObj: String?) {
        binding?.webView?.loadUrl("javascript:getUpiFailureFromMobileSDK($upiFailureObj)")
    }

    private fun evaluateEsignComplete(esignCompletionResponse: String?) {
        binding?.webView?.loadUrl("javascript:androidEsignComplete($esignCompletionResponse)")
    }

    /**
     * Also handed to gatewayBridge in onCreate, so modules started from the page's JavaScript
     * bridge return through onActivityModuleResult as well.
     */
    private val activityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onActivityModuleResult(result)
        }

    /**
     * The request matches any network with internet capability on Ethernet, Wi-Fi, VPN or cellular
     * transport. onAvailable and onLost fire for each matching network.
     */
    private fun createInternetConnectivityObserver() {
        val connectivityManager =
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET).addTransportType(NetworkCapabilities.TRANSPORT_WIFI).addTransportType(NetworkCapabilities.TRANSPORT_VPN).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build()
        connectivityManager?.registerNetworkCallback(request, networkCallback)
    }

    /**
     * Both pull-to-refresh and the retry button reload by way of "about:blank"; see onPageStarted.
     */
    private fun initListeners() {
        binding?.webView?.setDownloadListener(this)
        //Below code is used to reload the webview when user swipes down from SwipeRefreshView.
        binding?.swipeRefreshLayout?.setOnRefreshListener { viewModel.url.set("about:blank") }
        binding?.errorLayout?.retryButton?.setOnClickListener {
            viewModel.url.set("about:blank")
        }
    }

    /**
     * Cancelling first keeps a single running timer. The timer runs for 40000 ms and ticks every
     * 10000 ms, but the ticks do nothing; only onFinish acts.
     */
    private fun initialiseTimeOutObject() {
        if (timeout != null) {
            timeout!!.cancel()
        }
        //40 seconds will be the maximum wait time for page loading.
        timeout =
            object : CountDownTimer(40000L, 10000L) {
                override fun onTick(millisUntilFinished: Long) {}
                // Runs only if no page finish or error cancelled the timer within 40 seconds.
                override fun onFinish() { //Enabling the SwipeRefreshView to again reload the WebView.
                    binding?.swipeRefreshLayout?.isEnabled = true
                    //Stopping the WebView.
                    binding?.webView?.stopLoading()
                    //Displaying the error.
                    showWebViewError(WebViewClient.ERROR_TIMEOUT, "net::ERR_CONNECTION_TIMED_OUT")
                }
            }.start()
    }

    /** This method evaluates is there is an Internet connection present */
    val isConnected: Boolean
        get() {
            // With no ConnectivityManager available, the device is assumed to be connected.
            val connectivityManager =
                context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                    ?: return true
            val networkCapabilities =
                connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            // Connected means the active network has internet capability and at least one of the
            // four listed transports. An active network with none of those transports, or no
            // active network at all, gives false.
            return !(networkCapabilities == null || !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) || !(networkCapabilities.hasTransport(
                NetworkCapabilities.TRANSPORT_ETHERNET
            ) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(
                NetworkCapabilities.TRANSPORT_VPN
            ) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)))
        }

    /**
     * True when the current URL starts with either of the two gateway host prefixes; a null URL
     * gives false. Back handling uses this to decide between going back and asking to cancel.
     */
    fun isTorvenorPage(): Boolean {
        return if (binding?.webView?.url?.startsWith("https://app.gateway.example") == true) {
            true
        } else binding?.webView?.url?.startsWith("https://ext.gateway.example") == true
    }

    /**
     * Triggered by every change to viewModel.url. The timer starts at once and pull-to-refresh
     * stays disabled until a timeout or error enables it again.
     */
    private fun loadWebviewWithGivenUrl() {
        initialiseTimeOutObject()
        binding?.swipeRefreshLayout?.isEnabled = false
        // Dispatchers.Main posts this block, so it runs after the caller returns and reads
        // whatever URL is current at that moment.
        lifecycleScope.launch(Dispatchers.Main) {
            viewModel.setTimedOut(false)
            binding?.errorLayout?.errorContainer?.visibility = View.GONE
            val url = viewModel.url.get()
            Log.d(TAG, "loadWebviewWithGivenUrl: $url")
            //Adding JS interface to WebView to facilitate communication from JS to SDK.

            binding?.webView?.visibility = View.VISIBLE
            binding?.progressView?.visibility = View.VISIBLE
            // Passes the registered JS interfaces along with the URL, so anything added to
            // jsInterfaces before this point is included.
            binding?.webView?.let { webView ->
                WebViewHelper.loadUrl(webView, url, viewModel.jsInterfaces)
            }
        }
    }

    /**
     * Offers the two OKYC paths. webFlowStarted records whether another path will answer the
     * pending filePathCallback. When the dialog closes and no path has started, including
     * dismissal by back or an outside tap, the callback is answered empty.
     */
    private fun showOkycOptions(params: FileChooserParams?) {
        var webFlowStarted = false
        storageSelectionDialog = AlertDialog.Builder(requireContext()).setMessage(CancelMessageConstants.okycOptionMessage).setPositiveButton(CancelMessageConstants.okycUploadOption) { _, _ ->
                fileChooserLauncher.launch(params?.createIntent())
                webFlowStarted = true
                storageSelectionDialog?.dismiss()
            }.setNegativeButton(CancelMessageConstants.okycAlternateOption) { _, _ ->
                webFlowStarted = gatewayBridge?.startOfflineKyc() ?: false
                storageSelectionDialog?.dismiss()
            }.create()
        storageSelectionDialog?.setOnDismissListener {
            if (!webFlowStarted) viewModel.filePathCallback?.onReceiveValue(arrayOf())
        }
        storageSelectionDialog?.show()

    }

    /**
     * The dialog cannot be cancelled, so the user must press its one button. With updateWebView,
     * the button opens the store page for the system WebView package and then closes the flow with
     * code 1003. Otherwise it reloads the page.
     */
    private fun openDialogForError(title: Int, message: Int, updateWebView: Boolean) {
        webViewErrorDialog =
            AlertDialog.Builder(requireContext()).setTitle(title).setMessage(message).setCancelable(false).setIcon(ErrorIcons.webViewError).setPositiveButton(if (updateWebView) CancelMessageConstants.updateWebViewButton else CancelMessageConstants.reloadButton) { _, _ ->
                if (updateWebView) {
                    openPlayStore("com.google.android.webview")
                    // This value is the message text, which close receives as its message; the
                    // current page URL goes in as the URL.
                    val failingUrl = requireContext().getString(message)
                    close(
                        1003,
                        failingUrl,
                        1003,
                        viewModel.getUrl(
                            torvenorViewModel,
                            requireContext(),
                        ),
                        null,
                    )
                } else {
                    viewModel.url.set("about:blank")
                }
            }.create()
        webViewErrorDialog?.show()
    }

    /**
     * Tries the store app's own scheme first and falls back to the store's web page when no
     * activity handles it; the fallback call has no catch of its own.
     */
    private fun openPlayStore(appPackageName: String) {
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$appPackageName")
                )
            )
        } catch (anfe: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                )
            )
        }
    }

    /**
     * Stay only dismisses the dialog. Exit closes the flow with -1000 as both response and error
     * code and the cancelled-by-user text.
     */
    private fun showCancel() { //This will display the alert popup when user presses the back button
        cancelDialog = AlertDialog.Builder(requireContext()).setMessage(viewModel.cancelMessage).setPositiveButton(CancelMessageConstants.cancelDialogStay) { _, _ ->
            }.setNegativeButton(CancelMessageConstants.cancelDialogExit) { _, _ ->
                close(
                    -1000,
                    resources.getString(CancelMessageConstants.cancelledByUserMessage),
                    -1000,
                    viewModel.getUrl(torvenorViewModel, requireContext()),
                    null
                )
            }.create()
        cancelDialog?.show()
    }

    /**
     * Posts to Main so that the timer, coroutines and client callbacks can all call it. It hides
     * the page, progress and loading layouts and shows the error layout.
     */
    fun showWebViewError(errorCode: Int, description: String?) {
        lifecycleScope.launch(Dispatchers.Main) {
            binding?.swipeRefreshLayout?.isRefreshing = false
            binding?.webView?.visibility = View.GONE
            binding?.progressView?.visibility = View.GONE
            binding?.loadingLayout?.visibility = View.GONE
            binding?.errorLayout?.errorContainer?.visibility = View.VISIBLE
            // For example, "net::ERR_CONNECTION_TIMED_OUT" is shown as "ERR_CONNECTION_TIMED_OUT".
            binding?.errorLayout?.errorDescription?.text = description?.replace("net::", "")
            // Heading and icon are looked up by error code; a code missing from errorIconMap keeps
            // the previous icon.
            binding?.errorLayout?.errorHeading?.text = viewModel.errorHeadingTextMap[errorCode]
            viewModel.errorIconMap[errorCode]?.let {
                binding?.errorLayout?.errorIcon?.setImageDrawable(ContextCompat.getDrawable(requireContext(), it))
            }
            // Codes in neither group leave the suggestion text as it was.
            when (errorCode) {
                WebViewClient.ERROR_FAILED_SSL_HANDSHAKE, WebViewClient.ERROR_TIMEOUT, WebViewClient.ERROR_IO, WebViewClient.ERROR_CONNECT, WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_UNKNOWN -> binding?.errorLayout?.errorSuggestion?.text = "Try\n   1. Please check your internet connectivity.\n   2. Turn on/off airplane mode.\n   3. Reload the page and try again."
                WebViewClient.ERROR_UNSAFE_RESOURCE, WebViewClient.ERROR_TOO_MANY_REQUESTS, WebViewClient.ERROR_FILE_NOT_FOUND, WebViewClient.ERROR_FILE, WebViewClient.ERROR_BAD_URL, WebViewClient.ERROR_UNSUPPORTED_SCHEME, WebViewClient.ERROR_REDIRECT_LOOP, WebViewClient.ERROR_PROXY_AUTHENTICATION, WebViewClient.ERROR_AUTHENTICATION, WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME -> binding?.errorLayout?.errorSuggestion?.text =
                    "Please check your internet connection and try again"
            }
            // Stops the timer so a timeout cannot show a second error over this one.
            timeout?.cancel()
            binding?.webView?.stopLoading()
            // primaryColor is used as a colour resource id and applied only when positive. The hex
            // colour is applied afterwards, so it wins when both are set.
            val customButtonColor = torvenorViewModel.config.theme?.primaryColor
            if (customButtonColor != null && customButtonColor > 0) {
                val colour = ContextCompat.getColorStateList(
                    requireContext(), customButtonColor
                )
                binding?.errorLayout?.retryButton?.let {
                    ViewCompat.setBackgroundTintList(
                        it, colour
                    )
                }
            }
            val customButtonColorHex = torvenorViewModel.config.theme?.primaryColorHex
            if (!TextUtils.isEmpty(customButtonColorHex)) {
                val colorHex = ColorStateList.valueOf(Color.parseColor(customButtonColorHex))
                binding?.errorLayout?.retryButton?.let {
                    ViewCompat.setBackgroundTintList(it, colorHex)
                }
            }
        }
    }

    /**
     * Disables the back callback first, so later back presses cannot reopen the cancel dialog. The
     * result is posted under TORVENOR_RESULT on the activity's fragment manager for the host to
     * pick up. An empty URL is replaced by the current page URL, while null stays null.
     */
    open fun close(responseCode: Int, message: String, errorCode: Int, url: String?, permissions: String? = null) {
        onBackPressedCallback?.isEnabled = false
        val result = Bundle().apply {
            putInt("responseCode", responseCode)
            putString("message", message)
            putInt("errorCode", errorCode)
            putString("failingUrl", url?.ifEmpty { viewModel.getUrl(torvenorViewModel, requireContext()) })
            putString("permissions", permissions)
        }
        requireActivity().supportFragmentManager.setFragmentResult(TORVENOR_RESULT, result)
    }
    // endregion

    // region Lifecycle-Events
    override fun onCreate(savedInstanceState: Bundle?) {
        // loading and loadingMessage get their first values before any observer is attached, so
        // these two sets fire no callbacks.
        super.onCreate(savedInstanceState)
        with(viewModel) {
            loading.set(true)
            loadingMessage.set(getString(CancelMessageConstants.loadingMessage))
            // Registers this fragment as the view model's WebViewCallback.
            setWebViewCallback(this@WebviewFragment)
            loading.addOnPropertyChangedCallback(progressChangeObservable)
            url.addOnPropertyChangedCallback(loadUrlObservable)
            loadingMessage.addOnPropertyChangedCallback(loadingMsgObservable)
            internet.addOnPropertyChangedCallback(internetObservable)
            progress.addOnPropertyChangedCallback(progressObservable)
        }
        // The page can call the "androidGatewayEventListener" interface to broadcast each event
        // string as a GATEWAY_EVENT intent limited to this app's package. Nothing is sent while
        // the fragment has no activity.
        viewModel.jsInterfaces.add(
            JSInterface("androidGatewayEventListener",
                GatewayEventBridge(object : GatewayEventBridge.EventListener {
                    override fun onEvent(gatewayEvent: String) {
                        Intent().apply {
                            action = GATEWAY_EVENT
                            putExtra("updateGatewayEvent", gatewayEvent)
                            setPackage(activity?.packageName)
                        }.also { intent -> activity?.sendBroadcast(intent) }
                    }
                }))
        )

        // The feature bridge is added only for a TorvenorActivity host. It shares
        // activityLauncher, so module screens started from JavaScript report back through
        // onActivityModuleResult.
        if (requireActivity() is TorvenorActivity) {
            gatewayBridge = TorvenorGatewayBridge(
                activityLauncher, (requireActivity() as TorvenorActivity), viewModel, torvenorViewModel
            ).also {
                viewModel.jsInterfaces.add(JSInterface("androidSdkListener", FeatureJsBridge(it)))
            }
        }

        // An open popup is closed first: its views are removed, loading and progress are reset and
        // the popup WebView is destroyed. Otherwise an external page with history goes back, and a
        // gateway page, or any page without history, asks whether to cancel.
        onBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                //Used to dismiss Mini webview
                if (binding?.popupContainer != null) {
                    if (binding!!.popupContainer.childCount > 0) {
                        binding?.popupContainer?.removeAllViews()
                        viewModel.loading.set(false)
                        viewModel.progress.set(100)
                        webViewPopup?.destroy()
                        return
                    }
                }

                if (!isTorvenorPage() && binding?.webView?.canGoBack() == true) {
                    binding?.webView?.goBack()
                } else {
                    showCancel()
                }
            }
        }
        // Tied to this fragment's lifecycle, so the dispatcher removes the callback when the
        // fragment is destroyed and uses it only while the fragment is started.
        requireActivity().onBackPressedDispatcher.addCallback(this, onBackPressedCallback!!)
        createInternetConnectivityObserver()
    }

    /**
     * Any exception from getPersistentView shows the update-WebView dialog, and null is returned,
     * so the fragment has no view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return try {
            getPersistentView(
                inflater, container, R.layout.fragment_webview
            )
        } catch (e: Exception) {
            openDialogForError(CancelMessageConstants.webViewErrorTitle, CancelMessageConstants.webViewInitErrorMessage, true)
            null
        }
    }

    /**
     * The timer is cancelled before the WebView is destroyed, so onFinish cannot act on a
     * destroyed view. Every observer added in onCreate is removed and the network callback is
     * unregistered; with no context, the unregister is skipped.
     */
    override fun onDestroy() {
        timeout?.cancel()
        binding?.webView?.stopLoading()
        binding?.webView?.destroy()
        with(viewModel) {
            loading.removeOnPropertyChangedCallback(progressChangeObservable)
            url.removeOnPropertyChangedCallback(loadUrlObservable)
            loadingMessage.removeOnPropertyChangedCallback(loadingMsgObservable)
            internet.removeOnPropertyChangedCallback(internetObservable)
            progress.removeOnPropertyChangedCallback(progressObservable)
        }
        val connectivityManager =
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        connectivityManager?.unregisterNetworkCallback(networkCallback)
        super.onDestroy()
    }

    /**
     * Cancels the error and cancel dialogs so they do not outlive the view.
     */
    override fun onDestroyView() {
        if (webViewErrorDialog != null) webViewErrorDialog!!.cancel()
        if (cancelDialog != null) cancelDialog!!.cancel()
        super.onDestroyView()
    }

    /**
     * Removes the popup from its container and clears loading; the popup WebView itself is not
     * destroyed here.
     */
    override fun onCloseWindow() {
        binding?.popupContainer?.removeAllViews()
        viewModel.loading.set(false)
    }

    /**
     * Only base64 data URLs of PDF or plain text are saved. Splitting on the prefix leaves the
     * payload at index 1; for example, "data:text/plain;base64,AAAA" splits into "" and "AAAA".
     * Any other URL leaves urlParts empty, so the index access throws, the catch prints the trace
     * and nothing is saved.
     */
    override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
        if (url != null) {
            var urlParts: Array<String> = arrayOf()
            if (url.contains("data:application/pdf;base64,")) {
                urlParts = url.split("data:application/pdf;base64,").toTypedArray()
            } else if (url.contains("data:text/plain;base64,")) {
                urlParts = url.split("data:text/plain;base64,").toTypedArray()
            }
            try {
                val input: InputStream = ByteArrayInputStream(
                    Base64.decode(
                        urlParts[1], Base64.DEFAULT
                    )
                )
                // The name is "FILE_" plus the dd_MM_yyyy date and "_", followed by
                // createTempFile's unique part; the empty suffix means no extension.
                val date =
                    SimpleDateFormat("dd_MM_yyyy", Locale.ENGLISH).format(Date())
                val filePrefix = "FILE_" + date + "_"
                val fileDir =
                    File(requireActivity().cacheDir.path + File.separator + "gateway")
                // mkdir creates only the "gateway" folder itself, inside the app cache directory.
                if (!fileDir.exists()) fileDir.mkdir()
                val file = File.createTempFile(filePrefix, "", fileDir)
                val output =
                    FileOutputStream(file.path)
                output.write(input.readBytes())
                output.close()
                input.close()
                // Kept on the view model so onFileSaveResult can copy the file once the document
                // picker returns.
                viewModel.downloadedFile = file
                onFileDownload(file, mimetype)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Lets the user choose where to save the copy through the system create-document picker;
     * EXTRA_INITIAL_URI exists only from API 26.
     */
    open fun onFileDownload(file: File, mimetype: String?) {
        Toast.makeText(
            requireContext(), getString(CancelMessageConstants.fileDownloadedMessage), Toast.LENGTH_SHORT
        ).show()
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.setType(mimetype)
        intent.putExtra(Intent.EXTRA_TITLE, file.name)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("/Documents"))
        }
        fileSaveActivityLauncher.launch(intent)
    }

    /**
     * Origin and callback are stored before the check. A prompt that arrives while a request is
     * pending replaces them without a new launch, so the pending result answers the latest prompt.
     */
    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        viewModel.geoLocationOrigin = origin
        viewModel.geoLocationPermissionCallback = callback
        if (!isAwaitingPermissionsResponse) {
            // Request permissions directly
            isAwaitingPermissionsResponse = true
            // Both coarse and fine location must already be granted for an immediate allow;
            // otherwise both are requested through PermissionsActivity.
            if (ContextCompat.checkSelfPermission(
                    requireContext(), ACCESS_COARSE_LOCATION
                ) == PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                    requireContext(), ACCESS_FINE_LOCATION
                ) == PERMISSION_GRANTED
            ) {
                // We have the required permission granted. Just reply back to the web-content
                isAwaitingPermissionsResponse = false
                callback?.invoke(origin, true, false)
            } else {
                isAwaitingPermissionsResponse = true
                val permissionsRequired = arrayOf(
                    ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION
                )
                val permissionsIntent = Intent(
                    requireActivity(), PermissionsActivity::class.java
                ).apply {
                    putExtra("permissions", permissionsRequired)
                }
                locationPermissionsActivityLauncher.launch(permissionsIntent)
            }
        }
    }

    /**
     * Used for the plain system chooser in onShowFileChooser and for the upload option in
     * showOkycOptions.
     */
    private val fileChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onFileChooserResult(it) }

    private var fileSaveActivityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onFileSaveResult(it) }

    /**
     * Copies the cached download into the document URI the user picked. A cancel, a missing file
     * or a missing URI does nothing, and write failures are only printed.
     */
    private fun onFileSaveResult(activityResult: ActivityResult) {
        if (activityResult.resultCode == Activity.RESULT_OK && viewModel.downloadedFile != null) {
            var output: OutputStream? = null
            try {
                activityResult.data?.data?.let {
                    output = requireContext().contentResolver.openOutputStream(it)
                    output?.write(FileInputStream(viewModel.downloadedFile).readBytes())
                    output?.close()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * The page has finished loading, so the 40-second timeout no longer applies.
     */
    override fun onPageFinished(url: String?) {
        timeout?.cancel()
    }

    /**
     * Second half of the reload: seeing "about:blank" sets the real URL, which makes the url
     * observer load it. Because ObservableField notifies only when the value changes, going
     * through "about:blank" lets the same URL load again. Every other page start, including later
     * navigations, restarts the timer.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        if (url == "about:blank") viewModel.url.set(
            viewModel.getUrl(
                torvenorViewModel,
                requireContext()
            )
        )
        else initialiseTimeOutObject()
    }

    override fun shouldInterceptRequest(request: WebResourceRequest?, response: WebResourceResponse?) {}

    /**
     * Returning false lets the WebView load every URL itself.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: WebResourceRequest?): Boolean {
        return false
    }

    /**
     * Forwarded so the WebView pauses along with the fragment, and resumes in onResume.
     */
    override fun onPause() {
        binding?.webView?.onPause()
        super.onPause()
    }

    /**
     * Pull-to-refresh is enabled again for every error, including ignored ones. Only failures on
     * the two gateway hosts are handled, and favicon failures are skipped.
     */
    override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
        binding?.swipeRefreshLayout?.isEnabled = true
        if (failingUrl == null || (!failingUrl.startsWith("https://ext.gateway.example") && !failingUrl.startsWith("https://app.gateway.example"))) return
        if (failingUrl.contains("favicon")) return
        // The login page is reloaded while retry is 0 to 4, so it gets up to five reloads spaced 2
        // seconds apart; the sixth failure shows the error screen.
        if (failingUrl.contains("gateway/login") && viewModel.retry <= 4) {
            viewModel.retry++
            lifecycleScope.launch(Dispatchers.Main) {
                binding?.webView?.stopLoading()
                delay(2000)
                viewModel.url.set("about:blank")
            }
            binding?.webView?.visibility = View.VISIBLE
        } else {
            // A new error cancels the pending display, so a burst of errors shows only the last
            // one after 2 seconds.
            pageLoadErrorJob?.cancel()
            pageLoadErrorJob = lifecycleScope.launch {
                delay(2000)
                showWebViewError(errorCode, description)
            }
        }
    }

    /**
     * From API 26, a crashed renderer offers a WebView update and a renderer that went away
     * without crashing offers a reload. Earlier versions always offer the update.
     */
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (detail != null && detail.didCrash()) {
                openDialogForError(CancelMessageConstants.webViewErrorTitle, CancelMessageConstants.renderProcessCrashedMessage, true)
            } else {
                openDialogForError(CancelMessageConstants.webViewErrorTitle, CancelMessageConstants.renderProcessGoneMessage, false)
            }
        } else {
            openDialogForError(CancelMessageConstants.webViewErrorTitle, CancelMessageConstants.renderProcessGoneLegacyMessage, true)
        }
    }

    /**
     * The request is stored so onPermissionsResult can grant or deny it, and its resource strings
     * are passed to PermissionsActivity as "permissions". A new request replaces a pending one.
     */
    override fun onRequestPermission(request: PermissionRequest?) {
        val requestedResources = request?.resources
        viewModel.callbackPermissionRequest = request
        val permissionsIntent = Intent(
            requireActivity(), PermissionsActivity::class.java
        )
        permissionsIntent.putExtra("permissions", requestedResources)
        permissionsActivityLauncher.launch(permissionsIntent)
    }

    override fun onResume() {
        super.onResume()
        binding?.webView?.onResume()
    }

    override fun onSafeBrowsingHit(request: WebResourceRequest?, threatType: Int, callback: SafeBrowsingResponse?) {
        println("threatType = $threatType")
    }

    /**
     * The callback and params are stored for whichever path answers. Outside the OKYC flow, a
     * module screen captures the file; in the OKYC flow, the options dialog is shown.
     */
    override fun onShowFileChooser(filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?) {
        viewModel.filePathCallback = filePathCallback
        viewModel.setFileChooserParams(fileChooserParams)
        val acceptType = fileChooserParams?.acceptTypes
        val isCaptureEnabled = fileChooserParams?.isCaptureEnabled

        if (!viewModel.okycFlow) {
            // With featureType set, only that type's registered interface is asked for an intent.
            // Without it, KYC_ML is tried, then KYC_NATIVE. If neither gives an intent, the plain
            // system chooser is launched and the result is null, so no module is launched.
            val moduleIntent =
                if (viewModel.featureType != null) AvailableFeatureRegistrationInterfaces.getFeatureInterfaceForModuleType(viewModel.featureType ?: ModuleType.KYC_NATIVE)
                    ?.getModuleIntent(requireActivity()) else AvailableFeatureRegistrationInterfaces.getFeatureInterfaceForModuleType(
                    ModuleType.KYC_ML
                )
                    ?.getModuleIntent(requireActivity())
                    ?: AvailableFeatureRegistrationInterfaces.getFeatureInterfaceForModuleType(
                        ModuleType.KYC_NATIVE
                    )?.getModuleIntent(requireActivity())
                    ?: run {
                        fileChooserLauncher.launch(fileChooserParams?.createIntent())
                        null
                    }

            // The module receives the camera settings, accepted types, capture flag and theme, and
            // reports back through onActivityModuleResult.
            moduleIntent?.putExtra("cameraObject", viewModel.cameraObject)
            moduleIntent?.putExtra("acceptType", acceptType)
            moduleIntent?.putExtra("captureEnabled", isCaptureEnabled)
            moduleIntent?.putExtra("configTheme", torvenorViewModel.config.theme)
            moduleIntent?.let(activityLauncher::launch)
        } else {
            showOkycOptions(fileChooserParams)
        }
    }

    /**
     * The loading flag toggles the loading layout; the work hops to Main because the property can
     * be set from any thread.
     */
    private val progressChangeObservable: Observable.OnPropertyChangedCallback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            lifecycleScope.launch(Dispatchers.Main) {
                onProgressChangeObserved(sender)
            }
        }
    }

    /**
     * Runs synchronously on the setting thread; loadWebviewWithGivenUrl does its own hop to Main.
     */
    private val loadUrlObservable: Observable.OnPropertyChangedCallback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            loadWebviewWithGivenUrl()
        }
    }

    private val loadingMsgObservable: Observable.OnPropertyChangedCallback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            // Read at notification time. A non-String or null value fails this cast.
            val message = (sender as ObservableField<*>).get() as String
            lifecycleScope.launch(Dispatchers.Main) {
                onLoadingMessageChanged(message)
            }
        }
    }

    private val internetObservable: Observable.OnPropertyChangedCallback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            lifecycleScope.launch(Dispatchers.Main) {
                onInternetChanged(sender)
            }
        }
    }

    private val progressObservable: Observable.OnPropertyChangedCallback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            // The value is captured before the hop, so each notification applies the progress it
            // reported.
            val newProgress = (sender as ObservableInt).get()
            lifecycleScope.launch(Dispatchers.Main) {
                onProgressChanged(newProgress)
            }
        }
    }

    /**
     * The first pass binds the view, sets the URL and attaches the clients. Setting the URL
     * triggers the first load, but that load runs in a posted coroutine, so the clients set on the
     * next lines are already attached when it runs. Later passes only refresh the message text and
     * listeners.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!hasInitializedRootView) {
            hasInitializedRootView = true
            binding = FragmentWebviewBinding.bind(view)
            viewModel.url.set(viewModel.getUrl(torvenorViewModel, requireContext()))
            binding?.webView?.webViewClient = viewModel.webViewClient.get() as WebViewClient
            binding?.webView?.webChromeClient = viewModel.webChromeClient.get() as WebChromeClient
            // Lets page media start playing without a user tap.
            binding?.webView?.settings?.mediaPlaybackRequiresUserGesture = false
        }
        binding?.loadingMessageText?.text = viewModel.loadingMessage.get()
        initListeners()
    }

    private fun handleNetworkChange(isLost: Boolean) {
        viewModel.internet.set(!isLost)
    }

    private fun handleProgressChange(sender: Observable?) {
        // Only a boolean sender is handled; anything else is ignored.
        val isLoading = (sender as? ObservableBoolean)?.get() ?: return
        binding?.loadingLayout?.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    private fun handleLoadingMessage(message: String) {
        binding?.loadingMessageText?.text = message
    }

    private fun handleInternetChange(sender: Observable?) {
        val connected = (sender as? ObservableBoolean)?.get() ?: return
        // Reload once the connection is back while the error page is shown
        if (connected && binding?.errorLayout?.errorContainer?.visibility == View.VISIBLE) {
            viewModel.url.set("about:blank")
        }
    }

    private fun handleProgressValue(progress: Int) {
        // The progress bar is shown while progress is below 100, for example 0 after a popup
        // opens, and hidden at 100.
        binding?.progressView?.visibility = if (progress < 100) View.VISIBLE else View.GONE
    }

    /**
     * Clears the flag so the next geolocation prompt can launch the permissions screen again.
     */
    private fun handleLocationDenied(activityResult: ActivityResult) {
        isAwaitingPermissionsResponse = false
    }
    // endregion

    companion object {

        private val TAG = WebviewFragment::class.simpleName

    }

    /**
     * With a URI, the window is opened by an external viewer. If starting it fails, the exception
     * is swallowed and the popup path below runs.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateWindow(uri: Uri?, resultMsg: Message?) {
        if (uri != null) {
            try {
                val intent =
                    Intent(Intent.ACTION_VIEW)
                intent.data = uri
                startActivity(intent)
                return
            } catch (ex: Exception) {
            }
        }
        // Shows the popup's loading message, choosing the variant whose text depends on the URI
        // containing "npci"; a null URI is checked as the text "null".
        if (resultMsg != null) {
            viewModel.loadingMessage.set(
                getString(
                    if (uri.toString().contains("npci")) CancelMessageConstants.npciLoadingMessage else CancelMessageConstants.popupLoadingMessage
                )
            )
            viewModel.loading.set(true)
            viewModel.progress.set(0)
            // Clears the container first so at most one popup is shown at a time.
            binding?.popupContainer?.removeAllViews()
            webViewPopup = WebView(requireContext())
            val settings: WebSettings? = webViewPopup?.settings
            settings?.javaScriptEnabled = true
            settings?.javaScriptCanOpenWindowsAutomatically = true
            // With multiple windows off, a window.open from the popup loads inside the popup
            // itself instead of calling onCreateWindow again.
            settings?.setSupportMultipleWindows(false)
            settings?.useWideViewPort = false
            // Page finish clears loading. Progress is mirrored into viewModel.progress, which
            // drives the progress bar through progressObservable. The popup's own window.close
            // calls onCloseWindow.
            webViewPopup?.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    viewModel.loading.set(false)
                }
            }
            webViewPopup?.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    super.onProgressChanged(view, newProgress)
                    viewModel.progress.set(newProgress)
                }

                override fun onCloseWindow(window: WebView?) = this@WebviewFragment.onCloseWindow()
            }
            webViewPopup?.layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
            )
            binding?.popupContainer?.addView(webViewPopup)
            (resultMsg.obj as WebView.WebViewTransport).webView = webViewPopup
            // The transport must hold the new WebView before sendToTarget, which hands it to the
            // page that opened the window.
            resultMsg.sendToTarget()
        }
    }
}
