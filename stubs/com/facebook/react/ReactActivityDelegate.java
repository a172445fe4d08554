/* Stand-in for React Native (not served here, and its JS engine cannot run on the JVM): the activity delegate. It reads the launch
 * options, starts the root view with them, and forwards the activity's events to the host. */
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;
  private ReactRootView mReactRootView;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  protected Bundle getLaunchOptions() {
    return null;
  }

  protected ReactNativeHost getReactNativeHost() {
    return ((ReactApplication) mActivity.getApplication()).getReactNativeHost();
  }

  public ReactInstanceManager getReactInstanceManager() {
    return getReactNativeHost().getReactInstanceManager();
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  public ReactRootView getReactRootView() {
    return mReactRootView;
  }

  protected void onCreate(Bundle savedInstanceState) {
    mReactRootView = new ReactRootView(mActivity);
    mReactRootView.startReactApplication(getReactInstanceManager(), mMainComponentName, getLaunchOptions());
    mActivity.setContentView(mReactRootView);
  }

  protected void onResume() {
    getReactInstanceManager().onHostResume(mActivity);
  }

  protected void onPause() {
    getReactInstanceManager().onHostPause();
  }

  protected void onDestroy() {
    getReactInstanceManager().onHostDestroy();
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    getReactInstanceManager().onActivityResult(mActivity, requestCode, resultCode, data);
  }

  public boolean onNewIntent(Intent intent) {
    getReactInstanceManager().onNewIntent(intent);
    return true;
  }
}
