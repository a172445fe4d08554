package kycmlres;

import com.lansaro.android.R;

/** The ML camera module's fragment layouts. */
public final class LayoutIds {
    public static final int torvenorVideoFragment = R.layout.kyc_ml_fragment_video;

    private LayoutIds() {
    }
}
