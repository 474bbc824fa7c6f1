/*
 * Implemented by objects that can refresh a shown badge count on demand.
 */
package tr.com.elrelix.tools.helper;

public interface HasBadgeCountDisplay {
    public void updateDisplayForBadgeCount();
}
