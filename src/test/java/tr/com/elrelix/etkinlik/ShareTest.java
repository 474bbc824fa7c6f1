/*
 * Tests the share entry screen as another app would reach it, with accounts and chats held on the
 * server provided by `ServerRule`. `withTwoChats` registers three accounts, stores one incoming
 * message from each of two of them, and logs in. It also fills the `me`, `grace` and `linus`
 * fields, which the later steps and server checks read, so it must run first. `pick` taps rows in
 * the recent-chat list. One receiver leads into that chat's conversation screen. Several receivers
 * lead to a text-share or uploader screen, whose result is handed back to the share screen with
 * `receiveResult`. Each test then waits until the server holds the sent messages and checks their
 * contents.
 */
package tr.com.elrelix.etkinlik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.elrelix.etkinlik.ChatTest.app;
import static tr.com.elrelix.etkinlik.ChatTest.open;
import static tr.com.elrelix.etkinlik.ChatTest.services;
import static tr.com.elrelix.etkinlik.ChatTest.until;

import android.content.Context;
import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.Chats;
import standin.ServerStandIn;
import tr.com.elrelix.ServerRule;
import tr.com.elrelix.StartApp;
import tr.com.elrelix.etkinlik.disk.UploaderActivity;
import tr.com.zalviro.R;

