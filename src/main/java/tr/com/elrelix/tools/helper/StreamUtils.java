/*
 * Reads a text stream into a string, copies streams in 8192-byte chunks, and sets up an
 * HttpURLConnection as a POST and writes its body. Both POST writers replace a null or empty body
 * with fake-data=true, set Content-Type and Content-Length, and leave the output stream unflushed
 * and open. Only the form-encoded writer appends the dynamic time parameter.
 */
package tr.com.elrelix.tools.helper;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.Map;

import tr.com.elrelix.tools.TellMeStringUtils;

public class StreamUtils implements Serializable {
    public final static Charset CharSet_UTF8 = Charset.forName("utf-8"); // UTF-8

    private static final int BUFFER = 8192;

    /**
     * Reads line by line, so every line ending, including a missing final one, becomes a single
     * '\n' ("a\r\nb" gives "a\nb\n"), decoded with the platform default charset. The stream is
     * always closed. A read error returns the text read so far, and null input returns null.
     */
    public String convertStreamToString(InputStream is) {

        if (is != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();

            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Copies until read returns -1, and neither stream is flushed or closed.
     */
    public void writeToOutputStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[BUFFER];

        int read;

        while (-1 < (read = is.read(buffer, 0, buffer.length)))
            os.write(buffer, 0, read);
    }

    /**
     * Starts with name=millis, then adds &key=value for each entry. Only the value is URL-encoded,
     * via String.valueOf, so a null value becomes "null". The overload below then appends its own
     * name=millis pair as well.
     */
    public void prepareForUrlEncodedFormDataRequest(HttpURLConnection connection, Map<String, Object> params) throws IOException {
        String requestParams = TellMeStringUtils.getDynamicParamName() + "=" + System.currentTimeMillis();

        for (Map.Entry<String, Object> entry : params.entrySet()) {
            requestParams += "&" + entry.getKey() + "=" + Uri.encode(String.valueOf(entry.getValue()));
        }

        prepareForUrlEncodedFormDataRequest(connection, requestParams);
    }

    public void prepareForUrlEncodedFormDataRequest(HttpURLConnection connection, String data) throws IOException {
        // A leading '?' and one trailing '&' are dropped, but a leading '&' is kept, so "?a=1&"
        // ends up as "a=1&name=millis".
        data = (data==null || data.isEmpty()) ? "fake-data=true": data;
        // if the data starts with "?", strip it.
        data = data.startsWith("?") ? data.substring(1) : data;
        data = data.endsWith("&") ? data.substring(0, data.length() - 1) : data;

        // append dynamic parameter to the data.
        data += "&" + TellMeStringUtils.getDynamicParamName() + "=" + System.currentTimeMillis();

        byte[] bytes = data.getBytes(CharSet_UTF8);

        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The length counts UTF-8 bytes, so "ş" adds 2 to it, not 1.
        connection.setRequestProperty("Content-Length", Integer.toString(bytes.length));

        OutputStream output = connection.getOutputStream();

        // Writes in BUFFER-sized slices, so 20000 bytes go out as 8192, 8192 and 3616.
        for (int offset = 0; offset < bytes.length; offset += BUFFER) {
            int length = bytes.length - offset; // calculate the remaining bytes
            length = Math.min(BUFFER, length); // take the lesser of this or buffer capacity

            output.write(bytes, offset, length);
        }
    }

    /**
     * Works like the form writer but uses the caller's media type and charset and adds no time
     * parameter. One leading '?' and then one leading '&' are stripped, so "?&a=1&" becomes "a=1".
     */
    public void prepareForDataPostRequest(HttpURLConnection connection, String data, String mediaType, Charset charset) throws IOException {
        data = data == null ? "fake-data=true" : data;
        data = data.isEmpty() ? "fake-data=true" : data;

        // if the data starts with "?" or "&", strip it.
        data = data.startsWith("?") ? data.substring(1) : data;
        data = data.startsWith("&") ? data.substring(1) : data;

        data = data.endsWith("&") ? data.substring(0, data.length() - 1) : data;

        byte[] bytes = data.getBytes(charset);

        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", mediaType);
        connection.setRequestProperty("Content-Length", Integer.toString(bytes.length));

        OutputStream output = connection.getOutputStream();

        for (int offset = 0; offset < bytes.length; offset += BUFFER) {
            int length = bytes.length - offset; // calculate the remaining bytes
            length = Math.min(BUFFER, length); // take the lesser of this or buffer capacity

            output.write(bytes, offset, length);
        }
    }

}
