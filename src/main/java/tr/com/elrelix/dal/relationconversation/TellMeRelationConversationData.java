/*
 * Stores chat messages in a local SQLite table and reads them back as model objects, cursors or
 * upload descriptors. Writes go through generateContentValues, which flattens a
 * RelationConversation into columns, shifts its create time by the application's server time
 * difference and derives a numeric notification status from which timestamps are set. Inserts then
 * attach an ordering key, auto_increment_id, taken from the application, and nearly every read
 * sorts by that key. Reads go through the nested DBHelper and either return a Cursor that the
 * caller must close or convert rows with the cursor converter. Most public methods are
 * synchronized on this instance, so calls sharing one instance run one at a time.
 */
package tr.com.elrelix.dal.relationconversation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.etkinlik.disk.UploaderActivity;
import tr.com.elrelix.etkinlik.helper.TypeNotificationStatus;
import tr.com.elrelix.etkinlik.model.LightRelationConversation;
import tr.com.elrelix.etkinlik.model.RelationConversation;
import tr.com.elrelix.tools.TellMeStringUtils;
import tr.com.elrelix.tools.image.FileCache;

public class TellMeRelationConversationData {
    /**
     * Positions of each column inside COLUMNS_ALL, for reading a cursor built from that projection
     * by index; positions 0 and 1 are declared further down.
     */
    public static final int C_ALL_INDEX_IS_AVAILABLE = 2;
    public static final int C_ALL_INDEX_TYPE_UPLOAD_ERROR = 3;
    public static final int C_ALL_INDEX_PROGRESS_IN_BYTES_LONG = 4;
    public static final int C_ALL_INDEX_PROGRESS = 5;
    public static final int C_ALL_INDEX_FILE_PATH = 6;
    public static final int C_ALL_INDEX_PREVIEWS_URI = 7;
    public static final int C_ALL_INDEX_MIME_TYPE = 8;
    public static final int C_ALL_INDEX_CREATE_TIME = 9;
    public static final int C_ALL_INDEX_MESSAGE_DATE = 10;
    public static final int C_ALL_INDEX_MESSAGE_TIME = 11;
    public static final int C_ALL_INDEX_CHAT_SESSION_ID = 12;
    public static final int C_ALL_INDEX_MESSAGE_ID = 13;
    public static final int C_ALL_INDEX_DELIVERY_TIME = 14;
    public static final int C_ALL_INDEX_NOTIFIED_TIME = 15;
    public static final int C_ALL_INDEX_SENDER_CHATEE_ID = 16;
    public static final int C_ALL_INDEX_MESSAGE_TEXT = 17;
    public static final int C_ALL_INDEX_DEFINITION = 18;
    public static final int C_ALL_INDEX_FILE_SIZE = 19;
    public static final int C_ALL_INDEX_NUMBER_OF_PAGES = 20;
    public static final int C_ALL_INDEX_MESSAGE_NO = 21;
    public static final int C_ALL_INDEX_THUMB_IMAGE_PATH = 22;
    public static final int C_ALL_INDEX_DURATION = 23;
    public static final int C_ALL_INDEX_IS_DOWNLOADED = 24;
    public static final int C_ALL_INDEX_LINK_SHARE = 25;
    public static final int C_ALL_INDEX_FILE_NAME = 26;
    public static final int C_ALL_INDEX_FILE_EXT = 27;
    public static final int C_ALL_INDEX_FILE_URI = 28;
    public static final int C_ALL_INDEX_TYPE_NOTIFICATION_STATUS = 29;
    public static final int C_ALL_INDEX_IS_NOTIFIED = 30;
    public static final int C_ALL_INDEX_MESSAGE_RESOURCE_NAME = 31;
    public static final int C_ALL_INDEX_MESSAGE_TYPE_INDEX = 32;
    public static final int C_ALL_INDEX_REFERANCE_MESSAGE_ID = 33;
    public static final int C_ALL_INDEX_IS_CANCELED = 34;
    public static final int C_ALL_INDEX_AUTO_INCREMENT_ID = 35;
    public static final int C_ALL_INDEX_SEARCH_TEXT = 36;
    public static final int C_ALL_INDEX_IS_ACTIVE = 37;
    public static final int C_ALL_INDEX_IS_DELETED = 38;
    public static final int C_ALL_INDEX_IS_TOMBSTONE = 39;
    public static final int C_ALL_INDEX_CLIENT_CREATE_TIME = 40;
    public static final int C_ALL_INDEX_ORIGINAL_MESSAGE_ID = 41;

    /**
     * "_id" comes first and relation_conversation_id second in COLUMNS_ALL, so these two indices
     * close the gap before C_ALL_INDEX_IS_AVAILABLE at 2.
     */
    public static final int C_ALL_INDEX_ID = 0;
    public static final int C_ALL_INDEX_RELATION_CONVERSATION_ID = 1;

    /**
     * Holds the server-side message id, which is declared unique in the table; rows not yet
     * accepted by the server keep it null, and several queries test IS NULL on it to find unsent
     * messages.
     */
    public static final String C_ID = "relation_conversation_id";
    public static final String C_IS_AVAILABLE = "is_available";
    public static final String C_TYPE_UPLOAD_ERROR = "type_upload_error";
    public static final String C_PROGRESS_IN_BYTES_LONG = "progress_in_bytes_long";
    public static final String C_PROGRESS = "progress";
    public static final String C_FILE_PATH = "file_path";
    public static final String C_PREVIEWS_URI = "previews_uri";
    public static final String C_MIME_TYPE = "mime_type";
    public static final String C_CREATE_TIME = "create_time";
    public static final String C_MESSAGE_DATE = "message_date";
    public static final String C_MESSAGE_TIME = "message_time";
    public static final String C_CHAT_SESSION_ID = "chat_session_id";
    public static final String C_MESSAGE_ID = "message_id";
    public static final String C_DELIVERY_TIME = "delivery_time";
    public static final String C_NOTIFIED_TIME = "notified_time";
    public static final String C_SENDER_CHATEE_ID = "sender_chatee_id";
    public static final String C_MESSAGE_TEXT = "message_text";
    public static final String C_DEFINITION = "definition";
    public static final String C_FILE_SIZE = "file_size";
    public static final String C_NUMBER_OF_PAGES = "number_of_pages";
    public static final String C_MESSAGE_NO = "message_no";
    public static final String C_THUMB_IMAGE_PATH = "thumb_image_path";
    public static final String C_DURATION = "duration";
    public static final String C_IS_DOWNLOADED = "is_downloaded";
    public static final String C_IS_LINK_SHARE = "is_link_share";
    public static final String C_FILE_NAME = "file_name";
    public static final String C_FILE_EXT = "file_ext";
    public static final String C_FILE_URI = "file_uri";
    public static final String C_TYPE_NOTIFICATION_STATUS = "type_notification_status";
    public static final String C_IS_NOTIFIED = "is_notified";
    public static final String C_MESSAGE_RESOURCE_NAME = "message_resource_name";
    public static final String C_MESSAGE_TYPE_INDEX = "message_type_index";
    public static final String C_REFERANCE_MESSAGE_ID = "reference_message_id";
    public static final String C_IS_CANCELED = "is_canceled";
    public static final String C_AUTO_INCREMENT_ID = "auto_increment_id";
    public static final String C_SEARCH_TEXT = "search_text";
    public static final String C_IS_ACTIVE = "is_active";
    public static final String C_IS_DELETED = "is_deleted";
    public static final String C_IS_TOMBSTONE = "is_tombstone";


