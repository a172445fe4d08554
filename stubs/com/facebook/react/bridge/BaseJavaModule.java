/* Stand-in for React Native (not served here, and its JS engine cannot run on the JVM): the base of Java native modules. */
package com.facebook.react.bridge;

public abstract class BaseJavaModule implements NativeModule {
}
