package tr.com.elrelix.conference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.elrelix.etkinlik.ChatTest.app;
import static tr.com.elrelix.etkinlik.ChatTest.services;
import static tr.com.elrelix.etkinlik.ChatTest.until;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.view.WindowManager;
import android.widget.EditText;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.Chats;
import standin.Conferences;
import standin.Devices;
import tr.com.elrelix.ServerRule;
import tr.com.elrelix.StartApp;
import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.etkinlik.ChatGroupsAndChatsActivity;
import tr.com.elrelix.etkinlik.IncomingCallActivity;
import tr.com.elrelix.etkinlik.RelationConversationActivity;
import tr.com.elrelix.etkinlik.SelectChateeForGroupConferenceActivity;
import tr.com.elrelix.etkinlik.LoginActivity;
import tr.com.elrelix.etkinlik.SignupActivity;
import tr.com.elrelix.etkinlik.WelcomeActivity;
import tr.com.elrelix.etkinlik.camera.VideoConferenceActivity;
import tr.com.elrelix.etkinlik.firebase.MainActivity;
import tr.com.elrelix.etkinlik.firebase.TellMeFirebaseMessagingService;
import tr.com.elrelix.etkinlik.model.RelationChateeChatGroup;
import tr.com.elrelix.etkinlik.model.RelationConversation;
import tr.com.elrelix.etkinlik.helper.TypeApplicationState;
import tr.com.elrelix.etkinlik.helper.videoconf.ClientThread;
import tr.com.elrelix.etkinlik.helper.videoconf.MessageListener;
import tr.com.elrelix.etkinlik.helper.websocket.OpCode;
import tr.com.zalviro.R;

