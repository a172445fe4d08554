/*
 * Boots the application process: it registers the CleverTap lifecycle callback before the base
 * onCreate, starts Sentry with a production setup that drops debug events, loads native libraries,
 * installs the CleverTap push-template handler and keeps the CleverTap instance in a static field
 * for getClevertapInstance. It also supplies the React Native host, which gets its JS bundle
 * location from CodePush and its package list from the autolinked packages plus AppPackage. On
 * Android P and later, a process other than the main one gets its own WebView data directory.
 * React Native networking then uses a custom OkHttp client factory, and attachBaseContext runs
 * DexInstaller before any of this.
 */
package com.lansaro.android;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bridge.AppPackage;

import com.clevertap.android.pushtemplates.PushTemplateNotificationHandler;
import com.clevertap.android.sdk.ActivityLifecycleCallback;
import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.pushnotification.CTPushNotificationListener;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.soloader.SoLoader;
import com.microsoft.codepush.react.CodePush;

import io.sentry.Hint;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.SentryAndroidOptions;

import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.List;

import support.BaseApplication;

public class MainApplication extends BaseApplication implements ReactApplication, CTPushNotificationListener {


  /**
   * Assigned once in onCreate and null until then, so every caller of the getter must handle null.
   */
  @Nullable
  private static CleverTapAPI clevertapInstance = null;

  @Nullable
  public static CleverTapAPI getClevertapInstance() {
    return clevertapInstance;
  }

  /**
   * Scans the running app processes for the entry whose pid equals Process.myPid() and returns its
   * name; returns null on a null context, a missing ActivityManager or no match.
   */
  @Nullable
  private String getProcessName(Context context) {
    if (context == null) {
      return null;
    }
    ActivityManager manager =
      (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    if (manager != null && manager.getRunningAppProcesses() != null) {
      for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
        if (process.pid == Process.myPid()) {
          return process.processName;
        }
      }
    }
    return null;
  }

  /**
   * The single host that getReactNativeHost returns: developer support is off, Hermes is on and
   * the new architecture is off.
   */
  private final ReactNativeHost reactNativeHost =
    new com.facebook.react.defaults.DefaultReactNativeHost(this) {

      /**
       * Returns the name of the main module. It determines the root component being
       * rendered.
       */
      @Override
      protected String getJSMainModuleName() {
        return "index";
      }


      @Override
      protected boolean isNewArchEnabled() {
        return false;
      }

      @Override
      protected String getJSBundleFile() {
        // Required by custom ReactNativeHost to define how the app should find the JS
        // bundle file
        return CodePush.getJSBundleFile();
      }

      @Override
      public boolean getUseDeveloperSupport() {
        return false;
      }

      @Override
      protected List<ReactPackage> getPackages() {
        // The autolinked packages come first and AppPackage is appended after them.
        List<ReactPackage> packages = new PackageList(this).getPackages();

        packages.add(new AppPackage());
        return packages;
      }

      @Override
      protected Boolean isHermesEnabled() {
        return true;
      }
    };

  /**
   * A trace sample rate of 0.2 sends about one transaction in five; every error event passes
   * through filterDebugEvents before it is sent.
   */
  private static void configureSentry(@NotNull SentryAndroidOptions options, String dsn) {
    options.setDsn(dsn);
    options.setEnvironment("production");
    options.setTracesSampleRate(0.2);
    options.setBeforeSend((event, hint) -> filterDebugEvents(event, hint));
  }

  // Drops debug-level events
  private static SentryEvent filterDebugEvents(SentryEvent event, Hint hint) {
    // Returning null from a Sentry beforeSend callback discards the event, and an event at any
    // other level is sent unchanged.
    if (SentryLevel.DEBUG.equals(event.getLevel())) {
      return null;
    }
    return event;
  }

  @Override
  public ReactNativeHost getReactNativeHost() {
    return reactNativeHost;
  }

  @Override
  public void onCreate() {
    // Called before super.onCreate so the lifecycle callbacks are registered before any activity
    // starts.
    ActivityLifecycleCallback.register(this);
    super.onCreate();
    SentryAndroid.init(this, options -> {
      configureSentry(options, getString(R.string.sentry_dsn));
    });
    SoLoader.init(this, /* native exopackage */ false);
    CleverTapAPI.setNotificationHandler(new PushTemplateNotificationHandler());
    // Fills the static field read by getClevertapInstance.
    clevertapInstance = helpers.CleverTapHelper.getInstance(this.getApplicationContext());

    // Increase RN Async storage plugin size
    com.reactnativecommunity.asyncstorage.ReactDatabaseSupplier.getInstance(getApplicationContext()).setMaximumSize(25 * 1024 * 1024);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      String processName = getProcessName(this);
      String packageName = getPackageName();
      // Since Android P, processes of one app cannot share a WebView data directory. The main
      // process is named after the package and keeps the default, while a process such as
      // "com.lansaro.android:remote" gets that name as its suffix.
      if (processName != null && !packageName.equals(processName)) {
        // If processName not null
        // && Package name is not equal to process name
        // set Data directory suffix to process name
        WebView.setDataDirectorySuffix(processName);
      }
    }
    // Set after the other SDKs start, so React Native network requests are built by this app's own
    // factory.
    OkHttpClientProvider.setOkHttpClientFactory(new helpers.HttpClientFactory(this));
  }

  @Override public void onNotificationClickedPayloadReceived(@NonNull HashMap<String, Object> payload) {
    Log.i("MyApplication", "onNotificationClickedPayloadReceived = $payload");
  }

  /**
   * DexInstaller runs as soon as the base context is attached, which is before onCreate.
   */
  @Override protected void attachBaseContext(Context base){
    super.attachBaseContext(base);
    support.DexInstaller.install(this);
  }
}
