package tr.com.elrelix.tools.image;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.Serializable;

/**
 * Files of one cache folder, named by the hash code of their url.
 */
public class FileCache implements Serializable {

    private final File cacheDir;

    /**
     * Creates the folder, since loaders write into it without mkdirs.
     */
    public FileCache(Context context, String subFolder) {
        cacheDir = getDiskCacheDir(context, subFolder);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    /**
     * The external cache dir when storage is mounted, else the internal one, plus uniqueName. The
     * name may be a nested path ending in a file name, so nothing is created here.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        File root = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            root = context.getExternalCacheDir();
        }
        if (root == null) {
            root = context.getCacheDir();
        }
        return new File(root, uniqueName);
    }

    public File getFile(String url) {
        return new File(cacheDir, String.valueOf(url.hashCode()));
    }

    /**
     * Deletes the files of this folder.
     */
    public void clear() {
        File[] files = cacheDir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            f.delete();
        }
    }
}
