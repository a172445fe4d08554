/*
 * Bridges JavaScript to Android services: analytics calls, notification and location permission
 * checks, UPI app discovery and payment, app launching, and two one-time-password SMS flows.
 * readOTP uses the SMS Retriever and answers through a stored callback. resisterOtpConsent uses
 * the user-consent API and reports through READ_SMS_CONSENT_EVENT. Results from activities started
 * here, the consent prompt and the UPI app, return through the one activity listener registered in
 * the constructor, which routes them by request code. Receivers, the OTP callback and the pending
 * UPI promise are fields shared between the starting call and the later result.
 */
package com.lansaro.android.nativemodules;

import sms.SmsParser;
import sms.SmsReceiver;
import smsevents.SmsReceiverListener;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import analytics.Analytics;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.List;

public class Delegate extends ReactContextBaseJavaModule {
    private static final String GOOGLE_PLAY = "com.android.vending";
    private static final String PACKAGE_NAME = "com.lansaro.android";
    /**
     * Request code 2 marks the consent prompt's result. It must differ from UPI_APP_REQUEST_CODE
     * (12) because both results arrive at the same listener.
     */
    private static final int SMS_CONSENT_REQUEST = 2;
    /**
     * Holds the callback from the latest readOTP call; sendOtp reads it when a result arrives.
     */
    private Callback otpCallback;
    /**
     * Created lazily in readOTP's success listener and set to null by sendOtp after a successful
     * invoke. It is kept apart from mSMSReceiverOtpConsent so the two flows register and
     * unregister independently.
     */
    private SmsReceiver mSMSReceiver;
    private SmsReceiver mSMSReceiverOtpConsent;
    private ReactApplicationContext reactContext;
    /**
     * One event name carries both the prompt status from resisterOtpConsent and the final consent
     * result from onActivityResult. JS tells them apart by keys: isConsentShown versus otp and
     * isConsentDenied.
     */
    private final String READ_SMS_CONSENT_EVENT = "READ_SMS_CONSENT_EVENT";
    /**
     * Built as a field initializer so it exists before the constructor registers it.
     * UPI_APP_REQUEST_CODE can be used here although declared later because it is a compile-time
     * constant.
     */
    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
            // Routes by request code; results for any other code are ignored.
            if (requestCode == SMS_CONSENT_REQUEST) {
                // Any result other than OK with data, including the user declining the prompt, is
                // reported as consent denied with an empty OTP.
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    String message = intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                    // The whole SMS body from EXTRA_SMS_MESSAGE goes to extractOtp; a missing
                    // extra gives it null.
                    String otp = SmsParser.extractOtp(message, true);
                    sendReadSMSConsentEvent(true, otp, false);
                } else {
                    sendReadSMSConsentEvent(false, "", true);
                }
            } else if (requestCode == UPI_APP_REQUEST_CODE) {
                // A result that arrives with no pending payWithUpi promise is dropped.
                if (upiPaymentPromise != null) {
                    final WritableMap payload = new WritableNativeMap();
                    // RESULT_OK or 11 with data forwards the app's "response" extra, which may
                    // itself be null. Anything else resolves with an empty string, so this path
                    // resolves and never rejects.
                    if ((resultCode == Activity.RESULT_OK || resultCode == 11) && intent != null) {
                        payload.putString("data", intent.getStringExtra("response"));
                    } else {
                        payload.putString("data", "");
                    }
                    upiPaymentPromise.resolve(payload);
                }
            }
        }
    };
    /**
     * Holds one pending payment at a time; a new payWithUpi call replaces it.
     */
    private Promise upiPaymentPromise;
    /**
     * The request code of the UPI app's payment activity.
     */
    private static final int UPI_APP_REQUEST_CODE = 12;

    public Delegate(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Registering in the constructor lets consent and UPI results started later reach the
        // listener.
        reactContext.addActivityEventListener(mActivityEventListener);
    }

    /**
     * Drops the event without notice when there is no context or no active JS instance, and
     * swallows emit errors, so JS can miss an event with no sign on the native side.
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

    /**
     * Reports the OTP result and then detaches the Retriever receiver. If invoke throws,
     * unregistering is skipped and mSMSReceiver keeps its value. A React Native callback permits a
     * single invocation, so a second sendOtp on the same callback fails at invoke.
     */
    private void sendOtp(boolean success, String otp) {
        WritableMap map = Arguments.createMap();
        map.putBoolean("success", success);
        map.putString("otp", otp);
        try {
            otpCallback.invoke(map);
            reactContext.unregisterReceiver(mSMSReceiver);
            mSMSReceiver = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Emits the final consent result; isConsentDenied is true only when the prompt returned a
     * non-OK result or no data.
     */
    private void sendReadSMSConsentEvent(boolean success, String otp, boolean isConsentDenied) {
        WritableMap map = Arguments.createMap();
        map.putBoolean("success", success);
        map.putString("otp", otp);
        map.putBoolean("isConsentDenied", isConsentDenied);
        emitToJS(READ_SMS_CONSENT_EVENT, map);
    }

    /**
     * Every error tracked here is labelled with flow Onboarding, whatever the caller.
     */
    private void trackError(String entity) {
        HashMap<String, Object> errorData = new HashMap<>();
        errorData.put("flow", "Onboarding");
        errorData.put("entity", entity);
        Analytics.trackWithData("Error", errorData);
    }

    @ReactMethod
    public void getCleverTapId(final Promise promise) {
        // Rejects with an empty code when analytics has no ID, so JS must handle the rejection.
        String id = Analytics.getCleverTapId();
        if (id != null) {
            promise.resolve(id);
        } else {
            promise.reject("");
        }
    }

    @Override
    public String getName() {
        return "Delegate";
    }

    @ReactMethod
    public void getPushNotificationPermission() {
        Analytics.requestPushNotificationPermission();
    }

    @ReactMethod
    public void getPushNotificationPreference(Callback callback) {
        // Reports whether the app's notifications are enabled at the system level; the callback
        // receives a plain boolean.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(reactContext);
        callback.invoke(notificationManager.areNotificationsEnabled());
    }

    @ReactMethod
    public void getUPIApps(Callback callback) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("upi://pay"));
        PackageManager packageManager = reactContext.getPackageManager();
        // Results are per activity, so an app with two matching activities appears twice in the
        // list.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL);
        WritableMap map = Arguments.createMap();
        WritableArray array = Arguments.createArray();
        for (ResolveInfo resolveInfo : activities) {
            WritableMap appMap = Arguments.createMap();
            appMap.putString("app_identifier", resolveInfo.activityInfo.packageName);
            appMap.putString("app_name", resolveInfo.loadLabel(packageManager).toString());
            array.pushMap(appMap);
        }
        map.putArray("upi_apps", array);
        callback.invoke(map);
    }

    @ReactMethod
    public void isGoogleServiceInstalled(Promise promise) {
        WritableMap map = Arguments.createMap();
        // Only ConnectionResult.SUCCESS counts as available; any other status code maps to false,
        // and the promise always resolves.
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(reactContext);
        if (resultCode == ConnectionResult.SUCCESS) {
            map.putBoolean("available", true);
        } else {
            map.putBoolean("available", false);
        }
        promise.resolve(map);
    }

    @SuppressLint("HardwareIds")
    @ReactMethod
    public void onUserLogin(ReadableMap map) {
        HashMap<String, Object> userData = map.toHashMap();
        Analytics.onUserLogin(userData);
    }

    @ReactMethod
    public void openApp(String packageName) {
        // Opens the installed app when it has a launch intent, and otherwise the Play Store web
        // page for that package. Any exception also falls back to the store page, and a null
        // reactContext makes the call do nothing.
        try {
            if (reactContext != null) {
                PackageManager manager = reactContext.getPackageManager();
                Intent launchIntent = manager.getLaunchIntentForPackage(packageName);
                if (launchIntent != null) {
                    reactContext.startActivity(launchIntent);
                } else {
                    String url = "https://play.google.com/store/apps/details?id=" + packageName;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // NEW_TASK is needed because the activity is started from the application
                    // context rather than from an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    reactContext.startActivity(intent);
                }
            }
        } catch (Exception e) {
            String url = "https://play.google.com/store/apps/details?id=" + packageName;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            reactContext.startActivity(intent);
        }
    }

    /**
     * A null current activity throws on the next call and rejects the promise. upiPaymentPromise is
     * set only after the UPI app started, so onActivityResult resolves this call.
     */
    @ReactMethod
    public void payWithUpi(String upiString, String appId, Promise promise) {
        try {
            Intent upiPayIntent = new Intent(Intent.ACTION_VIEW);
            // setPackage sends the intent only to the app chosen by JS, such as an app_identifier
            // returned by getUPIApps.
            upiPayIntent.setPackage(appId);
            upiPayIntent.setData(Uri.parse(upiString));
            // Request code 12 lets onActivityResult match this result to upiPaymentPromise.
            getReactApplicationContext().getCurrentActivity().startActivityForResult(upiPayIntent, UPI_APP_REQUEST_CODE);
            upiPaymentPromise = promise;
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void profilePush(ReadableMap map) {
        HashMap<String, Object> userData = map.toHashMap();
        Analytics.profilePush(userData);
    }

    /**
     * Starts the SMS Retriever and, once it is running, listens for SMS_RETRIEVED. Each call
     * replaces the stored callback, so only the latest caller receives the OTP. On timeout the
     * callback gets a failure and the receiver is removed.
     */
    @ReactMethod
    public void readOTP(final Callback callback) {
        this.otpCallback = callback;
        try {
            Task<Void> task = SmsRetriever.getClient(reactContext)
                    .startSmsRetriever();
            task.addOnSuccessListener(v -> {
                // The receiver is created once and reused by later calls. Its listener calls
                // sendOtp, which reads otpCallback at that moment and so reaches the newest
                // callback.
                if (mSMSReceiver == null) {
                    mSMSReceiver = new SmsReceiver(new SmsReceiverListener() {
                        @Override
                        public void onIntentReceived(final Intent data) {
                        }

                        @Override
                        public void onTimeout() {
                            sendOtp(false, "");
                        }

                        @Override
                        public void onOtpReceived(String otp) {
                            sendOtp(true, otp);
                        }
                    }, false);
                }

                try {
                    // Unregistering first keeps a repeated call from registering the same receiver
                    // twice. When the receiver is not registered, unregisterReceiver throws
                    // IllegalArgumentException, which is caught and printed.
                    reactContext.unregisterReceiver(mSMSReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                IntentFilter smsIntentFilter = new IntentFilter();
                smsIntentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
                // The overload that takes receiver flags exists from API 26. RECEIVER_EXPORTED
                // lets the Play Services broadcast reach the receiver, and SEND_PERMISSION limits
                // senders to holders of that permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    reactContext.registerReceiver(
                            mSMSReceiver,
                            smsIntentFilter,
                            SmsRetriever.SEND_PERMISSION,
                            null,
                            Context.RECEIVER_EXPORTED);

                } else {
                    reactContext.registerReceiver(
                            mSMSReceiver,
                            smsIntentFilter,
                            SmsRetriever.SEND_PERMISSION,
                            null);
                }
            });
            // If the Retriever fails to start, the failure is tracked and the callback gets
            // success false with an empty OTP.
            task.addOnFailureListener(e -> {
                trackError("startSMSRetriever Failed");
                sendOtp(false, "");
            });
        } catch (Exception e) {
            // Errors thrown while setting up are reported the same way as a start failure.
            e.printStackTrace();
            trackError("SMSRetriever Init Failed");
            sendOtp(false, "");
        }
    }

    @ReactMethod
    public void resisterOtpConsent() {
        try {
            // The consent receiver is created and registered only on the first call, or after
            // unResisterOtpConsent cleared it. Later calls go straight to starting consent
            // requests.
            if (mSMSReceiverOtpConsent == null) {
                mSMSReceiverOtpConsent = new SmsReceiver(new SmsReceiverListener() {
                    @Override
                    public void onIntentReceived(final Intent data) {
                        WritableMap map = Arguments.createMap();
                        try {
                            // resolveActivity finds the activity the received intent would open,
                            // so the check below can inspect the target before anything is
                            // launched.
                            ComponentName componentName = data.resolveActivity(reactContext.getPackageManager());
                            int flag = data.getFlags();
                            // Launch only the Play Services consent prompt, and only without URI permission grants
                            if (componentName != null && componentName.getPackageName().equals("com.google.android.gms") &&
                                    componentName.getClassName().equals("com.google.android.gms.auth.api.phone.ui.UserConsentPromptActivity") &&
                                    (flag & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0 &&
                                    (flag & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == 0) {
                                // A null current activity throws here, and the catch reports the
                                // prompt as not shown.
                                getCurrentActivity().startActivityForResult(data, SMS_CONSENT_REQUEST);
                                map.putBoolean("success", true);
                                map.putBoolean("isConsentShown", true);
                            } else {
                                map.putBoolean("success", false);
                                map.putBoolean("isConsentShown", false);
                            }
                        } catch (Exception e) {
                            map.putBoolean("success", false);
                            map.putBoolean("isConsentShown", false);
                        }
                        // The status event is sent on every path. The consent outcome itself
                        // follows later through onActivityResult.
                        emitToJS(READ_SMS_CONSENT_EVENT, map);
                    }

                    @Override
                    public void onTimeout() {

                    }

                    @Override
                    public void onOtpReceived(String otp) {

                    }
                }, true);

                try {
                    reactContext.unregisterReceiver(mSMSReceiverOtpConsent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                IntentFilter smsIntentFilter = new IntentFilter();
                smsIntentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    reactContext.registerReceiver(
                            mSMSReceiverOtpConsent,
                            smsIntentFilter,
                            SmsRetriever.SEND_PERMISSION,
                            null,
                            Context.RECEIVER_EXPORTED);

                } else {
                    reactContext.registerReceiver(
                            mSMSReceiverOtpConsent,
                            smsIntentFilter,
                            SmsRetriever.SEND_PERMISSION,
                            null);
                }
            }
            SmsRetrieverClient client = SmsRetriever.getClient(reactContext);
            // The loops cover every pair of uppercase letters, 26 × 26 = 676 requests. For
            // example, first 'A' and second 'B' request consent for a sender starting "AB-"
            // followed by the fixed suffix.
            char START_CHAR = 'A', END_CHAR = 'Z';
            Task<Void> task = null;
            // Request consent for every two-letter sender prefix
            for (char first = START_CHAR; first <= END_CHAR; first++) {
                for (char second = START_CHAR; second <= END_CHAR; second++) {
                    // Concatenating through a String keeps the two chars as text; char plus char
                    // alone would add their numeric codes. Each call overwrites task, so only the
                    // last request's task is kept.
                    task = client.startSmsUserConsent(first + "" + second + "-SMPLPY");
                }
            }
            // The failure listener is attached only to the final task, the one from the ZZ
            // request.
            task.addOnFailureListener(e -> {
                trackError("startSMSRetriever Failed");
                sendReadSMSConsentEvent(false, "", false);
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Setup failures emit success false with isConsentDenied false, which sets them apart
            // from a user refusal.
            trackError("SMSRetriever Init Failed");
            sendReadSMSConsentEvent(false, "", false);
        }
    }

    @ReactMethod
    public void shouldShowRequestPermissionRationale(Promise promise) {
        // Checks the coarse-location rationale against the current activity, and resolves false
        // when there is no activity.
        promise.resolve(getCurrentActivity() != null ? ActivityCompat.shouldShowRequestPermissionRationale(getCurrentActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) : false);
    }

    @ReactMethod
    public void track(String name) {
        Analytics.track(name);
    }

    @ReactMethod
    public void trackWithData(String name, ReadableMap map) {
        HashMap<String, Object> eventData = map.toHashMap();
        Analytics.trackWithData(name, eventData);
    }

    @ReactMethod
    public void unResisterOtpConsent() {
        try {
            // When unregistering throws, the catch skips the next line and the field is not
            // cleared.
            reactContext.unregisterReceiver(mSMSReceiverOtpConsent);
            mSMSReceiverOtpConsent = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
