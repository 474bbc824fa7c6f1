/*
 * Reports delivery for one fixed device id through TelnetClient.delivered, with no initialize call
 * first.
 */
package tr.com.elrelix.telnet.client.test;

import tr.com.elrelix.telnet.client.TelnetClient;

public class TestDeliveredService {

	public static void main(String[] args) {
		TelnetClient telnetClient = new TelnetClient();
		String mobileDeviceId = "7b8ee4c7-eaab-11e6-81f4-00090ffe0001";
		telnetClient.delivered(mobileDeviceId );
	}

}
