/*
 * Collects attachments (images, GIFs, videos, audio, contacts as vCards and other files) into a
 * list of Asset maps, copies most of them into the on-device disk cache with preview images, shows
 * them in a ListView and, when done, sends every asset as a message to every receiver chat
 * session. The list is the same object stored in the application object, so it outlives recreation
 * of the screen. The request code that opened the screen decides which picker or recorder opens
 * first. Picked URIs come back through onActivityResult and are turned into assets by
 * doFileRelatedArrangement, in a background task for the file picker and share flow.
 * onClickUploaderComplete starts DoSendAllMessagesHandler, which sends the messages and updates
 * each chat session.
 */
package tr.com.elrelix.etkinlik.disk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import it.sauronsoftware.ftp4j.FTPClient;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.dal.chatsession.ChatSessionExtended;
import tr.com.elrelix.etkinlik.ChatGroupsAndChatsShareActivity;
import tr.com.elrelix.etkinlik.RelationConversationActivity;
import tr.com.elrelix.etkinlik.camera.VideoEditor;
import tr.com.elrelix.etkinlik.camera.VideoRecorderActivity;
import tr.com.elrelix.etkinlik.helper.TypeNotificationStatus;
import tr.com.elrelix.etkinlik.model.Message;
import tr.com.elrelix.etkinlik.model.RelationConversation;
import tr.com.elrelix.tools.BaseRequestAsyncTask;
import tr.com.elrelix.tools.TellMeStringUtils;
import tr.com.elrelix.tools.image.FileCache;
import tr.com.elrelix.tools.image.ImageLoaderForPreview;
import tr.com.zalviro.R;

public class UploaderActivity extends AlchemyBaseActivity {

    public static final String WHATSAPP_APP_NAME = "whatsapp";

    /**
     * Each code is the absolute value of the hash of "UploaderActivity." plus the constant's name,
     * so the value stays the same for a given name.
     */
    public static final int REQUEST_CODE_CAPTURE_PHOTO = Math.abs((UploaderActivity.class.getSimpleName() + ".REQUEST_CODE_CAPTURE_PHOTO").hashCode());
    public static final int REQUEST_CODE_CAPTURE_VIDEO = Math.abs((UploaderActivity.class.getSimpleName() + ".REQUEST_CODE_CAPTURE_VIDEO").hashCode());
    public static final int REQUEST_CODE_SEND_AUDIO = Math.abs((UploaderActivity.class.getSimpleName() + ".REQUEST_CODE_SEND_AUDIO").hashCode());
    public static final int REQUEST_CODE_CHOOSE_FILE = Math.abs((UploaderActivity.class.getSimpleName() + ".REQUEST_CODE_CHOOSE_FILE").hashCode());

    public static final int REQUEST_CODE_SET_MESSAGE_TEXT = Math.abs((UploaderActivity.class.getSimpleName() + ".REQUEST_CODE_SET_MESSAGE_TEXT").hashCode());
    /**
     * This one is the plain hash of its string, with no Math.abs, so its sign is whatever the hash
     * gives.
     */
    public static final int REQUEST_CODE_CHOOSE_VCF = "REQUEST_CODE_PICK_CONTACT".hashCode();

    /**
     * The assets shown and later sent. onCreate stores this exact instance in the application
     * object (setListFiles or setAssetListSharedFiles), which is how it comes back after the
     * activity is recreated.
     */
    private List<Asset> listFiles;
    private SimpleAdapter adapter;

    /**
     * keys and fields are parallel arrays: the Asset value under keys[i] is bound to the view with
     * id fields[i]. "name" goes to the thumbnail image and "fileMimeType" goes to the play icon,
     * both handled in VIEW_BINDER.
     */
    private static final String[] keys = new String[]{"originalFileName", "name", "messageText", "fileMimeType", "duration"};
    private static final int[] fields = new int[]{R.id.list_item_upload_name, R.id.list_item_upload_thumb, R.id.list_item_upload_text, R.id.list_item_upload_media_play, R.id.list_item_duration};

    /**
     * Holds the most recent preparation task so that prepareFiles can cancel it before starting a
     * new one.
     */
    private AsyncTask asyncTaskPrepareFiles;

    private FTPClient ftpClient;
    private ListView listViewFiles;
    /**
     * Scratch value filled with "mm:ss" by doFileRelatedArrangement and recordedAudio.
     * doFileRelatedArrangement resets it to "" for each file, so non-media assets store an empty
     * duration.
     */
    private String duration;

    /**
     * The asset built by recordedAudio.
     */
    private Asset currentAsset;
    /**
     * The row last tapped, set by onItemClick before the preview screen opens.
     */
    private Asset selectedAsset;
    /**
     * The URI currently being converted. prepareFiles also writes it from its background thread.
     */
    private Uri selectedFile;
    private boolean isFilesTransferred;
    /**
     * True when the share screen opened this screen with either of its share request codes.
     */
    private boolean isSharingMode;

    private ImageLoaderForPreview imageLoader;

    private List<RelationConversation> listConversation = new ArrayList<>();

    /**
     * Filled only in sharing mode. When it is null or empty, onClickUploaderComplete just returns
     * OK without sending.
     */
    private List<ChatSessionExtended> listReceiverChatSessions;
    /**
     * Non-null while a send is running. Its reset() sets it back to null.
     */
    private DoSendAllMessagesHandler doSendAllMessagesHandler;


