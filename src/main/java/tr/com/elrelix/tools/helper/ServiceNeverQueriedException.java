/*
 * Checked exception that adds nothing beyond what Exception already provides.
 */
package tr.com.elrelix.tools.helper;

public class ServiceNeverQueriedException extends Exception {
}
