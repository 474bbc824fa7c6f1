/*
 * Describes one table column: its name, Java type, optional size, nullability, uniqueness and
 * default-value text, plus the ColumnsBase table it belongs to. Every public constructor leads
 * into one private constructor, and size stays null only when no size was given. Identity rests on
 * the column name alone, which other classes rely on when they match columns by hash code.
 */
package tr.com.elrelix.base.model;

import java.io.Serializable;

public class ColumnDefinition<T> implements Serializable {
    /**
     * Owning table; it supplies the prefix in getAbsoluteColumnName.
     */
    private ColumnsBase columnsBase;

    private final String columnName;
    private final Class<T> dataType;

    /**
     * Boxed so that "no size" stays distinct from a size of 0, which ACTIVE and TOMBSTONE use.
     */
    private final Float size;
    private final boolean isNullable;
    private final boolean isUnique;

    private final String defaultValueDefn; // Some form of SQL text that should seed the column initially and every time it returns to nothing. Like CURRENT_TIME_STAMP or Fn() or "texts"


    /**
     * Default constructor
     */
    public ColumnDefinition(final ColumnsBase columnsBase, final String columnName, final Class<T> dataType) {
        // Defaults to no size, nullable, not unique and no default text.
        this(columnsBase, columnName, dataType, null, true, false, null);
    }

    public ColumnDefinition(final ColumnsBase columnsBase, final String columnName, final Class<T> dataType, final boolean isNullable, final boolean isUnique) {
        this(columnsBase, columnName, dataType, null, isNullable, isUnique, null);
    }

    /**
     * @param size - in characters
     */
    public ColumnDefinition(final ColumnsBase columnsBase, final String columnName, final Class<T> dataType, final float size) {
        this(columnsBase, columnName, dataType, size, true, false, null);
    }

    /**
     * @param size - in characters
     */
    public ColumnDefinition(final ColumnsBase columnsBase, final String columnName, final Class<T> dataType, final float size, final boolean isNullable, final boolean isUnique) {
        this(columnsBase, columnName, dataType, size, isNullable, isUnique, null);
    }

    /**
     * @param size - in characters
     */
    public ColumnDefinition(final ColumnsBase columnsBase, final String columnName, final Class<T> dataType, final float size, final boolean isNullable, final boolean isUnique, final String defaultValueDefn) {
        // Boxing the size makes overload resolution pick the private Float constructor rather than
        // this one.
        this(columnsBase, columnName, dataType, Float.valueOf(size), isNullable, isUnique, defaultValueDefn);
    }

    /**
     * @param size - in characters, optional
     */
    private ColumnDefinition(final ColumnsBase columnsBase, final String columnName, final Class<T> dataType, final Float size, final boolean isNullable, final boolean isUnique, final String defaultValueDefn) {
        this.columnsBase = columnsBase;

        this.isUnique = isUnique;
        this.isNullable = isNullable;
        this.size = size;
        this.dataType = dataType;
        this.columnName = columnName;
        this.defaultValueDefn = defaultValueDefn;
    }

    public String getAbsoluteColumnName() {
        // For example, a table named T and a column named ID give T.ID.
        return columnsBase.getTableName() + "." + columnName;
    }

    //<editor-fold desc="GETTERS">
    public String getColumnName() {
        return columnName;
    }

    public Class<T> getDataType() {
        return dataType;
    }

    public Float getSize() {
        return size;
    }

    public boolean isNullable() {
        return isNullable;
    }

    public boolean isUnique() {
        return isUnique;
    }

    public String getDefaultValueDefn() {
        return defaultValueDefn;
    }
    //</editor-fold desc="GETTERS">

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The same runtime class is required, so a ForeignKeyColumnDefinition never equals a plain
        // ColumnDefinition, even with the same name.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ColumnDefinition that = (ColumnDefinition) o;

        // Only the name is compared; type, size, flags and owning table are ignored, so same-named
        // columns of different tables are equal.
        if (!columnName.equals(that.columnName)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: it is the hash of the name alone.
        return columnName.hashCode();
    }

    @Override
    public String toString() {
        // For example, ID, declared with Character and size 36, prints {ID:class
        // java.lang.Character(36.0)}; without a size the parentheses hold null.
        return "{" + columnName + ":" + dataType + "(" + size + ")}";
    }

    private boolean isPrimaryKey;

    /**
     * Returns this, so the call can be chained onto a createColumn result.
     */
    public ColumnDefinition<T> setPrimaryKey() {
        this.isPrimaryKey = true;
        return this;
    }
}
