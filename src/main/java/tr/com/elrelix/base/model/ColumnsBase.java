/*
 * Registry of column definitions for one table, kept as an insertion-ordered map from column name
 * to definition. Subclasses name the table and expose their columns. The createColumn and
 * createForeignKeyColumn helpers build a definition that points back to this map, store it under
 * its name and return it. A private singleton of an anonymous subclass holds the columns every
 * record shares (id, definition, the create, update and delete audit columns, and the active and
 * tombstone flags), published as static constants that model code compares against.
 */
package tr.com.elrelix.base.model;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.LinkedHashMap;

import tr.com.elrelix.etkinlik.model.dao.ColumnsKullanici;

/**
 * As a LinkedHashMap, it keeps columns in declaration order, and a put with an existing name
 * replaces the earlier entry.
 */
public abstract class ColumnsBase extends LinkedHashMap<String/*columnName*/, ColumnDefinition> {
    /**
     * This must stay above the column constants: static fields initialise in source order, and the
     * constants call getInstance(), which would return null if this were not set yet. Its three
     * abstract methods all return null, and the columns it creates exist only as map entries.
     */
    private static final ColumnsBase instance = new ColumnsBase() {

        @Override
        public Collection<ColumnDefinition> getColumns() {
            return null;
        }

        @Override
        public String getTableName() {
            return null;
        }

        @Override
        public ColumnDefinition getColumnDefinition(String columnName) {
            return null;
        }
    };

    /**
     * Every caller gets the same shared object, which holds the base columns.
     */
    public static ColumnsBase getInstance() {
        return instance;
    }

    /**
     * Requires unique columnName
     */
    public <T> ColumnDefinition<T> createColumn(final String columnName, final Class<T> dataType) {
        // A second call with the same name replaces the map entry, while the definition returned
        // by the first call still exists on its own.
        ColumnDefinition<T> columnDefinition = new ColumnDefinition<T>(this, columnName, dataType);
        put(columnName, columnDefinition);
        return columnDefinition;
    }

    /**
     * Requires unique columnName
     */
    public <T> ColumnDefinition<T> createColumn(final String columnName, final Class<T> dataType, final boolean isNullable, final boolean isUnique) {
        ColumnDefinition<T> columnDefinition = new ColumnDefinition<T>(this, columnName, dataType, isNullable, isUnique);
        put(columnName, columnDefinition);
        return columnDefinition;
    }

    /**
     * Requires unique columnName
     */
    public <T> ColumnDefinition<T> createColumn(final String columnName, final Class<T> dataType, final float size) {
        ColumnDefinition<T> columnDefinition = new ColumnDefinition<T>(this, columnName, dataType, size);
        put(columnName, columnDefinition);
        return columnDefinition;
    }

    /**
     * Requires unique columnName
     *
     * @param size - in characters
     */
    public <T> ColumnDefinition<T> createColumn(final String columnName, final Class<T> dataType, final float size, final boolean isNullable, final boolean isUnique) {
        ColumnDefinition<T> columnDefinition = new ColumnDefinition<T>(this, columnName, dataType, size, isNullable, isUnique);
        put(columnName, columnDefinition);
        return columnDefinition;
    }

    /**
     * Requires unique columnName
     *
     * @param size - in characters
     */
    public <T> ColumnDefinition<T> createColumn(final String columnName, final Class<T> dataType, final float size, final boolean isNullable, final boolean isUnique, final String defaultValueDefn) {
        ColumnDefinition<T> columnDefinition = new ColumnDefinition<T>(this, columnName, dataType, size, isNullable, isUnique, defaultValueDefn);
        put(columnName, columnDefinition);
        return columnDefinition;
    }

    /**
     * Requires unique columnName
     */
    public ForeignKeyColumnDefinition<Character> createForeignKeyColumn(final String columnName, final ColumnDefinition foreignTableColumn) {

        // Defaults to nullable and not unique.
        return createForeignKeyColumn(columnName, foreignTableColumn, true, false);
    }

