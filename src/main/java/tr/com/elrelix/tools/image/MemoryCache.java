package tr.com.elrelix.tools.image;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmaps by url, shared by all loaders. Null values are kept (a known miss). When the bitmaps
 * pass an eighth of the heap, the least recently used ones are dropped.
 */
public class MemoryCache {

    private final Map<String, Bitmap> cache = new LinkedHashMap<String, Bitmap>(16, 0.75f, true);
    private final long limit = Runtime.getRuntime().maxMemory() / 8;
    private long size = 0;

    public synchronized Bitmap get(String id) {
        return cache.get(id);
    }

    public synchronized void put(String id, Bitmap bitmap) {
        size += sizeOf(bitmap) - sizeOf(cache.put(id, bitmap));
        Iterator<Map.Entry<String, Bitmap>> iterator = cache.entrySet().iterator();
        while (size > limit && iterator.hasNext()) {
            size -= sizeOf(iterator.next().getValue());
            iterator.remove();
        }
    }

    public synchronized void clear() {
        cache.clear();
        size = 0;
    }

    private static long sizeOf(Bitmap bitmap) {
        return bitmap == null ? 0 : (long) bitmap.getRowBytes() * bitmap.getHeight();
    }
}
