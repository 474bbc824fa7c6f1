/*
 * Android source of device details: the OS version and model come from Build and the name is fixed
 * to "Android". The device id is not held here; getId reads it from the register listener and
 * saveDeviceInfo writes a new one back into that same listener.
 */
package tr.com.elrelix.telnet.client.android;

import android.os.Build;

import java.util.UUID;

import tr.com.elrelix.telnet.client.device.MobileDeviceInfoManager;
import tr.com.elrelix.telnet.client.helper.EnumTypeNotificationService;
import tr.com.elrelix.telnet.client.model.MobileDevice;
import tr.com.elrelix.telnet.client.observer.IAlchemyRegisterListener;

public class AndroidMobileDeviceInfoManager implements MobileDeviceInfoManager {

    private IAlchemyRegisterListener registerListener;

    public AndroidMobileDeviceInfoManager(IAlchemyRegisterListener s){
            registerListener = s;
    }

    /**
     * Both tokens are reported as null by this implementation.
     */
    public String getDeviceToken() { return null; }
    public String getHashToken() { return null;}
    @Override
    public String getUuid() { return UUID.randomUUID().toString(); }

    @Override
    public String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String getSystemName() {
        return "Android";
    }

    @Override
    public String getModel() {
        return Build.MODEL;
    }

    @Override
    public String getLocalizedModel() {
        return Build.MODEL;
    }

    @Override
    public void readDeviceInfo() { }

    @Override
    public String getId() {
        return registerListener.getDeviceToken();
    }

    @Override
    public Integer getTypeNotificationService() { return EnumTypeNotificationService.Android.getOrdinal(); }

    @Override
    public void saveDeviceInfo(MobileDevice mobileDevice) {
        // A null device record leaves the stored token unchanged.
        if(null != mobileDevice) {
            registerListener.setDeviceToken(mobileDevice.getId());
        }
    }
}
