/*
 * Holds this class's fully qualified name as a string constant, computed once when the class
 * initializes.
 */
package tr.com.elrelix.base.permission;

public final class RECEIVE_ANNOUNCEMENT_NOTIFICATIONS {
	public static final String name = RECEIVE_ANNOUNCEMENT_NOTIFICATIONS.class.getCanonicalName();

}
