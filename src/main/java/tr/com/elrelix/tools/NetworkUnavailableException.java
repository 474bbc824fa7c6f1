/*
 * Checked exception with no message, thrown by the network-needing task base when the application
 * reports no connection.
 */
package tr.com.elrelix.tools;

public class NetworkUnavailableException extends Exception {

  public NetworkUnavailableException() {

  }
}
