/*
 * Runs for each incoming push notification and collects its id, title, body, action button ids and
 * selected additional data into one Notification analytics event. Notifications flagged
 * isPersistent get a Dismiss action, which broadcasts to PersistentNotificationActionReceiver, and
 * a display timeout. Notifications carrying simpl_notification_id enqueue a PNAcknowledge job,
 * which in turn starts HeadlessTaskService.
 */
package com.lansaro.android.receiver;

import analytics.Analytics;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.onesignal.notifications.IActionButton;
import com.onesignal.notifications.IDisplayableMutableNotification;
import com.onesignal.notifications.INotificationReceivedEvent;
import com.onesignal.notifications.INotificationServiceExtension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

@Keep
public class SimplNotificationExtenderService implements INotificationServiceExtension {
  /**
   * A null context skips enqueuing, so no acknowledgement is sent; otherwise the id reaches
   * PNAcknowledge as input data.
   */
  private void startWorker(Context context, String notificationId) {
    Data.Builder inputData = new Data.Builder();
    inputData.putString("notificationId", notificationId);

    WorkManager workManager;
    if (context != null) {
      workManager = WorkManager.getInstance(context);
      if (workManager != null) {

        OneTimeWorkRequest.Builder oneTimeWorkRequestBuilder = new OneTimeWorkRequest.Builder(
            PNAcknowledge.class)
            .setInputData(inputData.build());
        workManager.enqueue(oneTimeWorkRequestBuilder.build());
      }
    }
  }

  @Override
  public void onNotificationReceived(INotificationReceivedEvent receivedEvent) {
    IDisplayableMutableNotification notification = receivedEvent.getNotification();
    HashMap<String, Object> map = new HashMap<>();
    map.put("entity", "Received");
    map.put("notificationID", notification.getNotificationId());
    map.put("title", notification.getTitle());
    map.put("body", notification.getBody());

    // Action Buttons
    if (notification.getActionButtons() != null
        && notification.getActionButtons().size() > 0) {
      List<String> actionButtonIds = new ArrayList<>();
      for (IActionButton actionButton : notification.getActionButtons()) {
        actionButtonIds.add(actionButton.getId());
      }
      // Button ids are joined with commas, e.g. buttons pay and later give "pay,later".
      map.put("action", TextUtils.join(",", actionButtonIds));
    }

    // Additional Data
    if (notification.getAdditionalData() != null) {

      try {
        // Template name
        if (notification.getAdditionalData().has("template_name")) {
          map.put("templateName",
              notification.getAdditionalData().getString("template_name"));
        }

        // The flag is compared as text ignoring case, so both "TRUE" and "true" qualify.
        if (notification.getAdditionalData().has("isPersistent") && notification
            .getAdditionalData().getString("isPersistent").equalsIgnoreCase("true")) {

          // Dismiss button Action
          Intent dismissIntent = new Intent(receivedEvent.getContext(),
              PersistentNotificationActionReceiver.class);
          dismissIntent.putExtra("notificationId",
              notification.getAndroidNotificationId());
          dismissIntent.putExtra("templateName",
              (String) map.get("templateName"));
          // Using the Android notification id as the request code gives each notification its own
          // PendingIntent rather than sharing one across notifications.
          PendingIntent contentIntent = PendingIntent.getBroadcast(
              receivedEvent.getContext(),
              notification.getAndroidNotificationId(),
              dismissIntent, PendingIntent.FLAG_IMMUTABLE);
          notification.setExtender(builder -> {
            // 21600000 ms is 6 hours (21600000 / 3600000); auto-cancel also removes the
            // notification when it is tapped.
            return builder.setAutoCancel(true).setTimeoutAfter(21600000)
                .addAction(0, "Dismiss", contentIntent);
          });
          map.put("isPersistent", true);

        }

        // Start a worker that acknowledges this notification through the headless task
        if ((notification.getAdditionalData().has("simpl_notification_id"))) {
          startWorker(receivedEvent.getContext(),
              notification.getAdditionalData().getString("simpl_notification_id"));
        }
      } catch (JSONException e) {
        // No Op
      }

    }

    Analytics.trackWithData("Notification", map);
  }
}
