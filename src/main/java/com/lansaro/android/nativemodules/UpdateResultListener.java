/*
 * Handles the activity result of the Play update flow that InAppUpdate starts with
 * UPDATE_REQUEST_CODE. It reaches back into that module through its package-private accessors.
 * Cancelling stops install state tracking and reports to JS. Success reports that the user started
 * the download. A failure reports to JS, then fetches fresh update info and restarts the flow with
 * the stored force flag.
 */
package com.lansaro.android.nativemodules;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.BaseActivityEventListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.install.model.ActivityResult;

class UpdateResultListener extends BaseActivityEventListener {

    final InAppUpdate inAppUpdate;

    UpdateResultListener(InAppUpdate instance) {
        inAppUpdate = instance;
    }

    /**
     * Restarts the flow with the same force setting that was used for the failed attempt.
     */
    private void handleUpdateResult(AppUpdateInfo appUpdateInfo){
        inAppUpdate.startUpdateFlow(inAppUpdate.isForceUpdate(), appUpdateInfo);
    }

    @Override
    public void onActivityResult(
            Activity activity,
            int requestCode,
            int resultCode,
            Intent data) {

        // Results for other requests in the activity pass through untouched.
        if(requestCode != InAppUpdate.UPDATE_REQUEST_CODE) return;

        if (resultCode == Activity.RESULT_CANCELED) {
            // Stops flexible-update state callbacks on the current manager, since the user
            // declined.
            inAppUpdate.getAppUpdateManager().unregisterListener(inAppUpdate);
            inAppUpdate.emitEventToJS("UPDATE_CANCELLED", true);
            inAppUpdate.trackUpdateError("InAppUpdate - Cancelled");
        } else if (resultCode == Activity.RESULT_OK) {
            inAppUpdate.emitEventToJS("ON_CLICK_DOWNLOAD", true);
        } else if (resultCode == ActivityResult.RESULT_IN_APP_UPDATE_FAILED) {
            Log.d("IN-APP-UPDATE", "Update flow failed! Result code: " + resultCode);
            inAppUpdate.emitEventToJS("UPDATE_FAILED", true);
            // After failing, the flow is retried as soon as new update info arrives. Result codes
            // other than these three are ignored.
            inAppUpdate.getAppUpdateManager().getAppUpdateInfo().addOnSuccessListener(this::handleUpdateResult);
            inAppUpdate.trackUpdateError("InAppUpdate - Update Failed");
        }
    }
}
