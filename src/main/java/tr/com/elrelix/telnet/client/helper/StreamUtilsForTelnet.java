/*
 * Stream and HTTP helpers. They read a stream into text, copy one stream into another and write
 * POST bodies onto an HttpURLConnection in chunks of BUFFER bytes. The form overload turns a map
 * into a query string and passes it to the string overload. The string overload tidies the body,
 * adds a timestamp field, sets the method and headers and writes the UTF-8 bytes. The connection's
 * output stream is left open for the caller to complete the request.
 */
package tr.com.elrelix.telnet.client.helper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;

public class StreamUtilsForTelnet  implements Serializable {
    public static final Charset CharSet_UTF8 = Charset.forName("utf-8");

    /**
     * Reads with the platform default charset and appends "\n" after every line, so "a\r\nb"
     * becomes "a\nb\n". On IOException it returns what was read so far. The input is closed in
     * every case, and null input gives null.
     */
    public String convertStreamToString(java.io.InputStream in) {
        if (in != null) {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            final StringBuilder sb = new StringBuilder();
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    in.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
            return sb.toString();
        }

        return null;
    }
    /**
     * Copies until read returns -1; neither stream is flushed or closed here.
     */
    public void writeToOutputStream(InputStream is, OutputStream os) throws IOException
    {
        int bytesRead = 0;
        byte[] buffer = new byte[BUFFER];

        while( -1 < (bytesRead = is.read(buffer, 0, BUFFER)) )
        {
            os.write(buffer, 0, bytesRead);
        }
    }
    public enum HttpRequestMethod {
        NONE, GET, POST;
    }

    /**
     * Shared chunk size for the copy buffer and both write loops.
     */
    private final static int BUFFER = 8192;

    /**
     * Keys go in as given and only values are URL-encoded. For example {a="x y"} builds
     * "random=<ms>&a=x+y", and the string overload then adds its own "&random=<ms>" field.
     */
    public void prepareForUrlEncodedFormDataRequest(final HttpURLConnection httpRequest, final Map<String, Object> parameters) throws IOException {
        String requestContent = "random=" + System.currentTimeMillis();

        for (final Map.Entry<String, Object> entry : parameters.entrySet()) {
            requestContent += "&" + entry.getKey() + "=" + URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8");
        }

        prepareForUrlEncodedFormDataRequest(httpRequest, requestContent);
    }
    /**
     * A null or empty body becomes "fake-data=true". One leading "?" and one trailing "&" are
     * removed, so "?a=1&" becomes "a=1" before the random field is added.
     */
    public void prepareForUrlEncodedFormDataRequest(final HttpURLConnection httpRequest, String requestContent) throws IOException {
        if (requestContent == null) {
            requestContent = "fake-data=true";
        }

        if (requestContent.isEmpty()) {
            requestContent = "fake-data=true";
        }

        if (requestContent.startsWith("?")) {
            requestContent = requestContent.substring(1);
        }

        if (requestContent.endsWith("&")) {
            requestContent = requestContent.substring(0, requestContent.length() - 1);
        }

        requestContent += "&random=" + System.currentTimeMillis();
        // Content-Length below counts these UTF-8 bytes, not characters; a "ü" counts as 2.
        byte[] content = requestContent.getBytes(CharSet_UTF8);

        // Method and headers must be set before getOutputStream, because HttpURLConnection refuses
        // them once it is connected.
        httpRequest.setRequestMethod(HttpRequestMethod.POST.name());
        httpRequest.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        httpRequest.setRequestProperty("Content-Length", Integer.toString(content.length));

        OutputStream os = null;
        os = httpRequest.getOutputStream();

        // Writes in BUFFER-sized slices; 20000 bytes go out as 8192, 8192 and 3616.
        for (int i = 0, len = content.length; i < len; i += BUFFER) {
            final int chunkLength = Math.min(BUFFER, len - i);
            os.write(content, i, chunkLength);
        }
    }
    /**
     * Same chunked POST for raw bytes with the caller's content type; a null array throws at the
     * Content-Length line, before anything is sent.
     */
    public void prepareForDataPostRequest(final HttpURLConnection httpRequest, final byte[] content, final String contentType) throws IOException {
        httpRequest.setRequestMethod(HttpRequestMethod.POST.name());
        httpRequest.setRequestProperty("Content-Type", contentType);
        httpRequest.setRequestProperty("Content-Length", Integer.toString(content.length));

        DataOutputStream dataOutputStream = new DataOutputStream(httpRequest.getOutputStream());

        for (int i = 0, len = content.length; i < len; i += BUFFER) {
            final int chunkLength = Math.min(BUFFER, len - i);
            dataOutputStream.write(content, i, chunkLength);
        }


    }
}
