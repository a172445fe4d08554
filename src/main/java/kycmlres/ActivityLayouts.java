package kycmlres;

import com.lansaro.android.R;

/** The ML camera module's activity layouts. */
public final class ActivityLayouts {
    public static final int mlCameraActivity = R.layout.kyc_ml_activity;

    private ActivityLayouts() {
    }
}
