/*
 * Contract for a platform source of device details: OS version and name, model, tokens and ids,
 * the notification service type, and a hook that stores values taken from a MobileDevice.
 */
package tr.com.elrelix.telnet.client.device;

import tr.com.elrelix.telnet.client.model.MobileDevice;

public interface MobileDeviceInfoManager {
    public void readDeviceInfo();

    public String getSystemVersion();
    public String getSystemName();
    public String getModel();
    public String getLocalizedModel();

    public String getDeviceToken();
    public String getHashToken();
    public String getId();
    public String getUuid();

    Integer getTypeNotificationService();

    void saveDeviceInfo(MobileDevice mobileDevice);

}