    /**
     * Picks the list: sharing mode uses the shared asset list and other modes use the ordinary
     * list. On first creation a new empty list is created and stored in the application object. On
     * recreation the stored list is reused. Each start action runs only when savedInstanceState is
     * null, so rotating the screen does not reopen a picker or recorder.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isSharingMode = (getRequestCode() == ChatGroupsAndChatsShareActivity.REQUEST_CODE_SHARE_SINGLE_FILES || getRequestCode() == ChatGroupsAndChatsShareActivity.REQUEST_CODE_SHARE_MULTIPLE_FILES);

        if (isSharingMode) {
            if (savedInstanceState != null) {
                listFiles = alchemy.getAssetListSharedFiles();
            } else {
                listFiles = new ArrayList<>();
                alchemy.setAssetListSharedFiles(listFiles);
            }
        }

        if (!isSharingMode && savedInstanceState == null) {
            listFiles = new ArrayList<Asset>();
            alchemy.setListFiles(listFiles);
        }

        // On recreation outside sharing mode, listFiles is still null here, so the list kept by
        // the application object is taken back.
        if (!isSharingMode && listFiles == null) {
            if (savedInstanceState != null) {
                listFiles = alchemy.getListFiles();
            } else {
                listFiles = new ArrayList<Asset>();
                alchemy.setListFiles(listFiles);
            }
        }

        setContentView(R.layout.uploader_screen);

        imageLoader = new ImageLoaderForPreview(this, "preview-and-thumbs");

        listViewFiles = (ListView) findViewById(R.id.listViewUploader);
        listViewFiles.setEmptyView(findViewById(R.id.textViewUploaderEmptyView));

        // Each row view is tagged with its position. onClickRemoveFile reads this tag from the row
        // to know which asset to remove.
        adapter = new SimpleAdapter(this, listFiles, R.layout.list_item_upload, keys, fields) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                view.setTag(position);
                return view;
            }
        };
        // The binder replaces SimpleAdapter's default binding for the thumbnail, the message text,
        // the play icon and the duration views.
        adapter.setViewBinder(VIEW_BINDER);
        listViewFiles.setAdapter(adapter);
        listViewFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UploaderActivity.this.onItemClick(position, id);
            }
        });

        // Returning true consumes the long press, so the normal click handler does not also fire.
        listViewFiles.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                UploaderActivity.this.onItemLongClick(position, id);
                return true;
            }
        });

        if (isSharingMode) {
            listReceiverChatSessions = alchemy.getListReceiverChatSessions();
            if (savedInstanceState == null) {
                // With no intent, prepareFiles takes the shared URIs held by the application
                // object.
                startPrepareFiles(null, null);
            }
            isFilesTransferred = false;
            ((LinearLayout) findViewById(R.id.linearLayoutShareReceiverNames)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.textViewShareReceiverNames)).setText(getReceiverNames(listReceiverChatSessions));
        }

        // Whether the screen was opened for a photo or a video, the launched screen reports back
        // under REQUEST_CODE_CAPTURE_VIDEO, so its result is handled by that branch of
        // onActivityResult.
        if (getRequestCode() == REQUEST_CODE_CAPTURE_PHOTO) {
            if (savedInstanceState == null) {
                startActivityForResult(new Intent(this, VideoRecorderActivity.class), REQUEST_CODE_CAPTURE_VIDEO);
            }

        } else if (getRequestCode() == REQUEST_CODE_CAPTURE_VIDEO) {
            if (savedInstanceState == null) {
                startActivityForResult(new Intent(this, VideoEditor.class), REQUEST_CODE_CAPTURE_VIDEO);
            }

        } else if (getRequestCode() == REQUEST_CODE_CHOOSE_FILE) {
            if (savedInstanceState == null) {
                selectFile();
            }

        } else if (getRequestCode() == REQUEST_CODE_CHOOSE_VCF) {
            if (savedInstanceState == null) {
                selectContact();
            }

        } else if (getRequestCode() == RelationConversationActivity.REQUEST_CODE_RECORD_AUDIO) {
            // A recording is turned into an asset only when the application object holds a
            // recorded audio URI.
            if (savedInstanceState == null && alchemy.getRecordedAudio() != null) {
                recordedAudio();
            }
        }

        // Redraws the list so that assets restored from the application object, or added by
        // recordedAudio, appear.
        notifyChange();

    }

    /**
     * Nothing is added to the bundle, because the asset list survives through the application
     * object.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void onBack(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(Activity.RESULT_CANCELED);
    }

    /**
     * With receivers, sending starts in the background and the screen finishes at once. The
     * handler's onSuccess calls finish again when sending is done. Without receivers the result is
     * OK and the collected list stays in the application object.
     */
    public void onClickUploaderComplete(View view) {
        if (listReceiverChatSessions != null && !listReceiverChatSessions.isEmpty()) {
            doSendAllMessages(listReceiverChatSessions);
            setResult(RESULT_OK);

        } else {
            setResult(RESULT_OK);
        }
        finish();
    }

    /**
     * Opens the preview and text editor with the row position, not the asset. Its result comes
     * back under REQUEST_CODE_SET_MESSAGE_TEXT.
     */
    private void onItemClick(int position, long id) {
        System.out.println("position = " + position);
        setSelectedAsset(listFiles.get(position));
        Intent intent = new Intent(UploaderActivity.this, ShowPreviewAndEditMessageTextActivity.class);
        intent.putExtra(ShowPreviewAndEditMessageTextActivity.KEY_ASSET_POSITION, position);
        intent.putExtra(ShowPreviewAndEditMessageTextActivity.KEY_IS_SHARING_MODE, isSharingMode);
        startActivityForResult(intent, REQUEST_CODE_SET_MESSAGE_TEXT);
    }

    /**
     * Copies the asset's message text to the clipboard, using the text as both the clip label and
     * the content. Rows with no text, or empty text, are ignored.
     */
    private void onItemLongClick(int position, long id) {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        String messageText = (String) listFiles.get(position).get(Asset.KEY_MESSAGE_TEXT);
        if (messageText != null && !messageText.isEmpty()) {
            ClipData clipData = ClipData.newPlainText(messageText, messageText);
            clipboardManager.setPrimaryClip(clipData);
            Toast.makeText(this, "Mesaj metni kopyalanmıştır", Toast.LENGTH_SHORT).show();
        }
    }

    public void onClickCapturePhoto(View view) {
        // If the permissions are granted later, updateScreenAfterPermission calls this method
        // again with a null view.
        if (isPermissionsGranted(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_PERMISSION_RECORD_VIDEO)) {
            startActivityForResult(new Intent(this, VideoRecorderActivity.class), REQUEST_CODE_CAPTURE_VIDEO);
        }
    }

    /**
     * This handler and onClickVideoEditor open the same editor under the same request code.
     */
    public void onClickCaptureVideo(View view) {
        startActivityForResult(new Intent(this, VideoEditor.class), REQUEST_CODE_CAPTURE_VIDEO);
    }

    public void onClickVideoEditor(View view) {
        startActivityForResult(new Intent(this, VideoEditor.class), REQUEST_CODE_CAPTURE_VIDEO);
    }

