package tr.com.fensarix.defn;

import java.io.Serializable;

/**
 * Base of the hand-built enums: a name and an ordinal, ordered by ordinal (subclasses sort their
 * values with Arrays.sort).
 */
public abstract class BFCEnum implements Comparable<BFCEnum>, Serializable {
    private final String name;
    private final int ordinal;

    protected BFCEnum(String name, int ordinal) {
        this.name = name;
        this.ordinal = ordinal;
    }

    public String getName() {
        return name;
    }

    public int getOrdinal() {
        return ordinal;
    }

    @Override
    public int compareTo(BFCEnum other) {
        return Integer.compare(ordinal, other.ordinal);
    }

    @Override
    public String toString() {
        return name;
    }
}
