/*
 * Holds one chat session's state and exposes it to the generic model layer by column name. Related
 * records are kept as objects: the client and agent chatees, the agent and chat groups, and the
 * author of the last entry. Each has an id setter that creates an id-only placeholder when no
 * object is held yet. getValueOf and setValueOf send base columns to BaseDataModel and ChatSession
 * columns to these accessors. getForeignObjectOf and setForeignObjectOf swap the related objects
 * themselves. Equality is by id alone.
 */
package tr.com.elrelix.etkinlik.model;

import java.sql.Timestamp;

import tr.com.elrelix.base.model.BaseDataModel;
import tr.com.elrelix.base.model.BaseModel;
import tr.com.elrelix.base.model.ColumnDefinition;
import tr.com.elrelix.base.model.ColumnsBase;
import tr.com.elrelix.base.model.ForeignKeyColumnDefinition;
import tr.com.elrelix.etkinlik.model.dao.ColumnsChatSession;

public class ChatSession extends BaseDataModel<ChatSession, Kullanici> {

	// Seconds since the client's last update after which the client counts as dead.
	private static final long WAIT_TIME = 30;

	private Chatee chateeClient;
	private String displayName;
	private String searchName;
	private String imageUrl;
	private Chatee chateeAgent;
	private LookupAgentGroup lookupAgentGroup;
	private LookupChatGroup lookupChatGroup;
	private Chatee lastEntryChatee;
	private String lastEntry;
	private String lastEntryFileMimeType;

	/**
	 * Stored as a primitive int, so it reads 0 until set.
	 */
	private int newMessageCount;

	private Timestamp lastEntryTime;

	/**
	 * A Boolean object, so null means not set, which is distinct from false.
	 */
	private Boolean closeRequestFlag;

	private Timestamp sortKey;

	public ChatSession() {
		// A session built this way has a null id, and equals treats it as different from every
		// session, itself included.
		this(null);
	}

	public ChatSession(String id) {
		this.setId(id);
	}

	public void setChateeClient(Chatee chateeClient) {
		this.chateeClient = chateeClient;
	}

	public Chatee getChateeClient() {
		return chateeClient;
	}

	/**
	 * A null id is ignored, so it never clears the reference. If a chatee is already held, its id
	 * is changed in place, and every other holder of that same Chatee object sees the change.
	 * Otherwise an id-only Chatee is created.
	 */
	public void setChateeClientId(String id) {
		if (id == null) {
			return;
		}
		if (chateeClient != null) {
			chateeClient.setId(id);
		} else {
			setChateeClient(new Chatee(id));
		}
	}

