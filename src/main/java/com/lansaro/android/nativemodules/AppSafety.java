/*
 * A React Native module, "AppSafety", that tells JS whether the app looks compromised. isAppHacked
 * combines three checks: root detection by DeviceInfoReader, a package name that differs from
 * PACKAGE_NAME, and an installer missing from the store list JS passes in. It resolves with the
 * combined flag, the installer name and a "reason" map of the three results, and any exception
 * rejects the promise.
 */
package com.lansaro.android.nativemodules;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;

import device.DeviceInfoReader;

import java.util.ArrayList;

public class AppSafety extends ReactContextBaseJavaModule {
    private ReactApplicationContext reactContext;
    private static final String PACKAGE_NAME = "com.lansaro.android";

  public AppSafety(ReactApplicationContext reactContext) {
      super(reactContext);
      this.reactContext = reactContext;
  }

  @Override
  public String getName() {
      return "AppSafety";
  }

  @ReactMethod
  public void isAppHacked(ReadableArray storesList, Promise promise){
      try {
          DeviceInfoReader info = new DeviceInfoReader(getReactApplicationContext());
          boolean isRooted = info.isRooted();
          boolean isTampered = !reactContext.getPackageName().equals(PACKAGE_NAME);
          String installer = reactContext.getPackageManager().getInstallerPackageName(reactContext.getPackageName());
          // Starts true and becomes false only when some list entry equals the installer. An empty
          // list or a null installer leaves it true; stores ["com.android.vending"] with that same
          // installer gives false.
          boolean isNotFromStore = true;
          ArrayList<Object> stores = storesList.toArrayList();
          for(Object store : stores) {
              if(store.equals(installer))
                  isNotFromStore = false;
          }

          WritableMap result = Arguments.createMap();
          // Any one of the three checks being true makes isAppHacked true.
          result.putBoolean("isAppHacked", isRooted || isTampered || isNotFromStore);
          result.putString("installer", installer);
          WritableMap tamperReason = Arguments.createMap();
          tamperReason.putBoolean("isRooted", isRooted);
          tamperReason.putBoolean("isTampered", isTampered);
          tamperReason.putBoolean("isNotFromStore", isNotFromStore);
          result.putMap("reason", tamperReason);
          promise.resolve(result);
      }catch (Exception e){
          promise.reject(e);
      }
  }
}
