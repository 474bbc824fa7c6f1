/*
 * Builds a RelationConversation from the row the cursor is currently on, copying columns into the
 * conversation and into its nested message. The create time is parsed as JDBC timestamp text and
 * then shifted by the application's server time difference. That shifted value feeds the create
 * time, the date text and the HH:mm time text. Optional columns, such as delivery time, notified
 * time and the file details, are applied only when they hold a value. Flag columns go through
 * getBooleanValueFor, which can return true, false or null. The converter never moves the cursor,
 * so the caller must position it first.
 */
package tr.com.elrelix.dal.relationconversation;

import android.database.Cursor;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Calendar;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.etkinlik.helper.TypeNotificationStatus;
import tr.com.elrelix.etkinlik.model.RelationConversation;
import tr.com.elrelix.tools.TellMeStringUtils;

public class HelperCursorToRelationConversationConverter implements Serializable {

	/**
	 * Holds a new TellMeStringUtils that convertToRelationConversation creates on every call, not
	 * one made in the constructor.
	 */
	private TellMeStringUtils tellMeStringUtils;

	private AlchemyApplication alchemy;

	public HelperCursorToRelationConversationConverter(AlchemyApplication alchemy) {
		this.alchemy = alchemy;
	}

	public RelationConversation convertToRelationConversation(Cursor cursor) {

		RelationConversation relationConversation = new RelationConversation();

		tellMeStringUtils = new TellMeStringUtils();

		String strMessageCreateTime = cursor.getString(TellMeRelationConversationData.C_ALL_INDEX_CREATE_TIME);
		// Timestamp.valueOf needs text like "yyyy-mm-dd hh:mm:ss[.f...]", and a null or malformed
		// column throws IllegalArgumentException.
		Timestamp messageCreateTime = Timestamp.valueOf(strMessageCreateTime);
		// Adds getServerTimeDiff in milliseconds to the stored time. For example, a stored
		// 10:00:00 with a diff of 3,600,000 becomes 11:00:00. Unboxing with longValue throws
		// NullPointerException when the diff is null.
		Timestamp messageCreateTimeServer = new Timestamp(messageCreateTime.getTime() + alchemy.getServerTimeDiff().longValue());
		

		relationConversation.setId(cursor.getString(TellMeRelationConversationData.C_ALL_INDEX_RELATION_CONVERSATION_ID));
		relationConversation.setCreateTime(messageCreateTimeServer);
		relationConversation.setChatSessionId(cursor.getString(TellMeRelationConversationData.C_ALL_INDEX_CHAT_SESSION_ID));
		relationConversation.setMessageId(cursor.getString(TellMeRelationConversationData.C_ALL_INDEX_MESSAGE_ID));
		relationConversation.getMessage().setMessageNo(cursor.getInt(TellMeRelationConversationData.C_ALL_INDEX_MESSAGE_NO));
		relationConversation.setChateeId(cursor.getString(TellMeRelationConversationData.C_ALL_INDEX_SENDER_CHATEE_ID));
		// Copies the sender id from the conversation's chatee id, so the conversation and its
		// message carry the same value.
		relationConversation.getMessage().setSenderChateeId(relationConversation.getChateeId());
		relationConversation.setMessageText(cursor.getString(TellMeRelationConversationData.C_ALL_INDEX_MESSAGE_TEXT));
		relationConversation.getMessage().setDefinition(cursor.getString(TellMeRelationConversationData.C_ALL_INDEX_DEFINITION));
		relationConversation.getMessage().setOriginalMessageId(cursor.getString(TellMeRelationConversationData.C_ALL_INDEX_ORIGINAL_MESSAGE_ID));
		relationConversation.getMessage().setReferencingMessageId(cursor.getString(TellMeRelationConversationData.C_ALL_INDEX_REFERANCE_MESSAGE_ID));
		relationConversation.setAutoIncrementId(cursor.getInt(TellMeRelationConversationData.C_ALL_INDEX_AUTO_INCREMENT_ID));
		relationConversation.setMessageDate(tellMeStringUtils.convertToDateFormat(Calendar.getInstance(), messageCreateTimeServer));
		// Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.f...", with the date in characters 0 to 9
		// and a space at 10. Characters 11 to 15 are therefore hour and minute, so "...
		// 14:05:30.0" yields "14:05".
		relationConversation.setMessageTime(messageCreateTimeServer.toString().substring(11, 16));

		String deliveryTimeStr = cursor.getString(TellMeRelationConversationData.C_ALL_INDEX_DELIVERY_TIME);
		// Treats the literal text "null" like a SQL NULL, so no delivery time is set.
		if ("null".equals(deliveryTimeStr)) {
			deliveryTimeStr = null;
		}

		// Reads a raw column position instead of a named index. The flag is null when the column
		// holds anything other than "0" or "1".
		relationConversation.setActive(getBooleanValueFor(cursor, 37));

		if (deliveryTimeStr != null) {
			Timestamp deliveryTime = Timestamp.valueOf(deliveryTimeStr);
			relationConversation.setDeliveryTime(deliveryTime);
		}

		String notifiedTimeStr = cursor.getString(TellMeRelationConversationData.C_ALL_INDEX_NOTIFIED_TIME);
		// A SQL NULL leaves the notified time unset.
		if (notifiedTimeStr != null) {
			Timestamp notifiedTime = Timestamp.valueOf(notifiedTimeStr);
			relationConversation.setNotifiedTime(notifiedTime);
		}

		relationConversation.setNotified(getBooleanValueFor(cursor, 30));
		relationConversation.setIsCanceled(getBooleanValueFor(cursor, 34));
		relationConversation.setIsDeleted(getBooleanValueFor(cursor, 38));
		relationConversation.setTombstone(getBooleanValueFor(cursor, 39));

		String mimeType = cursor.getString(TellMeRelationConversationData.C_ALL_INDEX_MIME_TYPE);
		// Reads the file columns only when a MIME type is stored. Rows without one keep the
		// RelationConversation defaults for all of these fields.
		if (mimeType != null) {
			relationConversation.setIsDownloaded(getBooleanValueFor(cursor, 24));
			relationConversation.setFileMimeType(mimeType);
			// Any positive integer counts as available, and zero or a negative value counts as not
			// available.
			relationConversation.setIsAvailable(cursor.getInt(TellMeRelationConversationData.C_ALL_INDEX_IS_AVAILABLE) > 0);
			relationConversation.setTypeUploadError(cursor.getInt(TellMeRelationConversationData.C_ALL_INDEX_TYPE_UPLOAD_ERROR));
			relationConversation.setFilePath(cursor.getString(TellMeRelationConversationData.C_ALL_INDEX_FILE_PATH));
			relationConversation.setFileSize(cursor.getLong(TellMeRelationConversationData.C_ALL_INDEX_FILE_SIZE));
			relationConversation.setThumbnailImagePath(cursor.getString(TellMeRelationConversationData.C_ALL_INDEX_THUMB_IMAGE_PATH));
			relationConversation.setFileName(cursor.getString(TellMeRelationConversationData.C_ALL_INDEX_FILE_NAME));
			relationConversation.setProgress(cursor.getInt(TellMeRelationConversationData.C_ALL_INDEX_PROGRESS));
			relationConversation.setProgressInBytes(cursor.getInt(TellMeRelationConversationData.C_ALL_INDEX_PROGRESS_IN_BYTES_LONG));
			relationConversation.setFileUri(cursor.getString(TellMeRelationConversationData.C_ALL_INDEX_FILE_URI));
			relationConversation.setPreviewUri(cursor.getString(TellMeRelationConversationData.C_ALL_INDEX_PREVIEWS_URI));
			if (mimeType.startsWith("audio") || mimeType.startsWith("video")) {
				relationConversation.setDuration(cursor.getString(TellMeRelationConversationData.C_ALL_INDEX_DURATION));

			} else if (mimeType.equals("application/vnd.alchemy.link.web")) {
				relationConversation.setLinkShare(true);
			}
		}

		int notificationStatusOrdinal = cursor.getInt(TellMeRelationConversationData.C_ALL_INDEX_TYPE_NOTIFICATION_STATUS);
		// Uses the stored integer as an ordinal into TypeNotificationStatus.values(). Reordering
		// the enum constants changes what existing rows map to, and an out-of-range value throws
		// ArrayIndexOutOfBoundsException.
		TypeNotificationStatus typeNotificationStatus = TypeNotificationStatus.values()[notificationStatusOrdinal];
		relationConversation.setTypeNotificationStatus(typeNotificationStatus);

		return relationConversation;

	}

	/**
	 * Returns a boxed Boolean so a caller gets three states: "0" gives false, "1" gives true, and
	 * null or any other text, such as "true", gives null. The local name isNotified is used for
	 * every flag column passed in.
	 */
	private Boolean getBooleanValueFor(Cursor cursor, int position) {
		String isNotified = cursor.getString(position);
		if (isNotified != null) {
			if (isNotified.equals("0")) {
				return false;
			} else if (isNotified.equals("1")) {
				return true;
			}
		}
		return null;
	}

}
