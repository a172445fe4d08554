/* Stand-in for React Native (not served here, and its JS engine cannot run on the JVM): a native view type; the app registers none. */
package com.facebook.react.uimanager;

public abstract class ViewManager {
  public abstract String getName();
}
