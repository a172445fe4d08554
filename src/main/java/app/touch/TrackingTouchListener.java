/*
 * Records each touch as a TouchTarget in TouchTracker's shared list, along with a flag set from
 * the event type and the view's ancestry. It forwards the touch to the wrapped listener only when
 * the call came through View's own dispatch. Every failure is swallowed, and the touch is then
 * reported as unhandled.
 */
package app.touch;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import tracking.TouchTarget;

import java.util.ArrayList;

class TrackingTouchListener implements View.OnTouchListener {
    public final View.OnTouchListener delegate;
    public int trackingId;

    public TrackingTouchListener(View.OnTouchListener delegate, int trackingId) {
        this.delegate = delegate;
        this.trackingId = trackingId;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        try {
            if (TouchTracker.shouldResetTargets()) {
                TouchTracker.setTargets(new ArrayList());
            }
            boolean isAccurate = true;
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                isAccurate = true;
            } else if (!(v instanceof ViewGroup)) {
                isAccurate = false;
            } else {
                // Counts the View ancestors up the parent chain. A ViewGroup is accurate only with
                // exactly one, for example a container whose parent is a View that sits directly
                // under a non-View root.
                int count = 0;
                ViewParent parent = v.getParent();
                while (parent instanceof View) {
                    parent = ((View) parent).getParent();
                    count++;
                }
                isAccurate = (count == 1);
            }
            TouchTracker.setAccurate(isAccurate);
            TouchTarget target = new TouchTarget(v, new Rect());
            target.setTrackingId(trackingId);
            TouchTracker.getTargets().add(target);
            if (delegate != null) {
                // Only forward when the touch was dispatched by View itself
                String callerClass = Thread.currentThread().getStackTrace()[3].getClassName();
                // The class at stack frame 3 must be View itself. Otherwise the delegate is
                // skipped and false is returned.
                if (callerClass.equals(View.class.getName())) {
                    return delegate.onTouch(v, event);
                }
            }
        } catch (Exception ignored) {
        }
        // This is also the result after any exception, a skipped delegate or a null delegate.
        return false;
    }

}
