/*
 * Exercises the app's link with the platform contacts provider under Robolectric, against the fake
 * server held by ServerRule. The tests cover the start-chat list refreshing after phone book
 * edits, and the sync adapter and sync service writing, updating and removing the app's data rows.
 * They also cover a contacts data row opening a chat, unknown group members being looked up, and
 * the app's own content provider used through a ContentResolver. Each test starts from the phone
 * book that WizardTest prepares in @Before, registers numbers on the server, and then brings the
 * app to ready. The static helpers read results back: display names from the list adapter's
 * cursors, contact ids by stored number, and raw contact ids of data rows by MIME type and chatee
 * id.
 */
package tr.com.elrelix.dal.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.elrelix.etkinlik.ChatTest.app;
import static tr.com.elrelix.etkinlik.ChatTest.until;
import static tr.com.elrelix.etkinlik.wizard.WizardTest.BOB;
import static tr.com.elrelix.etkinlik.wizard.WizardTest.contactChateeId;
import static tr.com.elrelix.etkinlik.wizard.WizardTest.contacts;
import static tr.com.elrelix.etkinlik.wizard.WizardTest.toReady;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncResult;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import tr.com.elrelix.ServerRule;
import tr.com.elrelix.StartApp;
import tr.com.elrelix.etkinlik.ChatGroupsAndChatsActivity;
import tr.com.elrelix.etkinlik.RelationConversationActivity;
import tr.com.elrelix.etkinlik.WelcomeActivity;
import tr.com.elrelix.etkinlik.model.Chatee;
import tr.com.elrelix.etkinlik.model.RelationChateeChatGroup;
import tr.com.elrelix.etkinlik.StartOneOnOneSessionActivity;
import tr.com.elrelix.etkinlik.service.AlchemyAccountSyncService;
import tr.com.elrelix.etkinlik.wizard.WizardTest;
import tr.com.zalviro.R;

