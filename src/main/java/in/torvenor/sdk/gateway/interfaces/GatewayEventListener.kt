/*
 * Relays strings from page JavaScript to Kotlin: the page calls sendEvent on the registered
 * object, and the text reaches EventCallback.onEvent unchanged.
 */
package `in`.torvenor.sdk.gateway.interfaces

import android.webkit.JavascriptInterface
import androidx.annotation.Keep

@Keep
const val GATEWAY_EVENT = "in.torvenor.sdk.gateway.event"

@Keep
internal class GatewayEventListener(val eventListener: EventCallback) {

    /**
     * WebView calls this on its own background thread, not the main thread.
     */
    @JavascriptInterface
    fun sendEvent(gatewayEvent: String) {
        eventListener.onEvent(gatewayEvent)
    }

    interface EventCallback {
        fun onEvent(event: String)
    }
}