	/**
	 * Returns null when no client chatee is attached.
	 */
	public String getChateeClientId() {
		if (chateeClient != null) {
			return chateeClient.getId();
		}
		return null;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setSearchName(String searchName) {
		this.searchName = searchName;
	}

	public String getSearchName() {
		return searchName;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setChateeAgent(Chatee chateeAgent) {
		this.chateeAgent = chateeAgent;
	}

	public Chatee getChateeAgent() {
		return chateeAgent;
	}

	/**
	 * Follows the same rules as setChateeClientId: null is ignored, a held object is relabeled in
	 * place, and otherwise a placeholder is created.
	 */
	public void setChateeAgentId(String id) {
		if (id == null) {
			return;
		}
		if (chateeAgent != null) {
			chateeAgent.setId(id);
		} else {
			setChateeAgent(new Chatee(id));
		}
	}

	public String getChateeAgentId() {
		if (chateeAgent != null) {
			return chateeAgent.getId();
		}
		return null;
	}

	public void setLookupAgentGroup(LookupAgentGroup lookupAgentGroup) {
		this.lookupAgentGroup = lookupAgentGroup;
	}

	public LookupAgentGroup getLookupAgentGroup() {
		return lookupAgentGroup;
	}

	public void setLookupAgentGroupId(String id) {
		if (id == null) {
			return;
		}
		if (lookupAgentGroup != null) {
			lookupAgentGroup.setId(id);
		} else {
			setLookupAgentGroup(new LookupAgentGroup(id));
		}
	}

	public String getLookupAgentGroupId() {
		if (lookupAgentGroup != null) {
			return lookupAgentGroup.getId();
		}
		return null;
	}

	public void setLookupChatGroup(LookupChatGroup lookupChatGroup) {
		this.lookupChatGroup = lookupChatGroup;
	}

	public LookupChatGroup getLookupChatGroup() {
		return lookupChatGroup;
	}

	public void setLookupChatGroupId(String id) {
		if (id == null) {
			return;
		}
		if (lookupChatGroup != null) {
			lookupChatGroup.setId(id);
		} else {
			setLookupChatGroup(new LookupChatGroup(id));
		}
	}

	public String getLookupChatGroupId() {
		if (lookupChatGroup != null) {
			return lookupChatGroup.getId();
		}
		return null;
	}

	public void setLastEntryChatee(Chatee lastEntryChatee) {
		this.lastEntryChatee = lastEntryChatee;
	}

	public Chatee getLastEntryChatee() {
		return lastEntryChatee;
	}

	public void setLastEntryChateeId(String id) {
		if (id == null) {
			return;
		}
		if (lastEntryChatee != null) {
			lastEntryChatee.setId(id);
		} else {
			setLastEntryChatee(new Chatee(id));
		}
	}

	public String getLastEntryChateeId() {
		if (lastEntryChatee != null) {
			return lastEntryChatee.getId();
		}
		return null;
	}

	public void setCloseRequestFlag(Boolean closeRequestFlag) {
		this.closeRequestFlag = closeRequestFlag;
	}

	public Boolean getCloseRequestFlag() {
		return closeRequestFlag;
	}

	public String getLastEntry() {
		return lastEntry;
	}

	public void setLastEntry(String lastEntry) {
		this.lastEntry = lastEntry;
	}

	public String getLastEntryFileMimeType() {
		return lastEntryFileMimeType;
	}

	public void setLastEntryFileMimeType(String lastEntryFileMimeType) {
		this.lastEntryFileMimeType = lastEntryFileMimeType;
	}

	public void setNewMessageCount(int newMessageCount) {
		this.newMessageCount = newMessageCount;
	}

	public int getNewMessageCount() {
		return newMessageCount;
	}

	public Timestamp getLastEntryTime() {
		return lastEntryTime;
	}

	public void setLastEntryTime(Timestamp lastEntryTime) {
		this.lastEntryTime = lastEntryTime;
	}

	public Boolean getClientDead(){
		// chateeClient and its update time must both be set. Milliseconds are divided by 1000 with
		// integer division before the comparison. An update 30.9 s ago gives 30 and still counts
		// as alive, while 31 s gives 31 and counts as dead.
		if((System.currentTimeMillis() - getChateeClient().getUpdateTime().getTime()) / 1000 > WAIT_TIME){
			return true;
		}else{
			return false;
		}
	}

	@Override
	public Object getValueOf( String columnName ) {
		// Base columns are tried first, so the superclass answers them. A name unknown to both
		// column sets ends in IllegalArgumentException, and so does a ChatSession column not
		// matched below.
		if (ColumnsBase.getInstance().getColumnDefinition(columnName) != null) {
			return super.getValueOf(columnName);
		}
		ColumnDefinition columnDefinition = ColumnsChatSession.getInstance().getColumnDefinition(columnName);
		if (columnDefinition != null) {
			// Columns are matched by comparing the hashCode values of their definitions, not by
			// reference.
			int hashCode = columnDefinition.hashCode();
			if (hashCode == ColumnsChatSession.CHATEE_CLIENT_ID.hashCode()) {
				return getChateeClientId();
			}
			if (hashCode == ColumnsChatSession.CHATEE_AGENT_ID.hashCode()) {
				return getChateeAgentId();
			}
			if (hashCode == ColumnsChatSession.L_AGENT_GROUP_ID.hashCode()) {
				return getLookupAgentGroupId();
			}
			if (hashCode == ColumnsChatSession.L_CHAT_GROUP_ID.hashCode()) {
				return getLookupChatGroupId();
			}
			if (hashCode == ColumnsChatSession.LAST_ENTRY_CHATEE_ID.hashCode()) {
				return getLastEntryChateeId();
			}
			if (hashCode == ColumnsChatSession.LAST_ENTRY.hashCode()) {
				return getLastEntry();
			}
			if (hashCode == ColumnsChatSession.LAST_ENTRY_FILE_MIME_TYPE.hashCode()) {
				return getLastEntryFileMimeType();
			}
			if (hashCode == ColumnsChatSession.LAST_ENTRY_TIME.hashCode()) {
				return getLastEntryTime();
			}
			if (hashCode == ColumnsChatSession.CLOSE_REQUEST_FLAG.hashCode()) {
				return getCloseRequestFlag();
			}
			if (hashCode == ColumnsChatSession.NEW_MESSAGE_COUNT.hashCode()) {
				// The int is autoboxed to Integer for the Object return.
				return getNewMessageCount();
			}
		}
		throw new IllegalArgumentException(columnName);
	}

	@Override
	public void setValueOf( String columnName, Object value ) {
		if (ColumnsBase.getInstance().getColumnDefinition(columnName) != null) {
			super.setValueOf(columnName, value);
			return;
		}
		ColumnDefinition columnDefinition = ColumnsChatSession.getInstance().getColumnDefinition(columnName);
		// Unknown names throw. A ChatSession column that is not listed below has no effect.
		if (columnDefinition == null) {
			throw new IllegalArgumentException(columnName);
		}
		int hashCode = columnDefinition.hashCode();
		if (hashCode == ColumnsChatSession.CHATEE_CLIENT_ID.hashCode()) {
			// Id columns go through the id setters, so a null value leaves the current reference
			// unchanged rather than clearing it.
			setChateeClientId((String)value);
		} else if (hashCode == ColumnsChatSession.CHATEE_AGENT_ID.hashCode()) {
			setChateeAgentId((String)value);
		} else if (hashCode == ColumnsChatSession.L_AGENT_GROUP_ID.hashCode()) {
			setLookupAgentGroupId((String)value);
		} else if (hashCode == ColumnsChatSession.L_CHAT_GROUP_ID.hashCode()) {
			setLookupChatGroupId((String)value);
		} else if (hashCode == ColumnsChatSession.LAST_ENTRY_CHATEE_ID.hashCode()) {
			setLastEntryChateeId((String)value);
		} else if (hashCode == ColumnsChatSession.LAST_ENTRY.hashCode()) {
			setLastEntry((String)value);
		} else if (hashCode == ColumnsChatSession.LAST_ENTRY_FILE_MIME_TYPE.hashCode()) {
			setLastEntryFileMimeType((String)value);
		} else if (hashCode == ColumnsChatSession.LAST_ENTRY_TIME.hashCode()) {
			setLastEntryTime((Timestamp)value);
		} else if (hashCode == ColumnsChatSession.CLOSE_REQUEST_FLAG.hashCode()) {
			setCloseRequestFlag((Boolean)value);
		} else if (hashCode == ColumnsChatSession.NEW_MESSAGE_COUNT.hashCode()) {
			// Unboxing requires a non-null Integer. A null value throws NullPointerException, and
			// any other type throws ClassCastException.
			setNewMessageCount((Integer)value);
		}
	}

	@Override
	public BaseModel getForeignObjectOf(ForeignKeyColumnDefinition foreignKeyColumnDefinition) {
		// Maps the five foreign-key columns to their held objects; any other key goes to the
		// superclass.
		if (ColumnsChatSession.CHATEE_CLIENT_ID.hashCode() == foreignKeyColumnDefinition.hashCode()) {
			return getChateeClient();
		}
		if (ColumnsChatSession.CHATEE_AGENT_ID.hashCode() == foreignKeyColumnDefinition.hashCode()) {
			return getChateeAgent();
		}
		if (ColumnsChatSession.L_AGENT_GROUP_ID.hashCode() == foreignKeyColumnDefinition.hashCode()) {
			return getLookupAgentGroup();
		}
		if (ColumnsChatSession.L_CHAT_GROUP_ID.hashCode() == foreignKeyColumnDefinition.hashCode()) {
			return getLookupChatGroup();
		}
		if (ColumnsChatSession.LAST_ENTRY_CHATEE_ID.hashCode() == foreignKeyColumnDefinition.hashCode()) {
			return getLastEntryChatee();
		}
		return super.getForeignObjectOf(foreignKeyColumnDefinition);
	}

	@Override
	public void setForeignObjectOf(ForeignKeyColumnDefinition foreignKeyColumnDefinition, BaseModel foreignObject) {
		// Replaces the whole related object, so a null foreignObject clears the link. The id
		// setters, by contrast, ignore null.
		if (ColumnsChatSession.CHATEE_CLIENT_ID.hashCode() == foreignKeyColumnDefinition.hashCode()) {
			setChateeClient((Chatee)foreignObject);
			return;
		}
		if (ColumnsChatSession.CHATEE_AGENT_ID.hashCode() == foreignKeyColumnDefinition.hashCode()) {
			setChateeAgent((Chatee)foreignObject);
			return;
		}
		if (ColumnsChatSession.L_AGENT_GROUP_ID.hashCode() == foreignKeyColumnDefinition.hashCode()) {
			setLookupAgentGroup((LookupAgentGroup)foreignObject);
			return;
		}
		if (ColumnsChatSession.L_CHAT_GROUP_ID.hashCode() == foreignKeyColumnDefinition.hashCode()) {
			setLookupChatGroup((LookupChatGroup)foreignObject);
			return;
		}
		if (ColumnsChatSession.LAST_ENTRY_CHATEE_ID.hashCode() == foreignKeyColumnDefinition.hashCode()) {
			setLastEntryChatee((Chatee)foreignObject);
			return;
		}
		super.setForeignObjectOf(foreignKeyColumnDefinition, foreignObject);
	}

	public String getDebugName() {
		// Uses the chat group's name when one is set. Otherwise both chateeAgent and chateeClient
		// must be non-null to build "agent | client".
		if (lookupChatGroup != null) {
			return lookupChatGroup.getPname();
		} else {
			return chateeAgent.getNickName() + " | " +chateeClient.getNickName();
		}
	}

    @Override
    public String toString() {
        // Builds JSON-like text for logs. String fields are wrapped in quotes, so a null lastEntry
        // prints as "null" in quotes, while related objects use their own toString.
        // lookupAgentGroup, the message count and the close flag are left out.
        return "{\"ChatSession\": {" +
                "\"id\": \"" + getId() + "\", " +
                "\"chateeClient\": " + chateeClient + ", " +
                "\"chateeAgent\": " + chateeAgent + ", " +
                "\"lookupChatGroup\": " + lookupChatGroup + ", " +
                "\"lastEntryChatee\": " + lastEntryChatee + ", " +
                "\"lastEntry\": \"" + lastEntry + "\", " +
                "\"lastEntryFileMimeType\": \"" + lastEntryFileMimeType + "\", " +
                "\"lastEntryTime\": " + lastEntryTime + "}}";
    }

	@Override
	public boolean equals(Object obj) {
		// Two sessions are equal only when both have the same non-null id; all other fields are
		// ignored.
		if (obj != null && obj instanceof ChatSession) {
			String objId = ((ChatSession)obj).getId();
			return (objId != null && objId.equals(getId()));
		}
		return false;
	}
}
