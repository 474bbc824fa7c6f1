/*
 * Holds an unsent message draft: its text lives in a RelationConversation created along with the
 * object, next to the cursor start and end positions.
 */
package tr.com.elrelix.etkinlik.helper;

import tr.com.elrelix.etkinlik.model.RelationConversation;

/**
 * Incomplete message text with its cursor positions
 */
public class IncompleteMessageStatus {

	private RelationConversation relationConversation = new RelationConversation();

	private int cursorStartPos;
	private int cursorEndPos;
	
	public IncompleteMessageStatus(String messageText, int cursorStartPos,
			int cursorEndPos) {
		relationConversation.setMessageText(messageText);
		this.cursorStartPos = cursorStartPos;
		this.cursorEndPos = cursorEndPos;
	}
	public RelationConversation getRelationConversation() {
		return relationConversation;
	}

	public void setRelationConversation(
			RelationConversation relationConversation) {
		// Replacing the conversation drops the one that held the constructor's text.
		this.relationConversation = relationConversation;
	}

	public int getCursorStartPos() {
		return cursorStartPos;
	}

	public void setCursorStartPos(int cursorStartPos) {
		this.cursorStartPos = cursorStartPos;
	}

	public int getCursorEndPos() {
		return cursorEndPos;
	}

	public void setCursorEndPos(int cursorEndPos) {
		this.cursorEndPos = cursorEndPos;
	}
	
	
}
