/*
 * Callbacks for a push connection: one method for each kind of incoming PushMessage, plus
 * onCloseOrFail for when the connection ends.
 */
package tr.com.elrelix.telnet.client.observer;

import tr.com.elrelix.telnet.client.model.PushMessage;

public interface IAlchemyPushMessageListener {

	public void onCloseOrFail();

	public void onIncomingCall(PushMessage message);
	
	public void onNewMessage(PushMessage message);

	public void onUpdateMessage(PushMessage message);
	
	public void onDeleteMessage(PushMessage message);

	public void onHeartBeat(PushMessage message);

	public void onNotificationOfDelivery(PushMessage message);

	public void onNotificationOfNotify(PushMessage message);

}
