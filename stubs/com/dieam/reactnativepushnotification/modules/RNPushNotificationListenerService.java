/* Stand-in for react-native-push-notification (npm only): hands each FCM message and new token to JS through the app's React
 * host, as the events "remoteNotificationReceived" (the message's data) and "remoteNotificationsRegistered" ({deviceToken}). */
package com.dieam.reactnativepushnotification.modules;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import java.util.Map;

/**
 * Sends each FCM message's data and each new token to JS, reaching the React host through the
 * delegate's application, which must be a ReactApplication.
 */
public class RNPushNotificationListenerService extends FirebaseMessagingService {
  private final FirebaseMessagingService mDelegate;

  public RNPushNotificationListenerService(FirebaseMessagingService delegate) {
    mDelegate = delegate;
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    WritableMap data = new WritableNativeMap();
    for (Map.Entry<String, String> entry : message.getData().entrySet()) {
      data.putString(entry.getKey(), entry.getValue());
    }
    emit("remoteNotificationReceived", data);
  }

  @Override
  public void onNewToken(String token) {
    WritableMap data = new WritableNativeMap();
    data.putString("deviceToken", token);
    emit("remoteNotificationsRegistered", data);
  }

  private void emit(String eventName, WritableMap data) {
    ((ReactApplication) mDelegate.getApplication()).getReactNativeHost().getReactInstanceManager()
        .getCurrentReactContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, data);
  }
}
