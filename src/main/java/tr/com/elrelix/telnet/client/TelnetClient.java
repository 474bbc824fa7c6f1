package tr.com.elrelix.telnet.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.Charset;

import tr.com.elrelix.telnet.client.device.MobileDeviceInfoManager;
import tr.com.elrelix.telnet.client.helper.EnumTypeData;
import tr.com.elrelix.telnet.client.helper.EnumTypeMessage;
import tr.com.elrelix.telnet.client.json.GsonPushMessageDeserializer;
import tr.com.elrelix.telnet.client.model.MobileDevice;
import tr.com.elrelix.telnet.client.model.PushMessage;
import tr.com.elrelix.telnet.client.observer.IAlchemyPushMessageListener;

/**
 * Client of the push server. One long-lived TCP channel (initialize/connect, then listen) receives
 * NUL-terminated frames; a frame starting with "{" is a PushMessage, anything else is ignored.
 * The request/response calls (register, pushMessage, delivered, notified, heartBeat, tryLogin) each
 * open a one-shot TCP connection to the same host and port (option T of the push spec): read the
 * banner, send one "message -verb args" command, read one NUL-terminated reply, close.
 */
public class TelnetClient extends Thread {

	public static final Charset CharSet_UTF8 = Charset.forName("utf-8");

	/**
	 * Endpoint used when initialize was not called. The app sets it from its settings; plain runs
	 * read the push.host and push.port system properties.
	 */
	private static volatile String defaultHost = System.getProperty("push.host", "127.0.0.1");
	private static volatile int defaultPort = Integer.getInteger("push.port", 8091);

	private volatile String host;
	private volatile int port;
	private volatile Socket socket;
	private volatile InputStream inputStream;
	private volatile OutputStream outputStream;
	private volatile boolean stopped;
	private volatile String mobileDeviceId;
	private volatile IAlchemyPushMessageListener pushMessageListener;
	private volatile MobileDeviceInfoManager mobileDeviceInfoManager;

	public static void setDefaultEndpoint(String host, int port) {
		defaultHost = host;
		defaultPort = port;
	}

	public void setPushMessageListener(IAlchemyPushMessageListener pushMessageListener) {
		this.pushMessageListener = pushMessageListener;
	}

	public void setMobileDeviceInfoManager(MobileDeviceInfoManager mobileDeviceInfoManager) {
		this.mobileDeviceInfoManager = mobileDeviceInfoManager;
	}

	public void initialize(String host, int port) throws IOException {
		this.host = host;
		this.port = port;
		socket = new Socket(host, port);
		inputStream = new BufferedInputStream(socket.getInputStream());
		outputStream = socket.getOutputStream();
	}

