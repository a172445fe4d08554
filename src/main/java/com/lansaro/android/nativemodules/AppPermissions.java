/*
 * A React Native module, "AppPermissions", that gathers device data for JS. It reports bonded
 * Bluetooth devices together with the current Wi-Fi SSID and BSSID, the Google accounts on the
 * device, and a count of SMS messages newer than a given timestamp whose sender address is 8 or 9
 * characters long. Each bridge method resolves its promise with a map that holds a "success" flag,
 * and a failure resolves with success false instead of rejecting. The Bluetooth, account and SMS
 * reads each run on a new background thread, and the static helpers getCurrentSsid, isMIUI and
 * isValidAddress feed those methods.
 */
package com.lansaro.android.nativemodules;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Telephony;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPermissions extends ReactContextBaseJavaModule {
    /**
     * Supplies the system services, content resolver and package name used by the bridge methods.
     */
    private ReactApplicationContext reactContext;

    public AppPermissions(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "AppPermissions";
    }

    /**
     * Builds a JSON object with "ssId" and "bssId", each key added only when its value is
     * non-empty. The object stays empty for a null context, a missing ConnectivityManager or no
     * Wi-Fi connection.
     */
    public static JSONObject getCurrentSsid(@Nullable Context context) {

        JSONObject wifiState = new JSONObject();

        if (context == null) {
            return wifiState;
        }

        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            NetworkInfo networkInfo = connManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo.isConnected()) {
                final WifiManager wifiManager = (WifiManager) context
                        .getSystemService(Context.WIFI_SERVICE);
                final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                if (connectionInfo != null) {
                    try {
                        String ssid = connectionInfo.getSSID();
                        if (!TextUtils.isEmpty(ssid)) {
                            // A JSONException here is swallowed, so any key already put stays in
                            // the returned object.
                            wifiState.put("ssId", ssid);
                        }

                        String bssid = connectionInfo.getBSSID();
                        if (!TextUtils.isEmpty(bssid)) {
                            wifiState.put("bssId", bssid);
                        }

                    } catch (JSONException e) {
                    }
                }
            }
        }

        return wifiState;
    }

    /**
     * Returns true only for manufacturer "Xiaomi" when the system build.prop holds any one of
     * three MIUI property keys. Any IOException while reading the file gives false.
     */
    public static boolean isMIUI() {
        if (Build.MANUFACTURER.equals("Xiaomi")) {
            try {
                final Properties properties = new Properties();

                properties.load(
                        new FileInputStream(new File(Environment.getRootDirectory(), "build.prop")));

                return (
                        properties.getProperty("ro.miui.ui.version.code", null) != null
                                || properties.getProperty("ro.miui.ui.version.name", null) != null
                                || properties.getProperty("ro.miui.internal.storage", null) != null);
            } catch (IOException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Accepts only lengths 8 and 9. For example, "12345678" passes and a 10-character address
     * fails. A null address fails.
     */
    public static boolean isValidAddress(String address) {
        return address != null && address.length() >= 8 && address.length() < 10;
    }

    /**
     * Uses a new thread. On success the map carries "bluetoothDevicesList" and "wifiState" as JSON
     * text strings, not as nested maps. Any exception, such as no default adapter, resolves with
     * success false.
     */
    @ReactMethod
    public void getBluetoothDevicesList(final Promise promise) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    WritableMap result = Arguments.createMap();
                    Set<BluetoothDevice> bluetoothList = BluetoothAdapter.getDefaultAdapter()
                            .getBondedDevices();

                    JSONArray bluetoothListJSON = new JSONArray();
                    for (BluetoothDevice bluetoothDevice : bluetoothList) {
                        JSONObject bluetoothDeviceJSON = new JSONObject();
                        bluetoothDeviceJSON.put("deviceName", bluetoothDevice.getName());
                        bluetoothDeviceJSON.put("address", bluetoothDevice.getAddress());
                        bluetoothListJSON.put(bluetoothDeviceJSON);
                    }
                    result.putBoolean("success", true);
                    // String.valueOf on a JSONArray yields its JSON text, for example
                    // [{"deviceName":"X","address":"AA:BB:..."}], or "[]" when there are no bonded
                    // devices.
                    result.putString("bluetoothDevicesList", String.valueOf(bluetoothListJSON));
                    result.putString("wifiState", String.valueOf(getCurrentSsid(reactContext)));
                    promise.resolve(result);

                } catch (Exception e) {
                    WritableMap result = Arguments.createMap();
                    result.putBoolean("success", false);
                    promise.resolve(result);
                }
            }
        }).start();
    }

    /**
     * Lists only accounts of type "com.google", each as a name and type map. With no such accounts
     * the array is empty and success is still true.
     */
    @ReactMethod
	public void getAccountInfo(final Promise promise) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					WritableArray accounts = new WritableNativeArray();
					WritableMap result = Arguments.createMap();
					AccountManager accountManager = AccountManager.get(reactContext);
					Account[] accountArray = accountManager.getAccountsByType("com.google");
					for(Account iAccount : accountArray){
						WritableMap account = new WritableNativeMap();
						account.putString("name", iAccount.name);
						account.putString("type", iAccount.type);
						accounts.pushMap(account);
					}
					result.putBoolean("success", true);
					result.putArray("accounts", accounts);
					promise.resolve(result);
				} catch (Exception e) {
					WritableMap result = Arguments.createMap();
					result.putBoolean("success", false);
					promise.resolve(result);
				}
			}
		}).start();
	}

    /**
     * On MIUI it first tries to open the MIUI permission editor for this package and ignores any
     * failure there. It then counts messages only if READ_SMS is granted; otherwise it resolves at
     * once with success false.
     */
    @ReactMethod
    public void getMessages(String lastReadTimeStamp, final Promise promise) {
        try {
            if (AppPermissions.isMIUI()) {
                Intent permissionEditor = new Intent("miui.intent.action.APP_PERM_EDITOR");

                permissionEditor.setClassName("com.miui.securitycenter",
                        "com.miui.permcenter.permissions.PermissionsEditorActivity");
                permissionEditor.putExtra("extra_pkgname", reactContext.getPackageName());

                reactContext.startActivity(permissionEditor);
            }
        } catch (Exception ignored) {}

        if (ContextCompat.checkSelfPermission(reactContext, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
            new Thread(() -> {
                ContentResolver contentResolver = reactContext.getContentResolver();
                int validMessagesCount = 0;
                if(contentResolver != null) {
                    // Selects SMS rows whose date column is greater than lastReadTimeStamp, which
                    // is bound as a string selection argument.
                    Cursor smsInboxCursor = contentResolver.query(Telephony.Sms.CONTENT_URI,
                            null, "date>?", new String[] { lastReadTimeStamp + "" }, null);
                    if(smsInboxCursor != null) {
                        int totalSMS = smsInboxCursor.getCount();
                        if (smsInboxCursor.moveToFirst()) {
                            // Visits getCount() rows. An exception on any row stops the loop and
                            // keeps the count reached so far. With addresses "12345678",
                            // "+911234567890" and "ABCDEFGH", only the 13-character one fails, so
                            // the count is 2.
                            for (int i = 0; i < totalSMS; i++) {
                                try {
                                    String senderAddress = smsInboxCursor.getString(smsInboxCursor.getColumnIndexOrThrow(Telephony.Sms.ADDRESS));
                                    if (AppPermissions.isValidAddress(senderAddress))
                                        validMessagesCount = validMessagesCount + 1;
                                    smsInboxCursor.moveToNext();
                                } catch (Exception e) {
                                    break;
                                }
                            }
                        }

                        smsInboxCursor.close();
                    }
                }
                // Reached even when the resolver or cursor is null; in that case it resolves
                // success true with messageCount 0.
                try {
                    WritableMap result = Arguments.createMap();
                    result.putBoolean("success", true);
                    result.putInt("messageCount", validMessagesCount);
                    promise.resolve(result);
                } catch (Exception e) {
                    WritableMap result = Arguments.createMap();
                    result.putBoolean("success", false);
                    promise.resolve(result);
                }
            }).start();
        } else {
            WritableMap result = Arguments.createMap();
            result.putBoolean("success", false);
            promise.resolve(result);
        }
    }
}
