/*
 * Column definition that also records which column of another table it refers to; everything else,
 * including name-only equality, is inherited.
 */
package tr.com.elrelix.base.model;

public class ForeignKeyColumnDefinition<T> extends ColumnDefinition<T> {
    /**
     * The referenced column, fixed at construction; it takes no part in equals or hashCode.
     */
    private final ColumnDefinition foreignTableColumn;

    public ForeignKeyColumnDefinition(final ColumnsBase columnsBase, final String columnName, final ColumnDefinition foreignTableColumn, final Class<T> dataType, final float size, final boolean isNullable, final boolean isUnique) {
        // Same as the full constructor, with no default-value text.
        this(columnsBase, columnName, foreignTableColumn, dataType, size, isNullable, isUnique, null);
    }

    public ForeignKeyColumnDefinition(final ColumnsBase columnsBase, final String columnName, final ColumnDefinition foreignTableColumn, final Class<T> dataType, final float size, final boolean isNullable, final boolean isUnique, final String defaultValueDefn) {
        super(columnsBase, columnName, dataType, size, isNullable, isUnique, defaultValueDefn);
        this.foreignTableColumn = foreignTableColumn;
    }

    public ColumnDefinition getForeignTableColumn() {
        return foreignTableColumn;
    }
}
