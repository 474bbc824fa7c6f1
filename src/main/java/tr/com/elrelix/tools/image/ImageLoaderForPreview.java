package tr.com.elrelix.tools.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;
import java.io.Serializable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.tools.image.loader.ImageLoaderContract;
import tr.com.elrelix.tools.image.loader.PhotoLoader;
import tr.com.elrelix.tools.image.loader.PhotoLoaderFactory;
import tr.com.elrelix.tools.image.loader.PhotoLoaderTask;

public class ImageLoaderForPreview implements Serializable, ImageLoaderContract {
    private static final String TAG = "ImageLoaderForPreview";

    public final static String STORAGE = "preview-and-thumbs";

    /**
     * Written by every DisplayImage call and read when queuePhoto builds a task, so it always
     * holds the latest caller's placeholder.
     */
    private int no_image_resource_id;
    private Handler handler = new Handler();

    private Context context;
    private String storagePath;
    private final AlchemyApplication alchemy;
    private final FileCache fileCache;
    private ExecutorService executorService;

    public ImageLoaderForPreview(final Context pContext, String pStoragePath) {
        this.context = pContext;
        storagePath = pStoragePath;
        // The cast throws ClassCastException unless the application is an AlchemyApplication.
        alchemy = (AlchemyApplication) this.context.getApplicationContext();
        // File cache for image files (means FileName(key); Bitmap(value))
        fileCache = new FileCache(pContext, pStoragePath);
        // Creates a thread pool that reuses a fixed number of threads operating off a shared unbounded queue.
        // Idle threads time out, so an unused loader leaves no threads running.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(5, 5, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        pool.allowCoreThreadTimeOut(true);
        executorService = pool;
    }

    public ImageLoaderForPreview(final Context pContext) {
        this(pContext, STORAGE);
    }

    public synchronized void DisplayImage(String url, ImageView imageView, int noImageResourceId) {
        DisplayImage(url, imageView, noImageResourceId, false);
    }

    /**
     * The lock keeps no_image_resource_id from changing between being set here and being read by
     * queuePhoto.
     */
    public synchronized void DisplayImage(String url, ImageView imageView, int noImageResourceId, boolean ignoreExistingFile) {
        no_image_resource_id = noImageResourceId;
        imageView.setImageResource(noImageResourceId);

        // For a null or blank URL the placeholder stays, no tag is set and nothing is queued.
        if (url == null || url.trim().isEmpty()) return; // disposing

        PhotoLoaderFactory.putRelationMark(imageView, url); // etiketi bas


        // Hafızada kontrol
        Bitmap bitmap = PhotoLoaderFactory.getMemStoredBitmap(url);
        // A memory hit queues no loader; only a miss reaches the thumbnail check and queuePhoto.
        if (bitmap != null)
            imageView.setImageBitmap(bitmap);
        else {
            // thumbnail file check. We expect thumbnail file, this way we can display it without delay
            File thumbnailFile = fileCache.getFile(url);
            // If the cache file for the URL is F, the file checked is F_thumb.png in the same
            // folder. If that file is absent, the placeholder stays while the loader is queued.
            File previewFile = new File(thumbnailFile.getAbsolutePath() + "_thumb.png");
            if (previewFile.exists())
                imageView.setImageURI(Uri.parse(previewFile.getAbsolutePath()));
            queuePhoto(url, imageView, ignoreExistingFile); // queue preview
        }
    }

    /**
     * Same as calling it with ignoreExistingFile set to false.
     */
    private void queuePhoto(String url, ImageView imageView) {
        queuePhoto(url, imageView, false);
    }

    private void queuePhoto(String url, ImageView imageView, boolean ignoreExistingFile) {
        PhotoLoader loaderTask = PhotoLoaderFactory.createPhotoLoaderWithPreview(this, new PhotoLoaderTask(context, url, imageView, no_image_resource_id, ignoreExistingFile));
        executorService.submit(loaderTask);
    }

    public void clearFileCache() {
        fileCache.clear();
    }

    public String getStoragePath() {
        return storagePath;
    }

    public File getCachedBitmapFile(String pUrl) {
        return fileCache.getFile(pUrl);
    }

    /**
     * Posted work runs on the Handler's Looper thread, where view updates belong.
     */
    public void updateDisplay(BitmapDisplayer bitmapDisplayer) {
        handler.post(bitmapDisplayer);
    }
}
