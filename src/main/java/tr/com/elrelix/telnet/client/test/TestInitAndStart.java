package tr.com.elrelix.telnet.client.test;

import java.io.IOException;

import tr.com.elrelix.telnet.client.TelnetClient;

/**
 * Manual runner: open the socket to a fixed host and port, then start the client.
 */
public class TestInitAndStart {

	public static void main(String[] args) {
		TelnetClient telnetClient = new TelnetClient();
		try {
			telnetClient.initialize("203.0.113.10", 8091);
			telnetClient.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
