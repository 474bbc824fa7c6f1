/*
 * Robolectric tests that drive the chat app's attachment paths from end to end. They pick files,
 * contacts, places and voice recordings through the Uploader, send them over FTP and HTTP to the
 * local server that ServerRule runs, and download, open or play what the other account sends.
 * conversation() logs this phone in, registers a second account over HTTP, has it open a session
 * and opens the chat; it sets chatScreen, otherCookie and session, which attach(), sent() and the
 * later post calls need. Documents and CityGeocoder replace the document provider and the
 * geocoder. Most checks poll with until(), calling services() so the app's background work moves
 * on between tries.
 */
package tr.com.elrelix.etkinlik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.elrelix.etkinlik.ChatTest.app;
import static tr.com.elrelix.etkinlik.ChatTest.services;
import static tr.com.elrelix.etkinlik.ChatTest.type;
import static tr.com.elrelix.etkinlik.ChatTest.until;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.FileProvider;
import android.app.Application;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.widget.SeekBar;
import org.robolectric.shadows.ShadowMediaPlayer;
import tr.com.elrelix.tools.drawer.AudioPlayerHandler;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.media.MediaMetadataRetriever;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;
import android.widget.ToggleButton;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.google.gson.JsonParser;

import javax.imageio.ImageIO;

import sun.misc.Unsafe;

import standin.ContactsProviderStandIn;
import standin.Maps;
import tr.com.elrelix.PhoneBook;
import tr.com.elrelix.ServerRule;
import tr.com.elrelix.StartApp;
import tr.com.elrelix.etkinlik.contacts.ContactListActivity;
import tr.com.elrelix.etkinlik.disk.UploaderActivity;
import tr.com.elrelix.etkinlik.helper.TypeUploadError;
import tr.com.elrelix.etkinlik.location.GoogleApiJsonResults;
import tr.com.elrelix.etkinlik.model.RelationConversation;
import tr.com.elrelix.tools.drawer.RecAudioDialogHandler;
import tr.com.elrelix.tools.image.FileCache;
import tr.com.zalviro.R;

