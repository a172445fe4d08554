/*
 * Holds three ML camera view ids from R as int constants; the private constructor blocks
 * instances.
 */
package kycmlres;

import com.lansaro.android.R;

/** The ML camera module's view ids. */
public final class ViewIds {
    public static final int fragmentContainer = R.id.kyc_ml_fragment_container;
    public static final int imgLookRight = R.id.kyc_ml_img_look_right;
    public static final int imgLookLeft = R.id.kyc_ml_img_look_left;

    private ViewIds() {
    }
}
