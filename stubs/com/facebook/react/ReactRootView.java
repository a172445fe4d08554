/* Stand-in for React Native (not served here, and its JS engine cannot run on the JVM): the root view. It keeps the component name
 * and initial properties that JS would render. */
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
  private String mJSModuleName;
  private Bundle mAppProperties;

  public ReactRootView(Context context) {
    super(context);
  }

  public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName, Bundle initialProperties) {
    mJSModuleName = moduleName;
    mAppProperties = initialProperties;
  }

  public String getJSModuleName() {
    return mJSModuleName;
  }

  public Bundle getAppProperties() {
    return mAppProperties;
  }
}
