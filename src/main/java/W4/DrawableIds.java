package W4;

import com.lansaro.android.R;

/** The play and pause icons of the native camera's video preview (the same art as the ML camera's). */
public final class DrawableIds {
    public static final int PLAY = R.drawable.kyc_ml_play;
    public static final int PAUSE = R.drawable.kyc_ml_pause;

    private DrawableIds() {
    }
}
