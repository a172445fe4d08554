/*
 * Boots the app under Robolectric from the package's launch intent, then checks the React root
 * view's module name and launch options, the host's bundle file, the first and last of its
 * packages, the CleverTap instance and a set of native module names. describe walks the whole view
 * tree depth-first into a text outline. Everything is printed before the assertions run, so the
 * output is there even when an assertion fails.
 */
package com.lansaro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start: MainApplication, then MainActivity from the launcher entry. It prints what the
 * screen holds and what the React host got (the README's start command runs it).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  @Test
  public void startsFromTheLauncherWithTheLaunchOptionsAndPackages() {
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // setup drives the activity through create, start, post-create, resume and visible, so the
    // React root view and host exist before they are read.
    ActivityController<MainActivity> controller =
      Robolectric.buildActivity(MainActivity.class, launch).setup();
    MainActivity activity = controller.get();

    ReactRootView root = activity.getReactActivityDelegate().getReactRootView();
    ReactInstanceManager host = app.getReactNativeHost().getReactInstanceManager();
    Bundle options = root.getAppProperties();
    StringBuilder screen = new StringBuilder();
    describe(activity.getWindow().getDecorView(), "", screen);
    System.out.println("Screen:\n" + screen);
    System.out.println("Main component: " + root.getJSModuleName());
    System.out.println("Launch options: env=" + options.getString("env") + " app_hash=" + options.getString("app_hash"));
    System.out.println("JS bundle: " + host.getJSBundleFile());
    for (ReactPackage reactPackage : host.getPackages()) {
      System.out.println("Package " + reactPackage.getClass().getName());
    }
    System.out.println("Native modules: " + host.getNativeModules().keySet());

    assertEquals("Simpl", root.getJSModuleName());
    assertEquals("PRODUCTION", options.getString("env"));
    assertEquals(app.getString(R.string.app_hash), options.getString("app_hash"));
    assertEquals("assets://index.android.bundle", host.getJSBundleFile());
    assertEquals("com.microsoft.codepush.react.CodePush", host.getPackages().get(0).getClass().getName());
    // The packages are checked by position, so adding a package at either end of the list changes
    // what these two assertions see.
    assertEquals(bridge.AppPackage.class, host.getPackages().get(host.getPackages().size() - 1).getClass());
    assertTrue(MainApplication.getClevertapInstance() != null);
    // containsAll only requires these twelve names, so the host may register further modules
    // without breaking the test.
    assertTrue(host.getNativeModules().keySet().containsAll(java.util.Arrays.asList("Delegate", "AppPermissions",
      "AppSafety", "AppShortcuts", "CookieManagerModule", "Fingerprint", "GoogleSignin", "InAppReview", "InAppUpdate",
      "MemoryMonitor", "ScreenshotDetect", "SimBinding")));
  }

  /**
   * Writes one line per view, indented two more spaces per level of depth, with any TextView's
   * text in quotes. For example, a FrameLayout holding a TextView that reads Hi gives FrameLayout,
   * then a line with two spaces and TextView "Hi".
   */
  private static void describe(View view, String indent, StringBuilder out) {
    out.append(indent).append(view.getClass().getSimpleName());
    if (view instanceof TextView) {
      out.append(" \"").append(((TextView) view).getText()).append('"');
    }
    out.append('\n');
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        describe(group.getChildAt(i), indent + "  ", out);
      }
    }
  }
}
