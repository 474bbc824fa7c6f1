/*
 * Mutable holder for one named value and its class, used for aggregate results. Equality and the
 * hash cover name, type and data together.
 */
package tr.com.elrelix.base.model;

import java.io.Serializable;

public class DataEntry<T> implements Serializable {
    private String columnName;
    /**
     * Set only at construction: the setters change the name and data but never the type, so the
     * data's class can drift from it.
     */
    private Class<? extends T> type;
    private T data;

    public DataEntry(String columnName, Class<? extends T> type, T data) {
        this.columnName = columnName;
        this.type = type;
        this.data = data;
    }

    public String getColumnName() {
        return columnName;
    }

    public Class<? extends T> getType() {
        return type;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public void setData(String columnName, T data) {
        this.columnName = columnName;
        this.data = data;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DataEntry dataEntry = (DataEntry) o;

        // Each field is compared null-safely, and two nulls count as equal.
        if (columnName != null ? !columnName.equals(dataEntry.columnName) : dataEntry.columnName != null) {
            return false;
        }
        if (data != null ? !data.equals(dataEntry.data) : dataEntry.data != null) {
            return false;
        }
        if (type != null ? !type.equals(dataEntry.type) : dataEntry.type != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes name, type and data in that order with the usual 31 multiplier, consistent with
        // equals; the hash changes whenever the data changes.
        int result = columnName != null ? columnName.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (data != null ? data.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // String data is shown in double quotes and anything else in single quotes, for example
        // DataEntry{TOTAL:class java.lang.Integer = '5'}.
        if (type == String.class) {
            return "DataEntry{" +
                    columnName +
                    ":" + type +
                    " = \"" + data + "\"" +
                    '}';
        } else {
            return "DataEntry{" +
                    columnName +
                    ":" + type +
                    " = '" + data + "'" +
                    '}';
        }
    }
}
