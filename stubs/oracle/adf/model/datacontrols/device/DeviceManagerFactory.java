// Stand-in for the MAF container's DeviceManagerFactory: hands out the phone stand-in.
package oracle.adf.model.datacontrols.device;

public class DeviceManagerFactory {
    private static final DeviceManager DEVICE = new DeviceManager();

    public static DeviceManager getDeviceManager() {
        return DEVICE;
    }
}
