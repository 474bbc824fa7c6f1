/*
 * Robolectric tests drive the app's chat list screen and the screens it opens, as the account for
 * A, against the server that ServerRule starts, while other accounts act on their own over HTTP
 * through Other. Each test logs in with ready, lets the others start sessions and send messages,
 * then waits with until for the screen to show them. until sleeps, then calls services, which
 * idles the main looper and emulates the system's service lifecycle with the static services map,
 * servicesOf and startId. open and back follow the app from screen to screen by reading the
 * intents each activity started and feeding back results.
 */
package tr.com.elrelix.etkinlik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.Chats;
import tr.com.elrelix.ServerRule;
import tr.com.elrelix.StartApp;
import tr.com.elrelix.base.AlchemyApplication;
import tr.com.zalviro.R;

/** The chat list and one-on-one chats (J11-J15, J17) between the app's account and others driven over HTTP. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Phone numbers are the key for server accounts (see id); A is the app's own account and B and
     * C take the other side of the chats.
     */
    static final String A = "12015550131", B = "12015550132", C = "12015550133";

    /**
     * JUnit creates a new test instance for each test, so each test gets its own rule and server.
     */
    @Rule
    public ServerRule rule = new ServerRule();

    @Test
    public void j11RowsShowNameLastEntryTimeAndUnreadCountUnknownSendersGetATildeAndTheSearchFilters() throws Exception {
        // Each Other registers its phone on the server, but only B appears in A's phone book.
        Other b = new Other(rule, B), c = new Other(rule, C);
        ChatGroupsAndChatsActivity list = ready(rule, A, "Bob Builder", B);
        b.send(b.startSession(id(A)), 1, "Merhaba");
        String withC = c.startSession(id(A));
        c.send(withC, 1, "Selam");
        c.send(withC, 2, "Orada mısın?");
        ListView rows = list.findViewById(R.id.listViewChatSession);
        until(() -> rows(rows).contains("Orada"));
        // C sent last, so its row is first; C is not in the phone book, so its name carries "~".
        // The counts are per session, 2 for C and 1 for B.
        assertTrue(rows(rows), rows(rows).matches("~Ada Lovelace\\|\\d\\d:\\d\\d\\|Orada mısın\\?\\|2\\|Bob Builder\\|\\d\\d:\\d\\d\\|Merhaba\\|1\\|"));
        // The total unread is the sum over the rows: 2 + 1 = 3.
        assertEquals("3", ((TextView) list.findViewById(R.id.textViewTotalUnreadMessageCount)).getText().toString());

        ((SearchView) list.findViewById(R.id.searchViewChatSession)).setQuery("bob", false);
        // The query "bob" is lower case, yet it still keeps "Bob Builder", so the filter ignores
        // case.
        until(() -> rows.getAdapter().getCount() == 1);
        assertTrue(rows(rows), rows(rows).startsWith("Bob Builder|"));
    }

    @Test
    public void j12LongPressDeletesTheRowAndItsMessages() throws Exception {
        Other b = new Other(rule, B);
        ChatGroupsAndChatsActivity list = ready(rule, A, "Bob Builder", B);
        String session = b.startSession(id(A));
        b.send(session, 1, "Merhaba");
        ListView rows = list.findViewById(R.id.listViewChatSession);
        until(() -> rows(rows).contains("Merhaba"));
        // The only row is at index 0; the long press opens the session's dialog, titled with B's
        // phone book name.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Bob Builder", ((TextView) dialog.findViewById(R.id.textViewChatSessionTitle)).getText().toString());
        dialog.findViewById(R.id.textViewDeleteChatSession).performClick();
        until(() -> rows.getAdapter().getCount() == 0);
        // Deleting the row must also remove the session's messages from the local store, not only
        // the list entry.
        assertEquals(0, app().getTellMeRelationConversationData().getCursorForOtherMessages(session, 0).getCount());
    }

    @Test
    public void j13TheAvatarPopupLeadsToTheProfileTheChatAndTheFullImage() throws Exception {
        Other b = new Other(rule, B);
        // The avatar is stored on the server under B's id with a ".jpeg" name, although the bytes
        // are the PNG from png().
        Files.write(rule.server.getFilesDir().resolve(id(B) + ".jpeg"), png());
        ChatGroupsAndChatsActivity list = ready(rule, A, "Bob Builder", B);
        b.send(b.startSession(id(A)), 1, "Merhaba");
        ListView rows = list.findViewById(R.id.listViewChatSession);
        until(() -> rows(rows).contains("Merhaba"));
        View avatar = rows.getChildAt(0).findViewById(R.id.imageViewRowChatGroupImage);

        avatar.performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Bob Builder", ((TextView) popup.findViewById(R.id.textViewProfileDialogTitle)).getText().toString());
        popup.findViewById(R.id.buttonProfileDialogViewProfile).performClick();
        // Each getNextStartedActivity call removes the intent it returns, so the later checks see
        // only starts from later clicks.
        assertEquals(ChateeProfileActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertEquals(id(B), app().getSelectedChatee().getId());

        avatar.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonProfileDialogSendMessage).performClick();
        assertEquals(RelationConversationActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        avatar.performClick();
        View image = ShadowDialog.getLatestDialog().findViewById(R.id.imageViewProfileDialogProfileImage);
        // The click is repeated while until runs the looper and the services, until some start is
        // recorded.
        until(() -> {
            image.performClick();
            return shadowOf(list).getNextStartedActivity() != null;
        });
    }

    @Test
    public void j14EachDrawerItemOpensItsScreen() throws Exception {
        ChatGroupsAndChatsActivity list = ready(rule, A);
        // Map.of gives no iteration order; every entry reopens the drawer, so the order does not
        // matter.
        Map<Integer, Class<?>> items = Map.of(R.id.drawerButtonAddGroup, AddChatGroupActivity.class,
                R.id.drawerButtonStartNewConversation, StartOneOnOneSessionActivity.class, R.id.drawerButtonJoinToGroup, JoinToFeedGroupActivity.class,
                R.id.drawerButtonShowStatus, ChateeProfileActivity.class, R.id.drawerButtonSettings, ChateeSettingsActivity.class);
        for (Map.Entry<Integer, Class<?>> item : items.entrySet()) {
            // The drawer is opened anew for each item because a click on an item dismisses it.
            list.onDrawerMenu(null);
            ShadowDialog.getLatestDialog().findViewById(item.getKey()).performClick();
            assertEquals(item.getValue().getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        }
        for (int item : new int[] {R.id.drawerButtonStartBulkMessage, R.id.drawerButtonStartChateeWeb, R.id.drawerButtonFilterStarredMessages}) {
            list.onDrawerMenu(null);
            // Clearing earlier starts lets assertNull show that this one click started nothing.
            drain(list);
            Dialog drawer = ShadowDialog.getLatestDialog();
            drawer.findViewById(item).performClick();
            assertFalse(drawer.isShowing());
            assertNull(shadowOf(list).getNextStartedActivity());
        }
    }

    @Test
    public void j15SectionButtonsSwitchScreensAndDiscoverIsRefusedOffline() throws Exception {
        ChatGroupsAndChatsActivity list = ready(rule, A);
        list.onClickChatSessionFindChatee(null);
        StartOneOnOneSessionActivity contacts = open(list, StartOneOnOneSessionActivity.class);
        contacts.onClickChatSessionFindFeedGroup(null);
        // back gives the contacts screen's result to the list, which must then start the feed
        // group list.
        ListRelationFeedGroupActivity feeds = back(list, contacts, ListRelationFeedGroupActivity.class);
        feeds.onClickChatSessionFindChatee(null);
        contacts = back(list, feeds, StartOneOnOneSessionActivity.class);
        contacts.onClickChatSessionDiscoverFeedGroup(null);
        JoinToFeedGroupActivity discover = back(list, contacts, JoinToFeedGroupActivity.class);
        discover.onClickChatSessionFindFeedGroup(null);
        back(list, discover, ListRelationFeedGroupActivity.class);

        // With the network marked as absent, the discover button must show a dialog instead of
        // starting a screen.
        app().setExistsNetworkConn(false);
        // Clears the starts left by the steps above, so the assertNull only concerns the discover
        // click.
        drain(list);
        list.onClickChatSessionDiscoverFeedGroups(null);
        assertNull(shadowOf(list).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void j17AContactWhoIsAUserOpensAChatOthersGetTheInvitationToast() throws Exception {
        // Registers B on the server before the login; the number given for Carl Sagan has no
        // account.
        new Other(rule, B);
        ChatGroupsAndChatsActivity list = ready(rule, A, "Bob Builder", B, "Carl Sagan", "12015550139");
        list.onClickChatSessionFindChatee(null);
        StartOneOnOneSessionActivity contacts = open(list, StartOneOnOneSessionActivity.class);
        ListView rows = contacts.findViewById(R.id.listViewChatee);
        until(() -> rows(rows).contains("Carl Sagan"));
        // A contact without an account gets an invitation toast instead of a chat.
        rows.performItemClick(row(rows, "Carl Sagan"), rows.indexOfChild(row(rows, "Carl Sagan")), 0);
        assertEquals("Carl Sagan için davet mesajı gönderilmiştir.", ShadowToast.getTextOfLatestToast());
        rows.performItemClick(row(rows, "Bob Builder"), rows.indexOfChild(row(rows, "Bob Builder")), 0);
        back(list, contacts, RelationConversationActivity.class);
        // Tapping Bob created exactly one session on the server, it includes B, and the app has
        // made it its current session.
        List<Chats.Session> sessions = rule.server.chats.sessionsOf(id(A));
        assertEquals(1, sessions.size());
        assertTrue(sessions.get(0).members.containsKey(id(B)));
        assertEquals(sessions.get(0).id, app().getChatSession().getId());
    }

    // ---- the user's steps

    /** Forgets the screens the activity started so far. */
    static void drain(Activity activity) {
        while (shadowOf(activity).getNextStartedActivity() != null) ;
    }

    /**
     * Searches only the rows that are laid out now; when none matches, the AssertionError shows
     * all visible texts.
     */
    static View row(ListView rows, String text) {
        for (int i = 0; i < rows.getChildCount(); i++) if (texts(rows.getChildAt(i)).contains(text)) return rows.getChildAt(i);
        throw new AssertionError(text + " not in " + texts(rows));
    }

    /** The screen the activity started last, created. */
    static <T extends Activity> T open(Activity from, Class<T> screen) throws Exception {
        Intent started = StartApp.next(from);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views and handlers
        // are ready.
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** Gives the finished child's result back to the activity; returns the screen opened next. */
    static <T extends Activity> T back(Activity to, Activity child, Class<T> screen) throws Exception {
        // The child must be finishing before its result code and result intent are final.
        until(child::isFinishing);
        // The result is matched to the request by the child's intent, as if the system returned
        // from startActivityForResult.
        shadowOf(to).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        return open(to, screen);
    }

    static byte[] png() {
        // An 8 by 8 image filled with one colour, small but readable as an image; PNG is lossless,
        // so the quality argument has no effect.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    // ---- the host's part

    String id(String phone) {
        // Throws NullPointerException when no account has been registered for the phone.
        return rule.server.accountsByPhone.get(phone).id;
    }

    /** Logs in from the launcher with "name, phone" pairs in the phone book (ProfileTest.loggedIn); returns the main screen once the push device is known. */
    static ChatGroupsAndChatsActivity ready(ServerRule rule, String phone, String... phoneBook) throws Exception {
        // The arguments come as name, phone pairs; with an odd count the last name is dropped by
        // the integer division.
        String[] entries = new String[phoneBook.length / 2];
        // For example ("Bob Builder", B) gives the entry "Bob Builder,+12015550132".
        for (int i = 0; i < entries.length; i++) entries[i] = phoneBook[2 * i] + ",+" + phoneBook[2 * i + 1];
        ChatGroupsAndChatsActivity list = ProfileTest.loggedIn(rule, phone, phone.substring(1), entries);
        // Waits until the app knows its push device, as the existing comment promises, before any
        // message is sent.
        until(() -> app().getMobileDeviceId() != null);
        return list;
    }

    /** The system's part for services: runs each service the app started (one instance per class, per test's application), destroys stopped ones. */
    static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The application the map belongs to; a new one means a new test, and the map's services
     * belong to the old one.
     */
    static Application servicesOf;
    /**
     * Grows across all calls and tests, so each start command gets a new id.
     */
    static int startId;

    public static void services() {
        // Runs pending main looper work first, so the services it starts or stops are already
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
        if (servicesOf != app()) services.clear();
        servicesOf = app();
        ShadowApplication system = shadowOf(app());
        // Stops are handled before starts, so a class both stopped and started in the same round
        // ends with a new instance.
        for (Intent stopped; (stopped = system.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> c = services.remove(stopped.getComponent().getClassName());
            if (c != null) c.destroy();
        }
        for (Intent started; (started = system.getNextStartedService()) != null; ) {
            String name = started.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(name);
            try {
                // One instance per class: later starts of the same class go to the existing
                // service, as on a device.
                if (c == null) services.put(name, c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Passes the start's intent to the service before onStartCommand, with flags 0.
            c.withIntent(started).startCommand(0, ++startId);
        }
    }

    /** The other account, driven over HTTP as its own app would call the server (own client: not the app's cookie store). */
    static class Other {
        /**
         * Kept for the HTTP port and for register.
         */
        final ServerRule rule;
        final HttpClient http = HttpClient.newHttpClient();
        /**
         * The session cookie from the login; every later call sends it.
         */
        final String cookie;

        Other(ServerRule rule, String phone) throws Exception {
            this.rule = rule;
            String password = rule.register(phone);
            // The login runs without a session, so the cookie header is "-"; get() throws when the
            // server sets no cookie.
            cookie = post("/public/m2m/login", "user=" + phone + "&password=" + password, "-").headers().firstValue("Set-Cookie").get();
        }

        String startSession(String chateeId) throws Exception {
            // Returns the id in the reply's "result" object; the other members are not read.
            return new JSONObject(call("start-one-on-one-session.jsp", "chateeId=" + chateeId)).getJSONObject("result").getString("id");
        }

        /**
         * The caller numbers the messages of a session itself, 1 then 2 in the tests; the text is
         * encoded for the form body.
         */
        JSONObject send(String session, int messageNo, String text) throws Exception {
            return new JSONObject(call("send-message.jsp", "chatSessionId=" + session + "&isActive=true&messageNo=" + messageNo + "&text=" + Uri.encode(text)))
                    .getJSONObject("result");
        }

        String call(String jsp, String body) throws Exception {
            // Every call is a form POST under the etkinlik service path, made with this account's
            // cookie.
            return post("/m2m/stdsvc/etkinlik/" + jsp, body, cookie).body();
        }

        HttpResponse<String> post(String path, String body, String cookie) throws Exception {
            // The server is reached on the loopback address at the port it reports.
            return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + rule.server.getHttpPort() + path))
                    .header("Content-Type", "application/x-www-form-urlencoded").header("Cookie", cookie)
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        }
    }

    public static void type(EditText field, String text) {
        // Appends one character at a time, so text watchers see each keystroke as a user would
        // make it.
        for (char c : text.toCharArray()) field.append(String.valueOf(c));
    }

    /** The list's rows as laid out now. */
    static String rows(ListView rows) {
        // Lays out the adapter's items as child views, so texts reflects the adapter's current
        // data.
        shadowOf(rows).populateItems();
        return texts(rows);
    }

    /** The texts a user sees in a view, each followed by "|". */
    static String texts(View view) {
        // Hidden views add nothing, so the result holds only what a user could see.
        if (!view.isShown()) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder out = new StringBuilder();
        // Children are visited in order, depth first; a row reads, for example, "Bob
        // Builder|12:34|Merhaba|1|".
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    public static AlchemyApplication app() {
        return (AlchemyApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper and the started services until the condition holds (30 s at most: the machine may be loaded). */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // 30 s with 20 checks per second gives 600 checks at most.
        until(30, condition);
    }

    public static void until(int seconds, BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before the first sleep, so one that holds already costs no wait.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            // On the last check the logs are printed, so the failure that follows shows what the
            // app did.
            if (i == seconds * 20) dump();
            assertTrue("timed out", i < seconds * 20);
            // After each 50 ms sleep the looper and services run again, letting responses from the
            // server reach the UI.
            Thread.sleep(50);
            services();
        }
    }

    /** Waits for the push link to be quiet for a second: two heartbeats at once make the app replace the link, which drops what it had not read. */
    public static void quiet(ServerRule rule) throws InterruptedException {
        while (System.currentTimeMillis() - rule.server.getPushServer().lastActivity < 1000) Thread.sleep(50);
    }

    /**
     * Prints the log without the View, Resources and Lifecycle tags, with stack traces for logged
     * throwables.
     */
    static void dump() {
        for (ShadowLog.LogItem l : ShadowLog.getLogs())
            if (!l.tag.startsWith("View") && !l.tag.contains("Resources") && !l.tag.contains("Lifecycle"))
                System.out.println(l.tag + ": " + l.msg + (l.throwable != null ? " " + android.util.Log.getStackTraceString(l.throwable) : ""));
    }
}
