/* Stand-in for React Native (not served here, and its JS engine cannot run on the JVM): the package list that autolinking writes,
 * holding the autolinked packages that the app's code needs. */
package com.facebook.react;

import android.app.Application;
import com.microsoft.codepush.react.CodePush;
import java.util.ArrayList;
import java.util.Arrays;

public class PackageList {
  private final Application application;

  public PackageList(ReactNativeHost reactNativeHost) {
    this.application = reactNativeHost.getApplication();
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new CodePush(application.getString(com.lansaro.android.R.string.CodePushDeploymentKey), application, false)));
  }
}
