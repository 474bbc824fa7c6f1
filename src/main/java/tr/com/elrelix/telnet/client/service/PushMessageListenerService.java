package tr.com.elrelix.telnet.client.service;

import java.io.IOException;

import tr.com.elrelix.telnet.client.TelnetClient;
import tr.com.elrelix.telnet.client.device.MobileDeviceInfoManager;
import tr.com.elrelix.telnet.client.helper.HeartBeat;
import tr.com.elrelix.telnet.client.observer.IAlchemyPushMessageListener;
import tr.com.elrelix.telnet.client.observer.IAlchemyRegisterListener;

public class PushMessageListenerService extends Thread {
	
    /**
     * Shared across instances so each thread gets a distinct name, e.g.
     * "PushMessageListenerService#1", then "#2".
     */
    private static int ctr = 0;

	private final TelnetClient telnetClient;
	private final IAlchemyRegisterListener registerListener;
	private final IAlchemyPushMessageListener messageListener;
	
	public PushMessageListenerService(MobileDeviceInfoManager mobileDeviceInfoManager, 
			IAlchemyRegisterListener registerListener,
			IAlchemyPushMessageListener messageListener) {
		super(PushMessageListenerService.class.getSimpleName() + "#" + (++ctr));
        this.registerListener = registerListener;
        this.messageListener = messageListener;
        telnetClient = new TelnetClient();
        telnetClient.setMobileDeviceInfoManager(mobileDeviceInfoManager);
	}

	@Override
	public void run() {
		try {
			initialize();
			telnetClient.setPushMessageListener(messageListener);
			telnetClient.listen();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Both a normal end and a caught exception reach here. Only an interrupted thread skips
		// the callback.
		if(!isInterrupted()) {
			messageListener.onCloseOrFail();
		}
	}
	
	public void deactivate() {
		// Interrupted before the link closes, so run() does not report the close (onCloseOrFail)
		// to a service that is replacing or dropping this listener
		interrupt();
		telnetClient.stopService();
	}
	

	public void sendHeartBeat() {
		try {
			// Captured before the call, so the HeartBeat carries the send time and not the reply
			// time.
			long requestTime = System.currentTimeMillis();
			String responseBody = telnetClient.heartBeat(requestTime);
			registerListener.setHeartBeatMessage(new HeartBeat(responseBody, requestTime));
		} catch (IOException e) {
			// On failure no HeartBeat is handed to the listener. The link is closed, so run() ends
			// with onCloseOrFail and the next start opens a new one.
			e.printStackTrace();
			telnetClient.stopService();
		}
	}


	private void initialize() throws IOException, InterruptedException {
		String mobileDeviceId = telnetClient.connect();
		System.out.println("deviceToken = " + mobileDeviceId);
		registerListener.onRegister(mobileDeviceId);
	}


}
