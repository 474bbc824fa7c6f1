/*
 * Runnable that puts a loaded bitmap into the task's ImageView on whatever thread runs it, or the
 * task's no-image resource when the bitmap is null, and then invalidates the view.
 */
package tr.com.elrelix.tools.image;

import android.graphics.Bitmap;

import tr.com.elrelix.tools.image.loader.PhotoLoaderTask;

public class BitmapDisplayer implements Runnable {
    private Bitmap bitmap;
    private PhotoLoaderTask photoLoaderTask;

    public BitmapDisplayer(Bitmap bitmap, PhotoLoaderTask task) {
        this.bitmap = bitmap;
        this.photoLoaderTask = task;
    }

    public void run() {
        // Nothing changes when the factory's imageViewReused check is true for this task.
        if (photoLoaderTask.getPhotoLoader().getPhotoLoaderFactory().imageViewReused(photoLoaderTask))
            return;
        if (bitmap != null)
            photoLoaderTask.imageView.setImageBitmap(bitmap);
        else
            photoLoaderTask.imageView.setImageResource(photoLoaderTask.getNoImageResourceId());
        photoLoaderTask.imageView.invalidate();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public PhotoLoaderTask getPhotoLoaderTask() {
        return this.photoLoaderTask;
    }
}
