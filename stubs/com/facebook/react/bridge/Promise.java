/* Stand-in for React Native (not served here, and its JS engine cannot run on the JVM): a JS promise. */
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);

  void reject(Throwable throwable);

  void reject(String message);
}
