/*
 * Drives the GoogleSignin, InAppReview, InAppUpdate and SimBinding native modules through the
 * React host of a freshly launched MainActivity, and checks the events they emit or the maps they
 * pass to callbacks. Pickers launched for result are answered by handing a built result intent to
 * the host's onActivityResult. The Play update flow runs against the FakeAppUpdateManager kept in
 * UpdateService.store, and SIM, settings and permission state come from Robolectric shadows. Every
 * event check reads only the last event emitted, so each assertion has to follow the call that
 * emits it.
 */
package com.lansaro.android.nativemodules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.lansaro.android.MainActivity;
import com.lansaro.android.MainApplication;
import standins.PlayServicesStandIns.PlayServicesInstalled;
import standins.PlayServicesStandIns.ReviewService;
import standins.PlayServicesStandIns.SignInService;
import standins.PlayServicesStandIns.UpdateService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/** Google sign-in, the Play Store's update and review flows and the SIM queries, called as JS calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SignInService.class, UpdateService.class, ReviewService.class})
public class AccountModulesTest {
  private MainApplication app;
  private MainActivity activity;
  private ReactInstanceManager host;

  @Before
  public void start() {
    app = (MainApplication) RuntimeEnvironment.getApplication();
    activity = Robolectric.buildActivity(MainActivity.class,
      app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    host = app.getReactNativeHost().getReactInstanceManager();
    // Cleared before each test so that no store carries over between tests. The flexible update
    // test reads the store after its first update check, one test installs its own, and another
    // calls UpdateService.create.
    UpdateService.store = null;
  }

  @SuppressWarnings("unchecked")
  private <T> T module(String name) {
    return (T) host.getNativeModules().get(name);
  }

  // Returns the final entry of the context's emitted events, a name paired with a payload; if
  // nothing was emitted, get throws.
  private Map.Entry<String, Object> lastEvent() {
    List<Map.Entry<String, Object>> events = host.getCurrentReactContext().getEmittedEvents();
    return events.get(events.size() - 1);
  }

  // Checks the name before casting the payload, so a wrong event fails on its name rather than on
  // a missing key.
  private Map<?, ?> lastEvent(String name) {
    assertEquals(name, lastEvent().getKey());
    return (Map<?, ?>) lastEvent().getValue();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Answers the picker that the module launched for result, as the picker would. */
  private void answer(int requestCode, int resultCode, Intent data) {
    // Runs the main looper first so the module's launch for result has happened, then asserts that
    // the result goes to the request code the module actually used.
    idle();
    assertEquals(requestCode, shadowOf(activity).getLastIntentSenderRequest().requestCode);
    host.onActivityResult(activity, requestCode, resultCode, data);
  }

  /** A picker's result intent, as Google's sign-in service writes it. */
  private static Intent pickerResult(Status status) {
    Intent data = new Intent();
    // Callers add more extras to the same intent: the credential, or the chosen phone number.
    SafeParcelableSerializer.serializeToIntentExtra(status, data, "status");
    return data;
  }

  // Builds a SignInCredential by writing a safe-parcel object whose fields 1, 3 and 4 hold the
  // email, given name and family name, then reading it back through the class's CREATOR.
  private static SignInCredential credential(String email, String givenName, String familyName) {
    Parcel parcel = Parcel.obtain();
    int header = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeString(parcel, 1, email, false);
    SafeParcelWriter.writeString(parcel, 3, givenName, false);
    SafeParcelWriter.writeString(parcel, 4, familyName, false);
    SafeParcelWriter.finishObjectHeader(parcel, header);
    // Writing leaves the parcel's position at its end, so it is rewound before createFromParcel
    // reads it.
    parcel.setDataPosition(0);
    return SignInCredential.CREATOR.createFromParcel(parcel);
  }

  @Test
  public void googleSignInEmitsTheCredential() {
    GoogleSignin signIn = module("GoogleSignin");
    signIn.signIn();
    Intent data = pickerResult(Status.RESULT_SUCCESS);
    SafeParcelableSerializer.serializeToIntentExtra(credential("asha@example.com", "Asha", "Rao"), data,
      "sign_in_credential");
    // answer fails here if the sign-in module's last launch used any request code other than 3.
    answer(3, Activity.RESULT_OK, data);
    Map<?, ?> event = lastEvent("GOOGLE_SIGN_IN_EVENT");
    assertEquals(true, event.get("isSuccess"));
    Map<?, ?> account = (Map<?, ?>) event.get("data");
    assertEquals("asha@example.com", account.get("email"));
    assertEquals("Asha", account.get("firstName"));
    assertEquals("Rao", account.get("lastName"));

    signIn.signIn();
    // A second sign-in on the same module instance: the cancelled result must give isSuccess false
    // and no data map.
    answer(3, Activity.RESULT_CANCELED, pickerResult(Status.RESULT_CANCELED));
    Map<?, ?> closed = lastEvent("GOOGLE_SIGN_IN_EVENT");
    assertEquals(false, closed.get("isSuccess"));
    assertNull(closed.get("data"));
  }

  @Test
  @Config(shadows = PlayServicesInstalled.class)
  public void reviewFlowReportsItsOutcome() {
    AtomicReference<Object> reviewed = new AtomicReference<>();
    ((InAppReview) module("InAppReview")).requestAppReview(args -> reviewed.set(args[0]));
    // With the PlayServicesInstalled shadow, the callback's true arrives only once the main looper
    // has been idled.
    idle();
    assertEquals(true, reviewed.get());
  }

  @Test
  public void withoutPlayServicesNeitherReviewNorUpdateStarts() {
    // No PlayServicesInstalled shadow here: the review callback is answered false inside
    // requestAppReview itself, with no looper run needed.
    AtomicReference<Object> reviewed = new AtomicReference<>();
    ((InAppReview) module("InAppReview")).requestAppReview(args -> reviewed.set(args[0]));
    assertEquals(false, reviewed.get());
    ((InAppUpdate) module("InAppUpdate")).launchInAppUpdate(true);
    // The update launch emits no other event after this one, so it is the latest key.
    assertEquals("GOOGLE_PLAY_SERVICES_UNAVAILABLE", lastEvent().getKey());
  }

  @Test
  @Config(shadows = PlayServicesInstalled.class)
  public void flexibleUpdateIsFoundDownloadedAndInstalled() {
    InAppUpdate update = module("InAppUpdate");
    AtomicReference<Map<?, ?>> check = new AtomicReference<>();
    update.checkInAppUpdateAvailable(args -> check.set((Map<?, ?>) args[0]));
    idle();
    assertEquals(false, check.get().get("isUpdateAvailable"));

    FakeAppUpdateManager store = UpdateService.store;
    // The store starts with no update, so the first check answers false; setUpdateAvailable(2)
    // then offers an update with version code 2.
    store.setUpdateAvailable(2);
    update.checkInAppUpdateAvailable(args -> check.set((Map<?, ?>) args[0]));
    idle();
    assertEquals(true, check.get().get("isUpdateAvailable"));

    update.launchInAppUpdate(false);
    idle();
    assertTrue(store.isConfirmationDialogVisible());
    store.userAcceptsUpdate();
    // The test hands the confirmation result to the host itself, under the module's
    // UPDATE_REQUEST_CODE, as the activity would pass it on; the module answers with
    // ON_CLICK_DOWNLOAD.
    host.onActivityResult(activity, InAppUpdate.UPDATE_REQUEST_CODE, Activity.RESULT_OK, null);
    assertEquals("ON_CLICK_DOWNLOAD", lastEvent().getKey());
    store.downloadStarts();
    store.downloadCompletes();
    // Idling delivers the download-complete state, after which the module shows a snackbar;
    // clicking its action starts the install, which the install splash screen shows.
    idle();
    TextView message = activity.findViewById(com.google.android.material.R.id.snackbar_text);
    assertEquals("An update has just been downloaded.", message.getText().toString());
    activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
    assertTrue(store.isInstallSplashScreenVisible());
  }

  @Test
  public void updateCheckAnswersOnceWhenTheInfoRequestFails() {
    // Only the first getAppUpdateInfo fails, and later calls get the store's normal answer. The
    // test checks that the failed request gets exactly one callback, with isUpdateAvailable false.
    UpdateService.store = new FakeAppUpdateManager(app) {
      private int calls;
      @Override public Task<AppUpdateInfo> getAppUpdateInfo() {
        return calls++ == 0 ? Tasks.forException(new Exception("offline")) : super.getAppUpdateInfo();
      }
    };
    List<Object> answers = new ArrayList<>();
    ((InAppUpdate) module("InAppUpdate")).checkInAppUpdateAvailable(args -> answers.add(args[0]));
    idle();
    assertEquals(1, answers.size());
    assertEquals(false, ((Map<?, ?>) answers.get(0)).get("isUpdateAvailable"));
  }

  @Test
  @Config(shadows = PlayServicesInstalled.class)
  public void updateFlowCancelAndFailureReachJs() {
    InAppUpdate update = module("InAppUpdate");
    FakeAppUpdateManager store = (FakeAppUpdateManager) UpdateService.create(app);
    store.setUpdateAvailable(2);
    // With the host destroyed, the launch ends in UPDATE_FAILED; onHostResume restores the
    // activity for the launches that follow.
    host.onHostDestroy();
    update.launchInAppUpdate(false);
    idle();
    assertEquals("UPDATE_FAILED", lastEvent().getKey());
    host.onHostResume(activity);
    update.launchInAppUpdate(false);
    idle();
    // Declining the confirmation reaches the module as RESULT_CANCELED under its request code and
    // is emitted as UPDATE_CANCELLED.
    host.onActivityResult(activity, InAppUpdate.UPDATE_REQUEST_CODE, Activity.RESULT_CANCELED, null);
    assertEquals("UPDATE_CANCELLED", lastEvent().getKey());

    update.launchInAppUpdate(false);
    idle();
    store.userAcceptsUpdate();
    store.downloadStarts();
    // A download that fails after acceptance is reported through the same UPDATE_FAILED event as
    // the failed launch above.
    store.downloadFails();
    idle();
    assertEquals("UPDATE_FAILED", lastEvent().getKey());
  }

  @Test
  public void phoneNumberHintEmitsTheChosenNumber() {
    SimBinding sim = module("SimBinding");
    sim.requestPhoneNumberHint();
    Intent data = pickerResult(Status.RESULT_SUCCESS).putExtra("phone_number_hint_result", "+919812345678");
    // The phone number hint uses request code 1 where sign-in uses 3; answer asserts whichever
    // code the module launched last.
    answer(1, Activity.RESULT_OK, data);
    Map<?, ?> chosen = lastEvent("SELECT_PHONE_NUMBER_EVENT");
    assertEquals(true, chosen.get("isSuccess"));
    assertEquals("+919812345678", chosen.get("phoneNumber"));

    sim.requestPhoneNumberHint();
    answer(1, Activity.RESULT_CANCELED, pickerResult(Status.RESULT_CANCELED));
    Map<?, ?> dismissed = lastEvent("SELECT_PHONE_NUMBER_EVENT");
    assertEquals(false, dismissed.get("isSuccess"));
    assertNull(dismissed.get("phoneNumber"));
  }

  @Test
  public void simSlotsNeedThePhoneStatePermission() {
    SimBinding sim = module("SimBinding");
    AtomicReference<Map<?, ?>> slots = new AtomicReference<>();
    sim.getSimSlots(args -> slots.set((Map<?, ?>) args[0]));
    // Asked before READ_PHONE_STATE is granted, the module answers at once with PERMISSION_DENIED
    // and no list.
    assertEquals("PERMISSION_DENIED", slots.get().get("error"));

    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    // One active subscription, id 7 in slot 1; the list entry built from it carries
    // subscriptionId, slotIndex, carrierName and phoneNumber.
    shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
      SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(1).setCarrierName("Jio")
        .setDisplayName("Work").setNumber("+919812345678").buildSubscriptionInfo());
    sim.getSimSlots(args -> slots.set((Map<?, ?>) args[0]));
    assertEquals(true, slots.get().get("isSuccess"));
    Map<?, ?> slot = (Map<?, ?>) ((List<?>) slots.get().get("simList")).get(0);
    assertEquals(7, slot.get("subscriptionId"));
    assertEquals(1, slot.get("slotIndex"));
    assertEquals("Jio", slot.get("carrierName"));
    assertEquals("+919812345678", slot.get("phoneNumber"));
  }

  @Test
  public void simAndAirplaneModeQueriesReadTheDevice() {
    SimBinding sim = module("SimBinding");
    shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
    // Settings.Global stores airplane mode as an int, where 1 means on.
    Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
    AtomicReference<Map<?, ?>> answer = new AtomicReference<>();
    sim.isSimPresent(args -> answer.set((Map<?, ?>) args[0]));
    assertEquals(false, answer.get().get("isSimPresent"));
    sim.isAirplaneModeOn(args -> answer.set((Map<?, ?>) args[0]));
    assertEquals(true, answer.get().get("isAirplaneModeOn"));
  }

  @Test
  public void sendSmsOpensTheMessagingAppAndGoBackLeaves() {
    SimBinding sim = module("SimBinding");
    WritableMap sms = Arguments.createMap();
    sms.putString("phoneNumber", "+919812345678");
    sms.putString("message", "PAY 120");
    // The module starts an ACTION_SENDTO intent with an smsto: URI and the text in sms_body, then
    // emits SEND_SMS_EVENT with isSuccess true.
    sim.sendSMS(sms);
    Intent compose = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_SENDTO, compose.getAction());
    assertEquals("smsto:+919812345678", compose.getDataString());
    assertEquals("PAY 120", compose.getStringExtra("sms_body"));
    assertEquals(true, lastEvent("SEND_SMS_EVENT").get("isSuccess"));

    sim.goBack();
    assertTrue(activity.isFinishing());
    // After the host is destroyed, a second goBack must return without throwing; the test has no
    // assertion after it.
    host.onHostDestroy();
    sim.goBack();
  }
}
