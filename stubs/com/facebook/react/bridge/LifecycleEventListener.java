/* Stand-in for React Native (not served here, and its JS engine cannot run on the JVM): what a module hears of the host's lifecycle. */
package com.facebook.react.bridge;

public interface LifecycleEventListener {
  void onHostResume();

  void onHostPause();

  void onHostDestroy();
}
