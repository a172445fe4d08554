package helpers;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.clevertap.android.sdk.CleverTapAPI;

/**
 * Reaches the app's CleverTap instance and reads its notification extras.
 */
public final class CleverTapHelper {

  private CleverTapHelper() {
  }

  /**
   * The default instance, or null when the manifest holds no CleverTap account.
   */
  @Nullable
  public static CleverTapAPI getInstance(Context context) {
    return CleverTapAPI.getDefaultInstance(context);
  }

  public static boolean hasExtra(String key, Intent intent) {
    return intent.getExtras() != null && intent.getExtras().containsKey(key);
  }
}
