/* Stand-in for CleverTap push-templates (not served here): it draws no template, and hands each
 * push to CleverTap's own handler, which renders it as a plain notification. */
package com.clevertap.android.pushtemplates;

import android.content.Context;
import android.os.Bundle;
import com.clevertap.android.sdk.interfaces.NotificationHandler;
import com.clevertap.android.sdk.pushnotification.PushNotificationHandler;

public class PushTemplateNotificationHandler implements NotificationHandler {
  @Override
  public boolean onMessageReceived(Context applicationContext, Bundle message, String pushType) {
    return PushNotificationHandler.getPushNotificationHandler().onMessageReceived(applicationContext, message, pushType);
  }

  @Override
  public boolean onNewToken(Context applicationContext, String token, String pushType) {
    return PushNotificationHandler.getPushNotificationHandler().onNewToken(applicationContext, token, pushType);
  }
}
