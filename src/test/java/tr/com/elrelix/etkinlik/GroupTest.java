package tr.com.elrelix.etkinlik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Chats;
import standin.ServerStandIn.Account;
import tr.com.elrelix.ServerRule;
import tr.com.elrelix.StartApp;
import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.dal.chatsession.ChatSessionExtended;
import tr.com.elrelix.dal.contacts.TellMeContactsData;
import tr.com.elrelix.etkinlik.helper.TypeApplicationState;
import tr.com.elrelix.etkinlik.service.UpdaterService;
import tr.com.zalviro.R;

/** Private groups (J39-J42, J71) from the app's screens against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {

    static final String ME = "12015550101", BOB = "12015550102", CAROL = "12015550103", DAVE = "12015550104";

    @Rule
    public ServerRule rule = new ServerRule();

    @Test
    public void j39CreatesAPrivateGroupWithTheChosenContactsAndOpensIt() throws Exception {
        login(rule, ME, BOB, CAROL);
        ChatSessionExtended group = createGroup("Kitap kulübü", BOB, CAROL);
        assertEquals("Kitap kulübü", group.getDisplayName());
        assertTrue(group.isClosedGroup());
        Chats.Session session = rule.server.chats.session(group.getId());
        assertEquals(3, session.members.size());
        assertTrue(session.members.get(app().getChateeId()).owner);
        // the others get the group's first line
        assertEquals(1, rule.server.chats.sessionsOf(account(rule, BOB).id).size());
    }

    @Test
    public void j40AnAdminAddsAMemberForEveryone() throws Exception {
        login(rule, ME, BOB, DAVE);
        ready();
        ChatSessionExtended group = createGroup("Kitap kulübü", BOB);
        GroupProfileActivity profile = profile(GroupProfileActivity.class);
        TextView count = profile.findViewById(R.id.textViewChateeAmount);
        until(() -> count.getText().toString().startsWith("2 "), () -> count.getText().toString());
        assertTrue(profile.findViewById(R.id.imageViewAddChateeToGroup).isShown());

        profile.onClickAddChateeToClosedGroup(null);
        Intent select = shadowOf(profile).getNextStartedActivity();
        SelectMultipleChateeActivity contacts = Robolectric.buildActivity(SelectMultipleChateeActivity.class, select).setup().get();
        pick(contacts, DAVE);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(contacts::isFinishing);
        shadowOf(profile).receiveResult(select, shadowOf(contacts).getResultCode(), null);
        assertTrue(count.getText().toString().startsWith("3 "));

        Chats.Session session = rule.server.chats.session(group.getId());
        until(() -> session.members.containsKey(account(rule, DAVE).id));
        // the system line reached the members, the new one too
        Chats.Message line = session.lastEntry;
        assertEquals("application/vnd.alchemy.group-chatee-add", line.get("fileMimeType"));
        assertTrue(line.rows.containsKey(account(rule, DAVE).id) && line.rows.containsKey(account(rule, BOB).id));
    }

    // ---- the user's steps, shared with FeedTest

    /** J39's path: the group's name, its members from the contacts; returns the opened group session. */
    static ChatSessionExtended createGroup(String groupName, String... members) throws Exception {
        AddChatGroupActivity name = Robolectric.buildActivity(AddChatGroupActivity.class).setup().get();
        ((EditText) name.findViewById(R.id.editText)).setText(groupName);
        name.onClickAddChatGroupNext(null);
        Intent select = shadowOf(name).getNextStartedActivity();
        SelectMultipleChateeActivity contacts = Robolectric.buildActivity(SelectMultipleChateeActivity.class, select).setup().get();
        for (String member : members) pick(contacts, member);
        contacts.onClickAddChateeCreate(null);
        until(contacts::isFinishing);
        shadowOf(name).receiveResult(select, shadowOf(contacts).getResultCode(), null);
        assertEquals(Activity.RESULT_OK, shadowOf(name).getResultCode());
        return app().getChatSession();
    }

    /** The open conversation's header opens the group's (or feed's) profile. */
    static <T extends Activity> T profile(Class<T> screen) throws Exception {
        RelationConversationActivity conversation = Robolectric.buildActivity(RelationConversationActivity.class).setup().get();
        conversation.onClickConversationViewProfile(null);
        Intent intent = shadowOf(conversation).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Taps the contact row of that phone. */
    static void pick(Activity screen, String phone) {
        ListView list = screen.findViewById(R.id.listViewChatee);
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getCount(); i++)
            if (phone.equals(((Cursor) list.getItemAtPosition(i)).getString(3))) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        throw new AssertionError(phone + " not listed");
    }

    /** The set-up wizard's end (J09): the app is Ready. */
    static void ready() {
        app().setLastTimeContacsSync(System.currentTimeMillis());
        for (int i = 0; i < 20 && app().getApplicationState() != TypeApplicationState.Ready; i++) {
            app().operationSucceed();
            app().nextState();
        }
        assertEquals(TypeApplicationState.Ready, app().getApplicationState());
    }

    /** Logs the app in as the first phone (LoginActivity, as a returning user); the others are its synced contacts. */
    static void login(ServerRule rule, String phone, String... contacts) throws Exception {
        String password = rule.register(phone);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent started = StartApp.next(welcome);
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, started).setup().get();
        signup.onClickSignupHasAccount(null);
        until(signup::isFinishing);
        shadowOf(welcome).receiveResult(started, shadowOf(signup).getResultCode(), null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, StartApp.next(welcome)).setup().get();
        // key by key, as the phone field's watcher expects
        for (char c : phone.substring(1).toCharArray()) ((EditText) login.findViewById(R.id.editTextLoginPhoneNumber)).append(String.valueOf(c));
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.onLogin(null);
        until(login::isFinishing);
        assertNotNull(app().getCookie());
        for (String other : contacts) {
            rule.register(other);
            contact(account(rule, other));
        }
    }

    /** The contact sync's result (J09): a phone-book row of a chatee. */
    static void contact(Account a) {
        ContentValues values = new ContentValues();
        values.put(TellMeContactsData.C_CONTACT_ID, Math.abs(a.phone.hashCode() % 100000));
        values.put(TellMeContactsData.C_CHATEE_ID, a.id);
        values.put(TellMeContactsData.C_FORMATTED_PHONE_NUMBER, a.phone);
        values.put(TellMeContactsData.C_DISPLAY_NAME, a.name + " " + a.phone.substring(8));
        values.put(TellMeContactsData.C_NICK_NAME, a.name + " " + a.surname);
        values.put(TellMeContactsData.C_VERSION, 1);
        values.put(TellMeContactsData.C_IS_ACTIVE_TELL_ME_USER, true);
        app().getTellMeContactsData().save(values);
    }

    static Account account(ServerRule rule, String phone) {
        return rule.server.accountsByPhone.get(phone);
    }

    static AlchemyApplication app() {
        return (AlchemyApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, and the services the app starts (Android's part), until the condition holds. */
    static void until(BooleanSupplier condition, java.util.function.Supplier<String> what) throws InterruptedException {
        try {
            until(condition);
        } catch (AssertionError e) {
            throw new AssertionError(what.get(), e);
        }
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent service; (service = shadowOf(app()).getNextStartedService()) != null; )
                if (UpdaterService.class.getName().equals(service.getComponent().getClassName()))
                    Robolectric.buildService(UpdaterService.class, service).create().startCommand(0, 1);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
