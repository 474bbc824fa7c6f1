/*
 * Opens a connection, sends a register-device command for one fixed device id, then keeps
 * listening on the same client.
 */
package tr.com.elrelix.telnet.client.test;

import java.io.IOException;

import tr.com.elrelix.telnet.client.TelnetClient;

public class TestRegisterCommand {

	public static void main(String[] args) {
		TelnetClient telnetClient = new TelnetClient();
		try {
			telnetClient.initialize(System.getProperty("push.host", "127.0.0.1"), Integer.getInteger("push.port", 8091));
			// Sent on the connection that initialize just opened, before listening starts.
			telnetClient.sendRegisterDeviceCommand("9838adbb-e472-11e6-a9fd-00090ffe0001");
			telnetClient.listen();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
