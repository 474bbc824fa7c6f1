/*
 * Describes the MESSAGE table as a singleton column set. One instance is made eagerly, and each
 * public static field is a column created on it during class initialization, in the order written.
 * The name lookup, column list and table name overrides all answer from that singleton. A message
 * can point at another message through a foreign key onto this class's own ID, and at its sender
 * through ColumnsChatee's ID.
 */
package tr.com.elrelix.etkinlik.model.dao;

import java.sql.Timestamp;
import java.util.Collection;

import tr.com.elrelix.base.model.ColumnDefinition;
import tr.com.elrelix.base.model.ColumnsBase;

public class ColumnsMessage extends ColumnsBase {
    public static final String TABLE_NAME = "MESSAGE";

    /**
     * The column initializers below dereference this field, so it has to be declared first.
     */
    private static final ColumnsMessage instance = new ColumnsMessage();

    public static ColumnsMessage getInstance() {
        return instance;
    }

    private ColumnsMessage() {
    }

    @Override
    public ColumnDefinition getColumnDefinition(String name) {
        // Delegates to the inherited get on the one shared instance.
        return instance.get(name);
    }

    @Override
    public Collection<ColumnDefinition> getColumns() {
        return instance.values();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public static final ColumnDefinition ID = instance.createColumn("ID", Character.class, 36, false, true);
    /**
     * This is a self-referencing foreign key. It reads ID through instance, which resolves to the
     * static field just above. That field is already set only because it is declared first; if
     * this line sat above ID, the qualified read would compile but pass null as the referenced
     * column.
     */
    public static final ColumnDefinition ORIGINAL_MESSAGE_ID = instance.createForeignKeyColumn("ORIGINAL_MESSAGE_ID", instance.ID, true, false);
    /**
     * Unlike ORIGINAL_MESSAGE_ID, this is a plain String column rather than a foreign key, so no
     * referenced column is given for it.
     */
    public static final ColumnDefinition REFERENCING_MESSAGE_ID = instance.createColumn("REFERENCING_MESSAGE_ID", String.class);
    /**
     * Reading ColumnsChatee.ID initializes that class first if it has not been initialized yet.
     */
    public static final ColumnDefinition SENDER_CHATEE_ID = instance.createForeignKeyColumn("SENDER_CHATEE_ID", ColumnsChatee.ID,false,false);
    public static final ColumnDefinition MESSAGE_TEXT = instance.createColumn("MESSAGE_TEXT", String.class);
    public static final ColumnDefinition FILE_NAME = instance.createColumn("FILE_NAME", String.class, 100);
    public static final ColumnDefinition FILE_PATH = instance.createColumn("FILE_PATH", String.class, 250);
    public static final ColumnDefinition FILE_MIME_TYPE = instance.createColumn("FILE_MIME_TYPE", String.class, 100);
    public static final ColumnDefinition MESSAGE_NO = instance.createColumn("MESSAGE_NO", Integer.class);
    /**
     * THUMBNAIL_FILE_PATH and MESSAGE_TEXT use the overload with no size, while the other file
     * columns pass explicit sizes of 100 or 250.
     */
    public static final ColumnDefinition THUMBNAIL_FILE_PATH = instance.createColumn("THUMBNAIL_FILE_PATH", String.class);
    public static final ColumnDefinition DURATION = instance.createColumn("DURATION", Integer.class);
    public static final ColumnDefinition FILE_SIZE = instance.createColumn("FILE_SIZE", Integer.class);
    public static final ColumnDefinition DEFINITION = instance.createColumn("DEFINITION", String.class, 150);
    public static final ColumnDefinition CREATE_TIME = instance.createColumn("CREATE_TIME", Timestamp.class, false, true);
    /**
     * The audit user columns refer to the user table's ID, as ColumnsBase's do.
     */
    public static final ColumnDefinition CREATE_USER_ID = instance.createForeignKeyColumn("CREATE_USER_ID", ColumnsKullanici.ID,false,true);
    public static final ColumnDefinition CREATE_SESSION_ID = instance.createColumn("CREATE_SESSION_ID", String.class, 100, false, true);
    public static final ColumnDefinition UPDATE_TIME = instance.createColumn("UPDATE_TIME", Timestamp.class, false, true);
    public static final ColumnDefinition UPDATE_USER_ID = instance.createForeignKeyColumn("UPDATE_USER_ID", ColumnsKullanici.ID,false,true);
    public static final ColumnDefinition UPDATE_SESSION_ID = instance.createColumn("UPDATE_SESSION_ID", String.class, 100, false, true);
    public static final ColumnDefinition DELETE_TIME = instance.createColumn("DELETE_TIME", Timestamp.class, false, true);
    public static final ColumnDefinition DELETE_USER_ID = instance.createForeignKeyColumn("DELETE_USER_ID", ColumnsKullanici.ID,false,true);
    public static final ColumnDefinition DELETE_SESSION_ID = instance.createColumn("DELETE_SESSION_ID", String.class, 100, false, true);
    public static final ColumnDefinition DELETE_DEFINITION = instance.createColumn("DELETE_DEFINITION", String.class, 150, false, true);
    public static final ColumnDefinition ACTIVE = instance.createColumn("ACTIVE", Boolean.class, 0, false, true);
    public static final ColumnDefinition TOMBSTONE = instance.createColumn("TOMBSTONE", Boolean.class, 0, false, true);
}
