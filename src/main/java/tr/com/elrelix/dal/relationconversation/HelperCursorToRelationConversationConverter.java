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

	private TellMeStringUtils tellMeStringUtils;

	private AlchemyApplication alchemy;

	public HelperCursorToRelationConversationConverter(AlchemyApplication alchemy) {
		this.alchemy = alchemy;
	}

	public RelationConversation convertToRelationConversation(Cursor cursor) {

		RelationConversation relationConversation = new RelationConversation();

		tellMeStringUtils = new TellMeStringUtils();

		String strMessageCreateTime = cursor.getString(9);
		Timestamp messageCreateTime = Timestamp.valueOf(strMessageCreateTime);
		Timestamp messageCreateTimeServer = new Timestamp(messageCreateTime.getTime() + alchemy.getServerTimeDiff().longValue());
		

		relationConversation.setId(cursor.getString(1));
		relationConversation.setCreateTime(messageCreateTimeServer);
		relationConversation.setChatSessionId(cursor.getString(12));
		relationConversation.setMessageId(cursor.getString(13));
		relationConversation.getMessage().setMessageNo(cursor.getInt(21));
		relationConversation.setChateeId(cursor.getString(16));
		relationConversation.getMessage().setSenderChateeId(relationConversation.getChateeId());
		relationConversation.setMessageText(cursor.getString(17));
		relationConversation.getMessage().setDefinition(cursor.getString(18));
		relationConversation.getMessage().setOriginalMessageId(cursor.getString(41));
		relationConversation.getMessage().setReferencingMessageId(cursor.getString(33));
		relationConversation.setAutoIncrementId(cursor.getInt(35));
		relationConversation.setMessageDate(tellMeStringUtils.convertToDateFormat(Calendar.getInstance(), messageCreateTimeServer));
		relationConversation.setMessageTime(messageCreateTimeServer.toString().substring(11, 16));

		String deliveryTimeStr = (String) cursor.getString(14);
		if ("null".equals(deliveryTimeStr)) {
			deliveryTimeStr = null;
		}

		relationConversation.setActive(getBooleanValueFor(cursor, 37));

		if (deliveryTimeStr != null) {
			Timestamp deliveryTime = Timestamp.valueOf(deliveryTimeStr);
			relationConversation.setDeliveryTime(deliveryTime);
		}

		String notifiedTimeStr = (String) cursor.getString(15);
		if (notifiedTimeStr != null) {
			Timestamp notifiedTime = Timestamp.valueOf(notifiedTimeStr);
			relationConversation.setNotifiedTime(notifiedTime);
		}

		relationConversation.setNotified(getBooleanValueFor(cursor, 30));
		relationConversation.setIsCanceled(getBooleanValueFor(cursor, 34));
		relationConversation.setIsDeleted(getBooleanValueFor(cursor, 38));
		relationConversation.setTombstone(getBooleanValueFor(cursor, 39));

		String mimeType = (String) cursor.getString(8);
		if (mimeType != null) {
			relationConversation.setIsDownloaded(getBooleanValueFor(cursor, 24));
			relationConversation.setFileMimeType(mimeType);
			relationConversation.setIsAvailable(cursor.getInt(2) > 0);
			relationConversation.setTypeUploadError(cursor.getInt(3));
			relationConversation.setFilePath(cursor.getString(6));
			relationConversation.setFileSize(cursor.getLong(19));
			relationConversation.setThumbnailImagePath(cursor.getString(22));
			relationConversation.setFileName(cursor.getString(26));
			relationConversation.setProgress(cursor.getInt(5));
			relationConversation.setProgressInBytes(cursor.getInt(4));
			relationConversation.setFileUri(cursor.getString(28));
			relationConversation.setPreviewUri(cursor.getString(7));
			if (mimeType.startsWith("audio") || mimeType.startsWith("video")) {
				relationConversation.setDuration(cursor.getString(23));

			} else if (mimeType.equals("application/vnd.alchemy.link.web")) {
				relationConversation.setLinkShare(true);
			}
		}

		int notificationStatusOrdinal = cursor.getInt(29);
		TypeNotificationStatus typeNotificationStatus = TypeNotificationStatus.values()[notificationStatusOrdinal];
		relationConversation.setTypeNotificationStatus(typeNotificationStatus);

		return relationConversation;

	}

	private Boolean getBooleanValueFor(Cursor cursor, int position) {
		String isNotified = (String) cursor.getString(position);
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
