/*
 * Initializes a client against a configurable host and port, then starts it.
 */
package tr.com.elrelix.telnet.client.test;

import java.io.IOException;

import tr.com.elrelix.telnet.client.TelnetClient;

public class TestInitAndStart {

	public static void main(String[] args) {
		TelnetClient telnetClient = new TelnetClient();
		try {
			telnetClient.initialize(System.getProperty("push.host", "127.0.0.1"), Integer.getInteger("push.port", 8091));
			telnetClient.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
