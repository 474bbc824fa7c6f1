/*
 * Fetches a URL as text and keeps the body, charset, status code, status message and size. Callers
 * read these through the getters after startDownload returns. If the final status is not 2xx, the
 * method returns without error and the content stays as it was.
 */
package tr.com.elrelix.tools.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HtmlFileDownloadManager implements Serializable {
	private String content;
	private String charset;
	private int responseCode;
	private String responseMessage;
	private long size;

	public String getContent() {
		return content;
	}

	public String getCharset() {
		return charset;
	}

	public void startDownload(String url) throws NotAnHtmlFileException, IOException {
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		try {
			int redirectCounter = 0;
            // Redirects are followed by hand, at most 10 requests. Each 3xx response reconnects to
            // its Location header. If the tenth response is still 3xx, the loop ends and the 2xx
            // check below returns.
            while (redirectCounter++ < 10) {
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setInstanceFollowRedirects(true);
				responseCode = connection.getResponseCode();
				responseMessage = connection.getResponseMessage();
				if ((responseCode / 100) == 3) {
					url = connection.getHeaderField("Location");
					connection.disconnect();
				} else {
					break;
				}
			}
			// A non-2xx status returns quietly, with responseCode and responseMessage set.
			if (((responseCode / 100) != 2) || connection == null) {
				return;
			}
			inputStream = connection.getInputStream();

			// getContentEncoding reads the Content-Encoding header. When that header is present,
			// its value is used as the charset and the text/html check is skipped.
			charset = connection.getContentEncoding();
			if (charset == null) {
				String contentType = connection.getContentType();
				if (contentType == null || !contentType.startsWith("text/html")) {
					throw new NotAnHtmlFileException(connection.getURL().toString(), contentType);
				}
				// For "text/html; charset=UTF-8", everything after "charset=" gives "UTF-8".
				// Without that parameter, charset stays null and the platform default is used.
				int pos = contentType.indexOf("charset=");
				if (pos != -1) {
					charset = contentType.substring(pos + "charset=".length());
				}
			}

			InputStreamReader inputStreamReader = charset == null ?
					new InputStreamReader(inputStream) : new InputStreamReader(inputStream, charset);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			
			StringBuilder stringBuilder = new StringBuilder();
			String line;
			// readLine strips line terminators and lines are appended with no separator, so the
			// stored content has no newlines.
			while ((line = bufferedReader.readLine()) != null) {
				stringBuilder.append(line);
			}
			content = stringBuilder.toString();
			// The size is the byte length of the content in the platform default charset, not the
			// number of bytes received.
			size = content.getBytes().length;
			inputStream.close();
		} catch (UnsupportedEncodingException encodingException) {
			encodingException.printStackTrace();
			throw encodingException;
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public long getSize() {
		return size;
	}
}
