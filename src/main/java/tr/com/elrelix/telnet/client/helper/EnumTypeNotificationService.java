/*
 * Type-safe enumeration of push notification services, IOS_DEV through IOS with ordinals 0 to 4,
 * built on BFCEnum. Construction stores each named constant in a static name table. valueOf reads
 * it and getValues turns it once into a sorted, cached array. Unlike the other enumerations here,
 * the constructor is protected and there is no no-argument constructor, so subclasses can create
 * and register further named values in the same table.
 */
package tr.com.elrelix.telnet.client.helper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;

import tr.com.fensarix.defn.BFCEnum;

public class EnumTypeNotificationService  extends BFCEnum {
    // =========================================
    // Members
    // =========================================
    private static EnumTypeNotificationService[] values;
    /**
     * Initialized ahead of the constants because their constructors put themselves into it while
     * the class loads.
     */
    private static final Hashtable enums = new Hashtable();

    // =========================================
    // Enumeration values
    // =========================================

    public static final EnumTypeNotificationService IOS_DEV = new EnumTypeNotificationService("IOS_DEV", 0);
    public static final EnumTypeNotificationService Android = new EnumTypeNotificationService("Android", 1);
    public static final EnumTypeNotificationService Others = new EnumTypeNotificationService("Others", 2);
    public static final EnumTypeNotificationService Android_AMS = new EnumTypeNotificationService("Android_AMS", 3);
    public static final EnumTypeNotificationService IOS = new EnumTypeNotificationService("IOS", 4);

    /**
     * A subclass instance with a name is stored in the same table; a later entry with an existing
     * name replaces the earlier one for valueOf.
     */
    protected EnumTypeNotificationService(String name, int ordinal) {
        super(name, ordinal);
        if (name != null) {
            this.enums.put(name, this);
        }
    }

    public static EnumTypeNotificationService[] getValues() {
        // Built only on the first call, so a value registered after that call is missing from the
        // returned array.
        if (values == null) {
            final Collection valueCollection = enums.values();
            values = (EnumTypeNotificationService[]) valueCollection.toArray(new EnumTypeNotificationService[0]);
            Arrays.sort(values);
        }
        return values;
    }

    public static EnumTypeNotificationService valueOf(String name) {
        // Unknown names yield null; a null name throws NullPointerException from Hashtable.
        Object result = enums.get(name);
        return (EnumTypeNotificationService) result;
    }

    public EnumTypeNotificationService getIosDev() {
        return IOS_DEV;
    }

    public EnumTypeNotificationService getAndroid() {
        return Android;
    }

    public EnumTypeNotificationService getOthers() {
        return Others;
    }

    public EnumTypeNotificationService getAndroid_AMS() {
        return Android_AMS;
    }

    public EnumTypeNotificationService getIos() {
        return IOS;
    }
}
