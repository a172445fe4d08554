/*
 * Constants for the native camera layouts; the class cannot be instantiated.
 */
package res;

import com.lansaro.android.R;

/** The native camera module's layouts. */
public final class LayoutIds {
    public static final int nativeCameraActivity = R.layout.native_camera_activity;
    public static final int native_camera_workflow = R.layout.native_camera_workflow;

    private LayoutIds() {
    }
}
