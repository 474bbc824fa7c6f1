/*
 * Defines two required, unique text columns, PNAME and PVALUE, registered in a private instance
 * that is separate from the ColumnsBase singleton.
 */
package tr.com.elrelix.base.model;

import java.util.Collection;

public abstract class ColumnsBaseLookup extends ColumnsBase {
    /**
     * Static methods are not overridden, so ColumnsBaseLookup.getInstance() still returns the
     * ColumnsBase singleton, not this instance.
     */
    private static final ColumnsBaseLookup instance = new ColumnsBaseLookup() {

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

    //<editor-fold desc="DEFINE COLUMNS">
    public static final ColumnDefinition PNAME = ColumnsBaseLookup.instance.createColumn("PNAME", String.class, 150, false, true);
    public static final ColumnDefinition PVALUE = ColumnsBaseLookup.instance.createColumn("PVALUE", String.class, 50, false, true);

    //</editor-fold desc="DEFINE COLUMNS">
}
