/*
 * Loads a chat image by always fetching its full-size URL, sending a conditional request when a
 * cached copy exists. A 2xx reply replaces the disk file, caches the bitmap in memory and writes a
 * 64x64 JPEG thumbnail to disk and memory under the matching .thumb.jpeg URL. A 4xx reply caches
 * null for the task URL, deletes both disk files and returns null; any other status returns the
 * bitmap decoded from disk. Without a connection only the disk copy is used.
 */
package tr.com.elrelix.tools.image.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import tr.com.elrelix.tools.helper.StreamUtils;
import tr.com.elrelix.tools.image.FileCache;
import tr.com.elrelix.tools.image.ImageConverter;

public class PhotoLoaderForChatee extends PhotoLoader {

    private static final String TAG = "PhotoLoaderForChatee";

    /**
     * HTTP dates need English day and month names; the constructor sets the zone to GMT.
     */
    private SimpleDateFormat sdfHttpTimestamp = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);

    PhotoLoaderForChatee(Context context, ImageLoaderContract pLoader, PhotoLoaderFactory PhotoLoaderFactory, PhotoLoaderTask task) {
        super(context, pLoader, PhotoLoaderFactory, task);
        sdfHttpTimestamp.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    @Override
    protected String getLoggerTag() {
        return TAG;
    }

    protected Bitmap getBitmap(PhotoLoaderTask task) {

        // A thumbnail request such as x.thumb.jpeg is served from x.jpeg; the thumbnail is rebuilt
        // from it below.
        String remoteImgUrl = task.url.replace(".thumb.jpeg", ".jpeg");

        File f = imageLoader.getCachedBitmapFile(remoteImgUrl);
        Bitmap b = null;
        if(f.exists()) {
            b = decodeFile(f);
        }

        // If there is no network connection, return the cached bitmap immediately
        if(!alchemy.getExistsNetworkConn()) {
            // b is null when nothing is cached or the file does not decode.
            return b;
        }

        // from web
        HttpURLConnection conn = null;
        try {

            URL imageUrl = new URL(remoteImgUrl);
            Log.d(getLoggerTag(), "Photo To Load for Chatee - URL: "+remoteImgUrl);

            conn = (HttpURLConnection) imageUrl.openConnection();
            conn.setRequestProperty("Cookie", alchemy.getCookie());
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);

            // Ask only for a copy newer than the cached file
            if(f.exists()) {
                long lastModified = f.lastModified();
                conn.addRequestProperty("If-Modified-Since", sdfHttpTimestamp.format(new Date(lastModified)));
            }

            // getResponseCode sends the request, so the headers above must be set before this
            // line.
            Log.d(getLoggerTag(), "If-Modified-Since Response Code: "+remoteImgUrl+" | "+conn.getResponseCode());

            // Example: 304 Not Modified gives 3 here, and 3 is not 4 either, so neither branch
            // runs and the disk bitmap is returned unrounded.
            if(conn.getResponseCode()/100 == 2) {

                InputStream is = conn.getInputStream();
                try {
                    OutputStream os = new FileOutputStream(f);
                    try {
                        new StreamUtils().writeToOutputStream(is, os);
                    } finally {
                        os.close();
                    }
                } finally {
                    is.close();
                }
                b = decodeFile(f);

                photoLoaderFactory.cache(remoteImgUrl, b);

                // Also, create a thumb copy of this!
                File cacheDirectory = FileCache.getDiskCacheDir(alchemy, imageLoader.getStoragePath());
                if(!cacheDirectory.exists()) {
                    cacheDirectory.mkdirs();
                }
                if(cacheDirectory.exists() && b != null) {
                    Bitmap thumbB = ThumbnailUtils.extractThumbnail(b, 64, 64);
                    // Example: .../a.jpeg becomes .../a.thumb.jpeg, and the file is named by that
                    // string's hashCode in decimal.
                    String thumbImgUrl = remoteImgUrl.substring(0, remoteImgUrl.length()-".jpeg".length())+".thumb.jpeg";
                    String fileName = ""+thumbImgUrl.hashCode();
                    FileOutputStream out = new FileOutputStream(cacheDirectory.getAbsolutePath()+ File.separatorChar+fileName);
                    try {
                        thumbB.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                    } finally {
                        out.close();
                    }
                    photoLoaderFactory.cache(thumbImgUrl, thumbB);
                }

                // if requested, round the corners
                if(b != null && task.willBeRounded) {
                    b = (new ImageConverter()).getRoundedCornerBitmap(b, task.imageView.getMeasuredWidth());
                }

            } else if(conn.getResponseCode()/100 == 4) { // the file is no longer available

                // task.url is used here, so a thumbnail request caches null under the thumbnail
                // URL.
                photoLoaderFactory.cache(task.url, null);

                File cacheDirectory = FileCache.getDiskCacheDir(alchemy, imageLoader.getStoragePath());
                if(cacheDirectory.exists()) {

                    String thumbImgUrl = remoteImgUrl.substring(0, remoteImgUrl.length()-".jpeg".length())+".thumb.jpeg";
                    String thumbFileName = ""+thumbImgUrl.hashCode();
                    // The main file is named by the hashCode of the full-size URL, in the same way
                    // as the thumbnail.
                    String mainFileName = ""+remoteImgUrl.hashCode();

                    File thumbFile = new File(cacheDirectory.getAbsolutePath()+ File.separatorChar+thumbFileName);
                    thumbFile.delete();

                    File mainFile = new File(cacheDirectory.getAbsolutePath()+ File.separatorChar+mainFileName);
                    mainFile.delete();
                }

                b = null;
            }

            return b;

        } catch (Throwable t) {
            t.printStackTrace();
            // An OutOfMemoryError empties the memory cache; any failure returns null, even when a
            // disk copy was decoded above.
            if(t instanceof OutOfMemoryError) {
                photoLoaderFactory.clearMemoryCache();
            }
            return null;
        } finally {
            if(conn != null) {
                conn.disconnect();
            }
        }
    }
}
