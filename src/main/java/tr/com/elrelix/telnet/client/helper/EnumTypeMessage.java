/*
 * Type-safe enumeration of message kinds, Text through File with ordinals 0 to 6, built on
 * BFCEnum. Every constant registers under its name in a static Hashtable from its constructor,
 * which is what valueOf searches. getValues builds a sorted array from that table on first use and
 * hands out the same cached array afterwards, so a change to it is seen by every caller. The
 * instance getters just return the matching static constant.
 */
package tr.com.elrelix.telnet.client.helper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;

import tr.com.fensarix.defn.BFCEnum;

public class EnumTypeMessage extends BFCEnum {
    /**
     * The null name skips registration, so such an instance cannot be found through valueOf or
     * getValues.
     */
    EnumTypeMessage() {
        this(null, -1);
    }

    // =========================================
    // Members
    // =========================================
    private static EnumTypeMessage[] values;
    /**
     * Must be initialized before the constant fields below it, since each constant's constructor
     * writes into it during class initialization.
     */
    private static final Hashtable enums = new Hashtable();

    // =========================================
    // Enumeration values
    // =========================================

    public static final EnumTypeMessage Text = new EnumTypeMessage("Text", 0);
    public static final EnumTypeMessage Info = new EnumTypeMessage("Info", 1);
    public static final EnumTypeMessage Warning = new EnumTypeMessage("Warning", 2);
    public static final EnumTypeMessage Error = new EnumTypeMessage("Error", 3);
    public static final EnumTypeMessage Acceptance = new EnumTypeMessage("Acceptance", 4);
    public static final EnumTypeMessage Call = new EnumTypeMessage("Call", 5);
    public static final EnumTypeMessage File = new EnumTypeMessage("File", 6);

    private EnumTypeMessage(String name, int ordinal) {
        super(name, ordinal);
        if (name != null) {
            this.enums.put(name, this);
        }
    }

    public static EnumTypeMessage[] getValues() {
        if (values == null) {
            final Collection valueCollection = enums.values();
            values = (EnumTypeMessage[]) valueCollection.toArray(new EnumTypeMessage[0]);
            // Sorting gives a stable order, Text first, in place of the table's unspecified one;
            // it relies on the elements being comparable.
            Arrays.sort(values);
        }
        return values;
    }

    public static EnumTypeMessage valueOf(String name) {
        // Returns null for a name not in the table; Hashtable rejects a null key with
        // NullPointerException.
        Object result = enums.get(name);
        return (EnumTypeMessage) result;
    }

    public EnumTypeMessage getText() {
        return Text;
    }

    public EnumTypeMessage getInfo() {
        return Info;
    }

    public EnumTypeMessage getWarning() {
        return Warning;
    }

    public EnumTypeMessage getError() {
        return Error;
    }

    public EnumTypeMessage getAcceptance() {
        return Acceptance;
    }

    public EnumTypeMessage getCall() {
        return Call;
    }

    public EnumTypeMessage getFile() {
        return File;
    }
}
