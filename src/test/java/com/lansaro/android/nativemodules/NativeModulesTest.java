/*
 * Checks the app's React native modules under Robolectric by booting the real MainApplication and
 * MainActivity and taking each module from the React instance manager by its registered name.
 * Tests call module methods directly, as JS would. They then check one of three things: callbacks
 * or promises the test supplies, intents recorded by Robolectric shadows, or the latest event the
 * current React context reports through getEmittedEvents. start rebuilds app, activity and host
 * before every test. Events and started activities pile up within a test, so assertions read the
 * most recent one.
 */
package com.lansaro.android.nativemodules;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ContextWrapper;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.SpannableString;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.lansaro.android.MainActivity;
import com.lansaro.android.MainApplication;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GetInstallerPackageNameMode;

import sms.SmsParser;
import sms.SmsReceiver;
import smsevents.SmsReceiverListener;

/** The native modules' jobs, called through the app's React host as JS calls them. */
@RunWith(RobolectricTestRunner.class)
public class NativeModulesTest {
  private MainApplication app;
  private MainActivity activity;
  /**
   * All three uses go through this same instance manager: module lookups, activity results fed in
   * with onActivityResult, and the emitted-event list.
   */
  private ReactInstanceManager host;

  /**
   * Runs before every test, so each test gets a created and resumed activity (setup) before any
   * module touches it.
   */
  @Before
  public void start() {
    app = (MainApplication) RuntimeEnvironment.getApplication();
    // Starts the activity with the launch intent the package manager resolves for this package, as
    // a launcher tap would.
    activity = Robolectric.buildActivity(MainActivity.class,
      app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    host = app.getReactNativeHost().getReactInstanceManager();
  }

  /**
   * The cast is unchecked because of erasure, so a module of the wrong type fails with
   * ClassCastException at the caller's assignment, not here.
   */
  @SuppressWarnings("unchecked")
  private <T> T module(String name) {
    return (T) host.getNativeModules().get(name);
  }

  /**
   * Returns the latest emitted event as a name and payload entry. With no events the index is -1
   * and get throws IndexOutOfBoundsException.
   */
  private Map.Entry<String, Object> lastEvent() {
    List<Map.Entry<String, Object>> events = host.getCurrentReactContext().getEmittedEvents();
    return events.get(events.size() - 1);
  }

  /**
   * Builds the broadcast SMS Retriever sends: the retrieved action with a Status of the given code
   * and the message text. The message may be null, as in the timeout case.
   */
  private static Intent smsRetrieved(int statusCode, String message) {
    Bundle extras = new Bundle();
    extras.putParcelable(SmsRetriever.EXTRA_STATUS, new Status(statusCode));
    extras.putString(SmsRetriever.EXTRA_SMS_MESSAGE, message);
    return new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtras(extras);
  }

  @Test
  public void otpExtraction() {
    // A six-digit run followed by other text is returned as the OTP.
    assertEquals("482913", SmsParser.extractOtp("Your code is 482913. FA+9qCX9VSu", false));
    // Neither the two-digit 12 nor the digits inside the trailing token qualify, so the result is
    // an empty string, not null.
    assertEquals("", SmsParser.extractOtp("Welcome back 12 FA+12345VSu", false));
    // With the second argument true, a four-digit run, 7731, is returned.
    assertEquals("7731", SmsParser.extractOtp("OTP 7731 for login", true));
    // A null message gives an empty string instead of throwing.
    assertEquals("", SmsParser.extractOtp(null, true));
  }

  @Test
  public void smsReceiverHandsOnTheOtpOrTheTimeout() {
    AtomicReference<String> seen = new AtomicReference<>();
    // Each callback overwrites seen, so after each broadcast seen shows which callback fired last.
    // A value of 482913 can only come from onOtpReceived, never from onIntentReceived.
    SmsReceiver receiver = new SmsReceiver(new SmsReceiverListener() {
      @Override public void onIntentReceived(Intent data) { seen.set("intent"); }
      @Override public void onTimeout() { seen.set("timeout"); }
      @Override public void onOtpReceived(String otp) { seen.set(otp); }
    }, false);
    // SUCCESS with a message: the receiver parses it and hands 482913 to onOtpReceived.
    receiver.onReceive(app, smsRetrieved(CommonStatusCodes.SUCCESS, "Your code is 482913. FA+9qCX9VSu"));
    assertEquals("482913", seen.get());
    // A TIMEOUT status with no message reaches onTimeout.
    receiver.onReceive(app, smsRetrieved(CommonStatusCodes.TIMEOUT, null));
    assertEquals("timeout", seen.get());
  }

  @Test
  public void consentBroadcastOpensTheConsentPrompt() {
    // The app is granted this SEND permission before it sends the consent broadcast itself below.
    shadowOf(app).grantPermissions("com.google.android.gms.auth.api.phone.permission.SEND");
    ComponentName prompt = new ComponentName("com.google.android.gms",
      "com.google.android.gms.auth.api.phone.ui.UserConsentPromptActivity");
    // Registers the prompt activity with the shadow package manager so the consent intent resolves
    // and can be started.
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(prompt);
    ((Delegate) module("Delegate")).resisterOtpConsent();
    // A SUCCESS status with no message but a consent intent aimed at the prompt.
    Intent broadcast = smsRetrieved(CommonStatusCodes.SUCCESS, null)
      .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, new Intent().setComponent(prompt));
    app.sendBroadcast(broadcast);
    // Broadcasts are delivered on the main looper. Idling it runs the receiver before the
    // assertions.
    shadowOf(Looper.getMainLooper()).idle();
    // The prompt is started from the activity, so it is read from the activity's shadow, not the
    // application's.
    assertEquals(prompt, shadowOf(activity).getNextStartedActivity().getComponent());
    assertEquals(true, ((Map<?, ?>) lastEvent().getValue()).get("isConsentShown"));
  }

