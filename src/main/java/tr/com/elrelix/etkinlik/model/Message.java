/*
 * Holds one stored message row: its text, an attached file's name, path, MIME type, size,
 * thumbnail path and duration, a sequence number, and links to a sending Chatee and to another
 * Message. Column-name access goes through getValueOf and setValueOf. Both first hand any column
 * known to ColumnsBase to BaseDataModel, and otherwise match the ColumnsMessage definition against
 * each constant by hashCode. The sender and the original message are kept as objects, and their id
 * columns are read from and written into those objects.
 */
package tr.com.elrelix.etkinlik.model;

import java.sql.Timestamp;

import tr.com.elrelix.base.model.BaseDataModel;
import tr.com.elrelix.base.model.BaseModel;
import tr.com.elrelix.base.model.ColumnDefinition;
import tr.com.elrelix.base.model.ColumnsBase;
import tr.com.elrelix.base.model.ForeignKeyColumnDefinition;
import tr.com.elrelix.etkinlik.model.dao.ColumnsMessage;

/**
 * Message model class for storage.
 */
public class Message extends BaseDataModel<Message, Kullanici> {

    /**
     * Kept as an object; setOriginalMessageId may fill it with a new Message carrying only an id,
     * so its other fields can be null while the id is set.
     */
    private Message originalMessage;
    /**
     * Stored as a bare id string, unlike originalMessage, so setting it never creates or edits a
     * Message object.
     */
    private String referencingMessageId;
    /**
     * Managed like originalMessage: setSenderChateeId edits this object's id in place, or builds a
     * new Chatee holding only the id when this is null.
     */
    private Chatee senderChatee;
    private String messageText;
    private String fileName;
    private String filePath;
    private String fileMimeType;
    private Integer messageNo;
    private String thumbnailImagePath;
    private String duration;
    private Long fileSize;
    private Timestamp clientCreateTime;

    @Override
    public String getDefinition() {
        return super.getDefinition();
    }

    /**
     * Chains to the id constructor with null, so a new message has no id until setId or setValueOf
     * assigns one.
     */
    public Message() {
        this(null);
    }

    public Message(final String id) {
        setId(id);
    }

    public void setSenderChatee(final Chatee senderChatee) {
        this.senderChatee = senderChatee;
    }

    public Chatee getSenderChatee() {
        return senderChatee;
    }

    /**
     * A null id is ignored rather than clearing the sender, so the current sender stays linked. A
     * non-null id overwrites the id of the existing Chatee in place, which every holder of that
     * same reference will see. A new Chatee is built only when no sender exists yet.
     */
    public void setSenderChateeId(final String senderChateeId) {
        if (senderChateeId == null) {
            return;
        }

        if (senderChatee != null) {
            senderChatee.setId(senderChateeId);
        } else {
            setSenderChatee(new Chatee(senderChateeId));
        }
    }

    /**
     * Returns null when no sender object is attached; otherwise whatever id that object carries,
     * which may itself be null.
     */
    public String getSenderChateeId() {
        if (senderChatee != null) {
            return senderChatee.getId();
        }
        return null;
    }

    public void setOriginalMessage(final Message originalMessage) {
        this.originalMessage = originalMessage;
    }

    public Message getOriginalMessage() {
        return originalMessage;
    }

    /**
     * Same rules as setSenderChateeId: null leaves originalMessage untouched, an existing object
     * has its id overwritten in place, and otherwise a new Message carrying only the id is
     * attached.
     */
    public void setOriginalMessageId(final String originalMessageId) {
        if (originalMessageId == null) {
            return;
        }

        if (originalMessage != null) {
            originalMessage.setId(originalMessageId);
        } else {
            setOriginalMessage(new Message(originalMessageId));
        }
    }

    public String getOriginalMessageId() {
        if (originalMessage != null) {
            return originalMessage.getId();
        }
        return null;
    }

    public String getReferencingMessageId() {
        return referencingMessageId;
    }

