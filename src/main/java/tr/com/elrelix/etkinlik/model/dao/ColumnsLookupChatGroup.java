/*
 * Describes the L_CHAT_GROUP table as a singleton. One instance is built eagerly, and each public
 * static field is a column made on it by the inherited createColumn or createForeignKeyColumn
 * while the class initializes. The name lookup and the column list overrides delegate to the
 * inherited get and values on that same instance, and getTableName returns the constant name. Java
 * runs static initializers top to bottom, so the instance has to exist before the first column
 * field is set.
 */
package tr.com.elrelix.etkinlik.model.dao;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Collection;

import tr.com.elrelix.base.model.ColumnDefinition;
import tr.com.elrelix.base.model.ColumnsBaseLookup;

public class ColumnsLookupChatGroup extends ColumnsBaseLookup implements Serializable {
    public static final String TABLE_NAME = "L_CHAT_GROUP";

    /**
     * This stays above every column field. Static fields initialize in textual order, so if this
     * line moved below ID, ID's initializer would call createColumn on a null instance, and class
     * initialization would fail with a NullPointerException.
     */
    private static final ColumnsLookupChatGroup instance = new ColumnsLookupChatGroup();

    public static ColumnsLookupChatGroup getInstance() {
        return instance;
    }

    /**
     * The constructor is private, so the eager instance above is the only one, and other code
     * reaches it through getInstance.
     */
    private ColumnsLookupChatGroup() {
    }

    @Override
    public ColumnDefinition getColumnDefinition(String name) {
        // This asks the singleton rather than this, but the two are the same object because no
        // other instance can be built. For an unknown name the result is whatever the inherited
        // get returns.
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
     * Reading ColumnsChatee.ID makes Java initialize ColumnsChatee before this field gets its
     * value, so the foreign key is built against that class's ID definition.
     */
    public static final ColumnDefinition FEED_CHATEE_ID = instance.createForeignKeyColumn("FEED_CHATEE_ID", ColumnsChatee.ID);
    public static final ColumnDefinition PNAME = instance.createColumn("PNAME", String.class, 50, false, true);
    /**
     * PVALUE is the one column in this table with the flag pair true, false, the reverse of what
     * ID, PNAME and the audit columns pass.
     */
    public static final ColumnDefinition PVALUE = instance.createColumn("PVALUE", String.class, 50, true, false);
    public static final ColumnDefinition ICON = instance.createColumn("ICON", String.class, 50);
    public static final ColumnDefinition COLOR = instance.createColumn("COLOR", Character.class, 6);
    public static final ColumnDefinition ICON_FILE_NAME = instance.createColumn("ICON_FILE_NAME", String.class, 250);
    public static final ColumnDefinition ICON_FILE_PATH = instance.createColumn("ICON_FILE_PATH", String.class, 250);
    public static final ColumnDefinition ICON_FILE_MIME_TYPE = instance.createColumn("ICON_FILE_MIME_TYPE", String.class, 50);
    public static final ColumnDefinition FOTOGRAF_FILE_NAME = instance.createColumn("FOTOGRAF_FILE_NAME", String.class, 250);
    public static final ColumnDefinition FOTOGRAF_FILE_PATH = instance.createColumn("FOTOGRAF_FILE_PATH", String.class, 250);
    public static final ColumnDefinition FOTOGRAF_FILE_MIME_TYPE = instance.createColumn("FOTOGRAF_FILE_MIME_TYPE", String.class, 50);
    public static final ColumnDefinition LONG_DEFINITION = instance.createColumn("LONG_DEFINITION", String.class, 300);
    public static final ColumnDefinition DEFINITION = instance.createColumn("DEFINITION", String.class, 150);
    public static final ColumnDefinition CREATE_TIME = instance.createColumn("CREATE_TIME", Timestamp.class, false, true);
    /**
     * The audit user columns refer to the user table's ID, as ColumnsBase's do.
     */
    public static final ColumnDefinition CREATE_USER_ID = instance.createForeignKeyColumn("CREATE_USER_ID", ColumnsKullanici.ID, false, true);
    public static final ColumnDefinition CREATE_SESSION_ID = instance.createColumn("CREATE_SESSION_ID", String.class, 100, false, true);
    public static final ColumnDefinition UPDATE_TIME = instance.createColumn("UPDATE_TIME", Timestamp.class, false, true);
    public static final ColumnDefinition UPDATE_USER_ID = instance.createForeignKeyColumn("UPDATE_USER_ID", ColumnsKullanici.ID, false, true);
    public static final ColumnDefinition UPDATE_SESSION_ID = instance.createColumn("UPDATE_SESSION_ID", String.class, 100, false, true);
    public static final ColumnDefinition DELETE_TIME = instance.createColumn("DELETE_TIME", Timestamp.class, false, true);
    public static final ColumnDefinition DELETE_USER_ID = instance.createForeignKeyColumn("DELETE_USER_ID", ColumnsKullanici.ID, false, true);
    public static final ColumnDefinition DELETE_SESSION_ID = instance.createColumn("DELETE_SESSION_ID", String.class, 100, false, true);
    public static final ColumnDefinition DELETE_DEFINITION = instance.createColumn("DELETE_DEFINITION", String.class, 150, false, true);
    /**
     * The boolean columns pass 0 as the size so they can use the five-argument overload that
     * carries the two trailing flags.
     */
    public static final ColumnDefinition ACTIVE = instance.createColumn("ACTIVE", Boolean.class, 0, false, true);
    public static final ColumnDefinition TOMBSTONE = instance.createColumn("TOMBSTONE", Boolean.class, 0, false, true);
}
