package rdservice;

/** One RD service found on the device: its type, package, service info and DEVICE_INFO XML. */
public class DeviceInfoEntry {
    private String deviceType;
    private String packageName;
    private RdServiceInfo rdServiceInfo;
    private String deviceInfo;

    public void setDeviceType(String deviceType) { this.deviceType = deviceType; }
    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public void setRdServiceInfo(RdServiceInfo rdServiceInfo) { this.rdServiceInfo = rdServiceInfo; }
    public String getDeviceInfo() { return deviceInfo; }
    public void setDeviceInfo(String deviceInfo) { this.deviceInfo = deviceInfo; }
}
