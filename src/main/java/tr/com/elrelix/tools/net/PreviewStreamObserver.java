/*
 * Callback that receives a loaded or placeholder file stream; null means loading failed.
 */
package tr.com.elrelix.tools.net;

import java.io.FileInputStream;

public interface PreviewStreamObserver {
    void setFileInputStream(FileInputStream fis);
}
