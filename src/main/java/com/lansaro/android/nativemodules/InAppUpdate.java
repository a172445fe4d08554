/*
 * Checks for and runs Google Play in-app updates for a React Native app, reporting to JS through
 * callbacks and device events. The check reports availability in a map and either shows an install
 * snackbar for a downloaded update or resumes a developer-triggered update. A launch starts an
 * IMMEDIATE flow when the update is forced, and otherwise a FLEXIBLE flow whose download progress
 * arrives in onStateUpdate. The AppUpdateManager field is shared by all these paths and by
 * UpdateResultListener, which handles the activity result of the flow. If no activity is present
 * when the snackbar is due, it is deferred until the host activity resumes.
 */
package com.lansaro.android.nativemodules;

import android.annotation.SuppressLint;
import android.content.IntentSender;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import analytics.Analytics;
import theme.Colors;

import java.util.HashMap;
import java.util.Map;

public class InAppUpdate extends ReactContextBaseJavaModule implements InstallStateUpdatedListener {
    /**
     * UpdateResultListener ignores activity results carrying any other request code.
     */
    public static final int UPDATE_REQUEST_CODE = 100;
    /**
     * Replaced with a new instance on every check or launch call. The snackbar action, the state
     * listener registration and UpdateResultListener all use whichever instance was created last.
     */
    private AppUpdateManager mAppUpdateManager;
    private ReactContext mContext = null;
    /**
     * Written only when a launch succeeds in getting update info, and false until then. A flow
     * resumed by the check, or retried after a failure, reuses the last launched type, or FLEXIBLE
     * if none.
     */
    private boolean isForceUpdate = false;
    /**
     * Set when the snackbar could not be shown for lack of an activity. It is cleared only by
     * tapping INSTALL, so while it stays true, every resume shows the snackbar again.
     */
    private boolean installUpdatePending = false;

    private final ActivityEventListener mActivityEventListener = new UpdateResultListener(this);

    private final LifecycleEventListener mLifecycleEventListener = new LifecycleEventListener() {

        @Override
        public void onHostResume() {
            if (installUpdatePending) {
                popupSnackbarForCompleteUpdate();
            }
        }

        @Override
        public void onHostPause() {
            // Not needed
        }

        @Override
        public void onHostDestroy() {
            // Not needed
        }

    };

    public InAppUpdate(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
        // Registered once for the module's lifetime, so flow results and resumes reach this
        // instance.
        reactContext.addActivityEventListener(mActivityEventListener);
        reactContext.addLifecycleEventListener(mLifecycleEventListener);
    }

    // Accessors used by UpdateResultListener
    boolean isForceUpdate() {
        return isForceUpdate;
    }

    AppUpdateManager getAppUpdateManager() {
        return mAppUpdateManager;
    }

    void emitEventToJS(String eventName, Boolean message) {
        emitToJS(eventName, message);
    }

    void startUpdateFlow(boolean isForceUpdate, AppUpdateInfo appUpdateInfo) {
        startInAppUpdateFlow(isForceUpdate, appUpdateInfo);
    }

    void trackUpdateError(String entity) {
        trackError(entity);
    }