    public String saveVideoAndThumbnail(String videoUri, String fileName) {
        String localVideoUri = null;
        fileName = alchemy.getFileHostRoot() + fileName;
        Uri uri = Uri.parse(videoUri);
        InputStream is = null;
        try {
            is = getContentResolver().openInputStream(uri);
            FileOutputStream fos = null;
            try {
                File dir = FileCache.getDiskCacheDir(this, "videos");
                if (dir.exists() || dir.mkdirs()) {
                    // The copy is named by the hash of the host root plus the file name, with no
                    // extension. The URI returned below is built from the same hash so that it
                    // points at this file.
                    File cacheFile = new File(FileCache.getDiskCacheDir(this, "videos") + "/" + fileName.hashCode());
                    fos = new FileOutputStream(cacheFile);
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    // read returns -1 at the end of the stream, so a read of zero bytes just loops
                    // again.
                    while ((len = is.read(buffer, 0, buffer.length)) >= 0) {
                        fos.write(buffer, 0, len);
                    }
                } else {
                    return null;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        localVideoUri = "file://" + FileCache.getDiskCacheDir(this, "videos/" + fileName.hashCode()).getAbsolutePath();
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(this, Uri.parse(localVideoUri));
        // The time argument is in microseconds, so the frame is taken at 0.1 s.
        Bitmap thumbnail = mmr.getFrameAtTime(100000);
        releaseRetriever(mmr);
        createThumbnailImage(fileName, ".preview", thumbnail, 340, 70, "preview-and-thumbs");
        createThumbnailImage(fileName, "_thumb.png", thumbnail, 32, 10, "preview-and-thumbs");
        return localVideoUri;
    }

    /**
     * Scales the bitmap so that its shorter side becomes size and the longer side keeps the aspect
     * ratio, then writes it as a JPEG named with the hash of fileName plus extension. The output
     * is always JPEG, even for "_thumb.png". Returns the absolute path, or null when the folder
     * cannot be made or writing fails.
     */
    private String createThumbnailImage(String fileName, String extension, Bitmap thumbnail, int size, int quality, String baseFolder) {
        int thumbnailWidth = thumbnail.getWidth();
        int thumbnailHeight = thumbnail.getHeight();
        int height = size;
        int width = 0;
        // The local names are swapped compared with how they are used, because extractThumbnail
        // takes width first and gets height. For a 720x1280 portrait frame with size 340, width =
        // 340/720*1280 = 604, giving a 340x604 result. For 1280x720 the same 604 is computed,
        // swapped into height, giving a 604x340 result. A square frame takes the else branch and
        // comes out size by size.
        if (thumbnailWidth < thumbnailHeight) {
            width = (int) ((1.0f * size / thumbnailWidth) * thumbnailHeight);

        } else {
            width = (int) ((1.0f * size / thumbnailHeight) * thumbnailWidth);
            int tmp = width;
            width = height;
            height = tmp;
        }
        Bitmap thumbImage = ThumbnailUtils.extractThumbnail(thumbnail, height, width);
        File dir = FileCache.getDiskCacheDir(this, baseFolder);
        if (dir.exists() || dir.mkdirs()) {
            File cacheFile = new File(dir.getAbsolutePath() + File.separatorChar + fileName.hashCode() + extension);
            try {
                FileOutputStream fos = new FileOutputStream(cacheFile);
                thumbImage.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                fos.flush();
                fos.close();
                return cacheFile.getAbsolutePath();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            return null;
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancel while no asset has been collected closes the screen with a canceled result.
        if (resultCode == Activity.RESULT_CANCELED && (listFiles == null || listFiles.size() == 0)) {
            setResult(RESULT_CANCELED);
            finish();
        }
        alchemy.getAttachmentMimetype();
        String mimeType = null;
        // The intent's type is passed on, but doFileRelatedArrangement derives its own type from
        // the file name and overwrites it.
        if (data != null) {
            mimeType = data.getType();
        }

        // Picker results may hold several URIs, so they go through the background task. The
        // capture and contact results below hold one URI each and are converted on the main
        // thread.
        if (requestCode == REQUEST_CODE_CHOOSE_FILE) {
            if (resultCode == RESULT_OK) {
                startPrepareFiles(data, mimeType);
            }

        } else if (requestCode == REQUEST_CODE_CAPTURE_PHOTO) {
            if (resultCode == RESULT_OK) {
                selectedFile = data.getData();
                Asset asset = doFileRelatedArrangement(selectedFile, mimeType);
                if (asset != null) {
                    listFiles.add(asset);
                    isFilesTransferred = false;
                    notifyChange();
                }
            }

        } else if (requestCode == REQUEST_CODE_CAPTURE_VIDEO) {
            if (resultCode == RESULT_OK) {
                selectedFile = data.getData();
                Asset asset = doFileRelatedArrangement(selectedFile, mimeType);
                if (asset != null) {
                    listFiles.add(asset);
                    isFilesTransferred = false;
                    notifyChange();
                }
            } else if (resultCode == VideoRecorderActivity.RESULT_CODE_CAMERA_ERROR) {
                showToastMessage(this, getString(R.string.general_camera_warning), Toast.LENGTH_SHORT);
            }

        } else if (requestCode == REQUEST_CODE_CHOOSE_VCF) {
            if (resultCode == RESULT_OK) {
                selectedFile = data.getData();
                Asset asset = doFileRelatedArrangement(selectedFile, mimeType);
                if (asset != null) {
                    listFiles.add(asset);
                    isFilesTransferred = false;
                    notifyChange();
                }
            }
        } else if (requestCode == REQUEST_CODE_SET_MESSAGE_TEXT) {
            // After the editor closes normally, a redraw shows any edited message text.
            // RESULT_OK_SEND sends everything at once, as the Done button does.
            if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
                adapter.notifyDataSetChanged();

            } else if (resultCode == ShowPreviewAndEditMessageTextActivity.RESULT_OK_SEND) {
                onClickUploaderComplete(null);
            }
        }

    }

    /**
     * AsyncTask has to be created and executed on the main thread, so the work is posted there.
     * runOnUiThread runs it at once when already on the main thread.
     */
    private void startPrepareFiles(final Intent data, final String mimeType) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                prepareFiles(data, mimeType);
            }
        });
    }

