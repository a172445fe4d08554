/*
 * Gives the video recording screen its views as fields. inflate builds the kyc_ml_fragment_video
 * layout and chooses its RelativeLayout root, and the private constructor resolves each view by id
 * against that root once. The fragment then reads the fields directly and shows getRoot. The
 * fields cover the camera preview and overlay, the title and OTP block, the instruction and
 * restart hints, and the recording timer with its buttons.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.camera.view.PreviewView;

import com.lansaro.android.R;
import com.torvenor.kyc_ml.visionProcessor.utils.TorvenorGraphicOverlay;

/** The views of the video screen (kyc_ml_fragment_video). */
public final class VideoFragmentBinding {
    private final RelativeLayout root;
    public final PreviewView previewView;
    public final TorvenorGraphicOverlay mlCameraGraphicOverlay;
    public final LinearLayout faceSearchLayout;
    public final TextView titleTextView;
    public final TextView subTitleTextView;
    public final LinearLayout otpLayout;
    public final TextView otpHeaderText;
    public final TextView otpText;
    public final TextView descriptionText;
    public final TextView instructionText;
    public final TextView expandedInstructionText;
    public final ImageView torvenorInstructionImgDown;
    public final ImageView torvenorInstructionImgUp;
    public final LinearLayout restartHintLayout;
    public final TextView restartHintText;
    public final LinearLayout recordingLayout;
    public final Chronometer recordingChronometer;
    public final TextView durationText;
    public final Button recordButton;
    public final Button restartButton;

    /**
     * A lookup that finds no view leaves its field null, because findViewById returns null for a
     * missing id. A view of the wrong type at an id fails here with a ClassCastException.
     */
    private VideoFragmentBinding(RelativeLayout root) {
        this.root = root;
        previewView = root.findViewById(R.id.kyc_ml_video_preview_view);
        mlCameraGraphicOverlay = root.findViewById(R.id.kyc_ml_video_graphic_overlay);
        faceSearchLayout = root.findViewById(R.id.kyc_ml_face_search_layout);
        titleTextView = root.findViewById(R.id.kyc_ml_video_title);
        subTitleTextView = root.findViewById(R.id.kyc_ml_video_subtitle);
        otpLayout = root.findViewById(R.id.kyc_ml_video_otp_layout);
        otpHeaderText = root.findViewById(R.id.kyc_ml_otp_header_text);
        otpText = root.findViewById(R.id.kyc_ml_video_otp_text);
        descriptionText = root.findViewById(R.id.kyc_ml_description_text);
        instructionText = root.findViewById(R.id.kyc_ml_instruction_text);
        expandedInstructionText = root.findViewById(R.id.kyc_ml_expanded_instruction_text);
        torvenorInstructionImgDown = root.findViewById(R.id.kyc_ml_instruction_img_down);
        torvenorInstructionImgUp = root.findViewById(R.id.kyc_ml_instruction_img_up);
        restartHintLayout = root.findViewById(R.id.kyc_ml_restart_hint_layout);
        restartHintText = root.findViewById(R.id.kyc_ml_restart_hint_text);
        recordingLayout = root.findViewById(R.id.kyc_ml_recording_layout);
        recordingChronometer = root.findViewById(R.id.kyc_ml_recording_chronometer);
        durationText = root.findViewById(R.id.kyc_ml_video_duration_text);
        recordButton = root.findViewById(R.id.kyc_ml_record_button);
        restartButton = root.findViewById(R.id.kyc_ml_restart_button);
    }

    public static VideoFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.kyc_ml_fragment_video, parent, attachToParent);
        // When attached, inflate returns the parent, so the root is the parent's last child, the
        // view just appended; otherwise it is the returned view. Either way the layout's top
        // element must be a RelativeLayout, and attaching needs a non-null parent.
        return new VideoFragmentBinding((RelativeLayout) (attachToParent ? parent.getChildAt(parent.getChildCount() - 1) : view));
    }

    /**
     * Returns the same root that every field was looked up in.
     */
    public RelativeLayout getRoot() {
        return root;
    }
}
