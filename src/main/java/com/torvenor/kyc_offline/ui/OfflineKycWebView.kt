package com.torvenor.kyc_offline.ui

import com.lansaro.android.R
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import listener.OkycEventListener
import storage.FileStore
import viewmodel.OfflineKycViewModel
import `in`.torvenor.sdk.gateway.event.model.GatewayEvent
import `in`.torvenor.sdk.gateway.model.JSInterface
import `in`.torvenor.sdk.gateway.ui.WebviewFragment
import java.io.ByteArrayInputStream
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * WebView fragment that drives the UIDAI offline e-KYC pages by injecting
 * JavaScript and receiving callbacks through the `UIDAIListener` interface.
 *
 * The downloaded Aadhaar file is handed back as the `offline_ekyc_result`
 * fragment result.
 */
internal class OfflineKycWebView : WebviewFragment(), OkycEventListener {

    // ── ViewModel ──────────────────────────────────────────────────────────
    /** Shared [OfflineKycViewModel] instance scoped to the parent Activity. */
    private val kycViewModel: OfflineKycViewModel by activityViewModels {
        ViewModelProvider.NewInstanceFactory()
    }

    // ── Active coroutine jobs ──────────────────────────────────────────────
    // Each field holds the currently running coroutine of one page helper.
    // Calling .cancel() on the field aborts a previously started instance
    // before it is relaunched.

    /** Restart coroutine launched by [retryLoad]. */
    private var retryJob: Job? = null

    /** Currently running reload back-off coroutine (reloadWebView). Cancelled by new reloads and onPageFinished. */
    private var reloadJob: Job? = null

    /** Currently running submit-button click loop (clickSubmitButtonLoop). */
    private var submitClickJob: Job? = null

    /** Currently running offline eKYC card click loop. Cancelled on relaunch and when the card is clicked. */
    private var ekycJob: Job? = null

    /** Currently running captcha loop (watchCaptchaLoop). Cancelled when a captcha arrives or a new one is requested. */
    private var captchaJob: Job? = null

    /** Currently running Aadhaar field focus/listener loop. Cancelled when the Aadhaar number is reported or a new captcha is requested. */
    private var aadhaarJob: Job? = null

    /** Currently running captcha text-field listener coroutine. Cancelled when the captcha value is reported or a new captcha is requested. */
    private var captchaListenerJob: Job? = null

    /** Currently running share-code listener coroutine. Cancelled when the share code is reported. */
    private var shareCodeJob: Job? = null

    /** Currently running OTP flow coroutine (watchOtpFlow). Cancelled on every messageChange. */
    private var otpFlowJob: Job? = null

    /** Currently running main message observer coroutine (watchMainMessage). Cancelled on every messageChange. */
    private var mainMessageJob: Job? = null

    /** Currently running page-load timeout coroutine. Cancelled by onDownloadRequested and validateJSToastError. */
    private var loadTimeoutJob: Job? = null


    // ── Error tracking ────────────────────────────────────────────────────
    /** Retry counter; more than 3 retries end the flow with a failure. */
    private var retryCount = 0

    /**
     * Last code passed to [retryLoad].
     * The same code twice in a row is ignored.
     */
    private var lastErrorCode = ""

    // ══════════════════════════════════════════════════════════════════════
    // LIFECYCLE
    // ══════════════════════════════════════════════════════════════════════

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.loadingMessage.set(getString(R.string.okyc_loading))
        viewModel.jsInterfaces.add(JSInterface("UIDAIListener", this))
        kycViewModel.attachListener(this)
        // Back press is OfflineKycFragment's (1010), not the gateway's cancel dialog.
        onBackPressedCallback?.isEnabled = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.url.set(getBaseUrl())
        WebView.setWebContentsDebuggingEnabled(true)

