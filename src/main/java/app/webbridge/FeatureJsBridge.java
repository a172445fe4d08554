/*
 * Adapts JavaScript calls from an Android WebView page to a FeatureEventListener given at
 * construction. Each @JavascriptInterface method with arguments, except sendFailureEvent, passes
 * them through NullChecks.checkParameter. It then forwards them in the same order to the matching
 * listener method and returns that method's answer to the page. Only setCurrentState reshapes its
 * input, parsing JSON into a GatewayEvent.
 */
package app.webbridge;

import android.webkit.JavascriptInterface;

import app.checks.NullChecks;

import in.torvenor.sdk.gateway.event.model.GatewayEvent;

import org.json.JSONException;
import org.json.JSONObject;

public final class FeatureJsBridge {

    private final FeatureEventListener featureListener;

    public FeatureJsBridge(FeatureEventListener featureEventListener) {

        // The listener is checked before it is stored, since every bridge method calls through it.
        NullChecks.checkParameter(featureEventListener, "featureEventListener");
        this.featureListener = featureEventListener;
    }

    /**
     * Parses the page's text as a JSONObject and wraps it in a GatewayEvent for
     * updateCurrentState; invalid JSON throws JSONException and the listener is not called.
     */
    @JavascriptInterface
    public final boolean setCurrentState(String state) throws JSONException {

        NullChecks.checkParameter(state, "state");

        JSONObject json = new JSONObject(state);

        GatewayEvent event = new GatewayEvent(json);
        return this.featureListener.updateCurrentState(event);

    }

    /**
     * Unlike setCurrentState, the success payload goes through as raw text.
     */
    @JavascriptInterface
    public final boolean onGatewayEventSuccess(String objectdata) {
        NullChecks.checkParameter(objectdata, "objectdata");
        return this.featureListener.handleGatewayEventSuccess(objectdata);
    }

    /**
     * Checks all three failure strings before handing them over in the same order.
     */
    @JavascriptInterface
    public final boolean kycEventFailure(String errorCode, String payload, String type) {
        NullChecks.checkParameter(errorCode, "errorCode");
        NullChecks.checkParameter(payload, "payload");
        NullChecks.checkParameter(type, "type");
        return this.featureListener.handleKycEventFailure(errorCode, payload, type);
    }

    /**
     * Forwards both strings to the listener method of the same name.
     */
    @JavascriptInterface
    public final boolean startKycCamera(String objectdata, String featureType) {
        NullChecks.checkParameter(objectdata, "objectdata");
        NullChecks.checkParameter(featureType, "featureType");
        return this.featureListener.startKycCamera(objectdata, featureType);
    }


    /**
     * There is no input to check, so the call goes straight to the listener.
     */
    @JavascriptInterface
    public final boolean triggerOkycFlow() {
        return this.featureListener.triggerOkycFlow();
    }


    /**
     * Checks all seven values, then forwards them in the same positions, so aadhaar_id and
     * seed_doc_id arrive as aadhaarId and seedDocId.
     */
    @JavascriptInterface
    public final boolean sendOtpSigningTriggerEvent(String txnId, String docId, String xml,
                                                    String aadhaar_id, String sign, String seed_doc_id,
                                                    String provider) {
        NullChecks.checkParameter(txnId, "txnId");
        NullChecks.checkParameter(docId, "docId");
        NullChecks.checkParameter(xml, "xml");
        NullChecks.checkParameter(aadhaar_id, "aadhaar_id");
        NullChecks.checkParameter(sign, "sign");
        NullChecks.checkParameter(seed_doc_id, "seed_doc_id");
        NullChecks.checkParameter(provider, "provider");
        return this.featureListener.handleOtpSigningTrigger(txnId, docId, xml,
                aadhaar_id, sign, seed_doc_id, provider);
    }

    /**
     * Same shape as the OTP trigger, but routed to handleBiometricSigningTrigger.
     */
    @JavascriptInterface
    public final boolean sendBiometricSigningTriggerEvent(String txnId, String docId, String xml,
                                                          String aadhaar_id, String sign, String seed_doc_id,
                                                          String provider) {
        NullChecks.checkParameter(txnId, "txnId");
        NullChecks.checkParameter(docId, "docId");
        NullChecks.checkParameter(xml, "xml");
        NullChecks.checkParameter(aadhaar_id, "aadhaar_id");
        NullChecks.checkParameter(sign, "sign");
        NullChecks.checkParameter(seed_doc_id, "seed_doc_id");
        NullChecks.checkParameter(provider, "provider");
        return this.featureListener.handleBiometricSigningTrigger(txnId, docId, xml,
                aadhaar_id, sign, seed_doc_id, provider);
    }

    /**
     * Only checks the URL; opening it is left to the listener.
     */
    @JavascriptInterface
    public final boolean openExternalLink(String url) {
        NullChecks.checkParameter(url, "url");
        return this.featureListener.openExternalLink(url);
    }

    /**
     * @noinspection unused
     */
    @JavascriptInterface
    public final boolean sendFailureEvent(String txnId, String docId, String errorCode, String errorMessage) {
        // This method skips NullChecks, so all four strings go straight to handleFailureEvent.
        return this.featureListener.handleFailureEvent(txnId, docId, errorCode, errorMessage);
    }

    /**
     * The message reaches the listener as its messageJson argument, without being parsed.
     */
    @JavascriptInterface
    public final boolean sendESignEvent(String txnId, String docId, String message) {
        NullChecks.checkParameter(txnId, "txnId");
        NullChecks.checkParameter(docId, "docId");
        NullChecks.checkParameter(message, "message");
        return this.featureListener.onESignEvent(txnId, docId, message);
    }

    /**
     * Both the app package name and the intent URL are checked before either reaches the listener.
     */
    @JavascriptInterface
    public final boolean openUpiIntent(String packageName, String intentUrl) {
        NullChecks.checkParameter(packageName, "packageName");
        NullChecks.checkParameter(intentUrl, "intentUrl");
        return this.featureListener.openUpiIntent(packageName, intentUrl);
    }

    /**
     * The only bridge method returning text, which goes back to the page as the call's result.
     */
    @JavascriptInterface
    public final String getInstalledApps(String intentUrl) {
        NullChecks.checkParameter(intentUrl, "intentUrl");
        return this.featureListener.getInstalledApps(intentUrl);
    }
}
