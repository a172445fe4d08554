/* Stand-in for React Native (not served here, and its JS engine cannot run on the JVM): the base of Java native modules. */
package com.facebook.react.bridge;

public abstract class BaseJavaModule implements NativeModule {
  @Override
  public boolean canOverrideExistingModule() {
    return false;
  }

  @Override
  public void onCatalystInstanceDestroy() {
  }

  @Override
  public void invalidate() {
    onCatalystInstanceDestroy();
  }
}
