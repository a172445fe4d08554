/*
 * Turns system memory pressure into a "memoryWarning" JS event with no payload. A
 * ComponentCallbacks2 is registered on the app context in the constructor and removed in
 * invalidate. The event is sent on onLowMemory and on the running-critical trim level, or on
 * demand through simulateMemoryWarning.
 */
package com.lansaro.android.nativemodules;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class MemoryMonitor extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;
    /**
     * Kept so that invalidate can unregister the same instance that was registered.
     */
    private ComponentCallbacks2 memoryCallbacks;

    public MemoryMonitor(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;

        // Attach a callback for low memory alerts
        reactContext.registerComponentCallbacks(memoryCallbacks = new ComponentCallbacks2() {
            @Override
            public void onConfigurationChanged(@NonNull Configuration newConfig) {
                // Not required
            }

            @Override
            public void onLowMemory() {
                sendMemoryWarningToJS();
            }

            @Override
            public void onTrimMemory(int level) {
                // Milder trim levels are ignored; only TRIM_MEMORY_RUNNING_CRITICAL produces a
                // warning.
                if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
                    sendMemoryWarningToJS();
                }
            }
        });
    }

    /**
     * Unregisters the callback when the module is torn down, so the application does not keep it.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        reactContext.unregisterComponentCallbacks(memoryCallbacks);
    }

    private void sendMemoryWarningToJS() {
        // With no active JS instance the warning is dropped.
        if (reactContext != null && reactContext.hasActiveCatalystInstance()) {
            try {
                reactContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("memoryWarning", null);
            } catch (Exception e) {  }
        }
    }

    @NonNull
    @Override
    public String getName() {
        return "MemoryMonitor";
    }

    /**
     * Lets JS trigger the same event path without real memory pressure.
     */
    @ReactMethod
    public void simulateMemoryWarning() {
        sendMemoryWarningToJS();
    }
}
