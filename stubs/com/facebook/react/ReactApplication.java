/* Stand-in for React Native (not served here, and its JS engine cannot run on the JVM): the app's host interface. */
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
