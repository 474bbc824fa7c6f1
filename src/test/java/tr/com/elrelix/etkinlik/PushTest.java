package tr.com.elrelix.etkinlik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.elrelix.etkinlik.ChatTest.app;
import static tr.com.elrelix.etkinlik.ChatTest.quiet;
import static tr.com.elrelix.etkinlik.ChatTest.services;
import static tr.com.elrelix.etkinlik.ChatTest.until;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.Chats;
import standin.Devices;
import standin.ServerStandIn;
import tr.com.elrelix.ServerRule;
import tr.com.elrelix.StartApp;
import tr.com.elrelix.base.intent.NEW_ANNOUNCEMENT;
import tr.com.elrelix.etkinlik.firebase.MyJobService;
import tr.com.elrelix.etkinlik.firebase.TellMeFirebaseInstanceIDService;
import tr.com.elrelix.etkinlik.firebase.TellMeFirebaseMessagingService;
import tr.com.elrelix.etkinlik.helper.TypeNotificationStatus;
import tr.com.elrelix.etkinlik.service.UpdaterService;
import tr.com.elrelix.telnet.client.TelnetClient;
import tr.com.elrelix.telnet.client.helper.EnumTypeData;
import tr.com.elrelix.telnet.client.model.PushMessage;
import tr.com.elrelix.tools.Updater;
import tr.com.zalviro.R;

