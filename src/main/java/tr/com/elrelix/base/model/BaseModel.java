/*
 * Abstract base for records whose columns are read and written by name, plus a per-instance store
 * of aggregate values keyed by column name. Foreign-key access is left to subclasses, because the
 * defaults here throw for every column.
 */
package tr.com.elrelix.base.model;

import java.io.Serializable;
import java.util.Hashtable;

public abstract class BaseModel implements Serializable {

    protected Hashtable<String, DataEntry> aggregateResults = new Hashtable<String, DataEntry>();

    /**
     * Intended for derived class's overriders
     */
    public void setForeignObjectOf(ForeignKeyColumnDefinition columnDefinition, BaseModel foreignValue) {
        throw new RuntimeException("Requested foreign key definition not found: " + columnDefinition.getAbsoluteColumnName());
    }

    /**
     * Intended for derived class's overriders
     */
    public BaseModel getForeignObjectOf(ForeignKeyColumnDefinition columnDefinition) {
        throw new RuntimeException("Requested foreign key definition not found: " + columnDefinition.getAbsoluteColumnName());
    }

    public abstract Object getValueOf(String columnName);

    public abstract void setValueOf(String columnName, Object value);

    /**
     * The first value stored under a name fixes the entry's type to that value's class, and later
     * values replace only the data. A null first value throws NullPointerException at
     * value.getClass().
     */
    public void setResultOfAggregate(String columnName, Object value) {
        DataEntry dataEntry = aggregateResults.get(columnName);
        if (dataEntry != null) {
            dataEntry.setData(value);
        } else {
            aggregateResults.put(columnName, new DataEntry(columnName, value.getClass(), value));
        }
    }

    public Object getResultOfAggregate(String tableName_DotAlias) {
        // Throws NullPointerException when nothing is stored under the given name.
        return aggregateResults.get(tableName_DotAlias).getData();
    }

    public Hashtable<String, DataEntry> getAggregateResults() {
        return aggregateResults;
    }

    /**
     * Returns index of matching aggregate column
     *
     * @return -1 if no aggregate column match occur
     */
    protected int indexOfAggregate(String absoluteColumnName_DotAlias) {
        // Positions follow Hashtable iteration order, which is unspecified and can change as
        // entries are added, so an index means something only against the same snapshot.
        DataEntry[] entries = aggregateResults.values().toArray(new DataEntry[0]);
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].getColumnName().equals(absoluteColumnName_DotAlias)) {
                return i;
            }
        }
        return -1;
    }

    public String getCanonicalClassName() {
        // For example, a.b.Model becomes _a_b_Model.
        return "_" + getClass().getCanonicalName().replace('.', '_');
    }
}
