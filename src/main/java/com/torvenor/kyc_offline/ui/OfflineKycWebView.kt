package com.torvenor.kyc_offline.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import g5.OfflineKycViewModel
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/**
 * Screen that hosts a WebView built in code. The view model is scoped to the activity, so every
 * fragment of that activity shares its state.
 */
class OfflineKycWebView : Fragment() {

    private val viewModel: OfflineKycViewModel by activityViewModels {
        OfflineKycViewModel.provideFactory()
    }

    private lateinit var webView: WebView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        webView = WebView(requireContext()).apply {
            webViewClient = WebViewClient()
            // Only "active session" confirm dialogs are accepted automatically. All others fall
            // back to the default handling.
            webChromeClient = ActiveSessionChromeClient()
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
            }
        }
        return webView
    }

    fun refreshShareCodeIfPresent() {
        // The result arrives JSON-encoded, so an undeclared shareSet yields "\"undefined\"". A
        // null result makes the check false, so nothing runs.
        webView.evaluateJavascript("typeof(shareSet)") { result ->
            if (result?.contains("undefined") == false) {
                runBlocking {
                    // Five rounds one second apart, about 5 s in total. Each round refocuses the
                    // input and notifies the page.
                    repeat(5) {
                        delay(1000)
                        invokeShareCodeFocus()
                        invokeShareCodeListener()
                    }
                }
            }
        }
    }

    suspend fun isShareCodeModulePresent(): Boolean {
        // Suspends until the page answers. The script always yields true or false.
        return suspendCoroutine { cont ->
            webView.evaluateJavascript(
                """
                (function() {
                    if (typeof shareSet !== 'undefined')
                        return true;
                    return false;
                })();
                """.trimIndent(),
                JsBooleanCallback(cont)
            )
        }
    }

    private fun invokeShareCodeFocus() {
        // The focused element is blurred first, so when share.isOpen() is not true nothing remains
        // focused.
        webView.evaluateJavascript(
            "document.activeElement.blur(); share.isOpen()"
        ) { result ->
            if (result?.contains("true") == true) {
                webView.evaluateJavascript(
                    """ 
                        document.querySelector("#shareCodeInput").focus();
                    """.trimIndent(), null
                )
            }
        }
        webView.evaluateJavascript("document.activeElement.blur(); share.isOpen()") { result ->
            if (result?.contains("true") == true) {
                webView.evaluateJavascript(
                    """ 
                        document.querySelector("#shareCodeInput").focus();
                    """.trimIndent(), null
                )
            }
        }
    }

    private fun invokeShareCodeListener() {
        webView.evaluateJavascript(
            """ 
            if(shareCodeEvent) {
                shareCodeEvent.invokeEndpoint('custom-view-mounted');
            }""".trimIndent(), null
        )
    }

    internal class JsBooleanCallback(private val continuation: Continuation<Boolean>) :
        ValueCallback<String> {
        /**
         * Only the text "true" (any case) gives true. The JSON text "null" gives false.
         */
        override fun onReceiveValue(value: String?) {
            // A missing result counts as false.
            val booleanValue = value?.toBoolean() ?: false
            // A second resume on this continuation would throw IllegalStateException.
            continuation.resume(booleanValue)
        }
    }

    class ActiveSessionChromeClient : WebChromeClient() {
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
