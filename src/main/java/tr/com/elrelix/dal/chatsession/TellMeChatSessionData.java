/*
 * Keeps a local SQLite cache of chat sessions, one row per session keyed by the unique
 * chat_session_id. chatSessionConverter turns a ChatSession into a ChatSessionExtended: it fills
 * in the display name, the other participant, the status text, the sort key and the calendar
 * parts, using the application object. generateContentValues then maps that object to row values.
 * Write methods share the writable database of the inner DBHelper and are synchronized on this
 * instance. Read methods either turn one row back into an object through
 * HelperCursorToChatSessionConverter, or return an open cursor. The name constants, COLUMNS_ALL,
 * the index constants and the CREATE TABLE text must keep the same column order.
 */
package tr.com.elrelix.dal.chatsession;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.etkinlik.helper.HelperCursorToChatSessionConverter;
import tr.com.elrelix.etkinlik.model.ChatSession;
import tr.com.elrelix.etkinlik.model.Chatee;
import tr.com.elrelix.etkinlik.model.LookupChatGroup;
import tr.com.elrelix.tools.TellMeStringUtils;
import tr.com.zalviro.R;

/**
 * Each instance creates its own DBHelper, so two instances open two helpers on the same file. The
 * synchronized methods only serialize calls made through one instance.
 */
public class TellMeChatSessionData {

    /**
     * Table name used by every query here and by the CREATE TABLE statement in DBHelper.
     */
    public static final String TABLE = "chat_session";
    /**
     * Declared unique in the schema. Because of that, insert conflicts, the upsert in
     * updateChatSession and the single-row lookups in getChatSession all key on this column.
     */
    public static final String C_ID = "chat_session_id";
    public static final String C_DISPLAY_NAME = "chat_session_display_name";
    public static final String C_IS_ACTIVE = "chat_session_active";
    public static final String C_LAST_ENTRY_CHATEE_ID = "last_entry_chatee_id";
    public static final String C_LAST_ENTRY_CHATEE_DISPLAYNAME = "last_entry_chatee_nickname";
    public static final String C_LAST_ENTRY = "last_entry";
    public static final String C_LAST_ENTRY_FILEMIMETYPE = "last_entry_filemimetype";
    public static final String C_LAST_ENTRY_MESSAGE_ID = "last_entry_message_id";
    public static final String C_SEARCH_NAME = "chat_session_search_name";
    public static final String C_IMAGE_URL = "chat_session_image_url";
    /**
     * Holds the Timestamp text of the sort time without the server offset. Every list query orders
     * by it descending.
     */
    public static final String C_SORT_KEY = "chat_session_sort_key";
    public static final String C_NEW_MESSAGE_COUNT = "chat_session_new_message_count";
    public static final String C_CHAT_GROUP_ID = "chat_group_id";
    public static final String C_TIME_YEAR = "time_year";
    public static final String C_TIME_MONTH = "time_month";
    public static final String C_TIME_WEEK = "time_week";
    public static final String C_TIME_DAY = "time_day";
    public static final String C_TIME_HOUR_MINUTE = "time_hour_minute";
    public static final String C_IS_FEED_GROUP = "is_feed_group";
    public static final String C_IS_CLOSED_GROUP = "is_closed_group";
    public static final String C_IS_ONE_ON_ONE = "is_one_on_one";
    public static final String C_IS_VERIFIED = "is_verified";
    public static final String C_TYPE_LAST_ENTRY_SIGN = "type_last_entry_sign";
    public static final String C_OTHER_CHATEE_ID = "other_chatee_id";
    public static final String C_LIST_FEED_GROUP_BANNER = "list_feed_group_banner";
    public static final String C_RELATION_ID = "relation_id";
    public static final String C_RELATION_CREATE_TIME = "relation_create_time";
    public static final String C_IS_OWNER = "is_owner";
    public static final String C_GROUP_MEMBER_NAMES = "group_member_names";
    public static final String C_IS_UNREAD = "is_unread";
    public static final String C_IS_STICKED = "is_sticked";
    public static final String C_IS_ARCHIVE = "is_archive";
    /**
     * Stored as 1 or 0 and computed in generateContentValues. The list and search queries compare
     * it to "1", so hidden rows stay in the table but drop out of those results.
     */
    public static final String C_IS_VISIBLE = "is_visible";
    public static final String C_CONTACT_ID = "contact_id";
    public static final String C_GROUP_DEFINITION = "group_definition";
    public static final String C_GROUP_WEBSITE = "group_website";
    public static final String C_GROUP_PHONE_NUMBER = "group_phone_number";
    public static final String C_GROUP_ADDRESS_LOCATION_URL = "group_address_location_url";
    public static final String C_GROUP_ADDRESS1 = "group_address1";
    public static final String C_GROUP_ADDRESS2 = "group_address2";
    public static final String C_GROUP_COUNTY = "group_county";
    public static final String C_GROUP_CITY = "group_city";
    public static final String C_GROUP_COUNTRY = "group_country";
    public static final String C_GROUP_LONG_DEFINITION_LINK = "group_long_definition_link";
    public static final String C_GROUP_EMAIL = "group_email";
    public static final String C_SILENT_EXPIRATION_TIME = "silent_expiration_time";
    public static final String C_CACHE_CTR_MEMBERS ="cache_ctr_members";
    public static final String C_CACHE_CTR_MESSAGES ="cache_ctr_messages";
    public static final String C_CACHE_CTR_MEDIA_MESSAGES ="cache_ctr_media_messages";
    public static final String C_FEED_GROUP_BACKGROUND_COLOR ="feed_group_background_color";
    public static final String C_OLDEST_MESSAGE_TIME ="oldest_message_time";
    public static final String C_CONTACT_COUNT ="contact_count";
    public static final String C_GROUP_LONG_DEFINITION ="group_long_definition";
    public static final String C_SENT_COUNT ="sent_count";
    public static final String C_MESSAGE_TYPE_INDEX ="message_type_index";
    public static final String C_GROUP_MEMBER_UPDATE_TIME ="group_member_update_time";
    public static final String C_CHATEE_STATUS_DEFINITION ="chatee_status_definition";

