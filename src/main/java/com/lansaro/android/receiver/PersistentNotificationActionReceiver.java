/*
 * Handles the Dismiss action added to persistent notifications. It removes the notification with
 * the id in the intent, starting the push SDK first if needed, then records a Dismiss analytics
 * event with the template name.
 */
package com.lansaro.android.receiver;

import analytics.Analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.notify.OneSignalSdk;

import java.util.HashMap;

public class PersistentNotificationActionReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent != null) {
      int notificationId = intent.getIntExtra("notificationId", 0);

      try {
        if (!OneSignalSdk.isInitialized()) {
          OneSignalSdk.initWithoutId(context);
        }
        OneSignalSdk.getNotifications().removeNotification(notificationId);
      } catch (Exception ignored) {

      }
      String templateName = intent.getStringExtra("templateName");
      HashMap<String, Object> map = new HashMap<>();
      map.put("entity", "Dismiss");
      map.put("templateName", templateName);
      Analytics.trackWithData("Notification", map);

    }
  }
}
