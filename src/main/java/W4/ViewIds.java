/*
 * Gives the video preview's view IDs, and the activity's fragment container ID, as named int
 * constants equal to the R.id values they copy, so code can reach these views through this class.
 */
package W4;

import com.lansaro.android.R;

/** The native camera module's video preview views, and the activity's fragment container. */
public final class ViewIds {
    public static final int fragmentContainer = R.id.native_camera_fragment_container;
    public static final int imagePreview = R.id.native_camera_video_thumbnail;
    public static final int imagePlay = R.id.native_camera_video_play;
    public static final int retakeVideo = R.id.native_camera_video_retake;
    public static final int submitVideo = R.id.native_camera_video_submit;
    public static final int videoView = R.id.native_camera_video_view;
    public static final int playerSeekbar = R.id.native_camera_video_seekbar;
    public static final int txtCurrentTime = R.id.native_camera_video_current_time;
    public static final int txtTotalTime = R.id.native_camera_video_total_time;
    public static final int otpContainer = R.id.native_camera_video_otp_container;
    public static final int txtPrevOtpTorvenor = R.id.native_camera_video_otp_text;
    public static final int torvenorLnrPrevOtp = R.id.native_camera_video_otp_row;

    /**
     * Private, so the class only holds constants and is never instantiated.
     */
    private ViewIds() {
    }
}
