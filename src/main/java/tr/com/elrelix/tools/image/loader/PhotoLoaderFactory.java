/*
 * Holds process-wide state shared by all loaders: one memory cache of bitmaps keyed by URL and a
 * map from each ImageView to the URL it currently expects. Callers mark a view with
 * putRelationMark, then create a loader through a create method, which links it to its task;
 * loaders consult imageViewReused before and after loading.
 */
package tr.com.elrelix.tools.image.loader;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import tr.com.elrelix.tools.image.MemoryCache;

public class PhotoLoaderFactory {

    private final static MemoryCache memoryCache = new MemoryCache();

    /**
     * Weak keys let views that are no longer referenced drop out of the map; the synchronized
     * wrapper guards single calls from several loader threads.
     */
    private final static Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    private final static PhotoLoaderFactory instance = new PhotoLoaderFactory();

    public static PhotoLoaderFactory getInstance() {
        return instance;
    }

    private PhotoLoaderFactory() {

    }

    public static PhotoLoader createPhotoLoaderStandard(ImageLoaderContract pLoader, final PhotoLoaderTask task) {
        PhotoLoader pl = new PhotoLoaderStandard(task.getContext(), pLoader, instance, task);
        task.setPhotoLoader(pl);
        return pl;
    }

    public static PhotoLoader createPhotoLoaderForChatee(ImageLoaderContract pLoader, final PhotoLoaderTask task) {
        PhotoLoader pl = new PhotoLoaderForChatee(task.getContext(), pLoader, instance, task);
        task.setPhotoLoader(pl);
        return pl;
    }

    public static PhotoLoader createPhotoLoaderWithPreview(ImageLoaderContract pLoader, final PhotoLoaderTask task) {
        PhotoLoader pl = new PhotoLoaderWithPreview(task.getContext(), pLoader, instance, task);
        task.setPhotoLoader(pl);
        return pl;
    }

    public boolean imageViewReused(PhotoLoaderTask task) {
        String tag = imageViews.get(task.imageView);
        // Example: a view marked with "b.jpeg" whose task carries "a.jpeg" counts as reused, as
        // does a view never marked.
        return tag == null || !tag.equals(task.url);
    }

    public static synchronized Bitmap getMemStoredBitmap(String key) {
        return memoryCache.get(key);
    }

    public void clearMemoryCache() {
        memoryCache.clear();
    }

    public void cache(String key, Bitmap bmp) {
        memoryCache.put(key, bmp);
    }

    public static synchronized void putRelationMark(ImageView imageView, String mark) {
        imageViews.put(imageView, mark);
    }
}
