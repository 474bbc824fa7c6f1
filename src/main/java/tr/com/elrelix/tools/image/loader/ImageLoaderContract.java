package tr.com.elrelix.tools.image.loader;

import java.io.File;

import tr.com.elrelix.tools.image.BitmapDisplayer;

public interface ImageLoaderContract {

    /**
     * The returned file is both read as the disk cache and overwritten with downloaded bytes.
     */
    File getCachedBitmapFile(String url);

    void updateDisplay(BitmapDisplayer bitmapDisplayer);

    void clearFileCache();

    /**
     * Used for determination of the storage path. It assists the file cache.
     * @return the storage path.
     */
    String getStoragePath();
}