    /**
     * Cancelling the previous task with cancel(true) keeps its onPostExecute from running, so the
     * assets it had gathered are not added.
     */
    private void prepareFiles(final Intent data, final String mimeType) {

        if (asyncTaskPrepareFiles != null) {
            asyncTaskPrepareFiles.cancel(true);
        }
        asyncTaskPrepareFiles = new AsyncTask() {

            // The base activity's progress dialog. It is shown on the first progress update and
            // dismissed in onPostExecute.
            final ProgressDialog progressDialog = getProgressDialog();
            final List<Asset> pickedAssets = new ArrayList<>();

            @Override
            protected Object doInBackground(Object[] objects) {

                // publishProgress with no values only triggers onProgressUpdate on the main
                // thread, which shows the dialog.
                publishProgress();

                // In sharing mode without a picker result, the shared URIs held by the application
                // object are used. Otherwise the picker result is used.
                if (data == null && alchemy.getListSharedFiles() != null && isSharingMode) {
                    pickedAssets.addAll(setSharedFiles(alchemy.getListSharedFiles()));

                } else {
                    // A single pick arrives as getData(). A multiple pick arrives as ClipData with
                    // one URI per item. itemCount is 1 for the first case and the clip's item
                    // count for the second.
                    int itemCount = data.getData() != null ? 1 : data.getClipData().getItemCount();

                    for (int i = 0; itemCount > i; i++) {
                        selectedFile = data.getData() != null ? data.getData() : data.getClipData().getItemAt(i).getUri();
                        Asset asset = doFileRelatedArrangement(selectedFile, mimeType);
                        if (asset != null) {
                            // Assets are collected off the main thread and added to listFiles in
                            // onPostExecute, where the adapter is told.
                            pickedAssets.add(asset);
                            isFilesTransferred = false;
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                // Runs on the main thread, so the list is only changed where the adapter reads it.
                // Assets keep the order they were picked in.
                listFiles.addAll(pickedAssets);
                notifyChange();
                progressDialog.dismiss();
            }

            @Override
            protected void onProgressUpdate(Object[] values) {
                if (!progressDialog.isShowing()) {
                    progressDialog.setMessage(getString(R.string.general_please_wait));
                    progressDialog.show();
                }
            }
        };

        asyncTaskPrepareFiles.execute();
    }

    /**
     * Turns one URI into an Asset, or returns null for a duplicate name, an overlong video or
     * audio file, or an I/O failure. getFileInfoByUri returns "|"-separated text: bilgiler[0] is
     * used as a MIME type, [1] as the original file name and [2] as a size in bytes. Depending on
     * the type, the content is copied or re-encoded into a cache folder, and assetUri points at
     * that copy.
     */
    private Asset doFileRelatedArrangement(Uri uri, String mimeType) {

        String[] bilgiler = alchemy.getFileInfoByUri(this, uri).split("\\|");
        // The type is taken from the name's extension, for example "IMG_1.jpg" gives "jpg" and
        // then "image/jpeg". The type from getFileInfoByUri is used only when this lookup gives
        // null.
        mimeType = MimeTypeMap.getFileExtensionFromUrl(bilgiler[1]);
        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mimeType);
        String originalFileName = bilgiler[1];
        long fileSizeToBytes = Long.parseLong(bilgiler[2]);
        String assetUri = null;
        boolean thumbExist = false;
        duration = "";
        InputStream is = null;
        Asset asset = null;

        try {
            // A picked contact has no file of its own; its vCard is read below.
            if (!ContactsContract.AUTHORITY.equals(uri.getAuthority())) {
                is = getContentResolver().openInputStream(uri);
            }

            // The new name is the chatee id, a dash and the timestamp. getTimestampStr leaves only
            // digits and dashes in the timestamp part.
            final String FILE_NAME = alchemy.getChatee().getId() + "-" + getTimestampStr();
            String sonEk = null;

            // With the fallback type, the extension comes from the type itself. "audio/mp4" falls
            // back to "m4a" when the map has no entry for it.
            if (mimeType == null) {
                mimeType = bilgiler[0];
                sonEk = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                if (sonEk == null) {
                    if (mimeType.equals("audio/mp4")) {
                        sonEk = "m4a";
                    }
                }
            } else {
                sonEk = MimeTypeMap.getFileExtensionFromUrl(originalFileName);
            }

            // This name becomes the asset's KEY_NAME. Cache files for the asset are named by the
            // hash of the host root plus this name.
            final String SON_EKLI_DOSYA_ADI = FILE_NAME + "." + sonEk;

            // Duplicates are detected only by original file name, so two different files with the
            // same name count as one.
            if (!existsAtList(originalFileName)) {
                assetUri = uri.toString();

                if (mimeType.startsWith("image/")) {

                    Bitmap fullSize = BitmapFactory.decodeStream(is);

                    // Images larger than 540 px on either side are scaled so the shorter side is
                    // 540, for example 1080x1920 becomes 540x960. Images within 540x540 use their
                    // larger side as the size, for example 400 for 400x300.
                    int maxSize = 540;
                    if (fullSize.getWidth() <= 540 && fullSize.getHeight() <= 540) {
                        maxSize = fullSize.getWidth() > fullSize.getHeight() ? fullSize.getWidth() : fullSize.getHeight();
                    }

                    // GIFs are copied byte for byte rather than re-encoded, because the decoded
                    // Bitmap holds a single frame.
                    if (mimeType.endsWith("gif")) {
                        File dir = FileCache.getDiskCacheDir(this, "gifs");
                        File cacheFile = new File(dir.getAbsolutePath() + File.separatorChar + (alchemy.getFileHostRoot() + SON_EKLI_DOSYA_ADI).hashCode() + "." + sonEk);
                        saveFileToDisc(cacheFile, uri);
                        assetUri = "file://" + cacheFile;

                    } else {
                        // CreateImage parameters in order: name, bitmap, size, JPEG quality, cache
                        // folder, extension. The task runs in the background, so the URI built
                        // next names the file it will write, which may not exist yet when the
                        // asset is returned.
                        new CreateImage().execute(SON_EKLI_DOSYA_ADI, fullSize, maxSize, 70, "images", "");
                        assetUri = "file://" + FileCache.getDiskCacheDir(this, "images" + File.separatorChar + (alchemy.getFileHostRoot() + SON_EKLI_DOSYA_ADI).hashCode()).getAbsolutePath();
                    }
                    // Every image also gets a 340 px preview (quality 70) and a 32 px thumbnail
                    // (quality 15) in "preview-and-thumbs".
                    new CreateImage().execute(SON_EKLI_DOSYA_ADI, fullSize, 340, 70, "preview-and-thumbs", ".preview");
                    new CreateImage().execute(SON_EKLI_DOSYA_ADI, fullSize, 32, 15, "preview-and-thumbs", "_thumb.png");
                    thumbExist = true;

                } else if (mimeType.startsWith("video/")) {
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    mediaMetadataRetriever.setDataSource(this, uri);

                    long time = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    releaseRetriever(mediaMetadataRetriever);
                    // Videos up to 61000 ms are accepted, and any length is accepted when the URI
                    // contains "whatsapp". Duration is minutes and seconds with two digits each:
                    // 75000 ms gives 75000/60000 = 1 and 75000/1000%60 = 15, so "01:15".
                    if (uri.toString().contains(WHATSAPP_APP_NAME) || time <= 61000L) {
                        duration = String.format(Locale.ENGLISH, "%02d", time / 60000) + ":" + String.format(Locale.ENGLISH, "%02d", (time / 1000 % 60));
                        assetUri = saveVideoAndThumbnail(uri.toString(), SON_EKLI_DOSYA_ADI);
                        thumbExist = true;
                    } else {
                        // The dialog is shown on the main thread, and the null return means no
                        // asset is added.
                        showLongFileErrorMessage(R.string.uploader_video_duration_warning);
                        return null;
                    }

                } else if (mimeType.startsWith("audio/")) {
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    mediaMetadataRetriever.setDataSource(this, uri);

                    long timeAudio = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    releaseRetriever(mediaMetadataRetriever);
                    // The audio limit is 60000 ms, which is one second shorter than the video
                    // limit. The same "whatsapp" exemption and "mm:ss" format apply.
                    if (uri.toString().contains(WHATSAPP_APP_NAME) || timeAudio <= 60000L) {
                        duration = String.format(Locale.ENGLISH, "%02d", timeAudio / 60000) + ":" + String.format(Locale.ENGLISH, "%02d", (timeAudio / 1000 % 60));
                        File dir = FileCache.getDiskCacheDir(this, "audios");
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        final String ad = alchemy.getFileHostRoot() + SON_EKLI_DOSYA_ADI;
                        // The audio copy is named by the hash alone, with no extension.
                        final File cacheFile = new File(dir.getAbsolutePath() + File.separatorChar + ad.hashCode());
                        assetUri = "file://" + cacheFile.getAbsolutePath();
                        saveFileToDisc(cacheFile, uri);
                    } else {
                        showLongFileErrorMessage(R.string.uploader_audio_duration_warning);
                        return null;
                    }

                } else if (mimeType.startsWith("text/x-vcard")) {

                    // The picked contact URI is queried for its lookup key, which is then used to
                    // open the contact's vCard stream from the contacts provider.
                    Cursor cursor = getContentResolver().query(uri, null, null, null, "display_name ASC");

                    if (cursor != null && cursor.moveToFirst()) {

                        cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                        Uri vcardUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
                        is = getContentResolver().openAssetFileDescriptor(vcardUri, "r").createInputStream();

                        // The vCard is read fully in 8192-byte chunks until read returns -1.
                        int availableSize = 0;
                        byte[] buf = new byte[8192];
                        availableSize = is.read(buf);
                        ByteArrayOutputStream vcardBytes = new ByteArrayOutputStream();
                        while (availableSize != -1) {
                            vcardBytes.write(buf, 0, availableSize);
                            availableSize = is.read(buf);
                        }
                        vcardBytes.flush();
                        vcardBytes.close();
                        String vCard = new String(vcardBytes.toByteArray());
                        System.out.println("vCard = " + vCard);
                        // The vCard is kept as a file in the cache and sent like any other file.
                        final File dir = FileCache.getDiskCacheDir(this, "files");
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        final File cacheFile = new File(dir.getAbsolutePath() + File.separatorChar + (alchemy.getFileHostRoot() + SON_EKLI_DOSYA_ADI).hashCode() + "." + sonEk);
                        FileOutputStream vcardFile = new FileOutputStream(cacheFile);
                        vcardFile.write(vcardBytes.toByteArray());
                        vcardFile.close();
                        assetUri = "file://" + cacheFile.getAbsolutePath();
                        // The size is taken from the written vCard file, replacing the value from
                        // getFileInfoByUri.
                        fileSizeToBytes = cacheFile.length();
                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                } else if (mimeType.startsWith("application/")) {
                    final File dir = FileCache.getDiskCacheDir(this, "files");
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    final String ad = alchemy.getFileHostRoot() + SON_EKLI_DOSYA_ADI;
                    final File cacheFile = new File(dir.getAbsolutePath() + File.separatorChar + ad.hashCode() + "." + sonEk);

                    assetUri = "file://" + cacheFile.getAbsolutePath();

                    saveFileToDisc(cacheFile, uri);
                }

                // The application object keeps the type of the last asset prepared.
                alchemy.setAttachmentMimetype(mimeType);

                asset = new Asset();
                asset.put(Asset.KEY_URI, assetUri);
                asset.put(Asset.KEY_ORIGINAL_FILE_NAME, originalFileName);
                asset.put(Asset.KEY_NAME, SON_EKLI_DOSYA_ADI);
                asset.put(Asset.KEY_FILE_MIME_TYPE, mimeType);
                asset.put(Asset.KEY_LENGTH, (int) fileSizeToBytes);
                asset.put(Asset.KEY_THUMB_EXIST, thumbExist);
                asset.put(Asset.KEY_DURATION, duration);
                // KEY_LENGTH has to be stored before this call, because setTransferred reads it to
                // compute the progress.
                asset.setTransferred(0);
            } else {
                showToastMessage(this, "Bu dosya daha önce seçilmişti.", Toast.LENGTH_SHORT);
                return null;
            }

        } catch (FileNotFoundException e) {
            showToastMessage(this, R.string.general_file_not_found, Toast.LENGTH_SHORT);

        } catch (IOException e) {
            e.printStackTrace();
            showToastMessage(this, R.string.general_io_exception_at_device, Toast.LENGTH_SHORT);

        } finally {
            try {
                if (is != null) {
                    is.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return asset;
    }

    /**
     * May be called from the preparation task's background thread, so the dialog is built inside
     * runOnUiThread. args are formatted into the string resource.
     */
    private void showLongFileErrorMessage(final int resourceId, final Object... args) {

        if (getProgressDialog().isShowing()) {
            getProgressDialog().dismiss();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(UploaderActivity.this);
                builder.setTitle(getResources().getString(R.string.general_warning));
                builder.setMessage(getResources().getString(resourceId, args));
                builder.setPositiveButton(getResources().getString(R.string.general_action_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(true);
                builder.show();
            }
        });
    }

    /**
     * Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.fffffffff". Replacing space, colon and dot
     * with dashes leaves a name made only of digits and dashes.
     */
    private String getTimestampStr() {
        return new Timestamp(System.currentTimeMillis()).toString().replace('/', '-').replace(' ', '-').replace(':', '-').replace('.', '-');
    }

    public Asset getSelectedAsset() {
        return selectedAsset;
    }

    public void setSelectedAsset(Asset selectedAsset) {
        this.selectedAsset = selectedAsset;
    }

    /**
     * Returns true at the first asset whose original file name equals the given one. A null list
     * counts as no match.
     */
    private boolean existsAtList(String originalFileName) {

        if (listFiles != null) {
            for (Asset asset : listFiles) {
                if (asset.get(Asset.KEY_ORIGINAL_FILE_NAME).equals(originalFileName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void onClickSatelliteGallery(View view) {
        alchemy.setAttachmentMimetype("application/vnd.alchemy.gallery");
        selectFile();
    }

    public void onClickSatelliteContacts(View view) {
        alchemy.setAttachmentMimetype("text/x-vcard");
        selectContact();
    }

    /**
     * Only shows a toast; no location is attached.
     */
    public void onClickSatelliteLocation(View view) {
        Toast.makeText(alchemy.getApplicationContext(), R.string.general_old_version, Toast.LENGTH_LONG).show();
    }

    public void onClickSatelliteMusic(View view) {
        alchemy.setAttachmentMimetype("audio/*");
        selectFile();
    }


    public void onClickSatelliteVideo(View view) {
        alchemy.setAttachmentMimetype("video/*");
        selectFile();
    }

    public void onClickRemoveFile(View view) {
        // The remove button sits three parent levels below the row view that carries the position
        // tag set in getView.
        int position = (int) ((View) view.getParent().getParent().getParent()).getTag();
        // A shared file's asset knows its shared URI, which leaves the shared list; a rejected
        // share or a picked file puts the two lists' positions out of step.
        Asset removed = listFiles.remove(position);

        if (alchemy.getListSharedFiles() != null && alchemy.getListReceiverChatSessions() != null && isSharingMode) {
            alchemy.getListSharedFiles().remove(removed.get(Asset.KEY_SHARED_URI));
        }

        // Sets the empty view again so the placeholder text shows once the last asset is removed.
        if (listFiles.size() == 0) {
            listViewFiles.setEmptyView(findViewById(R.id.textViewUploaderEmptyView));
        }
        notifyChange();
    }

    public void onClickSelectFile(View view) {
        alchemy.setAttachmentMimetype("*/*");
        selectFile();

    }

    private void selectFile() {

        if (alchemy.getAttachmentMimetype().equals("text/x-vcard") && isContactsPermissionGranted(REQUEST_CODE_PERMISSION_CONTACT)) {
            selectContact();

        } else if (isStoragePermissionGranted(REQUEST_CODE_PERMISSION_STORAGE)) {
            String[] mimeTypes = {alchemy.getAttachmentMimetype()};
            if (alchemy.getAttachmentMimetype().equals("application/vnd.alchemy.gallery")) {
                mimeTypes = new String[]{"image/*", "video/*"};
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(intent, REQUEST_CODE_CHOOSE_FILE);

            } else {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(intent, REQUEST_CODE_CHOOSE_FILE);
            }
        }
    }

    /**
     * Opens the contact list only when the attachment type is the vCard marker. The picked contact
     * comes back under REQUEST_CODE_CHOOSE_VCF.
     */
    private void selectContact() {
        if (alchemy.getAttachmentMimetype().equals("text/x-vcard")) {
            startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), REQUEST_CODE_CHOOSE_VCF);
        }
    }

    /**
     * Returning true tells SimpleAdapter that the view is handled. Returning false, for example
     * for a null name, lets the default binding run.
     */
    private final SimpleAdapter.ViewBinder VIEW_BINDER = new SimpleAdapter.ViewBinder() {

        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {

            // For the thumbnail, data is the asset's "name". The MIME type is found by scanning
            // listFiles for the asset with that name, then images and videos are loaded from the
            // host root plus the name with a placeholder icon.
            if (view.getId() == R.id.list_item_upload_thumb) {
                if (data != null) {
                    String mimeType = null;
                    for (Asset asset : listFiles) {
                        if (asset.get("name").equals(data)) {
                            mimeType = (String) asset.get("fileMimeType");
                            break;
                        }
                    }
                    ImageView imageView = ((ImageView) view);
                    // Integer and Bitmap values are shown directly. Any other value is handled by
                    // its asset's MIME type.
                    if (data instanceof Integer) {
                        imageView.setImageResource((Integer) data);
                    } else if (data instanceof Bitmap) {
                        imageView.setImageBitmap((Bitmap) data);
                    } else if (mimeType.startsWith("image")) {
                        String path = alchemy.getFileHostRoot() + data.toString();
                        imageLoader.DisplayImage(path.toString(), imageView, R.drawable.attach_image);
                    } else if (mimeType.startsWith("audio")) {
                        imageView.setImageResource(R.drawable.attach_audio);
                    } else if (mimeType.startsWith("video")) {
                        String path = alchemy.getFileHostRoot() + data.toString();
                        imageLoader.DisplayImage(path.toString(), imageView, R.drawable.attach_video);
                    } else {
                        imageView.setImageResource(R.drawable.attach_file);
                    }
                    return true;
                }
            } else if (view.getId() == R.id.list_item_upload_text) {
                TextView textView = ((TextView) view);
                if (data != null && !data.equals("")) {
                    textView.setText(data.toString());
                } else {
                    textView.setText("");
                }
                return true;

            } else if (view.getId() == R.id.list_item_upload_media_play) {
                if (data != null && !data.equals("")) {
                    ImageView imageView = ((ImageView) view);
                    if (data.toString().startsWith("video")) {
                        imageView.setVisibility(View.VISIBLE);
                    } else if (data.toString().startsWith("audio")) {
                        imageView.setVisibility(View.VISIBLE);
                    } else {
                        imageView.setVisibility(View.GONE);
                    }
                    return true;
                }

            } else if (view.getId() == R.id.list_item_duration) {
                if (data != null && !data.toString().isEmpty()) {
                    view.setVisibility(View.VISIBLE);
                    TextView textView = (TextView) view.findViewById(R.id.list_item_duration_length);
                    textView.setText(data.toString());

                } else {
                    view.setVisibility(View.GONE);
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Builds an asset from the recording held by the application object. Files under 1000 bytes
     * are rejected with a toast. The name keeps the original extension taken from the last dot,
     * for example "rec.m4a" gives ".m4a". The audio is copied to the cache, but the asset URI
     * stays the recorded URI. The adapter is not told here; onCreate calls notifyChange
     * afterwards.
     */
    private synchronized void recordedAudio() {

        String[] bilgiler = alchemy.getFileInfoByUri(UploaderActivity.this, alchemy.getRecordedAudio()).split("\\|");
        String mimeType = bilgiler[0];
        String originalFileName = bilgiler[1];
        long fileSize = Long.parseLong(bilgiler[2]);

        if (fileSize < 1000) {
            showToastMessage(UploaderActivity.this, getString(R.string.general_record_size_warning), Toast.LENGTH_SHORT);
            return;
        }

        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(this, alchemy.getRecordedAudio());
        long time = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        releaseRetriever(mediaMetadataRetriever);
        duration = String.format(Locale.ENGLISH, "%02d", time / 60000) + ":" + String.format(Locale.ENGLISH, "%02d", (time / 1000 % 60));

        String ad = null;

        final String FILE_NAME = alchemy.getChatee().getId() + "-" + getTimestampStr();
        ad = FILE_NAME + originalFileName.substring(originalFileName.lastIndexOf("."));

        final File dir = FileCache.getDiskCacheDir(this, "audios");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        final String remoteUrl = alchemy.getFileHostRoot() + ad;
        File cacheFile = new File(dir.getAbsolutePath() + File.separatorChar + remoteUrl.hashCode());
        saveFileToDisc(cacheFile, alchemy.getRecordedAudio());

        currentAsset = new Asset();
        currentAsset.put(Asset.KEY_URI, alchemy.getRecordedAudio().toString());
        currentAsset.put(Asset.KEY_ORIGINAL_FILE_NAME, originalFileName);
        currentAsset.put(Asset.KEY_NAME, ad);
        currentAsset.put(Asset.KEY_FILE_MIME_TYPE, mimeType);
        currentAsset.put(Asset.KEY_LENGTH, (int) fileSize);
        currentAsset.put(Asset.KEY_DURATION, duration);
        currentAsset.setTransferred(0);

        isFilesTransferred = false;
        listFiles.add(currentAsset);
    }

    private void notifyChange() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Any exception from release is only printed, so cleanup never stops the caller.
     */
    private static void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts null and only prints a failed close.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Callers may run on the preparation task's background thread, so the toast is shown through
     * runOnUiThread. This overload takes text, and the next one takes a string resource id.
     */
    private void showToastMessage(final UploaderActivity activity, final String message, final int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = alchemy.getToastBody(activity, duration);
                toast.setText(message);
                toast.show();
            }
        });
    }


    private void showToastMessage(final UploaderActivity UploaderActivity, final int message, final int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = alchemy.getToastBody(UploaderActivity, duration);
                toast.setText(message);
                toast.show();
            }
        });
    }

    /**
     * Works only for content URIs and reads the MediaStore DATA column of the first row. Returns
     * null for other schemes or an empty result. getColumnIndexOrThrow throws when the column is
     * absent.
     */
    public String getMediaFileNameByUri(Context context, Uri contentUri) {
        String result = null;
        if (contentUri.getScheme().startsWith("content")) {
            Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Copies the content behind the URI into cacheFile in 8192-byte chunks, flushing after each
     * chunk. Errors are only printed, so a failed copy can leave a partial or empty file. The
     * finally block closes both streams again, quietly.
     */
    private void saveFileToDisc(File cacheFile, Uri videoUri) {

        FileOutputStream fos = null;
        InputStream in = null;
        try {
            fos = new FileOutputStream(cacheFile);
            byte[] buf = new byte[8192];
            in = getContentResolver().openInputStream(videoUri);
            int c = 0;
            try {
                // The loop also stops when read returns 0, not only at -1.
                while ((c = in.read(buf, 0, buf.length)) > 0) {
                    fos.write(buf, 0, c);
                    fos.flush();
                }
                fos.close();
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fos);
            closeQuietly(in);
        }
    }

    /**
     * Content URIs give the last path segment of the MediaStore DATA path. File URIs give their
     * own last segment. Other schemes give "unknown_" plus the last segment. The initial "unknown"
     * stays only when a content query finds no row.
     */
    public String getOnlyFileNameByUri(Context context, Uri uri) {
        String fileName = "unknown";//default fileName
        if (uri.getScheme().startsWith("content")) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor.moveToFirst()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                fileName = Uri.parse(path).getLastPathSegment().toString();
            }
            cursor.close();
        } else if (uri.getScheme().compareTo("file") == 0) {
            fileName = uri.getLastPathSegment().toString();
        } else {
            fileName = "unknown" + "_" + uri.getLastPathSegment();
        }
        return fileName;
    }

    /**
     * Runs createThumbnailImage off the main thread. Both the path it returns and the file written
     * are named by the hash of the host root plus params[0], with params[5] appended as the
     * extension.
     */
    public class CreateImage extends AsyncTask<Object, Void, String> {

        @Override
        protected String doInBackground(Object... params) {
            final File dir = FileCache.getDiskCacheDir(UploaderActivity.this, (String) params[4]);
            if (dir.exists() || dir.mkdirs()) {
                final String ad = alchemy.getFileHostRoot() + params[0];
                File cacheFile = new File(dir.getAbsolutePath() + File.separatorChar + ad.hashCode() + (String) params[5]);
                createThumbnailImage(ad, (String) params[5], (Bitmap) params[1], (Integer) params[2], (Integer) params[3], (String) params[4]);
                return "file://" + cacheFile.getAbsolutePath();

            } else {
                return null;
            }
        }
    }

    @Override
    public void updateScreenAfterPermission(int requestCode, String[] permissions, int grantResult) {
        super.updateScreenAfterPermission(requestCode, permissions, grantResult);
        // After the record-video permission is granted, the capture is started again.
        if (requestCode == AlchemyBaseActivity.REQUEST_CODE_PERMISSION_RECORD_VIDEO) {
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                onClickCapturePhoto(null);
            }
        }
    }

    /**
     * A HashMap, so SimpleAdapter can bind it directly through the keys array. Being Serializable
     * lets it travel in bundles. The bitmap is transient and is left out of serialization.
     */
    public static class Asset extends HashMap<String, Object> implements Serializable {

        public static final String KEY_PROGRESS = "progress";
        public static final String KEY_PROGRESS_REMAIN = "progressRemain";
        public static final String KEY_PROGRESS_TEXT = "progressText";

        public static final String KEY_URI = "uri";
        public static final String KEY_SHARED_URI = "sharedUri";
        public static final String KEY_ORIGINAL_FILE_NAME = "originalFileName";
        public static final String KEY_NAME = "name";
        public static final String KEY_MESSAGE_TEXT = "messageText";
        public static final String KEY_LENGTH = "length";
        public static final String KEY_TRANSFERRED = "transferred";
        public static final String KEY_FILE_MIME_TYPE = "fileMimeType";
        public static final String KEY_THUMB_EXIST = "thumbExist";
        public static final String KEY_DURATION = "duration";

        private transient Bitmap bitmap;

        public void setTransferred(int transferred) {
            int length = (int) get(KEY_LENGTH);
            put(KEY_TRANSFERRED, transferred);
            // Progress is transferred * 100 / length in whole percent, so 250 of 1000 bytes gives
            // 25. A length of zero gives 0.
            setProgress(length == 0 ? 0 : transferred * 100 / length);
        }

        public int getTransferred() {
            return (int) get(KEY_TRANSFERRED);
        }

        /**
         * Stores three views of one value: 25 gives progress 25, remain 75 and the text "%25",
         * with the percent sign first.
         */
        public void setProgress(int progress) {
            put(KEY_PROGRESS, progress);
            put(KEY_PROGRESS_REMAIN, 100 - progress);
            put(KEY_PROGRESS_TEXT, "%" + Integer.toString(progress));
        }

        public int getProgress() {
            return (int) get(KEY_PROGRESS);
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }

    public List<Asset> setSharedFiles(List<Uri> listSharedFiles) {
        List<Asset> listAsset = new ArrayList<>();
        Asset asset;
        boolean b = false;
        // Each asset records the URI it came from under KEY_SHARED_URI, so that onClickRemoveFile
        // can drop that URI from the shared list.
        for (Uri uri : listSharedFiles) {
            asset = doFileRelatedArrangement(uri, null);
            if (asset != null) {
                asset.put(Asset.KEY_SHARED_URI, uri);
                b = true;
                listAsset.add(asset);
                isFilesTransferred = false;
            }
        }
        // Valid assets are returned in one list after all URIs are converted; the caller adds
        // them to listFiles on the main thread. Failed URIs are skipped.
        return listAsset;
    }

    /**
     * Starts only when no send is running, so a second tap during sending does nothing until
     * reset() clears the field.
     */
    private void doSendAllMessages(List<ChatSessionExtended> list) {
        if (doSendAllMessagesHandler == null) {
            doSendAllMessagesHandler = new DoSendAllMessagesHandler(this);
            doSendAllMessagesHandler.execute(list.toArray(new ChatSessionExtended[0]));
        }
    }

    /**
     * ", " is written before every name and the first two characters are then cut: names A and B
     * give ", A, B" and then "A, B". No receivers gives null.
     */
    private String getReceiverNames(Collection<ChatSessionExtended> receivers) {

        StringBuilder builder = new StringBuilder();
        for (ChatSessionExtended chatSession : receivers) {
            builder.append(", ");
            builder.append(chatSession.getDisplayName());
        }

        return !builder.toString().isEmpty() ? builder.substring(2) : null;
    }

    /**
     * Sends the assets off the main thread through BaseRequestAsyncTask, then clears the shared
     * list and closes the screen.
     */
    private class DoSendAllMessagesHandler extends BaseRequestAsyncTask<ChatSessionExtended, Boolean> {

        TellMeStringUtils tellMeStringUtils = new TellMeStringUtils();

        private DoSendAllMessagesHandler(AlchemyBaseActivity activity) {
            super(activity, 109108107);
            setCountDownTimer(false);
        }

        /**
         * The outer loop runs over chat sessions, so each session receives every asset in list
         * order. The Boolean result is always null.
         */
        @Override
        protected final Boolean onBackgroundProcessCall(ChatSessionExtended... args) throws Exception {
            if (listFiles != null && !listFiles.isEmpty()) {
                for (ChatSessionExtended chatSession : args) {
                    sendMultipleAttachmentMessages(chatSession);
                }
            }
            return null;
        }

        private void sendMultipleAttachmentMessages(ChatSessionExtended chatSession) {
            for (Asset asset : listFiles) {
                RelationConversation relationConversation = alchemy.convertToMessage(asset, chatSession, chatSession.getLookupChatGroup());
                // Messages without a create time are stamped with the current time. The message
                // time is characters 11 to 15 of Timestamp.toString, which are the hours and
                // minutes as "hh:mm".
                if (relationConversation.getCreateTime() == null) {
                    Calendar calendar = Calendar.getInstance();
                    relationConversation.setCreateTime(new Timestamp(System.currentTimeMillis()));
                    relationConversation.setMessageDate(tellMeStringUtils.convertToDateFormat(calendar, relationConversation.getCreateTime()));
                    relationConversation.setMessageTime(relationConversation.getCreateTime().toString().substring(11, 16));
                }
                alchemy.sendMessage(relationConversation);
                updateChatSession(relationConversation, chatSession);
            }
        }

        @Override
        protected void onSuccess(final Boolean requestExecuted) {
            // The shared asset list in the application object is cleared once everything is sent.
            alchemy.setAssetListSharedFiles(null);
            finish();
        }

        @Override
        protected void onException(Exception exception, ChatSessionExtended... args) {
            alchemy.handleGeneralExceptions(UploaderActivity.this, exception);
        }

        /**
         * Clearing the field lets doSendAllMessages start a new send.
         */
        @Override
        protected void reset() {
            doSendAllMessagesHandler = null;
        }
    }

    /**
     * Copies the last sent message's sender, type, text and id into the chat session. The sort key
     * is the create time plus the server time difference in milliseconds. The session is then
     * saved through the chat-session data store.
     */
    private void updateChatSession(RelationConversation relationConversation, ChatSessionExtended chatSession) {
        Message message = relationConversation.getMessage();
        chatSession.setLastEntryChateeId(message.getSenderChateeId());
        chatSession.setLastEntryFileMimeType(message.getFileMimeType());
        chatSession.setSortKey(new Timestamp(relationConversation.getCreateTime().getTime() + alchemy.getServerTimeDiff()));
        chatSession.setLastEntry(message.getMessageText());
        chatSession.setTypeLastEntrySign(TypeNotificationStatus.None);
        chatSession.setMessageTypeIndex(alchemy.getMessageType(chatSession.getLastEntryFileMimeType()).ordinal());
        chatSession.setLastEntryMessageId(relationConversation.getAutoIncrementId());

        alchemy.getTellMeChatSessionData().updateChatSession(chatSession);
    }
}