    /**
     * Requires unique columnName
     */
    public ForeignKeyColumnDefinition<Character> createForeignKeyColumn(final String columnName, final ColumnDefinition foreignTableColumn, final boolean isNullable, final boolean isUnique) {
        // Foreign keys are always typed Character with size 36, the same type and size as
        // ColumnsBase.ID.
        ForeignKeyColumnDefinition<Character> foreignKeyColumnDefinition = new ForeignKeyColumnDefinition<Character>(this, columnName, foreignTableColumn, Character.class, 36, isNullable, isUnique);
        put(columnName, foreignKeyColumnDefinition);
        return foreignKeyColumnDefinition;
    }

    /**
     * Requires unique columnName
     */
    public ForeignKeyColumnDefinition<Character> createForeignKeyColumn(final String columnName, final ColumnDefinition foreignTableColumn, final boolean isNullable, final boolean isUnique, final String defaultValueDefn) {
        ForeignKeyColumnDefinition<Character> foreignKeyColumnDefinition = new ForeignKeyColumnDefinition<Character>(this, columnName, foreignTableColumn, Character.class, 36, isNullable, isUnique, defaultValueDefn);
        put(columnName, foreignKeyColumnDefinition);
        return foreignKeyColumnDefinition;
    }


    public abstract String getTableName();

    public abstract Collection<ColumnDefinition> getColumns();

    /**
     * Implementations may return null, as the shared instance always does.
     */
    public abstract ColumnDefinition getColumnDefinition(String columnName);

    //<editor-fold desc="DEFINE COLUMNS">
    //<editor-fold desc="BASE PROPERTIES">
    public static final ColumnDefinition ID = ColumnsBase.getInstance().createColumn("ID", Character.class, 36, false, true);
    public static final ColumnDefinition DEFINITION = ColumnsBase.getInstance().createColumn("DEFINITION", String.class, 150, false, false);

    // CREATE - Audit
    public static final ColumnDefinition CREATE_TIME = ColumnsBase.getInstance().createColumn("CREATE_TIME", Timestamp.class, false, false);
    /**
     * Reading ColumnsKullanici.ID here initialises that class during the static setup of
     * ColumnsBase.
     */
    public static final ColumnDefinition CREATE_USER_ID = ColumnsBase.getInstance().createForeignKeyColumn("CREATE_USER_ID", ColumnsKullanici.ID, false, false);
    public static final ColumnDefinition CREATE_SESSION_ID = ColumnsBase.getInstance().createColumn("CREATE_SESSION_ID", String.class, 100, false, false);

    // UPDATE - Audit
    public static final ColumnDefinition UPDATE_TIME = ColumnsBase.getInstance().createColumn("UPDATE_TIME", Timestamp.class, false, false);
    public static final ColumnDefinition UPDATE_USER_ID = ColumnsBase.getInstance().createForeignKeyColumn("UPDATE_USER_ID", ColumnsKullanici.ID, false, false);
    public static final ColumnDefinition UPDATE_SESSION_ID = ColumnsBase.getInstance().createColumn("UPDATE_SESSION_ID", String.class, 100, false, false);

    // DELETE - Audit
    public static final ColumnDefinition DELETE_TIME = ColumnsBase.getInstance().createColumn("DELETE_TIME", Timestamp.class, false, false);
    public static final ColumnDefinition DELETE_USER_ID = ColumnsBase.getInstance().createForeignKeyColumn("DELETE_USER_ID", ColumnsKullanici.ID, false, false);
    public static final ColumnDefinition DELETE_SESSION_ID = ColumnsBase.getInstance().createColumn("DELETE_SESSION_ID", String.class, 100, false, false);
    public static final ColumnDefinition DELETE_DEFINITION = ColumnsBase.getInstance().createColumn("DELETE_DEFINITION", String.class, 150, false, false);

    /**
     * Size 0 is stored as 0.0, unlike the null size of the time columns.
     */
    public static final ColumnDefinition ACTIVE = ColumnsBase.getInstance().createColumn("ACTIVE", Boolean.class, 0, false, false);
    public static final ColumnDefinition TOMBSTONE = ColumnsBase.getInstance().createColumn("TOMBSTONE", Boolean.class, 0, false, false);
    //</editor-fold desc="BASE PROPERTIES">

    //</editor-fold desc="DEFINE COLUMNS">
}
