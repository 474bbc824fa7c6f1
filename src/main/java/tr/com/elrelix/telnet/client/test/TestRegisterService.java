/*
 * Registers a minimal MobileDevice through TelnetClient.register, setting only the notification
 * service type and the model; all other fields keep their defaults.
 */
package tr.com.elrelix.telnet.client.test;

import tr.com.elrelix.telnet.client.TelnetClient;
import tr.com.elrelix.telnet.client.helper.EnumTypeNotificationService;
import tr.com.elrelix.telnet.client.model.MobileDevice;

public class TestRegisterService {

	public static void main(String[] args) {
		TelnetClient telnetClient = new TelnetClient();
		MobileDevice mobileDevice = new MobileDevice();
		mobileDevice.setTypeNotificationService(EnumTypeNotificationService.Android.getOrdinal());
		mobileDevice.setModel("Test");
		telnetClient.register(mobileDevice);
	}

}
