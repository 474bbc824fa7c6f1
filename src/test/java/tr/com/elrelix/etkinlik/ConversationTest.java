/*
 * Robolectric tests that drive the app's chat list and conversation screen against the local
 * server held by ServerRule, while a second account (Other) writes, fetches and sends receipts
 * over HTTP. Most tests start with bobWrote, which fills the fields b and list, then open the
 * conversation with chat() and poll with until() for work the app does in the background. Results
 * are checked on screen and also directly in rule.server.chats, which the tests read and change in
 * place. The static helpers at the end (drawer, pick, time, tick, home, chat) script the user's
 * taps and hand activity results back by hand.
 */
package tr.com.elrelix.etkinlik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.elrelix.etkinlik.ChatTest.*;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.apache.commons.lang3.StringEscapeUtils;

import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Chats;
import tr.com.elrelix.dal.chatsession.ChatSessionExtended;
import tr.com.elrelix.etkinlik.helper.TypeUploadError;
import tr.com.elrelix.etkinlik.model.RelationConversation;
import tr.com.elrelix.ServerRule;
import tr.com.zalviro.R;

/** The conversation screen (J19-J21, J28 for text, J31-J35, J38) between the app's account and one driven over HTTP. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

    /**
     * JUnit builds a new test-class instance for each test, so each test gets its own rule; its
     * server's accountsByPhone and chats are read directly to check what the app sent.
     */
    @Rule
    public ServerRule rule = new ServerRule();

    /**
     * Maps a phone number to the server's account id for that phone; the ids are what the server
     * keys message rows and session members by.
     */
    String id(String phone) {
        return rule.server.accountsByPhone.get(phone).id;
    }

    /**
     * Set only by bobWrote; j31ForwardToOneChat… and j34j35… declare locals of the same names
     * instead, which hide these fields inside those tests.
     */
    Other b;
    ChatGroupsAndChatsActivity list;

    /** Bob (in the phone book) writes the texts to this phone's account, logged in and Ready: their session's id. */
    String bobWrote(String... texts) throws Exception {
        // The other account is created before this phone's account is made ready, so the contact
        // named in ready exists on the server.
        b = new Other(rule, B);
        list = ready(rule, A, "Bob Builder", B);
        // The session is started from B's side toward A's id, so the messages below arrive on this
        // phone as incoming.
        String session = b.startSession(id(A));
        // The second argument counts from 1 in sending order; later sends in a test carry on from
        // there, as j38 sends 2 after one text.
        for (int i = 0; i < texts.length; i++) b.send(session, i + 1, texts[i]);
        return session;
    }

    @Test
    public void j19OpeningAChatShowsItsMessagesAndHeaderKeepsTheDraftAndMarksTheMessagesRead() throws Exception {
        // Two incoming texts, so the list shows a day header and then two text and time pairs.
        String session = bobWrote("Merhaba", "Nasılsın?");
        RelationConversationActivity chat = chat(list, "Nasılsın?");
        ListView messages = chat.findViewById(R.id.listViewConversation);
        // The '|'-joined row texts must be a dd.MM.yyyy header, then each text followed by its
        // HH:mm time, in arrival order; the message is the actual text when it fails.
        assertTrue(rows(messages), rows(messages).matches("\\d\\d\\.\\d\\d\\.\\d{4}\\|Merhaba\\|\\d\\d:\\d\\d\\|Nasılsın\\?\\|\\d\\d:\\d\\d\\|"));
        assertEquals("Bob Builder", ((TextView) chat.findViewById(R.id.textViewConversationTitle)).getText().toString());
        Chats.Session s = rule.server.chats.session(session);
        // Opening the chat must mark every message read on the server, seen as a nonzero
        // notifiedTime on A's row of each message.
        until(() -> s.messages.stream().allMatch(m -> m.rows.get(id(A)).notifiedTime != 0));
        // The typed text is left unsent so the next steps can check that it survives leaving the
        // chat.
        type(chat.findViewById(R.id.editTextConversationText), "yarım kalan");
        home(list, chat);
        ListView rows = list.findViewById(R.id.listViewChatSession);
        // The list row shows the contact's name, the last message's time and the last text, which
        // is still the incoming one since the draft was not sent.
        assertTrue(rows(rows), rows(rows).matches("Bob Builder\\|\\d\\d:\\d\\d\\|Nasılsın\\?\\|"));
        // The total unread badge is hidden because the chat's messages were marked read while it
        // was open.
        assertEquals(View.GONE, list.findViewById(R.id.textViewTotalUnreadMessageCount).getVisibility());
        // Reopening the same chat must put the unsent draft back into the text field.
        chat = chat(list, "Nasılsın?");
        assertEquals("yarım kalan", ((EditText) chat.findViewById(R.id.editTextConversationText)).getText().toString());
    }

    @Test
    public void j20j38ATextIsSentOnceItIsNeitherEmptyNorTooLongAndItsTicksFollowTheReceipts() throws Exception {
        bobWrote("Merhaba");
        RelationConversationActivity chat = chat(list, "Merhaba");
        ListView messages = chat.findViewById(R.id.listViewConversation);
        // a single unread message is marked read through the sender's queue
        until(() -> rule.server.chats.sessionsOf(id(A)).get(0).messages.get(0).rows.get(id(A)).notifiedTime != 0);
        EditText text = chat.findViewById(R.id.editTextConversationText);
        // Whitespace only: sending must do nothing, which the later server count of 2 confirms.
        type(text, "   ");
        chat.onConversationSendText(null);
        // 40000 characters is over the app's limit, so the send is refused with the size toast
        // instead of being queued.
        text.setText("ç".repeat(40000));
        chat.onConversationSendText(null);
        assertEquals(chat.getString(R.string.conversation_message_text_exceeds_size), ShadowToast.getTextOfLatestToast());
        // Cleared first so the typed text is the whole draft, not appended to the oversize one.
        text.setText("");
        type(text, "Selam Bob");
        chat.onConversationSendText(null);
        until(() -> rows(messages).contains("Selam Bob"));
        // Both times come from time(messages), the last row's time, so this holds when both
        // messages show the same minute; the rows end with the incoming text, then the sent one.
        assertTrue(rows(messages), rows(messages).endsWith("|Merhaba|" + time(messages) + "Selam Bob|" + time(messages)));
        // Right after sending the row shows the pending icon, before the server has accepted the
        // message.
        assertEquals(R.drawable.coming_soon, tick(messages, "Selam Bob"));
        // A single check means the server stored the message.
        until(() -> tick(messages, "Selam Bob") == R.drawable.check_single);
        Chats.Session session = rule.server.chats.sessionsOf(id(A)).get(0);
        // Two messages: the incoming one and this one; the blank and oversize drafts never reached
        // the server.
        assertEquals(2, session.messages.size());
        assertEquals("Selam Bob", session.lastEntry.get("text"));

        // B lists the session's messages and takes the id of the first result entry as the target
        // of its receipts.
        String row = new JSONObject(b.call("get-messages.jsp?chatSessionId=" + session.id, "")).getJSONArray("result").getJSONObject(0).getString("id");
        quiet(rule);
        // The delivery receipt from B's side turns the single check into the double check.
        b.call("conversation-delivered.jsp?id=" + row, "");
        until(() -> tick(messages, "Selam Bob") == R.drawable.check);
        quiet(rule);
        // The read receipt recolours the status icon: the test waits for an SRC_ATOP filter in the
        // chat's red colour rather than a new drawable.
        b.call("conversation-notified.jsp?id=" + row, "");
        until(() -> ((ImageView) row(messages, "Selam Bob").findViewById(R.id.imageViewRowConversationStatus)).getColorFilter()
                .equals(new PorterDuffColorFilter(chat.getColor(R.color.color_chat_red), PorterDuff.Mode.SRC_ATOP)));

        home(list, chat);
        ListView rows = list.findViewById(R.id.listViewChatSession);
        // After leaving, the list row shows the text this phone sent as the last message.
        assertTrue(rows(rows), rows(rows).matches("Bob Builder\\|\\d\\d:\\d\\d\\|Selam Bob\\|"));
    }

    @Test
    public void j38AMessageArrivingInTheOpenChatIsDeliveredAndRead() throws Exception {
        // A message that arrives while the chat is already open, unlike j19 where the chat opens
        // after arrival.
        String session = bobWrote("Merhaba");
        chat(list, "Merhaba");
        quiet(rule);
        b.send(session, 2, "Orada mısın?");
        // The row object is taken once; the wait relies on the server updating that same object
        // when the receipts come in.
        Chats.Row row = rule.server.chats.session(session).lastEntry.rows.get(id(A));
        // Both times must be set: the open chat both acknowledges delivery and marks the message
        // read.
        until(() -> row.deliveryTime != 0 && row.notifiedTime != 0);
    }

    @Test
    public void j31ForwardToOneChatOpensThatChatToSeveralSendsToEach() throws Exception {
        // Locals hiding the fields: this test needs two other accounts, each with its own session
        // to A.
        Other b = new Other(rule, B), c = new Other(rule, C);
        ChatGroupsAndChatsActivity list = ready(rule, A, "Bob Builder", B);
        String withB = b.startSession(id(A)), withC = c.startSession(id(A));
        b.send(withB, 1, "Merhaba");
        c.send(withC, 1, "Selam");
        RelationConversationActivity chat = chat(list, "Merhaba");
        ListView messages = chat.findViewById(R.id.listViewConversation);
        // A long click selects the message, which enables the forward action.
        row(messages, "Merhaba").performLongClick();
        chat.onClickForwardSelectedConversation(null);
        // The forward action opens the share screen, where target chats are ticked.
        ChatGroupsAndChatsShareActivity share = open(chat, ChatGroupsAndChatsShareActivity.class);
        // Exactly one target: the app then opens that chat instead of staying.
        pick(share, "Ada Lovelace");
        share.onConversationSendMessages(null);
        // The share screen finishes itself after sending; Robolectric does not deliver its result,
        // so the next line passes it to the chat.
        until(share::isFinishing);
        shadowOf(chat).receiveResult(share.getIntent(), shadowOf(share).getResultCode(), null);
        // With a single target the old chat gives way to the conversation for the picked chat.
        RelationConversationActivity forwarded = back(list, chat, RelationConversationActivity.class);
        // The app's current session is now C's, proving the forwarded chat was opened.
        assertEquals(withC, app().getChatSessionId());
        // C's session holds its own message and the forwarded copy.
        until(() -> rule.server.chats.session(withC).messages.size() == 2);
        Chats.Message copy = rule.server.chats.session(withC).lastEntry;
        assertEquals("Merhaba", copy.get("text"));
        // The copy records the id of the message it was forwarded from, B's first message.
        assertEquals(rule.server.chats.session(withB).messages.get(0).id, copy.get("originalMessageId"));
        ListView forwardedMessages = forwarded.findViewById(R.id.listViewConversation);
        // The forwarded conversation shows C's text and then the copy, each with its time.
        until(() -> rows(forwardedMessages).matches(".*\\|Selam\\|\\d\\d:\\d\\d\\|Merhaba\\|\\d\\d:\\d\\d\\|"));

        home(list, forwarded);
        chat = chat(list, "Merhaba");
        messages = chat.findViewById(R.id.listViewConversation);
        // Second round: the same message forwarded to two chats at once.
        row(messages, "Merhaba").performLongClick();
        chat.onClickForwardSelectedConversation(null);
        share = open(chat, ChatGroupsAndChatsShareActivity.class);
        pick(share, "Ada Lovelace");
        pick(share, "Bob Builder");
        share.onConversationSendMessages(null);
        until(share::isFinishing);
        shadowOf(chat).receiveResult(share.getIntent(), shadowOf(share).getResultCode(), null);
        // With several targets the app only shows the sending toast and stays in the current chat.
        assertEquals(chat.getString(R.string.general_messages_sending), ShadowToast.getTextOfLatestToast());
        assertFalse(chat.isFinishing());
        // C's session gains a third message and B's a second, so each target got one copy.
        until(() -> rule.server.chats.session(withC).messages.size() == 3 && rule.server.chats.session(withB).messages.size() == 2);
        assertEquals("Merhaba", rule.server.chats.session(withB).lastEntry.get("text"));
    }

    @Test
    public void j31SelectedMessagesAreCopiedDeletedAndTheirInfoShowsWhoReadThem() throws Exception {
        String session = bobWrote("Merhaba");
        RelationConversationActivity chat = chat(list, "Merhaba");
        ListView messages = chat.findViewById(R.id.listViewConversation);
        EditText text = chat.findViewById(R.id.editTextConversationText);
        type(text, "Selam Bob");
        // A message from this side is needed so that its info can list who read it.
        chat.onConversationSendText(null);
        until(() -> tick(messages, "Selam Bob") == R.drawable.check_single);
        String row = new JSONObject(b.call("get-messages.jsp?chatSessionId=" + session, "")).getJSONArray("result").getJSONObject(0).getString("id");
        // B marks it read, so the info screen has a reader to list.
        b.call("conversation-notified.jsp?id=" + row, "");

        // Selecting the sent message and asking for info opens the details screen for it.
        row(messages, "Selam Bob").performLongClick();
        chat.onClickInfoSelectedConversation(null);
        ChatMessageDetailsActivity info = open(chat, ChatMessageDetailsActivity.class);
        // The read list is loaded from the server, so the test waits until it names the contact.
        until(() -> texts(info.findViewById(R.id.linearLayoutMessageDetailsReadMembersList)).contains("Bob Builder"));
        // No member is left in the not-reached list, since the reader also received it.
        assertEquals("", texts(info.findViewById(R.id.linearLayoutMessageDetailsNotReachedMembersList)));

        // Copy works on the current selection, the sent message, which is still selected after
        // returning from info.
        chat.onClickCopySelectedConversation(null);
        assertEquals("Selam Bob", ((ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        row(messages, "Merhaba").performLongClick();
        // Deleting the incoming message removes it from the screen and from the local store.
        chat.onClickDeleteSelectedConversation(null);
        until(() -> !rows(messages).contains("Merhaba"));
        assertTrue(rows(messages).contains("Selam Bob"));
        // The local store now holds one message for the session, the sent one.
        assertEquals(1, app().getTellMeRelationConversationData().getCursorForOtherMessages(session, 0).getCount());
    }

    @Test
    public void j32j33ACleanedChatIsEmptyAndOldConversationBringsItsMessagesBackFromTheServer() throws Exception {
        String session = bobWrote("Bir", "İki");
        RelationConversationActivity chat = chat(list, "İki");
        ListView messages = chat.findViewById(R.id.listViewConversation);
        // The wait makes sure both texts are on screen before the chat is cleaned.
        until(() -> rows(messages).contains("İki"));
        // Cleaning empties both the list and the local store, checked on the next two lines.
        drawer(chat, R.id.drawerButtonChateeCleanConversation);
        until(() -> rows(messages).isEmpty());
        assertEquals(0, app().getTellMeRelationConversationData().getCursorForOtherMessages(session, 0).getCount());

        // The old-conversation item fetches the session's messages from the server and shows them
        // again in order.
        drawer(chat, R.id.drawerButtonGetOldConversation);
        until(() -> rows(messages).matches(".*Bir\\|\\d\\d:\\d\\d\\|İki\\|\\d\\d:\\d\\d\\|"));
        // A second request finds nothing older and ends with the unsuccess toast.
        drawer(chat, R.id.drawerButtonGetOldConversation);
        until(() -> chat.getString(R.string.conversation_message_old_messages_unsuccess).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void j32TheSecondPageOfOldMessagesAddsEachOlderRowOnce() throws Exception {
        // Thirty texts m1 to m30, enough to need more than one page of old messages.
        String[] texts = new String[30];
        for (int i = 0; i < texts.length; i++) texts[i] = "m" + (i + 1);
        bobWrote(texts);
        RelationConversationActivity chat = chat(list, "m30");
        ListView messages = chat.findViewById(R.id.listViewConversation);
        drawer(chat, R.id.drawerButtonChateeCleanConversation);
        until(() -> rows(messages).isEmpty());
        drawer(chat, R.id.drawerButtonGetOldConversation);
        // The first page only has to reach m11; the second has to bring m1.
        until(() -> rows(messages).contains("|m11|"));
        drawer(chat, R.id.drawerButtonGetOldConversation);
        until(() -> rows(messages).contains("|m1|"));
        // Exactly 30 rows means each older message was added once, with no row repeated across the
        // two pages.
        assertEquals(30, messages.getAdapter().getCount());
    }

    @Test
    public void j34j35GroupSenderNamesHeaderAndDrawersLeadToTheirScreens() throws Exception {
        Other b = new Other(rule, B);
        // C must have an account so it can be a group member and a sender.
        new Other(rule, C);
        ChatGroupsAndChatsActivity list = ready(rule, A, "Bob Builder", B);
        // The group is built on the server directly: a random id, its name as pname and active
        // false.
        JsonObject group = new JsonObject();
        group.addProperty("id", UUID.randomUUID().toString());
        group.addProperty("pname", "Kulüp");
        group.addProperty("active", false);
        // B creates the session; A and C are the members, so A sees a group where C speaks.
        Chats.Session session = rule.server.chats.createSession(group, rule.server.accountsByPhone.get(B),
                List.of(rule.server.accountsByPhone.get(A), rule.server.accountsByPhone.get(C)));
        // C's message is stored with sequence 1 and opens the group chat from the list by its
        // text.
        rule.server.chats.store(session, rule.server.accountsByPhone.get(C), 1, Map.of("text", "Herkese selam"));
        RelationConversationActivity chat = chat(list, "Herkese selam");
        // A group chat's header shows the group's name rather than a person's.
        assertEquals("Kulüp", ((TextView) chat.findViewById(R.id.textViewConversationTitle)).getText().toString());

        // Tapping a sender's name in the group opens a dialog of actions for that member; each
        // later tap opens a fresh dialog.
        chat.onClickChateeName(null, id(C));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.textViewAddContact).performClick();
        Intent insert = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        // The new contact's phone is the member's number with a leading plus.
        assertEquals("+" + C, insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        chat.onClickChateeName(null, id(C));
        ShadowDialog.getLatestDialog().findViewById(R.id.textViewAddExistContact).performClick();
        // Adding to an existing contact uses the insert-or-edit action instead.
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, shadowOf(chat).getNextStartedActivity().getAction());
        chat.onClickChateeName(null, id(C));
        ShadowDialog.getLatestDialog().findViewById(R.id.textViewShowProfile).performClick();
        assertEquals(ChateeProfileActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());

        // In a group the header opens the group's profile, unlike j35 where it opens the person's.
        chat.onClickConversationViewProfile(null);
        assertEquals(GroupProfileActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        drawer(chat, R.id.drawerButtonGroupInfo);
        assertEquals(GroupProfileActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        // The video conference item shows a dialog titled with the group's name.
        drawer(chat, R.id.drawerButtonStartVideoConference);
        assertEquals("Kulüp", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewDialogTitle)).getText().toString());

        chat.onClickChateeName(null, id(C));
        ShadowDialog.getLatestDialog().findViewById(R.id.textViewSendMessage).performClick();
        // Sending a message to a member ends the chat with RESULT_CODE_START_CHAT_SESSION and
        // leaves that member selected.
        assertEquals(RelationConversationActivity.RESULT_CODE_START_CHAT_SESSION, shadowOf(chat).getResultCode());
        assertEquals(id(C), app().getSelectedChatee().getId());
    }

    @Test
    public void j35TheOneOnOneHeaderAndDrawerOpenTheProfile() throws Exception {
        bobWrote("Merhaba");
        RelationConversationActivity chat = chat(list, "Merhaba");
        // In a one-to-one chat the header and the info item both open the other person's profile.
        chat.onClickConversationViewProfile(null);
        assertEquals(ChateeProfileActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        drawer(chat, R.id.drawerButtonChateeInfo);
        assertEquals(ChateeProfileActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        // The selected chatee is B, so the profile screen shows the chat's other account.
        assertEquals(id(B), app().getSelectedChatee().getId());
    }

    @Test
    public void j21AUrlShowsThePagePreviewAndTheSentMessageCarriesTheLinkCard() throws Exception {
        // The page is served by the local server, so its title and description are known to the
        // test.
        Files.writeString(rule.server.getFilesDir().resolve("sayfa.html"), "<html><head><title>Kuş Gözlemi</title>"
                + "<meta name=\"description\" content=\"Göç yolları ve gözlem noktaları\"></head><body>Kuşlar</body></html>");
        bobWrote("Merhaba");
        RelationConversationActivity chat = chat(list, "Merhaba");
        // The link points at the local server's own HTTP port, where it serves its files
        // directory.
        String link = "http://127.0.0.1:" + rule.server.getHttpPort() + "/files/sayfa.html";
        ((EditText) chat.findViewById(R.id.editTextConversationText)).setText("Bak " + link);
        until(() -> chat.findViewById(R.id.linearLayoutPageLink).isShown());
        // The shown title is followed by a no-break space, so only its start is compared.
        assertTrue(((TextView) chat.findViewById(R.id.textViewConversationWebHelperTitle)).getText().toString().startsWith("Kuş Gözlemi\u00a0"));
        assertEquals("Göç yolları ve gözlem noktaları", ((TextView) chat.findViewById(R.id.textViewConversationWebHelperDescription)).getText().toString());

        // Sending a text with a preview turns the message into a link card.
        chat.onConversationSendText(null);
        Chats.Session session = rule.server.chats.sessionsOf(id(A)).get(0);
        until(() -> session.messages.size() == 2);
        Chats.Message sent = session.lastEntry;
        // The card is marked by this MIME type; its details travel as JSON in definition.
        assertEquals("application/vnd.alchemy.link.web", sent.get("fileMimeType"));
        JSONObject card = new JSONObject(sent.get("definition"));
        assertEquals(link, card.getString("l"));
        // The card's title t is stored Java-escaped, so it is unescaped before comparing.
        assertEquals("Kuş Gözlemi", StringEscapeUtils.unescapeJava(card.getString("t")));

        ListView messages = chat.findViewById(R.id.listViewConversation);
        until(() -> tick(messages, "Bak " + link) == R.drawable.check_single);
        // Pending main-thread work is run first so the row's click handler is in place.
        drain(chat);
        // Tapping a link-card row opens the link with a view intent.
        row(messages, "Bak " + link).performClick();
        Intent browser = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(link, browser.getDataString());
    }

    @Test
    public void j21AnApostropheInTheDescriptionDoesNotCutThePreviewShort() throws Exception {
        Files.writeString(rule.server.getFilesDir().resolve("bogaz.html"), "<html><head><title>Kuşlar</title>"
                + "<meta name=\"description\" content=\"Boğaz'ın göç yolları\"></head><body>Kuşlar</body></html>");
        bobWrote("Merhaba");
        RelationConversationActivity chat = chat(list, "Merhaba");
        ((EditText) chat.findViewById(R.id.editTextConversationText)).setText("Bak http://127.0.0.1:" + rule.server.getHttpPort() + "/files/bogaz.html");
        until(() -> chat.findViewById(R.id.linearLayoutPageLink).isShown());
        String description = ((TextView) chat.findViewById(R.id.textViewConversationWebHelperDescription)).getText().toString();
        // The description must still end with its last words, so the apostrophe did not end it
        // early.
        assertTrue(description, description.endsWith(" göç yolları"));
    }

    @Test
    public void aSendTheServerKeepsRefusingIsRetriedThenMarkedFailed() throws Exception {
        String session = bobWrote("Merhaba");
        RelationConversationActivity chat = chat(list, "Merhaba");
        // A is removed from the session on the server, so each send from A is refused.
        rule.server.chats.removeMember(rule.server.chats.session(session), id(A));
        type(chat.findViewById(R.id.editTextConversationText), "Selam Bob");
        chat.onConversationSendText(null);
        ListView messages = chat.findViewById(R.id.listViewConversation);
        // each new event wakes the sender early (its own back-off is 30 s and more)
        until(40, () -> {
            app().sendMessageProcessorBroadcast();
            // The last adapter item is the message just sent; its upload error turns Fail once the
            // retries are used up.
            RelationConversation shown = (RelationConversation) messages.getAdapter().getItem(messages.getAdapter().getCount() - 1);
            return shown.getTypeUploadError() == TypeUploadError.Fail.ordinal();
        });
        // A failed message keeps the pending icon; it never reaches the single check.
        assertEquals(R.drawable.coming_soon, tick(messages, "Selam Bob"));
        // The server still holds only B's message: none of the refused tries was stored.
        assertEquals(1, rule.server.chats.session(session).messages.size());
    }

    @Test
    public void aSessionCookieThatExpiresMidSendIsRenewedAndTheMessageSentOnce() throws Exception {
        String session = bobWrote("Merhaba");
        RelationConversationActivity chat = chat(list, "Merhaba");
        ListView messages = chat.findViewById(R.id.listViewConversation);
        // The cookie before expiry, to prove a new one was obtained.
        String cookie = app().getCookie();
        // longer than the app's 5 s between silent logins, on the server's clock and the device's
        rule.server.setSessionLifetimeMillis(6000);
        // A real sleep ages the server's session, while idleFor moves Robolectric's clock, which
        // moves only when told.
        Thread.sleep(6100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        type(chat.findViewById(R.id.editTextConversationText), "Selam Bob");
        chat.onConversationSendText(null);
        // The send is first refused for the old cookie, then repeated after a silent login.
        until(() -> tick(messages, "Selam Bob") == R.drawable.check_single);
        assertNotEquals(cookie, app().getCookie());
        // Two messages means the retried send was stored once, not twice.
        assertEquals(2, rule.server.chats.session(session).messages.size());
    }

    /** Opens the conversation's drawer and taps the item. */
    static void drawer(RelationConversationActivity chat, int item) {
        // Pending main-thread work is run first so the drawer opens on the current state.
        drain(chat);
        chat.onDrawerMenu(null);
        // The drawer is a dialog; the item is found in the latest one and clicked.
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
    }

    /** Ticks a chat in the share screen (its favourites or its recent chats). */
    static void pick(ChatGroupsAndChatsShareActivity share, String name) throws Exception {
        // The wait is on the recent list only; favourites are searched too but not waited for.
        ListView recent = share.findViewById(R.id.listViewChatSession), favourites = share.findViewById(R.id.listViewChatSessionFavorites);
        // If the name never appears, until fails before the search.
        until(() -> rows(recent).contains(name));
        // Favourites are searched first, so a chat listed in both is ticked in favourites.
        for (ListView rows : new ListView[] {favourites, recent})
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                // Only rows carrying a ChatSessionExtended tag are chats; other rows, such as
                // headers, are skipped.
                if (row.getTag(ChatSessionExtended.TAG) != null && texts(row).contains(name)) {
                    // The position comes from the list itself, so the click reaches the adapter's
                    // item for that row.
                    rows.performItemClick(row, rows.getPositionForView(row), 0);
                    return;
                }
            }
        // Only rows on screen are searched; a chat found in neither list fails with the recent
        // list's text.
        throw new AssertionError(name + " not in " + rows(recent));
    }

    /** The time shown in the list's last row, with its "|". */
    static String time(ListView rows) {
        // split drops trailing empty strings, so "…|Selam Bob|09:41|" gives a last element of
        // "09:41", returned as "09:41|"; an empty list gives "|".
        String[] texts = rows(rows).split("\\|");
        return texts[texts.length - 1] + "|";
    }

    /** The status tick shown in the message row that shows the text. */
    static int tick(ListView messages, String text) {
        rows(messages);
        ImageView status = row(messages, text).findViewById(R.id.imageViewRowConversationStatus);
        // The icon is compared by the resource id its drawable was created from, checked against
        // R.drawable values.
        return shadowOf(status.getDrawable()).getCreatedFromResId();
    }

    /** Leaves the conversation by the back key; the list gets its result, as Android gives it. */
    static void home(ChatGroupsAndChatsActivity list, RelationConversationActivity chat) throws Exception {
        // Back finishes the chat; Robolectric does not deliver results, so the list gets it by
        // hand.
        chat.onBackPressed();
        until(chat::isFinishing);
        // Unlike the share-screen results, the chat's result intent is passed on, so the list sees
        // what the chat returned.
        shadowOf(list).receiveResult(chat.getIntent(), shadowOf(chat).getResultCode(), shadowOf(chat).getResultIntent());
        // The list's work after the result is run before the test looks at it.
        drain(list);
    }

    /** Taps the chat list's row that shows the text; returns the conversation it opens. */
    static RelationConversationActivity chat(ChatGroupsAndChatsActivity list, String text) throws Exception {
        ListView rows = list.findViewById(R.id.listViewChatSession);
        // The wait covers data the list loads in the background.
        until(() -> rows(rows).contains(text));
        // The click uses the row's child index as its position, and the row is looked up twice.
        rows.performItemClick(row(rows, text), rows.indexOfChild(row(rows, text)), 0);
        // The started conversation is built and returned for the test to drive.
        return open(list, RelationConversationActivity.class);
    }
}
