/*
 * Stores which chatees belong to which chat groups in a SQLite table, one row per membership, in
 * its own database file opened through the inner DBHelper. Writers turn each
 * RelationChateeChatGroup into ContentValues with generateContentValues, which also derives the
 * sort key and image URL through AlchemyApplication. Readers attach the contacts database, and for
 * one query the chat session database, to the same connection so member rows can be joined with
 * contact names and chat sessions. Most public methods synchronize on this object and share the
 * helper's cached connection; some readers close it, and the next call reopens it without any
 * attachments.
 */
package tr.com.elrelix.dal.relationchateechatgroup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.dal.chatsession.ChatSessionExtended;
import tr.com.elrelix.etkinlik.model.Chatee;
import tr.com.elrelix.etkinlik.model.RelationChateeChatGroup;

public class TellMeRelationChateeChatGroupData {

    /**
     * Application object used for the current user's chatee id, profile image URLs, database file
     * paths and the other data objects reached from getAllChatSessions.
     */
    protected AlchemyApplication alchemy;

    private static final String DB_FILE_NAME = "relation_chatee_chat_group.crypt";
    private static final String TABLE = "relation_chatee_chat_group";

    /**
     * Unique key of a membership row; updateRelationChateeChatGroup and the remove-by-id path
     * match on it.
     */
    public static final String C_ID = "relation_chatee_chat_group_id";
    public static final String C_CHATEE_ID = "chatee_id";
    public static final String C_CHATEE_IMAGE_URL = "chatee_image_url";
    public static final String C_CHATEE_NICKNAME = "chatee_nickname";
    public static final String C_IS_OWNER = "is_owner";
    public static final String C_SORT_KEY = "sort_key";
    /**
     * Group a row belongs to; getAllChatSessions joins it to chat_group_id of the chat session
     * table.
     */
    public static final String C_LOOKUP_CHAT_GROUP_ID = "lookup_chat_group_id";

    /**
     * Positions of the columns in COLUMNS_ALL; each value must move with its entry there, since
     * getAllRelationChateeChatGroups reads columns by position.
     */
    public static final int C_ALL_INDEX_ID = 0;
    public static final int C_ALL_INDEX_RELATION_CHATEE_CHAT_GROUP_ID = 1;
    public static final int C_ALL_INDEX_CHATEE_ID = 2;
    public static final int C_ALL_INDEX_SORT_KEY = 3;
    public static final int C_ALL_INDEX_IS_OWNER = 4;
    public static final int C_ALL_INDEX_CHATEE_IMAGE_URL = 5;
    public static final int C_ALL_INDEX_LOOKUP_CHAT_GROUP_ID = 6;
    public static final int C_ALL_INDEX_CHATEE_NICKNAME = 7;

    public static final String[] COLUMNS_ALL = new String[] {
            BaseColumns._ID,                    //0
            C_ID,                               //1
            C_CHATEE_ID,                        //2
            C_SORT_KEY,                         //3
            C_IS_OWNER,                         //4
            C_CHATEE_IMAGE_URL,                 //5
            C_LOOKUP_CHAT_GROUP_ID,             //6
            C_CHATEE_NICKNAME                   //7
    };

    public static final String DOT = ".";
    public static final String QUOTE = "'";

    private DBHelper dbHelper;