    /**
     * Positions in COLUMNS_ALL, where position 0 is "_id". They also match the column order of
     * CREATE TABLE, so a SELECT * cursor on a table built by onCreate uses the same positions.
     */
    public static final int C_ALL_INDEX_ID = 0;
    public static final int C_ALL_INDEX_CHATSESSION_ID = 1;
    public static final int C_ALL_INDEX_DISPLAY_NAME = 2;
    public static final int C_ALL_INDEX_IS_ACTIVE = 3;
    public static final int C_ALL_INDEX_LAST_ENTRY_CHATEE_ID = 4;
    public static final int C_ALL_INDEX_LAST_ENTRY_CHATEE_DISPLAYNAME = 5;
    public static final int C_ALL_INDEX_LAST_ENTRY = 6;
    public static final int C_ALL_INDEX_LAST_ENTRY_FILEMIMETYPE = 7;
    public static final int C_ALL_INDEX_SEARCH_NAME = 8;
    public static final int C_ALL_INDEX_IMAGE_URL = 9;
    public static final int C_ALL_INDEX_SORT_KEY = 10;
    public static final int C_ALL_INDEX_NEW_MESSAGE_COUNT = 11;
    public static final int C_ALL_INDEX_CHAT_GROUP_ID = 12;
    public static final int C_ALL_INDEX_TIME_YEAR = 13;
    public static final int C_ALL_INDEX_TIME_MONTH = 14;
    public static final int C_ALL_INDEX_TIME_WEEK = 15;
    public static final int C_ALL_INDEX_TIME_DAY = 16;
    public static final int C_ALL_INDEX_TIME_HOUR_MINUTE = 17;
    public static final int C_ALL_INDEX_IS_FEED_GROUP = 18;
    public static final int C_ALL_INDEX_IS_CLOSED_GROUP = 19;
    public static final int C_ALL_INDEX_IS_ONE_ON_ONE = 20;
    public static final int C_ALL_INDEX_IS_VERIFIED = 21;
    public static final int C_ALL_INDEX_TYPE_LAST_ENTRY_SIGN = 22;
    public static final int C_ALL_INDEX_OTHER_CHATEE_ID = 23;
    public static final int C_ALL_INDEX_LIST_FEED_GROUP_BANNER = 24;
    public static final int C_ALL_INDEX_RELATION_ID = 25;
    public static final int C_ALL_INDEX_RELATION_CREATE_TIME = 26;
    public static final int C_ALL_INDEX_IS_OWNER = 27;
    public static final int C_ALL_INDEX_GROUP_MEMBER_NAMES = 28;
    public static final int C_ALL_INDEX_IS_UNREAD = 29;
    public static final int C_ALL_INDEX_IS_STICKED = 30;
    public static final int C_ALL_INDEX_IS_ARCHIVE = 31;
    public static final int C_ALL_INDEX_IS_VISIBLE = 32;
    public static final int C_ALL_INDEX_CONTACT_ID = 33;
    public static final int C_ALL_INDEX_GROUP_DEFINITION = 34;
    public static final int C_ALL_INDEX_GROUP_WEBSITE = 35;
    public static final int C_ALL_INDEX_GROUP_PHONE_NUMBER = 36;
    public static final int C_ALL_INDEX_GROUP_ADDRESS_LOCATION_URL = 37;
    public static final int C_ALL_INDEX_GROUP_ADDRESS1 = 38;
    public static final int C_ALL_INDEX_GROUP_ADDRESS2 = 39;
    public static final int C_ALL_INDEX_GROUP_COUNTY = 40;
    public static final int C_ALL_INDEX_GROUP_CITY = 41;
    public static final int C_ALL_INDEX_GROUP_COUNTRY = 42;
    public static final int C_ALL_INDEX_GROUP_LONG_DEFINITION_LINK = 43;
    public static final int C_ALL_INDEX_GROUP_EMAIL = 44;
    public static final int C_ALL_INDEX_SILENT_EXPIRATION_TIME = 45;
    public static final int C_ALL_INDEX_CACHE_CTR_MEMBERS = 46;
    public static final int C_ALL_INDEX_CACHE_CTR_MESSAGES = 47;
    public static final int C_ALL_INDEX_CACHE_CTR_MEDIA_MESSAGES = 48;
    public static final int C_ALL_INDEX_FEED_GROUP_BACKGROUND_COLOR = 49;
    public static final int C_ALL_INDEX_OLDEST_MESSAGE_TIME = 50;
    public static final int C_ALL_INDEX_CONTACT_COUNT = 51;
    public static final int C_ALL_INDEX_GROUP_LONG_DEFINITION = 52;
    public static final int C_ALL_INDEX_SENT_COUNT = 53;
    public static final int C_ALL_INDEX_MESSAGE_TYPE_INDEX = 54;
    public static final int C_ALL_INDEX_GROUP_MEMBER_UPDATE_TIME = 55;
    public static final int C_ALL_INDEX_C_CHATEE_STATUS_DEFINITION = 56;
    /**
     * The last-entry message id sits at the end, position 57, in the index constants, in
     * COLUMNS_ALL and in CREATE TABLE alike. A new column must be appended consistently in all
     * three places.
     */
    public static final int C_ALL_INDEX_C_LAST_ENTRY_MESSAGE_ID = 57;

    /**
     * File name handed to SQLiteOpenHelper. The helper creates the file in the app's database
     * directory on first open.
     */
    public static final String DB_NAME = "chat_session.crypt";


    /**
     * Projection used by the single-row lookups and the display-name searches. Its order defines
     * the C_ALL_INDEX_* positions, e.g. C_NEW_MESSAGE_COUNT is the twelfth entry, so its index is
     * 11.
     */
    public static final String[] COLUMNS_ALL = new String[]{
            "_id", C_ID, C_DISPLAY_NAME, C_IS_ACTIVE, C_LAST_ENTRY_CHATEE_ID
            , C_LAST_ENTRY_CHATEE_DISPLAYNAME, C_LAST_ENTRY
            , C_LAST_ENTRY_FILEMIMETYPE, C_SEARCH_NAME, C_IMAGE_URL, C_SORT_KEY
            , C_NEW_MESSAGE_COUNT, C_CHAT_GROUP_ID
            , C_TIME_YEAR, C_TIME_MONTH, C_TIME_WEEK, C_TIME_DAY, C_TIME_HOUR_MINUTE
            , C_IS_FEED_GROUP, C_IS_CLOSED_GROUP, C_IS_ONE_ON_ONE
            , C_IS_VERIFIED, C_TYPE_LAST_ENTRY_SIGN
            , C_OTHER_CHATEE_ID, C_LIST_FEED_GROUP_BANNER
            , C_RELATION_ID, C_RELATION_CREATE_TIME, C_IS_OWNER, C_GROUP_MEMBER_NAMES
            , C_IS_UNREAD, C_IS_STICKED, C_IS_ARCHIVE, C_IS_VISIBLE
            , C_CONTACT_ID
            , C_GROUP_DEFINITION, C_GROUP_WEBSITE, C_GROUP_PHONE_NUMBER, C_GROUP_ADDRESS_LOCATION_URL
            , C_GROUP_ADDRESS1, C_GROUP_ADDRESS2, C_GROUP_COUNTY, C_GROUP_CITY
            , C_GROUP_COUNTRY, C_GROUP_LONG_DEFINITION_LINK, C_GROUP_EMAIL, C_SILENT_EXPIRATION_TIME
            , C_CACHE_CTR_MEMBERS, C_CACHE_CTR_MESSAGES, C_CACHE_CTR_MEDIA_MESSAGES
            , C_FEED_GROUP_BACKGROUND_COLOR, C_OLDEST_MESSAGE_TIME
            , C_CONTACT_COUNT
            , C_GROUP_LONG_DEFINITION, C_SENT_COUNT, C_MESSAGE_TYPE_INDEX
            , C_GROUP_MEMBER_UPDATE_TIME, C_CHATEE_STATUS_DEFINITION, C_LAST_ENTRY_MESSAGE_ID
    };

    /**
     * Application object used for the current user's chatee id, cached chatees, profile image
     * URLs, string resources, message types and the server time difference.
     */
    protected AlchemyApplication alchemy;
    /**
     * Created once in the constructor and reused for every read and write. The SQLiteOpenHelper
     * keeps the opened database, so repeated getWritableDatabase calls return the same connection.
     */
    private DBHelper dbHelper;
    /**
     * Builds a ChatSessionExtended from the current cursor row. It is used by the lookups that
     * return a single object.
     */
    private HelperCursorToChatSessionConverter helperCursorToChatSessionConverter;

    public synchronized DBHelper getDbHelper(){
        return dbHelper;
    }

