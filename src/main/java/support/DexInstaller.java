package support;

import android.content.Context;
import android.os.Build;

/**
 * Loads the app's secondary dex files. From API 21 the runtime loads them itself.
 */
public final class DexInstaller {

  private DexInstaller() {
  }

  public static void install(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      throw new IllegalStateException("Secondary dex files need API 21 or later");
    }
  }
}
