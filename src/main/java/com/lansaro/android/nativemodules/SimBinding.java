/*
 * Exposes device telephony and messaging helpers to React Native JavaScript as the native module
 * named SimBinding. The query methods for the SIM list, SIM presence and airplane mode each answer
 * through the callback passed in, with an isSuccess flag and then either data or an error code.
 * The phone number picker and the SMS composer report through device events instead.
 * requestPhoneNumberHint launches the picker, and the activity listener registered in the
 * constructor turns the picker's result into SELECT_PHONE_NUMBER_EVENT. That listener is removed
 * again when the React instance is destroyed.
 */
package com.lansaro.android.nativemodules;

import identity.PhoneNumberHintClient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.auth.api.identity.GetPhoneNumberHintIntentRequest;

import java.util.HashMap;
import java.util.List;

public class SimBinding extends ReactContextBaseJavaModule {
  /**
   * Request code attached to the picker launch; onActivityResult ignores results that carry any
   * other code.
   */
  private static final int CREDENTIAL_PICKER_REQUEST = 1;
  private final String SELECT_PHONE_NUMBER_EVENT = "SELECT_PHONE_NUMBER_EVENT";
  private final String SEND_SMS_EVENT = "SEND_SMS_EVENT";
  private Callback pendingCallback;
  private ReactContext mContext;