/** Sharing from other apps into chats (J50) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * JUnit creates a fresh rule for each test, so accounts and chats do not carry over between
     * tests.
     */
    @Rule
    public ServerRule rule = new ServerRule();

    @Test
    public void sharingIsRefusedUntilTheAppIsReady() throws Exception {
        // With no account logged in, setup alone must finish the screen and toast the activation
        // prompt.
        ActivityController<ChatGroupsAndChatsShareActivity> share = Robolectric.buildActivity(ChatGroupsAndChatsShareActivity.class, shareText("Merhaba")).setup();
        assertTrue(share.get().isFinishing());
        assertEquals(share.get().getString(R.string.general_firstly_activate_account), ShadowToast.getTextOfLatestToast());
        // Running the rest of the lifecycle checks that a refused share does not leave the
        // application in sharing mode.
        share.pause().stop().destroy();
        assertFalse(app().isSharingMode());
    }

    @Test
    public void textToOneChatOpensItWithTheTextFilledIn() throws Exception {
        ChatGroupsAndChatsActivity chats = withTwoChats();
        ChatGroupsAndChatsShareActivity share = Robolectric.buildActivity(ChatGroupsAndChatsShareActivity.class, shareText("Bak: derleyiciler")).setup().get();
        // With one receiver picked, the receiver label shows just that name.
        pick(share, "Grace Hopper");
        assertEquals("Grace Hopper", ProfileTest.text(share, R.id.textViewShareReceiverNames));
        share.onConversationSendMessages(null);

        // Sending to a single chat starts a chain of screens, which the test follows in turn. The
        // conversation opened at the end must belong to the picked contact and hold the shared
        // text in its input box.
        WelcomeActivity welcome = open(share, WelcomeActivity.class);
        ChatGroupsAndChatsActivity list = open(welcome, ChatGroupsAndChatsActivity.class);
        RelationConversationActivity chat = open(list, RelationConversationActivity.class);
        assertEquals(grace.id, app().getChatSession().getOtherChateeId());
        assertEquals("Bak: derleyiciler", ProfileTest.text(chat, R.id.editTextConversationText));
    }

    @Test
    public void textToSeveralChatsIsSentToEach() throws Exception {
        withTwoChats();
        ChatGroupsAndChatsShareActivity share = Robolectric.buildActivity(ChatGroupsAndChatsShareActivity.class, shareText("Toplantı 15:00")).setup().get();
        pick(share, "Grace Hopper");
        // Linus found by search
        SearchView search = share.findViewById(R.id.searchViewChatSession);
        // Expanding the search view and typing "lin" filters the chat list without submitting the
        // query.
        search.setIconified(false);
        search.setQuery("lin", false);
        ListView list = share.findViewById(R.id.listViewChatSession);
        // Filtering is asynchronous, so the test waits until exactly one non-header row is left.
        until(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 1);
        pick(share, "Linus Torvalds");
        // clearing the search brings the favourites back above the chats
        search.setQuery("", false);
        // While the query is empty, the favourites header must come back above the chats, and
        // earlier picks survive the search.
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals("Grace Hopper, Linus Torvalds", ProfileTest.text(share, R.id.textViewShareReceiverNames));
        share.onConversationSendMessages(null);

        // With two receivers, the share screen starts the multi-chat text screen, and this intent
        // is used both to build that screen and to return its result.
        Intent toMulti = shadowOf(share).getNextStartedActivity();
        MultiChatSessionTextShareActivity multi = Robolectric.buildActivity(MultiChatSessionTextShareActivity.class, toMulti).setup().get();
        assertEquals("Grace Hopper, Linus Torvalds", ProfileTest.text(multi, R.id.editTextSelectedSessions));
        assertEquals("Toplantı 15:00", ProfileTest.text(multi, R.id.editTextViewPromptTextInputText));
        multi.onClickApprove(null);
        // Lets the app's pending service work run so the approved messages reach the server.
        services();
        // Feeding the multi screen's result code back makes the share screen toast that messages
        // are being sent and finish.
        shadowOf(share).receiveResult(toMulti, shadowOf(multi).getResultCode(), null);
        assertEquals(share.getString(R.string.general_messages_sending), ShadowToast.getTextOfLatestToast());
        assertTrue(share.isFinishing());
        for (ServerStandIn.Account other : new ServerStandIn.Account[] {grace, linus}) {
            Chats.Session session = rule.server.chats.oneOnOne(me, other);
            until(() -> session.lastEntry != null && session.lastEntry.sender == me);
            // The stored text keeps the non-ASCII letter as a backslash-u escape, which is why the
            // expected value is written escaped.
            assertEquals("Toplant\\u0131 15:00", session.lastEntry.get("text"));
        }
    }

    @Test
    public void textToSeveralChatsWithOneOpenBehindIsSentToEachAndShowsThere() throws Exception {
        ChatGroupsAndChatsActivity chats = withTwoChats();
        // Selecting the chat with the first contact through the chat list is what makes the next
        // started intent open that conversation.
        chats.onChatSessionSelected(app().getTellMeChatSessionData().getChatSession(rule.server.chats.oneOnOne(me, grace).id));
        ActivityController<RelationConversationActivity> chat = Robolectric.buildActivity(RelationConversationActivity.class, StartApp.next(chats)).setup();
        // left with Home
        chat.pause().stop();
        // The share happens while the conversation screen is stopped but not destroyed.
        ChatGroupsAndChatsShareActivity share = Robolectric.buildActivity(ChatGroupsAndChatsShareActivity.class, shareText("Toplantı 15:00")).setup().get();
        pick(share, "Grace Hopper");
        pick(share, "Linus Torvalds");
        share.onConversationSendMessages(null);
        // Approves the text straight away; the wait below ensures both sessions received it before
        // the conversation comes back.
        Robolectric.buildActivity(MultiChatSessionTextShareActivity.class, shadowOf(share).getNextStartedActivity()).setup().get().onClickApprove(null);
        for (ServerStandIn.Account other : new ServerStandIn.Account[] {grace, linus}) {
            Chats.Session session = rule.server.chats.oneOnOne(me, other);
            until(() -> session.lastEntry != null && session.lastEntry.sender == me);
        }
        // On restart and resume, the stopped conversation must show the message sent to it from
        // the share screen.
        chat.restart().resume();
        until(() -> ChatTest.rows(chat.get().findViewById(R.id.listViewConversation)).contains("Toplantı 15:00"));
    }

    @Test
    public void filesToSeveralChatsAreUploadedAndSentToEach() throws Exception {
        withTwoChats();
        // Storage write permission is granted up front so the uploader can handle the shared files
        // without a permission prompt.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the user's files (AttachmentTest's documents provider; it registers for this app when it holds none yet)
        AttachmentTest.Documents.FILES.clear();
        byte[] notes = "derleyici notları".getBytes(StandardCharsets.UTF_8), photo = ProfileTest.jpeg(320, 240);
        // A multiple-stream share carries two document URIs, a text file and a JPEG, under the
        // wildcard type.
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<>(List.of(AttachmentTest.Documents.add("notlar.txt", "text/plain", notes), AttachmentTest.Documents.add("kedi.jpg", "image/jpeg", photo))));
        ChatGroupsAndChatsShareActivity share = Robolectric.buildActivity(ChatGroupsAndChatsShareActivity.class, fromAnotherApp(send)).setup().get();
        pick(share, "Grace Hopper");
        pick(share, "Linus Torvalds");
        share.onConversationSendMessages(null);

        Intent toUploader = shadowOf(share).getNextStartedActivity();
        UploaderActivity uploader = Robolectric.buildActivity(UploaderActivity.class, toUploader).setup().get();
        ListView files = uploader.findViewById(R.id.listViewUploader);
        // The uploader loads its file list asynchronously, so the test waits until both entries
        // appear.
        until(() -> files.getAdapter().getCount() == 2);
        assertEquals("Grace Hopper, Linus Torvalds", ProfileTest.text(uploader, R.id.textViewShareReceiverNames));
        uploader.onClickUploaderComplete(null);
        // Returning the uploader's result makes the share screen toast and finish, just as in the
        // text path.
        shadowOf(share).receiveResult(toUploader, shadowOf(uploader).getResultCode(), null);
        assertEquals(share.getString(R.string.general_messages_sending), ShadowToast.getTextOfLatestToast());
        assertTrue(share.isFinishing());

        for (ServerStandIn.Account other : new ServerStandIn.Account[] {grace, linus}) {
            Chats.Session session = rule.server.chats.oneOnOne(me, other);
            // Each session needs at least two messages from me, one per file, before their
            // contents are checked.
            until(() -> session.messages.stream().filter(m -> m.sender == me).count() >= 2);
            for (Chats.Message m : session.messages) {
                if (m.sender != me) continue;
                // Each file message carries a URL from which the uploaded bytes are fetched.
                byte[] got = new URL(m.get("filePath")).openStream().readAllBytes();
                if (m.get("fileName").equals("notlar.txt")) {
                    // The text file must arrive byte for byte unchanged.
                    assertArrayEquals(notes, got);
                } else {
                    // the uploader sends photos as JPEGs it makes
                    assertEquals("image/jpeg", m.get("fileMimeType"));
                    // The photo bytes may differ from the input, so the test only checks that they
                    // decode as an image.
                    assertNotNull(ImageIO.read(new ByteArrayInputStream(got)));
                }
            }
        }
    }

    // ---- the user's steps

    private ServerStandIn.Account me, grace, linus;

    /** Grace and Linus (in the phone book) have each written to me before I log in. */
    private ChatGroupsAndChatsActivity withTwoChats() throws Exception {
        // Registers the logged-in user first, then the two contacts, and reads each account back
        // by phone number.
        rule.register(ProfileTest.PHONE);
        rule.register("12015550124");
        rule.register("12015550125");
        me = rule.server.accountsByPhone.get(ProfileTest.PHONE);
        grace = rule.server.accountsByPhone.get("12015550124");
        linus = rule.server.accountsByPhone.get("12015550125");
        // Stores one message from each contact in its one-on-one session with me, so both chats
        // exist before login.
        rule.server.chats.store(rule.server.chats.oneOnOne(grace, me), grace, 1, Map.of("text", "Merhaba"));
        rule.server.chats.store(rule.server.chats.oneOnOne(linus, me), linus, 1, Map.of("text", "Selam"));
        // Logs in with both contacts in the phone book so their chat rows show the contact names.
        ChatGroupsAndChatsActivity chats = ProfileTest.loggedIn(rule, ProfileTest.PHONE, ProfileTest.NATIONAL, "Grace Hopper,+12015550124", "Linus Torvalds,+12015550125");
        // Runs the services started by login so the chat list is loaded before any share screen
        // opens.
        services();
        return chats;
    }

    /** Taps the row of that chat in the recent chats (below the favourites, the list's header). */
    private static void pick(ChatGroupsAndChatsShareActivity share, String name) {
        ListView list = share.findViewById(R.id.listViewChatSession);
        // Starts after the header views so the favourites are never matched, only the recent-chat
        // rows.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.textViewRowChatSessionTitle)).getText().toString())) {
                // Position and id are both the row index, as the list's click listener receives
                // them.
                list.performItemClick(row, i, i);
                return;
            }
        }
        // Fails the test at once if no visible row has that title.
        throw new AssertionError("no chat " + name);
    }

    // ---- the host's part

    static Intent shareText(String text) {
        // A plain-text share carries the text in `EXTRA_TEXT` with MIME type `text/plain`.
        return fromAnotherApp(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
    }

    /** A share from another app as Android hands it to the chosen screen: the text or streams also in the clip data. */
    static Intent fromAnotherApp(Intent send) {
        // Aims the intent at the share screen directly, in place of the chooser the platform would
        // show.
        send.setClass(RuntimeEnvironment.getApplication(), ChatGroupsAndChatsShareActivity.class);
        // Calls the hidden `Intent` method through reflection. It copies the text or streams into
        // the clip data, as the platform does when it starts the chosen screen, so the screen
        // finds the content where a real share would put it.
        ReflectionHelpers.callInstanceMethod(send, "migrateExtraStreamToClipData", ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()));
        return send;
    }
}
