package resources;

import com.lansaro.android.R;

/** Layouts of the CVL eSign screens. */
public final class LayoutRes {
    public static final int activity_esign = R.layout.activity_esign;
    public static final int activity_web_view = R.layout.activity_web_view;
}