	@Override
	public void run() {
		try {
			listen();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gets the device id (registering the device first when the manager has none), opens the
	 * channel to the default endpoint, registers the device on it and waits for the ack. Push
	 * frames are left for listen().
	 */
	public String connect() throws IOException, InterruptedException {
		MobileDeviceInfoManager manager = mobileDeviceInfoManager;
		manager.readDeviceInfo();
		String id = manager.getId();
		if (id == null) {
			MobileDevice mobileDevice = new MobileDevice();
			mobileDevice.setUuid(manager.getUuid());
			mobileDevice.setModel(manager.getModel());
			mobileDevice.setLocalizedModel(manager.getLocalizedModel());
			mobileDevice.setSystemName(manager.getSystemName());
			mobileDevice.setSystemVersion(manager.getSystemVersion());
			mobileDevice.setDeviceToken(manager.getDeviceToken());
			mobileDevice.setHashToken(manager.getHashToken());
			mobileDevice.setTypeNotificationService(manager.getTypeNotificationService());
			manager.saveDeviceInfo(register(mobileDevice));
			id = manager.getId();
		}
		if (id == null) {
			throw new IOException("The push server gave no device id");
		}
		initialize(defaultHost, defaultPort);
		sendRegisterDeviceCommand(id);
		String reply;
		do {
			reply = readFrame(inputStream);
			if (reply == null) {
				throw new IOException("Push channel closed before the register ack");
			}
		} while (!reply.trim().startsWith("OK registerDevice"));
		mobileDeviceId = id;
		return id;
	}

	/**
	 * Reads frames on the caller's thread until the peer closes or stopService() closes the socket.
	 */
	public void listen() throws IOException {
		GsonBuilder builder = new GsonBuilder();
		new GsonPushMessageDeserializer(builder);
		Gson gson = builder.create();
		try {
			String frame;
			while (!stopped && (frame = readFrame(inputStream)) != null) {
				frame = frame.trim();
				System.out.println("TelnetClient received: " + frame);
				if (!frame.startsWith("{")) {
					continue;
				}
				try {
					dispatch(gson.fromJson(frame, PushMessage.class));
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		} catch (SocketException e) {
			if (!stopped) {
				throw e;
			}
		}
	}

	private void dispatch(PushMessage pm) {
		IAlchemyPushMessageListener listener = pushMessageListener;
		if (listener == null || pm == null) {
			return;
		}
		Integer typeMessage = pm.getTypeMessage();
		Integer typeData = pm.getTypeData();
		if (typeMessage != null && typeMessage == EnumTypeMessage.Call.getOrdinal()) {
			listener.onIncomingCall(pm);
		} else if (typeData == null) {
			return;
		} else if (typeData == EnumTypeData.New.getOrdinal()) {
			listener.onNewMessage(pm);
		} else if (typeData == EnumTypeData.Update.getOrdinal()) {
			listener.onUpdateMessage(pm);
		} else if (typeData == EnumTypeData.NotificationOfDelivery.getOrdinal()) {
			listener.onNotificationOfDelivery(pm);
		} else if (typeData == EnumTypeData.NotificationOfNotify.getOrdinal()) {
			listener.onNotificationOfNotify(pm);
		} else if (typeData == EnumTypeData.Delete.getOrdinal()) {
			listener.onDeleteMessage(pm);
		} else if (typeData == EnumTypeData.HeartBeat.getOrdinal()) {
			listener.onHeartBeat(pm);
		}
	}

	public void sendRegisterDeviceCommand(String mobileDeviceId) throws IOException {
		write("message -registerDevice " + mobileDeviceId + "\r\n\u0000");
	}

	public void onTest() throws IOException {
		write("message -test\r\n\u0000");
	}

	private synchronized void write(String command) throws IOException {
		outputStream.write(command.getBytes(CharSet_UTF8));
		outputStream.flush();
	}

	/**
	 * Closes the channel so that listen() returns. No network writes: it may run on the main thread.
	 */
	public void stopService() {
		stopped = true;
		Socket s = socket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean tryLogin() {
		try {
			return request("message -login").startsWith("OK");
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns the stored device with its server-assigned id, or null on failure.
	 */
	public MobileDevice register(MobileDevice mobileDevice) {
		try {
			String reply = request("message -register " + new Gson().toJson(mobileDevice));
			return reply.startsWith("{") ? new Gson().fromJson(reply, MobileDevice.class) : null;
		} catch (IOException | JsonParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the id the server gave the message, or null on failure. Timestamps go out in the
	 * 24-hour form the deserializer reads.
	 */
	public String pushMessage(PushMessage pushMessage) {
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss.SSS").create();
		try {
			String reply = request("message -pushMessage " + gson.toJson(pushMessage));
			return reply.startsWith("ERROR") ? null : reply;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void delivered(String mobileDeviceId) {
		try {
			request("message -delivered " + mobileDeviceId);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void notified(String mobileDeviceId) {
		try {
			request("message -notified " + mobileDeviceId);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The server pushes back a HeartBeat message with messageBody = requestTime on this device's
	 * channel; the returned text is that message's id.
	 */
	public String heartBeat(long requestTime) throws IOException {
		return request("message -heartBeat " + mobileDeviceId + " " + requestTime);
	}

	private String request(String command) throws IOException {
		Socket s = new Socket(host != null ? host : defaultHost, host != null ? port : defaultPort);
		try {
			InputStream in = new BufferedInputStream(s.getInputStream());
			readFrame(in); // banner
			OutputStream out = s.getOutputStream();
			out.write((command + "\r\n\u0000").getBytes(CharSet_UTF8));
			out.flush();
			String reply = readFrame(in);
			if (reply == null) {
				throw new IOException("No reply from push server to: " + command);
			}
			reply = reply.trim();
			System.out.println("TelnetClient " + command.split(" ")[1] + " -> " + reply);
			return reply;
		} finally {
			s.close();
		}
	}

	/**
	 * Reads up to the next NUL and decodes the bytes as UTF-8; null when the stream ends first.
	 */
	private static String readFrame(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int read;
		while ((read = in.read()) != -1 && read != 0x0) {
			buf.write(read);
		}
		return read == -1 ? null : new String(buf.toByteArray(), CharSet_UTF8);
	}
}
