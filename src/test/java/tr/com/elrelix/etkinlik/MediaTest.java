/*
 * Robolectric tests drive the uploader, the capture and recording screens, the video editor, the
 * video player and the GIF viewer through their activities. Each screen's result is handed back to
 * UploaderActivity by hand with receiveResult. Two shadows registered in @Config stand in for
 * device parts: CameraWithPicture passes the JPEG in its static field to the picture callback, and
 * RetrieverWithFrames returns a 1920x1080 bitmap for any frame, so previews and thumbnails get
 * real sizes. A clip's duration comes from ShadowMediaMetadataRetriever.addMetadata, which must be
 * registered for the clip's data source before the app reads it. CameraWithPicture.jpeg is static,
 * so every test that takes a picture sets it first.
 */
package tr.com.elrelix.etkinlik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.elrelix.etkinlik.ChatTest.app;
import static tr.com.elrelix.etkinlik.ChatTest.until;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.VideoView;
import android.widget.ImageView;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import tr.com.elrelix.ServerRule;
import tr.com.elrelix.etkinlik.camera.VideoCapture;
import tr.com.elrelix.etkinlik.camera.VideoEditor;
import tr.com.elrelix.etkinlik.gif.GifViewerActivity;
import tr.com.elrelix.etkinlik.camera.VideoRecorderActivity;
import tr.com.elrelix.etkinlik.disk.ShowPreviewAndEditMessageTextActivity;
import tr.com.elrelix.etkinlik.disk.UploaderActivity;
import tr.com.elrelix.tools.image.FileCache;
import tr.com.zalviro.R;

