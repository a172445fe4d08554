/* Stand-in for React Native (not served here, and its JS engine cannot run on the JVM): a native module, known to JS by its name. */
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();

  boolean canOverrideExistingModule();

  void onCatalystInstanceDestroy();

  void invalidate();
}
