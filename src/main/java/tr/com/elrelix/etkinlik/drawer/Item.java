/*
 * Lets a list entry report whether it is a section heading.
 */
package tr.com.elrelix.etkinlik.drawer;

public interface Item {

    public boolean isSection();

}
