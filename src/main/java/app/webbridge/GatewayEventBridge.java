/*
 * Exposes one JavaScript-callable method that checks the raw event string and passes it unchanged
 * to the EventListener given at construction.
 */
package app.webbridge;

import android.webkit.JavascriptInterface;

import app.checks.NullChecks;

public final class GatewayEventBridge {
    private final EventListener listener;

    public GatewayEventBridge(EventListener eventListener) {
        NullChecks.checkParameter(eventListener, "eventListener");
        this.listener = eventListener;
    }

    @JavascriptInterface
    public final void sendEvent(String gatewayEventSting) {
        NullChecks.checkParameter(gatewayEventSting, "gatewayEventSting");
        this.listener.onEvent(gatewayEventSting);
    }

    /**
     * Callback that receives each event string exactly as the page sent it.
     */
    public interface EventListener {
        void onEvent(String event);
    }
}
