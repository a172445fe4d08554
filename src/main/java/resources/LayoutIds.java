package resources;

import com.lansaro.android.R;

/** Layouts of the eSign mandate screen and of the UPI mandate's status. */
public final class LayoutIds {
    public static final int activityEsignMandate = R.layout.activity_esign_mandate;
    public static final int TORVENOR_STATUS_LAYOUT = R.layout.torvenor_status_layout;
}
