/*
 * Runs Google One Tap sign-in for JavaScript and reports each outcome through
 * GOOGLE_SIGN_IN_EVENT. signIn builds a Google ID token request and starts the One Tap UI from the
 * current activity with request code 3. The activity listener then turns the returned intent into
 * email, given name and family name. Failures emit the same event with isSuccess false and an
 * error message, and errorCode is -1 except for failures whose status message mentions temporary
 * blocking. oneTapClient is shared between signIn and the result handler, and the listener is
 * removed when the instance is destroyed.
 */
package com.lansaro.android.nativemodules;

import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import res.StringIds;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;

public class GoogleSignin extends ReactContextBaseJavaModule {
    /**
     * Request code 3 identifies the One Tap result in onActivityResult; results with other codes
     * are ignored.
     */
    private static final int REQ_ONE_TAP = 3;
    private final String GOOGLE_SIGN_IN_EVENT = "GOOGLE_SIGN_IN_EVENT";
    private SignInClient oneTapClient;
    private BeginSignInRequest signInRequest;
    private ReactContext mContext;
    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            if (requestCode == REQ_ONE_TAP) {
                // A null data intent leaves nothing to decode and is reported as an error.
                if (data != null) {
                    // oneTapClient is set only by signIn, so a result arriving before any signIn
                    // on this instance reports an error.
                    if (oneTapClient != null) {
                        try {
                            // getSignInCredentialFromIntent throws ApiException when the dialog
                            // was closed or failed. The status message is emitted, and the status
                            // code is only logged.
                            SignInCredential credential = oneTapClient.getSignInCredentialFromIntent(data);
                            // getId() is forwarded under the key email; a null given or family
                            // name is passed on as null.
                            String email = credential.getId();
                            String firstName = credential.getGivenName();
                            String lastName = credential.getFamilyName();
                            WritableMap params = Arguments.createMap();
                            params.putString("email", email);
                            params.putString("firstName", firstName);
                            params.putString("lastName", lastName);
                            emitSignInEvent(true, params, null, -1);
                        } catch (ApiException e) {
                            emitSignInEvent(false, null, e.getStatus().getStatusMessage(), -1);
                            switch (e.getStatusCode()) {
                                case CommonStatusCodes.CANCELED:
                                    Log.d("TAG", "One-tap dialog was closed.");
                                    break;
                                case CommonStatusCodes.NETWORK_ERROR:
                                    Log.d("TAG", "One-tap encountered a network error.");
                                    break;
                                default:
                                    Log.d("TAG", "Couldn't get credential from result." + e.getLocalizedMessage());
                                    break;
                            }
                        }
                    } else {
                        emitSignInEvent(false, null, "oneTapClient is null", -1);
                    }
                } else {
                    emitSignInEvent(false, null, "Received null intent", -1);
                }
            }
        }
    };

    public GoogleSignin(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mContext = reactContext;
        mContext.addActivityEventListener(mActivityEventListener);
    }

    /**
     * data and error are passed as given, so a null becomes a JS null. errorCode is -1 unless the
     * caller supplies a status code.
     */
    private void emitSignInEvent(boolean isSuccess, WritableMap data, String error, int errorCode) {
        WritableMap map = Arguments.createMap();
        map.putBoolean("isSuccess", isSuccess);
        map.putMap("data", data);
        map.putString("error", error);
        map.putInt("errorCode", errorCode);
        emitToJS(GOOGLE_SIGN_IN_EVENT, map);
    }

    /**
     * Events are dropped without notice when no JS instance is active or when emit throws.
     */
    private void emitToJS(String eventName, Object params) {
        ReactApplicationContext reactContext = getReactApplicationContext();
        if (reactContext == null || !reactContext.hasActiveCatalystInstance()) {
            return;
        }
        try {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        } catch (Exception e) {
        }
    }

    @Override
    public String getName() {
        return "GoogleSignin";
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        // Removing the listener undoes the constructor's registration, so a destroyed module no
        // longer receives activity results.
        mContext.removeActivityEventListener(mActivityEventListener);
    }

    @ReactMethod
    public void signIn() {
        // A current activity is needed because the One Tap UI is launched from it; without one,
        // the event reports CONTEXT_NULL.
        if (mContext == null || mContext.getCurrentActivity() == null) {
            emitSignInEvent(false, null, "CONTEXT_NULL", -1);
            return;
        }
        // A new client and request are built on every call, replacing any earlier client the
        // result handler would use.
        oneTapClient = Identity.getSignInClient(mContext);
        // The server client ID comes from a string resource. setFilterByAuthorizedAccounts(false)
        // offers every Google account on the device, not only those that signed in before.
        signInRequest = BeginSignInRequest.builder()
                .setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                        .setSupported(true)
                        .setServerClientId(mContext.getString(StringIds.webClientId))
                        .setFilterByAuthorizedAccounts(false)
                        .build())
                .build();
        oneTapClient.beginSignIn(signInRequest)
                .addOnSuccessListener(mContext.getCurrentActivity(), result -> {
                    try {
                        // Shows the One Tap UI; its result returns to mActivityEventListener under
                        // REQ_ONE_TAP.
                        getCurrentActivity().
                                startIntentSenderForResult(result.getPendingIntent().getIntentSender(),
                                        REQ_ONE_TAP, null, 0, 0, 0);
                    } catch (IntentSender.SendIntentException e) {
                        emitSignInEvent(false, null, e.getLocalizedMessage(), -1);
                        Log.e("TAG", "Couldn't start One Tap UI: "
                                + e.getLocalizedMessage());
                    }
                })
                .addOnFailureListener(mContext.getCurrentActivity(), e -> {
                    // errorCode stays -1 unless the failure is an ApiException whose status
                    // message contains "temporarily blocked". In that case the status code is
                    // sent, so JS can tell that case apart.
                    int errorCode = -1;
                    if (e instanceof ApiException) {
                        ApiException apiException = (ApiException) e;
                        String message = apiException.getStatus().getStatusMessage();
                        if (message != null && message.contains("temporarily blocked")) {
                            errorCode = apiException.getStatusCode();
                        }
                    }
                    emitSignInEvent(false, null, e.getLocalizedMessage(), errorCode);
                    Log.d("TAG", e.getLocalizedMessage());
                });
    }
}
