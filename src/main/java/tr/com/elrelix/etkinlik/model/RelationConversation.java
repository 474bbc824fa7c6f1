/*
 * Holds one conversation entry that links a chat session, a chatee and a message, and maps it to
 * and from named columns for the data layer. The three linked rows are kept as objects rather than
 * bare ids: the id setters create or update those objects, and the message is also created on
 * demand so its text and file fields can be read and written through this class. getValueOf and
 * setValueOf send base columns to the superclass and match the rest by the column definition's
 * hash code to the typed accessors; getForeignObjectOf and setForeignObjectOf do the same for the
 * three foreign keys. equals, hashCode and getSignature identify an entry by its id or by its
 * message's number, sender, file and MIME type, with a trailing change suffix removed from the
 * type.
 */
package tr.com.elrelix.etkinlik.model;

import android.graphics.Bitmap;

import java.sql.Timestamp;

import tr.com.elrelix.base.model.BaseDataModel;
import tr.com.elrelix.base.model.BaseModel;
import tr.com.elrelix.base.model.ColumnDefinition;
import tr.com.elrelix.base.model.ColumnsBase;
import tr.com.elrelix.base.model.ForeignKeyColumnDefinition;
import tr.com.elrelix.dal.chatsession.ChatSessionExtended;
import tr.com.elrelix.etkinlik.helper.TypeNotificationStatus;
import tr.com.elrelix.etkinlik.model.dao.ColumnsRelationConversation;

public class RelationConversation extends BaseDataModel<RelationConversation,Kullanici> {
	/**
	 * The linked rows are held only as objects, so getChatSessionId, getChateeId and getMessageId
	 * return null while the matching object is null.
	 */
	private Chatee chatee = null;
	private ChatSessionExtended chatSession = null;
	private Message message = null;
	/**
	 * Suffix that equals and getSignature strip from a MIME type before comparing, so
	 * "image/jpeg-set-change" is treated as "image/jpeg".
	 */
	public static final String POSTFIX_SET_CHANGE = "-set-change";
	/**
	 * Cached length of the suffix, 11 characters, used to cut it off with substring; for
	 * "image/jpeg-set-change" (21 chars) it keeps the first 10.
	 */
	public static final int POSTFIX_SET_CHANGE_LENGTH = POSTFIX_SET_CHANGE.length();
	public static final int PROGRESS_INDETERMINITE = -2;

	private String sessionToken;
	private Timestamp deliveryTime;
	private Timestamp notifiedTime;
	private Integer progress;
	private Bitmap thumb;
	private Boolean isDownloaded;
	private Boolean isAvailable;
	private Integer typeUploadError;
	private Boolean isNotified;
	private Boolean isCanceled;
	private Boolean isTombstone;
	private Integer autoIncrementId;
	private TypeNotificationStatus typeNotificationStatus;
	private String messageDate;
	private String messageTime;
	private Boolean isDeleted;
	private Boolean isLinkShare;
	private Integer progressInBytes;
	private String fileUri;
	private String previewUri;

	/**
	 * Starts with a null id, which the data layer can assign later through setId or the base
	 * columns.
	 */
	public RelationConversation() {
		this(null);
	}

	public RelationConversation(String id) {
		super();
		this.setId(id);
	}

	public void setChatSession(ChatSessionExtended chatSession) {
		this.chatSession = chatSession;
	}

	public ChatSessionExtended getChatSession() {
		return this.chatSession;
	}

	public void setChatSessionId(String chatSessionId) {
		// A null id is ignored, so an existing session and its id are kept rather than cleared.
		if (null == chatSessionId) return;

		// Updates the id of the session already held rather than replacing it, so any other data
		// already on that object stays in place.
		if (null != this.chatSession) {
			this.chatSession.setId(chatSessionId);
		} else {
			this.setChatSession(new ChatSessionExtended(chatSessionId));
		}

	}

	public String getChatSessionId() {
		if (null != this.chatSession) return this.chatSession.getId();
		return null;
	}

	public void setChatee(Chatee chatee) {
		this.chatee = chatee;
	}

