/* Stand-in for React Native (not served here, and its JS engine cannot run on the JVM): makes the app's network client. */
package com.facebook.react.modules.network;

import okhttp3.OkHttpClient;

public interface OkHttpClientFactory {
  OkHttpClient createNewNetworkClient();
}
