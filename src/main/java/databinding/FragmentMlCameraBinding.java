/*
 * Holds the views of the photo capture screen. Each view is found by id once, when the binding is
 * built, so callers reach views as fields instead of repeating lookups. inflate creates the layout
 * and picks its RelativeLayout root, then hands that root to the private constructor, which
 * resolves every field against it. getRoot returns the same root for the fragment to show.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.camera.view.PreviewView;

import com.lansaro.android.R;
import com.torvenor.kyc_ml.visionProcessor.utils.TorvenorGraphicOverlay;

/** The views of the photo screen (kyc_ml_fragment_camera). */
public final class FragmentMlCameraBinding {
    /**
     * This is either the inflated view itself or, when attached, the view that inflate appended to
     * the parent. The layout's top element must be a RelativeLayout, or the cast in inflate
     * throws.
     */
    private final RelativeLayout root;
    public final PreviewView previewView;
    public final TorvenorGraphicOverlay torvenorGraphicOverlay;
    public final ImageButton btnBack;
    public final TextView txtTitle;
    public final LinearLayout subtitleLayout;
    public final TextView txtSubtitle;
    public final TextView txtSubtitleTwo;
    public final LinearLayout gestureLayout;
    public final ImageView imgLookLeft;
    public final ImageView imgLookRight;
    public final TextView lookLeftHint;
    public final TextView torvenorTxtMessage;
    public final LinearLayout instructionLayout;
    public final TextView txtCaptureInstruction;
    public final Button btnCapture;
    public final LinearLayout reviewLayout;
    public final Button btnRetry;
    public final Button btnProceed;

    /**
     * Every field is looked up in this root only. findViewById returns null for an id the layout
     * lacks, so such a field ends up null rather than failing here.
     */
    private FragmentMlCameraBinding(RelativeLayout root) {
        this.root = root;
        previewView = root.findViewById(R.id.kyc_ml_preview_view);
        torvenorGraphicOverlay = root.findViewById(R.id.kyc_ml_graphic_overlay);
        btnBack = root.findViewById(R.id.kyc_ml_btn_back);
        txtTitle = root.findViewById(R.id.kyc_ml_txt_title);
        subtitleLayout = root.findViewById(R.id.kyc_ml_subtitle_layout);
        txtSubtitle = root.findViewById(R.id.kyc_ml_txt_subtitle);
        txtSubtitleTwo = root.findViewById(R.id.kyc_ml_txt_subtitle_two);
        gestureLayout = root.findViewById(R.id.kyc_ml_gesture_layout);
        imgLookLeft = root.findViewById(R.id.kyc_ml_img_look_left);
        imgLookRight = root.findViewById(R.id.kyc_ml_img_look_right);
        lookLeftHint = root.findViewById(R.id.kyc_ml_look_left_hint);
        torvenorTxtMessage = root.findViewById(R.id.kyc_ml_txt_message);
        instructionLayout = root.findViewById(R.id.kyc_ml_instruction_layout);
        txtCaptureInstruction = root.findViewById(R.id.kyc_ml_txt_capture_instruction);
        btnCapture = root.findViewById(R.id.kyc_ml_btn_capture);
        reviewLayout = root.findViewById(R.id.kyc_ml_review_layout);
        btnRetry = root.findViewById(R.id.kyc_ml_btn_retry);
        btnProceed = root.findViewById(R.id.kyc_ml_btn_proceed);
    }

    public static FragmentMlCameraBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.kyc_ml_fragment_camera, parent, attachToParent);
        // With attachToParent true, LayoutInflater returns the parent instead of the new view. The
        // new root is therefore taken as the parent's last child, the one just added, and that
        // branch needs a non-null parent.
        return new FragmentMlCameraBinding((RelativeLayout) (attachToParent ? parent.getChildAt(parent.getChildCount() - 1) : view));
    }

    public RelativeLayout getRoot() {
        return root;
    }
}
