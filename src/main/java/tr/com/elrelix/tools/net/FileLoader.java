/*
 * Downloads files into a disk cache and hands each caller a FileInputStream through a
 * PreviewStreamObserver. DisplayFile records which URL each observer currently wants, then either
 * serves a path remembered in memoryCache right away or shows a placeholder and queues a
 * FileDownloaderTask. That task runs on the thread pool and uses getInputStream to read the cached
 * file or fetch it over HTTP. It then posts a PreviewApplier to the handler's thread. Before any
 * stream is delivered, the task and the applier compare the observer's current URL with the one
 * they loaded, so a result for an observer that has since moved to another URL is closed and
 * dropped.
 */
package tr.com.elrelix.tools.net;

import android.content.Context;
import android.os.Handler;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tr.com.elrelix.tools.helper.StreamUtils;
import tr.com.elrelix.tools.image.FileCache;
import tr.com.zalviro.R;

public class FileLoader {

	public static final String STORAGE_VIDEOS = "videos";
	public static final String STORAGE_DOCS = "docs";
	public static final String STORAGE_GIFS = "gifs";
	public static final String STORAGE_VCARDS = "vcards";
	public static final String STORAGE_IMAGES = "images";
	public static final String STORAGE_AUDIOS = "audios";
	public static final String STORAGE_FILES = "files";
	public static final String STORAGE_CHATEE_PROFILE_IMAGES = "chatee-profile-images";
	public static final String STORAGE_PREVIEW_AND_THUMBS = "preview-and-thumbs";

    /**
     * Maps a URL to the absolute path of its cached file. The map is a plain HashMap, so every
     * access is wrapped in synchronized (memoryCache), because pool threads write to it while
     * callers read it.
     */
    private HashMap<String, String> memoryCache = new HashMap<String, String>();
    private final FileCache fileCache;
    /**
     * Maps each observer to the URL it last asked for. Weak keys let an observer that is no longer
     * referenced drop out by itself; a missing entry counts as reused.
     */
    private Map<PreviewStreamObserver, String> previewStreamObservers = Collections.synchronizedMap(new WeakHashMap<PreviewStreamObserver, String>());
    /**
     * new Handler() binds to the Looper of the constructing thread, so FileLoader must be created
     * on a thread that has a Looper, and PreviewApplier runs there.
     */
    private Handler handler = new Handler();
    private ExecutorService executorService;
    public static final String URI_SCHEME_LOCAL_FILE = "file://";
    public static final String ORIGINAL_FILE_PATH = "_original";
    public static final String PREVIEW_FILE_PATH = ".preview";
    public static final String THUMBNAIL_FILE_PATH = "_thumb.png";
    final int stub_id = R.drawable.attach_file;
	private final Context context;

	public FileLoader(Context context) {
		this(context, STORAGE_GIFS);
	}

    public FileLoader(Context context, String subFolder) {
		this.context = context;
		this.fileCache = new FileCache(context, subFolder);
		// Each instance owns five worker threads, so at most five downloads run at once and
		// further tasks wait in the queue.
		this.executorService = Executors.newFixedThreadPool(5);
	}

    public void DisplayFile(String url, PreviewStreamObserver previewStreamObserver, int no_previewResId) {
        DisplayFile(url, previewStreamObserver, no_previewResId, false);
    }

	/**
	 * A null or blank URL unregisters the observer, so any in-flight task for it is discarded, and
	 * then shows the placeholder. On a memory hit the stream is delivered synchronously on the
	 * calling thread; otherwise the placeholder is shown now and replaced when the download
	 * finishes.
	 */
	public void DisplayFile(String url, PreviewStreamObserver previewStreamObserver, int no_previewResId, boolean willBeRounded) {
		if (url == null || url.trim().isEmpty()) {
			previewStreamObservers.remove(previewStreamObserver);
			setNoPreviewResource(previewStreamObserver, no_previewResId);
		} else {
			previewStreamObservers.put(previewStreamObserver, url);
			String filePath;
			synchronized (memoryCache) {
				filePath = memoryCache.get(url);
			}
			if (filePath != null) {
				previewStreamObserver.setFileInputStream(getFileInputStream(filePath));
			} else {
				queueFile(url, previewStreamObserver, willBeRounded);
				setNoPreviewResource(previewStreamObserver, no_previewResId);
			}
		}
	}

	private FileInputStream getFileInputStream(String filePath) {
		try {
			return new FileInputStream(filePath);
		} catch (FileNotFoundException e) {
            e.printStackTrace();
			return null;
		}
	}

	/**
	 * openRawResource returns an InputStream, and it is passed on only when it is a
	 * FileInputStream; for any other stream type the observer receives nothing.
	 */
	private void setNoPreviewResource(PreviewStreamObserver previewStreamObserver, int no_previewResId) {
		InputStream stream = this.context.getResources().openRawResource(no_previewResId);
        if (stream instanceof FileInputStream) {
			previewStreamObserver.setFileInputStream((FileInputStream) stream);
        }
	}

    public String getMemStoredFilePath(String url) {
        synchronized (memoryCache) {
            return memoryCache.get(url);
        }
    }

	private void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void queueFile(String url, PreviewStreamObserver previewStreamObserver) {
		FileToLoad loadFile = new FileToLoad(url, previewStreamObserver);
		executorService.submit(new FileDownloaderTask(loadFile));
	}

