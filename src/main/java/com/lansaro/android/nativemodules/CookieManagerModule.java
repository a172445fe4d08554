/*
 * A React Native module, "CookieManagerModule", that clears all WebView cookies on request from
 * JS; canOverrideExistingModule returning true lets it replace another registered module of the
 * same name. clearAll turns cookie acceptance on, removes every cookie, resolves the promise from
 * the removal callback and then flushes the cookie store.
 */
package com.lansaro.android.nativemodules;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class CookieManagerModule extends ReactContextBaseJavaModule {

    @Override
    public boolean canOverrideExistingModule() {
        return true;
    }

    public CookieManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "CookieManagerModule";
    }


    @ReactMethod
    public void clearAll(Boolean value, Promise promise) {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // removeAllCookies runs asynchronously and reports whether any cookies were removed,
            // so the promise may resolve after clearAll has returned.
            cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                public void resolveCookieResult(Boolean result) {
                    promise.resolve(result);
                }

                @Override
                public void onReceiveValue(Boolean value) {
                   resolveCookieResult(value);
                }
            });
            // Writes the cookie store's in-memory state to persistent storage.
            cookieManager.flush();
        } catch (Exception e) {
            promise.reject(e);
        }
    }

}
