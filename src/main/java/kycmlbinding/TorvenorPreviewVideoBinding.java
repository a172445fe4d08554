/*
 * Finds each view of the video preview layout once and holds it in a final field, so the screen
 * uses fields instead of repeated findViewById calls. inflate builds the layout and wraps its
 * root, and getRoot returns that root for use as the screen's content view. A field is null
 * whenever its id is not in the layout.
 */
package kycmlbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.lansaro.android.R;

/** The views of the video preview screen (kyc_ml_preview_video). */
public final class TorvenorPreviewVideoBinding {
    private final RelativeLayout root;
    public final VideoView videoView;
    public final LinearLayout otpLayout;
    public final TextView otpText;
    public final LinearLayout controlsLayout;
    public final ImageButton playPauseButton;
    public final TextView currentTimeText;
    public final SeekBar seekBar;
    public final TextView durationText;
    public final Button retakeButton;
    public final Button doneButton;

    /**
     * Private, so inflate is the only way to build one.
     */
    private TorvenorPreviewVideoBinding(RelativeLayout root) {
        this.root = root;
        videoView = root.findViewById(R.id.kyc_ml_video_view);
        otpLayout = root.findViewById(R.id.kyc_ml_preview_otp_layout);
        otpText = root.findViewById(R.id.kyc_ml_preview_otp_text);
        controlsLayout = root.findViewById(R.id.kyc_ml_controls_layout);
        playPauseButton = root.findViewById(R.id.kyc_ml_play_pause_button);
        currentTimeText = root.findViewById(R.id.kyc_ml_current_time_text);
        seekBar = root.findViewById(R.id.kyc_ml_seek_bar);
        durationText = root.findViewById(R.id.kyc_ml_preview_duration_text);
        retakeButton = root.findViewById(R.id.kyc_ml_retake_button);
        doneButton = root.findViewById(R.id.kyc_ml_done_button);
    }

    public static TorvenorPreviewVideoBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.kyc_ml_preview_video, parent, attachToParent);
        // When attached, inflate returns the parent, so the new root is taken as the parent's last
        // child; that needs a non-null parent, and the root must be a RelativeLayout or the cast
        // throws.
        return new TorvenorPreviewVideoBinding((RelativeLayout) (attachToParent ? parent.getChildAt(parent.getChildCount() - 1) : view));
    }

    public RelativeLayout getRoot() {
        return root;
    }
}
