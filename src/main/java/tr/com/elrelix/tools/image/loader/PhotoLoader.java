/*
 * Loads one image for one ImageView on a worker thread and hands it to the view owner. run checks
 * the view's relation mark, gets the bitmap through getBitmap, puts it in the shared memory cache,
 * checks the mark again, and passes a BitmapDisplayer to ImageLoaderContract.updateDisplay.
 * getBitmap tries the disk cache file first and downloads into that file only when the file gives
 * nothing and a network connection exists. Subclasses supply a log tag and may replace getBitmap.
 */
package tr.com.elrelix.tools.image.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.tools.helper.StreamUtils;
import tr.com.elrelix.tools.image.BitmapDisplayer;
import tr.com.elrelix.tools.image.ImageConverter;

public abstract class PhotoLoader implements Runnable {

    protected ImageLoaderContract imageLoader;
    protected PhotoLoaderFactory photoLoaderFactory;
    protected AlchemyApplication alchemy;
    private PhotoLoaderTask photoLoaderTask;

    PhotoLoader(Context context, ImageLoaderContract pLoader, PhotoLoaderFactory PhotoLoaderFactory, PhotoLoaderTask task) {

        this.alchemy = (AlchemyApplication)context.getApplicationContext();
        this.imageLoader = pLoader;
        this.photoLoaderFactory = PhotoLoaderFactory;
        this.photoLoaderTask = task;

        // The check runs after the assignments, so any null argument still fails construction with
        // a RuntimeException.
        if(imageLoader == null || this.photoLoaderFactory == null || task == null){
            throw new RuntimeException("Parameters can NOT be null! (imageLoader, photoLoaderFactory, photoLoaderTask)");
        }
    }

    @Override
    public void run() {

        try {

            // A view whose mark is missing or names another URL has been rebound, so the load
            // stops before any disk or network work.
            if(photoLoaderFactory.imageViewReused(photoLoaderTask)) {
                return;
            }

            // The literal text "null" is treated like a missing URL.
            if(photoLoaderTask.url == null || photoLoaderTask.url.equals("null")) {
                return;
            }

            Bitmap bmp = getBitmap(photoLoaderTask);

            // URLs containing ?random= are shown but never kept in memory; bmp may be null here
            // after an unusable file with no connection or a failed download.
            if(!photoLoaderTask.url.contains("?random=")) {
                photoLoaderFactory.cache(photoLoaderTask.url, bmp);
            }

            // Checked again because the view may have been rebound during the download; the bitmap
            // is then cached but not shown.
            if(photoLoaderFactory.imageViewReused(photoLoaderTask)) {
                return;
            }

            BitmapDisplayer bd = new BitmapDisplayer(bmp, photoLoaderTask);
            imageLoader.updateDisplay(bd);

        } catch(Throwable th) {
            th.printStackTrace();
        }
    }

    protected abstract String getLoggerTag();

    public PhotoLoaderFactory getPhotoLoaderFactory() {
        return photoLoaderFactory;
    }

    public void setPhotoLoaderFactory(PhotoLoaderFactory photoLoaderFactory) {
        this.photoLoaderFactory = photoLoaderFactory;
    }


    /**
     * Returns null instead of throwing; a bitmap found on disk is returned as is, and corner
     * rounding applies only after a download.
     */
    protected Bitmap getBitmap(PhotoLoaderTask task) {
        File f = imageLoader.getCachedBitmapFile(task.url);

        // from SD cache
        Bitmap b = decodeFile(f);
        if(b != null) {
            return b;
        }

        // If there is no network connection, return null immediately
        if(!alchemy.getExistsNetworkConn()) {
            return null;
        }

        // from web
        try {

            URL imageUrl = new URL(task.url);
            Log.d(getLoggerTag(), "Photo To Load - URL: "+task.url);

            HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
            // the session cookie goes only to the app's own hosts
            if (alchemy.isOwnHost(task.url))
                conn.setRequestProperty("Cookie", alchemy.getCookie());
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            try {
                InputStream is = conn.getInputStream();
                try {
                    // The body overwrites the cache file, so the next request for this URL is
                    // served from disk.
                    OutputStream os = new FileOutputStream(f);
                    try {
                        new StreamUtils().writeToOutputStream(is, os);
                    } finally {
                        os.close();
                    }
                } finally {
                    is.close();
                }
            } finally {
                conn.disconnect();
            }

            b = decodeFile(f);

            // if requested, round the corners
            if(b != null && task.willBeRounded) {
                b = (new ImageConverter()).getRoundedCornerBitmap(b, task.imageView.getMeasuredWidth());
            }

            return b;

        } catch (Throwable th) {
            th.printStackTrace();
            // An OutOfMemoryError empties the whole memory cache to free bitmaps for later loads;
            // null is still returned.
            if(th instanceof OutOfMemoryError) {
                photoLoaderFactory.clearMemoryCache();
            }
            return null;
        }
    }

    //decodes image and scales it to reduce memory consumption
    protected Bitmap decodeFile(File f) {

        // A null, missing or unreadable file yields null, which getBitmap treats as a cache miss.
        if(f == null || (f != null && !f.exists()) || (f != null && !f.canRead())) {
            return null;
        }

        try {
            //decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // This pass fills only outWidth and outHeight, without allocating pixels.
            o.inJustDecodeBounds = true;
            FileInputStream stream1 = new FileInputStream(f);
            BitmapFactory.decodeStream(stream1, null, o);
            stream1.close();

            //Find the correct scale value. It should be power of 2.
            final int REQUIRED_SIZE = 512;
            int width_tmp=o.outWidth, height_tmp=o.outHeight;
            int scale=1;
            // Example: 2000x1500 halves once to 1000x750 with scale 2; halving again would give
            // 500, below 512, so the loop stops. Anything under 1024 on either side keeps scale 1.
            while(true) {
                if(width_tmp/2 < REQUIRED_SIZE || height_tmp/2 < REQUIRED_SIZE) {
                    break;
                }
                width_tmp/=2;
                height_tmp/=2;
                scale*=2;
            }

            //decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize=scale;
            FileInputStream stream2 = new FileInputStream(f);
            Bitmap bmp = BitmapFactory.decodeStream(stream2, null, o2);
            stream2.close();
            return bmp;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
