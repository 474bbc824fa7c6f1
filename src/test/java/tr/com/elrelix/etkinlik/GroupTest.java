/*
 * Drives the app's private-group screens under Robolectric, end to end against the server held by
 * ServerRule, while other members act through Other objects that call the server's JSP endpoints
 * directly. Each test logs in with ChatTest.ready, then reaches a group through the helper steps
 * createGroup, profile, edit and memberMenu, which replay taps and hand each finished activity's
 * result back by hand with receiveResult. Assertions read the app's state through app() and the
 * server's record through session(), which looks up the session currently open in the app, so
 * session() and groupId() only make sense once a group is open. Network work completes
 * asynchronously, so server-side effects are awaited by polling with until.
 */
package tr.com.elrelix.etkinlik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.elrelix.etkinlik.ChatTest.app;
import static tr.com.elrelix.etkinlik.ChatTest.back;
import static tr.com.elrelix.etkinlik.ChatTest.open;
import static tr.com.elrelix.etkinlik.ChatTest.ready;
import static tr.com.elrelix.etkinlik.ChatTest.row;
import static tr.com.elrelix.etkinlik.ChatTest.rows;
import static tr.com.elrelix.etkinlik.ChatTest.type;
import static tr.com.elrelix.etkinlik.ChatTest.until;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import standin.Chats;
import tr.com.elrelix.ServerRule;
import tr.com.elrelix.etkinlik.ChatTest.Other;
import tr.com.elrelix.etkinlik.model.Chatee;
import tr.com.zalviro.R;

