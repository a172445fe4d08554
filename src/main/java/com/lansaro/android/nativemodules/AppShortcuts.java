/*
 * A React Native module, "AppShortcuts", that lets JS manage launcher dynamic shortcuts and learn
 * which shortcut opened the app. Each shortcut's intent relaunches the current activity class with
 * an "id" extra. The id reaches JS through handleShortcutAction, which reads the activity's
 * intent, or through the activity event listener, which emits an "AppShortcuts" event when a new
 * intent carrying "id" arrives. MainActivity's onNewIntent puts a CleverTap link's host into the
 * same extra and resets the activity intent, so both paths see it. Every method returns early
 * below API 25 (N_MR1).
 */
package com.lansaro.android.nativemodules;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Arrays;
import java.util.List;

@TargetApi(Build.VERSION_CODES.N_MR1)
public class AppShortcuts extends ReactContextBaseJavaModule {

    /**
     * The keys that addShortcut reads from the map JS passes in.
     */
    private final String ID_KEY = "id";
    private final String SHORT_LABEL_KEY = "shortLabel";
    private final String LONG_LABEL_KEY = "longLabel";
    private final String ICON_NAME_KEY = "iconName";

    /**
     * Added as a listener in the constructor. When the host activity receives a new intent with an
     * "id" extra, it emits {shortcutId, src: "app_shortcut"} to JS.
     */
    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onNewIntent(Intent intent) {
            super.onNewIntent(intent);

            if (intent != null && intent.hasExtra("id")) {
                Bundle extras = intent.getExtras();
                String id = extras.getString("id");

                WritableMap params = Arguments.createMap();
                params.putString("shortcutId", id);
                params.putString("src", "app_shortcut");
                reactContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("AppShortcuts", params);
            }
        }
    };

    private final ReactApplicationContext reactContext;

    public AppShortcuts(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        reactContext.addActivityEventListener(mActivityEventListener);
    }

    @Override
    public String getName() {
        return "AppShortcuts";
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    @ReactMethod
    public void addShortcut(ReadableMap shortcut) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }

        if (shortcutExists(shortcut.getString(ID_KEY))) {
            return;
        }

        Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }

        // Points at the current activity's class so that tapping the shortcut reopens it with the
        // "id" extra set.
        Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        intent.putExtra("id", shortcut.getString(ID_KEY));
        intent.setAction(Intent.ACTION_VIEW);

        String iconName = shortcut.getString(ICON_NAME_KEY);
        Context context = reactContext.getApplicationContext();
        // getIdentifier looks up a drawable by name in this package and returns 0 when none has
        // that name.
        int iconResId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());

        ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(activity, shortcut.getString(ID_KEY))
                .setShortLabel(shortcut.getString(SHORT_LABEL_KEY))
                .setLongLabel(shortcut.getString(LONG_LABEL_KEY))
                .setIcon(Icon.createWithResource(reactContext.getApplicationContext(), iconResId))
                .setIntent(intent)
                .build();

        ShortcutManager shortcutManager = getReactApplicationContext().getSystemService(ShortcutManager.class);
        // addDynamicShortcuts adds this one next to the shortcuts already published.
        if (shortcutManager != null) shortcutManager.addDynamicShortcuts(Arrays.asList(shortcutInfo));
    }

    @ReactMethod
    public void removeShortcut(String shortcutId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }

        if (getReactApplicationContext() != null) {
            ShortcutManager shortcutManager = getReactApplicationContext().getSystemService(ShortcutManager.class);
            if (shortcutManager != null) shortcutManager.removeDynamicShortcuts(Arrays.asList(shortcutId));
        }
    }

    @ReactMethod
    public void removeAll() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }

        if (getReactApplicationContext() != null) {
            ShortcutManager shortcutManager = getReactApplicationContext().getSystemService(ShortcutManager.class);
            if (shortcutManager != null) shortcutManager.removeAllDynamicShortcuts();
        }
    }

    /**
     * Passes the "id" extra of the current activity's intent to the callback, which may be null
     * when no shortcut launched the app, or "" when there is no activity. Below API 25 the
     * callback is never invoked.
     */
    @ReactMethod
    public void handleShortcutAction(Callback cb) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }

        Activity activity = reactContext.getCurrentActivity();

        if (activity != null) {
            Intent intent = activity.getIntent();
            String id = intent.getStringExtra("id");
            cb.invoke(id);
        } else {
            cb.invoke("");
        }
    }

    /**
     * Scans the dynamic shortcuts for a matching id. Returns false below API 25 or when no
     * ShortcutManager is available.
     */
    private boolean shortcutExists(String shortcutId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return false;
        }

        if (getReactApplicationContext() != null) {
            ShortcutManager shortcutManager = getReactApplicationContext().getSystemService(ShortcutManager.class);

            if (shortcutManager != null) {
                List<ShortcutInfo> dynamicShortcuts = shortcutManager.getDynamicShortcuts();
                for (ShortcutInfo shortcut : dynamicShortcuts) {
                    if (shortcut.getId().equals(shortcutId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


}