/**
 * Push and the background (J10, J37, J56, J57, J60, J61, J67, J74, J02 a) from the app's start against the server stand-in;
 * the other accounts are phones that talk to the stand-in over HTTP and take their pushes from its Firebase outbox.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static final String PHONE = "12015550123", OK = "HEART-BEAT - Notification Ok";

    @Rule
    public ServerRule rule = new ServerRule();

    @Test
    public void j10j56TheServiceOpensThePushLinkRegistersTheDeviceAndItsHeartbeatMatches() throws Exception {
        login();
        until(() -> app().getMobileDeviceId() != null);
        String device = app().getDeviceToken();
        assertTrue(rule.server.devices.devicesByChatee.get(app().getChateeId()).contains(device));

        heartbeatMatchesOnAnAlarm();
    }

    @Test
    public void j10WithNoAccountYetTheFirebaseTokenSignsTheDeviceUp() throws Exception {
        // the system restarts the sticky service; Firebase reports this instance's token
        app().startService(new Intent(app(), UpdaterService.class));
        app().startService(new Intent("com.google.firebase.INSTANCE_ID_EVENT").setClass(app(), TellMeFirebaseInstanceIDService.class));
        services();
        until(() -> app().getMobileDeviceId() != null);
        assertNull(app().getChatee());
    }

    @Test
    public void aHeartbeatThisLinkDidNotAskForRestartsTheListener() throws Exception {
        login();
        until(() -> app().getMobileDeviceId() != null);
        // the server echoes a heartbeat that another client asked for on this device's channel
        int none = logged("HEART-BEAT - NONE!");
        try (Socket other = new Socket("127.0.0.1", rule.server.getPushPort())) {
            other.getOutputStream().write(("message -heartBeat " + app().getDeviceToken() + " 42\r\n\0").getBytes(StandardCharsets.UTF_8));
            until(() -> logged("HEART-BEAT - NONE!") > none);
        }
        heartbeatMatchesOnAnAlarm();
    }

    @Test
    public void aDroppedLinkReconnectsOnTheNextStart() throws Exception {
        login();
        until(() -> app().getMobileDeviceId() != null);
        rule.server.getPushServer().drop(app().getDeviceToken());
        until(() -> app().getUpdaterService().getHeartBeatMessage() == null);
        heartbeatMatchesOnAnAlarm();
    }

    @Test
    public void j61TheLogsScreenListsTheServiceLinesAndSendsAHeartbeatByHand() throws Exception {
        ShowCurrentLogsActivity none = Robolectric.buildActivity(ShowCurrentLogsActivity.class).setup().get();
        assertEquals("Updater Service is NULL!", ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());

        login();
        until(() -> app().getMobileDeviceId() != null);
        ShowCurrentLogsActivity logs = Robolectric.buildActivity(ShowCurrentLogsActivity.class).setup().get();
        assertTrue(text(logs.findViewById(R.id.listViewCurrentLogs)).contains("onStartCommand - Started"));
        int ok = logged(OK);
        logs.onClickSendHeartBeat(null);
        until(() -> logged(OK) > ok);
    }

    @Test
    public void j57BootAndNetworkBroadcastsStopAndRestartTheService() throws Exception {
        login();
        until(() -> app().getMobileDeviceId() != null);
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        alarms.cancel(shadowOf(alarms).getNextScheduledAlarm().operation);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        network(false);
        assertNull(app().getUpdaterService());
        assertFalse(app().getExistsNetworkConn());

        network(true);
        until(() -> app().getUpdaterService() != null && app().getUpdaterService().getHeartBeatMessage() != null);
        // the missed-messages sync logged in again (the stopped service had dropped the session)
        until(() -> app().getCookie() != null);
    }

    @Test
    public void j37j60AMessageFromAnotherAccountArrivesByPushIsNotifiedItsDeliveryGoesBackAndADeletionLeavesATombstone() throws Exception {
        ChatGroupsAndChatsActivity chats = login();
        until(() -> app().getMobileDeviceId() != null);
        Phone other = new Phone("12015550188");
        String session = other.session();
        other.post("send-message.jsp", "chatSessionId=" + session + "&messageNo=1&text=Merhaba");

        until(() -> shows(chats, "Merhaba"));
        Notification notification = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("TELLME_DEFAULT_CHANNEL_ID", notification.getChannelId());
        assertEquals(1, app().getBadgeCount());
        assertEquals("Merhaba", other.pushed(2).getAsJsonObject("message").get("messageText").getAsString());

        // a deletion sent through the push server (its pushMessage command) leaves a tombstone
        PushMessage delete = new PushMessage();
        delete.setTypeData(EnumTypeData.Delete.getOrdinal());
        delete.setReceiverId(app().getDeviceToken());
        delete.setMessageBody("{\"id\":\"" + rule.server.chats.session(session).messages.get(0).rows.get(app().getChateeId()).id + "\"}");
        new TelnetClient().pushMessage(delete);
        until(() -> shows(chats, "Bu mesaj silindi"));
    }

    @Test
    public void j60j02TheNotificationOpensTheChatReadingItClearsItAPushForTheOpenChatPostsNoneAndAReadNoticeSetsTheTick() throws Exception {
        login();
        until(() -> app().getMobileDeviceId() != null);
        Phone other = new Phone("12015550188"), third = new Phone("12015550177");
        String session = other.session();
        other.post("send-message.jsp", "chatSessionId=" + session + "&messageNo=1&text=Merhaba");
        until(() -> notification() != null);

        // a tap on it goes through Welcome to the chat list
        PendingIntent tap = notification().contentIntent;
        Intent[] stack = shadowOf(tap).getSavedIntents();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, stack[stack.length - 1]).setup().get();
        assertEquals(ChatGroupsAndChatsActivity.class.getName(), StartApp.next(welcome).getComponent().getClassName());

        // J02 (a): from a notification naming the chat, Welcome opens that chat
        Intent named = new Intent(app(), WelcomeActivity.class).putExtra("from_notification", true).putExtra("chat_session_id", session);
        welcome = Robolectric.buildActivity(WelcomeActivity.class, named).setup().get();
        ChatGroupsAndChatsActivity chats = Robolectric.buildActivity(ChatGroupsAndChatsActivity.class, StartApp.next(welcome)).setup().get();
        RelationConversationActivity chat = Robolectric.buildActivity(RelationConversationActivity.class, StartApp.next(chats)).setup().get();
        assertEquals(session, app().getChatSessionId());
        until(() -> shows(chat, "Merhaba") && notification() == null && app().getBadgeCount() == 0);

        // a push for the open chat shows in it and posts nothing; one for another chat is notified
        other.post("send-message.jsp", "chatSessionId=" + session + "&messageNo=2&text=Ikinci");
        until(() -> shows(chat, "Ikinci"));
        assertNull(notification());
        String another = third.session();
        third.post("send-message.jsp", "chatSessionId=" + another + "&messageNo=1&text=Ucuncu");
        until(() -> notification() != null);
        assertFalse(shows(chat, "Ucuncu"));
        assertEquals(1, app().getBadgeCount());

        // a reply: the other phone reads it, and the read notice pushed back sets its tick
        ((EditText) chat.findViewById(R.id.editTextConversationText)).setText("Cevap");
        chat.findViewById(R.id.imageButtonConversationSendText).performClick();
        String reply = other.pushed(0).get("id").getAsString();
        String mine = rule.server.chats.session(session).lastEntry.rows.get(app().getChateeId()).id;
        until(() -> app().getTellMeRelationConversationData().getRelationConversation(mine) != null);
        quiet(rule);
        other.post("conversation-notified.jsp", "id=" + reply);
        until(() -> app().getTellMeRelationConversationData().getRelationConversation(mine).getTypeNotificationStatus() == TypeNotificationStatus.Notified);
    }

    @Test
    public void j37AMessageTheAppHasAddsNoSecondRowWhenItIsPushedAgainOrSynced() throws Exception {
        ChatGroupsAndChatsActivity chats = login();
        until(() -> app().getMobileDeviceId() != null);
        Phone other = new Phone("12015550188");
        String session = other.session();
        other.post("send-message.jsp", "chatSessionId=" + session + "&messageNo=1&text=Merhaba");
        RelationConversationActivity chat = ConversationTest.chat(chats, "Merhaba");
        ListView messages = chat.findViewById(R.id.listViewConversation);
        // the same frame again on the push link, then the next message
        Chats.Message first = rule.server.chats.session(session).lastEntry;
        rule.server.devices.push(app().getChateeId(), first.sender.id, Chats.NEW, ServerStandIn.GSON.toJson(rule.server.chats.rowJson(first.rows.get(app().getChateeId()))));
        other.post("send-message.jsp", "chatSessionId=" + session + "&messageNo=2&text=Ikinci");
        until(() -> shows(chat, "Ikinci"));
        assertEquals(1, ChatTest.rows(messages).split("Merhaba").length - 1);
        // one the push missed comes by the time change sync, which fetches both again
        quiet(rule);
        rule.server.devices.devicesByChatee.remove(app().getChateeId());
        other.post("send-message.jsp", "chatSessionId=" + session + "&messageNo=3&text=Ucuncu");
        other.post("send-message.jsp", "chatSessionId=" + session + "&messageNo=4&text=Dorduncu");
        broadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        until(() -> shows(chat, "Ucuncu") && shows(chat, "Dorduncu"));
        assertTrue(ChatTest.rows(messages), ChatTest.rows(messages).matches("[^|]*\\|Merhaba\\|[^|]*\\|Ikinci\\|[^|]*\\|Ucuncu\\|[^|]*\\|Dorduncu\\|[^|]*\\|"));
    }

    @Test
    public void j10j37j67TheFirebaseTokenTakesOverTheDeviceItsMessagesArriveOnceAndAScheduledJobDispatchesThem() throws Exception {
        ChatGroupsAndChatsActivity chats = login();
        until(() -> app().getMobileDeviceId() != null);
        String device = app().getMobileDeviceId(), token = FirebaseInstanceId.getInstance().getToken();
        // Firebase reports this instance's token: it is registered for the same device
        app().startService(new Intent("com.google.firebase.INSTANCE_ID_EVENT").setClass(app(), TellMeFirebaseInstanceIDService.class));
        until(() -> rule.server.devices.devicesByChatee.get(app().getChateeId()).contains(token));
        assertEquals(device, app().getMobileDeviceId());

        Phone other = new Phone("12015550188");
        String session = other.session();
        other.post("send-message.jsp", "chatSessionId=" + session + "&messageNo=1&text=Merhaba");
        RemoteMessage message = remoteMessage(outbox(token, 0), null);
        deliver(message);
        deliver(message);
        until(() -> shows(chats, "Merhaba"));
        assertEquals("Merhaba", other.pushed(2).getAsJsonObject("message").get("messageText").getAsString());
        assertEquals(1, app().getBadgeCount());

        other.post("send-message.jsp", "chatSessionId=" + session + "&messageNo=2&text=Ikinci");
        Bundle extras = new Bundle();
        extras.putParcelable("remoteMessage", remoteMessage(outbox(token, 0), new RemoteMessage.Notification("Zalviro", "Ikinci")));
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(app()));
        dispatcher.schedule(dispatcher.newJobBuilder().setService(MyJobService.class).setTag("ikinci").setExtras(extras).build());
        services();
        until(() -> shows(chats, "Ikinci") && app().getBadgeCount() == 2);
    }

    @Test
    public void j57j74MessagesThePushMissedComeByTheTimeChangeSyncAndTheUpdaterCountsNewAnnouncements() throws Exception {
        ChatGroupsAndChatsActivity chats = login();
        until(() -> app().getMobileDeviceId() != null);
        // the server has lost this device's registration: no push reaches it
        rule.server.devices.devicesByChatee.remove(app().getChateeId());
        int processed = sent("tr.com.elrelix.PROCESS_MESSAGE").size();
        broadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        // the sync (one at a time) ends by waking the processors
        until(() -> sent("tr.com.elrelix.PROCESS_MESSAGE").size() > processed);

        Phone other = new Phone("12015550188");
        String session = other.session();
        other.post("send-message.jsp", "chatSessionId=" + session + "&messageNo=1&text=Merhaba");
        broadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        until(() -> notification() != null && shows(chats, "Merhaba"));

        other.post("send-message.jsp", "chatSessionId=" + session + "&messageNo=2&text=Duyuru&fileMimeType=message/announce&fileName=duyuru.txt&filePath=duyuru.txt");
        Updater updater = new Updater(app().getUpdaterService());
        updater.start();
        until(() -> announced() == 1);
        updater.interrupt();
    }

    // ---- the host's part

    /** The broadcasts the app has sent with that action. */
    private List<Intent> sent(String action) {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) if (action.equals(intent.getAction())) sent.add(intent);
        return sent;
    }

    /** The count of the last new-announcement broadcast (0 when none was sent). */
    private int announced() {
        List<Intent> sent = sent(NEW_ANNOUNCEMENT.name);
        return sent.isEmpty() ? 0 : sent.get(sent.size() - 1).getIntExtra(UpdaterService.EXTRA_NEW_ANNOUNCEMENT_COUNT, 0);
    }

    /** The next message the stand-in's Firebase outbox holds for the token, of that typeData, taken out of it. */
    private Devices.FcmMessage outbox(String token, int typeData) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (Devices.FcmMessage m : rule.server.devices.fcmOutbox)
                if (m.token.equals(token) && JsonParser.parseString(m.body).getAsJsonObject().get("typeData").getAsInt() == typeData
                        && rule.server.devices.fcmOutbox.remove(m)) return m;
            Thread.sleep(50);
            services();
        }
        throw new AssertionError("nothing pushed to " + token);
    }

    /** As Firebase hands it to the app: the PushMessage JSON in the data entry "body". */
    private static RemoteMessage remoteMessage(Devices.FcmMessage m, RemoteMessage.Notification notification) {
        return new RemoteMessage("standin", m.messageId, Map.of("body", m.body), notification);
    }

    /** Firebase starts the app's messaging service with the message. */
    private void deliver(RemoteMessage message) throws Exception {
        app().startService(new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app(), TellMeFirebaseMessagingService.class)
                .putExtra(FirebaseMessagingService.EXTRA_REMOTE_MESSAGE, message));
        services();
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /** Whether a view the activity shows holds the text. */
    private static boolean shows(Activity activity, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /** Another account on its own phone, as the server sees it: a session over HTTP and a Firebase token, whose pushes wait in the stand-in's outbox. */
    private final class Phone {
        final String token;
        private final String cookie;

        Phone(String phone) throws Exception {
            String password = rule.register(phone);
            cookie = request("/public/m2m/login", "user=" + phone + "&password=" + password, "-").headers().firstValue("Set-Cookie").get().split(";")[0];
            token = "fcm-" + phone;
            post("register-mobile-device.jsp", "deviceToken=" + token + "&typeNotificationService=1");
        }

        JsonElement post(String jsp, String form) throws Exception {
            return JsonParser.parseString(request("/m2m/stdsvc/etkinlik/" + jsp, form, cookie).body()).getAsJsonObject().get("result");
        }

        /** The one-on-one chat with this phone's user. */
        String session() throws Exception {
            return post("start-one-on-one-session.jsp", "chateeId=" + app().getChateeId()).getAsJsonObject().get("id").getAsString();
        }

        /** The messageBody of the next push of that typeData for this phone. */
        JsonObject pushed(int typeData) throws Exception {
            return JsonParser.parseString(JsonParser.parseString(outbox(token, typeData).body).getAsJsonObject().get("messageBody").getAsString()).getAsJsonObject();
        }

        /** Over its own HTTP client: the app's process-wide cookie store (LoginActivity) is not this phone's. */
        private HttpResponse<String> request(String path, String form, String cookie) throws Exception {
            return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + rule.server.getHttpPort() + path))
                    .header("Content-Type", "application/x-www-form-urlencoded").header("Cookie", cookie)
                    .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        }
    }

    /** The system's broadcast, delivered to the app's receivers. */
    private void broadcast(Intent intent) throws Exception {
        app().sendBroadcast(intent);
        services();
    }

    /** The network goes down or comes back: the connectivity state changes and the system says so. */
    private void network(boolean up) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, up, state);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setActiveNetworkInfo(up ? mobile : null);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up));
    }

    /** This phone's account logs in from the launcher (ProfileTest.loggedIn); the system then runs the services it started. */
    private ChatGroupsAndChatsActivity login() throws Exception {
        ChatGroupsAndChatsActivity chats = ProfileTest.loggedIn(rule, PHONE, PHONE.substring(1));
        services();
        return chats;
    }

    /** The alarm the app set goes off. */
    private void alarm() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull(alarm);
        alarm.operation.send();
        services();
    }

    /** The alarm goes off (again, while the link is still opening) until the service logs one more matching heartbeat. */
    private void heartbeatMatchesOnAnAlarm() throws Exception {
        int ok = logged(OK);
        for (int i = 0; i < 20 && logged(OK) == ok; i++) {
            alarm();
            Thread.sleep(500);
            services();
        }
        assertTrue(logged(OK) > ok);
    }

    /** How often the service has logged the line (its list as the logs screen shows it). */
    private int logged(String line) {
        return text(Robolectric.buildActivity(ShowCurrentLogsActivity.class).setup().get().findViewById(R.id.listViewCurrentLogs)).split(line, -1).length - 1;
    }

    private static String text(ListView list) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) all.append(list.getAdapter().getItem(i)).append('\n');
        return all.toString();
    }
}
