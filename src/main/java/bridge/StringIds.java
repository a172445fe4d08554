package bridge;

import com.lansaro.android.R;

/**
 * String resources that the bridge hands to JS.
 */
public final class StringIds {

  public static final int appHash = R.string.app_hash;

  private StringIds() {
  }
}
