/*
 * Builds a DeviceInfo by creating one DeviceInfoReader over the given context and copying each
 * reading into the matching setter, writing booleans as "true"/"false". The calls run one after
 * another on the calling thread. The advertising ID and IP steps make blocking Play services and
 * network calls, so the caller waits for them.
 */
package device;

import android.content.Context;
import android.util.Pair;

public abstract class DeviceInfoCollector {
    public static DeviceInfo collect(Context context) {
        DeviceInfo info = new DeviceInfo();
        DeviceInfoReader reader = new DeviceInfoReader(context);
        info.setModel(reader.getModel());
        info.setManufacturer(reader.getManufacturer());
        info.setRooted(String.valueOf(reader.isRooted()));
        info.setBatteryLevel(reader.getBatteryLevel());
        info.setRoaming(String.valueOf(reader.isRoaming()));
        info.setNetworkOperator(reader.getNetworkOperator());
        info.setSerial(reader.getSerial());
        info.setUptime(reader.getUptime());
        info.setMemory(reader.getAvailableMemory());
        info.setAndroidId(reader.getAndroidId());
        info.setAppVersion(reader.getAppVersion());
        // The reader returns the coordinates and the mock flag together. When there is no fix, the
        // pair is the placeholder and false.
        Pair<String, Boolean> location = reader.getLocation();
        info.setLocation(location.first);
        info.setMockLocation(String.valueOf(location.second));
        info.setAdvertisingId(reader.getAdvertisingId());
        info.setIp(reader.getIp());
        return info;
    }
}
