/*
 * Runs a single login attempt on a new client with default settings.
 */
package tr.com.elrelix.telnet.client.test;

import tr.com.elrelix.telnet.client.TelnetClient;

public class TestLogin {

	public static void main(String[] args) {
		TelnetClient telnetClient = new TelnetClient();
		telnetClient.tryLogin();
	}

}
