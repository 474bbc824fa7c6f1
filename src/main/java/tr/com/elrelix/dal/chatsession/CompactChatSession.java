/*
 * Keeps a small serializable set of chat session fields: an int id, display and search names,
 * image, last chatee nick name, new-message count and a sort key, plus a reference to the full
 * ChatSession. Serializing it also serializes the referenced ChatSession.
 */
package tr.com.elrelix.dal.chatsession;

import java.io.Serializable;

import tr.com.elrelix.etkinlik.model.ChatSession;

public class CompactChatSession implements Serializable{

	private int _id;

	/**
	 * A non-transient field, so Java serialization fails unless the referenced ChatSession is
	 * itself serializable or null.
	 */
	private ChatSession chatSession;

	private String displayName;

	private String searchName;

	private String imageUrl;

	private String lastEntryChateeNickName;

	private int newMessageCount;

	/**
	 * Stored as a String, so sessions sort by text order rather than by time.
	 */
	private String sortKey;
	
	public int get_id() {
		return _id;
	}

	public void set_id(int id) {
		_id = id;
	}

	public ChatSession getChatSession() {
		return chatSession;
	}

	public void setChatSession(ChatSession chatSession) {
		this.chatSession = chatSession;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getSearchName() {
		return searchName;
	}

	public void setSearchName(String searchName) {
		this.searchName = searchName;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getLastEntryChateeNickName() {
		return lastEntryChateeNickName;
	}

	public void setLastEntryChateeNickName(String lastEntryChateeNickName) {
		this.lastEntryChateeNickName = lastEntryChateeNickName;
	}

	public String getSortKey() {
		return sortKey;
	}

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}
	
	public int getNewMessageCount() {
		return newMessageCount;
	}

	public void setNewMessageCount(int newMessageCount) {
		this.newMessageCount = newMessageCount;
	}
}
