/*
 * Carries one load request: the URL, the target ImageView, a fallback resource id and whether to
 * round corners. The factory attaches the loader that serves it through the package-private
 * setter.
 */
package tr.com.elrelix.tools.image.loader;

import android.content.Context;
import android.widget.ImageView;

public class PhotoLoaderTask {

    public String url;
    public ImageView imageView;

    private int noImageResourceId;
    public boolean willBeRounded = false;

    private PhotoLoader photoLoader;

    private Context context;

    public PhotoLoaderTask(Context context, String url, ImageView iv, int noImageId) {
        this(context, url, iv, noImageId, false);
    }

    public PhotoLoaderTask(Context context, String url, ImageView iv, int noImageId, boolean isRoundCorners) {

        this.context = context;
        this.url = url;
        this.imageView = iv;
        this.noImageResourceId = noImageId;

        // The fields are set before the check, and noImageId is not checked; a null context, url
        // or imageView throws RuntimeException.
        if(this.context == null || this.url == null || this.imageView == null) {
            throw new RuntimeException("Parameters can NOT be null! (context, url, imageView)");
        }

        willBeRounded = isRoundCorners;
    }

    public PhotoLoader getPhotoLoader() {
        return photoLoader;
    }

    void setPhotoLoader(PhotoLoader photoLoader) {
        this.photoLoader = photoLoader;
    }

    public int getNoImageResourceId() {
        return noImageResourceId;
    }

    public Context getContext() {
        return this.context;
    }
}
