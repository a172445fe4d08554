/* Stand-in for React Native (not served here, and its JS engine cannot run on the JVM): a promise whose outcome goes to two callbacks. */
package com.facebook.react.bridge;

public class PromiseImpl implements Promise {
  private final Callback mResolve;
  private final Callback mReject;

  public PromiseImpl(Callback resolve, Callback reject) {
    mResolve = resolve;
    mReject = reject;
  }

  @Override
  public void resolve(Object value) {
    mResolve.invoke(value);
  }

  @Override
  public void reject(String code, String message) {
    mReject.invoke(code, message);
  }

  @Override
  public void reject(Throwable throwable) {
    mReject.invoke("EUNSPECIFIED", throwable.getMessage());
  }

  @Override
  public void reject(String message) {
    mReject.invoke("EUNSPECIFIED", message);
  }
}
