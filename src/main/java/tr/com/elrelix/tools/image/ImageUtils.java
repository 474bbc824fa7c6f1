/*
 * Three bitmap helpers: one scales an image so its longer side has a given length, one shrinks an
 * image and then box-blurs it, and one decodes the image behind a uri. The blur reads the scaled
 * bitmap into an int array of packed ARGB pixels and runs blur over the rows, then over the
 * columns of that same array, before writing it back. A separable pass in each direction gives the
 * same result as a square window of (2·radius+1)² pixels at far less cost. Alpha is blurred along
 * with the colour channels.
 */
package tr.com.elrelix.tools.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    /**
     * Scaled so that its longer side is size pixels, keeping the aspect ratio.
     */
    public static Bitmap createThumbnailImage(Bitmap bitmap, int size) {
        // The scale divides by the longer side, so that side lands exactly on size; for example
        // 400×200 with size 100 gives scale 0.25 and a 100×50 result. A size above the longer side
        // enlarges the image.
        float scale = (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Math.max(1, …) keeps a very thin side from rounding to 0; for example 1000×2 to size 100
        // gives round(0.2) = 0, raised to 1, and createScaledBitmap rejects a side of 0.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * Scaled by the factor, then box-blurred (all four channels) with the given radius.
     */
    public static Bitmap scaleWithAlphaBlur(Bitmap bitmap, float scale, int radius) {
        // Clamped to at least 1 pixel, for the same reason as in createThumbnailImage.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        // The copy is mutable, which setPixels needs. It is also ARGB_8888, so each int holds the
        // 8-bit channels that blur unpacks.
        Bitmap result = Bitmap.createScaledBitmap(bitmap, width, height, true).copy(Bitmap.Config.ARGB_8888, true);

        // The array is row-major with a stride of width, which is the layout blur assumes when it
        // indexes by l * width and by steps of width.
        int[] pixels = new int[width * height];
        result.getPixels(pixels, 0, width, 0, 0, width, height);
        // The vertical pass reads what the horizontal pass wrote, so the two passes together
        // average a square window around each pixel.
        blur(pixels, width, height, radius, true);
        blur(pixels, width, height, radius, false);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Decodes the image behind a content or file uri.
     */
    public static Bitmap readImageBitmapFromUri(Context context, Uri uri) throws IOException {
        InputStream is = context.getContentResolver().openInputStream(uri);
        try {
            // The finally block closes the stream even when decoding throws. BitmapFactory returns
            // null, not an exception, for data it cannot decode.
            return BitmapFactory.decodeStream(is);
        } finally {
            is.close();
        }
    }

    /**
     * One pass of a box blur along the rows (horizontal) or the columns; edges are repeated.
     */
    private static void blur(int[] pixels, int width, int height, int radius, boolean horizontal) {
        // One indexing scheme serves both directions. Horizontally there are height lines of width
        // pixels at offset l*width with step 1. Vertically there are width lines of height pixels
        // starting at l with step width.
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int step = horizontal ? 1 : width;
        // The divisor is always the full window size, even at the edges, because indexes outside
        // the line are clamped to the edge pixel, so every sum holds exactly window terms. Radius
        // 0 gives a window of 1 and leaves the pixels unchanged.
        int window = 2 * radius + 1;
        // The line is copied out first because the pixels are overwritten in place while the
        // sliding window still needs the original values ahead of and behind i.
        int[] line = new int[length];

        for (int l = 0; l < lines; l++) {
            int start = horizontal ? l * width : l;
            for (int i = 0; i < length; i++) {
                line[i] = pixels[start + i * step];
            }
            // The sums are kept in longs.
            long a = 0, r = 0, g = 0, b = 0;
            // Primes the window for i = 0. With radius 1, for example, it sums line[0] (for -1,
            // clamped), line[0] and line[1].
            for (int i = -radius; i <= radius; i++) {
                int p = line[Math.min(Math.max(i, 0), length - 1)];
                // The unsigned shift keeps alpha from sign-extending: an opaque pixel has its top
                // bit set.
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                // The average is written before the window slides. Integer division truncates, so
                // a sum of 767 over a window of 3 gives 255.
                pixels[start + i * step] = (int) (a / window) << 24 | (int) (r / window) << 16 | (int) (g / window) << 8 | (int) (b / window);
                // Sliding drops the pixel at i-radius and adds the pixel at i+radius+1, both
                // clamped. For example, with radius 1 and length 4, at i = 3 out is line[2] and in
                // is line[min(5, 3)] = line[3].
                int out = line[Math.max(i - radius, 0)];
                int in = line[Math.min(i + radius + 1, length - 1)];
                a += (in >>> 24) - (out >>> 24);
                r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }
}