  // Receives the result of the phone number hint picker
  private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
      // Only picker results that come with a data intent are handled; a null data intent emits no
      // event, so JavaScript receives nothing for that result.
      if (data != null && requestCode == CREDENTIAL_PICKER_REQUEST) {
        String selectedPhoneNumber = "";
        // Any result code other than RESULT_OK, or a failure while extracting the number, leaves
        // the number empty, which is reported as isSuccess false.
        if (resultCode == Activity.RESULT_OK) {
          try {
            selectedPhoneNumber = PhoneNumberHintClient.getClient(activity).getPhoneNumberFromIntent(data);
          } catch (Exception e) {
            selectedPhoneNumber = "";
          }
        }
        sendSelectPhoneNumberEvent(!selectedPhoneNumber.equals(""), selectedPhoneNumber);
      }
    }
  };

  public SimBinding(ReactApplicationContext context) {

    super(context);
    mContext = context;
    // Registered here and removed in onCatalystInstanceDestroy; without this registration, picker
    // results never reach this module.
    mContext.addActivityEventListener(mActivityEventListener);
  }

  @NonNull
  @Override
  public String getName() {
    return "SimBinding";
  }

  /**
   * phoneNumber is set only on success, so a failed event carries isSuccess false and nothing
   * else.
   */
  private void sendSelectPhoneNumberEvent(boolean isSuccess, String phoneNumber) {
    WritableMap map = Arguments.createMap();
    map.putBoolean("isSuccess", isSuccess);
    if (isSuccess) {
      map.putString("phoneNumber", phoneNumber);
    }
    emitToJS(SELECT_PHONE_NUMBER_EVENT, map);
  }

  /**
   * Unlike the picker event, error is always present, and it is the empty string on success.
   */
  private void emitSendSMSEvent(boolean isSuccess, String message) {
    WritableMap map = Arguments.createMap();
    map.putBoolean("isSuccess", isSuccess);
    map.putString("error", message);
    emitToJS(SEND_SMS_EVENT, map);

  }

  /**
   * Emits only while the React instance is active; otherwise, or if emitting throws, the event is
   * dropped without notice.
   */
  private void emitToJS(String event, Object params) {
    ReactContext context = getReactApplicationContext();
    if (context != null && context.hasActiveCatalystInstance()) {
      try {
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(event, params);
      } catch (Exception e) {
      }
    }
  }

  @ReactMethod
  public void requestPhoneNumberHint() {
    // Without a current activity nothing can launch the picker, so failure is reported at once.
    if (mContext == null || mContext.getCurrentActivity() == null) {
      sendSelectPhoneNumberEvent(false, "");
      return;
    }
    try {
      GetPhoneNumberHintIntentRequest request = GetPhoneNumberHintIntentRequest.builder().build();
      PhoneNumberHintClient.getClient(mContext.getCurrentActivity())
          .getPhoneNumberHintIntent(request)
          .onSuccess(pendingIntent -> {
            try {
              // The activity is looked up again here because the hint intent arrives later; if the
              // activity is gone by then, the exception path reports failure. The picker's result
              // comes back through mActivityEventListener.
              mContext.getCurrentActivity().startIntentSenderForResult(pendingIntent.getIntentSender(),
                  CREDENTIAL_PICKER_REQUEST, null, 0, 0, 0);
            } catch (Exception e) {
              sendSelectPhoneNumberEvent(false, "");
            }
          })
          .onFailure(e -> {

            sendSelectPhoneNumberEvent(false, "");
          });

    } catch (Exception e) {
      sendSelectPhoneNumberEvent(false, "");
    }
  }

  /**
   * Checks run in this order: missing context, then READ_PHONE_STATE permission, then the
   * subscription query. Each path invokes the callback exactly once, e.g. {isSuccess:false,
   * error:"PERMISSION_DENIED"}.
   */
  @ReactMethod
  public void getSimSlots(@NonNull Callback callback) {
    WritableMap map = Arguments.createMap();
    if (mContext == null) {
      map.putBoolean("isSuccess", false);
      map.putString("error", "CONTEXT_NULL");
      callback.invoke(map);
      return;
    }

    // Check permission
    if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
      // Handle permission not granted

      map.putBoolean("isSuccess", false);
      map.putString("error", "PERMISSION_DENIED");
      callback.invoke(map);
      return;
    }

    // Call the SubscriptionManager API
    SubscriptionManager subscriptionManager = SubscriptionManager.from(mContext);
    // This call sits outside the try; a null list fails when the loop below iterates it, and that
    // failure is reported as GENERIC_ERROR.
    List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();

    // Any exception while building entries discards the partial array and reports GENERIC_ERROR
    // instead; the finally block guarantees the callback fires.
    try {
      WritableArray listOfSIMs = Arguments.createArray();
      for (SubscriptionInfo subscriptionInfo : subscriptionInfoList) {
        int subscriptionId = subscriptionInfo.getSubscriptionId();
        WritableMap sim = Arguments.createMap();
        sim.putInt("subscriptionId", subscriptionId);
        sim.putString("carrierName", (String) subscriptionInfo.getCarrierName());
        sim.putString("displayName", (String) subscriptionInfo.getDisplayName());
        sim.putString("phoneNumber", subscriptionInfo.getNumber());
        sim.putInt("slotIndex", subscriptionInfo.getSimSlotIndex());
        // isEmbedded exists only from API 28, so on older devices each entry omits embeddedSim.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          sim.putBoolean("embeddedSim", subscriptionInfo.isEmbedded());
        }

        listOfSIMs.pushMap(sim);

      }
      map.putBoolean("isSuccess", true);
      map.putArray("simList", listOfSIMs);
    } catch (Exception e) {
      map.putBoolean("isSuccess", false);
      map.putString("error", "GENERIC_ERROR");
    } finally {
      callback.invoke(map);
    }

  }

  /**
   * Every SIM state except SIM_STATE_ABSENT counts as present, e.g. SIM_STATE_UNKNOWN yields true.
   * If the context or TelephonyManager is missing, isSuccess is false and isSimPresent is left
   * out.
   */
  @ReactMethod
  public void isSimPresent(@NonNull Callback callback) {
    WritableMap map = Arguments.createMap();
    boolean isSuccess = true;
    boolean result = true;
    if (mContext != null) {
      TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager != null) {

        // Get the SIM state
        int simState = telephonyManager.getSimState();

        // Check if the SIM state corresponds to SIM being absent
        result = simState != TelephonyManager.SIM_STATE_ABSENT;
      } else {
        isSuccess = false;
        result = true;
      }

    } else {
      isSuccess = false;
      result = true;
    }
    map.putBoolean("isSuccess", isSuccess);
    if (isSuccess) {
      map.putBoolean("isSimPresent", result);
    }
    callback.invoke(map);

  }

  @ReactMethod
  public void isAirplaneModeOn(@NonNull Callback callback) {
    WritableMap map = Arguments.createMap();
    boolean result = false;
    boolean isSuccess = true;
    if (mContext != null) {
      // A missing setting falls back to 0, which gives false; any nonzero value, e.g. 1, gives
      // true.
      result = Settings.Global.getInt(mContext.getContentResolver(),
          Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    } else {
      isSuccess = false;
    }
    map.putBoolean("isSuccess", isSuccess);
    if (isSuccess) {
      map.putBoolean("isAirplaneModeOn", result);
    }
    callback.invoke(map);
  }

  @ReactMethod
  public void goBack() {
    Activity activity = mContext != null ? mContext.getCurrentActivity() : null;
    if (activity != null) {
      // runOnUiThread makes onBackPressed run on the main thread, whichever thread called goBack;
      // with no current activity, nothing happens.
      activity.runOnUiThread(activity::onBackPressed);
    }
  }

  @ReactMethod
  public void sendSMS(ReadableMap params) {
    HashMap<String, Object> values = params.toHashMap();

    if (mContext == null) {
      emitSendSMSEvent(false, "CONTEXT_NULL");
      return;
    }
    String phoneNumber = (String) values.get("phoneNumber");
    String message = (String) values.get("message");
    try {

      Uri smsUri = Uri.parse("smsto:" + phoneNumber);
      Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
      // FLAG_ACTIVITY_NEW_TASK is required because startActivity is called on a non-activity
      // context.
      smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      smsIntent.putExtra("sms_body", message);
      mContext.startActivity(smsIntent);

    } catch (Exception e) {
      // Handle any errors that occur
      emitSendSMSEvent(false, "GENERIC_ERROR");
      return;
    }
    // Success means the composer was launched with the number and body filled in, not that a
    // message was sent.
    emitSendSMSEvent(true, "");

  }

  @Override
  public void onCatalystInstanceDestroy() {
    // Undoes the listener registration made in the constructor, so the context stops calling this
    // listener.
    super.onCatalystInstanceDestroy();

    // Activity event listener can be unregistered in this method
    mContext.removeActivityEventListener(mActivityEventListener);
  }

}