/** Contacts: refresh (J18), the account and its sync adapter (J58), the app's provider (J59). */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /**
     * These are the digits registered on the server and used as accountsByPhone keys. The phone
     * book entries in the tests hold the same numbers in other formats, such as "201 555 0126" for
     * DAVE.
     */
    static final String DAVE = "12015550126", EVE = "12015550127", FRANK = "12015550129", GINA = "12015550128";

    @Rule
    public ServerRule rule = new ServerRule();

    @Before
    public void phoneBook() throws Exception {
        // Every test starts with the same phone book, the one whose Bob and Carol entries the
        // refresh test checks.
        new WizardTest().phoneBook();
    }

    @Test
    public void j18RefreshFollowsTheChangesOfThePhoneBook() throws Exception {
        rule.register(BOB);
        rule.register(DAVE);
        rule.register(EVE);
        contacts.addContact("Gina Later", "201 555 0128");
        toReady(rule);
        StartOneOnOneSessionActivity screen = Robolectric.buildActivity(StartOneOnOneSessionActivity.class).setup().get();
        // Carol, and Gina before she registers, are listed from the phone book even though they
        // are not users; Gina has no chatee id yet.
        assertEquals(List.of("Bob Builder", "Carol Nouser", "Gina Later"), names(screen));
        assertNull(contactChateeId(GINA));

        // Gina signs up; in the phone's Contacts app: Eve (a user) added, Bob deleted, Carol's number changed to Dave's (a user)
        rule.register(GINA);
        contacts.addContact("Eve Adder", "+1 201 555 0127");
        // Bob is found by the exact string the phone book stores, and deleting his raw contacts
        // removes him from the phone book.
        long bob = contactIdOf("+1 201-555-0124");
        app().getContentResolver().delete(RawContacts.CONTENT_URI, RawContacts.CONTACT_ID + " = ?", new String[]{String.valueOf(bob)});
        ContentValues number = new ContentValues();
        number.put(Phone.NUMBER, "201-555-0126");
        // Only the row stored as "(201) 555-0125" changes, so Carol now carries Dave's number in
        // yet another format.
        app().getContentResolver().update(ContactsContract.Data.CONTENT_URI, number, Phone.NUMBER + " = ?", new String[]{"(201) 555-0125"});

        // The refresh finishes asynchronously, so the expected list is polled: Bob is gone, Eve is
        // added and Gina remains.
        screen.onClickRefreshContacts(null);
        until(() -> names(screen).equals(List.of("Carol Nouser", "Eve Adder", "Gina Later")));
        // The fake server's ids are the reference for the local number-to-chatee mapping checked
        // below.
        String me = rule.server.accountsByPhone.get(WizardTest.ME).id, dave = rule.server.accountsByPhone.get(DAVE).id;
        assertEquals(rule.server.accountsByPhone.get(EVE).id, contactChateeId(EVE));
        assertEquals(dave, contactChateeId(DAVE));
        assertEquals(rule.server.accountsByPhone.get(GINA).id, contactChateeId(GINA));
        assertTrue(app().getChatee(rule.server.accountsByPhone.get(GINA).id).getActive());
        // Bob stays known by his nickname, out of the phone book's list
        assertEquals(rule.server.accountsByPhone.get(BOB).id, contactChateeId(BOB));
        // The server's address book for ME now holds only the registered numbers still in the
        // phone book. Bob has gone, and Carol counts as DAVE through her new number.
        assertEquals(Set.of(DAVE, EVE, GINA), rule.server.contacts.addressBooks.get(me).keySet());
        // Under the app's account there is exactly one message row for Dave and none left for the
        // deleted Bob.
        assertEquals(1, appRows(R.string.MIME_TYPE_MESSAGE, dave).size());
        assertEquals(0, appRows(R.string.MIME_TYPE_MESSAGE, rule.server.accountsByPhone.get(BOB).id).size());

        // the drawer's phone book and help items
        screen.onDrawerMenu(null);
        // Tapping the phone book item starts a view of the system contacts list.
        ShadowDialog.getLatestDialog().findViewById(R.id.drawerButtonOpenPhoneBook).performClick();
        Intent phoneBook = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, phoneBook.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, phoneBook.getData());
        screen.onDrawerMenu(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.drawerButtonHelp).performClick();
        // The help item opens the app's help link as the intent data.
        assertEquals(Uri.parse(app().getHelpLink()), shadowOf(screen).getNextStartedActivity().getData());
    }

    @Test
    public void j58TheAccountExistsAfterLoginAndItsSyncWritesTheAppsRowsIntoContacts() throws Exception {
        rule.register(BOB);
        toReady(rule);
        AccountManager accounts = AccountManager.get(app());
        // The account is created after the ready state is reached, so this polls for it before
        // reading index 0.
        until(() -> accounts.getAccountsByType(app().getString(R.string.ACCOUNT_TYPE)).length == 1);
        Account account = accounts.getAccountsByType(app().getString(R.string.ACCOUNT_TYPE))[0];
        assertTrue(ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));

        rule.register(DAVE);
        contacts.addContact("Dave Digger", "201 555 0126");
        // the host's SyncManager binds the sync service and runs its adapter
        Robolectric.buildService(AlchemyAccountSyncService.class).create().get().onBind(new Intent("android.content.SyncAdapter"));
        app().getSyncAdapter().onPerformSync(account, new Bundle(), ContactsContract.AUTHORITY, null, new SyncResult());
        String dave = rule.server.accountsByPhone.get(DAVE).id;
        // The sync writes its rows asynchronously, so this polls until Dave's message row exists;
        // a call row must also exist by then.
        until(() -> appRows(R.string.MIME_TYPE_MESSAGE, dave).size() == 1);
        assertEquals(1, appRows(R.string.MIME_TYPE_CALL, dave).size());
        long raw = appRows(R.string.MIME_TYPE_MESSAGE, dave).get(0);
        // data3 of a phone row is its label; this reads the phone row in the same raw contact as
        // the message row.
        try (Cursor c = app().getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{"data1", "data3", "contact_id"},
                "raw_contact_id = ? AND mimetype = ?", new String[]{String.valueOf(raw), Phone.CONTENT_ITEM_TYPE}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("TellMe", c.getString(1));
            // Its contact_id equals the phone book entry's for Dave, so the provider has joined
            // the app's raw contact with it.
            assertEquals(contactIdOf("201 555 0126"), c.getLong(2));
        }
    }

    @Test
    public void j58TheSyncServiceUpdatesThenRemovesTheContactItAdded() throws Exception {
        rule.register(BOB);
        toReady(rule);
        // The service is used directly, with a chatee built locally rather than taken from the
        // server.
        AlchemyAccountSyncService sync = Robolectric.buildService(AlchemyAccountSyncService.class).create().get();
        Chatee dave = new Chatee("chatee-dave");
        dave.setNickName("Dave");
        sync.addContact("+1 201 555 0126", dave);
        // addContact made one raw contact whose custom row holds the chatee id in data1.
        long raw = tellMeRows("chatee-dave").get(0);

        dave.setNickName("Dave Digger");
        // updateContact takes the raw contact id as a string.
        sync.updateContact(String.valueOf(raw), dave);
        try (Cursor c = app().getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{"data1", "data2", "data3"},
                "raw_contact_id = ? AND mimetype = ?", new String[]{String.valueOf(raw), "vnd.android.cursor.item/alchemy.tellme"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("chatee-dave", c.getString(0));
            assertEquals("TellMe", c.getString(1));
            // data3 holds the action text: the send-message prefix followed by the current
            // nickname.
            assertEquals(app().getString(R.string.chatee_dialog_send_message) + "Dave Digger", c.getString(2));
        }
        // The service's chatee list shows the rename too.
        assertEquals("Dave Digger", sync.getListChatee().get(0).getNickName());

        // Removal deletes both the custom row and the phone row of that raw contact.
        sync.removeContact(String.valueOf(raw));
        assertEquals(List.of(), tellMeRows("chatee-dave"));
        try (Cursor c = app().getContentResolver().query(Phone.CONTENT_URI, null, "raw_contact_id = ?", new String[]{String.valueOf(raw)}, null)) {
            assertFalse(c.moveToFirst());
        }
    }

    @Test
    public void j02TheAppsMessageRowInContactsOpensTheChatWithThatContact() throws Exception {
        rule.register(BOB);
        toReady(rule);
        String bob = rule.server.accountsByPhone.get(BOB).id;
        long row;
        // Finds the row the app wrote for Bob under its message MIME type.
        try (Cursor c = app().getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{"_id"},
                "mimetype = ? AND data1 = ?", new String[]{app().getString(R.string.MIME_TYPE_MESSAGE), bob}, null)) {
            assertTrue(c.moveToFirst());
            row = c.getLong(0);
        }
        // the user taps the row in the phone's Contacts app
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, row),
                app().getString(R.string.MIME_TYPE_MESSAGE));
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, view).setup().get();
        // WelcomeActivity forwards to the chat list and finishes itself.
        Intent list = shadowOf(welcome).getNextStartedActivity();
        assertTrue(welcome.isFinishing());
        ChatGroupsAndChatsActivity chats = Robolectric.buildActivity(ChatGroupsAndChatsActivity.class, list).setup().get();
        // The chat list goes on to open the conversation with Bob, and the server then holds
        // exactly one session for him.
        Intent chat = StartApp.next(chats);
        assertEquals(RelationConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(bob, app().getChatSession().getOtherChateeId());
        assertEquals(1, rule.server.chats.sessionsOf(bob).size());
    }

    @Test
    public void j16UnknownGroupMembersAreLookedUpFromTheChatList() throws Exception {
        rule.register(FRANK);
        // The nickname is set on the server before the ready state, so the lookup returns it.
        rule.server.accountsByPhone.get(FRANK).nickName = "Frank";
        toReady(rule);
        String frank = rule.server.accountsByPhone.get(FRANK).id;
        // a group the phone knows, with a member who is not in the phone book
        RelationChateeChatGroup member = new RelationChateeChatGroup("relation-1");
        member.setLookupChatGroupId("group-1");
        member.setChateeId(frank);
        app().getTellMeRelationChateeChatGroupData().insertRelationChateeChatGroup(member);
        assertNull(app().getChatee(frank));

        // Opening the chat list starts the lookup, and the flag is polled until it has run.
        Robolectric.buildActivity(ChatGroupsAndChatsActivity.class).setup();
        until(() -> app().getIsUnknownGroupMemberSync());
        assertEquals("Frank", app().getChatee(frank).getNickName());
        assertEquals(FRANK, app().getChatee(frank).getCachePhoneNumber());
    }

    @Test
    public void j59TheContactsProviderThroughAContentResolver() throws Exception {
        // This test needs neither server accounts nor the ready state.
        ContentResolver resolver = app().getContentResolver();
        Uri uri = TellMeContactsProvider.CONTENT_URI;
        List<Uri> changes = new ArrayList<>();
        // Passing true for descendants makes single-row URIs notify this observer as well.
        resolver.registerContentObserver(uri, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri changed) {
                changes.add(changed);
            }
        });
        ContentValues row = new ContentValues();
        // The single-row URI below is built from this contact id 77, not from the id that insert
        // returns.
        row.put(TellMeContactsData.C_CONTACT_ID, 77);
        row.put(TellMeContactsData.C_CHATEE_ID, "chatee-77");
        row.put(TellMeContactsData.C_FORMATTED_PHONE_NUMBER, DAVE);
        row.put(TellMeContactsData.C_DISPLAY_NAME, "Dave Digger");
        assertTrue(ContentUris.parseId(resolver.insert(uri, row)) > 0);
        Uri one = ContentUris.withAppendedId(uri, 77);
        // A URI with an appended id is typed as a single record.
        assertEquals(TellMeContactsProvider.SINGLE_RECORD_MIME_TYPE, resolver.getType(one));

        ContentValues name = new ContentValues();
        name.put(TellMeContactsData.C_DISPLAY_NAME, "Dave D.");
        assertEquals(1, resolver.update(one, name, null, null));
        // The row is found again through a selection on chatee id, and its column is read by the
        // provider's fixed index.
        try (Cursor c = resolver.query(uri, null, TellMeContactsData.C_CHATEE_ID + " = ?", new String[]{"chatee-77"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Dave D.", c.getString(TellMeContactsData.C_ALL_INDEX_DISPLAY_NAME));
        }
        assertEquals(1, resolver.delete(one, null, null));
        // After the delete, a query on the single-row URI returns an empty cursor.
        try (Cursor c = resolver.query(one, null, null, null, null)) {
            assertFalse(c.moveToFirst());
        }
        // The main looper is run before the check so that any notifications posted to it are
        // delivered. Then the insert must have notified the collection URI, and the update and
        // delete the single-row URI.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(List.of(uri, one, one), changes);
    }

    // ---- helpers

    static List<String> names(StartOneOnOneSessionActivity screen) {
        // Each adapter item is a cursor at that position, and its display name column is read by
        // name.
        ListView list = screen.findViewById(R.id.listViewChatee);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor c = (Cursor) list.getAdapter().getItem(i);
            names.add(c.getString(c.getColumnIndexOrThrow(TellMeContactsData.C_DISPLAY_NAME)));
        }
        return names;
    }

    static long contactIdOf(String number) {
        // Phone.NUMBER is matched as an exact string, so the number must be passed in the format
        // the phone book stores; a missing row fails the assert.
        try (Cursor c = app().getContentResolver().query(Phone.CONTENT_URI, new String[]{Phone.CONTACT_ID}, Phone.NUMBER + " = ?", new String[]{number}, null)) {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    /** The raw contact ids of the sync service's TellMe rows for a chatee. */
    static List<Long> tellMeRows(String chateeId) {
        List<Long> ids = new ArrayList<>();
        // These rows are matched by the sync service's custom MIME type, with no filter on
        // account.
        try (Cursor c = app().getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{"raw_contact_id"},
                "mimetype = ? AND data1 = ?", new String[]{"vnd.android.cursor.item/alchemy.tellme", chateeId}, null)) {
            while (c.moveToNext()) ids.add(c.getLong(0));
        }
        return ids;
    }

    /** The raw contact ids of the app's rows of one MIME type for a chatee. */
    static List<Long> appRows(int mimeType, String chateeId) {
        List<Long> ids = new ArrayList<>();
        // Only rows under the app's account type count here, so rows from other accounts with the
        // same MIME type and chatee id are left out.
        try (Cursor c = app().getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{"raw_contact_id"},
                "mimetype = ? AND data1 = ? AND account_type = ?", new String[]{app().getString(mimeType), chateeId, "tr.com.zalviro"}, null)) {
            while (c.moveToNext()) ids.add(c.getLong(0));
        }
        return ids;
    }
}
