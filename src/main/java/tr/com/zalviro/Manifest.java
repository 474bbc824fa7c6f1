/*
 * Exposes one permission name as a string constant that other code can reference.
 */
package tr.com.zalviro;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="tr.com.zalviro.permission.C2D_MESSAGE";
    }
}
