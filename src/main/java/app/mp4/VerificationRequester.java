package app.mp4;

/**
 * Verification Cloud Requester
 */
public final class VerificationRequester implements VerificationSender {
    public final NetworkClient network;

    /**
     * Verification Request
     *
     * @param network Network Client
     */
    public VerificationRequester(final NetworkClient network) {
        this.network = network;
    }

    /**
     * Trigger Cloud Verification
     *
     * @param verificationResponse Verification Listener
     * @param requestBodyBuilder   Request Body Builder
     * @param appKey               Application key
     */
    @Override
    public void verify(final VerificationCallback verificationResponse, final zf.s_2.a_2 requestBodyBuilder, final String appKey) {
        // The body is built here, before the network call, so the client receives a finished
        // request body.
        final zf.s_2 requestBody = requestBodyBuilder.c();
        // Wraps the listener so each response reaches it as onSuccess, onFailure or onError.
        final VerifyCallback callback = new VerifyCallback(verificationResponse);
        this.network.verify(requestBody, appKey, callback);
    }

}
