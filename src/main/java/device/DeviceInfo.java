/*
 * Holds one snapshot of device, app and network attributes as plain strings, each written by a
 * setter and read back by a getter with no checks or conversion. DeviceInfoCollector fills every
 * field in one pass. Numbers and booleans arrive already turned into text, so a consumer that
 * needs values must parse them.
 */
package device;

public class DeviceInfo {
    private String advertisingId;
    private String androidId;
    private String appVersion;
    /**
     * Battery percentage as a float string computed from the battery broadcast, such as "90.0", or
     * the placeholder "p_disabled/p_not_avail" when no battery status could be read.
     */
    private String batteryLevel;
    /**
     * Coordinates as "latitude, longitude", or the placeholder when no last known fix was found.
     */
    private String location;
    private String manufacturer;
    /**
     * Free memory in whole 1048576-byte units with an "MB" suffix, such as "1536MB".
     */
    private String memory;
    /**
     * Either "true" or "false". It is also "false" when there is no location at all.
     */
    private String mockLocation;
    private String model;
    private String networkOperator;
    private String roaming;
    /**
     * "true" when any of the reader's three root checks succeeds, otherwise "false".
     */
    private String rooted;
    private String serial;
    /**
     * Milliseconds since boot with an "ms" suffix. Time spent in deep sleep is included.
     */
    private String uptime;
    /**
     * The "ip" value from the lookup reply. It can also be "error", "timedout" or an exception
     * message, and that message may be null.
     */
    private String ip;

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public void setMemory(String memory) {
        this.memory = memory;
    }

    public void setBatteryLevel(String batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setUptime(String uptime) {
        this.uptime = uptime;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setMockLocation(String mockLocation) {
        this.mockLocation = mockLocation;
    }

    public void setRoaming(String roaming) {
        this.roaming = roaming;
    }

    public void setRooted(String rooted) {
        this.rooted = rooted;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setNetworkOperator(String networkOperator) {
        this.networkOperator = networkOperator;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getAdvertisingId() {
        return this.advertisingId;
    }

    public String getAndroidId() {
        return this.androidId;
    }

    public String getMemory() {
        return this.memory;
    }

    public String getBatteryLevel() {
        return this.batteryLevel;
    }

    public String getManufacturer() {
        return this.manufacturer;
    }

    public String getModel() {
        return this.model;
    }

    public String getUptime() {
        return this.uptime;
    }

    public String getIp() {
        return this.ip;
    }

    public String getMockLocation() {
        return this.mockLocation;
    }

    public String getRoaming() {
        return this.roaming;
    }

    public String getRooted() {
        return this.rooted;
    }

    public String getLocation() {
        return this.location;
    }

    public String getNetworkOperator() {
        return this.networkOperator;
    }

    public String getAppVersion() {
        return this.appVersion;
    }

    public String getSerial() {
        return this.serial;
    }
}
