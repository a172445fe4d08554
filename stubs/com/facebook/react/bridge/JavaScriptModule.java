/* Stand-in for React Native (not served here, and its JS engine cannot run on the JVM): a JS module that native code calls. */
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