	public Chatee getChatee() {
		return this.chatee;
	}

	public void setChateeId(String chateeId) {
		// Same rule as setChatSessionId: null is ignored, an existing chatee gets the new id,
		// otherwise a chatee holding only that id is created.
		if (null == chateeId) return;

		if (null != this.chatee) {
			this.chatee.setId(chateeId);
		} else {
			this.setChatee(new Chatee(chateeId));
		}

	}

	public String getChateeId() {
		if (null != this.chatee) return this.chatee.getId();
		return null;
	}

	public void setMessage(Message message) {
		this.message = message;
	}

	public Message getMessage() {
		// Never returns null: the first call creates an empty Message with a null id and keeps it,
		// so even reading has this side effect.
		return this.getMessageWithCreate();
	}

	public void setMessageId(String messageId) {
		if (null == messageId) return;

		if (null != this.message) {
			this.message.setId(messageId);
		} else {
			// When no message is held, getMessageWithCreate builds one with the id and stores it
			// in the field itself; setMessage then stores the same object again.
			this.setMessage(this.getMessageWithCreate(messageId));
		}

	}

	private Message getMessageWithCreate() {
		return this.getMessageWithCreate(null);
	}

	/**
	 * The id is used only when a new message is created; if one already exists it is returned
	 * unchanged and messageId is ignored.
	 */
	private Message getMessageWithCreate(String messageId) {
		if (null == this.message) {
			this.message = new Message(messageId);
		}
		return this.message;
	}

	public String getMessageId() {
		if (null != this.message) return this.message.getId();
		return null;
	}

	/**
	 * This and the following text and file accessors all go through the lazily created message, so
	 * calling any of them leaves a non-null message on this entry.
	 */
	public void setMessageText(String messageText) {
		this.getMessageWithCreate().setMessageText(messageText);
	}

	public String getMessageText() {
		return this.getMessageWithCreate().getMessageText();
	}

	public Integer getMessageNo() {
		return this.getMessageWithCreate().getMessageNo();
	}

	public void setFileName(String fileName) {
		this.getMessageWithCreate().setFileName(fileName);
	}

	public String getFileName() {
		return this.getMessageWithCreate().getFileName();
	}

	public void setFilePath(String filePath) {
		this.getMessageWithCreate().setFilePath(filePath);
	}

	public String getFilePath() {
		return this.getMessageWithCreate().getFilePath();
	}

	public String getThumbnailImagePath() {
		return this.getMessageWithCreate().getThumbnailImagePath();
	}

	public void setThumbnailImagePath(String thumbnailImagePath) {
		this.getMessageWithCreate().setThumbnailImagePath(thumbnailImagePath);
	}

	public String getDuration() {
		return this.getMessageWithCreate().getDuration();
	}

	public void setDuration(String duration) {
		this.getMessageWithCreate().setDuration(duration);
	}

	public Long getFileSize() {
		return this.getMessageWithCreate().getFileSize();
	}

	public void setFileSize(Long fileSize) {
		this.getMessageWithCreate().setFileSize(fileSize);
	}

	public void setFileMimeType(String fileMimeType) {
		this.getMessageWithCreate().setFileMimeType(fileMimeType);
	}

