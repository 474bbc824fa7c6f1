/*
 * Checked exception that declares no fields, message or behaviour of its own.
 */
package tr.com.elrelix.tools.helper;

public class ServiceQueryTimeIsOldException extends Exception {
}
