package W4;

import com.lansaro.android.R;

/** The native camera module's video preview layout. */
public final class LayoutIds {
    public static final int fragmentVideoPreview = R.layout.native_camera_video_preview;

    private LayoutIds() {
    }
}
