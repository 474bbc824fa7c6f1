/*
 * Type-safe enumeration of data operation kinds built on BFCEnum. Each named constant adds itself
 * to a static name table as it is constructed. valueOf looks a constant up by name in that table.
 * getValues copies the table into an array once, sorts it and returns that same array on later
 * calls. The getNew-style instance getters return the shared static constants whatever instance
 * they are called on.
 */
package tr.com.elrelix.telnet.client.helper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;

import tr.com.fensarix.defn.BFCEnum;

public class EnumTypeData extends BFCEnum {
    /**
     * Passes a null name and ordinal -1, so an instance made this way is never added to the name
     * table.
     */
    EnumTypeData() {
        this(null, -1);
    }

    // =========================================
    // Members
    // =========================================
    private static EnumTypeData[] values;
    /**
     * Declared before the constants so the table exists when their constructors run; moved below
     * them, the put in the constructor would hit a null table.
     */
    private static final Hashtable enums = new Hashtable();

    // =========================================
    // Enumeration values
    // =========================================

    public static final EnumTypeData New = new EnumTypeData("New", 0);
    public static final EnumTypeData Update = new EnumTypeData("Update", 1);
    public static final EnumTypeData NotificationOfDelivery = new EnumTypeData("NotificationOfDelivery", 2);
    public static final EnumTypeData NotificationOfNotify = new EnumTypeData("NotificationOfNotify", 3);
    public static final EnumTypeData Delete = new EnumTypeData("Delete", 4);
    public static final EnumTypeData HeartBeat = new EnumTypeData("HeartBeat", 5);
    private EnumTypeData(String name, int ordinal) {
        super(name, ordinal);
        if (name != null) {
            this.enums.put(name, this);
        }
    }

    public static EnumTypeData[] getValues() {
        if (values == null) {
            final Collection valueCollection = enums.values();
            // Hashtable iteration order is unspecified, so the copy is sorted by the elements'
            // natural ordering before it is cached.
            values = (EnumTypeData[]) valueCollection.toArray(new EnumTypeData[0]);
            Arrays.sort(values);
        }
        return values;
    }

    public static EnumTypeData valueOf(String name) {
        // An unknown name gives null, while a null name makes Hashtable throw
        // NullPointerException.
        Object result = enums.get(name);
        return (EnumTypeData) result;
    }

    public EnumTypeData getNew() {
        return New;
    }

    public EnumTypeData getUpdate() {
        return Update;
    }

    public EnumTypeData getNotificationOfDelivery() {
        return NotificationOfDelivery;
    }

    public EnumTypeData getNotificationOfNotify() {
        return NotificationOfNotify;
    }

    public EnumTypeData getDelete() {
        return Delete;
    }

    public EnumTypeData getHeartBeat() {
        return HeartBeat;
    }
}