    public void setReferencingMessageId(final String referencingMessageId) {
        this.referencingMessageId = referencingMessageId;
    }

    public void setMessageText(final String messageText) {
        this.messageText = messageText;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFilePath(final String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFileMimeType(final String fileMimeType) {
        this.fileMimeType = fileMimeType;
    }

    public String getFileMimeType() {
        return fileMimeType;
    }

    public Integer getMessageNo() {
        return messageNo;
    }

    public void setMessageNo(final Integer messageNo) {
        this.messageNo = messageNo;
    }
    public String getThumbnailImagePath() {
        return thumbnailImagePath;
    }

    public void setThumbnailImagePath(final String thumbnailImagePath) {
        this.thumbnailImagePath = thumbnailImagePath;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(final String duration) {
        this.duration = duration;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(final Long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Base columns are checked first, so a name defined in both ColumnsBase and ColumnsMessage
     * resolves to the BaseDataModel value. An unknown name, or a ColumnsMessage definition equal
     * to none of the constants below, ends in IllegalArgumentException carrying the name.
     */
    @Override
    public Object getValueOf(final String columnName) {
        if (ColumnsBase.getInstance().getColumnDefinition(columnName) != null) {
            return super.getValueOf(columnName);
        }

        final ColumnDefinition cd = ColumnsMessage.getInstance().getColumnDefinition(columnName);
        if (cd != null) {
            // Matching is by hashCode alone, tried in this order; the first constant whose hash
            // code equals the definition's decides the result. For example, a FILE_PATH definition
            // returns getFilePath.
            if (cd.hashCode() == ColumnsMessage.SENDER_CHATEE_ID.hashCode()) {
                return getSenderChateeId();
            }
            if (cd.hashCode() == ColumnsMessage.ORIGINAL_MESSAGE_ID.hashCode()) {
                return getOriginalMessageId();
            }
            if (cd.hashCode() == ColumnsMessage.REFERENCING_MESSAGE_ID.hashCode()) {
                return getReferencingMessageId();
            }
            if (cd.hashCode() == ColumnsMessage.MESSAGE_TEXT.hashCode()) {
                return getMessageText();
            }
            if (cd.hashCode() == ColumnsMessage.FILE_NAME.hashCode()) {
                return getFileName();
            }
            if (cd.hashCode() == ColumnsMessage.FILE_PATH.hashCode()) {
                return getFilePath();
            }
            if (cd.hashCode() == ColumnsMessage.FILE_MIME_TYPE.hashCode()) {
                return getFileMimeType();
            }
            if (cd.hashCode() == ColumnsMessage.MESSAGE_NO.hashCode()) {
                return getMessageNo();
            }
            if (cd.hashCode() == ColumnsMessage.THUMBNAIL_FILE_PATH.hashCode()) {
                return getThumbnailImagePath();
            }
            if (cd.hashCode() == ColumnsMessage.DURATION.hashCode()) {
                return getDuration();
            }
            if (cd.hashCode() == ColumnsMessage.FILE_SIZE.hashCode()) {
                return getFileSize();
            }
        }
        throw new IllegalArgumentException(columnName);
    }

    /**
     * Unlike getValueOf, a ColumnsMessage definition that matches no branch changes nothing and
     * does not throw; only a name missing from both column sets throws. Values are cast to the
     * field type, so a mismatched type raises ClassCastException, and a null id for the sender or
     * original message keeps the linked object.
     */
    @Override
    public void setValueOf(final String columnName, final Object value) {
        if (ColumnsBase.getInstance().getColumnDefinition(columnName) != null) {
            super.setValueOf(columnName, value);
            return;
        }

        final ColumnDefinition cd = ColumnsMessage.getInstance().getColumnDefinition(columnName);
        if (cd == null) {
            throw new IllegalArgumentException(columnName);
        } else if (cd.hashCode() == ColumnsMessage.SENDER_CHATEE_ID.hashCode()) {
            setSenderChateeId((String) value);
        } else if (cd.hashCode() == ColumnsMessage.ORIGINAL_MESSAGE_ID.hashCode()) {
            setOriginalMessageId((String) value);
        } else if (cd.hashCode() == ColumnsMessage.REFERENCING_MESSAGE_ID.hashCode()) {
            setReferencingMessageId((String) value);
        } else if (cd.hashCode() == ColumnsMessage.MESSAGE_TEXT.hashCode()) {
            setMessageText((String) value);
        } else if (cd.hashCode() == ColumnsMessage.FILE_NAME.hashCode()) {
            setFileName((String) value);
        } else if (cd.hashCode() == ColumnsMessage.FILE_PATH.hashCode()) {
            setFilePath((String) value);
        } else if (cd.hashCode() == ColumnsMessage.FILE_MIME_TYPE.hashCode()) {
            setFileMimeType((String) value);
        } else if (cd.hashCode() == ColumnsMessage.MESSAGE_NO.hashCode()) {
            setMessageNo((Integer) value);
        } else if (cd.hashCode() == ColumnsMessage.THUMBNAIL_FILE_PATH.hashCode()) {
            setThumbnailImagePath((String) value);
        } else if (cd.hashCode() == ColumnsMessage.DURATION.hashCode()) {
            setDuration((String) value);
        } else if (cd.hashCode() == ColumnsMessage.FILE_SIZE.hashCode()) {
            setFileSize((Long) value);
        }
    }

    /**
     * Only the sender key is answered here, returning the whole Chatee, possibly a stub made by
     * setSenderChateeId; any other key column goes to BaseDataModel.
     */
    @Override
    public BaseModel getForeignObjectOf(final ForeignKeyColumnDefinition cd) {
        if (ColumnsMessage.SENDER_CHATEE_ID.hashCode() == cd.hashCode()) {
            return getSenderChatee();
        }
        return super.getForeignObjectOf(cd);
    }

    @Override
    public void setForeignObjectOf(final ForeignKeyColumnDefinition cd, final BaseModel object) {
        // Replaces the whole sender object, so getSenderChateeId then reads the new Chatee's id; a
        // non-Chatee object fails the cast with ClassCastException.
        if (ColumnsMessage.SENDER_CHATEE_ID.hashCode() == cd.hashCode()) {
            setSenderChatee((Chatee) object);
        } else {
            super.setForeignObjectOf(cd, object);
        }
    }

    /**
     * Builds JSON-like text by concatenation. String fields sit inside quotes, so a null
     * messageText prints as the quoted word null. originalMessageId, referencingMessageId and
     * senderChatee are unquoted, and senderChatee uses its own toString.
     */
    @Override
    public String toString() {
        return "{\"Message\": {"
                + "\"id\": \"" + getId() + "\""
                + ", \"originalMessageId\": " + getOriginalMessageId()
                + ", \"referencingMessageId\": " + referencingMessageId
                + ", \"senderChatee\": " + senderChatee
                + ", \"messageText\": \"" + messageText + "\""
                + ", \"fileName\": \"" + fileName + "\""
                + ", \"filePath\": \"" + filePath + "\""
                + ", \"fileMimeType\": \"" + fileMimeType + "\""
                + ", \"thumbnailImagePath\": \"" + thumbnailImagePath + "\""
                + ", \"duration\": \"" + duration + "\""
                + ", \"fileSize\": \"" + fileSize + "\""
                + ", \"createTime\": \"" + getCreateTime() + "\""
                + "}}";
    }

    /**
     * Equality rests on id alone: another Message or subclass with a non-null id equal to this
     * one's is equal, whatever the other fields hold. When the other side's id is null the result
     * is false, even when a message is compared with itself.
     */
    @Override
    public boolean equals(final Object other) {
        if (other != null && other instanceof Message) {
            final String anotherMessageId = ((Message) other).getId();
            if ((anotherMessageId != null) && anotherMessageId.equals(getId())) {
                return true;
            }
        }
        return false;
    }
}