  @Test
  public void consentResultBranches() {
    Intent sms = new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Use 5521 to sign in");
    // Request code 2 with RESULT_OK and the SMS text yields READ_SMS_CONSENT_EVENT, with 5521
    // taken from "Use 5521 to sign in".
    host.onActivityResult(activity, 2, Activity.RESULT_OK, sms);
    Map<?, ?> ok = (Map<?, ?>) lastEvent().getValue();
    assertEquals("READ_SMS_CONSENT_EVENT", lastEvent().getKey());
    assertEquals("5521", ok.get("otp"));
    assertEquals(false, ok.get("isConsentDenied"));
    // The same request code with RESULT_CANCELED gives success false and isConsentDenied true.
    host.onActivityResult(activity, 2, Activity.RESULT_CANCELED, sms);
    Map<?, ?> denied = (Map<?, ?>) lastEvent().getValue();
    assertEquals(false, denied.get("success"));
    assertEquals(true, denied.get("isConsentDenied"));
  }

  @Test
  public void upiAppsAndPayment() {
    // Registers an activity with a label and a VIEW filter on the upi scheme, so a query for upi
    // links finds it.
    ComponentName upiApp = new ComponentName("com.example.upi", "com.example.upi.Pay");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(upiApp).nonLocalizedLabel = new SpannableString("UPI Pay");
    IntentFilter upi = new IntentFilter(Intent.ACTION_VIEW);
    upi.addDataScheme("upi");
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(upiApp, upi);
    Delegate delegate = module("Delegate");
    AtomicReference<Object> apps = new AtomicReference<>();
    // getUPIApps answers through a callback whose first argument is a map with an upi_apps list.
    // Each entry carries the package as app_identifier and the label as app_name.
    delegate.getUPIApps(args -> apps.set(args[0]));
    Map<?, ?> first = (Map<?, ?>) ((List<?>) ((Map<?, ?>) apps.get()).get("upi_apps")).get(0);
    assertEquals("com.example.upi", first.get("app_identifier"));
    assertEquals("UPI Pay", first.get("app_name"));

    AtomicReference<Object> paid = new AtomicReference<>();
    // The reject callback does nothing, so a rejection would leave paid null and the last
    // assertion would fail with a NullPointerException.
    delegate.payWithUpi("upi://pay?pa=shop@bank&am=10", "com.example.upi", new PromiseImpl(args -> paid.set(args[0]), args -> { }));
    // The payment intent is launched from the activity and pinned to the chosen package.
    Intent launched = shadowOf(activity).getNextStartedActivity();
    assertEquals("com.example.upi", launched.getPackage());
    // The promise resolves only once this request-code-12 result arrives. The app's response extra
    // comes back under data.
    host.onActivityResult(activity, 12, Activity.RESULT_OK, new Intent().putExtra("response", "Status=SUCCESS"));
    assertEquals("Status=SUCCESS", ((Map<?, ?>) paid.get()).get("data"));
  }

  @Test
  public void openAppFallsBackToTheStorePage() {
    ((Delegate) module("Delegate")).openApp("com.example.absent");
    // Nothing is installed under that package, so openApp starts a view of the store details page
    // for the id instead. That start is recorded on the application's shadow.
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals("https://play.google.com/store/apps/details?id=com.example.absent", started.getDataString());
  }

