/*
 * Builds one text PushMessage with fixed receiver and sender ids and sends it with
 * TelnetClient.pushMessage.
 */
package tr.com.elrelix.telnet.client.test;

import java.sql.Timestamp;
import java.util.Date;
import java.util.UUID;

import tr.com.elrelix.telnet.client.TelnetClient;
import tr.com.elrelix.telnet.client.helper.EnumTypeData;
import tr.com.elrelix.telnet.client.helper.EnumTypeMessage;
import tr.com.elrelix.telnet.client.model.PushMessage;

public class TestPushMessageService {

	public static void main(String[] args) {
		TelnetClient telnetClient = new TelnetClient();
		PushMessage pushMessage = new PushMessage();
		// The id field is never set, so the message carries only the fields set below.
		pushMessage.setMessageNo(17); 
		pushMessage.setTypeMessage(EnumTypeMessage.Text.getOrdinal());
		pushMessage.setTypeData(EnumTypeData.New.getOrdinal());
		// A random application id is made on each run, so no two runs share one.
		pushMessage.setApplicationId( UUID.randomUUID().toString() );
		pushMessage.setReceiverId("9838adbb-e472-11e6-a9fd-00090ffe0001" );
		pushMessage.setSenderId("fc21309f-e45a-11e6-a9fd-00090ffe0001" );
		pushMessage.setMessageTime(new Timestamp( System.currentTimeMillis() ));
		// Expires 100000000 ms after now, which is about 27.8 hours (100000000 / 3600000).
		pushMessage.setExpirationTime(new Timestamp( System.currentTimeMillis() + 100000000L ));
		pushMessage.setTitle("Test");
		pushMessage.setContentType("text");
		pushMessage.setMessageBody("Test " + new Date());
		telnetClient.pushMessage(pushMessage);
	}

}
