/*
 * Receives the device token obtained at registration and the latest heartbeat result.
 */
package tr.com.elrelix.telnet.client.observer;

import tr.com.elrelix.telnet.client.helper.HeartBeat;

public interface IAlchemyRegisterListener {

	String getDeviceToken();

	void setDeviceToken(String deviceToken);

	void onRegister(String deviceToken);

	void setHeartBeatMessage(HeartBeat heartBeatMessage);

}