        binding?.webView?.setDownloadListener(this)
        binding?.webView?.webChromeClient = ActiveSessionChromeClient()
    }

    override fun onCreateWindow(uri: Uri?, message: Message?) {
        super.onCreateWindow(uri, message)
    }

    override fun onDestroy() {
        super.onDestroy()
        clearDefaultErrorMessage()
    }

    // ══════════════════════════════════════════════════════════════════════
    // JAVASCRIPT INTERFACE  (@JavascriptInterface methods)
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Called from JavaScript whenever the Aadhaar input field value changes.
     *
     * @param aadhaarNumber Current value of the Aadhaar input field.
     */
    @JavascriptInterface
    fun aadhaarNumber(aadhaarNumber: String?) {
        aadhaarJob?.cancel()
        kycViewModel.aadhaarInput.set(aadhaarNumber)
    }

    /**
     * Called from JavaScript whenever the captcha input field value changes.
     *
     * @param captchaNumber Current value of the captcha input field.
     */
    @JavascriptInterface
    fun captchaNumber(captchaNumber: String?) {
        captchaListenerJob?.cancel()
        kycViewModel.captchaInput.set(captchaNumber)
    }

    /**
     * Called from JavaScript whenever the otp input field value changes.
     *
     * @param otp Current value of the otp input field.
     */
    @JavascriptInterface
    fun getOtp(otp: String?) {
        kycViewModel.otpInput.set(otp)
    }

    /**
     * Called from JavaScript whenever the share code field value changes.
     *
     * @param shareCode Current value of the share code field.
     */
    @JavascriptInterface
    fun shareCode(shareCode: String?) {
        shareCodeJob?.cancel()
        kycViewModel.shareCodeInput.set(shareCode)
    }

    /**
     * Handles notable button click events
     *
     * @param button Text of the button clicked
     */
    @JavascriptInterface
    fun buttonClicked(button: String) {
        if (button == "login") {
            kycViewModel.loginInProgress.set(true)
            submitClickJob?.cancel()
            reloadWebView()

        } else if (button.trim().equals("offline ekyc", true)) {
            ekycJob?.cancel()
            kycViewModel.ekycEnabled.set(false)
            lifecycle.coroutineScope.launch(Dispatchers.Main) {
                kycViewModel.currentScreen.set(OkycScreen.SHARE_CODE)
                retryCount = 0
                shareCodeJob?.cancel()
                shareCodeJob = lifecycleScope.launch(Dispatchers.Main) { while (true) { attachShareCodeListener(); delay(2000) } }
            }
        }
    }

    /**
     * Handles captcha setting, converts the base64 encoded string to bitmap
     *
     * @param bitmapString Base64 encoded string of the image
     */
    @JavascriptInterface
    fun setCaptcha(bitmapString: String?) {
        kycViewModel.errorMessage.set("")
        val parts =
            bitmapString?.split("data:image/jpeg;base64,")?.toTypedArray()
        if (parts == null || parts.size <= 1) return
        captchaJob?.cancel()
        val decodedBytes: ByteArray = Base64.decode(parts[1], Base64.DEFAULT)
        kycViewModel.captchaImage.set(
            BitmapFactory.decodeByteArray(
                decodedBytes, 0, decodedBytes.size,
            ),
        )
        if (kycViewModel.captchaRequested.get()) kycViewModel.captchaInput.set("")

        kycViewModel.captchaRequested.set(false)
    }

    /**
     * Called by the message observers with UIDAI's main and OTP messages.
     * Known messages are routed to the matching recovery or result.
     */
    @JavascriptInterface
    fun messageChange(mainMessage: String?, otpMessage: String?) {
        Log.e("Torvenor_UIDAI_Error", "mainMessage $mainMessage otpMessage $otpMessage")
        when {
            mainMessage != null && !mainMessage.isBlank() && otpMessage != null && !otpMessage.isBlank() -> {
                broadcastEvent("mainMessage $mainMessage otpMessage $otpMessage")
            }
            mainMessage != null && !mainMessage.isBlank() -> { broadcastEvent("mainMessage $mainMessage") }
            otpMessage != null && !otpMessage.isBlank() -> { broadcastEvent("otpMessage $otpMessage") }
        }

        mainMessageJob?.cancel()
        otpFlowJob?.cancel()
        kycViewModel.mainMessageText.set(mainMessage)
        kycViewModel.otpMessageText.set(otpMessage)

        if (!otpMessage.isNullOrEmpty()) {
            if (otpMessage.contains("Successfully Generated One Time Password (OTP)", true)) {
                kycViewModel.otpRequested.set(false)
                lifecycle.coroutineScope.launch(Dispatchers.Main) {
                    findNavController().popBackStack(R.id.okycFragment, false)
                    kycViewModel.currentScreen.set(OkycScreen.OTP)
                }
                return
            }
        }

        if (mainMessage.isNullOrEmpty()) return

        when {
            mainMessage.contains("Invalid OTP", true) -> navigateToAadhaarScreen()

            mainMessage.contains("Exceeded maximum OTP", true) ||
                mainMessage.contains("ASA license key has expired or is invalid", true) ||
                mainMessage.contains("Technical Exception") -> {
                sendResult(1002, mainMessage, null)
            }

            mainMessage.contains("Unable to Validate OTP", true) ||
                mainMessage.contains("OTP Flooding error", true) -> {
                retryLoad("555")
            }

            mainMessage.contains("session expired", true) ||
                mainMessage.contains("Invalid or Expired Session", true) ||
                mainMessage.contains("Internal Server Error!", true) -> {
                kycViewModel.errorMessage.set("Session expired, logging again")
                retryCount = 0
                retryLoad("666")
            }

            mainMessage.contains("Captcha value doesn't match", true) ||
                mainMessage.contains("Error during Captcha Validation", true) ||
                mainMessage.contains("Error during OTP Generation", true) ||
                mainMessage.contains("Unable to generate OTP", true) ||
                mainMessage.contains("Error in validating captcha", true) -> {
                reloadCaptcha()
            }

            mainMessage.contains("User cancelled/suspended", true) ||
                mainMessage.contains("Error during Authentication", true) ||
                mainMessage.contains("authentication server", true) -> {
                reportFailure(mainMessage)
            }
        }
    }

    /**
     * Called by the resend OTP observer whenever the OTP resend countdown tick changes.
     * Parses the numeric countdown value and updates the ViewModel.
     *
     * @param message Raw text of the countdown element.
     */
    @JavascriptInterface
    fun resentOtpMessageChange(message: String?) {
        if (message == null) return
        val numeric = Regex("[^0-9]").replace(message, "")
        try {
            val count = numeric.toInt()
            if (count == 1) {
                if (kycViewModel.resendCountdown.get() == 60) return

                lifecycle.coroutineScope.launch {
                    delay(1000)
                    kycViewModel.resendCountdown.set(0)
                    delay(1000)
                    kycViewModel.resendCountdown.set(kycViewModel.resendCountdown.get() - 1)
                }
            }
            kycViewModel.resendCountdown.set(count)
        } catch (_: NumberFormatException) {
            // Ignore parse failures (e.g. countdown text not yet populated).
        }
    }

    /**
     * Called by the toast observer when UIDAI shows a toast.
     * Cancels the page-load timeout, hides the loading screen, and fires [reportFailure] if the message indicates a backend error.
     *
     * @param toastContent Text of the toast notification box value.
     */
    @JavascriptInterface
    fun validateJSToastError(toastContent: String?) {
        loadTimeoutJob?.cancel()
        kycViewModel.isLoading.set(false)
        if (toastContent.isNullOrBlank()) return
        broadcastEvent(toastContent)

        if (toastContent.contains("temporary errors in accessing our backend services.", true)) {
            reportFailure("We couldn't complete your request due to temporary error at UIDAI end")
        } else {
            kycViewModel.savedShareCode.set(kycViewModel.shareCodeInput.get())
            kycViewModel.mainMessageText.set(toastContent)
            hideKeyboard(requireActivity(), binding?.root)
        }
    }

    @JavascriptInterface
    fun onHTMLError() {
        retryLoad("777")
    }

    // ══════════════════════════════════════════════════════════════════════
    // WEBVIEW EVENT CALLBACKS
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Clicks the download button, checks for toast errors and starts a 40 s load timeout.
     */
    override fun onDownloadRequested() {
        kycViewModel.isLoading.set(true)
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
            delay(2000)
            binding?.webView?.loadUrl("javascript:(function(){var downloadBtn = document.getElementsByTagName('button')[1];if(downloadBtn){ downloadBtn.click();}})();")
            checkToastError()
        }

        loadTimeoutJob?.cancel()
        loadTimeoutJob = lifecycleScope.launch {
            delay(40000)

            retryLoad("888")
            kycViewModel.isLoading.set(false)
        }
    }

    /**
     * Called when the page finishes loading.
     * Starts the page helpers that match the loaded URL.
     *
     * @param url URL of the loaded page.
     */
    override fun onPageFinished(url: String?) {
        super.onPageFinished(url)
        println("****** TestAk onPageFinished **** $url")
        if (url == null) return
        reloadJob?.cancel()
        if (url.startsWith("https://myaadhaar.uidai.gov.in/auth/")) {
            clickOfflineEkycCard()
        } else if (url.contains("myaadhaar.uidai.gov.in")) {
            submitClickJob?.cancel()
            submitClickJob = lifecycleScope.launch(Dispatchers.Main) {
                clickSubmitButtonLoop()
            }
        } else if (url.contains("failed", true) || url.contains("invalidsession", true)) {
            retryLoad("111")
        } else if (url.contains("tathya.uidai.gov.in")) {
            if (url.contains("/access/login")) {
                mainMessageJob = lifecycleScope.launch(Dispatchers.Main) {
                    watchMainMessage(20)
                }
            }
            submitClickJob?.cancel()
        }
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
            delay(2000)
            binding?.webView?.loadUrl("javascript:window.onload = (function(){var htmlBody = document.body.innerHTML;if(!htmlBody || htmlBody.length < 500){UIDAIListener.onHTMLError()};}) ();")
        }
    }

    /**
     * Called when the webview fails to load with an error code.
     * Triggers retry logic depending on the type of error.
     *
     */
    override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
        Log.e("Torvenor", "onReceivedError_UIDAI $errorCode $description $failingUrl")
        when (errorCode) {
            WebViewClient.ERROR_TIMEOUT, WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_CONNECT -> {
                retryCount++
                broadcastEvent("Loading failed. Retrying attempt $retryCount")
                if (retryCount <= 3) {
                    lifecycle.coroutineScope.launch(Dispatchers.Main) {
                        delay(4000)
                        retryLoad("222")
                    }
                } else {
                    super.onReceivedError(errorCode, description, failingUrl)
                }
            }
            WebViewClient.ERROR_UNKNOWN -> {
                // Unknown errors are ignored.
            }
            else -> super.onReceivedError(errorCode, description, failingUrl)
        }
    }

    /**
     * Starts the captcha and OTP helpers when the matching UIDAI requests are seen.
     *
     * @param request [WebResourceRequest] intercepted request
     * @param response [WebResourceResponse] response for the request
     */
    override fun shouldInterceptRequest(
        request: WebResourceRequest?,
        response: WebResourceResponse?,
    ) {
        super.shouldInterceptRequest(request, response)
        if (request?.url.toString().contains("generateCaptcha", true)) {
            captchaJob?.cancel()
            captchaJob = lifecycleScope.launch { watchCaptchaLoop() }

            aadhaarJob?.cancel()
            aadhaarJob = lifecycleScope.launch {
                repeat(5) {
                    delay(1000)
                    focusAadhaarInput()
                    attachAadhaarListener()
                }
            }

            captchaListenerJob?.cancel()
            captchaListenerJob = lifecycleScope.launch { attachCaptchaListener() }
        } else if (request?.url.toString().contains("tathya.uidai.gov.in") &&
            request?.url.toString().contains("generateOTPForOAuth")
        ) {
            mainMessageJob = lifecycleScope.launch(Dispatchers.Main) {
                watchMainMessage(20)
            }
            otpFlowJob = lifecycleScope.launch(Dispatchers.Main) {
                watchOtpFlow()
            }
        }
    }

    /**
     * Loads the UIDAI tathya access pages over HTTPS instead of HTTP.
     *
     */
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?,
    ): Boolean {
        val url = request?.url.toString()
        if (url.startsWith("http://tathya.uidai.gov.in/access/")) {
            // load this url instead
            val secureUrl = url.replace("http", "https")
            view?.loadUrl(secureUrl)
            return true
        }
        return false
    }

    // ══════════════════════════════════════════════════════════════════════
    // DOM OBSERVERS  (injected through javascript: URLs)
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Attaches a MutationObserver on the main UIDAI message div, once a second.
     * Calls [messageChange] whenever the text changes.
     */
    private suspend fun watchMainMessage(timeoutSec: Int = 20) {
        repeat(timeoutSec) {
            delay(1000)
            binding?.webView?.loadUrl("javascript:window.onload = (function(){" +
                "var mainMessage = document.getElementsByClassName('login-section__error')[0];" +
                "if(window.messageChangeObserver) {" +
                    "UIDAIListener.messageChange(mainMessage.innerHTML ? mainMessage.innerHTML : null ,null); return;" +
                "}" +
                "const config = {characterData: true, attributes: true, childList: true, subtree: true };" +
                "const callback = (mutationList, observer) => { " +
                    " for (const mutation of mutationList) {" +
                         "var mainMessage = document.getElementsByClassName('login-section__error')[0];" +
                          "   UIDAIListener.messageChange(mainMessage.innerHTML ? mainMessage.innerHTML : null , null);" +
                         "  }" +
                "};" +
                "window.messageChangeObserver = new MutationObserver(callback);" +
                "window.messageChangeObserver.observe(mainMessage, config);" +
                "UIDAIListener.messageChange(null,null);})();",
            )
        }
    }

    /**
     * Attaches the OTP message observer and, once it is in place, the resend OTP countdown observer.
     *
     * Polls while an OTP is requested.
     */
    private suspend fun watchOtpFlow() {
        kycViewModel.otpRequested.set(true)
        repeat(20) {
            if (kycViewModel.otpRequested.get()) {
                delay(1000)
                if (isOtpObserverAttached()) {
                    addResendOtpObserver()
                }
                binding?.webView?.loadUrl("javascript:window.onload = (function(){" +
                    "var otpMessage = document.getElementsByClassName('form-section__otp-text')[0];" +
                    "if(window.otpChangeObserver) {" +
                        "UIDAIListener.messageChange(null,otpMessage.innerHTML ? otpMessage.innerHTML : null); return;" +
                    "}" +
                    "if (otpMessage){" +
                        "const config = {characterData: true, attributes: true, childList: true, subtree: true };" +
                        "const callback = (mutationList, observer) => { " +
                            " for (const mutation of mutationList) {" +
                                "      UIDAIListener.messageChange(null , otpMessage.innerHTML ? otpMessage.innerHTML : null);" +
                            "  }" +
                        "};" +
                        "window.otpChangeObserver = new MutationObserver(callback);" +
                        "window.otpChangeObserver.observe(otpMessage, config);" +
                    "}else {console.log('otpMessage not found');}" +
                    "UIDAIListener.messageChange(null,null);" +
                    "})();",
                )
            }
        }
    }

    /**
     * Evaluates whether the OTP message observer is already attached to the page.
     *
     * @return `true` if the observer is already active, `false` otherwise.
     */
    private suspend fun isOtpObserverAttached(): Boolean = suspendCoroutine { cont ->
        binding?.webView?.evaluateJavascript(
            "window.otpChangeObserver != null",
            object : ValueCallback<String> {
                override fun onReceiveValue(value: String?) {
                    cont.resume(value.toBoolean())
                }
            },
        )
    }

    /** Attaches observer on the resend control so app can track countdown changes */
    private suspend fun addResendOtpObserver(){
        val resendOtpObserver = "javascript:window.onload = (function(){" +
            "var resendOtp = document.getElementsByClassName('form-section__resend-otp-text')[0];" +
            "if(window.resendOtpObserver){return;}" +
            "console.log('addResendOtpTimeObserver', resendOtp.innerHTML);" +
            "const config = {characterData: true, attributes: true, childList: true, subtree: true };" +
            "const callback = (mutationList, observer) => { " +
                " for (const mutation of mutationList) {" +
                    "    console.log('addResendOtpTimeObserverr', resendOtp.innerHTML);" +
                    "  UIDAIListener.resentOtpMessageChange(resendOtp.innerHTML ? resendOtp.innerHTML : null);" +
                "  }" +
            "};" +
            "window.resendOtpObserver = new MutationObserver(callback);" +
            "window.resendOtpObserver.observe(resendOtp, config);" +
        "}) ();"
        binding?.webView?.loadUrl(resendOtpObserver)
        attachOtpListener()
    }

    /** Attaches the captcha helper listener to store current text-box value after load */
    private fun attachCaptchaListener() {
        binding?.webView?.loadUrl("javascript:window.onload = (function(){" +
            "var inputElement = document.getElementsByClassName('form-section__captcha-field')[0].firstChild.firstChild.childNodes[0].childNodes[1];" +
            "if(!inputElement) return;" +
            "inputElement.addEventListener (" +
                "        'keyup'," +
                "        function(event) {" +
                    "            UIDAIListener.captchaNumber(inputElement.value);" +
                "        });" +
            "UIDAIListener.captchaNumber('');})()",
        )
    }

    /** Attaches watcher to detect share-code input interactions */
    private fun attachShareCodeListener() {
        binding?.webView?.loadUrl("javascript:(function() {" +
            "var inputElement = document.querySelector('input[name=\"shareCode\"]');" +
            "if(!inputElement) return;" +
            "inputElement.addEventListener (" +
                "        'keyup'," +
                "        function(event) { console.log('share Event Key up ', event);" +
                    "             UIDAIListener.shareCode(inputElement.value);" +
                "        });" +
            "UIDAIListener.shareCode('');})()")
    }

    /** Reports user-entered Aadhaar digits back to the SDK */
    private fun attachAadhaarListener() {
        binding?.webView?.loadUrl("javascript:(function() {" +
            "var inputElement = document.getElementsByClassName('form-section__text-field--inner-div')[0].firstChild.childNodes[1];" +

            "if(!inputElement) return;" +

            "inputElement.addEventListener (" +
                "        'keyup'," +
                "        function(event) { console.log('Aadhaar Event Key up ', event);" +
                    "             UIDAIListener.aadhaarNumber(inputElement.value);" +
                "        });" +

            "UIDAIListener.aadhaarNumber('');})()")
    }

    /**
     * Attaches the OTP helper listener
     */
    private fun attachOtpListener() {
        val otpScript = "javascript:(function() {" +
            "var inputElement = document.getElementsByName('otp')[0];" +

            "if(!inputElement) return;" +

            "inputElement.addEventListener (" +
                "        'keyup'," +
                "        function(event) { console.log('OTP Event Key up ', event);" +
                    "             UIDAIListener.getOtp(inputElement.value);" +
                "        });" +

            "UIDAIListener.getOtp('');})()"
        binding?.webView?.loadUrl(otpScript)
    }

    // ══════════════════════════════════════════════════════════════════════
    // PAGE ACTION SCRIPTS  (click buttons, focus inputs, real-time text watchers)
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Tries up to 10 times at 2 s intervals to click the offline eKYC service card.
     */
    private fun clickOfflineEkycCard() {
        ekycJob?.cancel()
        ekycJob = lifecycleScope.launch(Dispatchers.Main) {
            repeat(10) {
                delay(2000)
                binding?.webView?.loadUrl("javascript:window.onload = (function(){" +
                    "var cards = document.querySelectorAll('.service-card');" +
                    "if(!cards) return; " +
                    "for(let i = 0; i < cards.length; i++){" +
                        "if(cards[i].innerHTML.toLowerCase().includes('offline ekyc')){" +
                            "UIDAIListener.buttonClicked('offline ekyc');" +
                            "cards[i].click();" +
                            "cards[i].childNodes[0].click();" +
                            "break;}" +
                    "}}" +
                ") ();")
            }
        }
    }

    /**
     * Clicks the UIDAI submit button every 2 s, ten times, then restarts the flow with code `"444"`.
     * These scripts are best-effort client-side UI helpers only; the UIDAI website's DOM structure can change at any time, breaking class-based selectors.
     *
     */
    private suspend fun clickSubmitButtonLoop() {
        repeat(10) {
                    delay(2000)
                    binding?.webView?.loadUrl("javascript:(function(){" +
                        "var submitBtn = document.getElementsByClassName('button_btn__1dRFj')[0];" +
                        "if(submitBtn){submitBtn.click();}" +
                        "})();")
                }
        retryLoad("444")
    }

    /**
     * Auto-click helper for UIDAI OTP submit buttons
     */
    override fun onOtpSubmitted(otp: String) {
        lifecycle.coroutineScope.launch {
            delay(1000)
            binding?.webView?.loadUrl(
                "javascript:window.onload = (function(){" +
                    "var inputElement = document.querySelector('button[class=\"button_btn__A84dV\"]');" +
                    "inputElement.click();}) ();",
            )
        }
        reloadWebView()
    }

    // ══════════════════════════════════════════════════════════════════════
    // INPUT FOCUS
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Focuses the Aadhaar number field with a numeric keyboard.
     */
    private fun focusAadhaarInput() {
        lifecycleScope.launch(Dispatchers.Main) {
            delay(200)

            binding?.webView?.let {
                it.requestFocus(View.FOCUS_DOWN)
                it.isFocusable = true
            }
            binding?.webView?.loadUrl("javascript:window.onload = (function(){" +
                "var inputElement = document.getElementsByClassName('form-section__text-field--inner-div')[0].firstChild.childNodes[1];" +
                "var newReadingInputBox = document.getElementsByClassName('form-section__text-field')[0].firstChild.firstChild.childNodes[0].childNodes[1];" +
                "try {" +
                    "if(inputElement) {" +
                        "inputElement.setAttribute('pattern', '[0-9]*');" +
                        "inputElement.setAttribute('inputmode', 'numeric');" +
                        "inputElement.focus();" +
                        "inputElement.click();" +
                    "}" +

                "} catch(error) {" +
                    "if(newReadingInputBox) {" +
                        "newReadingInputBox.setAttribute('pattern', '[0-9]*');" +
                        "newReadingInputBox.setAttribute('inputmode', 'numeric');" +
                        "newReadingInputBox.focus();" +
                        "newReadingInputBox.click();" +
                    "}" +
                "}" +
            "})();")
        }
    }

    /** Focuses the captcha text-box and selects its text */
    private fun focusCaptchaInput() {
        lifecycleScope.launch(Dispatchers.Main) {
            delay(200)
            binding?.webView?.let {
                it.requestFocus(View.FOCUS_DOWN)
                it.isFocusable = true
            }
            binding?.webView?.loadUrl("javascript:window.onload = (function(){" +
                "var inputElement = document.getElementsByClassName('form-section__captcha-field')[0].firstChild.firstChild.childNodes[0].childNodes[1];" +
                "if(!inputElement) return;" +
                "inputElement.focus();" +
                "inputElement.setSelectionRange(0, inputElement.value.length);" +
                "inputElement.click();}) ();")
        }
    }

    /** Focuses the OTP input field with a numeric keyboard */
    private fun focusOtpInput() {
        lifecycleScope.launch(Dispatchers.Main) {
            delay(200)
            binding?.webView?.let {
                it.requestFocus(View.FOCUS_DOWN)
                it.isFocusable = true
            }
            binding?.webView?.loadUrl("javascript:window.onload = (function(){" +
                "var inputElement = document.getElementsByName('otp')[0];" +
                "if(inputElement) {" +
                    "inputElement.setAttribute('pattern', '[0-9]*');" +
                    "inputElement.setAttribute('inputmode', 'numeric');" +
                    "inputElement.focus();" +
                    "inputElement.click();" +
                "}})();")
        }
    }

    /** Focuses the share-code field with a numeric keyboard */
    private fun focusShareCodeInput() {
        val focusScript = """
                javascript:window.onload = (function(){
                    var inputElement = document.querySelector('input[name=\"shareCode\"]');
                    inputElement.setAttribute('pattern','[0-9]*');
                    inputElement.setAttribute('inputmode','numeric');
                    inputElement.focus();
                    inputElement.click();
                })();
        """

        lifecycleScope.launch(Dispatchers.Main) {
            delay(200)
            binding?.webView?.let {
                it.requestFocus(View.FOCUS_DOWN)
                it.isFocusable = true
            }
            binding?.webView?.loadUrl(focusScript)
        }
    }

    /**
     * Every 2 seconds, ten times, asks the page for the captcha image so that [setCaptcha] receives it.
     * On the fifth and ninth attempt the captcha is reloaded as well.
     */
    private suspend fun watchCaptchaLoop() {
        repeat(10) { count ->
                delay(2000)
                loadCaptcha()
                if (count == 4 || count == 8) reloadCaptcha()
            }
    }

    /** Handles setting of captcha via JS, it is loaded via a .img tag.    */
    private fun loadCaptcha() {
        binding?.webView?.loadUrl("javascript:window.onload = (function(){" +
            "var captchaBlock = document.getElementsByClassName('form-section__captcha-box')[0].childNodes[0];" +
            "if(captchaBlock){" +
                "UIDAIListener.setCaptcha(captchaBlock.firstChild.getAttribute('src'));" +
            "}}) ();")
    }

    /** Scans for any temporary error toasts */
    private suspend fun checkToastError() {
        delay(1000)
        binding?.webView?.loadUrl("javascript:(function(){" +
            "var toastMessage = document.querySelectorAll('.Toastify__toast-body')[0].innerHTML;" +
            "UIDAIListener.validateJSToastError(toastMessage);" +
            "}) ();")
    }

    // ══════════════════════════════════════════════════════════════════════
    // SCREEN CALLBACKS
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Reloads the captcha unless the captcha loop is still running.
     */
    override fun onCaptchaTimeout() {
        if (captchaJob?.isActive == true) return
        reloadCaptcha()
    }

    override fun onShareCodeScreen() {
        focusShareCodeInput()
    }

    override fun onOtpScreen() {
        focusOtpInput()
    }

    override fun onAadhaarScreen() {
        focusAadhaarInput()
    }

    /** Clears the OTP, resets the countdown and clicks UIDAI's resend button. */
    override fun onResendOtp() {
        kycViewModel.otpInput.set("")
        kycViewModel.resendCountdown.set(60)
        val resendScript = "javascript:(function(){" +
            "var submitBtn = document.getElementsByClassName('form-section__resend-otp-button')[0];" +
            "if(submitBtn){submitBtn.click();}})();"
        binding?.webView?.loadUrl(resendScript)
    }

    override fun onCaptchaScreen() {
        focusCaptchaInput()
    }

    /**
     * Clicks the form's submit button and starts watching the OTP flow.
     */
    override fun onFormReady(aadhaarNumber: String?, captcha: String?) {
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
            delay(1000)
            binding?.webView?.loadUrl("javascript:(function(){" +
                "var submitBtn = document.getElementsByClassName('form-section__button')[0].firstChild;" +
                "if(submitBtn){submitBtn.click();}})();")
        }
        otpFlowJob = lifecycle.coroutineScope.launch(Dispatchers.Main) { watchOtpFlow() }
    }

    /**
     * Finishes the flow with the supplied result code and message.
     */
    override fun close(responseCode: Int, message: String, errorCode: Int, url: String?, permissions: String?) {
        sendResult(responseCode, message, null)
    }

    // ══════════════════════════════════════════════════════════════════════
    // XML DOWNLOAD HANDLING
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Receives the UIDAI Aadhaar download as a base64 data URL, writes it to a file
     * and returns the file as the result.
     *
     * Reports a failure on any error while decoding or writing.
     *
     */
    @Suppress("NewApi")
    override fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long,
    ) {
        broadcastEvent("Starting aadhar xml download")
        if (url != null) {
            val parts: Array<String> = if (url.contains("data:application/pdf;base64,")) {
                url.split("data:application/pdf;base64,").toTypedArray()
            } else {
                url.split("data:text/plain;base64,").toTypedArray()
            }

            try {
                val inputStream = ByteArrayInputStream(Base64.decode(parts[1],  Base64.DEFAULT))
                val file = FileStore.outputFile(context)
                FileStore.write(inputStream, file)
                inputStream.close()
                sendResult(1001, "Success", Uri.fromFile(file!!))
            } catch (ex: Exception) {
                reportFailure("Failed to download file from UIDAI")
            }
        } else {
            retryLoad("333")
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // UTILITIES
    // ══════════════════════════════════════════════════════════════════════
    /**
     * Clears the current captcha and clicks UIDAI's captcha retry button.
     */
    fun reloadCaptcha() {
        kycViewModel.captchaImage.set(null)
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
            broadcastEvent("Captcha loading failed. Reloading")
            binding?.webView?.loadUrl(
                "javascript:window.onload = (function(){" +
                    "var captchaBlock = document.getElementsByClassName('form-section__captcha-box')[0].childNodes[0];" +
                    " var retryButton = document.getElementsByClassName('form-section__captcha-box')[0];" +
                    "if(!captchaBlock) return;" +
                    "captchaBlock.firstChild.src = '';" +
                    " retryButton.lastChild.click();" +
                    "}) ();",
            )
        }
    }

    /**
     * Restarts the flow from the Aadhaar screen, or reports a failure after more than 3 retries.
     *
     * @param errorCode code of the failure; the same code twice in a row is ignored
     */
    private fun retryLoad(errorCode: String) {
        if (lastErrorCode.isEmpty() ||
            !errorCode.equals(lastErrorCode, ignoreCase = true)
        ) {
            lastErrorCode = errorCode
            retryCount++
            if (retryCount > 3) {
                reportFailure("Max tries exceeded")
            } else {
                if (kycViewModel.currentScreen.get() != OkycScreen.AADHAAR) {
                    kycViewModel.currentScreen.set(OkycScreen.AADHAAR)
                }
                kycViewModel.captchaInput.set("")
                kycViewModel.otpInput.set("")
                kycViewModel.captchaImage.set(null)
                kycViewModel.errorMessage.set(getString(R.string.okyc_retrying))
                retryJob?.cancel()
                retryJob = lifecycle.coroutineScope.launch(Dispatchers.Main) {
                    broadcastEvent("ReStarting Okyc")
                    kycViewModel.loginInProgress.set(false)
                    binding?.webView?.clearCache(true)
                    binding?.webView?.clearHistory()
                    binding?.webView?.clearFormData()
                    binding?.webView?.stopLoading()
                    viewModel.url.set(null)
                    viewModel.url.set(getBaseUrl())
                    reloadWebView()
                }
            }
        }
    }

    private fun broadcastEvent(message: String) {
        val intent = Intent()
        val msgJson = JSONObject()
        msgJson.put("message", message)
        val event = GatewayEvent(msgJson)
        intent.action = "in.torvenor.sdk.gateway.event"
        intent.putExtra("updateGatewayEvent", event.toString())
        intent.setPackage(requireActivity().packageName)
        requireActivity().sendBroadcast(intent)
    }

    /** Reloads the page every 40 s, up to three times, then reports a failure */
    private fun reloadWebView() {
        reloadJob?.cancel()
        reloadJob = lifecycleScope.launch {
            repeat(3) {
                delay(40000)
                binding?.webView?.apply {
                    clearCache(true)
                    reload()
                }
            }
            reportFailure("Reload failed")
        }
    }

    /**
     * Hands the result back to the activity as the `offline_ekyc_result` fragment result.
     */
    private fun sendResult(responseCode: Int, message: String, xmlUri: Uri?) {
        onBackPressedCallback?.isEnabled = false
        binding?.webView?.clearCache(true)
        binding?.webView?.clearFormData()
        val shareCode = (
            if (kycViewModel.savedShareCode.get().isNullOrEmpty()) kycViewModel.shareCodeInput else kycViewModel.savedShareCode
            ).get()
        val result = bundleOf(
            "response_code" to responseCode,
            "message" to message,
            "share_code" to shareCode,
            "aadhaar_xml" to xmlUri,
        )
        requireActivity().supportFragmentManager.setFragmentResult("offline_ekyc_result", result)
    }

    /** Finishes the flow with a failure result */
    private fun reportFailure(reason: String) {
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
            sendResult(1002, "Offline eKyc Failure, $reason", null)
        }
    }

    /** Clears the captcha and goes back to the Aadhaar screen */
    private fun navigateToAadhaarScreen() {
        kycViewModel.captchaInput.set("")
        kycViewModel.captchaImage.set(null)
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
            findNavController().popBackStack(R.id.okycFragment, false)
            kycViewModel.currentScreen.set(OkycScreen.AADHAAR)
        }
    }

    private fun getBaseUrl(): String = "https://myaadhaar.uidai.gov.in"

    private fun hideKeyboard(context: Context, view: View?) {
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    private fun clearDefaultErrorMessage() {
        lastErrorCode = ""
    }

    // ══════════════════════════════════════════════════════════════════════
    // INNER CLASSES
    // ══════════════════════════════════════════════════════════════════════

    /** Chrome client of the UIDAI WebView; accepts UIDAI's "active session" confirm dialogs. */
    private class ActiveSessionChromeClient : WebChromeClient() {
        override fun onCreateWindow(
            view: WebView?,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message?,
        ): Boolean = super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)

        override fun onJsConfirm(
            view: WebView?,
            url: String?,
            message: String?,
            result: JsResult?
        ): Boolean {
            // Returning true marks the dialog as handled, so no prompt appears. Returning false
            // lets the WebView show its default.
            return if (message?.contains("active session", ignoreCase = true) == true) {
                result?.confirm()
                true
            } else false
        }
    }
}
