package tr.com.elrelix.tools.image.loader;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

import tr.com.elrelix.tools.image.ImageUtils;

public class PhotoLoaderWithPreview extends PhotoLoader {

    private static final String TAG = "PhotoLoaderWithPreview";

    PhotoLoaderWithPreview(Context context, ImageLoaderContract pLoader, PhotoLoaderFactory PhotoLoaderFactory, PhotoLoaderTask task) {
        super(context, pLoader, PhotoLoaderFactory, task);
    }

    @Override
    protected String getLoggerTag() {
        return TAG;
    }

    protected Bitmap getBitmap(PhotoLoaderTask task) {

        // short delay before loading

        try {
            // Waiting 500 ms before the reuse check lets views scrolled past during that time skip
            // decoding entirely.
            Thread.sleep(500l);
            if(!photoLoaderFactory.imageViewReused(task)) { // If reused, return null

                //
                //If the preview copy (*.preview) is not available,
                //the thumb copy (*_thumb.png) will be used.
                //

                File f = new File(imageLoader.getCachedBitmapFile(task.url).getAbsolutePath() + ".preview");
                if(f.exists()) {
                    Bitmap b = decodeFile(f);
                    photoLoaderFactory.cache(task.url, b);
                    return b;
                } else {

                    // scale the thumb to a width of 340 and blur it
                    f = new File(imageLoader.getCachedBitmapFile(task.url).getAbsolutePath() + "_thumb.png");
                    if(f.exists()) {
                        Bitmap b = decodeFile(f);
                        // Scales the thumb to 340 px wide. E.g. a 170 px thumb gives factor 2.0.
                        b = ImageUtils.scaleWithAlphaBlur(b, 340.0f / (float)b.getWidth(), 21);
                        photoLoaderFactory.cache(task.url, b);
                        return b;
                    }
                }
            } else {
                // Do nothing, and do NOT call super!
                System.out.println();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }

        return null;
    }
}
