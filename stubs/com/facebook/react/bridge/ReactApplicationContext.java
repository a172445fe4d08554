/* Stand-in for React Native (not served here, and its JS engine cannot run on the JVM): the context that the native modules share. */
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
  public ReactApplicationContext(Context context) {
    super(context.getApplicationContext());
  }
}
