/* Stand-in for React Native (not served here, and its JS engine cannot run on the JVM): keeps the network client, made by the factory that the app sets. */
package com.facebook.react.modules.network;

import okhttp3.OkHttpClient;

public class OkHttpClientProvider {
  private static OkHttpClient sClient;
  private static OkHttpClientFactory sFactory;

  public static void setOkHttpClientFactory(OkHttpClientFactory factory) {
    sFactory = factory;
  }

  public static synchronized OkHttpClient getOkHttpClient() {
    if (sClient == null) {
      sClient = sFactory != null ? sFactory.createNewNetworkClient() : new OkHttpClient();
    }
    return sClient;
  }
}
