/*
 * Describes the columns of the R_CHATEE_CHAT_GROUP table through one shared instance: each static
 * ColumnDefinition field is produced during class initialization by the inherited createColumn or
 * createForeignKeyColumn called on that instance, and the overridden lookup methods then query the
 * same instance. Foreign-key columns are built from another column set's ID definition, linking
 * this table to the chatee, chat-group lookup and user column sets.
 */
package tr.com.elrelix.etkinlik.model.dao;

import java.sql.Timestamp;
import java.util.Collection;

import tr.com.elrelix.base.model.ColumnDefinition;
import tr.com.elrelix.base.model.ColumnsBase;

public class ColumnsRelationChateeChatGroup extends ColumnsBase {
    public static final String TABLE_NAME = "R_CHATEE_CHAT_GROUP";
    /**
     * Must be declared ahead of every column field: static initializers run in textual order, so
     * if this came later each createColumn call would dereference a null instance and class
     * initialization would fail.
     */
    private static final ColumnsRelationChateeChatGroup instance = new ColumnsRelationChateeChatGroup();
    public static final ColumnDefinition ID = instance.createColumn("ID", Character.class, 36F, false, true);
    /**
     * Reading ColumnsChatee.ID initializes that class first if it has not been, so the referenced
     * definition exists when it is passed in; the same holds for every foreign-key column below.
     */
    public static final ColumnDefinition CHATEE_ID = instance.createForeignKeyColumn("CHATEE_ID", ColumnsChatee.ID);
    public static final ColumnDefinition L_CHAT_GROUP_ID = instance.createForeignKeyColumn("L_CHAT_GROUP_ID", ColumnsLookupChatGroup.ID);
    public static final ColumnDefinition IS_OWNER = instance.createColumn("IS_OWNER", Boolean.class);
    public static final ColumnDefinition DEFINITION = instance.createColumn("DEFINITION", String.class, 150.0F);
    public static final ColumnDefinition CREATE_TIME = instance.createColumn("CREATE_TIME", Timestamp.class, false, true);
    /**
     * The audit user columns refer to the user table's ID, as ColumnsBase's do.
     */
    public static final ColumnDefinition CREATE_USER_ID = instance.createForeignKeyColumn("CREATE_USER_ID", ColumnsKullanici.ID, false, true);
    public static final ColumnDefinition CREATE_SESSION_ID = instance.createColumn("CREATE_SESSION_ID", String.class, 100F, false, true);
    public static final ColumnDefinition IMAGE_URL = instance.createColumn("IMAGE_URL", String.class, 100F, false, true);
    public static final ColumnDefinition UPDATE_TIME = instance.createColumn("UPDATE_TIME", Timestamp.class, false, true);
    public static final ColumnDefinition UPDATE_USER_ID = instance.createForeignKeyColumn("UPDATE_USER_ID", ColumnsKullanici.ID, false, true);
    public static final ColumnDefinition UPDATE_SESSION_ID = instance.createColumn("UPDATE_SESSION_ID", String.class, 100F, false, true);
    public static final ColumnDefinition DELETE_TIME = instance.createColumn("DELETE_TIME", Timestamp.class, false, true);
    public static final ColumnDefinition DELETE_USER_ID = instance.createForeignKeyColumn("DELETE_USER_ID", ColumnsKullanici.ID, false, true);
    public static final ColumnDefinition DELETE_SESSION_ID = instance.createColumn("DELETE_SESSION_ID", String.class, 100F, false, true);
    public static final ColumnDefinition DELETE_DEFINITION = instance.createColumn("DELETE_DEFINITION", String.class, 150F, false, true);
    public static final ColumnDefinition ACTIVE = instance.createColumn("ACTIVE", Boolean.class, 0F, false, true);
    public static final ColumnDefinition TOMBSTONE = instance.createColumn("TOMBSTONE", Boolean.class, 0F, false, true);

    public static ColumnsRelationChateeChatGroup getInstance() {
        return instance;
    }

    /**
     * Private, so the static instance is the only object of this class and every column definition
     * is created through it.
     */
    private ColumnsRelationChateeChatGroup() {

    }

    @Override
    public ColumnDefinition getColumnDefinition(String columnName) {
        // Since instance is the only object, this is the same lookup as calling get on this; what
        // comes back for an unknown name is decided by the inherited get.
        return instance.get(columnName);
    }

    @Override
    public Collection<ColumnDefinition> getColumns() {
        return instance.values();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
