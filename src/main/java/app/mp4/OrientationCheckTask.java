package app.mp4;

import android.app.Activity;

import java.util.TimerTask;

import app.config.SessionConfig;
import app.core.CoreComponent;
import app.util.ContextUtil;

/**
 * Task that checks the orientation of the current activity
 */
public final class OrientationCheckTask extends TimerTask {
    public final SessionManager owner;

    /**
     * Device Orientation Check Task
     *
     * @param owner Session manager notified of orientation changes
     */
    public OrientationCheckTask(final SessionManager owner) {
        this.owner = owner;
    }

    /**
     * Check Device Position
     */
    @Override
    public void run() {
        // Exceptions are printed and swallowed, because an uncaught exception in a TimerTask would
        // cancel the whole Timer.
        try {
            Activity activity = (Activity) ContextUtil.getCurrentContext();
            // When paused or with no current activity, this tick is skipped and the stored
            // orientation is left unchanged.
            if (SdkState.paused) {
                return;
            }
            if (activity == null) {
                return;
            }
            int orientation = activity.getResources().getConfiguration().orientation;
            SessionConfig sdkConfiguration = CoreComponent.get().getSessionConfig();
            // Notify the session if the orientation has changed.
            if (sdkConfiguration.getOrientation() != orientation && !sdkConfiguration.isOrientationLocked()) {
                // The orientation is stored before the event, so later ticks do not report the
                // same change again.
                sdkConfiguration.setOrientation(orientation);
                owner.eventHandler.handleEvent(10, 0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
