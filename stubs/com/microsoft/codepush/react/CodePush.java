/* Stand-in for CodePush (an npm-only React Native module): the package that names the JS bundle
 * the app loads, an update downloaded into the app's files if there is one, else the bundle that
 * ships in the assets. */
package com.microsoft.codepush.react;

import android.content.Context;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import java.io.File;
import java.util.Collections;
import java.util.List;

public class CodePush implements ReactPackage {
  private static final String DEFAULT_JS_BUNDLE_NAME = "index.android.bundle";
  private static CodePush sCurrentInstance;

  private final String mDeploymentKey;
  private final Context mContext;

  public CodePush(String deploymentKey, Context context, boolean isDebugMode) {
    mDeploymentKey = deploymentKey;
    mContext = context.getApplicationContext();
    sCurrentInstance = this;
  }

  public static String getJSBundleFile() {
    if (sCurrentInstance == null) {
      throw new IllegalStateException("A CodePush instance has not been created yet.");
    }
    File update = new File(new File(sCurrentInstance.mContext.getFilesDir(), "CodePush"), DEFAULT_JS_BUNDLE_NAME);
    return update.exists() ? update.getAbsolutePath() : "assets://" + DEFAULT_JS_BUNDLE_NAME;
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactApplicationContext) {
    return Collections.emptyList();
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactApplicationContext) {
    return Collections.emptyList();
  }
}
