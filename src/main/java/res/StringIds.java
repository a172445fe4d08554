/*
 * The web client id, plus the camera screen's title, its source dialog message and its gallery and
 * camera options. The class cannot be instantiated.
 */
package res;

import com.lansaro.android.R;

/**
 * String resources that the native modules read.
 */
public final class StringIds {

  public static final int webClientId = R.string.web_client_id;
  public static final int title = R.string.native_camera_title;
  public static final int source_dialog_message = R.string.native_camera_source_dialog_message;
  public static final int gallery_option = R.string.native_camera_gallery_option;
  public static final int camera_option = R.string.native_camera_camera_option;

  private StringIds() {
  }
}
