package tr.com.elrelix.base.intent;

public final class NEW_ANNOUNCEMENT {
    /**
     * Holds the canonical class name, "tr.com.elrelix.base.intent.NEW_ANNOUNCEMENT".
     */
    public static final String name = NEW_ANNOUNCEMENT.class.getCanonicalName();

}
