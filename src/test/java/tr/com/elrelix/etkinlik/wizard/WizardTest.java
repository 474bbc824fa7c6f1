/*
 * Drives the first-run wizard under Robolectric against the server held by ServerRule. login()
 * walks WelcomeActivity to SignupActivity to LoginActivity to WizardActivity: it hands each
 * finished screen's result back to the welcome screen and asks StartApp.next which screen comes
 * next. The static welcome and started fields carry that chain, so each back() must follow the
 * open() that made its child. The tests check contact sync and the chat list, the
 * denied-permission path through the app's settings dialog, and recovery from a server outage.
 * They read results from the app's contact table and the visible list rows.
 */
package tr.com.elrelix.etkinlik.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.elrelix.etkinlik.ChatTest.app;
import static tr.com.elrelix.etkinlik.ChatTest.type;
import static tr.com.elrelix.etkinlik.ChatTest.until;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ContactsProviderStandIn;
import standin.ServerStandIn.Account;
import tr.com.elrelix.PhoneBook;
import tr.com.elrelix.ServerRule;
import tr.com.elrelix.StartApp;
import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.dal.contacts.TellMeContactsData;
import tr.com.elrelix.etkinlik.ChatGroupsAndChatsActivity;
import tr.com.elrelix.etkinlik.LoginActivity;
import tr.com.elrelix.etkinlik.SignupActivity;
import tr.com.elrelix.etkinlik.WelcomeActivity;
import tr.com.elrelix.etkinlik.helper.TypeApplicationState;
import tr.com.zalviro.R;

