/*
 * Gives JavaScript a device profile. get collects a DeviceInfo for the app context and passes each
 * value as a string under a fixed key to the callback. Collection runs synchronously inside the
 * bridge call. The module is registered as "Fingerprint" and may replace another module with that
 * name.
 */
package com.lansaro.android.nativemodules;

import device.DeviceInfoCollector;
import device.DeviceInfo;

import android.content.Context;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeMap;

public class Fingerprint extends ReactContextBaseJavaModule {
    private Context context;

    public Fingerprint(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    @ReactMethod
    public void get(Callback callback) {
        WritableNativeMap params = new WritableNativeMap();
        // collect runs on the calling thread, so its cost delays the callback. Each key below
        // takes one getter's value unchanged.
        DeviceInfo deviceInfo = DeviceInfoCollector.collect(context);
        params.putString("SIMPL-DEVICE-MODEL", deviceInfo.getModel());
        params.putString("SIMPL-DEVICE-MANUFACTURER", deviceInfo.getManufacturer());
        params.putString("SIMPL-isR", deviceInfo.getRooted());
        params.putString("SIMPL-BAT", deviceInfo.getBatteryLevel());
        params.putString("SIMPL-CaR", deviceInfo.getRoaming());
        params.putString("SIMPL-CaN", deviceInfo.getNetworkOperator());
        params.putString("SIMPL-SeN", deviceInfo.getSerial());
        params.putString("SIMPL-Up", deviceInfo.getUptime());
        params.putString("SIMPL-Amem", deviceInfo.getMemory());
        params.putString("SIMPL-AndId", deviceInfo.getAndroidId());
        params.putString("SIMPL-PAV", deviceInfo.getAppVersion());
        params.putString("SIMPL-Ltln", deviceInfo.getLocation());
        params.putString("SIMPL-isMock", deviceInfo.getMockLocation());
        params.putString("SIMPL-AdID", deviceInfo.getAdvertisingId());
        params.putString("SIMPL-IPA", deviceInfo.getIp());
        callback.invoke(params);
    }

    @Override
    public String getName() {
        return "Fingerprint";
    }

    @Override
    public boolean canOverrideExistingModule() {
        // Returning true lets this module replace a native module already registered under the
        // same name instead of failing registration.
        return true;
    }
}
