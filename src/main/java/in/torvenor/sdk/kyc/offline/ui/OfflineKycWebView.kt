/*
 * Drives a WebView through the public Aadhaar offline eKYC site by injecting JavaScript, mirrors
 * page state into the shared OKycViewModel and returns the downloaded file as a fragment result.
 * Native screens call the KycWebCallbacks overrides, such as setAadhaarCaptcha, submitOtp,
 * downloadXml and resendOtp, which fill in and click page elements. Injected scripts report back
 * through the UIDAIListener bridge methods. Most page steps are polling coroutines held in Job
 * fields: each retries a script every few seconds and calls restartFromBeginning unless a bridge
 * callback or page event cancels it first. onPageFinished chooses the next step from the URL, and
 * restarts and load errors share retryCount until failureClose ends the flow.
 */
package `in`.torvenor.sdk.kyc.offline.ui

import android.annotation.SuppressLint
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.coroutineScope
import androidx.navigation.fragment.findNavController
import resources.StringRes
import resources.ViewIds
import `in`.torvenor.sdk.gateway.model.JSInterface
import `in`.torvenor.sdk.gateway.ui.WebviewFragment
import `in`.torvenor.sdk.kyc.offline.OkycScreen
import java.io.ByteArrayInputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okyc.KycWebCallbacks
import okyc.ZipFileHelper
import viewmodel.OKycViewModel

/**
 * Suppresses the lint warnings for enabling JavaScript and adding a JavaScript interface, which
 * every step of this screen depends on.
 */
@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
internal class OfflineKycWebView : WebviewFragment(), KycWebCallbacks {

    /**
     * Activity-scoped, so fragments of the same activity that request OKycViewModel this way share
     * these fields; getAppViewModel returns this instance.
     */
    private val viewModel by activityViewModels<OKycViewModel> { OKycViewModel.provideFactory() }
    /**
     * Most launchers cancel the previous Job before storing a new one. A bridge callback or page
     * event cancels a Job to show that its step was reached, which also prevents that loop's
     * restart at the end.
     */
    private var navigationJob: Job? = null
    private var restartJob: Job? = null
    private var clickOfflineKycJob: Job? = null
    private var reloadJob: Job? = null
    private var captchaJob: Job? = null
    private var messageJob: Job? = null
    /**
     * Cancelled by shareCode as soon as the injected listener first reports.
     */
    var shareCodeJob: Job? = null
    private var xmlDownloadJob: Job? = null

