/*
 * Stores contacts in a single SQLite table inside its own database file and offers insert, update,
 * delete and query helpers over it. Every operation asks the private DbHelper for a readable or
 * writable database on demand. The helper creates the schema and, on upgrade from version 6,
 * copies the old rows into Chatee objects, drops and recreates the table, and re-inserts them.
 * Readers pick columns by position, so COLUMNS_ALL and the C_ALL_INDEX constants must stay in
 * step. Methods that return a Cursor leave closing it to the caller.
 */
package tr.com.elrelix.dal.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

import tr.com.elrelix.etkinlik.model.Chatee;
import tr.com.elrelix.tools.TellMeStringUtils;

public class TellMeContactsData {

    private static final String TAG = TellMeContactsData.class.getSimpleName();
    public static final String COLLATION_MODE = "UNICODE";
    /**
     * Appended to a column name in an ORDER BY clause; for example, C_DISPLAY_NAME + ORDER_ASC
     * gives "display_name COLLATE UNICODE ASC", using the UNICODE collation that Android's SQLite
     * provides.
     */
    public static final String ORDER_ASC = " COLLATE " + COLLATION_MODE + " ASC";
    public static final String ORDER_DESC = " COLLATE " + COLLATION_MODE + " DESC";

    /**
     * Delimiter for hash tokens such as |name|number|, shared with PhoneContactsData so that
     * tokens built in both places compare equal.
     */
    public final static String PIPE_CHAR = "|";
    /**
     * Schema version passed to the helper; raising it makes SQLiteOpenHelper call onUpgrade with
     * the old and new numbers.
     */
    private static final int VERSION = 8;
    public final static String TABLE = "tellme_contacts";
    public final static String DB_FILE_NAME = "tellme_contacts.crypt";

    public final static String C_CONTACT_ID = "contact_id";
    public final static String C_CHATEE_ID = "chatee_id";
    public final static String C_DISPLAY_NAME = "display_name";
    public final static String C_SEARCH_NAME = "search_name";
    public final static String C_FORMATTED_PHONE_NUMBER = "formatted_phone_number";
    public final static String C_CREATE_TIME = "create_time";
    public final static String C_UPDATE_TIME = "update_time";
    public final static String C_STATUS = "status";
    public final static String C_NICK_NAME = "nick_name";
    public final static String C_VERSION = "version";
    public final static String C_HASHTOKEN = "hashtoken";
    public final static String C_IS_CHATEE_FEED = "is_chatee_feed";
    public final static String C_CACHE_FIRST_NAME = "cache_first_name";
    public final static String C_LOCALE_FORMATTED_PHONE_NUMBER = "locale_formatted_phone_number";
    public final static String C_CHAT_SESSION_ID = "chat_session_id";
    public final static String C_IS_ACTIVE_TELL_ME_USER = "is_active_tell_me_user";

    /**
     * Indexes of the columns in {@link #COLUMNS_ALL}.
     */
    public static final int C_ALL_INDEX__ID = 0;
    /**
     * These positions hold only for cursors projected with COLUMNS_ALL; reordering that array
     * without changing these values makes every positional read return the wrong column.
     */
    public static final int C_ALL_INDEX_CONTACT_ID = 1;
    public static final int C_ALL_INDEX_CHATEE_ID = 2;
    public static final int C_ALL_INDEX_FORMATTED_PHONE_NUMBER = 3;
    public static final int C_ALL_INDEX_SEARCH_NAME = 4;
    public static final int C_ALL_INDEX_DISPLAY_NAME = 5;
    public static final int C_ALL_INDEX_NICK_NAME = 6;
    public static final int C_ALL_INDEX_STATUS = 7;
    public static final int C_ALL_INDEX_CREATE_TIME = 8;
    public static final int C_ALL_INDEX_UPDATE_TIME = 9;
    public static final int C_ALL_INDEX_VERSION = 10;
    public static final int C_ALL_INDEX_HASHTOKEN = 11;
    public static final int C_ALL_INDEX_IS_CHATEE_FEED = 12;
    public static final int C_ALL_INDEX_CACHE_FIRST_NAME = 13;
    public static final int C_ALL_INDEX_LOCALE_FORMATTED_PHONE_NUMBER = 14;
    public static final int C_ALL_INDEX_CHAT_SESSION_ID = 15;
    public static final int C_ALL_INDEX_IS_ACTIVE_TELL_ME_USER = 16;