    private class DBHelper extends SQLiteOpenHelper {
        public DBHelper(Context context) {
            // Schema version 1; raising it makes SQLiteOpenHelper call onUpgrade on the next open.
            super(context, DB_FILE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _ID as INTEGER PRIMARY KEY aliases SQLite's rowid, while the unique C_ID is what
            // lets CONFLICT_REPLACE inserts delete an older row with the same id before adding the
            // new one.
            String createSQL = "CREATE TABLE IF NOT EXISTS " + TABLE + "\n" +
                    "( " + BaseColumns._ID + " INTEGER PRIMARY KEY,\n" +
                    C_ID + " text unique,\n" +
                    C_CHATEE_ID + " text,\n" +
                    C_SORT_KEY + " int,\n" +
                    C_IS_OWNER + " boolean,\n" +
                    C_CHATEE_IMAGE_URL + " text,\n" +
                    C_LOOKUP_CHAT_GROUP_ID + " text,\n" +
                    C_CHATEE_NICKNAME + " text )";

            Log.d("DBHelper", "SQL : " + createSQL);

            db.execSQL(createSQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops every stored membership; the table is rebuilt empty.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }

    /**
     * The helper caches one connection, so every method here works on the same SQLiteDatabase
     * until a reader closes it.
     */
    public synchronized DBHelper getDbHelper() {
        return dbHelper;
    }

    public TellMeRelationChateeChatGroupData(Context context) {
        dbHelper = new DBHelper(context);

        // Throws ClassCastException unless the application context is an AlchemyApplication; the
        // database is not opened until the first read or write.
        alchemy = (AlchemyApplication)context.getApplicationContext();
    }

    /**
     * Replaces one group's whole member list: the group id is taken from the first element only,
     * so the list must be non-empty and all elements should share that group.
     */
    public synchronized void insertListRelationChateeChatGroup(List<RelationChateeChatGroup> listRelationChateeChatGroup) {
        SQLiteDatabase database = getDbHelper().getWritableDatabase();

        database.beginTransaction();

        try {
            // An empty list fails at get(0) inside the try, so endTransaction rolls back without
            // having deleted anything.
            database.delete(TABLE, C_LOOKUP_CHAT_GROUP_ID + " =? ", new String[]{listRelationChateeChatGroup.get(0).getLookupChatGroupId()});

            for (RelationChateeChatGroup relationChateeChatGroup : listRelationChateeChatGroup) {
                ContentValues values = generateContentValues(relationChateeChatGroup);
                database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // Without this mark endTransaction rolls back, so a failed insert also restores the
            // rows deleted above.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Merges rows into the table without clearing any group first; a row whose C_ID already exists
     * is replaced, all inside one transaction.
     */
    public synchronized void bulkInsertListRelationChateeChatGroup(List<RelationChateeChatGroup> listRelationChateeChatGroup) {
        SQLiteDatabase database = getDbHelper().getWritableDatabase();

        database.beginTransaction();

        try {
            for (RelationChateeChatGroup relationChateeChatGroup : listRelationChateeChatGroup) {
                ContentValues values = generateContentValues(relationChateeChatGroup);
                database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public synchronized void insertRelationChateeChatGroup(RelationChateeChatGroup relationChateeChatGroup) {
        SQLiteDatabase database = getDbHelper().getWritableDatabase();
        ContentValues values = generateContentValues(relationChateeChatGroup);
        // Plain insert: on a duplicate C_ID Android's insert returns -1 instead of throwing, and
        // the result is ignored, so the existing row stays.
        database.insert(TABLE, null, values);
    }

    /**
     * Upserts by the pair of group id and chatee id rather than by C_ID.
     */
    public synchronized void replaceRelationChateeChatGroup(RelationChateeChatGroup relationChateeChatGroup) {
        SQLiteDatabase database = getDbHelper().getWritableDatabase();
        ContentValues values = generateContentValues(relationChateeChatGroup);

        if (isRelationChateeExist(relationChateeChatGroup.getLookupChatGroupId(), relationChateeChatGroup.getChateeId())) {
            // Overwrites every column of the matching rows; CONFLICT_REPLACE removes any other row
            // whose C_ID equals the new one.
            database.updateWithOnConflict(TABLE, values, C_LOOKUP_CHAT_GROUP_ID + " = ? AND " + C_CHATEE_ID + " = ? ",
                    new String[]{relationChateeChatGroup.getLookupChatGroupId(),relationChateeChatGroup.getChateeId()},
                    SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            database.insert(TABLE, null, values);
        }
    }

    /**
     * Deletes by the object's C_ID; a null object fails fast with this explicit exception.
     */
    public synchronized void removeRelationChateeChatGroup(RelationChateeChatGroup relationChateeChatGroup) {
        if(relationChateeChatGroup == null){
            throw new NullPointerException("RelationChateeChatGroup can not be null!");
        }

        removeRelationChateeChatGroupById(relationChateeChatGroup.getId());
    }

    public synchronized void removeRelationChateeChatGroupById(String relationChateeChatGroupId) {
        if(relationChateeChatGroupId == null){
            throw new NullPointerException("relationChateeChatGroupId can not be null!");
        }
        getDbHelper().getWritableDatabase().delete(TABLE, C_ID + " = ?", new String[]{relationChateeChatGroupId});
    }

    /**
     * Despite the parameter name, the value is matched against the lookup group id, so this
     * removes every member of that group.
     */
    public synchronized void removeRelationChateeChatGroupsByChatSession(String chatId) {
        if(chatId == null){
            throw new NullPointerException("LookUpChatGroup ID can not be null!");
        }

        getDbHelper().getWritableDatabase().delete(TABLE, C_LOOKUP_CHAT_GROUP_ID + " = ?", new String[]{chatId});

    }

    /**
     * Updates the row whose C_ID matches; as C_ID is unique, updatedRows is 0 or 1, and 0 sends
     * the object through the plain insert.
     */
    public synchronized void updateRelationChateeChatGroup(RelationChateeChatGroup relationChateeChatGroup) {
        SQLiteDatabase database = getDbHelper().getWritableDatabase();
        ContentValues values = generateContentValues(relationChateeChatGroup);

        int updatedRows = database.updateWithOnConflict(TABLE, values, C_ID + " = ?", new String[]{relationChateeChatGroup.getId()}, SQLiteDatabase.CONFLICT_REPLACE);

        if (updatedRows != 1) {
            //Update failed. Trying to insert.
            insertRelationChateeChatGroup(relationChateeChatGroup);
        }
    }

    /**
     * Only C_ID, chatee id, nickname, owner flag and group id come from the object; sort key and
     * image URL are computed here.
     */
    private ContentValues generateContentValues(RelationChateeChatGroup relationChateeChatGroup) {
        ContentValues values = new ContentValues();
        values.put(C_ID, relationChateeChatGroup.getId());
        values.put(C_CHATEE_ID, relationChateeChatGroup.getChateeId());
        values.put(C_CHATEE_NICKNAME, relationChateeChatGroup.getChateeNickName());

        // The current user's own row gets sort key 1 and all others 0; for example, with user "a"
        // in a group with "b" and "c", only a's row stores 1. A null chatee id throws here.
        if(relationChateeChatGroup.getChateeId().equals(alchemy.getChateeId())){
            values.put(C_SORT_KEY,1);
        }else {
            values.put(C_SORT_KEY,0);
        }

        values.put(C_IS_OWNER, relationChateeChatGroup.getIsOwner());
        // The image URL is looked up through the application by chatee id, not copied from the
        // object.
        values.put(C_CHATEE_IMAGE_URL, alchemy.getChateeProfileImageUrl(relationChateeChatGroup.getChateeId()));
        values.put(C_LOOKUP_CHAT_GROUP_ID, relationChateeChatGroup.getLookupChatGroupId());
        return values;
    }

    /**
     * Lists the chat sessions of groups that chateeId belongs to, each with its member names
     * filled in.
     */
    public synchronized List<ChatSessionExtended> getAllChatSessions(String chateeId) {
        List<ChatSessionExtended> listChatSessions = new ArrayList<ChatSessionExtended>();

        SQLiteDatabase database = getDbHelper().getReadableDatabase();

        // Attachments live on the connection; the close calls below drop them, so the next call
        // can attach the same aliases again.
        database.execSQL("attach '" + alchemy.getDatabasePath("tellme_contacts.crypt").getAbsolutePath() + "' as tellme_contacts");
        database.execSQL("attach '" + alchemy.getDatabasePath("chat_session.crypt").getAbsolutePath() + "' as chat_session");

        // Fully qualified column prefixes of the attached databases
        String contactsPrefix = "tellme_contacts" + DOT + "tellme_contacts" + DOT;
        String relationPrefix = "main" + DOT + TABLE + DOT;
        String chatSessionPrefix = "chat_session" + DOT + "chat_session" + DOT;

        // Inner joins keep a membership only when the chatee exists in the contacts table and the
        // group has a chat session row.
        String tableJoin =
                "main" + DOT + TABLE +
                " INNER JOIN tellme_contacts.tellme_contacts ON " + relationPrefix + C_CHATEE_ID + "=" + contactsPrefix + C_CHATEE_ID + " " +
                " INNER JOIN chat_session.chat_session ON " + relationPrefix + C_LOOKUP_CHAT_GROUP_ID + "=" + chatSessionPrefix + "chat_group_id ";
        String where = relationPrefix + C_CHATEE_ID + " = ?";

        String query = "SELECT * FROM " + tableJoin + " WHERE " + where;
        // String.valueOf turns a null chateeId into the text "null", which then matches no real
        // id.
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(chateeId)});

        if (cursor != null){
            while (cursor.moveToNext()) {
                // Each row only yields a group id; the session itself is loaded through the chat
                // session data object, and member names come from
                // getListRelationChateeChatGroupNames.
                ChatSessionExtended chatSessionExtended = alchemy.getTellMeChatSessionData().getChatSessionWithGroupId(cursor.getString(cursor.getColumnIndexOrThrow("chat_group_id")));
                chatSessionExtended.setGroupMemberNames(alchemy.generateGroupMemberNames(alchemy.getTellMeRelationChateeChatGroupData().getListRelationChateeChatGroupNames(chatSessionExtended.getChatGroupId())));
                listChatSessions.add(chatSessionExtended);
            }

            // Closing here releases the connection and its attachments; a later call reopens it
            // through the helper.
            database.close();
            cursor.close();
        } else {
            database.close();
            return null;
        }

        return listChatSessions;
    }

    /**
     * Returns whether at least one row joins this group id with this chatee id; the cursor is
     * closed before returning.
     */
    private synchronized boolean isRelationChateeExist(String lookupChatGroupId, String chateeId) {
        SQLiteDatabase database = getDbHelper().getReadableDatabase();
        Cursor cursor = database.query(TABLE, COLUMNS_ALL, C_LOOKUP_CHAT_GROUP_ID + " =? AND " + C_CHATEE_ID + " =? ", new String[]{lookupChatGroupId, chateeId}, null, null, null);
        boolean exists = (cursor != null) && cursor.moveToNext();
        if (cursor != null) {
            cursor.close();
        }
        return exists;
    }

    /**
     * Returns the chatee id of every row, ordered by group id descending, so a chatee in several
     * groups appears once per group; this method is not synchronized.
     */
    public List<String> getAllRelationChateeChatGroups() {
        List<String> allRelationChateeChatGroups = new ArrayList<String>();

        SQLiteDatabase database = getDbHelper().getReadableDatabase();
        Cursor cursor = database.query(TABLE, COLUMNS_ALL, null, null, null, null, C_LOOKUP_CHAT_GROUP_ID + " DESC");

        if (cursor != null) {

            while (cursor.moveToNext()) {
                allRelationChateeChatGroups.add(cursor.getString(C_ALL_INDEX_CHATEE_ID));
            }
            cursor.close();
        } else {
            return null;
        }

        return allRelationChateeChatGroups;
    }

    /**
     * Loads all members of one group with contact data joined in, for display.
     */
    public synchronized List<RelationChateeChatGroup> getListRelationChateeChatGroup(String lookupChatGroupId) {
        SQLiteDatabase database = getDbHelper().getReadableDatabase();

        database.execSQL("attach '" + alchemy.getDatabasePath("tellme_contacts.crypt").getAbsolutePath() + "' as tellme_contacts");

        String contactsPrefix = "tellme_contacts" + DOT + "tellme_contacts" + DOT;
        String relationPrefix = "main" + DOT + TABLE + DOT;

        // A left outer join keeps members missing from the contacts table; their contact columns
        // come back null.
        String tableJoin =
                "main" + DOT + TABLE +
                " LEFT OUTER JOIN tellme_contacts.tellme_contacts ON " + relationPrefix + C_CHATEE_ID + "=" + contactsPrefix + C_CHATEE_ID;

        // Owners first, then the current user (sort key 1 under DESC), then others by display name
        // using Android's UNICODE collation; rows without a display name sort by null.
        String sortOrder = relationPrefix + C_IS_OWNER + " DESC, " + relationPrefix + C_SORT_KEY + " DESC, " + contactsPrefix + "display_name" + ' ' + " COLLATE UNICODE ASC";
        String where = relationPrefix + C_LOOKUP_CHAT_GROUP_ID + " = ?";

        String query = "SELECT * FROM " + tableJoin + " WHERE " + where + " ORDER BY " + sortOrder;
        Cursor cursor = database.rawQuery(query, new String[]{lookupChatGroupId});
        List<RelationChateeChatGroup> listRelationChateeChatGroup = new ArrayList<RelationChateeChatGroup>();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                RelationChateeChatGroup relationChateeChatGroup = convertToRelationChateeChatGroup(cursor);
                listRelationChateeChatGroup.add(relationChateeChatGroup);
            }
            cursor.close();
        }

        database.close();

        return listRelationChateeChatGroup;
    }

    /**
     * Returns at most ten members of a group for building its member name text.
     */
    public synchronized List<RelationChateeChatGroup> getListRelationChateeChatGroupNames(String lookupChatGroupId) {
        SQLiteDatabase database = getDbHelper().getReadableDatabase();

        File databaseFile = alchemy.getDatabasePath("tellme_contacts.crypt");
        Pair<String, String> dbu = new Pair<String, String>("tellme_contacts", databaseFile.getAbsolutePath());
        List<Pair<String, String>> listDB = database.getAttachedDbs();

        // Attaching an alias already in use raises an SQLite error, so the attach is skipped when
        // this connection already has tellme_contacts at that path.
        if (!listDB.contains(dbu)) {
            database.execSQL("attach '" + databaseFile.getAbsolutePath() + "' as tellme_contacts");
        }

        String contactsPrefix = "tellme_contacts" + DOT + "tellme_contacts" + DOT;
        String relationPrefix = "main" + DOT + TABLE + DOT;

        String tableJoin =
                "main" + DOT + TABLE +
                " LEFT OUTER JOIN tellme_contacts.tellme_contacts ON " + relationPrefix + C_CHATEE_ID + "=" + contactsPrefix + C_CHATEE_ID;
        // Ascending sort key puts the current user after everyone else; for example, with eleven
        // other members the user's own row is cut by the limit.
        String sortOrder = relationPrefix + C_SORT_KEY + " ASC, " + contactsPrefix + "display_name" + ' ' + " COLLATE UNICODE ASC";
        String where = relationPrefix + C_LOOKUP_CHAT_GROUP_ID + " = ?";

        String query = "SELECT * FROM " + tableJoin + " WHERE " + where + " ORDER BY " + sortOrder + " LIMIT 10";
        Cursor cursor = database.rawQuery(query, new String[]{lookupChatGroupId});
        List<RelationChateeChatGroup> listRelationChateeChatGroup = new ArrayList<RelationChateeChatGroup>();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                RelationChateeChatGroup relationChateeChatGroup = convertToRelationChateeChatGroup(cursor);
                listRelationChateeChatGroup.add(relationChateeChatGroup);
            }
            cursor.close();
        }

        database.close();

        return listRelationChateeChatGroup;
    }

    /**
     * Maps one joined row to a RelationChateeChatGroup with a Chatee built from the contact
     * columns.
     */
    private RelationChateeChatGroup convertToRelationChateeChatGroup(Cursor cursor) {
        Chatee chatee = new Chatee();
        // The member's own chatee id: the first of the two joined chatee id columns (the contacts
        // one is null for a member who is not in the phone book).
        chatee.setId(cursor.getString(java.util.Arrays.asList(cursor.getColumnNames()).indexOf(C_CHATEE_ID)));
        // Contact columns are read by name and need the join's tellme_contacts columns; without
        // them getColumnIndexOrThrow throws.
        chatee.setContactId(cursor.getInt(cursor.getColumnIndexOrThrow("contact_id")));
        chatee.setCacheFirstName(cursor.getString(cursor.getColumnIndexOrThrow("cache_first_name")));
        chatee.setDisplayName(cursor.getString(cursor.getColumnIndexOrThrow("display_name")));

        RelationChateeChatGroup relationChateeChatGroup = new RelationChateeChatGroup();
        relationChateeChatGroup.setId(cursor.getString(cursor.getColumnIndexOrThrow(C_ID)));
        relationChateeChatGroup.setIsOwner(cursor.getInt(cursor.getColumnIndexOrThrow(C_IS_OWNER)) > 0);
        relationChateeChatGroup.setImageUrl(cursor.getString(cursor.getColumnIndexOrThrow(C_CHATEE_IMAGE_URL)));
        relationChateeChatGroup.setLookupChatGroupId(cursor.getString(cursor.getColumnIndexOrThrow(C_LOOKUP_CHAT_GROUP_ID)));
        relationChateeChatGroup.setChatee(chatee);

        // Members with no contact display name fall back to the nickname stored with the
        // membership.
        if(chatee.getDisplayName() == null){
            relationChateeChatGroup.getChatee().setDisplayName(cursor.getString(cursor.getColumnIndex(C_CHATEE_NICKNAME)));
        }

        return relationChateeChatGroup;
    }

    /**
     * Returns the file name passed to DBHelper, not a full path.
     */
    public String getDatabaseName() {
        return DB_FILE_NAME;
    }

}
