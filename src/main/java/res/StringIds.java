package res;

import com.lansaro.android.R;

/**
 * String resources that the native modules read.
 */
public final class StringIds {

  public static final int webClientId = R.string.web_client_id;

  private StringIds() {
  }
}