    private void queueFile(String url, PreviewStreamObserver previewStreamObserver, boolean willBeRounded) {
        FileToLoad loadFile = new FileToLoad(url, previewStreamObserver, willBeRounded);
        executorService.submit(new FileDownloaderTask(loadFile));
    }

	/**
	 * Returns the cached file if it can be opened. Otherwise it streams the URL into that cache
	 * file and reopens it. Failures return null, except a FileNotFoundException, which is
	 * rethrown.
	 */
	private FileInputStream getInputStream(FileToLoad fileToLoad) throws FileNotFoundException {
		File f = fileCache.getFile(fileToLoad.url);
		
		// A missing cache file makes getFileInputStream print a stack trace and return null, which
		// is the normal path to a download.
		FileInputStream fileInputStream = getFileInputStream(f.getAbsolutePath());
		if (fileInputStream != null) {
			return fileInputStream;			
		}

		HttpURLConnection conn = null;
		InputStream is = null;
		OutputStream os = null;
		try {
			URL url = new URL(fileToLoad.url);
			conn = (HttpURLConnection) url.openConnection();
			// Connect and read timeouts are 30 000 ms each.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			is = conn.getInputStream();
			os = new FileOutputStream(f);
			new StreamUtils().writeToOutputStream(is, os);
			// Setting os to null marks the file as fully written, so the catch below does not
			// delete it if reopening fails.
			os.close();
			os = null;
			return new FileInputStream(f);
		} catch (Throwable e) {
			e.printStackTrace();
			// os is still set only when writing failed partway, so the partial file is deleted
			// rather than served from the cache later.
			if (os != null) {
				closeQuietly(os);
				f.delete();
			}
			// The FileNotFoundException propagates to FileDownloaderTask, whose catch swallows it,
			// so the observer keeps the placeholder and gets no null.
			if (e instanceof FileNotFoundException) {
				throw (FileNotFoundException) e;
			} else if (e instanceof OutOfMemoryError) {
				// On OutOfMemoryError, all remembered paths are dropped; the files on disk remain.
				synchronized (memoryCache) {
					memoryCache.clear();
				}
			}
			return null;
		} finally {
			closeQuietly(is);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	
	/**
	 * Returns true when the observer is no longer registered or now wants a different URL. For
	 * example, if an observer asks for A and then B, the task for A sees tag B and is abandoned.
	 */
	boolean previewStreamObserverReused(FileToLoad fileToLoad) {
		String tag = previewStreamObservers.get(fileToLoad.previewStreamObserver);
		if (tag == null || !tag.equals(fileToLoad.url)) {
			return true;
		} else {
			return false;			
		}
	}
	
	public void clearCache() {
		synchronized (memoryCache) {
			memoryCache.clear();
		}
		fileCache.clear();
	}

	private class FileToLoad {

		public String url;
		public PreviewStreamObserver previewStreamObserver;
        public boolean willBeRounded;

		public FileToLoad(String url, PreviewStreamObserver previewStreamObserver) {
            this(url, previewStreamObserver, false);
		}

        public FileToLoad(String url, PreviewStreamObserver previewStreamObserver, boolean willBeRounded) {
            this.url = url;
            this.previewStreamObserver = previewStreamObserver;
            this.willBeRounded = willBeRounded;
        }
	}
	
	/**
	 * Runs on the handler's thread. It rechecks reuse there because DisplayFile may have
	 * retargeted the observer after the post, and it delivers fis, or null when the download
	 * failed.
	 */
	class PreviewApplier implements Runnable {
		FileInputStream fis;
		FileToLoad fileToLoad;
		
		public PreviewApplier(FileInputStream fis, FileToLoad fileToLoad) {
			this.fis = fis;
			this.fileToLoad = fileToLoad;
		}

		@Override
		public void run() {
			if (previewStreamObserverReused(fileToLoad)) {
				closeQuietly(fis);
				return;
			}
			if (fis != null) {
				fileToLoad.previewStreamObserver.setFileInputStream(fis);
			} else {
				fileToLoad.previewStreamObserver.setFileInputStream(null);
			}
		}
	}

	/**
	 * Checks reuse first to skip work for an observer that already moved on. After loading, it
	 * checks again before posting and closes the stream if the observer changed meanwhile.
	 */
	class FileDownloaderTask implements Runnable {
		FileToLoad fileToLoad;

		FileDownloaderTask(FileToLoad fileToLoad) {
			this.fileToLoad = fileToLoad;
		}

		@Override
		public void run() {
			try {
    			if (previewStreamObserverReused(fileToLoad)) 
    				return;
    			FileInputStream fis = getInputStream(fileToLoad);
				// URLs containing "?random=" are not remembered, so every DisplayFile for them
				// queues a new task.
				if (fis != null && !fileToLoad.url.contains("?random=")) {
					synchronized (memoryCache) {
						memoryCache.put(fileToLoad.url, fileCache.getFile(fileToLoad.url).getAbsolutePath());
					}
				}
    			if (previewStreamObserverReused(fileToLoad)) {
    				closeQuietly(fis);
    				return;
    			}
	    		PreviewApplier previewApplier = new PreviewApplier(fis, fileToLoad);
	    		// Delivery is posted rather than called directly so the observer is touched only
	    		// on the handler's thread.
	    		handler.post(previewApplier);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

}
