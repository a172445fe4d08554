package res;

import com.lansaro.android.R;

/** The native camera module's view ids; the activity's container goes by both names. */
public final class ViewIds {
    public static final int fragmentContainer = R.id.native_camera_fragment_container;
    public static final int fragment_container = R.id.native_camera_fragment_container;
    public static final int preview_container = R.id.native_camera_preview_container;
    public static final int image_preview = R.id.native_camera_image_preview;
    public static final int retake_button = R.id.native_camera_retake_button;
    public static final int use_button = R.id.native_camera_use_button;

    private ViewIds() {
    }
}
