/*
 * Sends a notified report for one fixed device id through TelnetClient.notified, with no
 * initialize call first.
 */
package tr.com.elrelix.telnet.client.test;

import tr.com.elrelix.telnet.client.TelnetClient;

public class TestNotifiedService {

	public static void main(String[] args) {
		TelnetClient telnetClient = new TelnetClient();
		String mobileDeviceId = "471de2da-e945-11e6-8d98-00090ffe0001";
		telnetClient.notified(mobileDeviceId );
	}

}
