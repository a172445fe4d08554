/*
 * Calls the Delegate, AppPermissions, CookieManagerModule, Fingerprint and ScreenshotDetect native
 * modules through the React host of a launched MainActivity, and checks their callback, promise
 * and event answers. Device state comes from Robolectric shadows, an in-memory SMS provider under
 * the sms authority, a local IpLookupServer and broadcasts sent through the application. Some
 * modules answer on other threads, so promise results are awaited on a CompletableFuture and
 * CleverTap state is polled with waitFor.
 */
package com.lansaro.android.nativemodules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.CookieManager;

import com.clevertap.android.sdk.CleverTapAPI;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.lansaro.android.MainActivity;
import com.lansaro.android.MainApplication;
import com.lansaro.android.R;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import iplookup.IpLookupServer;
import standins.PlayServicesStandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The device-facing native modules' jobs, called through the app's React host as JS calls them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceModulesTest {
  private MainApplication app;
  private ReactInstanceManager host;

  /** The phone's SMS inbox: rows of sender and date, queried with the caller's selection. */
  public static class SmsInbox extends ContentProvider {
    /**
     * SQLiteDatabase.create(null) opens an in-memory database, so each provider instance starts
     * from only the rows that onCreate inserts.
     */
    private final SQLiteDatabase db = SQLiteDatabase.create(null);

    @Override public boolean onCreate() {
      db.execSQL("CREATE TABLE sms (address TEXT, date INTEGER)");
      // Four rows; with the getMessages cutoff of 1000 used below, the row dated 500 drops out
      // first.
      db.execSQL("INSERT INTO sms VALUES (NULL, 1500), ('AX-HDFCBK', 2000), ('+919876543210', 3000), ('AD-ICICIB', 500)");
      return true;
    }
    @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
      // Passes the caller's columns, selection, arguments and order straight to SQLite and ignores
      // the URI, so every path under the authority reads the same table.
      return db.query("sms", columns, selection, args, null, null, order);
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }

  @Before
  public void start() {
    app = (MainApplication) RuntimeEnvironment.getApplication();
    Robolectric.buildActivity(MainActivity.class,
      app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    host = app.getReactNativeHost().getReactInstanceManager();
  }

  @SuppressWarnings("unchecked")
  private <T> T module(String name) {
    return (T) host.getNativeModules().get(name);
  }

  private List<Map.Entry<String, Object>> events() {
    return host.getCurrentReactContext().getEmittedEvents();
  }

  /** What the promise resolves to, from whichever thread the module answers on. */
  private static Object resolved(Consumer<Promise> call) throws Exception {
    CompletableFuture<Object> answer = new CompletableFuture<>();
    // Either callback completes the same future, so a rejection ends the wait too instead of
    // timing out; its value is the rejection's second argument.
    call.accept(new PromiseImpl(args -> answer.complete(args[0]), args -> answer.complete(args[1])));
    // get throws TimeoutException if neither callback has run within 10 s.
    return answer.get(10, TimeUnit.SECONDS);
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** CleverTap works on its own threads: waits up to 10 s for what they give. */
  private static void waitFor(BooleanSupplier done) throws InterruptedException {
    // Allows up to 100 sleeps of 100 ms, idling the main looper after each; it returns without
    // failing when time runs out, leaving the assertions to report it.
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
      Thread.sleep(100);
      idle();
    }
  }

  private void smsRetrieved(int statusCode, String message) {
    Bundle extras = new Bundle();
    extras.putParcelable(SmsRetriever.EXTRA_STATUS, new Status(statusCode));
    extras.putString(SmsRetriever.EXTRA_SMS_MESSAGE, message);
    // Sends the SMS Retriever broadcast with the given status and message, then idles so the
    // registered receiver runs before the caller asserts.
    app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtras(extras));
    idle();
  }

  @Test
  @Config(shadows = PlayServicesStandIns.ApiService.class)
  public void readOtpAnswersTheRetrievedSmsOrTheTimeout() {
    shadowOf(app).grantPermissions(SmsRetriever.SEND_PERMISSION);
    Delegate delegate = module("Delegate");
    AtomicReference<Map<?, ?>> answer = new AtomicReference<>();
    delegate.readOTP(args -> answer.set((Map<?, ?>) args[0]));
    idle();
    smsRetrieved(CommonStatusCodes.SUCCESS, "Your code is 482913. FA+9qCX9VSu");
    assertEquals(true, answer.get().get("success"));
    assertEquals("482913", answer.get().get("otp"));

    delegate.readOTP(args -> answer.set((Map<?, ?>) args[0]));
    idle();
    // A TIMEOUT status with no message answers the second readOTP with success false; the
    // reference is reused, so it holds the newest answer.
    smsRetrieved(CommonStatusCodes.TIMEOUT, null);
    assertEquals(false, answer.get().get("success"));
  }

  @Test
  @Config(shadows = PlayServicesStandIns.PlayServicesInstalled.class)
  public void deviceQueries() throws Exception {
    Delegate delegate = module("Delegate");
    // The preference callback is answered synchronously: no idle runs before the check.
    shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    AtomicReference<Object> enabled = new AtomicReference<>();
    delegate.getPushNotificationPreference(args -> enabled.set(args[0]));
    assertEquals(false, enabled.get());
    assertEquals(true, ((Map<?, ?>) resolved(delegate::isGoogleServiceInstalled)).get("available"));
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
    assertEquals(true, resolved(delegate::shouldShowRequestPermissionRationale));
  }

  @Test
  public void analyticsReachCleverTap() throws Exception {
    Delegate delegate = module("Delegate");
    CleverTapAPI cleverTap = MainApplication.getClevertapInstance();
    WritableMap login = Arguments.createMap();
    login.putString("Identity", "user-1");
    delegate.onUserLogin(login);
    WritableMap profile = Arguments.createMap();
    profile.putString("City", "Pune");
    delegate.profilePush(profile);
    delegate.track("Opened");
    WritableMap data = Arguments.createMap();
    data.putString("screen", "home");
    delegate.trackWithData("Viewed", data);
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    AtomicReference<Boolean> permitted = new AtomicReference<>();
    // Registered before getPushNotificationPermission so the response is caught; with
    // POST_NOTIFICATIONS granted, true is expected.
    cleverTap.registerPushPermissionNotificationResponseListener(permitted::set);
    delegate.getPushNotificationPermission();
    // The condition covers the event tracked last and the pushed profile property; the other
    // assertions rely on those being recorded by then.
    waitFor(() -> cleverTap.getUserEventLogCount("Viewed") == 1 && cleverTap.getProperty("City") != null);
    assertEquals(1, cleverTap.getUserEventLogCount("Opened"));
    assertEquals("Pune", cleverTap.getProperty("City"));
    assertEquals("user-1", cleverTap.getProperty("Identity"));
    assertEquals(cleverTap.getCleverTapID(), resolved(delegate::getCleverTapId));
    assertEquals(true, permitted.get());
  }

  @Test
  public void deviceSignals() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.READ_SMS);
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    // The shadow's name and bonded set make this the only paired device, so the JSON list has
    // exactly one entry.
    BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:55");
    shadowOf(headset).setName("Headset");
    shadowOf(adapter).setBondedDevices(Collections.singleton(headset));
    shadowOf(AccountManager.get(app)).addAccount(new Account("asha@gmail.com", "com.google"));
    // Two accounts of different types; only the com.google one is expected back from
    // getAccountInfo.
    shadowOf(AccountManager.get(app)).addAccount(new Account("asha", "com.example"));
    Robolectric.buildContentProvider(SmsInbox.class).create("sms");
    AppPermissions permissions = module("AppPermissions");

    Map<?, ?> bluetooth = (Map<?, ?>) resolved(permissions::getBluetoothDevicesList);
    // The device list comes back as a JSON string inside the map, not as a nested array.
    assertEquals("[{\"deviceName\":\"Headset\",\"address\":\"00:11:22:33:44:55\"}]", bluetooth.get("bluetoothDevicesList"));
    List<?> accounts = (List<?>) ((Map<?, ?>) resolved(permissions::getAccountInfo)).get("accounts");
    assertEquals(1, accounts.size());
    assertEquals("asha@gmail.com", ((Map<?, ?>) accounts.get(0)).get("name"));
    // Since 1000: one sender of 8 or 9 characters; the phone number's and the draft's messages do not count.
    assertEquals(1, ((Map<?, ?>) resolved(p -> permissions.getMessages("1000", p))).get("messageCount"));
  }

  @Test
  public void clearAllRemovesTheCookies() throws Exception {
    CookieManager.getInstance().setCookie("https://example.com", "session=1");
    // clearAll resolves true, and afterwards getCookie returns null for the host.
    assertEquals(true, resolved(p -> ((CookieManagerModule) module("CookieManagerModule")).clearAll(true, p)));
    assertNull(CookieManager.getInstance().getCookie("https://example.com"));
  }

  @Test
  public void fingerprintCarriesTheDeviceAndItsLookedUpAddress() throws Exception {
    // Sent as a sticky broadcast, so a later read of ACTION_BATTERY_CHANGED still sees it; level
    // 45 of scale 100 appears in the map as 45.0.
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 100));
    Fingerprint fingerprint = module("Fingerprint");
    CompletableFuture<Object> device = new CompletableFuture<>();
    // The server listens on the port taken from the ip_lookup_url resource, so the module's lookup
    // reaches it; try-with-resources closes it even when an assertion fails.
    try (IpLookupServer server = new IpLookupServer(Uri.parse(app.getString(R.string.ip_lookup_url)).getPort())) {
      // JS calls reach native modules on their own thread, not the main one.
      new Thread(() -> fingerprint.get(args -> device.complete(args[0]))).start();
      Map<?, ?> map = (Map<?, ?>) device.get(10, TimeUnit.SECONDS);
      assertEquals("127.0.0.1", map.get("SIMPL-IPA"));
      assertEquals(Build.MODEL, map.get("SIMPL-DEVICE-MODEL"));
      assertEquals("45.0", map.get("SIMPL-BAT"));
      assertEquals("1.0", map.get("SIMPL-PAV"));
    }
  }

  @Test
  public void screenshotEventsUntilStopped() {
    ScreenshotDetect detect = module("ScreenshotDetect");
    // Stopping first, while not listening, must neither throw nor block the start that follows.
    detect.stopListening();
    detect.startListening();
    // Notifies a change on an external image URI and runs the main looper, after which the newest
    // event is ScreenshotTaken.
    app.getContentResolver().notifyChange(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7), null);
    idle();
    assertEquals("ScreenshotTaken", events().get(events().size() - 1).getKey());
    // The count is taken before stopping, so the notification after stopListening must leave it
    // unchanged.
    int count = events().size();
    detect.stopListening();
    app.getContentResolver().notifyChange(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 8), null);
    idle();
    assertEquals(count, events().size());
  }
}
