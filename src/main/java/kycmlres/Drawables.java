/*
 * Holds the ML camera's play and pause drawable ids as constants; the private constructor blocks
 * instances.
 */
package kycmlres;

import com.lansaro.android.R;

/** The ML camera module's drawables. */
public final class Drawables {
    public static final int playIcon = R.drawable.kyc_ml_play;
    public static final int pauseIcon = R.drawable.kyc_ml_pause;

    private Drawables() {
    }
}
