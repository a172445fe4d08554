package resources;

import com.lansaro.android.R;

/** View ids of the CVL eSign screens. */
public final class IdRes {
    public static final int web_view = R.id.web_view;
}
