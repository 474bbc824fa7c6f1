/*
 * A plain holder that groups a chat session, two chatees and a nickname so they can be passed
 * around as one value; it has no behaviour beyond its getters and setters, and each field stays
 * null until its setter is called.
 */
package tr.com.elrelix.dal.contacts;

import tr.com.elrelix.etkinlik.model.ChatSession;
import tr.com.elrelix.etkinlik.model.Chatee;

public class RelationChateeContacts {

    private ChatSession chatSession;
    private Chatee chatee;
    private Chatee otherChatee;
    private String nickName;

    public ChatSession getChatSession() {
        return chatSession;
    }

    public void setChatSession(ChatSession chatSession) {
        this.chatSession = chatSession;
    }

    public Chatee getChatee() {
        return chatee;
    }

    public void setChatee(Chatee chatee) {
        this.chatee = chatee;
    }

    public Chatee getOtherChatee() {
        return otherChatee;
    }

    public void setOtherChatee(Chatee otherChatee) {
        this.otherChatee = otherChatee;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
}
