/*
 * Supplies React Native with the app's native modules. React Native calls createNativeModules with
 * the application context, and each module is built with that same context, in the order added.
 * createViewManagers adds no custom views.
 */
package bridge;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.lansaro.android.nativemodules.AppPermissions;
import com.lansaro.android.nativemodules.AppSafety;
import com.lansaro.android.nativemodules.AppShortcuts;
import com.lansaro.android.nativemodules.CookieManagerModule;
import com.lansaro.android.nativemodules.Delegate;
import com.lansaro.android.nativemodules.Fingerprint;
import com.lansaro.android.nativemodules.GoogleSignin;
import com.lansaro.android.nativemodules.InAppReview;
import com.lansaro.android.nativemodules.InAppUpdate;
import com.lansaro.android.nativemodules.MemoryMonitor;
import com.lansaro.android.nativemodules.ScreenshotDetect;
import com.lansaro.android.nativemodules.SimBinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's own native modules.
 */
public class AppPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // A new list and new module instances are made on each call, so no module object is shared
    // between calls.
    List<NativeModule> modules = new ArrayList<>();
    modules.add(new Delegate(reactContext));
    modules.add(new AppPermissions(reactContext));
    modules.add(new AppSafety(reactContext));
    modules.add(new AppShortcuts(reactContext));
    modules.add(new CookieManagerModule(reactContext));
    modules.add(new Fingerprint(reactContext));
    modules.add(new GoogleSignin(reactContext));
    modules.add(new InAppReview(reactContext));
    modules.add(new InAppUpdate(reactContext));
    modules.add(new MemoryMonitor(reactContext));
    modules.add(new ScreenshotDetect(reactContext));
    modules.add(new SimBinding(reactContext));
    return modules;
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // Collections.emptyList is immutable, so a caller cannot add view managers to the returned
    // list.
    return Collections.emptyList();
  }
}