/** Media screens (J23, J27, J29, J52, J70) against the server stand-in; the host parts are AttachmentTest's. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaTest.CameraWithPicture.class, MediaTest.RetrieverWithFrames.class})
public class MediaTest {

    // Passed to the login helpers; the video editor test needs it logged in so the asset key below
    // can use the file host root.
    @Rule
    public ServerRule rule = new ServerRule();

    @Test
    public void j27TheUploaderShowsThumbnailsEditsCaptionsRemovesAddsAndSendsNow() throws Exception {
        // Logs in with the international number and the national number without its country code.
        ProfileTest.loggedIn(rule, "12015550123", "2015550123");
        // Storage permission is granted before the uploader opens, so the pick-and-thumbnail path
        // runs without a permission prompt.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UploaderActivity uploader = AttachmentTest.uploader(UploaderActivity.REQUEST_CODE_CHOOSE_FILE);
        // The uploader's picker request is the next started activity; answering it with
        // receiveResult plays the user's choice.
        Intent picker = shadowOf(uploader).getNextStartedActivity();
        // Documents.add registers a 120x90 PNG and returns the Uri given back as the picker's
        // data.
        shadowOf(uploader).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(AttachmentTest.Documents.add("deniz.png", "image/png", png())));
        // The file is added to the app's list asynchronously, so the test polls until it appears.
        until(() -> app().getListFiles().size() == 1);
        // the thumbnail, made in the background, shows in the row
        String name = (String) app().getListFiles().get(0).get(UploaderActivity.Asset.KEY_NAME);
        // The thumbnail's cache key is the hashCode of the file host root joined to the asset's
        // name, with "_thumb.png" appended, in the "preview-and-thumbs" cache directory; the video
        // test checks the same scheme.
        File thumb = new File(FileCache.getDiskCacheDir(app(), "preview-and-thumbs"), (app().getFileHostRoot() + name).hashCode() + "_thumb.png");
        // A non-empty file means the background writer has finished.
        until(() -> thumb.length() > 0);
        ListView list = uploader.findViewById(R.id.listViewUploader);
        until(() -> {
            ImageView row = list.getAdapter().getView(0, null, list).findViewById(R.id.list_item_upload_thumb);
            // The thumb's short side is 32, so the 120x90 source comes out about 43 wide and 32
            // high. Checking the height proves the row shows the scaled thumb and not the original
            // image.
            return row.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) row.getDrawable()).getBitmap().getHeight() == 32;
        });

        // tap the row: the caption, confirmed, is the asset's message text
        shadowOf(list).performItemClick(0);
        // The preview screen is built from the intent the uploader started, which is only peeked
        // here.
        ShowPreviewAndEditMessageTextActivity preview = preview(uploader);
        ((EditText) preview.findViewById(R.id.editTextPreviewComment)).setText("Deniz kenarı");
        // Confirm keeps the typed caption.
        preview.onClickConfirm(null);
        // This consumes the intent that preview() only peeked. The result carries null data, so
        // the caption can only reach the asset through the app's shared file list, which the next
        // assert reads.
        shadowOf(uploader).receiveResult(shadowOf(uploader).getNextStartedActivity(), shadowOf(preview).getResultCode(), null);
        assertEquals("Deniz kenarı", app().getListFiles().get(0).get(UploaderActivity.Asset.KEY_MESSAGE_TEXT));

        // add more, then remove the first
        uploader.onClickSelectFile(null);
        // A second pick: a 2000-byte PDF.
        shadowOf(uploader).receiveResult(shadowOf(uploader).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(AttachmentTest.Documents.add("not.pdf", "application/pdf", AttachmentTest.bytes(2000))));
        until(() -> app().getListFiles().size() == 2);
        // populateItems lays out the rows so getChildAt returns real views.
        shadowOf(list).populateItems();
        ViewGroup row = (ViewGroup) list.getChildAt(0);
        ((ViewGroup) ((ViewGroup) row.getChildAt(row.getChildCount() - 1)).getChildAt(0)).getChildAt(0).performClick();
        // Removing row 0 drops the PNG, so the PDF moves to index 0.
        assertEquals(1, app().getListFiles().size());
        assertEquals("not.pdf", app().getListFiles().get(0).get(UploaderActivity.Asset.KEY_ORIGINAL_FILE_NAME));

        // "send now" from the preview completes the Uploader
        shadowOf(list).performItemClick(0);
        preview = preview(uploader);
        ((EditText) preview.findViewById(R.id.editTextPreviewComment)).setText("Teklif");
        // "Edit complete" is the send-now path: it both saves the caption and makes the uploader
        // finish with RESULT_OK.
        preview.onClickEditComplete(null);
        shadowOf(uploader).receiveResult(shadowOf(uploader).getNextStartedActivity(), shadowOf(preview).getResultCode(), null);
        assertEquals("Teklif", app().getListFiles().get(0).get(UploaderActivity.Asset.KEY_MESSAGE_TEXT));
        assertTrue(uploader.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(uploader).getResultCode());
    }

    @Test
    public void j70VideoCaptureTakesAPhotoOnATapAndRecordsOnAHold() throws Exception {
        // The shadow's bytes are set before the screen is built, so the picture taken below has
        // content.
        CameraWithPicture.jpeg = jpeg();
        ActivityController<VideoCapture> tap = Robolectric.buildActivity(VideoCapture.class).setup();
        View button = tap.get().findViewById(R.id.recButton);
        // MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState; only the
        // action matters to the record button.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // A 300 ms press followed by release counts as a tap, which takes a photo.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(Activity.RESULT_OK, shadowOf(tap.get()).getResultCode());
        Uri photo = shadowOf(tap.get()).getResultIntent().getData();
        // The picture is saved under a pictures folder with an IMG_ prefix.
        assertTrue(photo.getPath(), photo.getPath().contains("/pictures/IMG_"));
        // The file holds exactly the shadow's JPEG, so this capture path writes the bytes
        // unchanged.
        assertTrue(Arrays.equals(CameraWithPicture.jpeg, Files.readAllBytes(Paths.get(photo.getPath()))));

        // A fresh screen is used, so the hold starts with no result already set.
        VideoCapture hold = Robolectric.buildActivity(VideoCapture.class).setup().get();
        button = hold.findViewById(R.id.recButton);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Holding for 2100 ms before moving turns the press into a recording; the recording timer
        // becomes visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0));
        assertTrue(hold.findViewById(R.id.videoRecTimerLinearLayout).getVisibility() == View.VISIBLE);
        // A further 3100 ms on the looper gives three whole seconds, so the timer reads "00:03".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        // the screen's timer ticks every 500 ms
        until(() -> "00:03".equals(((TextView) hold.findViewById(R.id.textViewTimer)).getText().toString()));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(Activity.RESULT_OK, shadowOf(hold).getResultCode());
        // The video name is MOV_, eight digits, an underscore and six digits, with .mp4, in a
        // "video" folder. The recorder screen uses "videos".
        assertTrue(shadowOf(hold).getResultIntent().getData().getPath().matches(".*/video/MOV_\\d{8}_\\d{6}\\.mp4"));
    }

    @Test
    public void j23TheRecorderSwitchesCamerasAndModesDiscardsAClipUnderASecondAndReturnsALongerOne() throws Exception {
        // A new CameraInfo faces back by default, since CAMERA_FACING_BACK is 0; only the front
        // camera needs its facing set.
        Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // the back camera's recording profile, as the device lists it
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(60, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4,
                MediaRecorder.VideoEncoder.H264, 8000000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 128000, 44100, 2));
        // Camera and audio permissions, along with storage, let the recorder open a camera and
        // record without prompting.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The capture-photo request opens VideoRecorderActivity; its intent is taken from the
        // uploader and used to build the screen.
        UploaderActivity uploader = AttachmentTest.uploader(UploaderActivity.REQUEST_CODE_CAPTURE_PHOTO);
        VideoRecorderActivity recorder = Robolectric.buildActivity(VideoRecorderActivity.class, shadowOf(uploader).getNextStartedActivity()).setup().get();
        // Each switch click reopens the other camera, 0 to 1 and back, as ShadowCamera's last
        // opened id shows.
        recorder.findViewById(R.id.buttonVideoRecordSwitch).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        recorder.findViewById(R.id.buttonVideoRecordSwitch).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // swipe left: video
        View root = recorder.findViewById(R.id.rootLayout);
        // A press at x=400 and release at x=100 is a 300 px leftward swipe, which switches to
        // video mode and shows the timer.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 100, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.videoRecTimerLinearLayout).getVisibility());

        // A 600 ms clip is under a second, so it is discarded: no RESULT_OK, and the timer never
        // leaves "00:00".
        assertEquals(null, record(recorder, 600));
        assertEquals("00:00", ((TextView) recorder.findViewById(R.id.textViewTimer)).getText().toString());
        // A 3200 ms clip is kept and returned, saved under a "videos" folder.
        Uri clip = record(recorder, 3200);
        assertTrue(clip.getPath(), clip.getPath().matches(".*/videos/MOV_\\d{8}_\\d{6}\\.mp4"));

        // photo mode: a tap focuses and takes the picture, saved upright
        CameraWithPicture.jpeg = jpeg();
        // A new screen from the same intent starts in photo mode, where the record button takes a
        // picture.
        VideoRecorderActivity photo = Robolectric.buildActivity(VideoRecorderActivity.class, recorder.getIntent()).setup().get();
        photo.findViewById(R.id.record_button).performClick();
        // The screen's camera is read by reflection. Firing its autofocus callback with success is
        // what triggers the picture, which CameraWithPicture then supplies.
        Camera camera = ReflectionHelpers.getField(photo, "camera");
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        Uri picture = shadowOf(photo).getResultIntent().getData();
        assertTrue(picture.getPath(), picture.getPath().matches(".*/images/IMG_\\d{8}_\\d{6}\\.jpg"));
        // The source JPEG is 64x48 landscape; a height of 64 shows the saved image was rotated
        // upright to 48x64.
        assertEquals(64, BitmapFactory.decodeFile(picture.getPath()).getHeight());
    }

    @Test
    public void j23TheVideoEditorsClipIsQueuedWithItsDurationAndThumbnails() throws Exception {
        ProfileTest.loggedIn(rule, "12015550123", "2015550123");
        // The capture-video request code opens VideoEditor, as the next assert checks.
        UploaderActivity uploader = AttachmentTest.uploader(UploaderActivity.REQUEST_CODE_CAPTURE_VIDEO);
        Intent request = shadowOf(uploader).getNextStartedActivity();
        assertEquals(VideoEditor.class.getName(), request.getComponent().getClassName());
        VideoEditor editor = Robolectric.buildActivity(VideoEditor.class, request).setup().get();
        View button = editor.findViewById(R.id.recButton);
        // The same hold gesture as on VideoCapture: press, 2100 ms, move, 3100 ms more, release.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // the device's recorder wrote the clip, and its decoder gives its duration and frames
        Uri clip = shadowOf(editor).getResultIntent().getData();
        // Writes 5000 bytes into the clip so its copy in the queue can be compared byte for byte.
        Files.write(Paths.get(clip.getPath()), AttachmentTest.bytes(5000));
        // 75500 ms is 1:15.5, over one minute.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app(), clip), MediaMetadataRetriever.METADATA_KEY_DURATION, "75500");
        shadowOf(uploader).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // over a minute: refused with the warning
        assertEquals(0, app().getListFiles().size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The duration is registered again as 3200 ms for the same data source, and the same
        // request is answered again.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app(), clip), MediaMetadataRetriever.METADATA_KEY_DURATION, "3200");
        shadowOf(uploader).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        UploaderActivity.Asset video = app().getListFiles().get(0);
        assertEquals("video/mp4", video.get(UploaderActivity.Asset.KEY_FILE_MIME_TYPE));
        // 3200 ms is shown as "00:03", the whole seconds only.
        assertEquals("00:03", video.get(UploaderActivity.Asset.KEY_DURATION));
        // The queued asset points at a copy of the clip, not at the recorder's file.
        File copy = new File(Uri.parse((String) video.get(UploaderActivity.Asset.KEY_URI)).getPath());
        assertTrue(Arrays.equals(Files.readAllBytes(Paths.get(clip.getPath())), Files.readAllBytes(copy.toPath())));
        // The copy's file name is the same hash key the thumbnails use.
        String key = String.valueOf((app().getFileHostRoot() + video.get(UploaderActivity.Asset.KEY_NAME)).hashCode());
        assertEquals(copy.getName(), key);
        File thumbs = FileCache.getDiskCacheDir(app(), "preview-and-thumbs");
        // 1920x1080: the preview's short side is 340, the thumb's 32
        assertEquals(340, BitmapFactory.decodeFile(new File(thumbs, key + ".preview").getPath()).getHeight());
        assertEquals(32, BitmapFactory.decodeFile(new File(thumbs, key + "_thumb.png").getPath()).getHeight());
    }

    /** The host's video decoder: a frame at any time of any clip. */
    @Implements(MediaMetadataRetriever.class)
    public static class RetrieverWithFrames extends ShadowMediaMetadataRetriever {
        /**
         * Overrides the retriever so any frame request yields a bitmap.
         */
        @Implementation
        protected Bitmap getFrameAtTime(long timeUs) {
            // The same 1920x1080 size is returned for every clip and time; timeUs is ignored.
            return Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        }
    }

    /** Records for `millis` (the device's clip has that duration) and stops: the clip given back, or null. */
    static Uri record(VideoRecorderActivity recorder, int millis) throws Exception {
        // The first click starts recording and the second stops it, so both clicks go to this same
        // button.
        View button = recorder.findViewById(R.id.record_button);
        button.performClick();
        // selectedFile is the output the screen picked when recording started. Its duration must
        // be registered after the start click and before the stop click, which reads it.
        Uri file = ReflectionHelpers.getField(recorder, "selectedFile");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app(), file), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        // Advancing the main looper by the clip length lets the screen's timer run as if time had
        // passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // For clips over one second the test waits until the timer has ticked. For shorter ones it
        // stays "00:00", which the caller asserts.
        if (millis > 1000) until(() -> !"00:00".equals(((TextView) recorder.findViewById(R.id.textViewTimer)).getText().toString()));
        button.performClick();
        // A discarded clip leaves the result unset, so null is returned.
        return shadowOf(recorder).getResultCode() == Activity.RESULT_OK ? shadowOf(recorder).getResultIntent().getData() : null;
    }

    @Test
    public void j51TheVideoPlayerPausesPlaysSeeksAndSharesTheGifViewerLoadsTheLocalFile() throws Exception {
        File video = new File(app().getCacheDir(), "tatil.mp4");
        Files.write(video.toPath(), AttachmentTest.bytes(4000));
        // The player reads the file path, caption, title, MIME type and extension from these
        // extras.
        Intent in = new Intent(app(), VideoPlayerActivity.class).putExtra("uri", video.getPath()).putExtra("message", "Tatil")
                .putExtra("title", "Ada").putExtra("type", "video/mp4").putExtra("extension", ".mp4");
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, in).setup().get();
        VideoView view = player.findViewById(R.id.videoView);
        // The video is already started once setup finishes.
        assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
        player.findViewById(R.id.buttonPause).performClick();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(view).getCurrentVideoState());
        assertEquals(View.VISIBLE, player.findViewById(R.id.buttonPlay).getVisibility());
        assertEquals("Tatil", ((TextView) player.findViewById(R.id.textViewVideoMessage)).getText().toString());
        player.findViewById(R.id.buttonPlay).performClick();
        assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
        // the user drags the seek bar
        SeekBar seek = player.findViewById(R.id.seekBar);
        // setProgressInternal with fromUser true plays a user drag. The public setProgress passes
        // false, which the player's listener would treat as its own update. Max is raised first so
        // 7000 is in range.
        seek.setMax(20000);
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, seek, "setProgressInternal", ReflectionHelpers.ClassParameter.from(int.class, 7000),
                ReflectionHelpers.ClassParameter.from(boolean.class, true), ReflectionHelpers.ClassParameter.from(boolean.class, false));
        // The player seeks the VideoView to the dragged position.
        assertEquals(7000, view.getCurrentPosition());
        // share: a copy through the FileProvider
        AttachmentTest.tmpdirIsTheCache();
        player.onClickVideoShare(null);
        // The started activity is a chooser; the send intent is wrapped in its EXTRA_INTENT.
        Intent send = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", send.getType());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(shared.getPath().endsWith(".mp4"));
        // Reading the shared Uri through the content resolver gives the original bytes.
        assertTrue(Arrays.equals(Files.readAllBytes(video.toPath()), app().getContentResolver().openInputStream(shared).readAllBytes()));

        File gif = new File(app().getCacheDir(), "kedi.gif");
        Files.write(gif.toPath(), AttachmentTest.gif());
        GifViewerActivity gifs = Robolectric.buildActivity(GifViewerActivity.class, new Intent(app(), GifViewerActivity.class).putExtra(GifViewerActivity.KEY_GIF_VIEW, gif.getPath())).setup().get();
        // The GIF is loaded into the WebView as a file: URL of the given path.
        assertEquals("file:" + gif.getPath(), shadowOf((WebView) gifs.findViewById(R.id.gifview)).getLastLoadedUrl());
    }

    /** The host's camera: the picture it takes is a JPEG made at run time (Robolectric's gives no bytes). */
    @Implements(Camera.class)
    public static class CameraWithPicture extends ShadowCamera {
        /**
         * Static because Robolectric creates the shadow; tests set it before the picture is taken.
         */
        static byte[] jpeg;

        /**
         * The real Camera this shadow backs, passed to the callback as the camera that took the
         * picture.
         */
        @RealObject
        Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
            // Only the JPEG callback fires; the shutter and raw callbacks are ignored.
            jpegCallback.onPictureTaken(jpeg, camera);
        }
    }

    // A 64x48 landscape JPEG, so a saved height of 64 shows a rotation to upright.
    static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    static ShowPreviewAndEditMessageTextActivity preview(UploaderActivity uploader) {
        // Peek leaves the intent queued, so the caller can still take it with
        // getNextStartedActivity when relaying the result.
        Intent in = shadowOf(uploader).peekNextStartedActivity();
        assertNotNull(in);
        return Robolectric.buildActivity(ShowPreviewAndEditMessageTextActivity.class, in).setup().get();
    }

    // A 120x90 PNG, whose 90-pixel short side is scaled to 32 for the thumb.
    static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
