package helpers;

import android.content.Context;

import com.facebook.react.modules.network.OkHttpClientFactory;

import java.io.File;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

/**
 * Makes React Native's network client, with a response cache in the app's cache folder.
 */
public class HttpClientFactory implements OkHttpClientFactory {

  private static final long CACHE_SIZE = 10L * 1024 * 1024;

  private final Context context;

  public HttpClientFactory(Context context) {
    this.context = context;
  }

  @Override
  public OkHttpClient createNewNetworkClient() {
    return new OkHttpClient.Builder()
      .cache(new Cache(new File(context.getCacheDir(), "http-cache"), CACHE_SIZE))
      .build();
  }
}
