/*
 * Builds one ChatSessionExtended from the current row of a chat-session cursor, reading each
 * column by a fixed index constant from TellMeChatSessionData, so the query behind the cursor must
 * supply its columns in that order. Common fields are copied first, and then the type flags pick
 * which extra columns are read. One-on-one sessions take chatee and contact columns, groups take
 * relation and owner columns, and feed or closed groups add their own. The only shared state is
 * the application object, which supplies the server time difference added to the sort key.
 */
package tr.com.elrelix.etkinlik.helper;

import android.database.Cursor;

import java.io.Serializable;
import java.sql.Timestamp;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.dal.chatsession.ChatSessionExtended;
import tr.com.elrelix.dal.chatsession.TellMeChatSessionData;

/**
 * Convert cursor  to ChatSession...
 */
public class HelperCursorToChatSessionConverter implements Serializable {	
	/**
	 * Source of the server time difference that is added to each parsed sort key. It is fixed at
	 * construction.
	 */
	private AlchemyApplication alchemy;
	
	public HelperCursorToChatSessionConverter(AlchemyApplication alchemy ) {
		this.alchemy = alchemy;
	}
	
	/**
	 * Only reads from the cursor and never moves or closes it, so the caller positions the cursor
	 * on a row and owns it.
	 */
	public ChatSessionExtended convertToChatSession(Cursor  cursor) {
		
		ChatSessionExtended chatSessionExtended =  new ChatSessionExtended(null);
		
		// Integer flags become true only when they are positive. The three type flags are set
		// before everything else because the branches near the end read them back through
		// isOneOnOne, isFeedGroup and isClosedGroup.
		chatSessionExtended.setFeedGroup(cursor.getInt(TellMeChatSessionData.C_ALL_INDEX_IS_FEED_GROUP) > 0);
		chatSessionExtended.setClosedGroup(cursor.getInt(TellMeChatSessionData.C_ALL_INDEX_IS_CLOSED_GROUP) > 0);
		chatSessionExtended.setOneOnOne(cursor.getInt(TellMeChatSessionData.C_ALL_INDEX_IS_ONE_ON_ONE) > 0);
		
		chatSessionExtended.setId(cursor.getString(TellMeChatSessionData.C_ALL_INDEX_CHATSESSION_ID));
		
		String lastEntryFileName = cursor.getString(TellMeChatSessionData.C_ALL_INDEX_LAST_ENTRY);
		String lastEntryChateeId = cursor.getString(TellMeChatSessionData.C_ALL_INDEX_LAST_ENTRY_CHATEE_ID);
		// The last-entry columns are copied only when the last entry's chatee id is present.
		// Otherwise all five fields keep whatever the new object holds, even though the file name
		// was already read.
		if (lastEntryChateeId != null) {
			chatSessionExtended.setLastEntry(lastEntryFileName);
			chatSessionExtended.setLastEntryChateeId(lastEntryChateeId);
			chatSessionExtended.setLastEntryChateeDisplayName(cursor.getString(TellMeChatSessionData.C_ALL_INDEX_LAST_ENTRY_CHATEE_DISPLAYNAME));
			chatSessionExtended.setLastEntryFileMimeType(cursor.getString(TellMeChatSessionData.C_ALL_INDEX_LAST_ENTRY_FILEMIMETYPE));
			chatSessionExtended.setLastEntryMessageId(cursor.getInt(TellMeChatSessionData.C_ALL_INDEX_C_LAST_ENTRY_MESSAGE_ID));
		}
		
			
		chatSessionExtended.setActive(cursor.getInt(TellMeChatSessionData.C_ALL_INDEX_IS_ACTIVE) > 0);
		chatSessionExtended.setNewMessageCount(cursor.getInt(TellMeChatSessionData.C_ALL_INDEX_NEW_MESSAGE_COUNT));
		chatSessionExtended.setDisplayName(cursor.getString(TellMeChatSessionData.C_ALL_INDEX_DISPLAY_NAME));
		chatSessionExtended.setSearchName(cursor.getString(TellMeChatSessionData.C_ALL_INDEX_SEARCH_NAME));
		
		String sortKeyStr = cursor.getString(TellMeChatSessionData.C_ALL_INDEX_SORT_KEY);
		Timestamp sortKey = null;
		// The stored text is parsed only when it is not the literal word null. The parsed time is
		// then shifted by the server time difference, so with a difference of 5000 ms the sort key
		// lands five seconds later than the stored value. A literal null leaves the sort key
		// unset.
		if(!"null".equals(sortKeyStr)) {
			sortKey = Timestamp.valueOf(sortKeyStr);
			sortKey = new Timestamp(sortKey.getTime() + alchemy.getServerTimeDiff());
			
			chatSessionExtended.setSortKey(sortKey);
		}
		
		chatSessionExtended.setImageUrl(cursor.getString(TellMeChatSessionData.C_ALL_INDEX_IMAGE_URL));
		
		chatSessionExtended.setTimeYear(cursor.getString(TellMeChatSessionData.C_ALL_INDEX_TIME_YEAR));
		chatSessionExtended.setTimeMonth(cursor.getString(TellMeChatSessionData.C_ALL_INDEX_TIME_MONTH));
		chatSessionExtended.setTimeDay  (cursor.getString(TellMeChatSessionData.C_ALL_INDEX_TIME_DAY));
		chatSessionExtended.setTimeWeek(cursor.getString(TellMeChatSessionData.C_ALL_INDEX_TIME_WEEK));
		chatSessionExtended.setTimeHourMinute(cursor.getString(TellMeChatSessionData.C_ALL_INDEX_TIME_HOUR_MINUTE));
		
		chatSessionExtended.setContactCount(cursor.getInt(TellMeChatSessionData.C_ALL_INDEX_CONTACT_COUNT));
		chatSessionExtended.setSentCount(cursor.getInt(TellMeChatSessionData.C_ALL_INDEX_SENT_COUNT));
		
		chatSessionExtended.setVisible(cursor.getInt(TellMeChatSessionData.C_ALL_INDEX_IS_VISIBLE) > 0);
		
		chatSessionExtended.setMessageTypeIndex(cursor.getInt(TellMeChatSessionData.C_ALL_INDEX_MESSAGE_TYPE_INDEX));
		
		// The column holds a TypeNotificationStatus ordinal, so 2 maps to Delivered and 4 maps to
		// Error. Any value outside 0 to 4 throws ArrayIndexOutOfBoundsException, and reordering
		// the enum would change what stored rows mean.
		chatSessionExtended.setTypeLastEntrySign(TypeNotificationStatus.values()[cursor.getInt(TellMeChatSessionData.C_ALL_INDEX_TYPE_LAST_ENTRY_SIGN)]);
		
		String oldestMessageTimeStr = cursor.getString(TellMeChatSessionData.C_ALL_INDEX_OLDEST_MESSAGE_TIME);
		// Unlike the sort key, the oldest message time is stored without the server time shift. A
		// literal null explicitly clears it.
		if(!"null".equals(oldestMessageTimeStr)) {
			chatSessionExtended.setOldestMessageTime(Timestamp.valueOf(oldestMessageTimeStr));
		} else {
			chatSessionExtended.setOldestMessageTime(null);
		}
		
		// One-on-one sessions read only the chatee and contact columns. Every other session is
		// treated as a group and reads the group id, relation and owner columns.
		if(chatSessionExtended.isOneOnOne()) {
			chatSessionExtended.setOtherChateeId(cursor.getString(TellMeChatSessionData.C_ALL_INDEX_OTHER_CHATEE_ID));
			chatSessionExtended.setContactId(cursor.getString(TellMeChatSessionData.C_ALL_INDEX_CONTACT_ID));
			chatSessionExtended.setChateeStatus(cursor.getString(TellMeChatSessionData.C_ALL_INDEX_C_CHATEE_STATUS_DEFINITION));
		} else {
			chatSessionExtended.setChatGroupId(cursor.getString(TellMeChatSessionData.C_ALL_INDEX_CHAT_GROUP_ID));
			String relationId = cursor.getString(TellMeChatSessionData.C_ALL_INDEX_RELATION_ID);
			if(relationId != null) {
				
				chatSessionExtended.setRelationId(relationId);
				
				// fall back to the current time when the stored value can't be parsed
				Timestamp sessionCreateTime;
				try {
					// Timestamp.valueOf accepts only the yyyy-mm-dd hh:mm:ss[.fffffffff] layout
					// and throws IllegalArgumentException for anything else.
					sessionCreateTime = Timestamp.valueOf(cursor.getString(TellMeChatSessionData.C_ALL_INDEX_RELATION_CREATE_TIME));
				} catch(IllegalArgumentException e) {
					sessionCreateTime = new Timestamp(System.currentTimeMillis());
				}
				chatSessionExtended.setRelationCreateTime(sessionCreateTime);
			}
			
			chatSessionExtended.setOwner(cursor.getInt(TellMeChatSessionData.C_ALL_INDEX_IS_OWNER) > 0);
			
			// When both the feed and closed flags are set, the feed branch wins and the
			// closed-group columns are skipped. A group with neither flag gets only the common
			// group fields.
			if(chatSessionExtended.isFeedGroup()) {
				
				
				
				// Feed groups also carry an other-chatee id, read from the same column that
				// one-on-one sessions use.
				chatSessionExtended.setOtherChateeId(cursor.getString(TellMeChatSessionData.C_ALL_INDEX_OTHER_CHATEE_ID));
			
				chatSessionExtended.setDefinition(cursor.getString(TellMeChatSessionData.C_ALL_INDEX_GROUP_DEFINITION));
				chatSessionExtended.setLongDefinition(cursor.getString(TellMeChatSessionData.C_ALL_INDEX_GROUP_LONG_DEFINITION));
				chatSessionExtended.setLongDefinitionLink(cursor.getString(TellMeChatSessionData.C_ALL_INDEX_GROUP_LONG_DEFINITION_LINK));
				chatSessionExtended.setWebsite(cursor.getString(TellMeChatSessionData.C_ALL_INDEX_GROUP_WEBSITE));
				chatSessionExtended.setEmail(cursor.getString(TellMeChatSessionData.C_ALL_INDEX_GROUP_EMAIL));
				chatSessionExtended.setPhoneNumber(cursor.getString(TellMeChatSessionData.C_ALL_INDEX_GROUP_PHONE_NUMBER));
				chatSessionExtended.setAddress1(cursor.getString(TellMeChatSessionData.C_ALL_INDEX_GROUP_ADDRESS1));
				chatSessionExtended.setAddress2(cursor.getString(TellMeChatSessionData.C_ALL_INDEX_GROUP_ADDRESS2));
				chatSessionExtended.setAddressLocationUrl(cursor.getString(TellMeChatSessionData.C_ALL_INDEX_GROUP_ADDRESS_LOCATION_URL));
				
				chatSessionExtended.setGroupCountry(cursor.getString(TellMeChatSessionData.C_ALL_INDEX_GROUP_COUNTRY));
				chatSessionExtended.setGroupCounty(cursor.getString(TellMeChatSessionData.C_ALL_INDEX_GROUP_COUNTY));
				chatSessionExtended.setGroupCity(cursor.getString(TellMeChatSessionData.C_ALL_INDEX_GROUP_CITY));
				
				chatSessionExtended.setCacheCtrMediaMessages(cursor.getInt(TellMeChatSessionData.C_ALL_INDEX_CACHE_CTR_MEDIA_MESSAGES));
				chatSessionExtended.setCacheCtrMessages(cursor.getInt(TellMeChatSessionData.C_ALL_INDEX_CACHE_CTR_MESSAGES));
				chatSessionExtended.setCacheCtrMembers(cursor.getInt(TellMeChatSessionData.C_ALL_INDEX_CACHE_CTR_MEMBERS));
	
				
				chatSessionExtended.setFeedGroupBackgroundColor(cursor.getString(TellMeChatSessionData.C_ALL_INDEX_FEED_GROUP_BACKGROUND_COLOR));

				boolean verifed = (cursor.getInt(TellMeChatSessionData.C_ALL_INDEX_IS_VERIFIED) > 0);
				chatSessionExtended.setVerified(verifed);
				
			} else if(chatSessionExtended.isClosedGroup()) {
				chatSessionExtended.setGroupMemberNames(cursor.getString(TellMeChatSessionData.C_ALL_INDEX_GROUP_MEMBER_NAMES));
				
				String groupMemberUpdateStr = cursor.getString(TellMeChatSessionData.C_ALL_INDEX_GROUP_MEMBER_UPDATE_TIME);
				Timestamp groupMemberUpdate = null;
				// This check handles both a real SQL null and the literal word null, and either
				// one leaves the update time null.
				if(groupMemberUpdateStr != null && !"null".equals(groupMemberUpdateStr)) {
					groupMemberUpdate = Timestamp.valueOf(groupMemberUpdateStr);
				}
				chatSessionExtended.setGroupMemberUpdateTime(groupMemberUpdate);
			}
		}	
		
		return chatSessionExtended;
	}
}