    /**
     * Shared by restartFromBeginning and onReceivedError. In this class it is only incremented, so
     * the limit of three counts across the whole life of this fragment instance.
     */
    private var retryCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getViewModel().loadingMessage.value = getString(StringRes.loadingMessage)
        // Registered under the name the injected scripts call, UIDAIListener, so their calls reach
        // the @JavascriptInterface methods below.
        getViewModel().jsInterfaces.add(JSInterface("UIDAIListener", this))
        getAppViewModel().attachFragment(this)
        getViewModel().setCancelMessage(StringRes.cancelMessage)
    }

    override fun getUrl(): String {
        // Start page of the flow; restartFromBeginning reloads the page by writing this value back
        // into the view model URL.
        return "https://myaadhaar.uidai.gov.in"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Arms the load watchdog for the first page; onPageFinished cancels it when a page with a
        // URL finishes.
        waitForComplitionAndReload()
    }

    override fun onCaptchaRefresh() {
        // skip while a captcha read is still running
        if(captchaJob?.isActive == true) return
        // Blanks the image and clicks the page's refresh button; the new captcha request is caught
        // in shouldInterceptRequest, which starts readCaptcha.
        reLoadCaptcha()
    }

    override fun requestShareCodeFocus() {
        focusShareCodeInput()
    }

    /**
     * Clicks the service card whose HTML contains the card title, comparing in lower case.
     * buttonClicked("offline ekyc") cancels this job when the page reports the click; otherwise
     * the flow restarts after 10 tries 2 s apart, about 20 s.
     */
    private fun clickOfflineKyc() {
        clickOfflineKycJob?.cancel()
        clickOfflineKycJob = lifecycle.coroutineScope.launch(Dispatchers.Main) {
            val cardTitle = "offline eKYC"
            repeat(10) {
                delay(2000)
                // The wrapped function runs as soon as the javascript: URL loads; its return value
                // is what gets assigned to window.onload.
                val js =
                    "javascript:window.onload = (function(){" +
                            "var cards = document.querySelectorAll('.service-card');" +
                            "if(!cards) return; " +
                            "for(let i = 0; i < cards.length; i++){" +
                            "if(cards[i].innerHTML.toLowerCase().includes('${cardTitle.lowercase()}')){" +
                            "UIDAIListener.buttonClicked('${cardTitle.lowercase()}');" +
                            "cards[i].click();" +
                            "break;" +
                            "}" +
                            "}" +
                            "}) ();"
                binding?.webView?.loadUrl(js)
            }
            restartFromBeginning()
        }
    }

    /**
     * Polls for the login button by its exact class name. The bridge call 'login' reaches
     * buttonClicked, which cancels navigationJob, the job running this loop. If that never
     * happens, the flow restarts after 10 tries, about 20 s.
     */
    private suspend fun clickLogin() {
        repeat(10) {
            delay(2000)
            val btnClassname = "button_btn__1dRFj"
            val js =
                "javascript:window.onload = (function(){" +
                        "var inputElement = document.querySelector('button[class=\"$btnClassname\"]');" +
                        "if(inputElement){" +
                        "UIDAIListener.buttonClicked('login');" +
                        "inputElement.click();" +
                        "}" +
                        "}) ();"
            binding?.webView?.loadUrl(js)
        }
        restartFromBeginning()
    }

    /**
     * Installs one MutationObserver on the resend-OTP element and another on the main and OTP
     * message elements, retrying 20 times 2 s apart (about 40 s) with no restart at the end.
     * Window flags keep each observer from being installed twice. script2 calls
     * messageChange(null,null) once its observer exists, and messageChange cancels messageJob, so
     * the retries stop after the first success.
     */
    private suspend fun addMessageChangeObserver() {
        repeat(20) {
            delay(2000)
            val script =
                "javascript:window.onload = (function(){if(window.resendOtpObserver){return;}" +
                        "var resendOtp = document.getElementById('resend-otp');\n" +
                        "const config = {characterData: true, attributes: true, childList: true, subtree: true };\n" +
                        "const callback = (mutationList, observer) => {\n" +
                        "  for (const mutation of mutationList) {\n" +
                        "      UIDAIListener.resentOtpMessageChange(resendOtp.innerHTML ? resendOtp.innerHTML : null);\n" +
                        "  }\n" +
                        "};\n" +
                        "window.resendOtpObserver = new MutationObserver(callback);\n" +
                        "window.resendOtpObserver.observe(resendOtp, config);" +
                        "}) ();"
            binding?.webView?.loadUrl(script)

            val script2 =
                "javascript:window.onload = (function(){" +
                        "if(window.messageChangeObserver) {UIDAIListener.messageChange(null,null); return;}" +
                        "var mainMessage = document.getElementById('main-message');\n" +
                        "var otpMessage = document.getElementById('otp-message');\n" +
                        "var resendOtp = document.getElementById('resend-otp');\n" +
                        "const config = {characterData: true, attributes: true, childList: true, subtree: true };\n" +
                        "const callback = (mutationList, observer) => {\n" +
                        "  for (const mutation of mutationList) {\n" +
                        "      UIDAIListener.messageChange(mainMessage.innerHTML ? mainMessage.innerHTML : null " +
                        ",otpMessage.innerHTML ? otpMessage.innerHTML : null);\n" +
                        "  }\n" +
                        "};\n" +
                        "window.messageChangeObserver = new MutationObserver(callback);\n" +
                        "window.messageChangeObserver.observe(mainMessage, config);\n" +
                        "window.messageChangeObserver.observe(otpMessage, config);" +
                        "UIDAIListener.messageChange(null,null);" +
                        "}) ();"
            binding?.webView?.loadUrl(script2)
        }
    }

    /**
     * Clears the typed OTP and sets the timer to 60 before clicking submit again;
     * resentOtpMessageChange reads 60 as this click and ignores the next reported value of 1.
     */
    override fun resendOtp() {
        getAppViewModel().otpText.value = ""
        getAppViewModel().resendTimer.value = 60
        binding?.webView?.loadUrl(
            "javascript:(function(){" +
                    "var submitBtn = document.getElementById('submit-btn');" +
                    "if(submitBtn){submitBtn.click();}" +
                    "})();"
        )
    }

    @Suppress("UNUSED")
    @JavascriptInterface
    fun resentOtpMessageChange(data: String?) {
        // Keeps only the digits, so "Resend in 45 s" gives 45. Text with no digits gives an empty
        // string, whose toInt throws and is ignored below.
        if (data == null) return
        val otpWaitSeconds = data.replace(Regex("[^0-9]"), "")
        try {
            val otpWaitTime = otpWaitSeconds.toInt()
            // At 1 the page countdown is about to end, so the timer is driven locally. It reads 1
            // at once (set below), 0 after one second, then 0 - 1 = -1 after another second,
            // unless something writes it in between.
            if (otpWaitTime == 1) {
                if (getAppViewModel().resendTimer.value == 60) return // Button click, skip
                lifecycle.coroutineScope.launch {
                    delay(1000L)
                    getAppViewModel().resendTimer.value = 0
                    delay(1000L)
                    getAppViewModel().resendTimer.value = getAppViewModel().resendTimer.value - 1
                }
            }
            getAppViewModel().resendTimer.value = otpWaitTime
        } catch (e: NumberFormatException) {
            // skip
        }
    }

    @Suppress("UNUSED")
    @JavascriptInterface
    fun messageChange(mainMessage: String?, otpMessage: String?) {
        // Any call, even with two nulls, stops the observer-injection loop in
        // addMessageChangeObserver. Both messages are mirrored before either is checked.
        messageJob?.cancel()
        getAppViewModel().mainMessage.value = mainMessage
        getAppViewModel().otpMessage.value = otpMessage
        // Success text in the OTP message takes priority over the main-message checks. It pops
        // back to offlineKycFragment, keeping that fragment, then shows the OTP screen. Matching
        // ignores case.
        if (!otpMessage.isNullOrEmpty() && otpMessage.contains("OTP Generation Successful", true)) {
            lifecycle.coroutineScope.launch(Dispatchers.Main) {
                findNavController().popBackStack(ViewIds.offlineKycFragment, false)
                getAppViewModel().screen.value = OkycScreen.OTP
            }
            return
        }
        if (!mainMessage.isNullOrEmpty()) {
            if (mainMessage.contains("Invalid OTP", true)) {
                onFailure()
                return
            }
            // Session expiry restarts the flow, which also counts toward retryCount.
            if (mainMessage.contains("session expired", true)) {
                getAppViewModel().errorMessage.value = "Session expired, logging again"
                restartFromBeginning()
                return
            }
        }
    }

    // Called on an invalid OTP; returns to the Aadhaar screen
    private fun onFailure() {
        // Clears the captcha text and image so the Aadhaar screen does not show stale ones.
        getAppViewModel().captchaText.value = ""
        getAppViewModel().captchaImage.value = null
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
            findNavController().popBackStack(ViewIds.offlineKycFragment, false)
            getAppViewModel().screen.value = OkycScreen.AADHAAR
        }
    }

    /**
     * Asks the page for the captcha image source every 2 s, 10 times. setCaptcha cancels
     * captchaJob once it gets a JPEG data URL. With no result, the captcha is reloaded on tries i
     * = 4 and i = 8, about 10 s and 18 s in. A reload that triggers a new captcha request replaces
     * this loop through shouldInterceptRequest. After the tenth try, about 20 s, the flow
     * restarts.
     */
    private suspend fun readCaptcha() {
        repeat(10) { i ->
            delay(2000)
            val js =
                "javascript:window.onload = (function(){" +
                        "var captchaBlock = document.getElementById('captcha_block');" +
                        "if(captchaBlock){" +
                        "UIDAIListener.setCaptcha(captchaBlock.firstChild.getAttribute('src'));" +
                        "}" +
                        "}) ();"
            binding?.webView?.loadUrl(js)

            if (i == 4 || i == 8) {
                reLoadCaptcha()
            }
        }
        restartFromBeginning()
    }

    /**
     * Clears the shown image at once; setCaptcha fills it in again. Emptying the image source
     * makes readCaptcha report an empty string, which setCaptcha rejects, until the new image
     * loads. The script then clicks the first refresh button.
     */
    fun reLoadCaptcha() {
        getAppViewModel().captchaImage.value = null
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
            val js =
                "javascript:window.onload = (function(){" +
                        "var captchaBlock = document.getElementById('captcha_block');" +
                        "if(!captchaBlock) return;" +
                        "captchaBlock.firstChild.src = ''; " +
                        "document.querySelectorAll('button[class=\"fa fa-refresh icon-style\"]')[0].click();" +
                        "}) ();"
            binding?.webView?.loadUrl(js)
        }
    }

    /**
     * Gives the WebView native focus first, then makes the share-code input numeric and focuses
     * and clicks it. The script does nothing if the input is not on the page yet.
     */
    private fun focusShareCodeInput() {
        val wv = binding?.webView
        if (wv != null && !wv.hasFocus()) {
            wv.requestFocus()
        }
        val js = "javascript:window.onload = (function(){" +
                "var inputElement = document.querySelector('input[name=\"shareCode\"]');" +
                "if(!inputElement) return;" +
                "inputElement.setAttribute('pattern','[0-9]*');" +
                "inputElement.setAttribute('inputmode','numeric');" +
                "inputElement.focus();" +
                "inputElement.click();" +
                "}) ();"
        binding?.webView?.loadUrl(js)
    }

    @Suppress("UNUSED")
    @JavascriptInterface
    fun shareCode(shareCode: String?) {
        // The first call comes from injectShareCodeListener's empty report once the listener is
        // attached, which ends the focus-and-inject loop in buttonClicked. Later calls carry the
        // input value from each keyup.
        shareCodeJob?.cancel()
        getAppViewModel().shareCode.value = shareCode
    }

    /**
     * Fills in the Aadhaar and captcha inputs, then clicks submit one second later. The values go
     * into double-quoted JavaScript strings as given, and a null becomes the text null.
     */
    override fun setAadhaarCaptcha(aadhaar: String?, captcha: String?) {
        val aadhaarLayoutJS =
            "javascript:window.onload = (function(){" +
                    "var inputElement = document.getElementById('uid');" +
                    "if(inputElement){" +
                    "inputElement.value = \"${aadhaar}\";" +
                    "}" +
                    "}) ();"
        binding?.webView?.loadUrl(aadhaarLayoutJS)

        val captchaLayoutJS =
            "javascript:window.onload = (function(){" +
                    "var inputElement = document.getElementById('captcha');" +
                    "if(inputElement){" +
                    "inputElement.value = \"${captcha}\";" +
                    "}" +
                    "}) ();"
        binding?.webView?.loadUrl(captchaLayoutJS)


        lifecycle.coroutineScope.launch(Dispatchers.Main) {
            delay(1000L)
            binding?.webView?.loadUrl(
                "javascript:(function(){" +
                        "var submitBtn = document.getElementById('submit-btn');" +
                        "if(submitBtn){submitBtn.click();}" +
                        "})();"
            )
        }
    }

    @Suppress("UNUSED")
    @JavascriptInterface
    fun setCaptcha(base64: String?) {
        // Every call clears the error text, including calls that are then rejected.
        getAppViewModel().errorMessage.value = ""
        val base64Split = base64?.split("data:image/jpeg;base64,")
        // Only a JPEG data URL is accepted: "data:image/jpeg;base64,AAAA" splits into ["",
        // "AAAA"]. An empty or different source gives one part and returns, which leaves the read
        // loop running.
        if (base64Split == null || base64Split.size <= 1) return
        captchaJob?.cancel()
        val b64 = base64Split[1]
        val decodedBytes = Base64.decode(b64, 0)
        // BitmapFactory returns null for bytes it cannot decode, which leaves the captcha image
        // empty.
        val bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
        getAppViewModel().captchaImage.value = bitmap
        // A pending refresh means any captcha text already typed belongs to the old image, so it
        // is cleared.
        if (getAppViewModel().captchaRefreshing.value) {
            getAppViewModel().captchaText.value = ""
        }
        getAppViewModel().captchaRefreshing.value = false
    }

    /**
     * Sets the OTP, sends a keyup, clicks the first button with id submit, then arms the load
     * watchdog for the page that follows.
     */
    override fun submitOtp(otp: String) {
        val js =
            "javascript:window.onload = (function(){" +
                    "var inputElement = document.getElementById('otp');" +
                    "if(inputElement){" +
                    "inputElement.value = \"${otp}\";" +
                    "}" +
                    "inputElement.dispatchEvent(new KeyboardEvent('keyup',{'key':'ENTER'}));" +
                    "}) ();"
        binding?.webView?.loadUrl(js)
        binding?.webView?.loadUrl(
            "javascript:(function(){" +
                    "var submitBtn = document.querySelectorAll('button[id=\"submit\"]'); if(submitBtn){" +
                    "submitBtn[0].click();}})();"
        )
        waitForComplitionAndReload()
    }

    /**
     * Attaches a keyup listener that sends the input value to shareCode, then reports an empty
     * code once so the loop that called this method learns the listener is in place.
     */
    private fun injectShareCodeListener() {
        val js = "javascript:(function() {" +
                "var inputElement = document.querySelector('input[name=\"shareCode\"]');" +
                "if(!inputElement) return;" +
                "inputElement.addEventListener (" +
                "        'keyup'," +
                "        function(event) {" +
                "            UIDAIListener.shareCode(inputElement.value);" +
                "        }" +
                ");" +
                "UIDAIListener.shareCode('');" +
                "})()"
        binding?.webView?.loadUrl(js)
    }

    @Suppress("UNUSED")
    @JavascriptInterface
    fun buttonClicked(button: String) {
        // 'login' comes from clickLogin's script. The click happened, so the login loop stops and
        // the watchdog waits for the next page.
        if (button == "login") {
            getAppViewModel().loginInProgress.value = true
            navigationJob?.cancel()
            waitForComplitionAndReload()
        } else if (button == "offline ekyc") {
            clickOfflineKycJob?.cancel()
            getAppViewModel().offlineEkycSelected.value = false
            lifecycle.coroutineScope.launch(Dispatchers.Main) {
                getAppViewModel().screen.value = OkycScreen.SHARE_CODE
                shareCodeJob?.cancel()
                // Tries 5 times, 1 s apart, to focus the share-code input and attach its listener.
                // shareCode cancels this job on its first report; otherwise the flow restarts
                // after about 5 s.
                shareCodeJob = lifecycle.coroutineScope.launch(Dispatchers.Main) {
                    repeat(5) {
                        delay(1000)
                        focusShareCodeInput()
                        injectShareCodeListener()
                    }
                    restartFromBeginning()
                }
            }
        }
    }

    @Suppress("UNUSED")
    @JavascriptInterface
    fun onHTMLError() {
        // Called when the page body looks too short after a load; see the check at the end of
        // onPageFinished.
        restartFromBeginning()
    }

    /**
     * Reloads the page every 10 s, three times, and gives up through failureClose after about 30
     * s. onPageFinished with a non-null URL cancels it, so it acts only while no page finishes
     * loading.
     */
    private fun waitForComplitionAndReload() {
        reloadJob?.cancel()
        reloadJob = lifecycle.coroutineScope.launch {
            repeat(3) {
                delay(10000)
                binding?.webView?.reload()
            }
            failureClose()
        }
    }

    private fun restartFromBeginning() {
        // Calls one to three restart the flow; the fourth call, with retryCount at 4, ends it.
        retryCount++
        if (retryCount > 3) {
            failureClose()
            return
        }
        if (getAppViewModel().screen.value != OkycScreen.AADHAAR)
            getAppViewModel().screen.value = OkycScreen.AADHAAR
        getAppViewModel().captchaText.value = ""
        getAppViewModel().otpText.value = ""
        getAppViewModel().captchaImage.value = null
        getAppViewModel().errorMessage.value = getString(StringRes.restartMessage)
        restartJob?.cancel()
        restartJob = lifecycle.coroutineScope.launch(Dispatchers.Main) {
            getAppViewModel().loginInProgress.value = false
            // Stops any page still loading before the URL is set again.
            binding?.webView?.stopLoading()
            getViewModel()?.let {
                // Writing null first makes the next write of the same start URL a change of value
                // rather than a repeat.
                it.url.value = null
                it.url.value = getUrl()
                waitForComplitionAndReload()
            }
        }
    }

    override fun onPageFinished(url: String?) {
        super.onPageFinished(url)
        if (url == null) return
        reloadJob?.cancel()
        // The redirect check has to come before the plain host check, because the redirect URL
        // also contains that host.
        if (url.contains("myaadhaar.uidai.gov.in/auth/redirect")) {
            clickOfflineKyc()
        } else if (url.contains("myaadhaar.uidai.gov.in")) {
            navigationJob?.cancel()
            navigationJob = lifecycle.coroutineScope.launch(Dispatchers.Main) {
                clickLogin()
            }
        } else if (url.contains("failed", true) || url.contains("invalidsession", true)) {
            restartFromBeginning()
        } else if (url.contains("tathya.uidai.gov.in")) {
            // Only the login page of the second site gets the message observers. Any page of that
            // site stops the login-clicking loop.
            if (url.contains("/login")) {
                messageJob = lifecycle.coroutineScope.launch(Dispatchers.Main) {
                    addMessageChangeObserver()
                }
            }
            navigationJob?.cancel()
        }
        // Runs for every finished page, whatever branch was taken. Two seconds later, a body that
        // is missing or shorter than 500 characters is reported to onHTMLError, which restarts the
        // flow.
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
            delay(2000)
            val js =
                "javascript:window.onload = (function(){" +
                        "var htmlBody = document.body.innerHTML;" +
                        "if(!htmlBody || htmlBody.length < 500){" +
                        "UIDAIListener.onHTMLError()" +
                        "};" +
                        "}) ();"
            binding?.webView?.loadUrl(js)
        }
    }

    override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
        // Counted here and again inside restartFromBeginning. Starting from zero, the first error
        // makes it 1 and its restart 2. The second error makes it 3 and its restart 4, which ends
        // the flow through failureClose.
        retryCount++
        if (retryCount > 3) {
            // Past three, the base class handles the error instead of another restart.
            super.onReceivedError(errorCode, description, failingUrl)
            return
        }
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
            delay(4000)
            restartFromBeginning()
        }
    }

    override fun shouldInterceptRequest(request: WebResourceRequest?, response: WebResourceResponse?) {
        super.shouldInterceptRequest(request, response)
        // A null request prints as the text null, so nothing matches.
        if (request?.url.toString().contains("generateCaptcha", true)) {
            captchaJob?.cancel()
            // Each new captcha request replaces the running read loop, so readCaptcha's counts
            // start over.
            captchaJob = lifecycle.coroutineScope.launch {
                readCaptcha()
            }
        }
    }

    // Saves a base64 data URL download to a zip file.
    override fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long
    ) {
        // The download arrived, so downloadXml's restart must not follow.
        xmlDownloadJob?.cancel()
        // A null URL restarts the flow instead of reporting a failure.
        if (url != null) {
            // Uses the PDF prefix when present, otherwise the plain-text one. If neither appears,
            // the split gives one part, urlParts[1] throws, and the catch ends the flow through
            // failureClose.
            val urlParts = if (url.contains("data:application/pdf;base64,")) {
                url.split("data:application/pdf;base64,")
            } else {
                url.split("data:text/plain;base64,")
            }
            try {
                val base64String = urlParts[1]
                val inputStream = ByteArrayInputStream(Base64.decode(base64String, 0))
                // The decoded bytes are written to a file created by ZipFileHelper, and that
                // file's Uri is returned with code 1001 and the message Success.
                val zipFile: File = ZipFileHelper.createFile(context)
                ZipFileHelper.writeTo(inputStream, zipFile)
                inputStream.close()
                val zipFileUri = Uri.fromFile(zipFile)
                deliverResult(1001, "Success", zipFileUri)
            } catch (e: Exception) {
                failureClose()
            }
        } else {
            restartFromBeginning()
        }
    }

    /**
     * Clicks the second button with that class name after 2 s. onDownloadStart cancels
     * xmlDownloadJob when the file arrives; otherwise the flow restarts after 20 s and
     * xmlDownloading is cleared.
     */
    override fun downloadXml() {
        getAppViewModel().xmlDownloading.value = true
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
            delay(2000)
            val classname = "button_btn__1dRFj"
            val js = "javascript:(function(){" +
                    "var download = document.querySelectorAll(\"button[class='$classname']\");" +
                    "if(download) {" +
                    "download[1].click();" +
                    "}" +
                    "}) ();"
            binding?.webView?.loadUrl(js)
        }
        xmlDownloadJob?.cancel()
        xmlDownloadJob = lifecycle.coroutineScope.launch {
            delay(20000)
            restartFromBeginning()
            getAppViewModel().xmlDownloading.value = false
        }
    }

    @Suppress("UNUSED")
    override fun close(
        packageResponseCode: Int,
        message: String,
        extraValue: Int,
        failureReason: String?
    ) {
        // Only the code and message are passed on, with no file Uri.
        deliverResult(packageResponseCode, message, null)
    }

    /**
     * Reports failure with code 1002, posted on the main dispatcher.
     */
    private fun failureClose() {
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
            deliverResult(1002, "Offline eKyc Failure", null)
        }
    }

    private fun deliverResult(responseCode: Int, message: String, fileUri: Uri?) {
        // A disabled back callback no longer intercepts back presses once a result has been sent.
        getOnBackPressedCallback()?.isEnabled = false
        // The share code is read from the view model at send time. With code 1002 or a close call,
        // aadhaar_xml is null.
        val resultBundle = bundleOf(
            "response_code" to responseCode,
            "message" to message,
            "share_code" to getAppViewModel().shareCode.value,
            "aadhaar_xml" to fileUri
        )
        // Set on the activity's fragment manager under the key offline_ekyc_result, so a listener
        // registered there with that key receives the bundle.
        requireActivity().supportFragmentManager.setFragmentResult(
            "offline_ekyc_result", resultBundle
        )
    }

    // Shared View Model by GetAppViewModel Function.
    private fun getAppViewModel(): OKycViewModel = viewModel
}