	public String getFileMimeType() {
		return this.getMessageWithCreate().getFileMimeType();
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public String getSessionToken() {
		return this.sessionToken;
	}

	public void setDeliveryTime(Timestamp deliveryTime) {
		this.deliveryTime = deliveryTime;
	}

	public Timestamp getDeliveryTime() {
		return this.deliveryTime;
	}

	public void setNotifiedTime(Timestamp notifiedTime) {
		this.notifiedTime = notifiedTime;
	}

	public Timestamp getNotifiedTime() {
		return this.notifiedTime;
	}

	public Bitmap getThumb() {
		return this.thumb;
	}

	public void setThumb(Bitmap thumb) {
		this.thumb = thumb;
	}

	public Integer getProgress() {
		return this.progress;
	}

	public void setProgress(Integer progress) {
		this.progress = progress;
	}

	public Boolean getIsDownloaded() {
		return this.isDownloaded;
	}

	public void setIsDownloaded(Boolean isDownloaded) {
		this.isDownloaded = isDownloaded;
	}

	public Boolean getIsAvailable() {
		return this.isAvailable;
	}

	public void setIsAvailable(Boolean available) {
		// A null argument is stored as false, so after any call this flag is never null; before
		// the first call it is still null.
		this.isAvailable = null != available ? available : false;
	}

	public Boolean getNotified() {
		return this.isNotified;
	}

	public void setNotified(Boolean isNotified) {
		this.isNotified = isNotified;
	}

	public Boolean getIsCanceled() {
		return this.isCanceled;
	}

	public void setIsCanceled(Boolean isCanceled) {
		this.isCanceled = isCanceled;
	}

	public void setAutoIncrementId(Integer autoIncrementId) {
		this.autoIncrementId = autoIncrementId;
	}

	public Integer getAutoIncrementId() {
		return this.autoIncrementId;
	}

	public void setTypeNotificationStatus(TypeNotificationStatus typeNotificationStatus) {
		this.typeNotificationStatus = typeNotificationStatus;
	}

	public TypeNotificationStatus getTypeNotificationStatus() {
		return this.typeNotificationStatus;
	}


	public void setMessageDate(String messageDate) {
		this.messageDate = messageDate;
	}


	public void setMessageTime(String messageTime) {
		this.messageTime = messageTime;
	}


	public String getMessageDate() {
		return this.messageDate;
	}

	public String getMessageTime() {
		return this.messageTime;
	}

	public Boolean getLinkShare() { return isLinkShare; }

	public void setLinkShare(Boolean isLinkShare) { this.isLinkShare = isLinkShare; }

	public Boolean getIsDeleted() { return isDeleted; }

	public void setIsDeleted(Boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public String getFileUri() {
		return fileUri;
	}

	public void setFileUri(String fileUri) {
		this.fileUri = fileUri;
	}

	public String getPreviewUri() {
		return previewUri;
	}

	public void setPreviewUri(String previewUri) {
		this.previewUri = previewUri;
	}

	@Override
	public Boolean getTombstone() {
		return this.isTombstone;
	}

	@Override
	public void setTombstone(Boolean isTombstone) {
		this.isTombstone = isTombstone;
	}

	@Override
	public Object getValueOf(String column) {

		// Base columns are checked first, so a name defined in both column sets is always served
		// by the superclass.
		if (ColumnsBase.getInstance().getColumnDefinition(column) != null) return super.getValueOf(column);

		ColumnDefinition columnDefinition = ColumnsRelationConversation.getInstance().getColumnDefinition(column);

		if (columnDefinition != null) {
			// Columns are told apart by comparing hash codes of their definitions; a known column
			// that matches no branch falls through to the exception below.
			int columnHashCode = columnDefinition.hashCode();
			if (columnHashCode == ColumnsRelationConversation.CHAT_SESSION_ID.hashCode()) return this.getChatSessionId();
			if (columnHashCode == ColumnsRelationConversation.CHATEE_ID.hashCode()) return this.getChateeId();
			if (columnHashCode == ColumnsRelationConversation.MESSAGE_ID.hashCode()) return this.getMessageId();
			if (columnHashCode == ColumnsRelationConversation.SESSION_TOKEN.hashCode()) return this.getSessionToken();
			if (columnHashCode == ColumnsRelationConversation.DELIVERY_TIME.hashCode()) return this.getDeliveryTime();
			if (columnHashCode == ColumnsRelationConversation.NOTIFIED_TIME.hashCode()) return this.getNotifiedTime();
			if (columnHashCode == ColumnsRelationConversation.IS_DOWNLOADED.hashCode()) return this.getIsDownloaded();
			if (columnHashCode == ColumnsRelationConversation.IS_AVAILABLE.hashCode()) return this.getIsAvailable();
			// Reads through getTypeUploadError, so a null stored code is reported to the data
			// layer as 0.
			if (columnHashCode == ColumnsRelationConversation.TYPE_UPLOAD_ERROR.hashCode()) return this.getTypeUploadError();
			if (columnHashCode == ColumnsRelationConversation.IS_NOTIFIED.hashCode()) return this.getNotified();
			if (columnHashCode == ColumnsRelationConversation.IS_CANCELED.hashCode()) return this.getIsCanceled();
			if (columnHashCode == ColumnsRelationConversation.AUTO_INCREMENT_ID.hashCode()) return this.getAutoIncrementId();
			if (columnHashCode == ColumnsRelationConversation.TYPE_NOTIFICATION_STATUS.hashCode()) return this.getTypeNotificationStatus();
			if (columnHashCode == ColumnsRelationConversation.MESSAGE_DATE.hashCode()) return this.getMessageDate();
			if (columnHashCode == ColumnsRelationConversation.MESSAGE_TIME.hashCode()) return this.getMessageTime();
			if (columnHashCode == ColumnsRelationConversation.IS_DELETED.hashCode()) return this.getIsDeleted();
			if (columnHashCode == ColumnsRelationConversation.IS_LINK_SHARE.hashCode()) return this.getLinkShare();
			if (columnHashCode == ColumnsRelationConversation.IS_TOMBSTONE.hashCode()) return this.getTombstone();

		}

		throw new IllegalArgumentException(column);
	}

	@Override
	public void setValueOf(String column, Object value) {

		if (ColumnsBase.getInstance().getColumnDefinition(column) != null) {
			super.setValueOf(column, value);
			return;
		}

		ColumnDefinition columnDefinition = ColumnsRelationConversation.getInstance().getColumnDefinition(column);

		// Unlike getValueOf, an unknown column fails before any dispatch, while a known column
		// with no branch below is silently ignored.
		if (columnDefinition == null) throw new IllegalArgumentException(column);

		int columnHashCode = columnDefinition.hashCode();

		// Each value is cast to the accessor's type, so a value of another type throws
		// ClassCastException; a null id value changes nothing because the id setters ignore null.
		if (columnHashCode == ColumnsRelationConversation.CHAT_SESSION_ID.hashCode()) this.setChatSessionId((String) value);
		else if (columnHashCode == ColumnsRelationConversation.CHATEE_ID.hashCode()) this.setChateeId((String) value);
		else if (columnHashCode == ColumnsRelationConversation.MESSAGE_ID.hashCode()) this.setMessageId((String) value);
		else if (columnHashCode == ColumnsRelationConversation.SESSION_TOKEN.hashCode())
			this.setSessionToken((String) value);
		else if (columnHashCode == ColumnsRelationConversation.DELIVERY_TIME.hashCode())
			this.setDeliveryTime(convertIfNeeded(value));
		else if (columnHashCode == ColumnsRelationConversation.NOTIFIED_TIME.hashCode())
			this.setNotifiedTime(convertIfNeeded(value));
		else if (columnHashCode == ColumnsRelationConversation.IS_DOWNLOADED.hashCode())
			this.setIsDownloaded((Boolean) value);
		else if (columnHashCode == ColumnsRelationConversation.IS_AVAILABLE.hashCode())
			this.setIsAvailable((Boolean) value);
		else if (columnHashCode == ColumnsRelationConversation.TYPE_UPLOAD_ERROR.hashCode())
			this.setTypeUploadError((Integer) value);
		else if (columnHashCode == ColumnsRelationConversation.IS_NOTIFIED.hashCode())
			this.setNotified((Boolean) value);
		else if (columnHashCode == ColumnsRelationConversation.IS_CANCELED.hashCode())
			this.setIsCanceled((Boolean) value);
		else if (columnHashCode == ColumnsRelationConversation.AUTO_INCREMENT_ID.hashCode()) this.setAutoIncrementId((Integer) value);
		else if (columnHashCode == ColumnsRelationConversation.TYPE_NOTIFICATION_STATUS.hashCode()) this.setTypeNotificationStatus(this.getTypeNotificationStatus(value));
		else if (columnHashCode == ColumnsRelationConversation.MESSAGE_TIME.hashCode()) this.setMessageTime((String) value);
		else if (columnHashCode == ColumnsRelationConversation.MESSAGE_DATE.hashCode()) this.setMessageDate((String) value);
		else if (columnHashCode == ColumnsRelationConversation.IS_DELETED.hashCode()) this.setIsDeleted((Boolean) value);
		else if (columnHashCode == ColumnsRelationConversation.IS_LINK_SHARE.hashCode()) this.setLinkShare((Boolean) value);
		else if (columnHashCode == ColumnsRelationConversation.IS_TOMBSTONE.hashCode()) this.setTombstone((Boolean) value);

	}

	/**
	 * Accepts the enum itself, its ordinal as an Integer or its constant name as a String, and
	 * maps any other value, including null, to null.
	 */
	private TypeNotificationStatus getTypeNotificationStatus(Object value) {

		if (value instanceof TypeNotificationStatus) {
			return (TypeNotificationStatus) value;
		} else if (value instanceof Integer) {
			// The Integer is taken as an ordinal into values(), so a number outside 0 to
			// values().length - 1 throws ArrayIndexOutOfBoundsException.
			return TypeNotificationStatus.values()[(Integer) value];
		} else if (value instanceof String) {
			// Enum.valueOf needs the exact constant name and throws IllegalArgumentException for
			// any other string.
			return TypeNotificationStatus.valueOf((String) value);
		} else {
			return null;
		}
	}

	@Override
	public BaseModel getForeignObjectOf(ForeignKeyColumnDefinition foreignKeyColumnDefinition) {

		// For the message key the result comes from getMessage, so it is never null, while the
		// session and chatee may be; other keys go to the superclass.
		if (ColumnsRelationConversation.CHAT_SESSION_ID.hashCode() == foreignKeyColumnDefinition.hashCode()) {
			return this.getChatSession();
		}
		if (ColumnsRelationConversation.CHATEE_ID.hashCode() == foreignKeyColumnDefinition.hashCode()) {
			return this.getChatee();
		}
		if (ColumnsRelationConversation.MESSAGE_ID.hashCode() == foreignKeyColumnDefinition.hashCode()) {
			return this.getMessage();
		}

		return super.getForeignObjectOf(foreignKeyColumnDefinition);

	}

	@Override
	public void setForeignObjectOf(ForeignKeyColumnDefinition foreignKeyColumnDefinition, BaseModel foreignObject) {

		// The foreign object is cast to the type of the matching key, so passing a row of another
		// type throws ClassCastException; null clears the link.
		if (ColumnsRelationConversation.CHAT_SESSION_ID.hashCode() == foreignKeyColumnDefinition.hashCode()) {
			this.setChatSession((ChatSessionExtended) foreignObject);
			return;
		}
		if (ColumnsRelationConversation.CHATEE_ID.hashCode() == foreignKeyColumnDefinition.hashCode()) {
			this.setChatee((Chatee) foreignObject);
			return;
		}
		if (ColumnsRelationConversation.MESSAGE_ID.hashCode() == foreignKeyColumnDefinition.hashCode()) {
			this.setMessage((Message) foreignObject);
			return;
		}

		super.setForeignObjectOf(foreignKeyColumnDefinition, foreignObject);
	}

	@Override
	public String toString() {
		// Linked objects are written with their own toString and unquoted, while id and times are
		// wrapped in quotes, so a null id appears as the quoted text null.
		return "{\"RelationConversation\": {" +
			"\"id\": \"" + this.getId() + "\", " +
			"\"chatSession\": " + this.chatSession + ", " +
			"\"chatee\": " + this.chatee + ", " +
			"\"message\": " + this.message + ", " +
			"\"createTime\": \"" + this.getCreateTime() + "\", " +
			"\"deliveryTime\": \"" + this.deliveryTime + "\", " +
			"\"notifiedTime\": \"" + this.notifiedTime + "\"" +
			"}}";
	}

	@Override
	public boolean equals(Object object) {

		if (object == null || !(object instanceof RelationConversation)) return false;
		if (object == this) return true;

		RelationConversation relation = (RelationConversation) object;

		// When both ids are set, they alone decide equality and the message fields below are never
		// compared.
		if (relation.getId() != null && this.getId() != null) {
			return relation.getId().equals(this.getId());
		}

		// Both this entry and the other get a message created here if they had none, through
		// getMessage.
		Message message = this.getMessage();

		// Number, file name, MIME type and file path are compared only when this entry has a
		// value, so a null here matches anything on the other side.
		if (message.getMessageNo() != null) {

			if (!message.getMessageNo().equals(relation.getMessage().getMessageNo())) return false;

		}

		// The sender id is the one field compared both ways: null equals only null, otherwise the
		// two strings must match.
		if (message.getSenderChateeId() == null ? relation.getMessage().getSenderChateeId() != null : !message.getSenderChateeId().equals(relation.getMessage().getSenderChateeId())) return false;

		if (message.getFileName() != null) {

			if (!message.getFileName().equals(relation.getMessage().getFileName())) return false;

		}

		String myFileMimeType = message.getFileMimeType();

		// The suffix is cut from both types before comparing, so "image/png-set-change" on one
		// side equals "image/png" on the other.
		if(null != myFileMimeType && myFileMimeType.endsWith(POSTFIX_SET_CHANGE)) {
			myFileMimeType = myFileMimeType.substring(0, myFileMimeType.length() - POSTFIX_SET_CHANGE_LENGTH);
		}

		String fileMimType = relation.getMessage().getFileMimeType();

		if(null != fileMimType && fileMimType.endsWith(POSTFIX_SET_CHANGE)) {
			fileMimType = fileMimType.substring(0, fileMimType.length() - POSTFIX_SET_CHANGE_LENGTH);
		}

		if(null != myFileMimeType && !myFileMimeType.equals(fileMimType)) return false;

		if (message.getFilePath() != null) {

			if (!message.getFilePath().equals(relation.getMessage().getFilePath())) return false;

		}

		return true;

	}

	@Override
	public int hashCode() {

		// Hashes only the sender id, the one field that equals always holds alike: rows with the same
		// id are one server row with one sender, and the other message fields may be null on one side.
		int hash = 0;

		// getMessage creates a message when none is held, and a null sender id gives a hash of 0.
		Message message = this.getMessage();

		if (message.getSenderChateeId() != null) {
			hash += message.getSenderChateeId().hashCode() * 31;
		}

		return hash;

	}

	public String getSignature() {

		// Reads the field directly instead of through getMessage, so no message is created here
		// and one must already be set.
		Message message = this.message;

		String fileMimeType = message.getFileMimeType();

		// A null MIME type becomes an empty string so the suffix check can run; other null parts
		// are written by string concatenation as the text null.
		fileMimeType = fileMimeType == null ? "" : fileMimeType;

		// Builds a pipe-separated key of id, number, sender, stripped type, path and name; for id
		// "a", number 5, sender "s", type "image/png-set-change", null path and name "x.png" it
		// yields "|a|5|s|image/png|null|x.png|".
		String signature = "|" + this.getId() + "|";

		signature += message.getMessageNo() + "|";
		signature += message.getSenderChateeId() + "|";
		signature += (fileMimeType.endsWith(POSTFIX_SET_CHANGE) ? fileMimeType.substring(0, fileMimeType.length() - POSTFIX_SET_CHANGE_LENGTH) : fileMimeType) + "|";
		signature += message.getFilePath() + "|";
		signature += message.getFileName() + "|";

		return signature;
	}

	public void setTypeUploadError(Integer typeUploadError) {
		this.typeUploadError = typeUploadError;
	}

	public Integer getTypeUploadError() {
		// A null stored code is reported as 0, both here and in getValueOf, while
		// setTypeUploadError still stores the null as given.
		return typeUploadError != null ? typeUploadError : 0;
	}

	public Integer getProgressInBytes() {
		return progressInBytes;
	}

	public void setProgressInBytes(Integer progressInBytes) {
		this.progressInBytes = progressInBytes;
	}
}
