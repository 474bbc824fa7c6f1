/*
 * Runs the base loader unchanged, supplying only the tag used by its download log messages.
 */
package tr.com.elrelix.tools.image.loader;

import android.content.Context;

public class PhotoLoaderStandard extends PhotoLoader {

    private static final String TAG = "PhotoLoaderStandard";

    PhotoLoaderStandard(Context context, ImageLoaderContract pLoader, PhotoLoaderFactory PhotoLoaderFactory, PhotoLoaderTask task) {
        super(context, pLoader, PhotoLoaderFactory, task);
    }

    @Override
    protected String getLoggerTag() {
        return TAG;
    }
}
