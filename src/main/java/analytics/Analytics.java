/*
 * Forwards events, profile updates and the push-permission prompt to the CleverTap instance that
 * MainApplication returns. Every method fetches that instance afresh instead of keeping it, so a
 * call made once the instance exists reaches it with no setup here. getCleverTapId reports null
 * while the instance is missing.
 */
package analytics;

import com.clevertap.android.sdk.CleverTapAPI;
import com.lansaro.android.MainApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's analytics calls, handed to its CleverTap instance. Each call does nothing while
 * CleverTap is not set up.
 */
public final class Analytics {

  private Analytics() {
  }

  public static void track(String name) {
    CleverTapAPI cleverTap = MainApplication.getClevertapInstance();
    if (cleverTap != null) {
      cleverTap.pushEvent(name);
    }
  }

  public static void trackWithData(String name, HashMap<String, Object> data) {
    CleverTapAPI cleverTap = MainApplication.getClevertapInstance();
    if (cleverTap != null) {
      cleverTap.pushEvent(name, data);
    }
  }

  /**
   * Copies the string map into a new HashMap of Object values, the type trackWithData takes; a
   * null map throws NullPointerException from the HashMap constructor.
   */
  public static void logEvent(String name, Map<String, String> data) {
    trackWithData(name, new HashMap<String, Object>(data));
  }

  public static String getCleverTapId() {
    CleverTapAPI cleverTap = MainApplication.getClevertapInstance();
    return cleverTap != null ? cleverTap.getCleverTapID() : null;
  }

  public static void requestPushNotificationPermission() {
    CleverTapAPI cleverTap = MainApplication.getClevertapInstance();
    if (cleverTap != null) {
      cleverTap.promptForPushPermission(true);
    }
  }

  public static void onUserLogin(HashMap<String, Object> profile) {
    CleverTapAPI cleverTap = MainApplication.getClevertapInstance();
    if (cleverTap != null) {
      cleverTap.onUserLogin(profile);
    }
  }

  public static void profilePush(HashMap<String, Object> profile) {
    CleverTapAPI cleverTap = MainApplication.getClevertapInstance();
    if (cleverTap != null) {
      cleverTap.pushProfile(profile);
    }
  }
}
