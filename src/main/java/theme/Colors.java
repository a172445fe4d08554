package theme;

import com.lansaro.android.R;

/**
 * Colour resources of the native modules' views.
 */
public final class Colors {

  public static final int snackbarAction = R.color.snackbar_action;

  public static final int snackbarText = R.color.snackbar_text;

  private Colors() {
  }
}
