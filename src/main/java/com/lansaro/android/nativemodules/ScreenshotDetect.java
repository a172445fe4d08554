/*
 * Reports probable screenshots to JS by watching the external MediaStore images collection. It
 * does so with a ContentObserver that runs on the main looper. Any change whose URI differs from
 * the previous one and contains "media" emits "ScreenshotTaken" with no payload, so any new image,
 * not only a screenshot, can trigger it. Observing starts in the constructor and can be stopped
 * and restarted from JS. It also ends in invalidate.
 */
package com.lansaro.android.nativemodules;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ScreenshotDetect extends ReactContextBaseJavaModule {

    private static final String EVENT_SCREENSHOT_DETECTED = "ScreenshotTaken";
    private final ReactApplicationContext reactContext;
    private ContentObserver screenshotObserver = null;
    /**
     * Suppresses repeated notifications for the same URI, though only consecutive repeats. The
     * sequence A, A, B yields two events.
     */
    private String lastUri = "";

    public ScreenshotDetect(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        startScreenshotObserver();
    }

    @NonNull
    @Override
    public String getName() {
        return "ScreenshotDetect";
    }

    private void sendEvent(String eventName) {
        if (reactContext != null && reactContext.hasActiveCatalystInstance()) {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, null);
        }
    }

    private void startScreenshotObserver() {
        // Makes starting idempotent, so a second start does not register a second observer.
        if (screenshotObserver != null) return;
        // Binding the handler to the main looper makes onChange, and the update of lastUri, run on
        // the main thread.
        Handler handler = new Handler(Looper.getMainLooper());

        screenshotObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange, @Nullable Uri uri) {
                super.onChange(selfChange, uri);
                if (uri != null && !lastUri.equals(uri.toString())) {
                    lastUri = uri.toString();
                    if (lastUri.contains("media")) sendEvent(EVENT_SCREENSHOT_DETECTED);
                }
            }
        };
        // Passing true also reports changes to individual item URIs below the collection URI.
        reactContext.getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, screenshotObserver);
    }
    @Override
    public void invalidate() {
        super.invalidate();
        stopListening();
    }

    @ReactMethod
    public void startListening() {
        startScreenshotObserver();
    }

    @ReactMethod
    public void stopListening() {
        // The field is set to null after unregistering so that startListening can register a new
        // observer.
        if (reactContext != null && screenshotObserver != null) {
            reactContext.getContentResolver().unregisterContentObserver(screenshotObserver);
            screenshotObserver = null;
        }
    }
}
