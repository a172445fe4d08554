/* Stand-in for React Native (not served here, and its JS engine cannot run on the JVM): the host. It builds the package list and
 * creates each package's native modules with one context, in React Native's order: packages first,
 * then the JS bundle file. There is no JS engine, so the bundle is only named. */
package com.facebook.react;

import android.app.Application;
import java.util.List;

public abstract class ReactNativeHost {
  private final Application mApplication;
  private ReactInstanceManager mReactInstanceManager;

  protected ReactNativeHost(Application application) {
    mApplication = application;
  }

  public Application getApplication() {
    return mApplication;
  }

  public ReactInstanceManager getReactInstanceManager() {
    if (mReactInstanceManager == null) {
      List<ReactPackage> packages = getPackages();
      mReactInstanceManager = new ReactInstanceManager(mApplication, packages, getJSBundleFile(), getJSMainModuleName());
    }
    return mReactInstanceManager;
  }

  public boolean hasInstance() {
    return mReactInstanceManager != null;
  }

  protected String getJSMainModuleName() {
    return "index.android";
  }

  protected String getJSBundleFile() {
    return null;
  }

  public abstract boolean getUseDeveloperSupport();

  protected abstract List<ReactPackage> getPackages();
}