    /**
     * The context's application must be an AlchemyApplication, otherwise the cast throws
     * ClassCastException. Creating the helper does not open the database; that happens on the
     * first get…Database call.
     */
    public TellMeChatSessionData(Context context) {

        dbHelper = new DBHelper(context);
        alchemy = (AlchemyApplication) context.getApplicationContext();
        helperCursorToChatSessionConverter = new HelperCursorToChatSessionConverter(alchemy);
    }

    public String getDatabaseName() {
        return DB_NAME;
    }

    /**
     * Inserts a batch of sessions, converting each one through chatSessionConverter and
     * generateContentValues. Sessions whose chat_session_id is already cached are skipped, not
     * changed.
     */
    public synchronized void insertListChatSession(List<ChatSession> chatSessionList) {
        // Uses the shared writable database the helper holds.
        final SQLiteDatabase db = this.getDbHelper().getWritableDatabase();
        // One transaction for the whole list. All rows are committed together, which is also
        // faster than one implicit transaction per insert.
        db.beginTransaction();
        try {
            for(ChatSession chatSession : chatSessionList){
                ContentValues contentValues = generateContentValues(chatSessionConverter(chatSession));
                // CONFLICT_IGNORE leaves an existing row with the same chat_session_id untouched.
                // Changes to already cached sessions therefore need updateChatSession.
                db.insertWithOnConflict(TellMeChatSessionData.TABLE, null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
            }
            // Without this mark, endTransaction rolls back. An exception thrown while converting
            // any element skips it, so none of the batch is kept.
            db.setTransactionSuccessful();
        } finally {
            // Runs even when conversion throws, so the transaction never stays open on the shared
            // connection.
            db.endTransaction();
        }
    }

    /**
     * CONFLICT_REPLACE makes SQLite delete a row that clashes on chat_session_id and insert a
     * fresh one. The row gets a new _id, and every column that generateContentValues does not put
     * (is_unread, is_sticked, is_archive, silent_expiration_time, and the columns of the other
     * session kinds) goes back to null.
     */
    public synchronized void insertChatSession(ChatSessionExtended chatSessionExtended) {
        SQLiteDatabase db = this.getDbHelper().getWritableDatabase();
        db.insertWithOnConflict(TellMeChatSessionData.TABLE, null, generateContentValues(chatSessionExtended), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Updates each cached session in place, one statement per element and without a transaction. A
     * session that has no row yet is not inserted. Columns missing from the generated values keep
     * their stored values.
     */
    public synchronized void updateChatSession(List<ChatSession> chatSessionList) {
        SQLiteDatabase db = this.getDbHelper().getWritableDatabase();
        for(ChatSession chatSession : chatSessionList){
            ChatSessionExtended chatSessionExtended = chatSessionConverter(chatSession);
            db.update(TellMeChatSessionData.TABLE, generateContentValues(chatSessionExtended), C_ID + " = ?", new String[]{chatSession.getId()});
        }
    }



    /**
     * Upsert. It first tries an in-place update, which keeps columns that generateContentValues
     * does not write, and falls back to a replacing insert.
     */
    public synchronized void updateChatSession(ChatSessionExtended chatSessionExtended) {
            SQLiteDatabase db = this.getDbHelper().getWritableDatabase();
            int rowsAffected = db.update(TellMeChatSessionData.TABLE, generateContentValues(chatSessionExtended), C_ID + " = ?",
                    new String[]{chatSessionExtended.getId()});
            // chat_session_id is unique, so the update affects zero or one row. Zero means the
            // session is not cached, e.g. a new id updates 0 rows and insertChatSession adds it.
            // The nested synchronized call is allowed because Java monitors are reentrant.
            if(rowsAffected != 1){
                insertChatSession(chatSessionExtended);
            }
    }

    /**
     * Changes only the columns present in contentValues on the row with this id. Everything else
     * stays as stored, and an unknown id changes nothing.
     */
    public synchronized void updateChatSessionColumns(String chatSessionId, ContentValues contentValues) {
        SQLiteDatabase db = this.getDbHelper().getWritableDatabase();
        db.update(TellMeChatSessionData.TABLE, contentValues, C_ID + " = ?",
                new String[]{chatSessionId});
    }

    /**
     * Stores the sign state of the last entry as an integer, the same way generateContentValues
     * stores the ordinal.
     */
    public synchronized void updateLastEntryStatus(int typeLastEntrySign, String chatSessionId, Integer last_entry_message_id){
        SQLiteDatabase db = this.getDbHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(C_TYPE_LAST_ENTRY_SIGN, typeLastEntrySign);
        // Both conditions must hold, so the sign changes only while the given message is still the
        // session's stored last entry. Example: if message 42 is stored as last entry, a call for
        // message 41 matches no row and changes nothing.
        db.updateWithOnConflict(TellMeChatSessionData.TABLE, values, C_ID + " = ? AND "
                + C_LAST_ENTRY_MESSAGE_ID + " = ?", new String[]{chatSessionId, String.valueOf(last_entry_message_id)}, SQLiteDatabase.CONFLICT_REPLACE);

    }

    /**
     * A session that has a LookupChatGroup becomes a group: feed group when the group is active,
     * closed group otherwise. A session without one becomes one-on-one and is resolved against the
     * current user's chatee id. The common fields, last-entry data, sort key and calendar parts
     * are then filled for all kinds.
     */
    public ChatSessionExtended chatSessionConverter(ChatSession chatSession) {
        ChatSessionExtended chatSessionExtended = new ChatSessionExtended();

        LookupChatGroup lookupChatGroup = chatSession.getLookupChatGroup();

        if (lookupChatGroup != null) {
            // An active group takes the feed-group path and copies the group's counters,
            // verification, definitions, color and company details. An inactive group is only
            // flagged as closed.
            if(lookupChatGroup.getActive() == true){
                //if isFeedGroup update other properties
                chatSessionExtended.setFeedGroup(true);
                chatSessionExtended.setOtherChateeId(lookupChatGroup.getFeedChateeId());
                chatSessionExtended.setOtherChateeId(chatSession.getLookupChatGroup().getFeedChateeId());
                chatSessionExtended.setCacheCtrMediaMessages(chatSession.getLookupChatGroup().getCacheCtrMediaMessages());
                chatSessionExtended.setCacheCtrMembers(chatSession.getLookupChatGroup().getCacheCtrMembers());
                chatSessionExtended.setCacheCtrMessages(chatSession.getLookupChatGroup().getCacheCtrMessages());
                chatSessionExtended.setVerified(chatSession.getLookupChatGroup().getIsVerified());
                chatSessionExtended.setLongDefinition(chatSession.getLookupChatGroup().getLongDefinition());
                chatSessionExtended.setDefinition(chatSession.getLookupChatGroup().getDefinition());

                // Company data is optional. Without it the address, contact and location fields
                // stay unset, and generateContentValues writes them as null for a feed group.
                if (chatSession.getLookupChatGroup().getLookupCompany() != null) {
                    chatSessionExtended.setLongDefinitionLink(chatSession.getLookupChatGroup().getLookupCompany().getLongDefinitionLink());
                    chatSessionExtended.setAddress1(chatSession.getLookupChatGroup().getLookupCompany().getAddress1());
                    chatSessionExtended.setAddress2(chatSession.getLookupChatGroup().getLookupCompany().getAddress2());
                    chatSessionExtended.setAddressLocationUrl(chatSession.getLookupChatGroup().getLookupCompany().getAddressLocationUrl());
                    chatSessionExtended.setEmail(chatSession.getLookupChatGroup().getLookupCompany().getEmail());

                    // City, country and county are each optional, and each contributes only its
                    // name, so one missing lookup leaves only its own field unset.
                    if (chatSession.getLookupChatGroup().getLookupCompany().getLookupCity() != null) {
                        chatSessionExtended.setGroupCity(chatSession.getLookupChatGroup().getLookupCompany().getLookupCity().getPname());
                    }

                    if (chatSession.getLookupChatGroup().getLookupCompany().getLookupCountry() != null) {
                        chatSessionExtended.setGroupCountry(chatSession.getLookupChatGroup().getLookupCompany().getLookupCountry().getPname());
                    }

                    if (chatSession.getLookupChatGroup().getLookupCompany().getLookupCounty() != null) {
                        chatSessionExtended.setGroupCounty(chatSession.getLookupChatGroup().getLookupCompany().getLookupCounty().getPname());
                    }

                    chatSessionExtended.setPhoneNumber(chatSession.getLookupChatGroup().getLookupCompany().getPhoneNumber1());
                    chatSessionExtended.setWebsite(chatSession.getLookupChatGroup().getLookupCompany().getWebsite());
                }
                chatSessionExtended.setFeedGroupBackgroundColor(chatSession.getLookupChatGroup().getColor());
            } else {
                // chat session is closed group
                chatSessionExtended.setClosedGroup(true);
            }
            // Name, icon and group id come from the group for both feed and closed groups.
            chatSessionExtended.setDisplayName(lookupChatGroup.getPname());
            chatSessionExtended.setImageUrl(lookupChatGroup.getIconFilePath());
            chatSessionExtended.setChatGroupId(lookupChatGroup.getId());
        } else {
            chatSessionExtended.setOneOnOne(true);
            String myOwnID = alchemy.getChateeId();
            String chateeAgent = chatSession.getChateeAgentId();
            String chateeClient = chatSession.getChateeClientId();
            // The other participant is whichever side of the session is not the current user. If
            // the current user's id matches neither the agent nor the client, no other chatee id
            // is set here.
            if (myOwnID.equals(chateeAgent)) {
                chatSessionExtended.setOtherChateeId(chateeClient);
            } else if (myOwnID.equals(chateeClient)) {
                chatSessionExtended.setOtherChateeId(chateeAgent);
            }
            // Starts hidden. It becomes visible below only if the session has a last entry.
            chatSessionExtended.setVisible(false); // in default;

            // Looks up the other participant in the application's chatee cache. The result decides
            // the display name, the contact id and the status text.
            Chatee myOwnChatee = alchemy.getChatee(chatSessionExtended.getOtherChateeId());
            if (myOwnChatee != null) {

                // The other participant is the current user only in a session with oneself. Its
                // name is built as notes label - nickname - you label from two string resources.
                if (myOwnChatee.getId().equals(alchemy.getChateeId())) {
                    chatSessionExtended.setDisplayName(alchemy.getResources().getString(R.string.chatSession_owner_displayName_Notes)
                            + " - " + myOwnChatee.getNickName() + " - " + alchemy.getResources().getString(R.string.conversation_you));
                } else {
                    chatSessionExtended.setDisplayName(myOwnChatee.getDisplayName());
                }
                // The contact id is stored as text.
                chatSessionExtended.setContactId(String.valueOf(myOwnChatee.getContactId()));


                //chatee definition when found chatee
                if(myOwnChatee.getActive() != null && myOwnChatee.getActive() == true)
                {
                    if(myOwnChatee.getDefinition() != null){
                        // chatee status message not empty
                        chatSessionExtended.setChateeStatus(myOwnChatee.getDefinition());
                    } else {
                        // db null
                        chatSessionExtended.setChateeStatus(alchemy.getResources().getString(R.string.chatee_default_status_message));
                    }
                } else {
                    // chatee is not active
                    chatSessionExtended.setChateeStatus(alchemy.getResources().getString(R.string.not_chatee_default_status_message));
                }
            } else {
                // chatee not found: use the nickname carried by the chat session
                if (myOwnID.equals(chateeAgent)) {
                    // Chatee not cached: the name comes from the participant object the session
                    // carries, the one that is not the current user, and the contact id is
                    // cleared. If the current user is neither side, the name stays unset.
                    chatSessionExtended.setDisplayName(chatSession.getChateeClient().getNickName());
                    chatSessionExtended.setContactId(null);
                } else if(myOwnID.equals(chateeClient)) {
                    chatSessionExtended.setDisplayName(chatSession.getChateeAgent().getNickName());
                    chatSessionExtended.setContactId(null);
                }
            }
            // The profile image is chosen by the other chatee id worked out above, so it follows
            // the same agent-or-client choice.
            chatSessionExtended.setImageUrl(alchemy.getChateeProfileImageUrl(chatSessionExtended.getOtherChateeId()));
        }
        chatSessionExtended.setId(chatSession.getId());
        chatSessionExtended.setActive(chatSession.getActive());
        // The search name is derived from the final display name, so it must run after every
        // branch that sets the name. The LIKE searches below match against it.
        chatSessionExtended.setSearchName(TellMeStringUtils.getSearchableText(chatSessionExtended.getDisplayName()));

        //entry data

        if (chatSession.getLastEntryChateeId() != null) {
            // Only a session with a last entry gets its new-message count copied and is made
            // visible.
            chatSessionExtended.setNewMessageCount(chatSession.getNewMessageCount());
            chatSessionExtended.setVisible(true);
            chatSessionExtended.setLastEntryChateeId(chatSession.getLastEntryChateeId());
            String lastEntryChateeId = chatSessionExtended.getLastEntryChateeId();

            // An entry sent by the current user gets an empty sender name. Another sender gets the
            // cached display name, or null when that chatee is not cached.
            if(lastEntryChateeId.equals(alchemy.getChateeId())){
                // own last entry shows no sender name
                chatSessionExtended.setLastEntryChateeDisplayName("");
            } else {
                Chatee lastEntryChatee = alchemy.getChatee(lastEntryChateeId);
                chatSessionExtended.setLastEntryChateeDisplayName(lastEntryChatee != null ? lastEntryChatee.getDisplayName() : null);
            }
            chatSessionExtended.setLastEntryFileMimeType(chatSession.getLastEntryFileMimeType());
            chatSessionExtended.setLastEntry(chatSession.getLastEntry());
            // Stores the ordinal of the message type that the application derives from the last
            // entry's mime type, as an integer for the message_type_index column.
            chatSessionExtended.setMessageTypeIndex(alchemy.getMessageType(chatSessionExtended.getLastEntryFileMimeType()).ordinal());
        }
        // The sort time falls back from last entry time, to update time, to creation time.
        // Creation time is used without a null check, so at least one of the three must be set for
        // the getTime call below.
        if (chatSession.getLastEntryTime() != null) {
            chatSessionExtended.setSortKey(chatSession.getLastEntryTime());
        } else if (chatSession.getUpdateTime() != null) {
            chatSessionExtended.setSortKey(chatSession.getUpdateTime());
        } else {
            chatSessionExtended.setSortKey(chatSession.getCreateTime());
        }
        // Shifts the sort key by the server time difference in milliseconds. The calendar parts
        // below are computed from the shifted value, and generateContentValues subtracts the same
        // difference before storing. Example: time T and a difference of 3000 give T+3000 here and
        // T again in the row.
        chatSessionExtended.setSortKey(new Timestamp(chatSessionExtended.getSortKey().getTime() + alchemy.getServerTimeDiff()));
        // Calendar.getInstance uses the default time zone and locale, so the year, week and hour
        // parts follow the device settings.
        String[] timeColumns = this.convertToDateFormat(Calendar.getInstance(), chatSessionExtended.getSortKey());
        chatSessionExtended.setTimeYear(timeColumns[0]);
        chatSessionExtended.setTimeMonth(timeColumns[1]);
        chatSessionExtended.setTimeDay(timeColumns[2]);
        // The array order is year, month, day, week, hour:minute, so index 2 fills the day field
        // and index 3 the week field.
        chatSessionExtended.setTimeWeek(timeColumns[3]);
        chatSessionExtended.setTimeHourMinute(timeColumns[4]);
        return chatSessionExtended;
    }

    /**
     * Builds the full row for an insert or update. Visibility, the sender name of the last entry
     * and the chatee status are recomputed from the application object instead of read from those
     * fields of the object. Explicit nulls are written for the last-entry and closed-group
     * columns, so an update clears stale values.
     */
    private ContentValues generateContentValues(ChatSessionExtended chatSessionExtended) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(C_ID, chatSessionExtended.getId());
        contentValues.put(C_DISPLAY_NAME, chatSessionExtended.getDisplayName());
        contentValues.put(C_IS_ACTIVE, chatSessionExtended.getActive());
        // Starts false. It is set true when a last entry exists and for any group session, so a
        // one-on-one session without an entry is stored hidden and left out of
        // getChatSessionCursor.
        contentValues.put(C_IS_VISIBLE, false);

        if(chatSessionExtended.getLastEntryChateeId() != null){
            contentValues.put(C_IS_VISIBLE, true);
            contentValues.put(C_LAST_ENTRY_CHATEE_ID, chatSessionExtended.getLastEntryChateeId());
            // Stores the looked-up display name of the sender: empty for own entries, none for an
            // unknown sender.
            Chatee lastEntryChatee = alchemy.getChatee(chatSessionExtended.getLastEntryChateeId());
            contentValues.put(C_LAST_ENTRY_CHATEE_DISPLAYNAME, chatSessionExtended.getLastEntryChateeId().equals(alchemy.getChateeId()) ? ""
                    : lastEntryChatee != null ? lastEntryChatee.getDisplayName() : null);
            contentValues.put(C_LAST_ENTRY, chatSessionExtended.getLastEntry());
            contentValues.put(C_LAST_ENTRY_FILEMIMETYPE, chatSessionExtended.getLastEntryFileMimeType());
            contentValues.put(C_LAST_ENTRY_MESSAGE_ID, chatSessionExtended.getLastEntryMessageId());
            // Stores the ordinal of the sign enum, or 0 when the object has no sign.
            contentValues.put(C_TYPE_LAST_ENTRY_SIGN,
                    (chatSessionExtended.getTypeLastEntrySign() != null) ? chatSessionExtended.getTypeLastEntrySign().ordinal() : 0);
        } else {
            // With no last entry, every last-entry column is nulled. An in-place update therefore
            // removes a previous entry's text, sender, message id and sign instead of leaving them
            // behind.
            contentValues.putNull(C_LAST_ENTRY_CHATEE_ID);
            contentValues.putNull(C_LAST_ENTRY_CHATEE_DISPLAYNAME);
            contentValues.putNull(C_LAST_ENTRY);
            contentValues.putNull(C_LAST_ENTRY_FILEMIMETYPE);
            contentValues.putNull(C_LAST_ENTRY_MESSAGE_ID);
            contentValues.putNull(C_TYPE_LAST_ENTRY_SIGN);
        }

        // the sort key is stored without the server time offset
        Timestamp timeStamp = new Timestamp(chatSessionExtended.getSortKey().getTime()
                - alchemy.getServerTimeDiff());
        contentValues.put(C_SEARCH_NAME, chatSessionExtended.getSearchName());
        contentValues.put(C_IMAGE_URL, chatSessionExtended.getImageUrl());
        // String.valueOf of a Timestamp gives its yyyy-mm-dd hh:mm:ss.f text. For four-digit years
        // this text compares in time order, which the ORDER BY sort key DESC queries rely on.
        contentValues.put(C_SORT_KEY, String.valueOf(timeStamp));
        contentValues.put(C_NEW_MESSAGE_COUNT, chatSessionExtended.getNewMessageCount());
        contentValues.put(C_IS_FEED_GROUP, chatSessionExtended.isFeedGroup());
        contentValues.put(C_IS_CLOSED_GROUP, chatSessionExtended.isClosedGroup());
        contentValues.put(C_IS_ONE_ON_ONE, chatSessionExtended.isOneOnOne());
        contentValues.put(C_TIME_YEAR, chatSessionExtended.getTimeYear());
        contentValues.put(C_TIME_MONTH, chatSessionExtended.getTimeMonth());
        contentValues.put(C_TIME_WEEK, chatSessionExtended.getTimeWeek());
        contentValues.put(C_TIME_DAY, chatSessionExtended.getTimeDay());
        contentValues.put(C_TIME_HOUR_MINUTE, chatSessionExtended.getTimeHourMinute());
        contentValues.put(C_OLDEST_MESSAGE_TIME, String.valueOf(chatSessionExtended.getOldestMessageTime()));
        contentValues.put(C_CONTACT_COUNT, chatSessionExtended.getContactCount());
        contentValues.put(C_SENT_COUNT, chatSessionExtended.getSentCount());
        contentValues.put(C_MESSAGE_TYPE_INDEX, chatSessionExtended.getMessageTypeIndex());
        // A one-on-one row gets the other chatee id, a status text and a contact id. The group
        // columns are not written, so an in-place update leaves whatever was stored in them.
        if(chatSessionExtended.isOneOnOne() == true){
            contentValues.put(C_OTHER_CHATEE_ID, chatSessionExtended.getOtherChateeId());

            // Same three-way status choice as in chatSessionConverter. In addition, a chatee
            // missing from the cache gets the inactive message.
            Chatee chatee = alchemy.getChatee(chatSessionExtended.getOtherChateeId());
            if (chatee != null) {
                // when found chatee
                if(chatee.getActive() != null && chatee.getActive() == true)
                {
                    // chatee is active
                    if(chatee.getDefinition() == null){
                        // no status message, use the default one
                        String definition = alchemy.getResources().getString(R.string.chatee_default_status_message);
                        contentValues.put(C_CHATEE_STATUS_DEFINITION, definition);
                    } else {
                        contentValues.put(C_CHATEE_STATUS_DEFINITION, chatee.getDefinition());
                    }
                } else {
                    //when chatee is not active
                    String definition = alchemy.getResources().getString(R.string.not_chatee_default_status_message);
                    contentValues.put(C_CHATEE_STATUS_DEFINITION, definition);
                }
            } else {
                // when not found
                String definition = alchemy.getResources().getString(R.string.not_chatee_default_status_message);
                contentValues.put(C_CHATEE_STATUS_DEFINITION, definition);
            }

            // putNull makes an update clear an old contact id when the session no longer has one.
            if (chatSessionExtended.getContactId() == null) {
                contentValues.putNull(C_CONTACT_ID);
            } else {
                contentValues.put(C_CONTACT_ID, chatSessionExtended.getContactId());
            }
        } else {
            //when type CG
            contentValues.put(C_IS_VISIBLE, true);
            // Any group session is marked visible even without a last entry, which overrides the
            // false set above.
            contentValues.put(C_CHAT_GROUP_ID, chatSessionExtended.getChatGroupId());
            contentValues.put(C_IS_VERIFIED, chatSessionExtended.getVerified());
            contentValues.put(C_LIST_FEED_GROUP_BANNER, chatSessionExtended.getListFeedGroupBanner());
            contentValues.put(C_RELATION_ID, chatSessionExtended.getRelationId());
            // String.valueOf stores the text form of the relation time.
            contentValues.put(C_RELATION_CREATE_TIME, String.valueOf(chatSessionExtended.getRelationCreateTime()));
            contentValues.put(C_IS_OWNER, chatSessionExtended.isOwner());

            // Feed groups get the other chatee id and all company, description, counter and color
            // columns. Closed groups get only the member update time and member names.
            if(chatSessionExtended.isFeedGroup()){
                contentValues.put(C_OTHER_CHATEE_ID, chatSessionExtended.getOtherChateeId());
                contentValues.put(C_GROUP_DEFINITION, chatSessionExtended.getDefinition());
                contentValues.put(C_GROUP_WEBSITE, chatSessionExtended.getWebsite());
                contentValues.put(C_GROUP_LONG_DEFINITION, chatSessionExtended.getLongDefinition());
                contentValues.put(C_GROUP_PHONE_NUMBER, chatSessionExtended.getPhoneNumber());
                contentValues.put(C_GROUP_ADDRESS_LOCATION_URL, chatSessionExtended.getAddressLocationUrl());
                contentValues.put(C_GROUP_ADDRESS1, chatSessionExtended.getAddress1());
                contentValues.put(C_GROUP_ADDRESS2, chatSessionExtended.getAddress2());
                contentValues.put(C_GROUP_COUNTY, chatSessionExtended.getGroupCounty());
                contentValues.put(C_GROUP_COUNTRY, chatSessionExtended.getGroupCountry());
                contentValues.put(C_GROUP_CITY, chatSessionExtended.getGroupCity());
                contentValues.put(C_GROUP_LONG_DEFINITION_LINK, chatSessionExtended.getLongDefinitionLink());
                contentValues.put(C_GROUP_EMAIL, chatSessionExtended.getEmail());
                contentValues.put(C_CACHE_CTR_MEDIA_MESSAGES, chatSessionExtended.getCacheCtrMediaMessages());
                contentValues.put(C_CACHE_CTR_MESSAGES, chatSessionExtended.getCacheCtrMessages());
                contentValues.put(C_CACHE_CTR_MEMBERS, chatSessionExtended.getCacheCtrMembers());
                contentValues.put(C_FEED_GROUP_BACKGROUND_COLOR, chatSessionExtended.getFeedGroupBackgroundColor());
            } else if(chatSessionExtended.isClosedGroup()) {
                // when type closed group
                if(chatSessionExtended.getGroupMemberUpdateTime() != null){
                    // Stored as the text form of the value. The else branch writes null so an
                    // update clears a previous time.
                    contentValues.put(C_GROUP_MEMBER_UPDATE_TIME, String.valueOf(chatSessionExtended.getGroupMemberUpdateTime()));
                } else {
                    contentValues.putNull(C_GROUP_MEMBER_UPDATE_TIME);
                }

                if(chatSessionExtended.getGroupMemberNames() != null){
                    contentValues.put(C_GROUP_MEMBER_NAMES, chatSessionExtended.getGroupMemberNames());
                } else {
                    contentValues.putNull(C_GROUP_MEMBER_NAMES);
                }

            }
        }
        return contentValues;
    }

    /**
     * Splits a timestamp into the calendar parts stored in the time columns. Only slots 0 to 4 are
     * filled; chatSessionConverter reads just those, and slots 5 and 6 stay null.
     */
    private String[] convertToDateFormat(Calendar calendar, Timestamp timeStamp) {
        // year, month, day, week, hour:minute
        String[] timeResults = new String[7];
        // Moves the passed calendar to the timestamp. The caller hands in a fresh
        // Calendar.getInstance, so no shared calendar is changed.
        calendar.setTimeInMillis(timeStamp.getTime());
        timeResults[0] = String.valueOf(calendar.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, so January is stored as "0".
        timeResults[1] = String.valueOf(calendar.get(Calendar.MONTH));
        // DAY_OF_WEEK_IN_MONTH is the ordinal of this weekday within the month, e.g. 2 for the
        // second Tuesday. That number goes into the day slot.
        timeResults[2] = String.valueOf(calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH));
        timeResults[3] = String.valueOf(calendar.get(Calendar.WEEK_OF_YEAR));
        // Parts are not zero-padded, so 9:05 becomes "9:5".
        timeResults[4] = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + String.valueOf(calendar.get(Calendar.MINUTE));
        return timeResults;
    }


    /**
     * chat_session_id is unique, so at most one row matches. Returns null when the session is not
     * cached. The cursor is closed before returning.
     */
    public synchronized ChatSessionExtended getChatSession(String chatSessionId) {
        final SQLiteDatabase db = this.getDbHelper().getWritableDatabase();
        ChatSessionExtended chatSessionExtended = null;


        final Cursor cursor;
        cursor = db.query(TABLE, COLUMNS_ALL, C_ID + " = ?", //selection
                new String[]{chatSessionId},                        //Values for the "where" clause
                null,                           //columns to group by
                null,                           //columns to filter by row groups
                null);                          //sort order

        if (cursor.moveToNext()) {
            chatSessionExtended = helperCursorToChatSessionConverter.convertToChatSession(cursor);
        }
        cursor.close();
        return chatSessionExtended;
    }

    /**
     * Reads the new-message count of one session and returns 0 when it is not cached. All columns
     * are fetched and read by position.
     */
    public synchronized int getNewMessageCount(String chatSessionId) {
        final SQLiteDatabase db = this.getDbHelper().getWritableDatabase();
        int newMessageCount = 0;
        final Cursor cursor;
        cursor = db.query(TABLE, COLUMNS_ALL, C_ID + " = ?", // selection
                new String[]{chatSessionId},                        //  where
                null,                           //columns to group by
                null,                          //columns to filter by row groups
                null);                    //sort order
        if (cursor.moveToNext()) {
            // Position 11 in COLUMNS_ALL is C_ALL_INDEX_NEW_MESSAGE_COUNT. Reordering COLUMNS_ALL
            // would make this read another column.
            newMessageCount = cursor.getInt(11);
        }
        cursor.close();
        return newMessageCount;
    }


    /**
     * chat_group_id is not unique in the schema, so when several rows match, only the first row
     * the query yields is converted. Returns null when none match.
     */
    public synchronized ChatSessionExtended getChatSessionWithGroupId(String chatGroupId) {
        final SQLiteDatabase db = this.getDbHelper().getWritableDatabase();
        ChatSessionExtended chatSessionExtended = null;
        final Cursor cursorChatSessionChatee;

        cursorChatSessionChatee = db.query(TABLE, COLUMNS_ALL, C_CHAT_GROUP_ID + " = ?", //selection
                new String[]{chatGroupId},                      //Values for the "where" clause
                null,                           //columns to group by
                null,                           //columns to filter by row groups
                null);                          //sort order

        if (cursorChatSessionChatee.moveToNext()) {
            chatSessionExtended = helperCursorToChatSessionConverter.convertToChatSession(cursorChatSessionChatee);
        }
        cursorChatSessionChatee.close();
        return chatSessionExtended;
    }

    /**
     * Finds the session whose other participant is chateeId. When chateeId is the current user's
     * own id, every row is skipped and null is returned; getMyOwnChatSession covers that case.
     */
    public synchronized  ChatSessionExtended getChatSessionWithChateeId(String chateeId) {
        final SQLiteDatabase db = this.getDbHelper().getWritableDatabase();
        ChatSessionExtended chatSessionExtended = null;
        final Cursor cursorChatSessionChatee;
        cursorChatSessionChatee = db.query(TABLE, COLUMNS_ALL,
                C_OTHER_CHATEE_ID + " = ?", //selection
                new String[]{chateeId}, //Values for the "where" clause
                null, //group by
                null,//filter row groups
                null);//sort order

        if(cursorChatSessionChatee != null){
            // if found others chatSession
            while (cursorChatSessionChatee.moveToNext()) {
                // The condition depends only on the argument, not the row, so the loop either
                // skips all rows or converts the first one.
                if(chateeId.equals(alchemy.getChateeId())){
                    // if my own
                    continue;
                } else {
                    //if others
                    chatSessionExtended = helperCursorToChatSessionConverter.convertToChatSession(cursorChatSessionChatee);
                    break;
                }
            }
            cursorChatSessionChatee.close();
        }
        return chatSessionExtended;
    }

    /**
     * Returns the session whose other chatee id equals the current user's id, i.e. the session
     * with oneself, or null when none is cached.
     */
    public synchronized ChatSessionExtended getMyOwnChatSession() {
        final SQLiteDatabase db = this.getDbHelper().getWritableDatabase();
        ChatSessionExtended chatSessionExtended = null;
        final Cursor cursorChatSessionChatee;
        cursorChatSessionChatee = db.query(TABLE, COLUMNS_ALL,
                C_OTHER_CHATEE_ID + " = ?", //selection
                new String[]{alchemy.getChateeId()}, //Values for the "where" clause
                null, //group by
                null,//filter row groups
                null);//sort order

        // Only the first matching row is converted. The cursor is closed on both paths.
        if(cursorChatSessionChatee != null && cursorChatSessionChatee.moveToNext()){
            chatSessionExtended = helperCursorToChatSessionConverter.convertToChatSession(cursorChatSessionChatee);
        }
        if (cursorChatSessionChatee != null) {
            cursorChatSessionChatee.close();
        }
        return chatSessionExtended;
    }



    /**
     * Returns an open cursor over sessions whose last entry came from chateeId, and the caller
     * must close it. The lock covers only the query call, not later reads of the cursor.
     */
    public synchronized Cursor getChatSessionWithLastEntryChateeId(String chateeId) {
        final SQLiteDatabase db = this.getDbHelper().getWritableDatabase();

        final Cursor cursor = db.query(TABLE, COLUMNS_ALL, C_LAST_ENTRY_CHATEE_ID + " = ?", //selection
                new String[]{chateeId},                //Values for the "where" clause
                null,                           //columns to group by
                null,                           //columns to filter by row groups
                null);                          //sort order
        return cursor;
    }


    /**
     * Visible sessions with all columns, newest sort key first. SELECT * yields the CREATE TABLE
     * order, which matches the index constants. The caller must close the cursor.
     */
    public Cursor getChatSessionCursor() {
        final SQLiteDatabase db = this.getDbHelper().getReadableDatabase();

        final Cursor cursor = db.query(TABLE,
                null, //Return all columns
                C_IS_VISIBLE + " = ?", //selection
                new String[] {"1"},         //Values for the "where" clause
                null,               //columns to group by
                null,               //columns to filter by row groups
                C_SORT_KEY + " DESC");  //sort order

        return cursor;
    }


    /**
     * Visible and active sessions, newest first, excluding the given chat session ids. The caller
     * must close the cursor.
     */
    public Cursor getShareLastChatSessionCursor(List<String> chatSessionList) {

        final SQLiteDatabase db = this.getDbHelper().getReadableDatabase();
        final Cursor cursor;
        // The placeholder builder needs at least one id. An empty list takes the branch without
        // NOT IN, since a trimmed " (" would leave no list at all.
        if(!chatSessionList.isEmpty()){
            // excluded chat session ids are bound as arguments, one placeholder each
            List<String> arguments = new ArrayList<>();
            // The first two arguments bind is_visible = 1 and is_active = 1. The ids are appended
            // after them, in placeholder order.
            arguments.add("1");
            arguments.add("1");
            String temp = " (";
            for(String current: chatSessionList){
                temp += "?,";
                arguments.add(String.valueOf(current));
            }
            // Drops the trailing comma and closes the list. Example: ids a and b give " (?,?) "
            // with arguments 1, 1, a, b.
            temp = temp.substring(0, temp.length() - 1) + ") ";
            String query;
                query = "SELECT * FROM " + TABLE + "\n"
                            + "WHERE " + C_IS_VISIBLE + " = ? AND " + C_IS_ACTIVE
                            + " = ? AND " + C_ID + " NOT IN " + temp
                            + "\n" + "ORDER BY " + C_SORT_KEY + " DESC";
            cursor = db.rawQuery(query, arguments.toArray(new String[0]));
        } else {

            String query;
                query = "SELECT * FROM " + TABLE + "\n"
                            + "WHERE " + C_IS_VISIBLE + " = ? AND " + C_IS_ACTIVE
                            + " = ?" + "\n" + "ORDER BY " + C_SORT_KEY + " DESC";
            // Same filter and order as above without the exclusion. Booleans are stored as 1 or 0,
            // so "1" matches true.
            cursor = db.rawQuery(query, new String[]{"1", "1"});
        }
        return cursor;
    }

    /**
     * Up to three visible, active sessions with the highest contact count. Rows with a NULL count
     * fail the != comparison in SQL and are left out. The caller must close the cursor.
     */
    public Cursor getShareFavoriteChatSessionCursor() {
        Cursor cursor;
        final SQLiteDatabase db = this.getDbHelper().getReadableDatabase();

        cursor = db.query(TABLE,
                null, //Return all columns
                C_IS_VISIBLE + " = ? AND " + C_IS_ACTIVE + " = ? AND " + C_CONTACT_COUNT + " != ?", //selection
                new String[]{"1", "1", "0"},                  //Values for the "where" clause
                null,               //columns to group by
                null,                    //columns to filter by row groups
                C_CONTACT_COUNT + " DESC", //sort order
                "3");   //limit 3

        return cursor;
    }



    /**
     * Visible sessions with a nonzero new-message count, newest first. A NULL count is not
     * returned, because the SQL != comparison with NULL is not true.
     */
    public Cursor getNewMessagesChatSessionCursor() {
        Cursor cursor;
        final SQLiteDatabase db = this.getDbHelper().getReadableDatabase();
        cursor = db.query(TABLE,
                null, //Return all columns
                C_IS_VISIBLE + " = ? AND " + C_NEW_MESSAGE_COUNT + " != ? ", //selection
                new String[]{"1", "0"},                  //Values for the "where" clause
                null,               //columns to group by
                null,                    //columns to filter by row groups
                C_SORT_KEY + " DESC");   //default sort
        return cursor;
    }

    /**
     * Returns null instead of an empty cursor for a null or blank name, so callers must check for
     * null. Otherwise it searches the search name of visible rows, newest first.
     */
    public Cursor getChatSessionFilterByDisplayName(String displayName) {
        if (displayName == null || displayName.trim().isEmpty()) {
            return null;
        }
        // Wraps the trimmed input for a contains match. SQLite LIKE ignores ASCII case, and a % or
        // _ typed by the user acts as a wildcard.
        displayName = "%" + displayName.trim() + "%";
        final Cursor cursor = this.getContactsDataCursor(COLUMNS_ALL, C_SEARCH_NAME + " like ? AND "
                + C_IS_VISIBLE + " = ?", new String[]{displayName, "1"},
                C_SORT_KEY + " DESC");
        return cursor;
    }

    /**
     * Share search: like the search above but over active rows, hidden ones included. Visible rows
     * are ordered before hidden ones, then newest first within each group.
     */
    public Cursor getChatSessionShareFilterByDisplayName(String displayName) {
        if (displayName == null || displayName.trim().isEmpty()) {
            return null;
        }
        displayName = "%" + displayName.trim() + "%";
        final Cursor cursor = this.getContactsDataCursor(COLUMNS_ALL, C_SEARCH_NAME + " like ? AND "
                        + C_IS_ACTIVE + " = ?", new String[]{displayName, "1"},
                C_IS_VISIBLE + " DESC, " + C_SORT_KEY + " DESC");
        return cursor;
    }

    /**
     * Queries the chat session table with the given projection, filter, arguments and order, with
     * no grouping. The returned open cursor belongs to the caller.
     */
    public Cursor getContactsDataCursor(String[] columns, String selection, String[] selectionArgs, String orderBy) {
        final SQLiteDatabase db = this.getDbHelper().getReadableDatabase();
        return db.query(TABLE, columns, selection, selectionArgs, null, null, orderBy);
    }

    /**
     * Opens the database file and owns the schema: it creates the table on first use and rebuilds
     * it on a version change.
     */
    private class DBHelper extends SQLiteOpenHelper {

        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which drops
         * the cached table.
         */
        private static final int DB_VERSION = 4;

        public DBHelper(Context context) {
            super(context, TellMeChatSessionData.DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Builds the CREATE TABLE text column by column, in the same order as COLUMNS_ALL.
            StringBuffer SQL = new StringBuffer();
            SQL.append("CREATE TABLE IF NOT EXISTS " + TABLE);
            // INTEGER PRIMARY KEY makes _id the rowid alias. Android cursor adapters expect a
            // column named _id.
            SQL.append("\n( _id INTEGER PRIMARY KEY,\n");
            // The unique constraint is what CONFLICT_IGNORE and CONFLICT_REPLACE react to in the
            // insert methods.
            SQL.append(C_ID + " text unique,\n");
            SQL.append(C_DISPLAY_NAME + " text,\n");
            SQL.append(C_IS_ACTIVE + " boolean,\n");
            SQL.append(C_LAST_ENTRY_CHATEE_ID + " text,\n");
            SQL.append(C_LAST_ENTRY_CHATEE_DISPLAYNAME + " text,\n");
            SQL.append(C_LAST_ENTRY + " text,\n");
            SQL.append(C_LAST_ENTRY_FILEMIMETYPE + " text,\n");
            SQL.append(C_SEARCH_NAME + " text,\n");
            SQL.append(C_IMAGE_URL + " text,\n");
            // The sort key receives Timestamp text, and ordering on it depends on that text form.
            SQL.append(C_SORT_KEY + " long,\n");
            SQL.append(C_NEW_MESSAGE_COUNT + " INTEGER,\n");
            SQL.append(C_CHAT_GROUP_ID + " text,\n");
            SQL.append(C_TIME_YEAR + " text,\n");
            SQL.append(C_TIME_MONTH + " text,\n");
            SQL.append(C_TIME_WEEK + " text,\n");
            SQL.append(C_TIME_DAY + " text,\n");
            SQL.append(C_TIME_HOUR_MINUTE + " text,\n");
            SQL.append(C_IS_FEED_GROUP + " boolean,\n");
            SQL.append(C_IS_CLOSED_GROUP + " boolean,\n");
            SQL.append(C_IS_ONE_ON_ONE + " boolean,\n");
            SQL.append(C_IS_VERIFIED + " boolean,\n");
            SQL.append(C_TYPE_LAST_ENTRY_SIGN + " INTEGER,\n");
            SQL.append(C_OTHER_CHATEE_ID + " text,\n");
            SQL.append(C_LIST_FEED_GROUP_BANNER + " text,\n");
            SQL.append(C_RELATION_ID + " text,\n");
            SQL.append(C_RELATION_CREATE_TIME + " text,\n");
            SQL.append(C_IS_OWNER + " boolean,\n");
            SQL.append(C_GROUP_MEMBER_NAMES + " text,\n");
            SQL.append(C_IS_UNREAD + " boolean,\n");
            SQL.append(C_IS_STICKED + " boolean,\n");
            SQL.append(C_IS_ARCHIVE + " boolean,\n");
            SQL.append(C_IS_VISIBLE + " boolean,\n");
            SQL.append(C_CONTACT_ID + " text,\n");
            SQL.append(C_GROUP_DEFINITION + " text,\n");
            SQL.append(C_GROUP_WEBSITE + " text,\n");
            SQL.append(C_GROUP_PHONE_NUMBER + " text,\n");
            SQL.append(C_GROUP_ADDRESS_LOCATION_URL + " text,\n");
            SQL.append(C_GROUP_ADDRESS1 + " text,\n");
            SQL.append(C_GROUP_ADDRESS2 + " text,\n");
            SQL.append(C_GROUP_COUNTY + " text,\n");
            SQL.append(C_GROUP_CITY + " text,\n");
            SQL.append(C_GROUP_COUNTRY + " text,\n");
            SQL.append(C_GROUP_LONG_DEFINITION_LINK + " text,\n");
            SQL.append(C_GROUP_EMAIL + " text,\n");
            SQL.append(C_SILENT_EXPIRATION_TIME + " long,\n");
            SQL.append(C_CACHE_CTR_MEMBERS + " INTEGER,\n");
            SQL.append(C_CACHE_CTR_MESSAGES + " INTEGER,\n");
            SQL.append(C_CACHE_CTR_MEDIA_MESSAGES + " INTEGER,\n");
            SQL.append(C_FEED_GROUP_BACKGROUND_COLOR + " text,\n");
            SQL.append(C_OLDEST_MESSAGE_TIME + " long,\n");
            SQL.append(C_CONTACT_COUNT + " INTEGER,\n");
            SQL.append(C_GROUP_LONG_DEFINITION + " text,\n");
            SQL.append(C_SENT_COUNT + " INTEGER,\n");
            SQL.append(C_MESSAGE_TYPE_INDEX + " INTEGER,\n");
            SQL.append(C_GROUP_MEMBER_UPDATE_TIME + " long,\n");
            SQL.append(C_CHATEE_STATUS_DEFINITION + " text, \n");
            // This last column closes the column list. A new column goes before it with a trailing
            // comma, and COLUMNS_ALL and the index constants must then change in the same way.
            SQL.append(C_LAST_ENTRY_MESSAGE_ID + " INTEGER )"); // last item without a comma

            // Logs the full statement at debug level before it runs.
            Log.d("DBHelper", "SQL : " + SQL.toString());
            db.execSQL(SQL.toString());

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change discards all cached sessions and recreates an empty table. No
            // rows are carried over, whatever the old version was.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            this.onCreate(db);
        }
    }
}
