/*
 * Holds a lightweight, serializable summary of a chatee as a mutable bean with plain getters and
 * setters; no method validates or derives any value.
 */
package tr.com.elrelix.etkinlik.model.helper;

import java.io.Serializable;

public class LightChatee implements Serializable {

    private String chateeId;
    private String nickName;
    private String status;
    private String formattedPhoneNumber;
    /**
     * A Boolean wrapper, so it can be null as well as true or false, and neither constructor
     * assigns it.
     */
    private Boolean active;

    public LightChatee() {
    }

    /**
     * Sets four fields from its arguments as given; active stays null until setActive is called.
     */
    public LightChatee(String chateeId, String nickName, String status, String formattedPhoneNumber) {
        this.chateeId = chateeId;
        this.nickName = nickName;
        this.status = status;
        this.formattedPhoneNumber = formattedPhoneNumber;
    }

    public String getChateeId() {
        return chateeId;
    }

    public void setChateeId(String chateeId) {
        this.chateeId = chateeId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFormattedPhoneNumber() {
        return formattedPhoneNumber;
    }

    public void setFormattedPhoneNumber(String formattedPhoneNumber) {
        this.formattedPhoneNumber = formattedPhoneNumber;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }
}
