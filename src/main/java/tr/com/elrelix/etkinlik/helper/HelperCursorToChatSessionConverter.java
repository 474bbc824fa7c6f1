package tr.com.elrelix.etkinlik.helper;

import android.database.Cursor;

import java.io.Serializable;
import java.sql.Timestamp;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.dal.chatsession.ChatSessionExtended;

/**
 * Convert cursor  to ChatSession...
 */
public class HelperCursorToChatSessionConverter implements Serializable {	
	private AlchemyApplication alchemy;
	
	public HelperCursorToChatSessionConverter(AlchemyApplication alchemy ) {
		this.alchemy = alchemy;
	}
	
	/**
	 * Column indices are positional and must match the column order of the query that produced the
	 * cursor; the cursor must already be on a row.
	 */
	public ChatSessionExtended convertToChatSession(Cursor  cursor) {
		
		ChatSessionExtended chatSessionExtended =  new ChatSessionExtended(null);
		
		// The three type flags are read first because the branches below depend on them.
		chatSessionExtended.setFeedGroup(cursor.getInt(18) > 0);
		chatSessionExtended.setClosedGroup(cursor.getInt(19) > 0);
		chatSessionExtended.setOneOnOne(cursor.getInt(20) > 0);
		
		chatSessionExtended.setId(cursor.getString(1));
		
		String lastEntryFileName = cursor.getString(6);
		String lastEntryChateeId = cursor.getString(4);
		// Last-entry fields are set only when column 4 holds a chatee id, so the file name from
		// column 6 is otherwise dropped.
		if (lastEntryChateeId != null) {
			chatSessionExtended.setLastEntry(lastEntryFileName);
			chatSessionExtended.setLastEntryChateeId(lastEntryChateeId);
			chatSessionExtended.setLastEntryChateeDisplayName(cursor.getString(5));
			chatSessionExtended.setLastEntryFileMimeType(cursor.getString(7));
			chatSessionExtended.setLastEntryMessageId(cursor.getInt(57));
		}
		
			
		chatSessionExtended.setActive(cursor.getInt(3) > 0);
		chatSessionExtended.setNewMessageCount(cursor.getInt(11));
		chatSessionExtended.setDisplayName(cursor.getString(2));
		chatSessionExtended.setSearchName(cursor.getString(8));
		
		String sortKeyStr = cursor.getString(10);
		Timestamp sortKey = null;
		// Only the literal text "null" skips parsing; any other value must be in Timestamp.valueOf
		// format, yyyy-mm-dd hh:mm:ss[.f].
		if(!"null".equals(sortKeyStr)) {
			sortKey = Timestamp.valueOf(sortKeyStr);
			// Shifts the stored time by the server offset in milliseconds, e.g. 12:00:00.000 with
			// a diff of 1500 becomes 12:00:01.500.
			sortKey = new Timestamp(sortKey.getTime() + alchemy.getServerTimeDiff());
			
			chatSessionExtended.setSortKey(sortKey);
		}
		
		chatSessionExtended.setImageUrl(cursor.getString(9));
		
		chatSessionExtended.setTimeYear(cursor.getString(13));
		chatSessionExtended.setTimeMonth(cursor.getString(14));
		chatSessionExtended.setTimeDay  (cursor.getString(16));
		chatSessionExtended.setTimeWeek(cursor.getString(15));
		chatSessionExtended.setTimeHourMinute(cursor.getString(17));
		
		chatSessionExtended.setContactCount(cursor.getInt(51));
		chatSessionExtended.setSentCount(cursor.getInt(53));
		
		chatSessionExtended.setVisible(cursor.getInt(32) > 0);
		
		chatSessionExtended.setMessageTypeIndex(cursor.getInt(54));
		
		// Column 22 holds an ordinal of TypeNotificationStatus, so it must lie between 0 and 4.
		chatSessionExtended.setTypeLastEntrySign(TypeNotificationStatus.values()[cursor.getInt(22)]);
		
		String oldestMessageTimeStr = cursor.getString(50);
		// Unlike the sort key, this time is not shifted by the server offset.
		if(!"null".equals(oldestMessageTimeStr)) {
			chatSessionExtended.setOldestMessageTime(Timestamp.valueOf(oldestMessageTimeStr));
		} else {
			chatSessionExtended.setOldestMessageTime(null);
		}
		
		// One-on-one is checked before the group flags, so a row with several flags set takes the
		// first matching branch.
		if(chatSessionExtended.isOneOnOne()) {
			chatSessionExtended.setOtherChateeId(cursor.getString(23));
			chatSessionExtended.setContactId(cursor.getString(33));
			chatSessionExtended.setChateeStatus(cursor.getString(56));
		} else {
			chatSessionExtended.setChatGroupId(cursor.getString(12));
			String relationId = cursor.getString(25);
			if(relationId != null) {
				
				chatSessionExtended.setRelationId(relationId);
				
				// fall back to the current time when the stored value can't be parsed
				Timestamp sessionCreateTime;
				try {
					sessionCreateTime = Timestamp.valueOf(cursor.getString(26));
				} catch(IllegalArgumentException e) {
					sessionCreateTime = new Timestamp(System.currentTimeMillis());
				}
				// A relation create time is set only when a relation id exists.
				chatSessionExtended.setRelationCreateTime(sessionCreateTime);
			}
			
			chatSessionExtended.setOwner(cursor.getInt(27) > 0);
			
			// A feed group is checked before a closed group; a closed group's member fields are
			// read only when the feed flag is off.
			if(chatSessionExtended.isFeedGroup()) {
				
				
				
				chatSessionExtended.setOtherChateeId(cursor.getString(23));
			
				chatSessionExtended.setDefinition(cursor.getString(34));
				chatSessionExtended.setLongDefinition(cursor.getString(52));
				chatSessionExtended.setLongDefinitionLink(cursor.getString(43));
				chatSessionExtended.setWebsite(cursor.getString(35));
				chatSessionExtended.setEmail(cursor.getString(44));
				chatSessionExtended.setPhoneNumber(cursor.getString(36));
				chatSessionExtended.setAddress1(cursor.getString(38));
				chatSessionExtended.setAddress2(cursor.getString(39));
				chatSessionExtended.setAddressLocationUrl(cursor.getString(37));
				
				chatSessionExtended.setGroupCountry(cursor.getString(42));
				chatSessionExtended.setGroupCounty(cursor.getString(40));
				chatSessionExtended.setGroupCity(cursor.getString(41));
				
				chatSessionExtended.setCacheCtrMediaMessages(cursor.getInt(48));
				chatSessionExtended.setCacheCtrMessages(cursor.getInt(47));
				chatSessionExtended.setCacheCtrMembers(cursor.getInt(46));
	
				
				chatSessionExtended.setFeedGroupBackgroundColor(cursor.getString(49));

				boolean verifed = (cursor.getInt(21) > 0);
				chatSessionExtended.setVerified(verifed);
				
			} else if(chatSessionExtended.isClosedGroup()) {
				chatSessionExtended.setGroupMemberNames(cursor.getString(28));
				
				String groupMemberUpdateStr = cursor.getString(55);
				Timestamp groupMemberUpdate = null;
				// This branch also accepts a real null, leaving the update time null.
				if(groupMemberUpdateStr != null && !"null".equals(groupMemberUpdateStr)) {
					groupMemberUpdate = Timestamp.valueOf(groupMemberUpdateStr);
				}
				chatSessionExtended.setGroupMemberUpdateTime(groupMemberUpdate);
			}
		}	
		
		return chatSessionExtended;
	}
}