    /**
     * The order here must match the C_ALL_INDEX constants exactly, for example
     * "client_create_time" at 40 and "original_message_id" at 41; reordering one without the other
     * makes index-based reads return the wrong column.
     */
    public static final String[] COLUMNS_ALL = {
            "_id", C_ID, C_IS_AVAILABLE, C_TYPE_UPLOAD_ERROR, C_PROGRESS_IN_BYTES_LONG, C_PROGRESS, C_FILE_PATH,
            C_PREVIEWS_URI, C_MIME_TYPE, C_CREATE_TIME, C_MESSAGE_DATE, C_MESSAGE_TIME, C_CHAT_SESSION_ID, C_MESSAGE_ID, C_DELIVERY_TIME, C_NOTIFIED_TIME,
            C_SENDER_CHATEE_ID, C_MESSAGE_TEXT, C_DEFINITION, C_FILE_SIZE, C_NUMBER_OF_PAGES, C_MESSAGE_NO, C_THUMB_IMAGE_PATH, C_DURATION,
            C_IS_DOWNLOADED, C_IS_LINK_SHARE, C_FILE_NAME, C_FILE_EXT, C_FILE_URI, C_TYPE_NOTIFICATION_STATUS, C_IS_NOTIFIED,
            C_MESSAGE_RESOURCE_NAME, C_MESSAGE_TYPE_INDEX, C_REFERANCE_MESSAGE_ID, C_IS_CANCELED, C_AUTO_INCREMENT_ID, C_SEARCH_TEXT,
            C_IS_ACTIVE, C_IS_DELETED, C_IS_TOMBSTONE, "client_create_time", "original_message_id"
    };

    /**
     * Smaller projection used by getLightRelationConversation; its order is mirrored by the
     * C_LIGHT_INDEX constants below.
     */
    public static final String[] COLUMNS_LIGHT = {
            C_ID, C_DELIVERY_TIME, C_NOTIFIED_TIME, C_AUTO_INCREMENT_ID, C_CHAT_SESSION_ID, C_TYPE_NOTIFICATION_STATUS, C_IS_NOTIFIED,
            C_IS_DELETED, C_IS_TOMBSTONE
    };
    public static final int C_LIGHT_INDEX_ID = 0;
    public static final int C_LIGHT_INDEX_DELIVERY_TIME = 1;
    public static final int C_LIGHT_INDEX_NOTIFY_TIME = 2;
    public static final int C_LIGHT_INDEX_AUTO_INCREMENT_ID = 3;
    public static final int C_LIGHT_INDEX_CHAT_SESSION_ID = 4;
    public static final int C_LIGHT_INDEX_TYPE_NOTIFICATION_STATUS = 5;
    public static final int C_LIGHT_INDEX_IS_NOTIFIED = 6;
    public static final int C_LIGHT_INDEX_IS_DELETED = 7;
    public static final int C_LIGHT_INDEX_IS_TOMBSTONE = 8;

    private static final String DB_NAME = "relation_conversation.crypt";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, and
     * onUpgrade only runs statements for the step from 3 to 4.
     */
    private static final int VERSION = 4;
    private static final String TABLE = "relation_conversation";

    /**
     * Opens the database lazily; every query and write in this class goes through it via
     * getDbHelper.
     */
    private DBHelper dbHelper;

    private TellMeStringUtils tellMeStringUtils;
    protected AlchemyApplication alchemy;
    /**
     * Turns a row read with the COLUMNS_ALL projection into a RelationConversation; every full-row
     * reader here passes its cursor to it.
     */
    private HelperCursorToRelationConversationConverter helperCursorToRelationConversationConverter;

    public synchronized DBHelper getDbHelper() {
        return dbHelper;
    }

    /**
     * Uses the application context rather than the given one, and casts it to AlchemyApplication,
     * which supplies sort keys, the server time difference, the current chatee id and storage
     * folders.
     */
    public TellMeRelationConversationData(Context context) {
        dbHelper = new DBHelper(context);
        alchemy = (AlchemyApplication) context.getApplicationContext();
        helperCursorToRelationConversationConverter = new HelperCursorToRelationConversationConverter(alchemy);
        tellMeStringUtils = new TellMeStringUtils();
    }

