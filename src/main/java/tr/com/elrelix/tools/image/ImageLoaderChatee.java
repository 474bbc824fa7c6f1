/*
 * Shows chatee profile images, cached by default under chatee-profile-images. DisplayImage sets
 * the placeholder, tags the view with the URL through PhotoLoaderFactory and shows any in-memory
 * bitmap. It then always submits a loader from createPhotoLoaderForChatee to a pool of up to five
 * threads, so a loader runs even after a memory hit. The loader receives this object for its file
 * cache and Handler. The Handler binds to the constructing thread's Looper, so construction must
 * happen on a Looper thread.
 */
package tr.com.elrelix.tools.image;

import android.content.Context;
import android.graphics.Bitmap;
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

// Profile; Photos Folders
public class ImageLoaderChatee implements Serializable, ImageLoaderContract {
    private static final String TAG = "ImageLoaderChatee";

    public final static String STORAGE = "chatee-profile-images";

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

    public ImageLoaderChatee(final Context pContext, String pStoragePath) {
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

    public ImageLoaderChatee(final Context pContext) {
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
        // Both branches go on to queuePhoto; the else branch only sets the placeholder again.
        if (bitmap != null)
            imageView.setImageBitmap(bitmap);
        else
            imageView.setImageResource(noImageResourceId);

        // Cache'de kontrol, yoksa download et.
        queuePhoto(url, imageView, ignoreExistingFile);

    }


    private void queuePhoto(String url, ImageView imageView) {
        PhotoLoader loaderTask = PhotoLoaderFactory.createPhotoLoaderForChatee(this, new PhotoLoaderTask(context, url, imageView, no_image_resource_id));
        executorService.submit(loaderTask);
    }

    /**
     * ignoreExistingFile travels inside the task, and the chatee loader from the factory decides
     * how it is used.
     */
    private void queuePhoto(String url, ImageView imageView, boolean ignoreExistingFile) {
        PhotoLoader loaderTask = PhotoLoaderFactory.createPhotoLoaderForChatee(this, new PhotoLoaderTask(context, url, imageView, no_image_resource_id, ignoreExistingFile));
        executorService.submit(loaderTask);
    }

    public void clearFileCache() {
        fileCache.clear();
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

    public String getStoragePath() {
        return storagePath;
    }
}
