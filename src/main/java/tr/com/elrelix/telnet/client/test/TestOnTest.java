/*
 * Connects to the configured host and port, runs onTest, then listens on the same client.
 */
package tr.com.elrelix.telnet.client.test;

import java.io.IOException;

import tr.com.elrelix.telnet.client.TelnetClient;

public class TestOnTest {
	
	public static void main(String[] args) {
		TelnetClient telnetClient = new TelnetClient();
		try {
			telnetClient.initialize(System.getProperty("push.host", "127.0.0.1"), Integer.getInteger("push.port", 8091));
			telnetClient.onTest();
			telnetClient.listen();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