/** J09: the first-run wizard from the launcher, with a phone book, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {

    /**
     * Digits with the country code 1, the form the tests look up in the app's contact table and in
     * the server's accounts by phone; FRANK is never put in the phone book.
     */
    public static final String ME = "12015550123", BOB = "12015550124", CAROL = "12015550125", FRANK = "12015550129";

    @Rule
    public ServerRule rule = new ServerRule();

    /** The phone book (ContactsTest's too): Bob, a user, and Carol, not one. */
    public static ContactsProviderStandIn contacts;

    /**
     * Runs before each test, so each one starts with a new phone book of Bob and Carol. Their
     * numbers are in two formats, Carol's without the country code. contactChateeId looks both up
     * as plain digits with the leading 1, so the tests expect the app to store them in that form.
     */
    @Before
    public void phoneBook() throws Exception {
        contacts = PhoneBook.install();
        contacts.addContact("Bob Builder", "+1 201-555-0124");
        contacts.addContact("Carol Nouser", "(201) 555-0125");
    }

    @Test
    public void j09WizardSyncsContactsAndChatsThenOpensTheChatList() throws Exception {
        rule.register(BOB);
        rule.register(FRANK);
        rule.register(ME);
        // Accounts are read back after registering so their server ids can be compared with the
        // chatee ids the app stores.
        Account me = rule.server.accountsByPhone.get(ME), bob = rule.server.accountsByPhone.get(BOB), frank = rule.server.accountsByPhone.get(FRANK);
        frank.nickName = "Frank";
        // Bob (in the phone book) and Frank (not in it) wrote before this phone was set up
        rule.server.chats.store(rule.server.chats.oneOnOne(bob, me), bob, 1, Map.of("text", "Hello"));
        // Bob's two messages and Frank's one are what the checks below count as unread: 2 on Bob's
        // row and 3 in the total badge.
        rule.server.chats.store(rule.server.chats.oneOnOne(bob, me), bob, 2, Map.of("text", "Hi from Bob"));
        rule.server.chats.store(rule.server.chats.oneOnOne(frank, me), frank, 1, Map.of("text", "Hi from Frank"));

        // Logs in with contacts granted and clicks through every wizard page; contact sync has run
        // by the time the chat list opens.
        ChatGroupsAndChatsActivity chats = toReady(rule);
        assertEquals(bob.id, contactChateeId(BOB));
        // Carol has a row, since contactChateeId asserts one exists, but no chatee id because she
        // has no account; Frank has a row with his id although he is not in the phone book.
        assertNull(contactChateeId(CAROL));
        assertEquals(frank.id, contactChateeId(FRANK));
        // Only the phone book's two entries, Bob and Carol, reach the server's address book for
        // ME; Frank is not uploaded.
        assertEquals(2, rule.server.contacts.addressBooks.get(me.id).size());
        // Frank, who is not in the phone book, is shown as '~' plus his server nickname; Bob is
        // shown under his phone-book name. Each row shows the last message of its chat.
        until(() -> chatList(chats).equals(List.of("~Frank: Hi from Frank", "Bob Builder: Hi from Bob")));
        // J11: Bob's two unread messages count on his row; the badge adds Frank's one
        ListView list = chats.findViewById(R.id.listViewChatSession);
        // Child 1 is Bob's row, matching the order checked just above.
        until(() -> ((TextView) list.getChildAt(1).findViewById(R.id.textViewRowChatGroupStatus)).getText().toString().equals("2"));
        assertEquals("3", ((TextView) chats.findViewById(R.id.textViewTotalUnreadMessageCount)).getText().toString());
    }

    @Test
    public void refusedContactsPermissionLeadsThroughTheAppsDialogToTheSettings() throws Exception {
        // Contacts are not granted before login, so the wizard asks for them; the request lists
        // WRITE_CONTACTS first and READ_CONTACTS second.
        WizardActivity wizard = login(rule, false);
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(wizard).getLastRequestedPermission().requestedPermissions[1]);
        wizard.onRequestPermissionsResult(WizardActivity.REQUEST_CODE_PERMISSION_CONTACT,
                new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Gives any work started by the denial half a second to run; after that the state must
        // still be ReadyUp_ContactSync and no address book may exist for ME.
        Thread.sleep(500);
        assertEquals(TypeApplicationState.ReadyUp_ContactSync, app().getApplicationState());
        assertNull(rule.server.contacts.addressBooks.get(rule.server.accountsByPhone.get(ME).id));

        // once refused, the app's own dialog leads to the app's settings
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        // A new WizardActivity built from the same started intent, now that a rationale is due,
        // shows the app's dialog with a settings button.
        wizard = Robolectric.buildActivity(WizardActivity.class, started).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.buttonSettings).performClick();
        Intent settings = shadowOf(wizard).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:tr.com.zalviro", settings.getDataString());
        // Permissions are granted while the settings screen is open, and that screen then answers
        // RESULT_CANCELED, so the wizard has to check the permissions itself rather than rely on
        // the result code.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        shadowOf(wizard).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // Any state after ReadyUp_ContactSync_Fail in the enum's order means the contact step is
        // past; Carol's row then shows that the phone book was read.
        until(() -> app().getApplicationState().ordinal() > TypeApplicationState.ReadyUp_ContactSync_Fail.ordinal());
        assertEquals(CAROL, contactPhone(CAROL));
    }

    @Test
    public void aStepThatFailsRecordsItAndResumesWhenTheNetworkComesBack() throws Exception {
        rule.register(BOB);
        // Bob is registered before login, so a sync that reaches the server would give his row a
        // chatee id.
        WizardActivity wizard = login(rule, false);
        String host = app().getHostAddress();
        // Binds a free port and closes it at once, so nothing listens there and each request to
        // that address fails to connect.
        try (ServerSocket free = new ServerSocket(0)) {
            server(app(), "http://127.0.0.1:" + free.getLocalPort());
        }
        // the user allows the contacts on the system's prompt while the server is down
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        wizard.onRequestPermissionsResult(WizardActivity.REQUEST_CODE_PERMISSION_CONTACT,
                new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The failed step is recorded as ReadyUp_ContactSync_Fail and shown to the user as the
        // general IO error toast.
        until(() -> app().getApplicationState() == TypeApplicationState.ReadyUp_ContactSync_Fail);
        until(() -> wizard.getString(R.string.general_io_exception).equals(ShadowToast.getTextOfLatestToast()));
        // Bob's row exists from the phone book but has no chatee id, because the server could not
        // be reached.
        assertNull(contactChateeId(BOB));

        server(app(), host);
        // The connectivity broadcast is what makes the app retry the failed step; Bob's chatee id
        // then appears and the state reaches Ready.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        until(() -> contactChateeId(BOB) != null);
        assertEquals(rule.server.accountsByPhone.get(BOB).id, contactChateeId(BOB));
        until(() -> app().getApplicationState() == TypeApplicationState.Ready);
        // the wizard started again: once the page's time is up, next can be tapped
        until(() -> wizard.findViewById(R.id.nextButton).isEnabled());
        assertTrue(wizard.findViewById(R.id.nextButton).isClickable());
    }

    // ---- the user's steps

    static WelcomeActivity welcome;
    static Intent started;

    /** Logs in (phone book given), runs the wizard through its four pages to Done: the chat list. */
    public static ChatGroupsAndChatsActivity toReady(ServerRule rule) throws Exception {
        WizardActivity wizard = login(rule, true);
        until(() -> app().getApplicationState() == TypeApplicationState.Ready);
        // The wizard has four pages and each Next button stays disabled for a while. Idling the
        // main looper after a click lets the page change run before the next check, and the last
        // click finishes the wizard for back().
        for (int page = 0; page < 4; page++) {
            until(() -> wizard.findViewById(R.id.nextButton).isEnabled());
            wizard.findViewById(R.id.nextButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return back(wizard, ChatGroupsAndChatsActivity.class);
    }

    /** An account made over HTTP, logged in from the launcher: returns the wizard the app opens. */
    public static WizardActivity login(ServerRule rule, boolean grantContacts) throws Exception {
        // register returns the new account's password, which is then typed into the login form.
        String password = rule.register(ME);
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // A newly built WelcomeActivity sends a signed-out user to SignupActivity; its has-account
        // handler finishes it, and back() then opens LoginActivity.
        SignupActivity signup = open(SignupActivity.class);
        signup.onClickSignupHasAccount(null);
        LoginActivity login = back(signup, LoginActivity.class);
        // The phone field takes the number without the leading country code: "2015550123" for ME.
        type(login.findViewById(R.id.editTextLoginPhoneNumber), ME.substring(1));
        type(login.findViewById(R.id.editTextPassword), password);
        // Granting before onLogin means the wizard already holds the contacts permissions when it
        // starts.
        if (grantContacts) shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        login.onLogin(null);
        return back(login, WizardActivity.class);
    }

    /** Gives the finished child's result back to WelcomeActivity; returns the screen opened next. */
    public static <T extends Activity> T back(Activity child, Class<T> screen) throws Exception {
        // Waits for the child to finish, then hands its result code and intent to WelcomeActivity
        // as the answer to started, the intent that opened the child; started must therefore still
        // hold that intent.
        until(child::isFinishing);
        shadowOf(welcome).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        return open(screen);
    }

    static <T extends Activity> T open(Class<T> screen) throws Exception {
        // Stores the intent in started for the next back(), and asserts that StartApp.next chose
        // the expected screen before building it.
        started = StartApp.next(welcome);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    static void server(AlchemyApplication app, String host) {
        // commit() writes before it returns, so the new host is in place when the test goes on.
        app.getSharedPreferences("alchemy_server", 0).edit().putString("host_address", host).commit();
    }

    /** The chat list as it shows: "name: last entry" per row. */
    public static List<String> chatList(ChatGroupsAndChatsActivity chats) {
        ListView list = chats.findViewById(R.id.listViewChatSession);
        List<String> rows = new ArrayList<>();
        // Only rows laid out as child views are read, so the list comes out as the user sees it.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.textViewRowChatGroupTitle);
            TextView entry = list.getChildAt(i).findViewById(R.id.textViewRowChatGroupNotification);
            rows.add(name.getText() + ": " + entry.getText());
        }
        return rows;
    }

    /** The chatee id the app's contact table holds for a phone number. */
    public static String contactChateeId(String phone) {
        try (Cursor c = app().getTellMeContactsData().getContactsDataCursor(new String[]{TellMeContactsData.C_CHATEE_ID},
                TellMeContactsData.C_FORMATTED_PHONE_NUMBER + " = ?", new String[]{phone}, null)) {
            // A missing row fails the test; a row whose chatee id column is null makes this return
            // null.
            assertTrue("no contact " + phone, c.moveToFirst());
            return c.getString(0);
        }
    }

    static String contactPhone(String phone) {
        // Called only for its assertion that a row exists for the number; the number itself is
        // returned unchanged.
        contactChateeId(phone);
        return phone;
    }
}
