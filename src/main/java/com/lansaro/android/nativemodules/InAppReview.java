/*
 * Exposes one JS-callable method that asks Google Play to show its in-app review dialog and
 * reports a single boolean back to JS. The callback is kept in a field so that the nested
 * completion and failure listeners of the two chained Play tasks can all report through
 * invokeCallback. The first of them to report gets through, and the rest are dropped. The chain
 * first requests review info and then launches the review flow on the current activity.
 */
package com.lansaro.android.nativemodules;

import android.app.Activity;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class InAppReview extends ReactContextBaseJavaModule {

    private ReactContext mContext = null;

    /**
     * Holds the JS callback between requestAppReview and the first task listener that reports;
     * invokeCallback resets it to null.
     */
    private Callback pendingCallback;

    public InAppReview(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    @Override
    public String getName() {
        return "InAppReview";
    }

    private boolean isGooglePlayServicesAvailable() {
        final int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
        return result == ConnectionResult.SUCCESS;
    }

    /**
     * React Native callbacks may be invoked only once. Clearing the field after the first call
     * turns every later call into a no-op, and several listeners per task can reach this method.
     */
    private void invokeCallback(boolean success) {
        if (pendingCallback != null) {
            pendingCallback.invoke(success);
            pendingCallback = null;
        }
    }

    @ReactMethod
    public void requestAppReview(Callback callback) {
        pendingCallback = callback;
        // Without a context or with Google Play Services unavailable, JS gets false at once and no
        // Play task is started.
        if (mContext == null || !isGooglePlayServicesAvailable()) {
            callback.invoke(Boolean.FALSE);
            return;
        }
        final ReviewManager manager = ReviewManagerFactory.create(mContext);
        final Task<ReviewInfo> reviewInfoTask = manager.requestReviewFlow();
        reviewInfoTask.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                Activity activity = getCurrentActivity();
                if (activity == null) {
                    invokeCallback(false);
                    return;
                }
                final Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                // Both listeners are attached to the same task, so on failure each of them calls
                // invokeCallback. The null check there lets only the first through.
                flow.addOnCompleteListener(result -> invokeCallback(flow.isSuccessful()));
                flow.addOnFailureListener(e -> invokeCallback(false));
            } else {
                invokeCallback(false);
            }
        });
        reviewInfoTask.addOnFailureListener(e -> invokeCallback(false));
    }
}
