package app.mp4;

import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verify Response Callback
 */
public final class VerifyCallback implements zf.f_2 {
    public final VerificationCallback verificationCallback;
    /**
     * Verify Callback Response
     *
     * @param verificationCallback Verification Callback Listener
     */
    public VerifyCallback(final VerificationCallback verificationCallback) {
        this.verificationCallback = verificationCallback;
    }

    /**
     * Input: JSON Object parsed from the response body - (Status 200)
     * Or
     * Any other response
     *
     * @param call     Response Call
     * @param response Input Response
     */
    @Override
    public void c(final zf.e_2 call, final zf.F_2 response) {
        // Stays null when the body is absent or is not valid JSON; both cases fall through to
        // onFailure below.
        JSONObject returnValue = null;
        try {
            if (response.d() != null) {
                final String text = Objects.requireNonNull(response.d()).H();
                returnValue = new JSONObject(text);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            String error = "[#status#] #method#";
            error = error.replace("#method#", "ApiServiceImpl -> " + "Verify():");
            error = error.replace("#status#", "FAIL");
            HashMap<String, String> errorDetails = new HashMap<>();
            errorDetails.put("site_of_error", "try { }");
            errorDetails.put("reason", e.getMessage());
            ErrorReporter.logError(error, errorDetails);
        }
        // Success needs both a parsed body and status 200; a valid JSON body with another status
        // still goes to onFailure.
        if (returnValue != null && response.t() == 200) {
            verificationCallback.onSuccess(returnValue, response.C0(), response.t0());
        } else {
            verificationCallback.onFailure(response);
        }
    }

    /**
     * to handle network exception
     */
    @Override
    public void f(zf.e_2 call, IOException e) {
        // An IOException goes to onError, kept apart from onFailure, which receives responses.
        verificationCallback.onError(e);
    }
}
