/*
 * Describes the L_MENU_CATEGORY table as an eagerly built singleton. Its public static fields are
 * column definitions that the inherited factory methods create, in declaration order, while the
 * class initializes. The name lookup and the full column list delegate to the inherited get and
 * values on the singleton. Here the ID is marked with setPrimaryKey, and the foreign keys are
 * typed as ForeignKeyColumnDefinition.
 */
package tr.com.elrelix.etkinlik.model.dao;

import java.sql.Timestamp;
import java.util.Collection;

import tr.com.elrelix.base.model.ColumnDefinition;
import tr.com.elrelix.base.model.ColumnsBaseLookup;
import tr.com.elrelix.base.model.ForeignKeyColumnDefinition;

public class ColumnsLookupMenuCategory extends ColumnsBaseLookup {
    public static final String TABLE_NAME = "L_MENU_CATEGORY";

    /**
     * This must stay above the column fields, because their initializers call methods on it and
     * static fields run top to bottom.
     */
    private static final ColumnsLookupMenuCategory instance = new ColumnsLookupMenuCategory();

    public static ColumnsLookupMenuCategory getInstance() {
        return instance;
    }

    /**
     * The private constructor leaves getInstance as the only way to reach this table's definition.
     */
    private ColumnsLookupMenuCategory() {
    }

    @Override
    public ColumnDefinition getColumnDefinition(String name) {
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

    /**
     * setPrimaryKey is chained onto the new column, and its result is what the field holds, so it
     * must return a ColumnDefinition for this assignment to compile.
     */
    public static final ColumnDefinition ID = instance.createColumn("ID", Character.class, 36, false, true).setPrimaryKey();
    /**
     * Reading ColumnsLookupChatGroup.ID initializes that class before this field is set. The field
     * type shows that createForeignKeyColumn returns a ForeignKeyColumnDefinition, which keeps
     * that API reachable without a cast.
     */
    public static final ForeignKeyColumnDefinition L_CHAT_GROUP_ID = instance.createForeignKeyColumn("L_CHAT_GROUP_ID", ColumnsLookupChatGroup.ID, false, false);
    public static final ColumnDefinition PNAME = instance.createColumn("PNAME", String.class, 50, false, false);
    public static final ColumnDefinition PVALUE = instance.createColumn("PVALUE", String.class, 50);
    public static final ColumnDefinition ORDER_INDEX = instance.createColumn("ORDER_INDEX", Integer.class);
    public static final ColumnDefinition DEFINITION = instance.createColumn("DEFINITION", String.class, 150);
    /**
     * The audit user foreign keys use the two-argument overload, while the session and time
     * columns right after them pass an explicit false, false.
     */
    public static final ForeignKeyColumnDefinition CREATE_USER_ID = instance.createForeignKeyColumn("CREATE_USER_ID", ColumnsKullanici.ID);
    public static final ColumnDefinition CREATE_SESSION_ID = instance.createColumn("CREATE_SESSION_ID", Character.class, 36, false, false);
    public static final ColumnDefinition CREATE_TIME = instance.createColumn("CREATE_TIME", Timestamp.class, false, false);
    public static final ForeignKeyColumnDefinition UPDATE_USER_ID = instance.createForeignKeyColumn("UPDATE_USER_ID", ColumnsKullanici.ID);
    public static final ColumnDefinition UPDATE_SESSION_ID = instance.createColumn("UPDATE_SESSION_ID", Character.class, 36);
    public static final ColumnDefinition UPDATE_TIME = instance.createColumn("UPDATE_TIME", Timestamp.class);
    public static final ForeignKeyColumnDefinition DELETE_USER_ID = instance.createForeignKeyColumn("DELETE_USER_ID", ColumnsKullanici.ID);
    public static final ColumnDefinition DELETE_SESSION_ID = instance.createColumn("DELETE_SESSION_ID", Character.class, 36);
    public static final ColumnDefinition DELETE_TIME = instance.createColumn("DELETE_TIME", Timestamp.class);
    public static final ColumnDefinition DELETE_DEFINITION = instance.createColumn("DELETE_DEFINITION", String.class, 150);
    public static final ColumnDefinition ACTIVE = instance.createColumn("ACTIVE", Boolean.class);
    public static final ColumnDefinition TOMBSTONE = instance.createColumn("TOMBSTONE", Boolean.class);
}
