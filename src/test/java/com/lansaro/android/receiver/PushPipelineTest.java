/*
 * Tests the app's push path under Robolectric. FCM messages and tokens go to each delegate
 * messaging service and out to JS. SimplNotificationExtenderService decides from OneSignal
 * additional data whether a notification is persistent. The dismiss receiver removes a posted
 * notification, and the acknowledge worker starts the headless JS service. CleverTap's
 * Notification event count is read before and after to show tracking. That logging runs on another
 * thread, so tracked polls for it. receive initialises the test WorkManager so acknowledge jobs
 * can be counted by tag.
 */
package com.lansaro.android.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import androidx.core.app.NotificationCompat;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;
import androidx.work.Data;
import app.notify.OneSignalSdk;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.google.firebase.messaging.RemoteMessage;
import com.lansaro.android.MainApplication;
import com.onesignal.core.internal.time.impl.Time;
import com.onesignal.notifications.internal.NotificationReceivedEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushPipelineTest {
  /**
   * The Application Robolectric creates for the test. The casts to ReactApplication and
   * MainApplication depend on it being the app's own class.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  private ReactInstanceManager host() {
    return ((ReactApplication) app).getReactNativeHost().getReactInstanceManager();
  }

  /** CleverTap's count of "Notification" events, read once it has grown past before (CleverTap logs on its own thread). */
  private static int tracked(int before) throws InterruptedException {
    // Polls up to 50 times, 100 ms apart (about five seconds), and returns the count whether or
    // not it grew. A missing event then shows as an assertion mismatch rather than a hang.
    for (int i = 0; i < 50 && notificationEvents() == before; i++) {
      Thread.sleep(100);
    }
    return notificationEvents();
  }

  private static int notificationEvents() {
    return MainApplication.getClevertapInstance().getUserEventLogCount("Notification");
  }

  @Test
  public void fcmMessageAndTokenAreHandedToEachService() {
    // setupService creates the service, so its delegate list exists before any message arrives.
    MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
    service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("k", "v").build());
    service.onNewToken("token-1");

    // The message and token reached three delegate services held in the services list.
    assertEquals(3, service.services.size());
    List<String> names = new ArrayList<>();
    // Events are flattened to name=payload strings in emission order. The k=v data goes out as
    // remoteNotificationReceived, and the token as remoteNotificationsRegistered under
    // deviceToken.
    for (Map.Entry<String, Object> event : host().getCurrentReactContext().getEmittedEvents()) {
      names.add(event.getKey() + "=" + event.getValue());
    }
    assertEquals("[remoteNotificationReceived={k=v}, remoteNotificationsRegistered={deviceToken=token-1}]",
        names.toString());
  }

  /**
   * Builds a OneSignal internal notification from a raw payload, gives it Android id 7 and runs
   * the extender service on it.
   */
  private NotificationReceivedEvent receive(String additionalData) throws Exception {
    WorkManagerTestInitHelper.initializeTestWorkManager(app);
    JSONObject payload = new JSONObject().put("title", "T").put("alert", "B")
        .put("custom", new JSONObject().put("i", "os-1").put("a", new JSONObject(additionalData)).toString());
    com.onesignal.notifications.internal.Notification notification =
        new com.onesignal.notifications.internal.Notification(payload, new Time());
    notification.setAndroidNotificationId(7);
    NotificationReceivedEvent event = new NotificationReceivedEvent(app, notification);
    new SimplNotificationExtenderService().onNotificationReceived(event);
    return event;
  }

  private int acknowledgeRuns() throws Exception {
    // WorkManager tags each request with its worker's class name, so this counts the PNAcknowledge
    // jobs enqueued.
    return WorkManager.getInstance(app).getWorkInfosByTag(PNAcknowledge.class.getName()).get().size();
  }

  @Test
  public void persistentNotificationGetsDismissAndAcknowledgeWorker() throws Exception {
    int before = notificationEvents();
    // isPersistent is the string true, not a boolean.
    NotificationReceivedEvent event = receive("{\"isPersistent\":\"true\",\"simpl_notification_id\":\"s-9\"}");

    // Applying the extender the service set to a fresh builder gives the notification that would
    // be posted.
    Notification built = event.getNotification().getNotificationExtender()
        .extend(new NotificationCompat.Builder(app, "c")).build();
    // A persistent notification gets a Dismiss action, auto-cancel and the fixed timeout.
    assertEquals("Dismiss", built.actions[0].title);
    assertTrue((built.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    assertEquals(21600000, built.getTimeoutAfter());
    // The action's PendingIntent targets PersistentNotificationActionReceiver and carries Android
    // id 7, so the receiver knows which notification to remove.
    Intent dismiss = shadowOf(built.actions[0].actionIntent).getSavedIntent();
    assertEquals(PersistentNotificationActionReceiver.class.getName(), dismiss.getComponent().getClassName());
    assertEquals(7, dismiss.getIntExtra("notificationId", 0));
    // One acknowledge job is enqueued and one Notification event is tracked.
    assertEquals(1, acknowledgeRuns());
    assertEquals(before + 1, tracked(before));
  }

  @Test
  public void plainNotificationGetsNeitherDismissNorWorker() throws Exception {
    NotificationReceivedEvent event = receive("{\"isPersistent\":\"false\"}");

    // When isPersistent is false, no extender is set and no acknowledge job is enqueued.
    assertNull(event.getNotification().getNotificationExtender());
    assertEquals(0, acknowledgeRuns());
  }

  @Test
  public void dismissBroadcastRemovesTheNotificationAndIsTracked() throws Exception {
    // OneSignal as the app's JS side starts it, with a made app id; the user's privacy consent is
    // required and not given, so OneSignal sends no request anywhere.
    OneSignalSdk.setConsentRequired(true);
    OneSignalSdk.init(app, "00000000-0000-4000-8000-000000000007");
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    // Posts a notification directly under id 7, the id the dismiss intent names.
    manager.notify(7, new NotificationCompat.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info).build());
    int before = notificationEvents();
    new PersistentNotificationActionReceiver().onReceive(app,
        new Intent(app, PersistentNotificationActionReceiver.class).putExtra("notificationId", 7));

    // OneSignal removes it on its own thread.
    for (int i = 0; i < 50 && shadowOf(manager).getNotification(7) != null; i++) {
      Thread.sleep(100);
    }
    // Polling stops when the notification is gone or after 50 tries. This assertion then confirms
    // it was removed.
    assertNull(shadowOf(manager).getNotification(7));
    assertEquals(before + 1, tracked(before));
  }

  @Test
  public void acknowledgeWorkerStartsHeadlessService() {
    // Builds the worker so doWork can be called directly, with the Simpl id as input.
    PNAcknowledge worker = TestWorkerBuilder.from(app, PNAcknowledge.class, Executors.newSingleThreadExecutor())
        .setInputData(new Data.Builder().putString("notificationId", "s-9").build()).build();

    // doWork returns Success and starts HeadlessTaskService with the id and env PRODUCTION as
    // extras.
    assertTrue(worker.doWork() instanceof ListenableWorker.Result.Success);
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(HeadlessTaskService.class.getName(), started.getComponent().getClassName());
    assertEquals("s-9", started.getStringExtra("notificationId"));
    assertEquals("PRODUCTION", started.getStringExtra("env"));
  }

  @Test
  public void headlessServiceHandsTaskWithExtrasOnly() {
    // The first start carries extras and the second an empty intent. Only one task is recorded, so
    // an intent without extras starts none.
    Robolectric.buildService(HeadlessTaskService.class, new Intent().putExtra("notificationId", "s-9"))
        .create().startCommand(0, 1);
    Robolectric.buildService(HeadlessTaskService.class, new Intent()).create().startCommand(0, 2);

    List<HeadlessJsTaskConfig> tasks = host().getHeadlessTasks();
    assertEquals(1, tasks.size());
    // The task uses key HeadlessTask, its data comes from the intent extras, the timeout is 10000
    // ms, and it may run while the app is in the foreground.
    assertEquals("HeadlessTask", tasks.get(0).getTaskKey());
    assertEquals("s-9", tasks.get(0).getData().getString("notificationId"));
    assertEquals(10000, tasks.get(0).getTimeout());
    assertTrue(tasks.get(0).isAllowedInForeground());
  }
}
