/*
 * Connects a client that uses a stub device-info manager and prints the device id that connect
 * returns.
 */
package tr.com.elrelix.telnet.client.test;

import java.io.IOException;

import tr.com.elrelix.telnet.client.TelnetClient;
import tr.com.elrelix.telnet.client.device.MobileDeviceInfoManager;
import tr.com.elrelix.telnet.client.model.MobileDevice;

public class TestConnect {

	public static void main(String[] args) {
		TelnetClient telnetClient = new TelnetClient();
		telnetClient.setMobileDeviceInfoManager(new MobileDeviceInfoManager() {
			// Holds the id from the last saveDeviceInfo call. It starts null, so getId returns
			// null until a device is saved.
			private String id;

			@Override
			public String getUuid() {
				// Every getter except getId returns null, so only the saved id is ever supplied.
				return null;
			}

			@Override
			public String getId() {
				return id;
			}

			@Override
			public String getSystemName() {
				return null;
			}

			@Override
			public String getSystemVersion() {
				return null;
			}

			@Override
			public String getLocalizedModel() {
				return null;
			}

			@Override
			public String getModel() {
				return null;
			}

			@Override
			public String getHashToken() {
				return null;
			}

			@Override
			public String getDeviceToken() {
				return null;
			}

			@Override
			public Integer getTypeNotificationService() {
				return null;
			}

			@Override
			public void saveDeviceInfo(MobileDevice mobileDevice) {
				// A null device leaves the stored id unchanged.
				if(mobileDevice != null) {
					id = mobileDevice.getId();
				}
			}

			@Override
			public void readDeviceInfo() {
			}
			
		});
		try {
			// Either exception below only prints a stack trace; nothing is retried.
			String id = telnetClient.connect();
			System.out.println("mobileDeviceId = " + id);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
