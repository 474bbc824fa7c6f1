/*
 * Downloads a conversation attachment into a disk cache folder chosen by its MIME type, resuming a
 * partial file with an HTTP Range request. For images, map links and videos it then writes preview
 * files. Progress is pushed into the RelationConversation, the app's data store and the open
 * conversation screen. On a failure other than an interruption, the row is marked failed and the
 * thread waits up to 5 s; continueDownload() makes the loop run another pass. Otherwise the task
 * ends through finishDownloaderTask() or onSuccess(), and reset() removes it from the download
 * pool by conversation id.
 */
package tr.com.elrelix.etkinlik.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.concurrent.ExecutorService;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.etkinlik.RelationConversationActivity;
import tr.com.elrelix.etkinlik.model.RelationConversation;
import tr.com.elrelix.tools.image.FileCache;
import tr.com.elrelix.tools.image.ImageUtils;
import tr.com.elrelix.tools.image.loader.PhotoLoaderFactory;

public class DoDownloadFileRequestHandler implements Runnable {

	/**
	 * Both URIs are set during run() and are stored on the conversation only in onSuccess();
	 * previewUri stays null unless a preview file was written.
	 */
	private String fileUri, previewUri;

	private RelationConversation conv;

	private boolean isCanceled = false;
	/**
	 * Written by continueDownload() from another thread and cleared at the start of each pass;
	 * when true, the finally block skips completion and the loop runs again.
	 */
	private boolean isTurnedBack = false;
	private final ExecutorService executorService;
	/**
	 * Body length of the current response, or -1 when the server gives none;
	 * applyFileDownloadProgress() reads it.
	 */
	private int totalLength;

	private AlchemyApplication alchemy;

	public DoDownloadFileRequestHandler(RelationConversation rc, AlchemyApplication alc, ExecutorService es) {

		this.conv = rc;
		this.alchemy = alc;
		this.executorService = es;
		// The task is queued only after all fields are assigned, so run() never sees them unset.
		executorService.execute(this);
	}

