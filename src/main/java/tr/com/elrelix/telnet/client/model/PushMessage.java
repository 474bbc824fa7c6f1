/*
 * Message model used for both sending and receiving. pushMessage serializes it with the date
 * format yyyy-MM-dd HH:mm:ss.SSS. listen builds one from each JSON frame through
 * GsonPushMessageDeserializer, and dispatch then picks the listener from typeMessage and typeData.
 */
package tr.com.elrelix.telnet.client.model;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * One pushed message. typeMessage holds EnumTypeMessage ordinals, typeData EnumTypeData ordinals;
 * messageBody is a JSON string (a RelationConversation) or, for a heartbeat, the check millis.
 */
public class PushMessage implements Serializable {
	private String id;
	private Integer messageNo;
	/**
	 * Checked before typeData: a Call value goes to onIncomingCall whatever typeData holds.
	 */
	private Integer typeMessage;
	/**
	 * When this is null, dispatch drops the message unless it is a call.
	 */
	private Integer typeData;
	private String applicationId;
	private String receiverId;
	private String senderId;
	/**
	 * java.sql.Timestamp keeps milliseconds, which the .SSS of the send format writes out.
	 */
	private Timestamp messageTime;
	/**
	 * Like applicationId, receiverId and senderId, this field has only a setter, but Gson still
	 * writes and reads it by field name.
	 */
	private Timestamp expirationTime;
	private String title;
	private String contentType;
	private String messageBody;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Integer getMessageNo() {
		return messageNo;
	}

	public void setMessageNo(Integer messageNo) {
		this.messageNo = messageNo;
	}

	public Integer getTypeMessage() {
		return typeMessage;
	}

	public void setTypeMessage(Integer typeMessage) {
		this.typeMessage = typeMessage;
	}

	public Integer getTypeData() {
		return typeData;
	}

	public void setTypeData(Integer typeData) {
		this.typeData = typeData;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public void setReceiverId(String receiverId) {
		this.receiverId = receiverId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public Timestamp getMessageTime() {
		return messageTime;
	}

	public void setMessageTime(Timestamp messageTime) {
		this.messageTime = messageTime;
	}

	public void setExpirationTime(Timestamp expirationTime) {
		this.expirationTime = expirationTime;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getMessageBody() {
		return messageBody;
	}

	public void setMessageBody(String messageBody) {
		this.messageBody = messageBody;
	}
}
