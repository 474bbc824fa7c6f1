/*
 * Checked exception that only carries a detail message to its caller.
 */
package tr.com.elrelix.base.exception;

public class RemoteSystemFailureException extends Exception {
    public RemoteSystemFailureException(String detailMessage) {
        super(detailMessage);
    }
}
