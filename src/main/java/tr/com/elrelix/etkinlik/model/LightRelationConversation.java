/*
 * LightRelationConversation is a plain mutable holder, not a BaseDataModel, so it has no
 * column-name access and keeps its own id field. It pairs a String id with a separate Integer
 * autoIncrementId. It also records notification data: a Boolean flag, a TypeNotificationStatus,
 * and delivery and notified timestamps.
 */
package tr.com.elrelix.etkinlik.model;

import java.sql.Timestamp;

import tr.com.elrelix.etkinlik.helper.TypeNotificationStatus;

public class LightRelationConversation {
    private String id;
    private Integer autoIncrementId;
    private Boolean isNotified;
    private String chatSessionId;
    private TypeNotificationStatus typeNotificationStatus;
    private Timestamp deliveryTime;
    private Timestamp notifiedTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getAutoIncrementId() {
        return autoIncrementId;
    }

    public void setAutoIncrementId(Integer autoIncrementId) {
        this.autoIncrementId = autoIncrementId;
    }

    /**
     * The accessor pair is named getNotified and setNotified rather than after the isNotified
     * field. Being a Boolean, it can be null, which is distinct from false.
     */
    public Boolean getNotified() {
        return isNotified;
    }

    public void setNotified(Boolean notified) {
        isNotified = notified;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public TypeNotificationStatus getTypeNotificationStatus() {
        return typeNotificationStatus;
    }

    public void setTypeNotificationStatus(TypeNotificationStatus typeNotificationStatus) {
        this.typeNotificationStatus = typeNotificationStatus;
    }

    public Timestamp getDeliveryTime() {
        return deliveryTime;
    }

    public void setDeliveryTime(Timestamp deliveryTime) {
        this.deliveryTime = deliveryTime;
    }

    public Timestamp getNotifiedTime() {
        return notifiedTime;
    }

    public void setNotifiedTime(Timestamp notifiedTime) {
        this.notifiedTime = notifiedTime;
    }
}