  @Test
  public void appHackedReasons() {
    // Sets this package's installer to the store package that is then put in the allowed list.
    app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
    AppSafety safety = module("AppSafety");
    WritableArray stores = Arguments.createArray();
    stores.pushString("com.android.vending");
    AtomicReference<Object> result = new AtomicReference<>();
    // isAppHacked resolves with a map holding installer and a reason map. Because the installer is
    // in the list, isNotFromStore is false.
    safety.isAppHacked(stores, new PromiseImpl(args -> result.set(args[0]), args -> { }));
    Map<?, ?> fromStore = (Map<?, ?>) result.get();
    assertEquals("com.android.vending", fromStore.get("installer"));
    assertEquals(false, ((Map<?, ?>) fromStore.get("reason")).get("isNotFromStore"));

    // With an empty allowed list the same installer counts as not from a store, and isAppHacked
    // becomes true.
    safety.isAppHacked(Arguments.createArray(), new PromiseImpl(args -> result.set(args[0]), args -> { }));
    Map<?, ?> sideloaded = (Map<?, ?>) result.get();
    assertEquals(true, sideloaded.get("isAppHacked"));
    assertEquals(true, ((Map<?, ?>) sideloaded.get("reason")).get("isNotFromStore"));
  }

  /**
   * REALISTIC installer-name mode makes the shadow package manager reject packages that are not
   * installed, so the beta package is installed before its installer is set.
   */
  @Test
  @GetInstallerPackageNameMode(GetInstallerPackageNameMode.Mode.REALISTIC)
  public void renamedAppIsReportedHacked() {
    PackageInfo renamed = new PackageInfo();
    renamed.packageName = "com.lansaro.beta";
    shadowOf(app.getPackageManager()).installPackage(renamed);
    shadowOf(app.getPackageManager()).removePackage(app.getPackageName());
    app.getPackageManager().setInstallerPackageName("com.lansaro.beta", "com.android.vending");
    AtomicReference<Object> result = new AtomicReference<>();
    // The wrapper reports the beta package name and returns itself as the application context, so
    // AppSafety never falls back to the real package. A rejection stores a string, and the Map
    // cast below would then throw.
    new AppSafety(new ReactApplicationContext(new ContextWrapper(app) {
      @Override public String getPackageName() { return "com.lansaro.beta"; }
      @Override public Context getApplicationContext() { return this; }
    })).isAppHacked(Arguments.createArray(), new PromiseImpl(args -> result.set(args[0]), args -> result.set("rejected")));
    assertEquals(true, ((Map<?, ?>) result.get()).get("isAppHacked"));
    assertEquals("com.android.vending", ((Map<?, ?>) result.get()).get("installer"));
  }

  @Test
  public void shortcutsAreAddedAnsweredAndRemoved() {
    // Adds two dynamic shortcuts from maps holding id, shortLabel, longLabel and iconName.
    AppShortcuts shortcuts = module("AppShortcuts");
    ShortcutManager manager = app.getSystemService(ShortcutManager.class);
    for (String id : new String[]{"pay", "scan"}) {
      WritableMap shortcut = Arguments.createMap();
      shortcut.putString("id", id);
      shortcut.putString("shortLabel", id);
      shortcut.putString("longLabel", id + " now");
      shortcut.putString("iconName", "ic_success");
      shortcuts.addShortcut(shortcut);
    }
    assertEquals(2, manager.getDynamicShortcuts().size());
    // The order of dynamic shortcuts is not relied on, so pay is found by id. Its intent carries
    // the id as an extra and targets MainActivity.
    ShortcutInfo pay = manager.getDynamicShortcuts().stream().filter(s -> s.getId().equals("pay")).findFirst().get();
    assertEquals("pay", pay.getIntent().getStringExtra("id"));
    assertEquals(MainActivity.class.getName(), pay.getIntent().getComponent().getClassName());
    // After pay is removed, only scan is left.
    shortcuts.removeShortcut("pay");
    assertEquals("scan", manager.getDynamicShortcuts().get(0).getId());
    shortcuts.removeAll();
    assertEquals(0, manager.getDynamicShortcuts().size());

    // handleShortcutAction reads the id extra from the activity's current intent and passes it to
    // the callback.
    activity.setIntent(new Intent().putExtra("id", "scan"));
    AtomicReference<Object> id = new AtomicReference<>();
    shortcuts.handleShortcutAction(args -> id.set(args[0]));
    assertEquals("scan", id.get());
  }

  @Test
  public void shortcutIdFromANewIntentReachesJs() {
    // A VIEW intent on a lansaro-scheme URI with the wzrk_c2a extra makes onNewIntent emit an
    // AppShortcuts event with shortcutId pay.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("lansaro://pay")).putExtra("wzrk_c2a", "x");
    activity.onNewIntent(intent);
    assertEquals("AppShortcuts", lastEvent().getKey());
    assertEquals("pay", ((Map<?, ?>) lastEvent().getValue()).get("shortcutId"));
    // After a new intent with no URI, the activity's intent holds no data, so a later read does
    // not see pay again.
    activity.onNewIntent(new Intent().putExtra("wzrk_c2a", "x"));
    assertEquals(null, activity.getIntent().getData());
  }

  @Test
  public void memoryWarning() {
    ((MemoryMonitor) module("MemoryMonitor")).simulateMemoryWarning();
    // simulateMemoryWarning emits memoryWarning on the current React context.
    assertEquals("memoryWarning", lastEvent().getKey());
  }
}