    private void emitToJS(String eventName, Boolean message) {
        ReactContext context = getReactApplicationContext();
        // Without an active JS instance the event is dropped rather than queued.
        if (context == null || !context.hasActiveCatalystInstance()) {
            return;
        }
        try {
            getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, message);
        } catch (Exception unableToEmitEventToJS) {
            trackError("Unable to Emmit event to js");
        }
    }

    @NonNull
    @Override
    public String getName() {
        return "InAppUpdate";
    }

    @ReactMethod
    @SuppressLint("HardwareIds")
    public void checkInAppUpdateAvailable(final Callback callback) {
        // A fresh manager is created per check, so a later launch or install reuses this one until
        // it is replaced.
        mAppUpdateManager = AppUpdateManagerFactory.create(mContext.getApplicationContext());
        Task<AppUpdateInfo> appUpdateInfoTask = mAppUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            // For example, if an update is available but only the flexible type is allowed, JS
            // receives isUpdateAvailable true and isImmediateUpdateAllowed false.
            boolean isUpdateAvailable = (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE);
            boolean isImmediateUpdateAllowed = (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE));

            WritableMap result = Arguments.createMap();
            result.putBoolean("isUpdateAvailable", isUpdateAvailable);
            result.putBoolean("isImmediateUpdateAllowed", isImmediateUpdateAllowed);

            // A downloaded update takes precedence over the in-progress check, and
            // updateDownloaded is present only in this case.
            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                result.putBoolean("updateDownloaded", true);
                popupSnackbarForCompleteUpdate();
            } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                startInAppUpdateFlow(isForceUpdate, appUpdateInfo);
            }

            // On the success path the callback is invoked after the snackbar or resumed flow has
            // been started.
            callback.invoke(result);
        });

        // On failure only isUpdateAvailable is set, so JS must treat the other keys as optional.
        appUpdateInfoTask.addOnFailureListener(e -> {
            WritableMap result = Arguments.createMap();
            result.putBoolean("isUpdateAvailable", false);
            callback.invoke(result);
        });

    }

    @ReactMethod
    public void launchInAppUpdate(boolean isForceUpdate) {
        // A missing context is reported to JS with the same event as missing Play Services.
        if (mContext == null) {
            emitToJS("GOOGLE_PLAY_SERVICES_UNAVAILABLE", true);
            return;
        }

        mAppUpdateManager = AppUpdateManagerFactory.create(mContext.getApplicationContext());
        if (mAppUpdateManager == null || !isGooglePlayServicesAvailable()) {
            emitToJS("GOOGLE_PLAY_SERVICES_UNAVAILABLE", true);
            return;
        }

        Task<AppUpdateInfo> appUpdateInfoTask = mAppUpdateManager.getAppUpdateInfo();

        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            // The flag is stored before starting, so later resumes and failure retries use the
            // same update type.
            this.isForceUpdate = isForceUpdate;
            startInAppUpdateFlow(isForceUpdate, appUpdateInfo);
        });
    }

    private boolean isGooglePlayServicesAvailable() {
        final int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
        return result == ConnectionResult.SUCCESS;
    }

    @Override
    public void onStateUpdate(InstallState state) {
        // This method receives states only while the module is registered as a listener, which
        // happens for flexible flows.
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            popupSnackbarForCompleteUpdate();
        } else if (state.installStatus() == InstallStatus.FAILED) {
            emitToJS("UPDATE_FAILED", true);
            trackError("InAppUpdate - Update Failed");
        }
    }

    private void popupSnackbarForCompleteUpdate() {
        // With no activity, showing is deferred to onHostResume through installUpdatePending.
        if (getCurrentActivity() == null) {
            installUpdatePending = true;
            return;
        }
        ViewGroup contentView = getCurrentActivity().findViewById(android.R.id.content);
        // LENGTH_INDEFINITE keeps the snackbar visible until it is dismissed or its action is
        // tapped.
        Snackbar snackbar = Snackbar.make(
                contentView,
                "An update has just been downloaded.",
                Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("INSTALL", view -> {
            // Asks the manager to install the downloaded update.
            mAppUpdateManager.completeUpdate();
            installUpdatePending = false;
        });
        snackbar.setActionTextColor(this.getReactApplicationContext().getResources().getColor(Colors.snackbarAction));
        TextView messageView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        messageView.setTextColor(this.getReactApplicationContext().getResources().getColor(Colors.snackbarText));
        // While the snackbar is shown, the React root is lifted by the snackbar's height so it
        // does not cover app content. The margin goes back to 0 when the snackbar is dismissed.
        snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
            @Override
            public void onDismissed(Snackbar sb, int event) {
                handleDismissed(sb, event);
            }

            @Override
            public void onShown(Snackbar transientBottomBar) {
                handleShown(transientBottomBar);
            }

            public void handleDismissed(Snackbar transientBottomBar, int event) {
                super.onDismissed(transientBottomBar, event);
                toggleBottomMargin(contentView, transientBottomBar, false);
            }

            public void handleShown(Snackbar transientBottomBar) {
                super.onShown(transientBottomBar);
                toggleBottomMargin(contentView, transientBottomBar, true);
            }
        });
        snackbar.show();
    }


    private void startInAppUpdateFlow(boolean isForceUpdate, AppUpdateInfo appUpdateInfo) {
        // The flow needs an activity to start from; without one JS is told the update failed.
        if (getCurrentActivity() == null) {
            emitToJS("UPDATE_FAILED", true);
            return;
        }
        // Only flexible flows register for install state updates, so immediate flows never reach
        // onStateUpdate.
        if (!isForceUpdate) {
            mAppUpdateManager.registerListener(this);
        }
        try {
            mAppUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    isForceUpdate ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE,
                    getCurrentActivity(),
                    UPDATE_REQUEST_CODE);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only acts when the first child of the content view is a ReactRootView. For example, a
     * snackbar 144 px high sets bottomMargin to 144 while shown and to 0 after dismissal.
     */
    private void toggleBottomMargin(ViewGroup screenContent, Snackbar transientBottomBar, boolean shouldShow) {
        if (screenContent.getChildCount() > 0) {
            View topMostLayout = screenContent.getChildAt(0);
            if (topMostLayout instanceof ReactRootView && transientBottomBar != null) {
                ((FrameLayout.LayoutParams) topMostLayout.getLayoutParams()).bottomMargin = shouldShow ? transientBottomBar.getView().getHeight() : 0;
                // Changing the margin field alone does not request a new layout, so the params are
                // applied again.
                topMostLayout.setLayoutParams(topMostLayout.getLayoutParams());
            }
        }
    }

    /**
     * Each error goes to analytics as an "Error" event tagged with this flow and the given entity.
     */
    private void trackError(String entity) {
        Map<String, String> map = new HashMap<>();
        map.put("flow", "InappUpdate");
        map.put("entity", entity);
        Analytics.logEvent("Error", map);
    }

}