/** Conferences and calls (J53, J54) against the server stand-in and its conference server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ConferenceTest.ShadowYuvImageJpeg.class)
public class ConferenceTest {

    /** Robolectric has no YuvImage: a camera frame's JPEG is made here from its luma (the host's camera part). */
    @Implements(YuvImage.class)
    public static class ShadowYuvImageJpeg {
        @Implementation
        protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height, int[] offsets, int[] strides, int quality, OutputStream out, byte[] tmp) {
            // Only the luma plane is read, and each Y byte becomes a gray pixel, so the JPEG holds
            // a grayscale image and chroma is ignored.
            int[] argb = new int[width * height];
            for (int i = 0; i < argb.length; i++) {
                // Pixel i sits in row i / width and column i % width of plane 0. For example, with
                // width 4, stride 4 and offset 0, pixel 5 reads byte 0 + 1·4 + 1 = 5.
                int y = yuv[offsets[0] + i / width * strides[0] + i % width] & 0xFF;
                argb[i] = Color.rgb(y, y, y);
            }
            return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
    }

    /**
     * Three account phone numbers: the app logs in as ME, and OTHER and THIRD act as other members
     * through Phone.
     */
    private static final String ME = "12015550123", OTHER = "12015550124", THIRD = "12015550125";

    @Rule
    public ServerRule rule = new ServerRule();

    @Test
    public void j53MembersSeeAndHearEachOtherThroughTheConferenceServer() throws Exception {
        login();
        Phone phone = new Phone(OTHER);
        String other = phone.id;
        // The other phone opens a one-on-one session with me and sends a meeting message into it;
        // the code comes back in that message.
        String code = phone.meeting(phone.post("start-one-on-one-session.jsp", "chateeId=" + app().getChateeId()).get("id").getAsString(), app().getChateeId());
        // The code is preset in the app, so the start screen's OK joins that meeting without
        // typing.
        app().setConferenceActivationCode(code);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the microphone's and the other member's sound: a tone made here
        byte[] tone = new byte[1600];
        // 800 16-bit samples: each even (low) byte stays 0, and each odd byte holds the high half
        // of a little-endian sample, 100·sin(i/10).
        for (int i = 0; i < tone.length; i += 2) tone[i + 1] = (byte) (100 * Math.sin(i / 10.0));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(100); // 8 kHz 16-bit: 1600 bytes a 100 ms, as a microphone gives them
                } catch (InterruptedException e) {
                    return 0;
                }
                System.arraycopy(tone, 0, audioData, offsetInBytes, Math.min(sizeInBytes, tone.length));
                // Each read returns at most one tone, 1600 bytes, however large a buffer is asked
                // for.
                return Math.min(sizeInBytes, tone.length);
            }
        });
        List<byte[]> heard = new CopyOnWriteArrayList<>();
        // Collects every buffer the app plays, so the test can check the sound it receives from
        // the peer.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> heard.add(data));

        StartVideoConferenceActivity start = Robolectric.buildActivity(StartVideoConferenceActivity.class).setup().get();
        start.onClickVideoConferenceOk(null);
        ActivityController<VideoConferenceActivity> screen = Robolectric.buildActivity(VideoConferenceActivity.class, started(VideoConferenceActivity.class)).setup();
        VideoConferenceActivity conference = screen.get();

        // The peer joins the same code as the other member.
        Member peer = new Member(code, other);
        // sendFrame always returns false, so each poll that has not yet seen both an image and a
        // sound pushes one more preview frame; once both have arrived, the short-circuit stops the
        // frames.
        until(() -> peer.images.size() > 0 && peer.sounds.size() > 0 || sendFrame(conference));
        // the other member sees my camera's frame and hears my microphone
        Bitmap seen = BitmapFactory.decodeByteArray(peer.images.get(0), 0, peer.images.get(0).length);
        // The decoded JPEG is as wide as the camera preview.
        assertEquals(Camera.open().getParameters().getPreviewSize().width, seen.getWidth());
        // The first sound packet the peer receives is one whole microphone read, unchanged.
        assertArrayEquals(tone, peer.sounds.get(0));
        // The peer now sends a red frame and the tone back; the app should show the frame as the
        // single child of the remote layout and play the tone.
        peer.thread.sendMessage(OpCode.BinaryImage, jpeg(Color.RED), 0, jpeg(Color.RED).length);
        peer.thread.sendMessage(OpCode.BinaryAudio, tone, 0, tone.length);
        LinearLayout remote = conference.findViewById(R.id.linearLayoutVideoConferenceRemote);
        until(() -> remote.getChildCount() == 1 && !heard.isEmpty());
        assertArrayEquals(tone, heard.get(0));
        Bitmap shown = ((BitmapDrawable) ((ImageView) remote.getChildAt(0)).getDrawable()).getBitmap();
        // JPEG is lossy, so the pixel is checked against thresholds rather than for exact red.
        assertTrue(Color.red(shown.getPixel(4, 4)) > 200 && Color.green(shown.getPixel(4, 4)) < 50);
        // hanging up leaves the conference
        conference.onClickVideoConferenceHangUp(null);
        assertTrue(conference.isFinishing());
        screen.pause().stop().destroy();
        // Leaving is confirmed on the server side: my chatee is no longer an endpoint of the
        // meeting.
        until(() -> !rule.server.conferences.byCode.get(code).endpoints.containsKey(app().getChateeId()));
        peer.thread.shutdown();
    }

    @Test
    public void j53ACodeTypedUnderExistingMeetingJoinsThatMeeting() throws Exception {
        login();
        Phone phone = new Phone(OTHER);
        String session = phone.post("start-one-on-one-session.jsp", "chateeId=" + app().getChateeId()).get("id").getAsString();
        // A stale code from an earlier meeting is preset; the code typed next must win over it.
        app().setConferenceActivationCode(phone.meeting(session, app().getChateeId())); // an earlier meeting's, from its message
        String code = phone.meeting(session, app().getChateeId());
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StartVideoConferenceActivity start = Robolectric.buildActivity(StartVideoConferenceActivity.class).setup().get();
        ((EditText) start.findViewById(R.id.editTextConferenceActivationCode)).setText(code);
        start.onClickVideoConferenceOk(null);
        ActivityController<VideoConferenceActivity> screen = Robolectric.buildActivity(VideoConferenceActivity.class, started(VideoConferenceActivity.class)).setup();
        Member peer = new Member(code, phone.id);
        // Frames reach the peer, who is only in the new meeting, so the typed code was used.
        until(() -> peer.images.size() > 0 || sendFrame(screen.get()));
        screen.pause().stop().destroy();
        peer.thread.shutdown();
    }

    @Test
    public void j53ANewMeetingInTheGroupChatInvitesTheChosenMembersAndItsMessageOpensIt() throws Exception {
        login();
        // Waits for the device registration, so that the server's pushes reach this app.
        until(() -> app().getMobileDeviceId() != null);
        Phone other = new Phone(OTHER), third = new Phone(THIRD);
        String me = app().getChateeId();
        // A three-member group made by the other phone; its reply gives both the session id and
        // the group id.
        JsonObject created = other.post("create-private-group.jsp", "pname=Ekip&chateeId=" + me + "&chateeId=" + third.id);
        String session = created.get("id").getAsString(), groupId = created.getAsJsonObject("lookupChatGroup").get("id").getAsString();
        // A message into the group makes the session reach the app.
        other.post("send-message.jsp", "chatSessionId=" + session + "&messageNo=1&text=Merhaba");
        until(() -> app().getTellMeChatSessionData().getChatSession(session) != null);
        // The app is opened as if from a notification for this session, and each screen it starts
        // in turn is followed to the chat.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(app(), WelcomeActivity.class).putExtra("from_notification", true).putExtra("chat_session_id", session)).setup().get();
        ChatGroupsAndChatsActivity chats = Robolectric.buildActivity(ChatGroupsAndChatsActivity.class, StartApp.next(welcome)).setup().get();
        RelationConversationActivity chat = Robolectric.buildActivity(RelationConversationActivity.class, StartApp.next(chats)).setup().get();

        // the chat looks up the group's members (J16)
        until(() -> app().getTellMeRelationChateeChatGroupData().getListRelationChateeChatGroup(groupId).size() == 3);
        chat.onClickGroupProfileStartVideoConference(null);
        LinearLayout buttons = ShadowDialog.getLatestDialog().findViewById(R.id.linearLayoutDialogButtonsContainer);
        // The first dialog button is the new-meeting action.
        assertEquals("Yeni Toplantı", ((TextView) buttons.getChildAt(0)).getText().toString());
        buttons.getChildAt(0).performClick();
        Intent select = shadowOf(chat).getNextStartedActivityForResult().intent;
        SelectChateeForGroupConferenceActivity selection = Robolectric.buildActivity(SelectChateeForGroupConferenceActivity.class, select).setup().get();
        ListView list = selection.findViewById(R.id.listViewChatee);
        // Builds each row to read its tag and clicks the row whose chatee is the third phone; the
        // assertion below expects the meeting to hold only me and the other phone.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((RelationChateeChatGroup) row.getTag(RelationChateeChatGroup.TAG)).getChateeId().equals(third.id)) list.performItemClick(row, i, i);
        }
        selection.onCreateNewConference(null);
        // The selection screen's result is handed back to the chat by hand.
        shadowOf(chat).receiveResult(select, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());

        // the other member is called into a meeting of the two of us; the invite in my chat carries its code
        Chats.Session group = rule.server.chats.session(session);
        until(() -> "application/vnd.alchemy.videoconf-create".equals(group.lastEntry.get("fileMimeType")));
        // The invite message's definition holds the meeting code.
        String code = group.lastEntry.get("definition");
        assertEquals(List.of(me, other.id), rule.server.conferences.byCode.get(code).members);
        // The other phone receives a push of the CALL type carrying the same code.
        assertEquals(code, other.pushed(Conferences.CALL).getAsJsonObject("message").get("definition").getAsString());
        RelationConversation[] mine = new RelationConversation[1];
        // My own copy of the invite is awaited through the row the server made for me. The
        // one-element array lets the lambda store what it found.
        until(() -> (mine[0] = app().getTellMeRelationConversationData().getRelationConversation(group.lastEntry.rows.get(me).id)) != null
                && mine[0].getMessage().getDefinition() != null);
        // Tapping the invite copies its code into the app and opens the start screen.
        chat.onClickMessage(mine[0]);
        assertEquals(code, app().getConferenceActivationCode());
        assertNotNull(started(StartVideoConferenceActivity.class));
    }

    @Test
    public void j54ACallPushRingsOverTheLockScreenAndAnsweringOpensTheConference() throws Exception {
        login();
        until(() -> app().getMobileDeviceId() != null);
        Phone other = new Phone(OTHER);
        String session = other.post("create-private-group.jsp", "pname=Proje&chateeId=" + app().getChateeId()).get("id").getAsString();
        // the other member starts a meeting of both: the server opens it and calls me
        String code = other.meeting(session, app().getChateeId() + "," + other.id);
        IncomingCallActivity call = Robolectric.buildActivity(IncomingCallActivity.class, started(IncomingCallActivity.class)).setup().get();
        // The missed-call timer is read before answering, so the test can later see it end.
        ScheduledExecutorService missedCallTimer = ReflectionHelpers.getField(call, "ses");
        assertEquals("Proje", ((TextView) call.findViewById(R.id.textViewIncomingCallTitle)).getText().toString());
        assertTrue(shadowOf(call.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED));
        // The ringtone plays because login() registered a 60 s sound for the default ringtone uri.
        Ringtone ringing = ReflectionHelpers.getField(call, "ringtone");
        assertTrue(ringing.isPlaying());

        call.onClickIncomingCallLaudSpeakerOnOff(null);
        call.onClickIncomingCallCameraOnOff(null);
        // After one toggle each, neither the speaker nor the camera flag is set.
        assertFalse(app().getIsVideoConfSpeakerActive());
        assertFalse(app().getIsVideoConfSendingVideo());
        call.onClickIncomingCallAnswer(null);
        assertTrue(call.isFinishing());
        // Answering finishes the call screen and stops the ring.
        assertFalse(ringing.isPlaying());
        // the call is no longer missed once it is answered: its timer is gone
        until(missedCallTimer::isTerminated);
        StartVideoConferenceActivity start = Robolectric.buildActivity(StartVideoConferenceActivity.class, shadowOf(call).getNextStartedActivity()).setup().get();
        // The start screen opened by answering is prefilled with the meeting's code.
        assertEquals(code, ((TextView) start.findViewById(R.id.editTextConferenceActivationCode)).getText().toString());
    }

    @Test
    public void j54ACallRingsOnAPhoneWithoutARingtone() throws Exception {
        login();
        // the phone's ringtone is set to none: its default ringtone opens no sound
        ShadowMediaPlayer.addException(DataSource.toDataSource(app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new FileNotFoundException("no default ringtone"));
        until(() -> app().getMobileDeviceId() != null);
        Phone other = new Phone(OTHER);
        String session = other.post("create-private-group.jsp", "pname=Proje&chateeId=" + app().getChateeId()).get("id").getAsString();
        other.meeting(session, app().getChateeId() + "," + other.id);
        IncomingCallActivity call = Robolectric.buildActivity(IncomingCallActivity.class, started(IncomingCallActivity.class)).setup().get();
        // The call screen still opens and shows the group name without sound, and dismissing it
        // still finishes it.
        assertEquals("Proje", ((TextView) call.findViewById(R.id.textViewIncomingCallTitle)).getText().toString());
        call.onClickIncomingCallDismiss(null);
        assertTrue(call.isFinishing());
    }

    @Test
    public void conferenceCodesAreCheckedBeforeJoining() throws Exception {
        login();
        Phone other = new Phone(OTHER), third = new Phone(THIRD);
        String theirs = other.meeting(other.post("start-one-on-one-session.jsp", "chateeId=" + third.id).get("id").getAsString(), third.id);
        StartVideoConferenceActivity start = Robolectric.buildActivity(StartVideoConferenceActivity.class).setup().get();
        String noSuchMeeting = "Böyle bir toplantı tanımı bulunmamakta";
        String[][] cases = {{"", start.getString(R.string.settings_warning_required)}, {"12345", "Kod 6 haneli olmalıdır."},
                {theirs.equals("000000") ? "000001" : "000000", noSuchMeeting}, {theirs, noSuchMeeting}};
        for (String[] c : cases) {
            // Clears earlier toasts, so a previous case's toast cannot satisfy this wait.
            ShadowToast.reset();
            ((EditText) start.findViewById(R.id.editTextConferenceActivationCode)).setText(c[0]);
            start.onClickVideoConferenceOk(null);
            // The check uses startsWith because the toast may carry more text after the expected
            // start.
            until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(c[1]));
        }
        // Every case is refused, so the start screen never finishes.
        assertFalse(start.isFinishing());
    }

    @Test
    public void j66j65ACallDuringAPhoneCallGoesToTheChatByTheFirebaseRoute() throws Exception {
        login();
        until(() -> app().getMobileDeviceId() != null);
        // J66: the demo screen's menu registers this device for Firebase
        MainActivity demo = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(demo).clickMenuItem(R.id.menu_register);
        String token = FirebaseInstanceId.getInstance().getToken();
        // The server now lists the Firebase token under my chatee.
        until(() -> rule.server.devices.devicesByChatee.get(app().getChateeId()).contains(token));

        Phone other = new Phone(OTHER);
        String session = other.post("start-one-on-one-session.jsp", "chateeId=" + app().getChateeId()).get("id").getAsString();
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
        String code = other.meeting(session, app().getChateeId());
        // the host hands each Firebase message to the app's messaging service
        ServiceController<TellMeFirebaseMessagingService> fcm = Robolectric.buildService(TellMeFirebaseMessagingService.class).create();
        Devices.FcmMessage call = null;
        // Two pushes for my token are expected; the one whose body has typeMessage 5 is kept as
        // the call.
        for (int i = 0; i < 2; i++) {
            Devices.FcmMessage m = other.next(token);
            fcm.get().onMessageReceived(new RemoteMessage("push", m.messageId, Map.of("body", m.body), null));
            if (m.body.contains("\"typeMessage\":5")) call = m;
        }
        assertNotNull(call);
        // During the phone call the meeting still lands in the chat, with its code, session and
        // conference mime type.
        RelationConversation inChat = app().getTellMeRelationConversationData().getRelationConversation(
                rule.server.chats.session(session).messages.get(0).rows.get(app().getChateeId()).id);
        assertEquals(code, inChat.getMessage().getDefinition());
        assertEquals(session, inChat.getChatSessionId());
        assertEquals("application/vnd.alchemy.videoconf-create", inChat.getFileMimeType());
        Intent next;
        // Drains every screen the app started; none may be the incoming call screen while the
        // phone is in a call.
        while ((next = shadowOf(app()).getNextStartedActivity()) != null)
            assertFalse(String.valueOf(next.getComponent()).contains("IncomingCallActivity"));

        // the phone call over, the same call rings
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
        // The same call push is delivered again after the phone call ends, and this time it rings.
        fcm.get().onMessageReceived(new RemoteMessage("push", call.messageId, Map.of("body", call.body), null));
        IncomingCallActivity ringing = Robolectric.buildActivity(IncomingCallActivity.class, started(IncomingCallActivity.class)).setup().get();
        ringing.onClickIncomingCallDismiss(null);
        assertTrue(ringing.isFinishing());
        // Dismissing the call clears the app's active caller message.
        assertNull(app().getActiveCallerMessage());
    }

    /** The next screen of that class the app started (from any context). */
    private Intent started(Class<?> screen) throws Exception {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so intents for other screens are
        // dropped while waiting for this class.
        until(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null && String.valueOf(next[0].getComponent()).contains(screen.getName()));
        return next[0];
    }

    private boolean sendFrame(VideoConferenceActivity conference) {
        // The camera is read through ReflectionHelpers so the test can feed its preview callback
        // directly.
        Camera camera = ReflectionHelpers.getField(conference, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 frame is the luma plane plus half as many chroma bytes; for example 320×240
        // gives 76800 + 38400 = 115200 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // Luma is set to 200 and chroma to 128, which is a neutral colour.
        for (int i = 0; i < nv21.length; i++) nv21[i] = (byte) (i < size.width * size.height ? 200 : 128);
        shadowOf(camera).invokePreviewCallback(nv21);
        // It always returns false, so it can sit behind || in a wait condition and run once for
        // every poll.
        return false;
    }

    private static byte[] jpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The other member's device: the app's own UDP client, joined under the other chatee. */
    private static final class Member implements MessageListener {
        /**
         * Copy-on-write lists, since the client thread adds packets while the test thread reads
         * them.
         */
        final List<byte[]> images = new CopyOnWriteArrayList<>(), sounds = new CopyOnWriteArrayList<>();
        final ClientThread thread;

        Member(String code, String chateeId) throws Exception {
            AlchemyApplication app = app();
            thread = new ClientThread(app, code, chateeId, "android", app.getVideoConferenceHost(), app.getVideoConferenceUdpPort());
            thread.setListener(this);
            thread.start();
        }

        public void onMessageReceived(Integer cc, String message) {}
        public void startUdpVideoStreamReceiver() {}
        public void startUdpAudioStreamReceiver() {}
        public void onStreamReceived(Integer cc, byte[] bytes, int offset, int length) {}
        public void onImageReceived(Integer cc, byte[] bytes, int offset, int length) {
            // The byte array is stored as given; the offset and length are not applied.
            images.add(bytes);
        }
        public void onAudioReceived(Integer cc, byte[] bytes, int offset, int length) {
            sounds.add(bytes);
        }
    }

    // ---- the host's part

    /** Another member's phone as the server sees it: a session over HTTP, its pushes (Firebase) waiting in the stand-in's outbox. */
    private final class Phone {
        final String id, token;
        private final String cookie;
        /**
         * The last message number sent from this phone; meeting() raises it by one before each
         * send.
         */
        private int messageNo;

        Phone(String phone) throws Exception {
            String password = rule.register(phone);
            id = rule.server.accountsByPhone.get(phone).id;
            // There is no session yet, so the login request sends "-" as its cookie. The part of
            // Set-Cookie before the first ';' is then used as the cookie for every later request.
            cookie = request("/public/m2m/login", "user=" + phone + "&password=" + password, "-").headers().firstValue("Set-Cookie").get().split(";")[0];
            token = "fcm-" + phone;
            post("register-mobile-device.jsp", "deviceToken=" + token + "&typeNotificationService=1");
        }

        JsonObject post(String jsp, String form) throws Exception {
            // The JSON reply's "result" object.
            return JsonParser.parseString(request("/m2m/stdsvc/etkinlik/" + jsp, form, cookie).body()).getAsJsonObject().getAsJsonObject("result");
        }

        /** A new meeting of the given members (its videoconf-create message); returns its code. */
        String meeting(String session, String members) throws Exception {
            // Numbers this phone's messages 1, 2, 3…; the text names the members, and the mime
            // type marks the message as a meeting.
            return post("send-message.jsp", "chatSessionId=" + session + "&messageNo=" + ++messageNo + "&text=" + members
                    + "&fileMimeType=application/vnd.alchemy.videoconf-create").getAsJsonObject("message").get("definition").getAsString();
        }

        /** The next Firebase message for the token; those for others go back to the outbox. */
        Devices.FcmMessage next(String to) throws Exception {
            List<Devices.FcmMessage> others = new ArrayList<>();
            try {
                // Waits up to 10 s for each push. Pushes for other tokens are set aside and put
                // back into the outbox in the finally block, whether a match is returned or the
                // AssertionError is thrown.
                for (Devices.FcmMessage m; (m = rule.server.devices.fcmOutbox.poll(10, TimeUnit.SECONDS)) != null; others.add(m))
                    if (m.token.equals(to)) return m;
                throw new AssertionError("no push for " + to);
            } finally {
                rule.server.devices.fcmOutbox.addAll(others);
            }
        }

        /** The messageBody of this phone's next push of that typeMessage. */
        JsonObject pushed(int typeMessage) throws Exception {
            for (Devices.FcmMessage m; ; ) {
                // Pushes of other types for this token are consumed here and not put back.
                // messageBody is itself a JSON string, so it is parsed a second time.
                JsonObject push = JsonParser.parseString((m = next(token)).body).getAsJsonObject();
                if (push.get("typeMessage").getAsInt() == typeMessage) return JsonParser.parseString(push.get("messageBody").getAsString()).getAsJsonObject();
            }
        }

        private HttpResponse<String> request(String path, String form, String cookie) throws Exception {
            // The Cookie header is sent with every request, including "-" on the first login.
            return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + rule.server.getHttpPort() + path))
                    .header("Content-Type", "application/x-www-form-urlencoded").header("Cookie", cookie)
                    .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        }
    }

    /** Logs in from the launcher; then the wizard's work (J09) is taken as done and the app is Ready, its services run. */
    private void login() throws Exception {
        // the phone's default ringtone: a 60 s sound, the ringer loud
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // A 60-second sound for the default ringtone uri, so the call screens have a ringtone that
        // plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The account is made active over HTTP first, so the login below can succeed.
        String password = rule.register(ME);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The launcher's first screen is sign-up; its has-account action finishes it.
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, StartApp.next(welcome)).setup().get();
        signup.onClickSignupHasAccount(null);
        until(signup::isFinishing);
        // The sign-up result is handed back to the welcome screen by hand, and the welcome screen
        // then opens the login screen.
        shadowOf(welcome).receiveResult(shadowOf(welcome).getNextStartedActivityForResult().intent, shadowOf(signup).getResultCode(), null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, StartApp.next(welcome)).setup().get();
        ((EditText) login.findViewById(R.id.editTextLoginPhoneNumber)).append(ME.substring(1));
        ((EditText) login.findViewById(R.id.editTextPassword)).append(password);
        login.onLogin(null);
        until(login::isFinishing);
        // The contact sync is marked as just done. The loop then marks each step as succeeded and
        // moves on, until the app reaches Ready.
        app().setLastTimeContacsSync(System.currentTimeMillis());
        while (app().getApplicationState() != TypeApplicationState.Ready) {
            app().operationSucceed();
            app().nextState();
        }
    }
}
