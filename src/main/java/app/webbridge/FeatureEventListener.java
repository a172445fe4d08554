/*
 * Callback contract that FeatureJsBridge forwards web page calls to: state changes, success and
 * failure reports, KYC camera and OKYC starts, e-sign triggers, external links and UPI intents.
 * Each method's boolean goes back to the page as the call's result, while getInstalledApps returns
 * a String instead.
 */
package app.webbridge;

import in.torvenor.sdk.gateway.event.model.GatewayEvent;

public interface FeatureEventListener {

    boolean updateCurrentState(GatewayEvent state);

    /**
     * Takes the same seven strings, in the same order, as handleOtpSigningTrigger.
     */
    boolean handleBiometricSigningTrigger(String txnId, String docId, String xml,
                                                 String aadhaarId, String sign, String seedDocId,
                                                 String provider);

    boolean handleOtpSigningTrigger(String txnId, String docId, String xml,
                                           String aadhaarId, String sign, String seedDocId,
                                           String provider);
    boolean triggerOkycFlow();

    boolean handleGatewayEventSuccess(String objectData);

    boolean handleKycEventFailure(String errorCode, String payload, String type);

    boolean startKycCamera(String objectData,String featureType);

    boolean onESignEvent(String txnId, String docId, String messageJson);

    boolean openExternalLink(String url);

    boolean openUpiIntent(String packageName, String intentUrl);

    boolean handleFailureEvent(String txnId, String docId, String errorCode, String errorMessage);
    String getInstalledApps(String intentUrl);
}