/** Private groups (J39-J42, J71) from the app's start against the server stand-in; the other members over HTTP. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {

    /**
     * Phone numbers of the accounts; ME is the one the app logs in as, the others are passed to
     * ready as name and number pairs.
     */
    static final String ME = "12015550101", BOB = "12015550102", CAROL = "12015550103", DAVE = "12015550104";

    /**
     * JUnit builds a new test instance per test, so each test gets its own ServerRule.
     */
    @Rule
    public ServerRule rule = new ServerRule();

    @Test
    public void j39CreatesAPrivateGroupWithTheChosenContactsAndOpensIt() throws Exception {
        // Only the members whose view is checked later are kept; the rest just need an account to
        // exist.
        Other bob = new Other(rule, BOB);
        new Other(rule, CAROL);
        ChatGroupsAndChatsActivity list = ready(rule, ME, "Bob Builder", BOB, "Carol King", CAROL);
        RelationConversationActivity chat = createGroup(list, "Kitap kulübü", "Bob Builder", "Carol King");
        assertEquals("Kitap kulübü", app().getChatSession().getDisplayName());
        assertTrue(app().getChatSession().isClosedGroup());
        // Read after createGroup, so the app's current session is the new group's.
        Chats.Session session = session();
        // Three members: the creator plus the two chosen contacts.
        assertEquals(3, session.members.size());
        assertTrue(session.members.get(id(ME)).owner);
        // the members see it: the group's first line reached them, and its session is theirs
        assertTrue(bob.call("get-chat-session.jsp", "chatSessionId=" + session.id).contains("Kitap kul"));
        // The send bar is shown only while the session is active for this user.
        assertTrue(chat.findViewById(R.id.linearLayoutConversationSendMessage).isShown());
    }

    @Test
    public void j40AnAdminAddsAMemberTheListAndTheChatShowItForEveryone() throws Exception {
        Other bob = new Other(rule, BOB);
        new Other(rule, DAVE);
        ChatGroupsAndChatsActivity list = ready(rule, ME, "Bob Builder", BOB, "Dave Grohl", DAVE);
        GroupProfileActivity profile = profile(createGroup(list, "Kitap kulübü", "Bob Builder"));
        // The add icon is visible here because the creator is an admin; j42 checks that it hides
        // once that role is given up.
        assertTrue(profile.findViewById(R.id.imageViewAddChateeToGroup).isShown());

        profile.onClickAddChateeToClosedGroup(null);
        SelectMultipleChateeActivity select = open(profile, SelectMultipleChateeActivity.class);
        ListView rows = select.findViewById(R.id.listViewChatee);
        until(() -> rows(rows).contains("Dave Grohl"));
        // Picking the row opens a confirmation, whose positive button sends the addition.
        rows.performItemClick(row(rows, "Dave Grohl"), rows.indexOfChild(row(rows, "Dave Grohl")), 0);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(select::isFinishing);
        // The selection's result is delivered to the profile by hand; the profile then counts the
        // creator, the first member and the added one.
        shadowOf(profile).receiveResult(select.getIntent(), shadowOf(select).getResultCode(), null);
        assertEquals("3 üye", ((TextView) profile.findViewById(R.id.textViewChateeAmount)).getText().toString());

        // The server records the addition after the request completes, so the check polls.
        until(() -> session().members.containsKey(id(DAVE)));
        // The addition is also written into the chat as an entry of this MIME type, whose rows
        // name the added account.
        assertEquals("application/vnd.alchemy.group-chatee-add", session().lastEntry.get("fileMimeType"));
        assertTrue(session().lastEntry.rows.containsKey(id(DAVE)));
        // The other member, asking as himself, sees the new account in the group's member list.
        assertTrue(bob.call("get-relation-chatee-chat-group.jsp", "groupId=" + groupId()).contains(id(DAVE)));
    }

    @Test
    public void j41TheAdminRenamesDescribesAndPicturesTheGroupTheMembersSeeIt() throws Exception {
        Other bob = new Other(rule, BOB);
        ChatGroupsAndChatsActivity list = ready(rule, ME, "Bob Builder", BOB);
        GroupProfileActivity profile = profile(createGroup(list, "Kitap kulübü", "Bob Builder"));
        // Each edit opens the text input, types, approves and returns the text to the profile.
        edit(profile, () -> profile.onClickChangeName(null), "Okuma grubu");
        assertEquals("Okuma grubu", ((TextView) profile.findViewById(R.id.textViewGroupProfileTitle)).getText().toString());
        edit(profile, () -> profile.onClickChangeDefinition(null), "Ayda bir kitap");

        // Waits for the second edit, the definition, to reach the server before reading both
        // fields.
        until(() -> session().lookupChatGroup.has("definition"));
        // The response wraps the group in "result"; pname holds the name.
        JSONObject group = new JSONObject(bob.call("get-lookup-chat-group.jsp", "groupId=" + groupId())).getJSONObject("result");
        assertEquals("Okuma grubu", group.getString("pname"));
        assertEquals("Ayda bir kitap", group.getString("definition"));

        // a photo from the gallery goes up by FTP and becomes the group's icon; then it is removed
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        profile.onClickChangePhoto(null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().performItemClick(null, 0, 0);
        Intent picker = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // the documents provider registers itself on its first file of a run
        AttachmentTest.Documents.FILES.clear();
        // The returned Uri points at a PNG registered with the documents provider.
        shadowOf(profile).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(AttachmentTest.Documents.add("kapak.png", "image/png", ChatTest.png())));
        until(() -> session().lookupChatGroup.has("iconFilePath"));
        String icon = session().lookupChatGroup.get("iconFilePath").getAsString();
        // The icon path's last segment is the stored file's name, e.g. ".../a.png" gives "a.png",
        // looked up in the server's files directory.
        assertTrue(Files.isRegularFile(rule.server.getFilesDir().resolve(icon.substring(icon.lastIndexOf('/') + 1))));
        assertTrue(bob.call("get-lookup-chat-group.jsp", "groupId=" + groupId()).contains(icon));
        profile.onClickChangePhoto(null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().performItemClick(null, 2, 2);
        until(() -> !session().lookupChatGroup.has("iconFilePath"));
    }

    @Test
    public void j42RolesDecideTheMemberMenuAndLeavingMakesTheSessionInactive() throws Exception {
        new Other(rule, BOB);
        ChatGroupsAndChatsActivity list = ready(rule, ME, "Bob Builder", BOB);
        RelationConversationActivity chat = createGroup(list, "Kitap kulübü", "Bob Builder");
        GroupProfileActivity profile = profile(chat);
        // an admin on a member: send message, view profile, make admin, remove
        AlertDialog menu = memberMenu(profile, "Bob Builder");
        // Four items, as listed above; position 2 is the make-admin entry.
        assertEquals(4, menu.getListView().getCount());
        assertEquals("Yönetici Yap", menu.getListView().getItemAtPosition(2));
        menu.getListView().performItemClick(null, 2, 2);
        // Promoting the other member is confirmed on the server's member record.
        until(() -> session().members.get(id(BOB)).owner);

        // an admin on an admin: resign; no longer an admin, a member's menu has two items
        memberMenu(profile, "Siz").getListView().performItemClick(null, 2, 2);
        // The add icon disappears as soon as the user is no longer an admin.
        assertFalse(profile.findViewById(R.id.imageViewAddChateeToGroup).isShown());
        until(() -> !session().members.get(id(ME)).owner);
        // A non-admin sees only two items on another member's row.
        assertEquals(2, memberMenu(profile, "Bob Builder").getListView().getCount());

        // leaving
        AlertDialog mine = memberMenu(profile, "Siz");
        // On one's own row position 3 is the leave entry.
        assertEquals("Gruptan Ayrıl", mine.getListView().getItemAtPosition(3));
        mine.getListView().performItemClick(null, 3, 3);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> !session().members.containsKey(id(ME)));
        // The app's stored copy of the session is marked inactive as well as the server's.
        assertFalse(app().getTellMeChatSessionData().getChatSession(app().getChatSessionId()).getActive());
        profile.onClickGroupProfileBack(null);
        // The profile's result goes back to the chat, and onResume redraws it for the inactive
        // session.
        shadowOf(chat).receiveResult(profile.getIntent(), shadowOf(profile).getResultCode(), null);
        chat.onResume();
        assertFalse(chat.findViewById(R.id.linearLayoutConversationSendMessage).isShown());
        // An inactive session swaps the send bar for the inactive notice.
        assertTrue(chat.findViewById(R.id.linearLayoutConversationNonActiveSession).isShown());
    }

    @Test
    public void j71TheLegacyScreensCreateAGroupAndAddToIt() throws Exception {
        new Other(rule, BOB);
        new Other(rule, CAROL);
        ready(rule, ME);
        // the screens are opened by their intents, the group's name handed on as AddChatGroupActivity does
        app().setCurrentGroupName("Eski grup");
        // Built straight from its class, with the group name taken from the app rather than from
        // an intent.
        AddChateeToChatGroupActivity create = Robolectric.buildActivity(AddChateeToChatGroupActivity.class).setup().get();
        ListView rows = create.findViewById(R.id.listViewChatee);
        // Both other accounts must be listed before picking.
        until(() -> rows.getCount() == 2);
        // Both rows are kept so the second can be found later whatever order the next screen lists
        // them in.
        Chatee first = (Chatee) rows.getItemAtPosition(0), second = (Chatee) rows.getItemAtPosition(1);
        rows.performItemClick(null, 0, 0);
        // The picked contact appears once in the strip of added contacts.
        assertEquals(1, ((LinearLayout) create.findViewById(R.id.linearLayoutAddedChatee)).getChildCount());
        create.onClickAddChateeCreate(null);
        until(create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        assertEquals("Eski grup", app().getChatSession().getDisplayName());
        assertTrue(session().members.containsKey(first.getId()));

        // The existing-group screen reads the group from the app's selected lookup group.
        app().setSelectedLookupChatGroup(app().getChatSession().getLookupChatGroup());
        AddChateeToExistingChatGroupActivity add = Robolectric.buildActivity(AddChateeToExistingChatGroupActivity.class).setup().get();
        ListView others = add.findViewById(R.id.listViewChatee);
        until(() -> others.getCount() == 2);
        // Clicks whichever position holds the second contact: 0 if it is listed first, otherwise
        // 1.
        others.performItemClick(null, others.getItemAtPosition(0).equals(second) ? 0 : 1, 0);
        add.onClickAddChateeCreate(null);
        until(add::isFinishing);
        // Creator, first and second contact.
        assertEquals(3, session().members.size());
        assertEquals("application/vnd.alchemy.group-chatee-add", session().lastEntry.get("fileMimeType"));
    }

    @Test
    public void theDefinitionEditorStartsFromTheDefinition() throws Exception {
        new Other(rule, BOB);
        ChatGroupsAndChatsActivity list = ready(rule, ME, "Bob Builder", BOB);
        GroupProfileActivity profile = profile(createGroup(list, "Kitap kulübü", "Bob Builder"));
        edit(profile, () -> profile.onClickChangeDefinition(null), "Ayda bir kitap");
        // Reopened after a saved definition, the editor must start from that text.
        profile.onClickChangeDefinition(null);
        EmojiTextInputActivity input = open(profile, EmojiTextInputActivity.class);
        assertEquals("Ayda bir kitap", ((EditText) input.findViewById(R.id.editTextViewPromptTextInputText)).getText().toString());
    }

    @Test
    public void aGroupWhoseCreateFailedIsCreatedOnTheNextTap() throws Exception {
        new Other(rule, BOB);
        ready(rule, ME);
        app().setCurrentGroupName("Eski grup");
        AddChateeToChatGroupActivity create = Robolectric.buildActivity(AddChateeToChatGroupActivity.class).setup().get();
        ListView rows = create.findViewById(R.id.listViewChatee);
        // Only one other account exists here.
        until(() -> rows.getCount() == 1);
        rows.performItemClick(null, 0, 0);
        // the server is out of reach for the first tap
        String host = app().getHostAddress();
        // Nothing listens on port 1 of the loopback address, so the request fails with an I/O
        // error and its toast.
        host("http://127.0.0.1:1");
        create.onClickAddChateeCreate(null);
        until(() -> app().getString(R.string.general_io_exception).equals(ShadowToast.getTextOfLatestToast()));
        // With the address restored, the same tap must now create the group.
        host(host);
        create.onClickAddChateeCreate(null);
        until(create::isFinishing);
        assertEquals("Eski grup", app().getChatSession().getDisplayName());
    }

    @Test
    public void aGroupCreateWithASessionThatCannotBeRenewedLeavesTheSelectionOpen() throws Exception {
        new Other(rule, BOB);
        ready(rule, ME, "Bob Builder", BOB);
        app().setCurrentGroupName("Kitap kulübü");
        Intent in = new Intent(app(), SelectMultipleChateeActivity.class).putExtra("requestCode", SelectMultipleChateeActivity.REQUEST_CODE_SELECT_MULTIPLE_CHATEE_TO_GROUP);
        SelectMultipleChateeActivity select = Robolectric.buildActivity(SelectMultipleChateeActivity.class, in).setup().get();
        ListView rows = select.findViewById(R.id.listViewChatee);
        until(() -> rows(rows).contains("Bob Builder"));
        rows.performItemClick(row(rows, "Bob Builder"), rows.indexOfChild(row(rows, "Bob Builder")), 0);
        // the number is activated again on another phone: the saved password no longer logs in
        rule.register(ME);
        // A one-second session lifetime and a longer sleep force the current session to expire, so
        // the create must renew it and fails.
        rule.server.setSessionLifetimeMillis(1000);
        Thread.sleep(1100);
        select.onClickAddChateeCreate(null);
        // The private handler field is cleared when the request ends, read by reflection to know
        // the attempt is over.
        until(() -> ReflectionHelpers.getField(select, "doAddGroupAndAddChateeRequestHandler") == null);
        // After the failure the selection screen stays open.
        assertFalse(select.isFinishing());
    }

    // ---- the user's steps

    /** J39's path: the main drawer's "add group", a name, the members from the contacts; returns the group's chat. */
    static RelationConversationActivity createGroup(ChatGroupsAndChatsActivity list, String groupName, String... members) throws Exception {
        // Opens the main drawer, whose add-group button starts the flow.
        list.onDrawerMenu(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.drawerButtonAddGroup).performClick();
        AddChatGroupActivity add = open(list, AddChatGroupActivity.class);
        type(add.findViewById(R.id.editText), groupName);
        add.onClickAddChatGroupNext(null);
        SelectMultipleChateeActivity select = open(add, SelectMultipleChateeActivity.class);
        ListView rows = select.findViewById(R.id.listViewChatee);
        // The list is awaited through the first member, so at least one member must be passed.
        until(() -> rows(rows).contains(members[0]));
        SearchView search = select.findViewById(R.id.searchViewChatee);
        for (String member : members) {
            // the search narrows the list to the member, who is picked from it
            search.setQuery(member.substring(0, 3), false);
            until(() -> rows.getCount() == 1 && rows(rows).contains(member));
            rows.performItemClick(row(rows, member), rows.indexOfChild(row(rows, member)), 0);
        }
        select.onClickAddChateeCreate(null);
        until(select::isFinishing);
        // The selection's result lets the add screen go on to the new group's chat.
        shadowOf(add).receiveResult(select.getIntent(), shadowOf(select).getResultCode(), null);
        // back returns the conversation opened from the list.
        return back(list, add, RelationConversationActivity.class);
    }

    /** The conversation's header opens the group's profile, its members loaded. */
    static GroupProfileActivity profile(RelationConversationActivity chat) throws Exception {
        chat.onClickConversationViewProfile(null);
        GroupProfileActivity profile = open(chat, GroupProfileActivity.class);
        LinearLayout members = profile.findViewById(R.id.linearLayoutGroupProfileMembersList);
        // More than one row means the member list has loaded beyond a single entry.
        until(() -> members.getChildCount() > 1);
        return profile;
    }

    /** EmojiTextInputActivity, opened by the profile, takes the text and gives it back. */
    static void edit(GroupProfileActivity profile, Runnable click, String text) throws Exception {
        click.run();
        EmojiTextInputActivity input = open(profile, EmojiTextInputActivity.class);
        EditText field = input.findViewById(R.id.editTextViewPromptTextInputText);
        field.setText(text);
        input.onClickApprove(null);
        // The result intent carries the typed text back to the profile.
        shadowOf(profile).receiveResult(input.getIntent(), shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
    }

    /** Taps a member row; returns its menu. */
    static AlertDialog memberMenu(GroupProfileActivity profile, String name) {
        LinearLayout members = profile.findViewById(R.id.linearLayoutGroupProfileMembersList);
        // The first row whose texts contain the name is tapped; the user's own row shows as "Siz".
        for (int i = 0; i < members.getChildCount(); i++)
            if (ChatTest.texts(members.getChildAt(i)).contains(name)) {
                members.getChildAt(i).performClick();
                return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            }
        // An absent name fails the test with the rows' texts.
        throw new AssertionError(name + " not in " + ChatTest.texts(members));
    }

    // ---- the host's part

    String id(String phone) {
        // The server's account id for a registered phone.
        return rule.server.accountsByPhone.get(phone).id;
    }

    /** The app's server setting (ServerRule's), as a test points it elsewhere. */
    static void host(String address) {
        // commit writes synchronously, so the next request already uses the new address.
        app().getSharedPreferences("alchemy_server", 0).edit().putString("host_address", address).commit();
    }

    static String groupId() {
        // The chat group id of the session open in the app.
        return app().getChatSession().getChatGroupId();
    }

    Chats.Session session() {
        // The server's record of the session open in the app.
        return rule.server.chats.session(app().getChatSessionId());
    }
}
