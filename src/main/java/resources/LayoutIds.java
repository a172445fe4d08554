package resources;

import com.lansaro.android.R;

/** Layouts of the eSign mandate screen. */
public final class LayoutIds {
    public static final int activityEsignMandate = R.layout.activity_esign_mandate;
}