	@Override
	public void run() {

		while (isCanceled == false) {

			HttpURLConnection connection = null;

			InputStream in = null;

			isTurnedBack = false;

			String uri = conv.getFilePath();
			String contentType = conv.getFileMimeType();

			String storageFolder = alchemy.determineStorageForMimeType(contentType);
			if (storageFolder == null) {
				isCanceled = true;
				return;
			}
			String extension = "";
			// Only the "files" and "gifs" folders get an extension taken from the URL, e.g.
			// ".../doc.pdf" is stored as "<hash>.pdf"; every other folder uses the bare hash.
			if (storageFolder.equals("files") || storageFolder.equals("gifs")) {
				extension = "." + MimeTypeMap.getFileExtensionFromUrl(uri);
			}

			File folder = FileCache.getDiskCacheDir(alchemy, storageFolder);
			int startFrom = 0;
			boolean isFileWritten = false;
			// Naming the file by uri.hashCode() maps the same URL to the same file on each pass,
			// which is what makes the Range resume possible.
			File firstUri = new File(folder + File.separator + uri.hashCode() + extension);
			fileUri = firstUri.getAbsolutePath();

			try {

				if (conv == null || conv.getId() == null) {
					throw new IOException();
				}

				if (alchemy.getExistsNetworkConn()) {

					URL url = new URL(uri);
					// the session cookie goes only to the app's own hosts
					boolean ownHost = alchemy.isOwnHost(uri);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					if (ownHost)
						connection.setRequestProperty("Cookie", alchemy.getCookie());

					// Resume a partially downloaded file
					if (firstUri.exists()) {
						// E.g. 40000 bytes already on disk gives "Range: bytes=40000-".
						startFrom = (int) firstUri.length();
						connection.setRequestProperty("Range", "bytes=" + startFrom + "-");
					} else {
						connection.setRequestProperty("Range", "bytes=0-");
					}
					int responseCode = connection.getResponseCode();
					// A server that ignores Range sends the whole file: write it from the start
					if (responseCode != HttpURLConnection.HTTP_PARTIAL) {
						startFrom = 0;
					}
					// On a non-2xx response, a fresh connection asks for the whole file and
					// writing starts again from zero.
					if (responseCode / 100 != 2) {
						connection.disconnect();
						connection = (HttpURLConnection) url.openConnection();
						connection.setRequestMethod("GET");
						if (ownHost)
							connection.setRequestProperty("Cookie", alchemy.getCookie());
						connection.setRequestProperty("Range", "bytes=0-");
						connection.connect();
						startFrom = 0;
					}

					if (!contentType.equals("application/vnd.alchemy.link.map")) {
						conv.setIsCanceled(false);
						// Set before any bytes arrive; map links skip this update.
						conv.setProgress(-2);
						publishProgress();
					}

					if (folder.exists() == false) {
						folder.mkdirs();
					}

					in = connection.getInputStream();

					totalLength = connection.getContentLength();

					FileOutputStream fos = null;
					// -1: no length given (e.g. chunked); the body is still written
					if (totalLength != 0) {

						// Starting from zero truncates the file; otherwise new bytes are appended
						// to the existing part.
						if (startFrom == 0) {
							fos = new FileOutputStream(firstUri);
						} else {
							fos = new FileOutputStream(firstUri, true);
						}

						byte[] buffer = new byte[8 * 1024];

						int offset;
						while ((offset = in.read(buffer)) > 0) {
							fos.write(buffer, 0, offset);
							startFrom += offset;
							// Progress is published after every chunk of up to 8 KB; startFrom
							// counts the bytes already on disk too.
							applyFileDownloadProgress(startFrom);

						}

						fos.flush();
						fos.close();
						// Once this is set, a later failure such as a preview write still ends
						// through the success path.
						isFileWritten = true;

						if (contentType.startsWith("image/")) {

							Bitmap viewImage = BitmapFactory.decodeStream(new FileInputStream(firstUri));

							Bitmap thumbImage = ImageUtils.createThumbnailImage(viewImage, 32);

							// Both previews are compressed as JPEG by writePreviewFileToDisk();
							// previewUri ends up pointing at the ".preview" file because that call
							// runs last.
							writePreviewFileToDisk(uri, thumbImage, 15, "_thumb.png", "preview-and-thumbs");

							writePreviewFileToDisk(uri, viewImage, 70, ".preview", "preview-and-thumbs");

							PhotoLoaderFactory.getInstance().cache(uri, viewImage);

						} else if (contentType.equals("application/vnd.alchemy.link.map")) {

							Bitmap viewImage = BitmapFactory.decodeStream(new FileInputStream(firstUri));

							Bitmap thumbImage = ImageUtils.createThumbnailImage(viewImage, 32);

							writePreviewFileToDisk(uri, thumbImage, 15, "_thumb.png", "preview-and-thumbs");
							writePreviewFileToDisk(uri, viewImage, 70, ".preview", "preview-and-thumbs");

							PhotoLoaderFactory.getInstance().cache(uri, viewImage);

						} else if (contentType.startsWith("video/")) {

							File mediaFolder = FileCache
									.getDiskCacheDir(alchemy, "videos" + File.separatorChar + uri.hashCode());
							String pathToFile = mediaFolder.getAbsolutePath();

							MediaMetadataRetriever mmr = new MediaMetadataRetriever();
							mmr.setDataSource(pathToFile);
							// The time is in microseconds, so this takes the frame at 0.1 s; only
							// the full frame goes to disk, and the 340 thumbnail is kept in
							// memory.
							Bitmap viewImage = mmr.getFrameAtTime(100000);

							if (viewImage != null) {

								Bitmap imv = ImageUtils.createThumbnailImage(viewImage, 340);

								writePreviewFileToDisk(uri, viewImage, 70, ".preview", "preview-and-thumbs");

								PhotoLoaderFactory.getInstance().cache(uri, imv);
							}

						}

					}

				} else {
					throw new SocketException();
				}

			} catch (Exception e) {

				// Interruptions, and socket timeouts (SocketTimeoutException extends
				// InterruptedIOException), end the task without a retry.
				if (e instanceof InterruptedIOException) {

					finishDownloaderTask();

				} else {
					try {

						setProgressIndeterminate(conv);

						// Wait for a retry; continueDownload() wakes this up early
						synchronized (this) {
							// Returns after 5 s or as soon as continueDownload() calls notify().
							wait(5000);
						}
					} catch (InterruptedException e1) {
						finishDownloaderTask();
					}

					// Not resumed by continueDownload(): a transfer that did not finish is a failure
					if (!alchemy.getExistsNetworkConn() || (!isTurnedBack && !isFileWritten)) {
						// Skipped when the task already finished, so the row is not marked
						// canceled twice.
						if (!isCanceled) {
							finishDownloaderTask();
						}
					}
				}

			} finally {

				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						finishDownloaderTask();
					}
				}
				// A pass that was turned back keeps its connection open and does not report
				// completion; the loop then requests the file again from the current file length.
				if (!isTurnedBack) {
					if (connection != null) {
						connection.disconnect();
					}
					// A task that reaches here uncanceled counts as downloaded, including a
					// zero-length body that wrote nothing.
					if (!isCanceled) {
						onSuccess();
					}
					reset();
				}
			}
			if (!isTurnedBack) {
				break;
			}
		}
	}

	/**
	 * If this is called mid-transfer rather than during the wait, the finally block still skips
	 * completion and the download is repeated with a Range request.
	 */
	public void continueDownload() {
		isTurnedBack = true;
		synchronized (this) {
			notify();
		}
	}

	/**
	 * Setting isCanceled stops the loop and keeps the finally block from calling onSuccess().
	 */
	private void finishDownloaderTask() {
		this.isCanceled = true;
		conv.setTypeUploadError(TypeUploadError.None.getTypeIndexValue());
		conv.setIsAvailable(true);
		conv.setIsCanceled(true);
		conv.setIsDownloaded(false);

		publishProgress();
		alchemy.updateMessageAfterDownload(conv);
		reset();
	}

	private void setProgressIndeterminate(RelationConversation conv) {
		conv.setTypeUploadError(TypeUploadError.PROGRESS_FAIL.getTypeIndexValue());
		conv.setIsAvailable(false);
		conv.setIsCanceled(false);
		conv.setIsDownloaded(false);

		publishProgress();
		alchemy.updateMessageAfterDownload(conv);
	}

	private void applyFileDownloadProgress(int totalSize) {

		// E.g. 4096 of 8192 bytes gives 50; the long product avoids int overflow once totalSize
		// passes about 21 MB.
		int progress = this.totalLength > 0 ? (int) (((long) totalSize * 100) / this.totalLength)
				: RelationConversation.PROGRESS_INDETERMINITE;
		this.conv.setProgress(progress);
		this.conv.setProgressInBytes(totalSize);

		this.alchemy.getTellMeRelationConversationData().updateProgressBytes(conv.getAutoIncrementId(), totalSize,
				progress);

		publishProgress();
	}

	protected void onSuccess() {
		this.conv.setProgress(100);
		this.conv.setTypeUploadError(TypeUploadError.None.getTypeIndexValue());
		this.conv.setIsDownloaded(true);
		this.conv.setIsCanceled(false);
		this.conv.setIsAvailable(true);
		this.conv.setPreviewUri(previewUri);
		this.conv.setFileUri(fileUri);
		alchemy.updateMessageAfterDownload(conv);
		publishProgress();
	}

	private void publishProgress() {

		if (conv == null) {
			reset();
		} else {

			// The row is redrawn only when the foreground activity is a
			// RelationConversationActivity showing this conversation's chat session.
			if (alchemy.getActivityStarted() != null &&
					alchemy.getActivityStarted() instanceof RelationConversationActivity &&
					alchemy.getChatSessionId().equals(conv.getChatSessionId())) {

				((RelationConversationActivity) alchemy.getActivityStarted()).updateRow(conv);
			}
		}

	}

	protected void reset() {
		alchemy.getDownloadExecutionPool().removeDownloadExecutionFromHashMap(conv.getId());
	}

	/**
	 * Writes the bitmap as a JPEG into the given cache folder and keeps its file URI as the preview URI.
	 */
	private void writePreviewFileToDisk(String key, Bitmap imv, int quality, String extension, String folder)
			throws IOException {

		File mediaFolder = FileCache.getDiskCacheDir(alchemy, folder);
		if (!mediaFolder.exists()) {
			if (!mediaFolder.mkdirs()) {
				// A folder that cannot be created fails the preview step.
				throw new IOException("");
			}
		}

		File previewFile = new File(
				mediaFolder.getAbsolutePath() + File.separatorChar + key.hashCode() + extension);

		FileOutputStream fosUri = new FileOutputStream(previewFile);

		imv.compress(Bitmap.CompressFormat.JPEG, quality, fosUri);

		fosUri.flush();
		fosUri.close();
		// Each call overwrites previewUri, so the last preview written wins.
		this.previewUri = "file://" + previewFile.getAbsolutePath();
	}

	public void stopDownloadExecution() {
		// Shuts down the whole executor passed to the constructor, interrupting its running tasks,
		// not just this download.
		executorService.shutdownNow();
	}

}