/** Attachments and media (J22-J30, J51, J52, J70, J73) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AttachmentTest.CityGeocoder.class)
public class AttachmentTest {

    /** The host's geocoder: every point is in the addresses it is given. */
    @Implements(Geocoder.class)
    public static class CityGeocoder {
        /**
         * Static so that mapsAt can swap the list before the activity geocodes. It is shared by
         * every test in the JVM, so the last list mapsAt set stays until it is replaced. The
         * default is empty, so without mapsAt no address is found.
         */
        static List<Address> addresses = Collections.emptyList();

        /**
         * The coordinates and maxResults are ignored: the list mapsAt last set comes back as it
         * is, for example the single Beyoğlu, İstanbul address.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    /**
     * The first two are this phone's number in full and without its leading country digit, as
     * ProfileTest.loggedIn takes them. OTHER is the second account that conversation() registers.
     */
    private static final String PHONE = "12015550123", NATIONAL = "2015550123", OTHER = "12015550188";

    /**
     * Gives each test the local server; rule.server supplies the files dir, the HTTP port and the
     * maps host used below.
     */
    @Rule
    public ServerRule rule = new ServerRule();

    /** Each test has its own data dir: FileProvider's paths are looked up again, as in a new process. */
    @Before
    public void newProcess() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * Three files are picked in one go. The 75.5 s sound is over one minute, so it is refused and
     * two assets remain. Each kept file is copied into a folder chosen by its type (/files/,
     * /gifs/, /audios/). A later single pick of the same sound, now 42 s long, is queued as the
     * third asset.
     */
    @Test
    public void j22TheUploaderRoutesEachPickedFileByItsMimeType() throws Exception {
        // The Uploader needs a logged-in app, with a session on the local server, before it can
        // run.
        ProfileTest.loggedIn(rule, PHONE, NATIONAL);
        // Picked documents are copied into app storage, which needs the write permission granted
        // on the shadow application.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With REQUEST_CODE_CHOOSE_FILE the Uploader opens the document picker itself on start, so
        // the next started activity is that picker.
        UploaderActivity uploader = uploader(UploaderActivity.REQUEST_CODE_CHOOSE_FILE);
        Intent picker = shadowOf(uploader).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Each Documents.add registers a content URI whose name, size, type and stream all come
        // from the bytes held in memory.
        Uri pdf = Documents.add("rapor.pdf", "application/pdf", bytes(3000));
        Uri gif = Documents.add("kedi.gif", "image/gif", gif());
        Intent picked = new Intent();
        // Several picks come back as ClipData items rather than as the intent's data URI, so the
        // Uploader has to walk the clip.
        picked.setClipData(new ClipData("files", new String[] {"*/*"}, new ClipData.Item(pdf)));
        picked.getClipData().addItem(new ClipData.Item(gif));
        Uri sound = Documents.add("ses.mp3", "audio/mpeg", bytes(2500));
        // Duration metadata is keyed by data source. 75500 ms is 1:15.5, which is past the
        // one-minute limit.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app(), sound), MediaMetadataRetriever.METADATA_KEY_DURATION, "75500");
        picked.getClipData().addItem(new ClipData.Item(sound));
        // receiveResult calls the Uploader's onActivityResult as if the picker had just returned.
        shadowOf(uploader).receiveResult(picker, Activity.RESULT_OK, picked);
        // the sound is over a minute: refused with the warning
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Only the pdf and the gif are listed; the refused sound is not.
        until(() -> app().getListFiles().size() == 2);
        UploaderActivity.Asset file = app().getListFiles().get(0), image = app().getListFiles().get(1);
        assertEquals("application/pdf", file.get(UploaderActivity.Asset.KEY_FILE_MIME_TYPE));
        assertEquals("rapor.pdf", file.get(UploaderActivity.Asset.KEY_ORIGINAL_FILE_NAME));
        assertTrue(((String) file.get(UploaderActivity.Asset.KEY_URI)).contains("/files/"));
        // The copy on disk has the source's 3000 bytes, so the whole stream was read.
        assertEquals(3000, new File(Uri.parse((String) file.get(UploaderActivity.Asset.KEY_URI)).getPath()).length());
        assertEquals("image/gif", image.get(UploaderActivity.Asset.KEY_FILE_MIME_TYPE));
        assertTrue(((String) image.get(UploaderActivity.Asset.KEY_URI)).contains("/gifs/"));
        // The on-screen list must show the same two assets as the app's list.
        assertEquals(2, ((ListView) uploader.findViewById(R.id.listViewUploader)).getAdapter().getCount());
        // a shorter one is queued with its duration
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app(), sound), MediaMetadataRetriever.METADATA_KEY_DURATION, "42000");
        // A single pick arrives as the intent's data URI, not as a clip.
        shadowOf(uploader).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(sound));
        until(() -> app().getListFiles().size() == 3);
        assertEquals("00:42", app().getListFiles().get(2).get(UploaderActivity.Asset.KEY_DURATION));
        assertTrue(((String) app().getListFiles().get(2).get(UploaderActivity.Asset.KEY_URI)).contains("/audios/"));

        // The view argument is not needed, so null is passed; completing sets RESULT_OK for the
        // caller.
        uploader.onClickUploaderComplete(null);
        assertEquals(Activity.RESULT_OK, shadowOf(uploader).getResultCode());
    }

    /**
     * Opened with the share request code, the Uploader starts from the shared URIs. A file picked
     * later is appended to that list instead of replacing it.
     */
    @Test
    public void j22AFilePickedAfterASharedOneIsAddedToIt() throws Exception {
        ProfileTest.loggedIn(rule, PHONE, NATIONAL);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app().setListSharedFiles(new ArrayList<>(List.of(Documents.add("rapor.pdf", "application/pdf", bytes(3000)))));
        // The share flow is given no receiver sessions, only the one shared file.
        app().setListReceiverChatSessions(new ArrayList<>());
        UploaderActivity uploader = uploader(ChatGroupsAndChatsShareActivity.REQUEST_CODE_SHARE_SINGLE_FILES);
        until(() -> app().getAssetListSharedFiles().size() == 1);
        // The select button opens the document picker, which is read back on the next line.
        uploader.onClickSelectFile(null);
        Intent picker = shadowOf(uploader).getNextStartedActivity();
        shadowOf(uploader).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Documents.add("kedi.gif", "image/gif", gif())));
        until(() -> app().getAssetListSharedFiles().size() == 2);
        // The appended file sits at index 1, after the shared one at 0.
        assertEquals("kedi.gif", app().getAssetListSharedFiles().get(1).get(UploaderActivity.Asset.KEY_ORIGINAL_FILE_NAME));
    }

    /**
     * A shared report plus a picked gif. Removing row 1, the gif, must leave the app's shared URI
     * list holding only the report.
     */
    @Test
    public void j22RemovingThePickedFileLeavesTheSharedOne() throws Exception {
        ProfileTest.loggedIn(rule, PHONE, NATIONAL);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri report = Documents.add("rapor.pdf", "application/pdf", bytes(3000));
        app().setListSharedFiles(new ArrayList<>(List.of(report)));
        app().setListReceiverChatSessions(new ArrayList<>());
        UploaderActivity uploader = uploader(ChatGroupsAndChatsShareActivity.REQUEST_CODE_SHARE_SINGLE_FILES);
        until(() -> app().getAssetListSharedFiles().size() == 1);
        uploader.onClickSelectFile(null);
        shadowOf(uploader).receiveResult(shadowOf(uploader).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Documents.add("kedi.gif", "image/gif", gif())));
        until(() -> app().getAssetListSharedFiles().size() == 2);
        ListView files = uploader.findViewById(R.id.listViewUploader);
        ViewGroup row = (ViewGroup) files.getAdapter().getView(1, null, files);
        // The remove control is reached by walking the row's views: the row's last child, that
        // child's first child, then its first child in turn. A change in the row layout changes
        // this path.
        uploader.onClickRemoveFile(((ViewGroup) ((ViewGroup) row.getChildAt(row.getChildCount() - 1)).getChildAt(0)).getChildAt(0));
        assertEquals(List.of(report), app().getListSharedFiles());
    }

    @Test
    public void j26TheContactsButtonPicksAContactAndQueuesItsVCard() throws Exception {
        // Installs a contacts provider that the test fills; addContact returns the new contact's
        // row id.
        ContactsProviderStandIn phoneBook = PhoneBook.install();
        ProfileTest.loggedIn(rule, PHONE, NATIONAL);
        long grace = phoneBook.addContact("Grace Hopper", "+12025550199");
        // -1 matches none of the request codes used in these tests. The first activity read
        // afterwards is the contact picker that the button opens.
        UploaderActivity uploader = uploader(-1);
        uploader.onClickSatelliteContacts(null);
        Intent pick = shadowOf(uploader).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
        // The result's data is the contact's URI, made from its row id, as the platform picker
        // returns it.
        shadowOf(uploader).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, grace)));
        UploaderActivity.Asset card = app().getListFiles().get(0);
        assertEquals("text/x-vcard", card.get(UploaderActivity.Asset.KEY_FILE_MIME_TYPE));
        assertEquals("Grace Hopper.vcf", card.get(UploaderActivity.Asset.KEY_ORIGINAL_FILE_NAME));
        // The vCard is read back from the file its URI points to. Its lines end in CRLF, as the
        // vCard format requires.
        String vcard = new String(Files.readAllBytes(Paths.get(Uri.parse((String) card.get(UploaderActivity.Asset.KEY_URI)).getPath())), StandardCharsets.UTF_8);
        assertTrue(vcard, vcard.contains("FN:Grace Hopper\r\n") && vcard.contains("TEL;TYPE=CELL:+12025550199\r\n"));
    }

    @Test
    public void j28AFileGoesUpByFtpAndReachesTheOtherAccount() throws Exception {
        RelationConversationActivity chat = conversation();
        // 50000 bytes seeded by their length, so the comparison below checks every byte of the
        // upload.
        byte[] pdf = bytes(50000);
        String name = attach(chat, "teklif.pdf", pdf);
        // Keeps polling until the server holds the same bytes and the other account's messages
        // carry the file host path, which is the root plus the stored name.
        until(() -> {
            services();
            return Arrays.equals(pdf, read(rule.server.getFilesDir().resolve(name))) && sent().contains("\"filePath\":\"" + app().getFileHostRoot() + name + "\"");
        });
        // The whole run of fields is matched in order, so a change in how the server orders
        // fileName, filePath, fileMimeType and fileSize fails this check.
        assertTrue(sent().contains("\"fileName\":\"teklif.pdf\",\"filePath\":\"" + app().getFileHostRoot() + name + "\",\"fileMimeType\":\"application/pdf\",\"fileSize\":50000"));
    }

    @Test
    public void j30AFileJustSentOpensFromItsRow() throws Exception {
        RelationConversationActivity chat = conversation();
        attach(chat, "teklif.pdf", bytes(5000));
        until(() -> {
            services();
            // The row gets its server id only once the message is sent, which is the state in
            // which a tap opens the file.
            return row(chat, "teklif.pdf").getId() != null;
        });
        chat.onClickMessage(row(chat, "teklif.pdf"));
        // The file is handed to the viewer as a content URI, not a file path.
        assertEquals("content", shadowOf(chat).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void j28AnUploadThatFailsTenTimesIsMarkedFailed() throws Exception {
        RelationConversationActivity chat = conversation();
        // the FTP server is down
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        // commit() writes at once, so the upload worker reads the dead port on its next try.
        app().getSharedPreferences("alchemy_server", Context.MODE_PRIVATE).edit().putInt("ftp_port", socket.getLocalPort()).commit();
        String name = attach(chat, "teklif.pdf", bytes(5000));
        until(() -> {
            // each time the app is told to process its messages, the worker tries again
            app().sendBroadcast(new Intent("tr.com.elrelix.PROCESS_MESSAGE").setPackage(app().getPackageName()));
            services();
            RelationConversation row = row(chat, "teklif.pdf");
            // The row is marked with the Fail upload error once the retries run out.
            return row != null && row.getTypeUploadError() == TypeUploadError.Fail.getTypeIndexValue();
        });
        // No server id means the message never reached the server.
        assertTrue(row(chat, "teklif.pdf").getId() == null);
        // The stored name must not be in anything the other account received.
        assertTrue(!sent().contains(name));
    }

    @Test
    public void j29TappingAnUploadInProgressCancelsItATapOnTheCancelledOneResendsIt() throws Exception {
        RelationConversationActivity chat = conversation();
        // 15,000,000 bytes keeps the upload running long enough for the test to see progress above
        // zero and tap while it is still in progress.
        byte[] pdf = bytes(15_000_000);
        String name = attach(chat, "sunum.pdf", pdf);
        until(() -> {
            services();
            RelationConversation row = row(chat, "sunum.pdf");
            return row != null && row.getProgress() != null && row.getProgress() > 0;
        });
        chat.onClickMessage(row(chat, "sunum.pdf"));
        until(() -> Boolean.TRUE.equals(row(chat, "sunum.pdf").getIsCanceled()));
        // The server's copy is shorter than the source, so the cancel cut the transfer short.
        assertTrue(read(rule.server.getFilesDir().resolve(name)).length < pdf.length);
        // a later message in the chat wakes the worker: it goes out, the cancelled file does not (and the worker has
        // ended the cancelled run, which marks the row cancelled a second time, before the resend below)
        EditText text = chat.findViewById(R.id.editTextConversationText);
        type(text, "sonra");
        // Sending a text queues a message, and the worker wakes to process it.
        chat.onConversationSendText(null);
        until(() -> {
            services();
            return sent().contains("\"sonra\"");
        });
        // The cancelled file stayed out even though the worker ran.
        assertTrue(!sent().contains(name));

        // A tap on the cancelled row sends it again.
        chat.onClickMessage(row(chat, "sunum.pdf"));
        until(() -> {
            services();
            // a processor still ending the cancelled run misses the wake-up: the next one (the scheduler's) takes it
            app().sendBroadcast(new Intent("tr.com.elrelix.PROCESS_MESSAGE").setPackage(app().getPackageName()));
            // Done only when the whole file is on the server and its name appears in the received
            // messages.
            return Arrays.equals(pdf, read(rule.server.getFilesDir().resolve(name))) && sent().contains(name);
        });
    }

    @Test
    public void j52TheConversationsAudioPlayerPlaysPausesJumpsAndSeeks() throws Exception {
        RelationConversationActivity chat = conversation();
        File voice = new File(app().getCacheDir(), "ses.aac");
        Files.write(voice.toPath(), bytes(3000));
        // ShadowMediaPlayer needs media info registered for each data source: a duration of 20000
        // ms and a preparation delay of 0 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.fromFile(voice)), new ShadowMediaPlayer.MediaInfo(20000, 0));
        AudioPlayerHandler player = new AudioPlayerHandler(app(), chat);
        // Wires the player into the chat's audio dialog, which is looked up by reflection below.
        chat.prepareDrawerPlayer(player);
        // what the conversation's onShowAudoiPlayer does
        player.setUri(Uri.fromFile(voice));
        // The dialog and the MediaPlayer are read from private fields by name, so renaming either
        // field breaks this test.
        Dialog dialog = ReflectionHelpers.getField(chat, "audioPlayerDialog");
        dialog.show();
        MediaPlayer media = ReflectionHelpers.getField(player, "mediaPlayer");
        dialog.findViewById(R.id.buttonAudioPlayerPlay).performClick();
        // The end label shows the full 20000 ms duration in minutes and seconds.
        assertEquals("0 min, 20 sec", ((TextView) dialog.findViewById(R.id.timerPlayerEnd)).getText().toString());
        // Advances the main looper clock by 6.05 s, so the begin label, which counts whole
        // seconds, reads 6.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(6050));
        assertEquals("0 min, 6 sec", ((TextView) dialog.findViewById(R.id.timerPlayerBegin)).getText().toString());
        dialog.findViewById(R.id.buttonAudioPlayerPause).performClick();
        assertTrue(!media.isPlaying());
        // Fast forward from about 6000 ms lands at 11000 ms, a 5000 ms step, checked to within 100
        // ms.
        dialog.findViewById(R.id.buttonAudioPlayerFastFwd).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        assertEquals(11000, media.getCurrentPosition(), 100);
        // Rewind takes the same 5000 ms step back, from 11000 ms to 6000 ms.
        dialog.findViewById(R.id.buttonAudioPlayerRewind).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        assertEquals(6000, media.getCurrentPosition(), 100);
        ((SeekBar) dialog.findViewById(R.id.seekPlayerBar)).setProgress(15000);
        // The bar's progress is taken as a position in ms: 15000 moves the paused player to 15 s.
        until(() -> media.getCurrentPosition() >= 15000);
        // the seek lands once: the paused player stays where it was put
        Thread.sleep(300);
        // The real sleep and then the main looper idle let any pending update run; the position
        // must still be 15000 ms, within 100 ms.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(15000, media.getCurrentPosition(), 100);
    }

    /** Attach, File: the document picker gives the named file, the Uploader completes; returns the uploaded name. */
    String attach(RelationConversationActivity chat, String file, byte[] content) throws Exception {
        // The Uploader copies the picked file into app storage, so write access is granted first.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The attach button starts the Uploader; its intent is read back so the test can build
        // that activity itself.
        chat.onClickAttachFile(null);
        Intent toUploader = shadowOf(chat).getNextStartedActivity();
        // The chat is paused and then stopped, as Android does when the Uploader covers it.
        chatScreen.pause().stop();
        // setup() runs create, start and resume, and the Uploader opens the picker on its own.
        UploaderActivity uploader = Robolectric.buildActivity(UploaderActivity.class, toUploader).setup().get();
        Intent picker = shadowOf(uploader).getNextStartedActivity();
        shadowOf(uploader).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Documents.add(file, "application/pdf", content)));
        // The copy runs in the background, so the test waits for the one asset.
        until(() -> app().getListFiles().size() == 1);
        uploader.onClickUploaderComplete(null);
        // back in the chat: the result comes before it resumes
        chatScreen.restart();
        shadowOf(chat).receiveResult(toUploader, shadowOf(uploader).getResultCode(), null);
        chatScreen.resume();
        // KEY_NAME is the name stored on the file host, not the original name. Tests resolve it
        // inside the server's files dir.
        return (String) app().getListFiles().get(0).get(UploaderActivity.Asset.KEY_NAME);
    }

    @Test
    public void j30AReceivedFileResumesItsDownloadAndOpensInAnotherApp() throws Exception {
        // the other account's file, already on the file host (its FTP upload), and its message
        byte[] pdf = bytes(200000);
        // The file is placed straight into the server's files dir, which its HTTP port serves
        // under /files/.
        Files.write(rule.server.getFilesDir().resolve("fatura.pdf"), pdf);
        String url = "http://127.0.0.1:" + rule.server.getHttpPort() + "/files/fatura.pdf";
        // The form fields are URL-encoded: the type's slash becomes %2F, and Uri.encode handles
        // the URL.
        RelationConversationActivity chat = conversation("fileName=fatura.pdf&fileMimeType=application%2Fpdf&filePath=" + Uri.encode(url) + "&fileSize=" + pdf.length);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        until(() -> {
            services();
            // Waits until the received message is listed and has its server id, before the tap.
            return row(chat, "fatura.pdf") != null && row(chat, "fatura.pdf").getId() != null;
        });
        // an earlier download stopped half way
        File partial = new File(FileCache.getDiskCacheDir(app(), "files"), url.hashCode() + ".pdf");
        partial.getParentFile().mkdirs();
        Files.write(partial.toPath(), Arrays.copyOf(pdf, 120000));

        RelationConversation received = row(chat, "fatura.pdf");
        chat.onClickMessage(received);
        until(() -> Boolean.TRUE.equals(received.getIsDownloaded()));
        // An exact match means the rest was appended at offset 120000 with nothing written twice.
        assertTrue(Arrays.equals(pdf, read(partial.toPath())));
        // A second tap on a downloaded row opens the file instead of downloading it.
        chat.onClickMessage(received);
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        // The file reaches the viewer as a content URI, with the pdf type taken from the message.
        assertEquals("content", open.getData().getScheme());
    }

    @Test
    public void j30AReceivedFileMissingOnTheHostIsNotMarkedDownloaded() throws Exception {
        // the message names a file the file host does not have (404)
        String url = "http://127.0.0.1:" + rule.server.getHttpPort() + "/files/yok.pdf";
        // The 3000-byte size is declared in the message; the host has no such file.
        RelationConversationActivity chat = conversation("fileName=yok.pdf&fileMimeType=application%2Fpdf&filePath=" + Uri.encode(url) + "&fileSize=3000");
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        until(() -> {
            services();
            return row(chat, "yok.pdf") != null && row(chat, "yok.pdf").getId() != null;
        });
        RelationConversation received = row(chat, "yok.pdf");
        chat.onClickMessage(received);
        // The download may end either way, so the test waits for either flag. The stored row, not
        // the listed one, must not be marked downloaded.
        until(() -> Boolean.TRUE.equals(received.getIsCanceled()) || Boolean.TRUE.equals(received.getIsDownloaded()));
        assertTrue(!Boolean.TRUE.equals(app().getTellMeRelationConversationData().getRelationConversation(received.getId()).getIsDownloaded()));
    }

    @Test
    public void j30AMapPartlyOnDiskIsWrittenWholeFromAHostThatIgnoresRange() throws Exception {
        RelationConversationActivity chat = conversation();
        // A static map URL on the maps host, in the same form the app builds, with its marker at
        // fixed coordinates.
        String map = "http://127.0.0.1:" + rule.server.maps.getPort() + "/maps/api/staticmap?markers=icon:http://assets.example/data/pin-8-24.ico%7C41.0421,29.0067&zoom=15&size=320x220&scale=1";
        // The expected bytes come straight from the maps host, from the same URL the app will ask
        // for.
        byte[] png = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(map)).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
        // an earlier download stopped half way
        File partial = new File(FileCache.getDiskCacheDir(app(), "images"), String.valueOf(map.hashCode()));
        partial.getParentFile().mkdirs();
        // Half the PNG is on disk. A host that ignores Range sends the whole body, so appending it
        // would leave a file one and a half times too long.
        Files.write(partial.toPath(), Arrays.copyOf(png, png.length / 2));
        // messageNo 2 follows the greeting that conversation() sends as 1. The map link type marks
        // the message as a map, and definition holds the link that a tap opens.
        post("/m2m/stdsvc/etkinlik/send-message.jsp", "chatSessionId=" + session + "&messageNo=2&fileName=konum&fileMimeType=application/vnd.alchemy.link.map&filePath="
                + Uri.encode(map) + "&definition=" + Uri.encode("https://www.google.com/maps?q=loc:41.0421,29.0067(Konum)"), otherCookie);
        until(() -> {
            services();
            RelationConversation row = row(chat, "konum");
            return row != null && Boolean.TRUE.equals(app().getTellMeRelationConversationData().getRelationConversation(row.getId()).getIsDownloaded());
        });
        // The file must equal the PNG exactly, so the partial half was overwritten rather than
        // extended.
        assertTrue(Arrays.equals(png, read(partial.toPath())));
    }

    @Test
    public void j30AReceivedFileSentWithoutItsLengthIsWrittenWhole() throws Exception {
        // a file on another web host that sends it chunked, without a Content-Length
        byte[] pdf = bytes(20000);
        // Port 0 lets the system choose a free port, which getAddress() reports below.
        com.sun.net.httpserver.HttpServer host = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(0), 0);
        host.createContext("/", exchange -> {
            // In com.sun.net.httpserver a length of 0 means a chunked body of any length, so no
            // Content-Length is sent.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(pdf);
            exchange.close();
        });
        host.start();
        try {
            String url = "http://localhost:" + host.getAddress().getPort() + "/fatura.pdf";
            RelationConversationActivity chat = conversation("fileName=fatura.pdf&fileMimeType=application%2Fpdf&filePath=" + Uri.encode(url) + "&fileSize=" + pdf.length);
            shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            until(() -> {
                services();
                return row(chat, "fatura.pdf") != null && row(chat, "fatura.pdf").getId() != null;
            });
            RelationConversation received = row(chat, "fatura.pdf");
            chat.onClickMessage(received);
            until(() -> Boolean.TRUE.equals(received.getIsDownloaded()));
            // The whole file must be on disk under the files cache name, the URL's hashCode plus
            // ".pdf".
            assertTrue(Arrays.equals(pdf, read(new File(FileCache.getDiskCacheDir(app(), "files"), url.hashCode() + ".pdf").toPath())));
        } finally {
            // Stopped in finally, so the port is released even when an assertion fails.
            host.stop(0);
        }
    }

    @Test
    public void j30AThumbnailOnAnotherHostIsFetchedWithoutTheSessionCookie() throws Exception {
        // a picture whose thumbnail lies on another web host (by name: cookies are kept per host name)
        com.sun.net.httpserver.HttpServer host = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(0), 0);
        // Handlers run on the server's own threads, so the list is synchronized for the test
        // thread that reads it.
        List<String> cookies = Collections.synchronizedList(new ArrayList<>());
        host.createContext("/", exchange -> {
            // getFirst returns null when there is no Cookie header. String.valueOf turns that into
            // "null", which the assertion below matches.
            cookies.add(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
            // 404 with length -1 sends no body; only the request headers matter here.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        host.start();
        try {
            String thumb = Uri.encode("http://localhost:" + host.getAddress().getPort() + "/kedi.thumb.jpeg");
            conversation("fileName=kedi.jpeg&fileMimeType=image%2Fjpeg&filePath=" + thumb + "&thumbnailImagePath=" + thumb);
            // Waits for the first thumbnail request from the row.
            until(() -> !cookies.isEmpty());
            // Each request must have arrived without a Cookie header.
            assertTrue(cookies.toString(), cookies.stream().allMatch("null"::equals));
        } finally {
            host.stop(0);
        }
    }

    @Test
    public void j24AVoiceMessageUnder1000BytesIsRefusedALongerOneIsSentWithItsDuration() throws Exception {
        RelationConversationActivity chat = conversation();
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // a short tap on the mic: the "hold to record" snackbar
        chat.findViewById(R.id.imageButtonConversationRecordAudio).performClick();
        // Idling the main looper lets the snackbar's view be added before the search below.
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> shown = new ArrayList<>();
        // Finds views by their text anywhere in the window; exactly one must show the
        // hold-to-record hint.
        chat.getWindow().getDecorView().findViewsWithText(shown, "Kayıt için basılı tutun..", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
        // a tap that ends before any audio is written
        UploaderActivity refused = record(chat, 0);
        assertEquals(chat.getString(R.string.general_record_size_warning), ShadowToast.getTextOfLatestToast());
        assertTrue(app().getListFiles().isEmpty());
        // Closes the refused Uploader before the next recording opens another one.
        refused.onBack(null);

        UploaderActivity uploader = record(chat, 6000);
        UploaderActivity.Asset voice = app().getListFiles().get(0);
        // The 4200 ms of duration metadata is shown as "00:04".
        assertEquals("00:04", voice.get(UploaderActivity.Asset.KEY_DURATION));
        uploader.onClickUploaderComplete(null);
        // record() only peeked at the started intent, so it is still queued here and can be taken
        // to deliver the Uploader's result to the chat.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, shadowOf(uploader).getResultCode(), null);
        String name = (String) voice.get(UploaderActivity.Asset.KEY_NAME);
        until(() -> {
            services();
            // The server copy must have all 6000 bytes, and the message must carry the duration.
            return read(rule.server.getFilesDir().resolve(name)).length == 6000 && sent().contains("\"duration\":\"00:04\"");
        });
    }

    @Test
    public void j24TheRecorderClosedWithItsDismissIconStillRecordsNextTime() throws Exception {
        RelationConversationActivity chat = conversation();
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // The long click opens the recorder dialog; the dismiss icon then closes it without
        // recording.
        chat.findViewById(R.id.imageButtonConversationRecordAudio).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.imageViewAudioRecorderDismiss).performClick();
        record(chat, 6000);
        // A second recording works as usual and gets its duration.
        assertEquals("00:04", app().getListFiles().get(0).get(UploaderActivity.Asset.KEY_DURATION));
    }

    /** Holds the mic button (the microphone gives `bytes` bytes, 4.2 s) and lets go: the Uploader the chat opens. */
    UploaderActivity record(RelationConversationActivity chat, int bytes) throws Exception {
        // The long click opens the recorder dialog, whose timer button records while it is held.
        chat.findViewById(R.id.imageButtonConversationRecordAudio).performLongClick();
        View button = ShadowDialog.getLatestDialog().findViewById(R.id.recAudioTimerButton);
        // obtain takes the down time, event time, action, x, y and meta state; only the action
        // matters here.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The handler publishes the recording's file URI in a static field once recording starts
        // on touch down.
        Uri file = RecAudioDialogHandler.selectedFile;
        // In place of the microphone, the test writes the bytes to the recording's path and
        // registers a 4200 ms duration. With 0 bytes the file is left as the recorder made it.
        if (bytes > 0) {
            Files.write(Paths.get(file.getPath()), bytes(bytes));
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app(), file), MediaMetadataRetriever.METADATA_KEY_DURATION, "4200");
        }
        // Letting go ends the recording, and the chat starts the Uploader for a result.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // peek leaves the intent queued, so a caller can still take it with
        // getNextStartedActivityForResult.
        Intent toUploader = shadowOf(chat).peekNextStartedActivityForResult().intent;
        // The request code tells the chat that the later result is a recording.
        assertEquals(RelationConversationActivity.REQUEST_CODE_RECORD_AUDIO, shadowOf(chat).peekNextStartedActivityForResult().requestCode);
        return Robolectric.buildActivity(UploaderActivity.class, toUploader).setup().get();
    }

    /** The messages the other account gets (get-messages.jsp as its phone). */
    String sent() {
        // Asks for the messages as the other account, with its cookie. The body is searched as raw
        // text by the callers.
        try {
            return post("/m2m/stdsvc/etkinlik/get-messages.jsp", "chatSessionId=" + session, otherCookie).body();
        } catch (Exception e) {
            // Wrapped as unchecked so that sent() can be called inside the until lambdas.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the first listed RelationConversation whose file name matches. Other item types in
     * the adapter are skipped, and null is returned while no such row exists, so callers check for
     * null.
     */
    static RelationConversation row(RelationConversationActivity chat, String fileName) {
        ListView list = chat.findViewById(R.id.listViewConversation);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof RelationConversation && fileName.equals(((RelationConversation) item).getFileName())) return (RelationConversation) item;
        }
        return null;
    }

    @Test
    public void j25APlaceFromTheListIsSentAsAMapWithItsPreviewAtTheMapsHost() throws Exception {
        RelationConversationActivity chat = conversation();
        // Granted before the attach button, which starts the maps screen.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        chat.onClickAttachLocation(null);
        Intent toMaps = shadowOf(chat).getNextStartedActivity();
        // The chat is paused before the maps activity is built and stopped after it, the order in
        // which Android covers one activity with another.
        chatScreen.pause();
        MapsActivity maps = mapsAt(41.0359, 28.9829);
        chatScreen.stop();
        ListView places = maps.findViewById(R.id.listViewPoiNearby);
        until(() -> places.getAdapter().getCount() > 0);
        // The first place from the maps host is the nearest cafe.
        assertEquals("Kahve Durağı", ((GoogleApiJsonResults) places.getAdapter().getItem(0)).getName());
        places.performItemClick(null, 0, 0);
        // The maps screen's result code and intent are delivered to the chat, as the system would
        // on return.
        shadowOf(chat).receiveResult(toMaps, shadowOf(maps).getResultCode(), shadowOf(maps).getResultIntent());
        chatScreen.restart().resume();

        until(() -> {
            services();
            // The link holds the place's coordinates, not the device's 41.0359,28.9829. The name
            // after them is form-encoded, with a space as '+', and is matched only up to its first
            // non-ASCII letter.
            return sent().contains("google.com/maps?q=loc:41.0358,28.9828(Kahve+Dura");
        });
        // The preview is a static map URL on the maps host with the marker at the place, plus
        // language and key parameters. The '|' separator appears in it without encoding.
        String preview = "http://127.0.0.1:" + rule.server.maps.getPort() + "/maps/api/staticmap?markers=icon:http://assets.example/data/pin-8-24.ico|41.0358,28.9828&zoom=15&size=320x220&scale=1&language=tr&key=YOUR_MAPS_API_KEY";
        assertTrue(sent().contains("\"filePath\":\"" + preview + "\""));

        // their map comes into the open chat: its row fetches the preview from the maps host (the stored row is
        // checked, as a second copy of the message may replace the listed one while the first one downloads)
        post("/m2m/stdsvc/etkinlik/send-message.jsp", "chatSessionId=" + session + "&messageNo=2&fileName=konum&fileMimeType=application/vnd.alchemy.link.map&filePath="
                + Uri.encode(preview.replace("41.0358,28.9828", "41.0421,29.0067")) + "&definition=" + Uri.encode("https://www.google.com/maps?q=loc:41.0421,29.0067(Konum)"), otherCookie);
        until(() -> {
            services();
            RelationConversation map = row(chat, "konum");
            return map != null && Boolean.TRUE.equals(app().getTellMeRelationConversationData().getRelationConversation(map.getId()).getIsDownloaded());
        });
        // a tap opens the maps link
        ChatTest.drain(chat);
        chat.onClickMessage(row(chat, "konum"));
        // A tap opens the message's definition link, not the preview image.
        assertEquals("https://www.google.com/maps?q=loc:41.0421,29.0067(Konum)", shadowOf(chat).getNextStartedActivity().getDataString());
    }

    @Test
    public void j51TheImageViewerTogglesItsOverlaysAndSharesACopy() throws Exception {
        File image = new File(app().getCacheDir(), "kedi.png");
        // A 64×48 PNG of black pixels, written to the app cache.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", image);
        Intent in = new Intent(app(), ShowImageActivity.class).putExtra("uri", image.getPath()).putExtra("message", "Kedi")
                .putExtra("title", "Ada").putExtra("extension", ".png");
        ShowImageActivity viewer = Robolectric.buildActivity(ShowImageActivity.class, in).setup().get();
        View title = viewer.findViewById(R.id.linearLayoutTitle), text = viewer.findViewById(R.id.textViewMessage);
        // One tap on the image hides the title bar and the message text.
        viewer.findViewById(R.id.imageView).performClick();
        assertEquals(View.GONE, title.getVisibility());
        assertEquals(View.GONE, text.getVisibility());
        // A second tap shows them again, with the message from the intent.
        viewer.findViewById(R.id.imageView).performClick();
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("Kedi", ((TextView) text).getText().toString());

        // Points the JDK's temp dir at the app cache before sharing, so a temporary copy lands
        // under the cache.
        tmpdirIsTheCache();
        viewer.onClickShare(null);
        // The started activity is a chooser; the real send intent is carried inside EXTRA_INTENT.
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI is served by the app's own FileProvider, whose authority is the package
        // name plus ".fileprovider".
        assertEquals(app().getPackageName() + ".fileprovider", shared.getAuthority());
        // The bytes read through the content resolver must equal the source image.
        assertTrue(Arrays.equals(Files.readAllBytes(image.toPath()), app().getContentResolver().openInputStream(shared).readAllBytes()));
    }

    @Test
    public void j73TheContactListGivesBackThePickedContactsVCardFile() throws Exception {
        ContactsProviderStandIn phoneBook = PhoneBook.install();
        phoneBook.addContact("Grace Hopper", "+12025550199");
        phoneBook.addContact("Alan Turing", "+441632960001");
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ContactListActivity contacts = Robolectric.buildActivity(ContactListActivity.class).setup().get();
        ListView list = contacts.findViewById(R.id.contactsListView);
        // Contacts load in the background, so the test waits for both rows.
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Position 1 holds the first contact added here; its card is checked below.
        shadowOf(list).performItemClick(1);
        Intent result = shadowOf(contacts).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(contacts).getResultCode());
        assertEquals("text/x-vcard", result.getType());
        String vcard = new String(Files.readAllBytes(Paths.get(result.getData().getPath())), StandardCharsets.UTF_8);
        assertTrue(vcard, vcard.contains("FN:Grace Hopper\r\n"));
        // The card is written into the files disk cache dir.
        assertTrue(result.getData().getPath(), result.getData().getPath().startsWith(FileCache.getDiskCacheDir(contacts, "files").getPath()));
    }

    @Test
    public void j73ANameWithTwoSpacesIsListedWithItsInitials() throws Exception {
        // Two spaces between the words leave an empty word in between, which must not stop the
        // second initial from being found.
        PhoneBook.install().addContact("Ada  Lovelace", "+442079460000");
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ContactListActivity contacts = Robolectric.buildActivity(ContactListActivity.class).setup().get();
        ListView list = contacts.findViewById(R.id.contactsListView);
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        // The letter badge holds the first letters of the two words.
        assertEquals("AL", ((TextView) row.findViewById(R.id.letterContactTextView)).getText().toString());
    }

    @Test
    public void j25PlaceListAndTextSearchGiveThePlacesCoordinates() throws Exception {
        // A place registered on the maps host at 41.0221,28.9770, about 0.0001° from the GPS
        // location below.
        Maps.Place pier = rule.server.maps.add("İskele Çay Bahçesi", "Rıhtım Caddesi 3, Karaköy", "İstanbul", "cafe", 41.0221, 28.9770);
        MapsActivity maps = mapsAt(41.0222, 28.9771);
        ListView list = maps.findViewById(R.id.listViewPoiNearby);
        until(() -> list.getAdapter().getCount() > 0);
        list.performItemClick(null, 0, 0);
        assertEquals("41.0221", shadowOf(maps).getResultIntent().getStringExtra("lat"));
        // The extra is the coordinate converted to text, so 28.9770 comes back as "28.977".
        assertEquals("28.977", shadowOf(maps).getResultIntent().getStringExtra("lng"));
        // The address extra is the place's name and its address on two lines.
        assertEquals(pier.name + "\n" + pier.address, shadowOf(maps).getResultIntent().getStringExtra("address"));

        // text search: the typed words and the device's city
        MapsActivity search = mapsAt(41.0222, 28.9771);
        ListView found = search.findViewById(R.id.listViewPoiNearby);
        until(() -> found.getAdapter().getCount() > 0);
        ((ToggleButton) search.findViewById(R.id.buttonSearchLocation)).setChecked(true);
        EditText text = search.findViewById(R.id.textSearchLocation);
        text.setText("pera müzesi");
        // Only the Enter key's down event is sent, and that starts the search.
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        until(() -> found.getAdapter().getCount() == 1);
        found.performItemClick(null, 0, 0);
        assertEquals("41.0317", shadowOf(search).getResultIntent().getStringExtra("lat"));
        assertEquals("28.9752", shadowOf(search).getResultIntent().getStringExtra("lng"));
        // The address ends with the geocoder's line and area from mapsAt.
        assertTrue(shadowOf(search).getResultIntent().getStringExtra("address").endsWith("Beyoğlu, İstanbul"));
    }

    /**
     * A conversation with another account: this phone logs in from the launcher, the other account opens the
     * session, greets and sends its other messages (over HTTP, as its own phone), the chat opens from the chat list.
     */
    RelationConversationActivity conversation(String... theirMessages) throws Exception {
        // loggedIn returns the chat list activity, which later opens the session.
        ChatGroupsAndChatsActivity chats = ProfileTest.loggedIn(rule, PHONE, NATIONAL);
        services();
        // register returns the new account's password, used for its login below.
        String password = rule.register(OTHER);
        // Keeps only the name=value part of Set-Cookie, before its first ';', for use in a Cookie
        // header.
        otherCookie = post("/public/m2m/login", "user=" + OTHER + "&password=" + password, null).headers().firstValue("Set-Cookie").get().split(";")[0];
        // The new session's id is read from result.id in the JSON reply.
        session = JsonParser.parseString(post("/m2m/stdsvc/etkinlik/start-one-on-one-session.jsp", "chateeId=" + app().getChateeId(), otherCookie).body())
                .getAsJsonObject().getAsJsonObject("result").get("id").getAsString();
        post("/m2m/stdsvc/etkinlik/send-message.jsp", "chatSessionId=" + session + "&messageNo=1&text=Merhaba", otherCookie);
        // The extra messages are numbered from 2 on, after the greeting, and each one adds its own
        // form fields.
        for (int i = 0; i < theirMessages.length; i++)
            post("/m2m/stdsvc/etkinlik/send-message.jsp", "chatSessionId=" + session + "&messageNo=" + (i + 2) + "&" + theirMessages[i], otherCookie);
        until(() -> {
            services();
            // The session must reach the local store before the chat list can select it.
            return app().getTellMeChatSessionData().getChatSession(session) != null;
        });
        chats.onChatSessionSelected(app().getTellMeChatSessionData().getChatSession(session));
        // StartApp.next supplies the intent that selecting the session started. The controller is
        // kept so that tests can drive the chat's lifecycle.
        chatScreen = Robolectric.buildActivity(RelationConversationActivity.class, StartApp.next(chats)).setup();
        return chatScreen.get();
    }

    /**
     * Set by conversation(); null until it has run.
     */
    ActivityController<RelationConversationActivity> chatScreen;
    /**
     * The other account's login cookie and the id of the session it opened.
     */
    String otherCookie, session;

    HttpResponse<String> post(String path, String form, String cookie) throws Exception {
        HttpRequest.Builder r = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + rule.server.getHttpPort() + path))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        // No cookie is sent for the login itself.
        if (cookie != null) r.header("Cookie", cookie);
        // A new client for each request keeps no cookie store, so the account is carried only by
        // the header.
        return HttpClient.newHttpClient().send(r.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * A missing or unreadable file gives an empty array, so a poll that compares bytes simply
     * fails until the upload writes the file.
     */
    static byte[] read(java.nio.file.Path file) {
        try {
            return Files.readAllBytes(file);
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /** The Uploader as the conversation opens it (its request code in the intent). */
    static UploaderActivity uploader(int requestCode) {
        // The Uploader reads the requestCode extra to decide how it starts.
        Intent in = new Intent(RuntimeEnvironment.getApplication(), UploaderActivity.class).putExtra("requestCode", requestCode);
        return Robolectric.buildActivity(UploaderActivity.class, in).setup().get();
    }

    /** Android's java.io.tmpdir is the app's cache; the JDK reads it once per JVM, so the host sets its copy too. */
    static void tmpdirIsTheCache() throws Exception {
        // Creating a temp file loads File$TempDirectory, which reads java.io.tmpdir once into a
        // static field.
        File.createTempFile("tmp", null).delete();
        // The static field is found by reflection, and the Unsafe instance comes from its private
        // theUnsafe field.
        Field field = Class.forName("java.io.File$TempDirectory").getDeclaredField("tmpdir"), unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Unsafe unsafe = (Unsafe) unsafeField.get(null);
        // putObject writes the app cache dir straight into that static field, at its base and
        // offset.
        unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), app().getCacheDir());
    }

    /**
     * Seeded with n, so the same size gives the same bytes on every run, while different sizes
     * differ.
     */
    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        new Random(n).nextBytes(b);
        return b;
    }

    /** A small GIF image, as a camera roll would hold it. */
    static byte[] gif() throws Exception {
        // A 40×30 image of black pixels, encoded as GIF.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "gif", out);
        return out.toByteArray();
    }

    /** The host's documents provider: the files the user has (made at run time), as the document picker hands them back. */
    public static class Documents extends ContentProvider {
        /**
         * The platform's external storage documents authority, so the URIs have the same form as
         * real picks.
         */
        static final String AUTHORITY = "com.android.externalstorage.documents";
        /**
         * Keyed by display name, so a second add with the same name replaces the first. The map is
         * static and shared by all tests.
         */
        static final Map<String, Object[]> FILES = new HashMap<>();

        static Uri add(String name, String mime, byte[] content) {
            // Registers the provider for the authority on every call.
            Robolectric.setupContentProvider(Documents.class, AUTHORITY);
            FILES.put(name, new Object[] {mime, content});
            // The document id "primary:Download/<name>" is encoded into the path. For example,
            // "rapor.pdf" becomes ".../document/primary%3ADownload%2Frapor.pdf", and
            // getLastPathSegment decodes it back.
            Uri uri = Uri.parse("content://" + AUTHORITY + "/document/primary%3ADownload%2F" + Uri.encode(name));
            // Each openInputStream on this URI gets a fresh stream over the same bytes.
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(content));
            return uri;
        }

        static Object[] file(Uri uri) {
            // Strips the "primary:Download/" prefix from the decoded last segment; a name that was
            // never added gives null.
            return FILES.get(uri.getLastPathSegment().substring("primary:Download/".length()));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row with the display name, size and type columns the Uploader reads; the
            // projection, selection and order are ignored.
            MatrixCursor c = new MatrixCursor(new String[] {"_display_name", "_size", "mime_type"});
            c.addRow(new Object[] {uri.getLastPathSegment().substring("primary:Download/".length()), ((byte[]) file(uri)[1]).length, file(uri)[0]});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // The type given to add() for this name.
            return (String) file(uri)[0];
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns null, and delete and update return 0.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** MapsActivity with the location permission and the GPS at lat,lng, in İstanbul (the host's geocoder). */
    static MapsActivity mapsAt(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A Turkish-locale address with İstanbul as its area and Beyoğlu as its first line, which
        // the geocoder returns for any point.
        Address address = new Address(new Locale("tr", "TR"));
        address.setAdminArea("İstanbul");
        address.setAddressLine(0, "Beyoğlu");
        CityGeocoder.addresses = Collections.singletonList(address);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // An accuracy of 12.6 m, stamped with the current time so the reading counts as recent.
        location.setAccuracy(12.6f);
        location.setTime(System.currentTimeMillis());
        // GPS is enabled before the activity starts, so its request for updates uses that
        // provider.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        // Idling lets the activity's start-up work run, so it is listening for updates before
        // simulateLocation sends the reading.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(manager).simulateLocation(location);
        return maps;
    }
}
