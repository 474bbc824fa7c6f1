package tr.com.elrelix.tools.net;

/**
 * Thrown when a page that should be HTML comes with another content type.
 */
public class NotAnHtmlFileException extends Exception {

	public NotAnHtmlFileException(String url, String contentType) {
		super("Not an HTML file: " + url + " (" + contentType + ")");
	}
}
