/*
 * Checked exception that carries no message or cause; its only constructor is the default
 * no-argument one.
 */
package tr.com.elrelix.tools;

public class PermissionException extends Exception{
}
