/*
 * Reads device, app and network attributes from Android system APIs, one method per attribute, for
 * DeviceInfoCollector to call. Several readings fall back to the text "p_disabled/p_not_avail"
 * instead of throwing. Root status combines three separate checks. LastLocationFinder picks a fix
 * from all providers' last known locations, and describeLocation formats it. The IP comes from
 * IpFetcher, a lazily created shared instance that sends a short-timeout HTTP GET and reads the
 * "ip" field of the JSON reply.
 */
package device;

import android.app.ActivityManager;
import android.content.Context;

import com.lansaro.android.R;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Pair;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoReader {
    private Context context;

    public DeviceInfoReader(Context context) {
        this.context = context;
    }

    String getModel() {
        return Build.MODEL;
    }

    String getManufacturer() {
        return Build.MANUFACTURER;
    }

    String getUptime() {
        return SystemClock.elapsedRealtime() + "ms";
    }

    String getBatteryLevel() {
        // Registering a null receiver returns the current sticky battery broadcast without
        // subscribing to later updates.
        Intent batteryStatus = this.context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus != null) {
            // The result is level divided by scale, times 100. For example, level 45 and scale 50
            // give "90.0". If both extras are missing, -1 / -1 gives "100.0".
            return String.valueOf((((float) batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)) / ((float) batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1))) * 100.0f);
        }
        return "p_disabled/p_not_avail";
    }

    String getAvailableMemory() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        // Integer division by 1024 × 1024 drops the remainder. For example, 1610612736 bytes gives
        // "1536MB".
        return String.valueOf(memoryInfo.availMem / 1048576) + "MB";
    }

    String getAndroidId() {
        return Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    String getAppVersion() {
        try {
            // Any exception, such as a package-not-found error, becomes the placeholder.
            return this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "p_disabled/p_not_avail";
        }
    }

    String getIp() {
        // The lookup URL comes from a string resource. The app version is read again here, so the
        // placeholder can be sent as a query value.
        return IpFetcher.getInstance().fetchIp(this.context.getString(R.string.ip_lookup_url), getAppVersion(), getPackageName());
    }

    Pair<String, Boolean> getLocation() {
        return describeLocation(new LastLocationFinder(this.context).findLocationSafely());
    }

    String getSerial() {
        return Build.SERIAL;
    }

    String getNetworkOperator() {
        return ((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
    }

    boolean isRoaming() {
        return ((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE)).isNetworkRoaming();
    }

    public boolean isRooted() {
        // Short-circuit order runs the cheap build-tag check first, then the file checks. It
        // starts a process only when both of those fail.
        return hasTestKeys() || hasSuBinaryFile() || hasSuCommand();
    }

    private static boolean hasSuBinaryFile() {
        // The device counts as rooted as soon as one of these paths exists.
        for (String path : new String[]{"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"}) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasSuCommand() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            // Any output line from which means it found su on the path. If the binary is missing,
            // exec throws, and the catch below returns false.
            if (new BufferedReader(new InputStreamReader(process.getInputStream())).readLine() != null) {
                process.destroy();
                return true;
            }
            process.destroy();
            return false;
        } catch (Throwable e) {
            if (process != null) {
                process.destroy();
            }
            return false;
        }
    }

    private static boolean hasTestKeys() {
        String buildTags = Build.TAGS;
        // Null tags, or tags without "test-keys", make this check false.
        if (buildTags == null || !buildTags.contains("test-keys")) {
            return false;
        }
        return true;
    }

    String getPackageName() {
        return this.context.getPackageName();
    }

    String getAdvertisingId() {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(this.context).getId();
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            return "p_disabled/p_not_avail";
        }
    }

    private String formatLocation(Location loc) {
        // Produces text such as "52.5, 13.4" from the raw double values.
        return String.valueOf(loc.getLatitude()) + ", " + String.valueOf(loc.getLongitude());
    }

    private boolean isMockLocation(Location loc) {
        return loc.isFromMockProvider();
    }

    private Pair<String, Boolean> describeLocation(Location loc) {
        if (loc == null) {
            // With no fix, the location is the placeholder and the mock flag is false.
            return new Pair<>("p_disabled/p_not_avail", false);
        }
        boolean isMock = isMockLocation(loc);
        return new Pair<>(formatLocation(loc), Boolean.valueOf(isMock));
    }

    static class IpFetcher {
        private static IpFetcher instance;

        /**
         * The instance is created on the first call and reused by later ones.
         */
        public static IpFetcher getInstance() {
            if (instance == null) {
                instance = new IpFetcher();
            }
            return instance;
        }

        public String fetchIp(String lookupUrl, String appVersion, String packageName) {
            HttpURLConnection connection = null;
            try {
                // The query string carries fixed source and platform values plus the app version
                // and package name.
                connection = (HttpURLConnection) new URL(lookupUrl + "?source=vendor_app&platform=android&parent_app_version=" + appVersion + "&parent_app_name=" + packageName).openConnection();
                connection.setRequestMethod("GET");
                // Connecting may take up to 1000 ms and each read up to 1500 ms. Going past either
                // raises SocketTimeoutException, which returns "timedout".
                connection.setReadTimeout(1500);
                connection.setConnectTimeout(1000);
                // Any status other than 200 returns "error".
                if (connection.getResponseCode() == 200) {
                    String ip = readJson(connection).getString("ip");
                    if (connection != null) {
                        connection.disconnect();
                    }
                    return ip;
                }
                if (connection != null) {
                    connection.disconnect();
                }
                return "error";
            } catch (SocketTimeoutException e) {
                if (connection != null) {
                    connection.disconnect();
                }
                return "timedout";
            } catch (Exception e) {
                // Other failures, such as a JSONException when the reply has no "ip" key, return
                // the exception message in place of an IP. That message may be null.
                String message = e.getMessage();
                if (connection != null) {
                    connection.disconnect();
                }
                return message;
            } catch (Throwable e) {
                if (connection != null) {
                    connection.disconnect();
                }
                // Errors and other non-Exception throwables are rethrown after the connection is
                // closed.
                throw e;
            }
        }

        private static JSONObject readJson(HttpURLConnection connection) throws IOException, JSONException {
            // Lines are joined without separators, so the whole body is parsed as one JSON string.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                sb.append(line);
            }
            reader.close();
            return new JSONObject(sb.toString());
        }
    }

    private class LastLocationFinder {
        private Context context;

        LastLocationFinder(Context context) {
            this.context = context;
        }

        // Prefers the most accurate fix from the last three hours; failing that, the newest older fix.
        private Location findBestLocation() {
            LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
            Location bestLocation = null;
            float bestAccuracy = Float.MAX_VALUE;
            long lastTime = Long.MIN_VALUE;
            long recentCutoff = System.currentTimeMillis() - 10800000;
            for (String provider : locationManager.getAllProviders()) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    float accuracy = location.getAccuracy();
                    long time = location.getTime();
                    // A recent fix beats any older one. Once bestAccuracy drops below MAX_VALUE,
                    // the else branch can no longer fire. For example, a fix four hours old is
                    // replaced by a ten-minute-old fix with accuracy 20, and later old fixes are
                    // ignored. A fix timed exactly at the cutoff fits neither branch.
                    if (time > recentCutoff && accuracy < bestAccuracy) {
                        bestLocation = location;
                        bestAccuracy = accuracy;
                        lastTime = time;
                    } else if (time < recentCutoff && bestAccuracy == Float.MAX_VALUE && time > lastTime) {
                        bestLocation = location;
                        lastTime = time;
                    }
                }
            }
            return bestLocation;
        }

        Location findLocationSafely() {
            try {
                return findBestLocation();
            } catch (Exception e) {
                // Any exception becomes "no location". This includes a SecurityException when
                // location permission is missing.
                return null;
            }
        }
    }
}
