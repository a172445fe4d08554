package com.lansaro.android;

import android.content.Intent;
import android.os.Bundle;

import com.clevertap.android.sdk.CleverTapAPI;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Hosts the React root component and forwards notification and deep-link intents to it.
 */
public class MainActivity extends ReactActivity {


  /**
   * Returns the name of the main component registered from JavaScript. This is
   * used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "Simpl";
  }

  /**
   * Returns the instance of the [ReactActivityDelegate]. There the RootView is
   * created and
   * you can specify the renderer you wish to use - the new renderer (Fabric) or
   * the old renderer
   * (Paper).
   */
  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    // The anonymous subclass only overrides the launch options; the component name and Fabric flag
    // still come from the defaults.
    return new delegate.FabricActivityDelegate(this, getMainComponentName(), com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.getFabricEnabled()) {
      @Override
      protected Bundle getLaunchOptions() {
        // These keys become the initial props of the root JS component on every launch.
        Bundle bundle = new Bundle();
        bundle.putString("env", "PRODUCTION");
        bundle.putString("app_hash",getString(bridge.StringIds.appHash));
        return bundle;
      }
    };
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onNewIntent(Intent intent) {
    // When the extra and a data URI are present, the URI's host is copied into "id", the same
    // extra AppShortcuts reads and emits to JS.
    if (intent != null && helpers.CleverTapHelper.hasExtra("wzrk_c2a", intent) && intent.getData() != null) {
      intent.putExtra("id", intent.getData().getHost());
    }
    // reset the activity intent
    this.setIntent(intent);
    // setIntent runs before super so that later getIntent() calls, such as handleShortcutAction,
    // see this intent rather than the launch one.
    super.onNewIntent(intent);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Runs on every resume, so the Firebase property follows the current CleverTap ID. It is
    // skipped while the instance or its ID is null.
    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
    CleverTapAPI cleverTapDefaultInstance = CleverTapAPI.getDefaultInstance(getApplicationContext());
    if(cleverTapDefaultInstance != null && cleverTapDefaultInstance.getCleverTapID() != null) {
      firebaseAnalytics.setUserProperty("ct_objectId", cleverTapDefaultInstance.getCleverTapID());
    }
  }
}