    public synchronized DbHelper getDbHelper() {
        return dbHelper;
    }

    private DbHelper dbHelper;
    /**
     * A single aggregate column, so the query returns exactly one row.
     */
    private static final String[] MAX_CREATED_AT_COLUMNS = {"max(" + C_CREATE_TIME + ")"};

    public TellMeContactsData(Context context) {
        dbHelper = new DbHelper(context);
        Log.i(TAG, "Initialized data");
    }

    /**
     * Only logs; it takes no recovery action.
     */
    public void onCorruption(SQLiteDatabase dbObj) {
        Log.d(TAG, "onCorruption");
    }

    /**
     * Close the {@link SQLiteOpenHelper}.
     */
    public void close() {
        getDbHelper().close();
    }

    /**
     * CONFLICT_IGNORE keeps the existing row when chatee_id or formatted_phone_number clashes with
     * a stored row; the result is the new row id, or -1 when nothing was inserted.
     */
    public long insertOrIgnore(ContentValues values) {
        Log.d(TAG, "insertOrIgnore on " + values);
        return getDbHelper().getWritableDatabase().
                insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * With CONFLICT_REPLACE, if the new values collide with another row's unique chatee_id or
     * phone number, that other row is removed so the update can proceed.
     */
    public long updateContactByChateeId(String chateeId, ContentValues values) {
        Log.d(TAG, "Updated " + values);
        return getDbHelper().getWritableDatabase().
                updateWithOnConflict(TABLE, values, C_CHATEE_ID + " = ?", new String[]{chateeId},
                        SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Writes the whole list in one transaction. setTransactionSuccessful is reached only after
     * every insert, so an exception part way through makes endTransaction roll back all of them.
     */
    public void insertListContactsData(List<ContentValues> list) {

        SQLiteDatabase sqLiteDatabase = getDbHelper().getWritableDatabase();
        sqLiteDatabase.beginTransaction();
        try {
            for (ContentValues values: list) {
                // REPLACE deletes any row that clashes on a unique column and inserts the new one,
                // which gets a fresh _id.
                sqLiteDatabase.insertWithOnConflict(TABLE
                        , null
                        , values
                        , SQLiteDatabase.CONFLICT_REPLACE);
            }
            sqLiteDatabase.setTransactionSuccessful();

        } finally {
            sqLiteDatabase.endTransaction();;
        }
    }

    /**
     * Same replace-on-clash rule as the list insert; returns the row id of the stored row, or -1
     * on error.
     */
    public long save(ContentValues values) {
        Log.d(TAG, "save with values: " + values);
        return getDbHelper().getWritableDatabase().
                insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * contact_id is not a unique column, so every row that carries this contact id is updated.
     */
    public int updateContactById(long id, ContentValues values) {
        return updateContactData(values, C_CONTACT_ID + " = " + id, null);
    }

    public int updateContactData(ContentValues values, String where, String[] whereArgs) {
        return getDbHelper().getWritableDatabase().update(TABLE, values, where, whereArgs);
    }

    /**
     * Returns only rows linked to a device contact, leaving out a NULL contact_id and the -1
     * marker, sorted by display name; the caller must close the cursor.
     */
    public Cursor getContactUpdates() {
        return getDbHelper().getReadableDatabase()
                .query(TABLE
                        , null
                        ,C_CONTACT_ID + " IS NOT NULL AND " + C_CONTACT_ID + " != -1"
                        , null
                        , null
                        , null
                        , C_DISPLAY_NAME + ORDER_ASC);
    }

    public long getLatestContactCreateTime() {
        // An aggregate without GROUP BY yields one row even on an empty table, where its value is
        // NULL.
        Cursor cursor = getDbHelper()
                .getReadableDatabase()
                .query(TABLE
                        , MAX_CREATED_AT_COLUMNS
                        , null
                        , null
                        , null
                        , null
                        , C_UPDATE_TIME + " DESC"
                );

        // The finally block closes the cursor on both return paths.
        try {
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
            return Long.MIN_VALUE;
        } finally {
            cursor.close();
        }
    }

    /**
     * Builds a map keyed by |display name|phone number| from the stored rows, in the same token
     * format PhoneContactsData uses, so the two sets can be compared by key. Rows that share a
     * token collapse into the last one read.
     */
    public HashMap<String, PhoneContact> getContactData() {
        HashMap<String, PhoneContact> contactsData = new HashMap<String, PhoneContact>();

        Cursor cursor = getDbHelper().getReadableDatabase()
                .query(TABLE
                        , COLUMNS_ALL
                        , C_CONTACT_ID + " IS NOT NULL AND " + C_CONTACT_ID + " != -1"
                        , null
                        , null
                        , null
                        , C_DISPLAY_NAME + ORDER_ASC);

        if (cursor != null) {

            PhoneContact contact;

            while (cursor.moveToNext()) {
                contact = new PhoneContact();
                contact.setDisplayName(cursor.getString(C_ALL_INDEX_DISPLAY_NAME));
                // The phone number is taken from the formatted_phone_number column.
                contact.setPhoneNumber(cursor.getString(C_ALL_INDEX_FORMATTED_PHONE_NUMBER));
                contact.setContactId(cursor.getInt(C_ALL_INDEX_CONTACT_ID));
                contact.setHashToken(PIPE_CHAR + contact.getDisplayName() + PIPE_CHAR + contact.getPhoneNumber()
                        + PIPE_CHAR);
                contactsData.put(contact.getHashToken(), contact);
            }

            cursor.close();

        }

        return contactsData;
    }

    /**
     * chatee_id is unique, so the count is 0 or 1; a null cursor counts as not found.
     */
    public boolean isContactExist(String chateeId) {
        Cursor cursor = getDbHelper().getReadableDatabase()
                .query(TABLE
                        , new String[]{C_DISPLAY_NAME}
                        , C_CHATEE_ID + "=?"
                        , new String[]{chateeId}
                        , null
                        , null
                        , null);

        try {
            return cursor != null && cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns null when the id is -1 (no cursor), when no row matches, or when the stored name is
     * NULL. If several rows share the contact id, the name that sorts first is returned.
     */
    public String getContactDisplayNameById(long id) {
        Cursor contactByIdCursor = getContactByContactId(id);

        String displayName = null;

        try {
            if (contactByIdCursor != null && contactByIdCursor.moveToFirst()) {
                displayName = contactByIdCursor.getString(C_ALL_INDEX_DISPLAY_NAME);
            }
        } finally {
            if (contactByIdCursor != null) {
                contactByIdCursor.close();
            }
        }

        return displayName;
    }

    public Cursor getContactByContactId(long id) {
        // -1 marks a row with no device contact, so no query is run and the caller gets null
        // instead of a cursor.
        if (id == -1) {
            return null;
        }
        Cursor contactByIdCursor = getContactsDataCursor(COLUMNS_ALL, C_CONTACT_ID + "=?"
                , new String[]{ String.valueOf(id) }, C_DISPLAY_NAME + ORDER_ASC);
        return contactByIdCursor;
    }

    public Cursor getContactByChateeId(String chateeId) {
        // A null chatee id yields a null cursor, so callers must check for null before reading.
        if (chateeId == null) {
            return null;
        }
        return getContactsDataCursor(COLUMNS_ALL, C_CHATEE_ID + " =? "
                , new String[]{chateeId}, C_DISPLAY_NAME + ORDER_ASC);
    }

    public Cursor getContactsFilterByDisplayName(String displayName) {

        Cursor cursor = null;

        // A null or blank filter returns null rather than an empty cursor.
        if (displayName != null && !displayName.trim().isEmpty()) {
            // Trims the input and wraps it for a substring match; for example, " ann " becomes
            // %ann%. A % or _ typed by the user also acts as a LIKE wildcard.
            String queryDisplayName = "%" + displayName.trim() + "%";

            cursor = getContactsDataCursor(COLUMNS_ALL,
                    C_CONTACT_ID + " IS NOT NULL AND "
                            + C_CONTACT_ID + " != -1 "
                           + " AND "
                            + C_SEARCH_NAME + " like ?"
                    ,new String[]{queryDisplayName}, C_DISPLAY_NAME + ORDER_ASC);

        }

        return cursor;
    }

    /**
     * Shared query path; columns, where, args and order are passed straight to SQLite, and the
     * caller must close the cursor.
     */
    public Cursor getContactsDataCursor(
            String[] columns, String where, String[] args, String order ) {
        return getDbHelper().getReadableDatabase().query(
                TABLE ,columns ,where ,args ,null ,null, order);
    }

    public int deleteAll() {
        // A null where clause removes every row in the table.
        return delete(null, null);
    }

    public int delete(long contactId) {
        // Throws for any id at or below -1, not only for -1; for example, -5 also throws.
        if (-1 >= contactId) {
            throw new RuntimeException("ID is -1");
        }

        return delete(C_CONTACT_ID + " = " + contactId, null);
    }

    public int delete(String where, String[] args) {
        return dbHelper.getWritableDatabase().delete(TABLE, where, args);
    }

    public int getVersion(String chateeId) {
        // Returns 1 for a null id, for a chatee with no row, and for a stored version of 0 or
        // NULL; a stored 3 returns 3.
        if(chateeId == null){
            return 1;
        }

        Cursor contactByChateeIdCursor = getContactsDataCursor(COLUMNS_ALL, C_CHATEE_ID + "=?"
                , new String[]{chateeId}, null);
        int version = 0;

        try {
            if (contactByChateeIdCursor != null && contactByChateeIdCursor.moveToFirst()) {
                version = contactByChateeIdCursor.getInt(C_ALL_INDEX_VERSION);
            }
        } finally {
            if (contactByChateeIdCursor != null) {
                contactByChateeIdCursor.close();
            }
        }

        return version != 0 ? version : 1;
    }

    /**
     * The order of this array defines the C_ALL_INDEX constants above; for example, display_name
     * is at position 5.
     */
    public final static String[] COLUMNS_ALL = new String[]{
            "_id",
            C_CONTACT_ID,
            C_CHATEE_ID,
            C_FORMATTED_PHONE_NUMBER,
            C_SEARCH_NAME,
            C_DISPLAY_NAME,
            C_NICK_NAME,
            C_STATUS,
            C_CREATE_TIME,
            C_UPDATE_TIME,
            C_VERSION,
            C_HASHTOKEN,
            C_IS_CHATEE_FEED,
            C_CACHE_FIRST_NAME,
            C_LOCALE_FORMATTED_PHONE_NUMBER,
            C_CHAT_SESSION_ID,
            C_IS_ACTIVE_TELL_ME_USER
    };

    /**
     * Opens DB_FILE_NAME at VERSION with the default cursor factory; SQLiteOpenHelper calls
     * onCreate or onUpgrade on first access as needed.
     */
    private class DbHelper extends SQLiteOpenHelper {

        public DbHelper(Context context) {
            super(context, DB_FILE_NAME, null, VERSION);

        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The unique constraints on chatee_id and formatted_phone_number drive the IGNORE and
            // REPLACE behaviour of the insert and update methods. is_active_tell_me_user comes
            // before chat_session_id here, the reverse of COLUMNS_ALL, so positional reads depend
            // on projecting with that array.
            String sql = "create table IF NOT EXISTS " + TABLE + "\n"
                    + "( _id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                    + C_CONTACT_ID + " int,\n"
                    + C_CHATEE_ID + " text unique,\n"
                    + C_FORMATTED_PHONE_NUMBER + " text unique,\n"
                    + C_SEARCH_NAME + " text,\n"
                    + C_DISPLAY_NAME + " text,\n"
                    + C_NICK_NAME + " text,\n"
                    + C_STATUS + " text,\n"
                    + C_CREATE_TIME + " long,\n"
                    + C_UPDATE_TIME + " long,\n"
                    + C_VERSION + " int,\n"
                    + C_HASHTOKEN + " text,\n"
                    + C_IS_CHATEE_FEED  + " boolean,\n"
                    + C_CACHE_FIRST_NAME + " text,\n"
                    + C_LOCALE_FORMATTED_PHONE_NUMBER + " text,\n"
                    + C_IS_ACTIVE_TELL_ME_USER + " boolean,\n"
                    + C_CHAT_SESSION_ID + " text\n"
                    + " )";
            Log.d(TAG, "onCreate sql: " + sql);
            db.execSQL(sql);
            Log.d(TAG, "onCreate - COMPLETE");

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Only a move from exactly version 6 to 7 or later migrates data; any other pair of
            // versions leaves the table as it is.
            if (oldVersion == 6
                    && newVersion >= 7) {

                // Rows are copied into memory first, because the drop below discards the table's
                // contents.
                List<Chatee> chateeList = new ArrayList<Chatee>();

                Cursor cursor = db.query(
                        TABLE
                        , null
                        , C_CONTACT_ID + " IS NOT NULL "
                        , null
                        , null
                        , null
                        , C_DISPLAY_NAME + ORDER_ASC);

                try {
                    Chatee chatee;

                    // With a null projection, the positional reads assume the old table's columns
                    // up to cache_first_name sit in the same order as COLUMNS_ALL.
                    while (cursor != null && cursor.moveToNext()) {
                        chatee = new Chatee();
                        String nickName = cursor.getString(C_ALL_INDEX_NICK_NAME);
                        String displayName = cursor.getString(C_ALL_INDEX_DISPLAY_NAME);
                        chatee.setContactId(cursor.getInt(C_ALL_INDEX_CONTACT_ID));
                        chatee.setId(cursor.getString(C_ALL_INDEX_CHATEE_ID));
                        chatee.setDisplayName(cursor.getString(C_ALL_INDEX_DISPLAY_NAME));
                        chatee.setCacheFirstName(cursor.getString(C_ALL_INDEX_CACHE_FIRST_NAME));
                        // A missing nickname falls back to the display name.
                        chatee.setNickName(nickName == null ? displayName : nickName );
                        chatee.setSearchName(cursor.getString(C_ALL_INDEX_SEARCH_NAME));
                        chatee.setCachePhoneNumber(cursor.getString(C_ALL_INDEX_FORMATTED_PHONE_NUMBER));
                        chatee.setDefinition(cursor.getString(C_ALL_INDEX_STATUS));
                        chatee.setVersion(cursor.getInt(C_ALL_INDEX_VERSION));

                        // A chatee whose id equals its phone number is flagged as a feed group.
                        if(chatee.getId() != null && chatee.getId().equals(chatee.getCachePhoneNumber())){
                            chatee.setIsChateeFeedGroup(true);
                        }

                        chateeList.add(chatee);
                    }
                } finally {
                    // Because the drop, recreate and re-insert sit in finally, they run even if
                    // reading throws, and then only the rows collected so far are restored.
                    cursor.close();

                    Log.d(TAG, "onUpgrade - START");
                    db.execSQL("drop table if exists " + TABLE);
                    Log.d(TAG, "onUpgrade - COMPLETE");
                    onCreate(db);

                    for (Chatee insertChatee : chateeList) {

                        // Turns Java escape sequences stored in the nickname back into plain
                        // characters before storing it.
                        String nickName = StringEscapeUtils.unescapeJava(insertChatee.getNickName());
                        ContentValues values = new ContentValues();
                        values.put(C_CONTACT_ID, insertChatee.getContactId());
                        values.put(C_CHATEE_ID, insertChatee.getId());
                        // The searchable form of the nickname is joined directly to the raw
                        // display name, with no separator, so a LIKE search matches either one.
                        values.put(C_SEARCH_NAME,
                                TellMeStringUtils.getSearchableText(nickName) + insertChatee.getDisplayName());
                        values.put(C_DISPLAY_NAME, insertChatee.getDisplayName());
                        // Splits on whitespace and caches the first word; for example, "Red Team"
                        // gives "Red". A null display name gives null.
                        String[] nameParts = StringUtils.split(insertChatee.getDisplayName());
                        values.put(C_CACHE_FIRST_NAME, nameParts != null && nameParts.length > 0
                                ? nameParts[0] : insertChatee.getDisplayName());
                        values.put(C_NICK_NAME, nickName);
                        values.put(C_FORMATTED_PHONE_NUMBER, insertChatee.getCachePhoneNumber());
                        // Both timestamps are set to the migration time, not to the original
                        // values.
                        values.put(C_CREATE_TIME, System.currentTimeMillis());
                        values.put(C_UPDATE_TIME, System.currentTimeMillis());
                        values.put(C_HASHTOKEN, PIPE_CHAR + insertChatee.getDisplayName() + PIPE_CHAR
                                + insertChatee.getCachePhoneNumber() + PIPE_CHAR);
                        values.put(C_STATUS, insertChatee.getDefinition());
                        values.put(C_VERSION, insertChatee.getVersion());
                        values.put(C_IS_CHATEE_FEED, insertChatee.getIsChateeFeedGroup());

                        // REPLACE resolves clashes on the unique columns, so the last migrated row
                        // wins.
                        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
            }
        }

    }
}
