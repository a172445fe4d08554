/* Stand-in for React Native (not served here, and its JS engine cannot run on the JVM): it holds the packages, the native modules by
 * name, the bundle that would be loaded, and the headless JS tasks it was handed. */
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactInstanceManager {
  private final List<ReactPackage> mPackages;
  private final String mJSBundleFile;
  private final String mJSMainModulePath;
  private final ReactApplicationContext mContext;
  private final Map<String, NativeModule> mModules = new LinkedHashMap<>();
  private final List<HeadlessJsTaskConfig> mHeadlessTasks = new ArrayList<>();

  ReactInstanceManager(Application application, List<ReactPackage> packages, String jsBundleFile, String jsMainModulePath) {
    mPackages = Collections.unmodifiableList(new ArrayList<>(packages));
    mJSBundleFile = jsBundleFile;
    mJSMainModulePath = jsMainModulePath;
    mContext = new ReactApplicationContext(application);
    for (ReactPackage reactPackage : mPackages) {
      for (NativeModule module : reactPackage.createNativeModules(mContext)) {
        mModules.put(module.getName(), module);
      }
    }
  }

  public List<ReactPackage> getPackages() {
    return mPackages;
  }

  public String getJSBundleFile() {
    return mJSBundleFile;
  }

  public String getJSMainModulePath() {
    return mJSMainModulePath;
  }

  public ReactApplicationContext getCurrentReactContext() {
    return mContext;
  }

  public Map<String, NativeModule> getNativeModules() {
    return Collections.unmodifiableMap(mModules);
  }

  void startHeadlessTask(HeadlessJsTaskConfig taskConfig) {
    mHeadlessTasks.add(taskConfig);
  }

  /** The headless JS tasks handed to the host, in order. */
  public List<HeadlessJsTaskConfig> getHeadlessTasks() {
    return Collections.unmodifiableList(new ArrayList<>(mHeadlessTasks));
  }

  public void onHostResume(Activity activity) {
    mContext.onHostResume(activity);
  }

  public void onHostPause() {
    mContext.onHostPause();
  }

  public void onHostDestroy() {
    mContext.onHostDestroy();
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    mContext.onActivityResult(activity, requestCode, resultCode, data);
  }

  public void onNewIntent(Intent intent) {
    mContext.onNewIntent(intent);
  }
}