    /**
     * When the message has no ordering key yet, a fresh positive key is drawn from the
     * application; CONFLICT_REPLACE means a row with the same unique server id is deleted and
     * re-inserted, while rows whose server id is null never conflict, since SQLite allows many
     * nulls under UNIQUE.
     */
    public synchronized void insertRelationConversation(RelationConversation relationConversation) {
        ContentValues content = generateContentValues(relationConversation);

        Integer autoIncrementId = relationConversation.getAutoIncrementId();
        if (autoIncrementId == null) {
            content.put(C_AUTO_INCREMENT_ID, alchemy.getNextSortKeyPositive());
        } else {
            content.put(C_AUTO_INCREMENT_ID, autoIncrementId);
        }

        getDbHelper().getWritableDatabase().insertWithOnConflict(TABLE, null, content, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Bulk insert in one transaction; an empty or null list returns false without touching the
     * database, otherwise true once the transaction commits.
     */
    public synchronized boolean insertOldRelationConversation(List<RelationConversation> relationConversationList) {
        if (relationConversationList == null || relationConversationList.size() == 0) {
            return false;
        }
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        Calendar calendarInstance = Calendar.getInstance();
        // Without the transaction each insert would commit on its own; with it, an exception in
        // any row ends the transaction without setTransactionSuccessful, so none of the batch is
        // kept.
        db.beginTransaction();
        try {

            for (RelationConversation relationConversation : relationConversationList) {
                ContentValues content = generateContentValues(relationConversation);
                // Every row gets a new key from the negative sort-key source, overriding any key
                // it already had, and the key is written back to the object so callers can find
                // the row afterwards.
                int generatedValue = alchemy.getNextSortKeyNegative();
                relationConversation.setAutoIncrementId(generatedValue);
                content.put(C_AUTO_INCREMENT_ID, generatedValue);
                // Overwrites the three time columns that generateContentValues filled, using the
                // unshifted create time, so rows stored here skip the server time difference that
                // generateContentValues subtracts.
                content.put(C_CREATE_TIME, relationConversation.getCreateTime().toString());
                content.put(C_MESSAGE_DATE, tellMeStringUtils.convertToDateFormat(calendarInstance, relationConversation.getCreateTime()));
                // Timestamp.toString has the shape yyyy-mm-dd hh:mm:ss.f, so characters 11 to 15
                // give the hh:mm part.
                content.put(C_MESSAGE_TIME, relationConversation.getCreateTime().toString().substring(11, 16));
                db.insertWithOnConflict(TABLE, null, content, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Upsert keyed by server id: if the update does not touch exactly one row, the message is
     * inserted instead, and the stored row is then read back by id, so the result reflects what is
     * in the table, including the derived status and shifted create time.
     */
    public synchronized RelationConversation updateRelationConversation(RelationConversation relationConversation) {

        int updateItemCount = getDbHelper().getWritableDatabase().updateWithOnConflict(TABLE, generateContentValues(relationConversation), C_ID + " = ?" , new String[]{relationConversation.getId()}, SQLiteDatabase.CONFLICT_REPLACE);
        if (updateItemCount != 1) {
            insertRelationConversation(relationConversation);
        }
        return getRelationConversation(relationConversation.getId());

    }

    /**
     * Applies only the caller's chosen columns to the row with this server id, leaving every other
     * column as it is.
     */
    public synchronized void updateMessageStatus(String messageId, ContentValues contentValues) {
        getDbHelper().getWritableDatabase().updateWithOnConflict(TABLE, contentValues, C_ID + " = ?", new String[]{String.valueOf(messageId)}, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Matches the row by chat session and ordering key rather than by server id, so it can update
     * a row whose server id is still null; getAutoIncrementId must be non-null or the call throws
     * before any write.
     */
    public synchronized RelationConversation replaceRelationConversation(RelationConversation relationConversation) {

        getRelationConversation(relationConversation);
        getDbHelper().getWritableDatabase().updateWithOnConflict(TABLE, generateContentValues(relationConversation), C_CHAT_SESSION_ID + " = ? AND " + C_AUTO_INCREMENT_ID + " = ?", new String[]{relationConversation.getChatSessionId(), relationConversation.getAutoIncrementId().toString()}, SQLiteDatabase.CONFLICT_REPLACE);
        // Reads back by server id when the message has one, otherwise by session and ordering key,
        // as chosen by the private getRelationConversation overload.
        return getRelationConversation(relationConversation);
    }

    /**
     * Merges status from the first message into the second: missing delivery and notified times
     * are filled from the first, and the status moves only upward by enum ordinal, never down.
     * Both statuses must be non-null.
     */
    private void checkAndFixMessageStatusDetails(RelationConversation relationConversation, RelationConversation relationConversation2Update) {
        if (relationConversation2Update.getDeliveryTime() == null && relationConversation.getDeliveryTime() != null) {
            relationConversation2Update.setDeliveryTime(relationConversation.getDeliveryTime());
        }
        if (relationConversation2Update.getNotifiedTime() == null && relationConversation.getNotifiedTime() != null) {
            relationConversation2Update.setNotifiedTime(relationConversation.getNotifiedTime());
        }
        if (relationConversation2Update.getTypeNotificationStatus().ordinal() < relationConversation.getTypeNotificationStatus().ordinal()) {
            relationConversation2Update.setTypeNotificationStatus(relationConversation.getTypeNotificationStatus());
        }
    }

    /**
     * Needs either a server id or, failing that, a non-null ordering key; the key is compared as
     * text against the chat session's rows.
     */
    private RelationConversation getRelationConversation(RelationConversation relationConversation) {
        if (relationConversation.getId() != null) {
            return getRelationConversation(relationConversation.getId());
        } else {
            return getRelationConversationWithAutoIncrementId(relationConversation.getAutoIncrementId().toString(), relationConversation.getChatSessionId());
        }
    }

    /**
     * Deletes by chat session and message number taken from the nested message, which must have a
     * non-null number.
     */
    public synchronized void deleteNonSendRelationConversation(RelationConversation relationConversation) {
        getDbHelper().getWritableDatabase().delete(TABLE, C_CHAT_SESSION_ID + " = ? AND " + C_MESSAGE_NO + " = ?", new String[]{relationConversation.getChatSessionId(), relationConversation.getMessage().getMessageNo().toString()});
    }

    /**
     * The ordering key is unique in practice only as far as the keys the application hands out
     * are; every row carrying this key, in any chat session, is deleted.
     */
    public synchronized void deleteRelationConversation(int autoIncrementId) {

        getDbHelper().getWritableDatabase().delete(TABLE, C_AUTO_INCREMENT_ID + " = ?", new String[]{String.valueOf(autoIncrementId)});


    }

    /**
     * The messageNo argument is matched against the ordering-key column, not the message_no
     * column, so callers must pass the row's auto_increment_id.
     */
    public synchronized void updateProgressBytes(int messageNo, int totalRead, int progress) {

        SQLiteDatabase writableDatabase = getDbHelper().getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(C_PROGRESS_IN_BYTES_LONG, totalRead);
        contentValues.put(C_PROGRESS, progress);
        writableDatabase.updateWithOnConflict(TABLE, contentValues, C_AUTO_INCREMENT_ID + " = ?", new String[]{String.valueOf(messageNo)}, SQLiteDatabase.CONFLICT_REPLACE);

    }

    /**
     * Removes every stored message of one chat session.
     */
    public synchronized void deleteAllRelationConversation(String chatSessionId) {

        getDbHelper().getWritableDatabase().delete(TABLE, C_CHAT_SESSION_ID + " = ?", new String[]{chatSessionId});

    }

    /**
     * Builds the column set shared by all writes. Fields are written only when present where a
     * null would wipe useful data: search text, delivery and notified times, original and
     * referencing message ids, and the file columns. A message whose nested message or create time
     * is null makes this method throw.
     */
    private ContentValues generateContentValues(RelationConversation relationConversation) {
        Calendar createDate = Calendar.getInstance();
        String fileMimeType = relationConversation.getFileMimeType();
        // The create time is parsed from its string form and then moved back by the application's
        // server time difference in milliseconds; for example a difference of 2000 turns hh:mm:10
        // into hh:mm:08 before it is stored.
        Timestamp createTime = Timestamp.valueOf(relationConversation.getCreateTime().toString());
        createTime = new Timestamp(createTime.getTime() - alchemy.getServerTimeDiff());
        String formatedCreateTime = createTime.toString();
        ContentValues conversationInfo = new ContentValues();
        conversationInfo.put(C_ID, relationConversation.getId());
        conversationInfo.put(C_CREATE_TIME, formatedCreateTime);
        // The date column is derived from the shifted time, so it matches create_time rather than
        // the raw value on the message.
        conversationInfo.put(C_MESSAGE_DATE, tellMeStringUtils.convertToDateFormat(createDate, createTime));
        conversationInfo.put(C_MESSAGE_TIME, formatedCreateTime.substring(11, 16));
        conversationInfo.put(C_CHAT_SESSION_ID, relationConversation.getChatSessionId());
        conversationInfo.put(C_MESSAGE_ID, relationConversation.getMessageId());

        conversationInfo.put(C_MESSAGE_NO, relationConversation.getMessageNo());
        conversationInfo.put(C_SENDER_CHATEE_ID, relationConversation.getMessage().getSenderChateeId());
        conversationInfo.put(C_MESSAGE_TEXT, relationConversation.getMessageText());
        conversationInfo.put(C_DEFINITION, relationConversation.getMessage().getDefinition());
        conversationInfo.put(C_IS_ACTIVE, relationConversation.getActive());
        conversationInfo.put(C_IS_CANCELED, relationConversation.getIsCanceled());
        conversationInfo.put(C_IS_NOTIFIED, relationConversation.getNotified());
        conversationInfo.put(C_IS_DELETED, relationConversation.getIsDeleted());
        conversationInfo.put(C_IS_TOMBSTONE, relationConversation.getTombstone());

        if (relationConversation.getMessageText() != null) {
            // Stores a searchable form of the text, which
            // getRelationConversationFilterByDisplayName matches with LIKE.
            conversationInfo.put(C_SEARCH_TEXT, TellMeStringUtils.getSearchableText(relationConversation.getMessageText()));
        }
        if (relationConversation.getDeliveryTime() != null) {
            conversationInfo.put(C_DELIVERY_TIME, relationConversation.getDeliveryTime().toString());
        }
        if (relationConversation.getNotifiedTime() != null) {
            conversationInfo.put(C_NOTIFIED_TIME, relationConversation.getNotifiedTime().toString());
        }
        if (relationConversation.getMessage().getOriginalMessageId() != null){
            conversationInfo.put("original_message_id", relationConversation.getMessage().getOriginalMessageId());
        }
        if(relationConversation.getMessage().getReferencingMessageId() != null){
            conversationInfo.put(C_REFERANCE_MESSAGE_ID, relationConversation.getMessage().getReferencingMessageId());
        }
        if (fileMimeType != null) {
            conversationInfo.put(C_MIME_TYPE, relationConversation.getFileMimeType());
            // File columns are filled only for real attachments; the vendor-specific group,
            // chatee, video conference and call types and the web-link type carry no file, so none
            // of the path, URI, size or progress fields are written for them.
            if (!fileMimeType.startsWith("application/vnd.alchemy.group-") && !fileMimeType.startsWith("application/vnd.alchemy.chatee-")
                    && !fileMimeType.startsWith("application/vnd.alchemy.videoconf-") && !fileMimeType.startsWith("application/vnd.alchemy.call-")
                    && !fileMimeType.equals("application/vnd.alchemy.link.web")) {
                String filePath = relationConversation.getFilePath();
                conversationInfo.put(C_FILE_NAME, relationConversation.getFileName());
                // The extension comes from the platform's MIME table and can be null for types it
                // does not know.
                conversationInfo.put(C_FILE_EXT, MimeTypeMap.getSingleton().getExtensionFromMimeType(fileMimeType));
                // Two cache locations are derived from the same path: the main file location and a
                // preview location, which is null for application types other than the map link.
                conversationInfo.put(C_FILE_URI, getFileUri(fileMimeType, filePath, true));
                conversationInfo.put(C_PREVIEWS_URI, getFileUri(fileMimeType, filePath, false));
                conversationInfo.put(C_FILE_PATH, filePath);
                conversationInfo.put(C_THUMB_IMAGE_PATH, relationConversation.getThumbnailImagePath());
                conversationInfo.put(C_IS_AVAILABLE, relationConversation.getIsAvailable());
                conversationInfo.put(C_TYPE_UPLOAD_ERROR, relationConversation.getTypeUploadError());
                conversationInfo.put(C_FILE_SIZE, relationConversation.getFileSize());

                conversationInfo.put(C_IS_DOWNLOADED, relationConversation.getIsDownloaded());

                conversationInfo.put(C_PROGRESS, relationConversation.getProgress());

                // Duration is kept only for audio and video types.
                if (fileMimeType.startsWith("audio") || fileMimeType.startsWith("video")) {
                    conversationInfo.put(C_DURATION, relationConversation.getDuration());
                }
            } else if (fileMimeType.startsWith("application/vnd.alchemy.group-photo-")) {
                conversationInfo.put(C_FILE_PATH, relationConversation.getFilePath());
                conversationInfo.put(C_THUMB_IMAGE_PATH, relationConversation.getThumbnailImagePath());
            } else if (fileMimeType.equals("application/vnd.alchemy.link.web")) {
                // Web-link messages only set the link-share flag; no file columns are written for
                // them.
                conversationInfo.put(C_IS_LINK_SHARE, true);
            }
        }

        // Status values written here follow the mapping read back in getLightRelationConversation:
        // 0 None, 1 Sent, 2 Delivered, 3 Notified. A notified time wins over a delivery time, so a
        // message with both is stored as 3.
        if (relationConversation.getId() != null) { // sunucuya gittiyse

            if (relationConversation.getNotifiedTime() != null) {
                conversationInfo.put(C_TYPE_NOTIFICATION_STATUS, 3);

            } else if (relationConversation.getDeliveryTime() != null) {
                conversationInfo.put(C_TYPE_NOTIFICATION_STATUS, 2);

            } else {
                conversationInfo.put(C_TYPE_NOTIFICATION_STATUS, 1);
            }

        } else {
            // A message without a server id is stored as 0 whatever its timestamps say.
            conversationInfo.put(C_TYPE_NOTIFICATION_STATUS, 0);
        }

        return conversationInfo;

    }

    /**
     * Returns null both for a null id and when no row has this server id; the cursor is closed
     * before returning either way.
     */
    public synchronized RelationConversation getRelationConversation(String id) {
        RelationConversation relationConversation = null;

        if (id != null) {
            SQLiteDatabase db = getDbHelper().getWritableDatabase();

            Cursor cursor = db.query(TABLE, COLUMNS_ALL, C_ID + " = ?", new String[]{String.valueOf(id)}, null, null, null);
            if (cursor.moveToNext()) {
                relationConversation = helperCursorToRelationConversationConverter.convertToRelationConversation(cursor);
            }
            cursor.close();
        }


        return relationConversation;
    }

    /**
     * Reads only the nine light columns instead of the full row; returns null for a null id or
     * when no row matches.
     */
    public synchronized LightRelationConversation getLightRelationConversation(String id) {
        LightRelationConversation lightRelationConversation = null;

        if (id != null) {
            SQLiteDatabase db = getDbHelper().getReadableDatabase();
            lightRelationConversation = new LightRelationConversation();
            Cursor cursor = db.query(TABLE, COLUMNS_LIGHT, C_ID + " = ?", new String[]{String.valueOf(id)}, null, null, null);
            if (cursor.moveToNext()) {
                String deliveryTime = (cursor.getString(C_LIGHT_INDEX_DELIVERY_TIME));
                String notifyTime = (cursor.getString(C_LIGHT_INDEX_NOTIFY_TIME));
                // A delivery time stored as the text "null" is treated as absent; any other
                // non-null text must be a valid Timestamp string or valueOf throws.
                if ("null".equals(deliveryTime)) {
                    deliveryTime = null;
                }
                lightRelationConversation.setId(cursor.getString(C_LIGHT_INDEX_ID));
                lightRelationConversation.setDeliveryTime(deliveryTime != null ? Timestamp.valueOf(deliveryTime) : null);
                lightRelationConversation.setNotifiedTime(notifyTime != null ? Timestamp.valueOf(notifyTime) : null);
                lightRelationConversation.setAutoIncrementId(cursor.getInt(C_LIGHT_INDEX_AUTO_INCREMENT_ID));
                lightRelationConversation.setChatSessionId(cursor.getString(C_LIGHT_INDEX_CHAT_SESSION_ID));
                // Booleans written through ContentValues are stored as 1 or 0, so the flag is read
                // as the text "1" or "0"; a null column leaves the flag unset.
                String isNotifiedString = cursor.getString(C_LIGHT_INDEX_IS_NOTIFIED);
                if (isNotifiedString != null) {
                    if (isNotifiedString.equals("0")) {
                        lightRelationConversation.setNotified(false);
                    } else if (isNotifiedString.equals("1")) {
                        lightRelationConversation.setNotified(true);
                    }
                }

                // Reverses the numbers written by generateContentValues; any value outside 0 to 3
                // leaves the status unset.
                int typeNotificationStatusSequence = cursor.getInt(C_LIGHT_INDEX_TYPE_NOTIFICATION_STATUS);
                if (typeNotificationStatusSequence == 0) {
                    lightRelationConversation.setTypeNotificationStatus(TypeNotificationStatus.None);
                } else if (typeNotificationStatusSequence == 1) {
                    lightRelationConversation.setTypeNotificationStatus(TypeNotificationStatus.Sent);
                } else if (typeNotificationStatusSequence == 2) {
                    lightRelationConversation.setTypeNotificationStatus(TypeNotificationStatus.Delivered);
                } else if (typeNotificationStatusSequence == 3) {
                    lightRelationConversation.setTypeNotificationStatus(TypeNotificationStatus.Notified);
                }
            }
            else {
                lightRelationConversation = null;
            }
            cursor.close();

        }


        return lightRelationConversation;
    }

    /**
     * Finds the current user's own messages in a session whose delivery or notified time is later
     * than lastSeenTime. The times are stored as Timestamp strings and lastSeenTime is bound in
     * the same string form, so the comparison works on that text. The caller must close the
     * cursor.
     */
    public synchronized Cursor getCursorUpdatedMessages(String chatSessionId, Timestamp lastSeenTime) {
        SQLiteDatabase db = getDbHelper().getReadableDatabase();
        StringBuilder query = new StringBuilder(C_CHAT_SESSION_ID).append(" = ? AND ");
        query.append(C_SENDER_CHATEE_ID).append(" = ? AND ").append("((").append(C_DELIVERY_TIME).append(" IS NOT NULL AND ").append(C_DELIVERY_TIME).append(" > ?) OR ");
        query.append("(").append(C_NOTIFIED_TIME).append(" IS NOT NULL AND ").append(C_NOTIFIED_TIME).append(" > ?))");
        return db.query(TABLE, COLUMNS_ALL, query.toString(), new String[]{chatSessionId, alchemy.getChateeId(), String.valueOf(lastSeenTime), String.valueOf(lastSeenTime)}, null, null, null);
    }

    /**
     * Returns null when the key is null or no row in that session has it.
     */
    public synchronized RelationConversation getRelationConversationWithAutoIncrementId(String autoIncrementId, String chatSessionId) {
        RelationConversation relationConversation = null;
        if (autoIncrementId != null) {
            SQLiteDatabase db = getDbHelper().getWritableDatabase();
            StringBuilder queryParam = new StringBuilder(C_CHAT_SESSION_ID).append(" = ? AND ").append(C_AUTO_INCREMENT_ID).append(" = ?");
            Cursor cursor = db.query(TABLE, COLUMNS_ALL, queryParam.toString(), new String[]{chatSessionId, autoIncrementId}, null, null, null);
            if (cursor.moveToNext()) {
                relationConversation = helperCursorToRelationConversationConverter.convertToRelationConversation(cursor);
            }
            cursor.close();
            return relationConversation;
        } else {
            return relationConversation;
        }
    }

    /**
     * Returns the last messageNoThreshold rows of a session in key order. It counts first and then
     * uses LIMIT offset,count; for example 100 rows and a threshold of 30 gives "70,30", which
     * returns rows 70 to 99.
     */
    public synchronized Cursor getCursorForRefreshList(String chatSessionId, int messageNoThreshold) {
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        int messageCount;
        Cursor cursor = db.query(TABLE, COLUMNS_ALL, C_CHAT_SESSION_ID + " = ?", new String[]{chatSessionId}, null, null, C_AUTO_INCREMENT_ID + " ASC");
        messageCount = cursor.getCount();
        cursor.close();

        return db.query(TABLE, COLUMNS_ALL, C_CHAT_SESSION_ID + " = ?", new String[]{chatSessionId}, null, null, C_AUTO_INCREMENT_ID + " ASC", String.valueOf(messageCount - messageNoThreshold) + "," + messageNoThreshold);

    }

    /**
     * Pages backwards through a session: messageNoWantToGet is how many of the newest rows to
     * skip, and the result is the page of up to pageSize rows just before them, in ascending key
     * order. Returns null once the skip reaches the row count.
     */
    public synchronized Cursor getCursorForOtherMessages(String chatSessionId, int messageNoWantToGet) {
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        int messageCount;
        Cursor cursor = db.query(TABLE, COLUMNS_ALL, C_CHAT_SESSION_ID + " = ?", new String[]{chatSessionId}, null, null, C_AUTO_INCREMENT_ID + " ASC");
        messageCount = cursor.getCount();
        cursor.close();

        // page grows by the number of new messages when there are more than 20 of them
        int pageSize = 30;
        if (alchemy.getNewMessages(chatSessionId).size() > 20) {
            pageSize = 30 + alchemy.getNewMessages(chatSessionId).size();
        }

        Cursor cursor2;
        // With 100 rows and a page of 30: skipping 10 gives offset 100-30-10=60, so rows 60 to 89;
        // skipping 50 takes the next branch with offset 100-(50+30)=20, so rows 20 to 49; skipping
        // 80 takes the third branch and returns rows 0 to 19.
        if (messageNoWantToGet < pageSize) {
            if (messageCount - messageNoWantToGet >= pageSize) {
                cursor2 = db.query(TABLE, COLUMNS_ALL, C_CHAT_SESSION_ID + " = ?", new String[]{chatSessionId}, null, null, C_AUTO_INCREMENT_ID+ " ASC", String.valueOf(messageCount - pageSize - messageNoWantToGet) + "," + pageSize);
            } else {
                // Fewer than a full page remains before the skipped rows, so everything from the
                // start up to them is returned.
                cursor2 = db.query(TABLE, COLUMNS_ALL, C_CHAT_SESSION_ID + " = ?", new String[]{chatSessionId}, null, null, C_AUTO_INCREMENT_ID + " ASC", "0," + (messageCount - messageNoWantToGet));
            }
        } else if (messageNoWantToGet < messageCount - pageSize) {
            cursor2 = db.query(TABLE, COLUMNS_ALL, C_CHAT_SESSION_ID + " = ?", new String[]{chatSessionId}, null, null, C_AUTO_INCREMENT_ID + " ASC", String.valueOf(messageCount - (messageNoWantToGet + pageSize)) + "," + pageSize);
        } else if (messageNoWantToGet < messageCount) {
            cursor2 = db.query(TABLE, COLUMNS_ALL, C_CHAT_SESSION_ID + " = ?", new String[]{chatSessionId}, null, null, C_AUTO_INCREMENT_ID + " ASC", "0," + (messageCount - messageNoWantToGet));
        } else {
            cursor2 = null;
        }
        return cursor2;

    }

    /**
     * Collects messages that still need uploading: no server id, not canceled, progress not at 100
     * and a file name present. The map is keyed by message number, so two rows with the same
     * number leave only the later one in key order.
     */
    public synchronized HashMap<Integer, UploaderActivity.Asset> getMapFilesToUpload() {
        SQLiteDatabase db = getDbHelper().getReadableDatabase();
        Cursor cursor = null;
        HashMap<Integer, UploaderActivity.Asset> result = new HashMap<>();
        try {
            String selection = C_ID + " IS NULL AND (" + C_IS_CANCELED + " IS NULL OR " + C_IS_CANCELED + " = ?) AND (" + C_PROGRESS + " IS NULL OR " + C_PROGRESS + " != ? ) AND (" + C_FILE_NAME + " IS NOT NULL)";
            // Canceled is compared with "0" and progress with "100"; booleans are stored as 0 or
            // 1, so "0" means not canceled.
            cursor = db.query(TABLE, COLUMNS_ALL, selection, new String[]{"0", "100"}, null, null, C_AUTO_INCREMENT_ID + " ASC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    RelationConversation relationConversation = helperCursorToRelationConversationConverter.convertToRelationConversation(cursor);
                    UploaderActivity.Asset asset = generateAssetFromRelationConversation(relationConversation);
                    result.put(relationConversation.getMessageNo(), asset);
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Builds the upload descriptor from a stored row. The file path must be non-null and at least
     * as long as the application's file host root, whose length is cut off the front: a root of 12
     * characters turns path P into P.substring(12). File size must be non-null, since it is
     * unboxed.
     */
    private UploaderActivity.Asset generateAssetFromRelationConversation(RelationConversation relationConversation) {
        UploaderActivity.Asset asset = new UploaderActivity.Asset();
        asset.put("uri", "file://" + relationConversation.getFileUri());
        asset.put("name", relationConversation.getFilePath().substring(alchemy.getFileHostRoot().length()));
        asset.put("fileMimeType", relationConversation.getFileMimeType());
        asset.put("length", relationConversation.getFileSize().intValue());
        asset.put("thumbExist", relationConversation.getThumbnailImagePath() != null && !relationConversation.getThumbnailImagePath().isEmpty());
        asset.put("duration", relationConversation.getDuration());
        asset.setTransferred(0);
        return asset;
    }

    /**
     * Returns the work still pending for the message processor, in key order: the current user's
     * own messages that have no server id and are not canceled, plus other users' messages with a
     * server id that are not yet marked delivered, or that are flagged notified while no notified
     * time is stored.
     */
    public synchronized List<RelationConversation> getListMessageProcessorQueue() {
        SQLiteDatabase db = getDbHelper().getReadableDatabase();
        Cursor cursor = null;
        List<RelationConversation> resultList = new ArrayList<RelationConversation>();
        try {
            StringBuilder selection = new StringBuilder();
            selection.append("(").append("   ").append(C_SENDER_CHATEE_ID).append(" = ? AND ");
            selection.append(C_ID).append(" IS NULL AND ").append("   (").append(C_IS_CANCELED).append(" IS NULL OR ").append(C_IS_CANCELED).append(" = ?)");
            selection.append(") OR (");

            selection.append("   ").append(C_SENDER_CHATEE_ID).append(" != ? AND ");
            selection.append(C_ID).append(" IS NOT NULL AND ").append("   (");

            selection.append(C_DELIVERY_TIME).append(" IS NULL OR ");
            selection.append("       (").append(C_NOTIFIED_TIME).append(" IS NULL AND ").append(C_IS_NOTIFIED).append(" =?)");
            selection.append("   ))");
            String chateeId = alchemy.getChateeId();
            // The arguments fill the four placeholders in order: current chatee id, "0" for not
            // canceled, current chatee id again, and "1" for the notified flag.
            cursor = db.query(TABLE, COLUMNS_ALL, selection.toString(), new String[]{chateeId, "0", chateeId, "1"}, null, null, C_AUTO_INCREMENT_ID + " ASC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    RelationConversation relationConversation = helperCursorToRelationConversationConverter.convertToRelationConversation(cursor);
                    resultList.add(relationConversation);
                }

            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return resultList;

    }

    /**
     * Counts the rows of one chat session by running the full query and reading the cursor's
     * count.
     */
    public synchronized int getMaxMessageCount(String chatSessionId) {
        SQLiteDatabase db = getDbHelper().getReadableDatabase();

        Cursor cursor = db.query(TABLE, COLUMNS_ALL, C_CHAT_SESSION_ID + " = ?", new String[]{chatSessionId}, null, null, C_AUTO_INCREMENT_ID + " ASC");
        int maxCount = cursor.getCount();
        cursor.close();

        return maxCount;
    }

    /**
     * Other users' messages in the session that carry neither a notified flag nor a notified time;
     * the caller must close the cursor.
     */
    public synchronized Cursor getCursorNewMessagesForChatSession(String chatSessionId) {
        SQLiteDatabase db = getDbHelper().getWritableDatabase();

        return db.query(TABLE, COLUMNS_ALL, C_CHAT_SESSION_ID + " = ? AND " + C_SENDER_CHATEE_ID + " != ? AND " + C_IS_NOTIFIED + " IS NULL AND " + C_NOTIFIED_TIME + " IS NULL", new String[]{chatSessionId, alchemy.getChateeId()}, null, null, C_AUTO_INCREMENT_ID + " ASC");

    }

    /**
     * The messageNo argument is compared with the ordering key, returning rows whose
     * auto_increment_id is greater than it.
     */
    public synchronized Cursor getCursorUnseenMessagesForChatSession(String chatSessionId, int messageNo) {
        SQLiteDatabase db = getDbHelper().getReadableDatabase();

        return db.query(TABLE, COLUMNS_ALL, C_CHAT_SESSION_ID + " = ? AND " + C_AUTO_INCREMENT_ID + " > ?", new String[]{chatSessionId, String.valueOf(messageNo)}, null, null, C_AUTO_INCREMENT_ID + " ASC");

    }

    /**
     * Returns every column of every row in key order; it is not synchronized and the caller must
     * close the cursor.
     */
    public Cursor getRelationConversationCursor() {
        return getDbHelper().getReadableDatabase().query(TABLE, null, null, null, null, null, C_AUTO_INCREMENT_ID + " ASC");
    }

    /**
     * A null or blank query returns null instead of a cursor. The query is only trimmed and
     * wrapped in % for LIKE, so "abc" becomes "%abc%" and matches any stored search text
     * containing it.
     */
    public Cursor getRelationConversationFilterByDisplayName(String query, String chatSessionId) {
        if (query == null || query.trim().isEmpty()) {
            return null;
        } else {
            String queryParam = "%" + query.trim() + "%";
            return getRelationConversationDataCursor(COLUMNS_ALL, C_CHAT_SESSION_ID + " = ? AND " + C_SEARCH_TEXT + " like ?", new String[]{chatSessionId, queryParam}, C_AUTO_INCREMENT_ID + " ASC");
        }
    }

    private Cursor getRelationConversationDataCursor(String[] searchColumn, String searchValue, String[] args, String sortOrder) {
        return getDbHelper().getReadableDatabase().query(TABLE, searchColumn, searchValue, args, null, null, sortOrder);
    }

    /**
     * Looks for a row with the same chat session and message id; a null cursor is reported as
     * true, so that case counts as existing.
     */
    public boolean isMessageExist(RelationConversation relationConversation) {
        Cursor cursor = getRelationConversationDataCursor(COLUMNS_ALL, C_CHAT_SESSION_ID + " =? AND " + C_MESSAGE_ID + " =?", new String[]{relationConversation.getChatSessionId(), relationConversation.getMessageId()}, null);
        if (cursor == null) {
            return true;
        }
        boolean exists = cursor.moveToNext();
        cursor.close();
        return exists;
    }

    /**
     * Builds a cache path for a message file. For the main file, the folder comes from the
     * application's storage choice for the type, and an extension taken from the path is added
     * only for GIFs and application types other than the map link. For the preview, the folder is
     * fixed and the suffix is ".preview".
     */
    private String getFileUri(String fileMimeType, String filePath, boolean cdnFile) {

        String folderName = "preview-and-thumbs";
        String extension = "";
        if (cdnFile) {
            folderName = alchemy.determineStorageForMimeType(fileMimeType);
            if (fileMimeType.endsWith("gif") || (fileMimeType.startsWith("application") && !fileMimeType.equals("application/vnd.alchemy.link.map"))) {
                extension = "." + MimeTypeMap.getFileExtensionFromUrl(filePath);
            }
        } else {
            extension = ".preview";
            // Application types other than the map link have no preview location, so null is
            // stored in previews_uri for them.
            if (fileMimeType.startsWith("application") && !fileMimeType.equals("application/vnd.alchemy.link.map")) {
                return null;
            }
        }
        File cacheFile = FileCache.getDiskCacheDir(alchemy, folderName);
        // Returns null when the cache folder is missing and cannot be created.
        if (!cacheFile.exists() && !cacheFile.mkdirs()) {
            return null;
        }
        // The file name is the path's hashCode plus the extension; a hash of -12345 with a
        // ".preview" suffix gives -12345.preview, and two paths with the same hash map to the same
        // file. filePath must be non-null.
        final File file = new File(cacheFile.getAbsolutePath() + File.separatorChar + filePath.hashCode() + extension);
        return file.getAbsolutePath();
    }

    public String getDatabaseName() {
        return DB_NAME;
    }

    /**
     * Creates the table on first open and adds the two newest columns when upgrading from version
     * 3.
     */
    private class DBHelper extends SQLiteOpenHelper {
        public DBHelper(Context context) {
            super(context, DB_NAME, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id INTEGER PRIMARY KEY aliases the rowid, and the unique server-id column is what
            // CONFLICT_REPLACE writes collide on. The time columns are declared long but are
            // written as Timestamp strings.
            StringBuilder query = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(TABLE).append("\n( _id INTEGER PRIMARY KEY,\n")
                    .append(C_ID).append(" text unique,\n")
                    .append(C_IS_AVAILABLE).append(" boolean,\n")
                    .append(C_TYPE_UPLOAD_ERROR).append(" INTEGER,\n")
                    .append(C_PROGRESS_IN_BYTES_LONG).append(" long,\n")
                    .append(C_PROGRESS).append(" INTEGER,\n")
                    .append(C_FILE_PATH).append(" text,\n")
                    .append(C_PREVIEWS_URI).append(" text,\n")
                    .append(C_MIME_TYPE).append(" text,\n")
                    .append(C_CREATE_TIME).append(" long,\n")
                    .append(C_MESSAGE_DATE).append(" text,\n")
                    .append(C_MESSAGE_TIME).append(" text,\n")
                    .append(C_CHAT_SESSION_ID).append(" text,\n")
                    .append(C_MESSAGE_ID).append(" text,\n")
                    .append(C_DELIVERY_TIME).append(" long,\n")
                    .append(C_NOTIFIED_TIME).append(" long,\n")
                    .append(C_SENDER_CHATEE_ID).append(" text,\n")
                    .append(C_MESSAGE_TEXT).append(" text,\n")
                    .append(C_DEFINITION).append(" text,\n")
                    .append(C_FILE_SIZE).append(" long,\n")
                    .append(C_NUMBER_OF_PAGES).append(" INTEGER,\n")
                    .append(C_MESSAGE_NO).append(" INTEGER,\n")
                    .append(C_THUMB_IMAGE_PATH).append(" text,\n")
                    .append(C_DURATION).append(" text,\n")
                    .append(C_IS_DOWNLOADED).append(" boolean,\n")
                    .append(C_IS_LINK_SHARE).append(" boolean,\n")
                    .append(C_FILE_NAME).append(" text,\n")
                    .append(C_FILE_EXT).append(" text, \n")
                    .append(C_FILE_URI).append(" text, \n")
                    .append(C_TYPE_NOTIFICATION_STATUS).append(" INTEGER, \n")
                    .append(C_IS_NOTIFIED).append(" boolean, \n")
                    .append(C_MESSAGE_RESOURCE_NAME).append(" text, \n")
                    .append(C_MESSAGE_TYPE_INDEX).append(" INTEGER, \n")
                    .append(C_REFERANCE_MESSAGE_ID).append(" text, \n")
                    .append(C_IS_CANCELED).append(" boolean, \n")
                    .append(C_AUTO_INCREMENT_ID).append(" INTEGER, \n")
                    .append(C_SEARCH_TEXT).append(" text, \n")
                    .append(C_IS_ACTIVE).append(" boolean, \n")
                    .append(C_IS_DELETED).append(" boolean, \n")
                    .append(C_IS_TOMBSTONE).append(" boolean, \n")
                    .append("client_create_time").append(" long, \n")
                    .append("original_message_id").append(" text").append(" )")
                    ;
            Log.d("DBHelper", "SQL : " + query);
            db.execSQL(query.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Adds the two columns introduced in version 4, defaulting client_create_time to 0 and
            // original_message_id to null, so rows from version 3 stay readable with the
            // COLUMNS_ALL projection.
            if(oldVersion == 3 && newVersion == 4){
                String clientCreateTime  = "ALTER TABLE " + TABLE + " ADD COLUMN " +
                        "client_create_time" + " LONG DEFAULT 0";
                db.execSQL(clientCreateTime);

                String originalMessageIdQuery = "ALTER TABLE " + TABLE + " ADD COLUMN " + "original_message_id" + " TEXT DEFAULT null";
                db.execSQL(originalMessageIdQuery);
            }
        }
    }
}
