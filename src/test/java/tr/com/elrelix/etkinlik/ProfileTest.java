package tr.com.elrelix.etkinlik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.elrelix.etkinlik.ChatTest.app;
import static tr.com.elrelix.etkinlik.ChatTest.open;
import static tr.com.elrelix.etkinlik.ChatTest.type;
import static tr.com.elrelix.etkinlik.ChatTest.until;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.ContactsProviderStandIn;
import standin.ServerStandIn;
import tr.com.elrelix.PhoneBook;
import tr.com.elrelix.ServerRule;
import tr.com.elrelix.StartApp;
import tr.com.elrelix.etkinlik.helper.TypeApplicationState;
import tr.com.elrelix.etkinlik.wizard.WizardActivity;
import tr.com.zalviro.R;

/** Profiles, settings and the emoji input (J46-J49) from the app's start against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * NATIONAL is PHONE without its leading country digit, as typed into Login; OTHER differs only
     * in the last digit, so the two numbers show as +1 201-555-0123 and +1 201-555-0124.
     */
    static final String PHONE = "12015550123", NATIONAL = "2015550123", OTHER = "12015550124";

    @Rule
    public ServerRule rule = new ServerRule();

    /**
     * Grace's name, status and photo change on the server only after the chat list has loaded, so
     * the profile must fetch them rather than show what the list already had.
     */
    @Test
    public void j46AnotherOnesProfileIsFetchedAndTheCallAsksForThePermission() throws Exception {
        ChatGroupsAndChatsActivity chats = graceWroteFirst();
        ServerStandIn.Account grace = rule.server.accountsByPhone.get(OTHER);
        // and renames herself and takes a photo (on the file host) after that
        grace.nickName = "Grace \\u00D6z";
        grace.definition = "Derleyici yaz\\u0131yorum";
        Files.write(rule.server.getFilesDir().resolve(grace.id + ".jpeg"), jpeg(540, 540));

        // The profile is opened only after the server-side changes, so the values asserted below
        // can only come from fetching them.
        ChateeProfileActivity profile = profileFromTheChatList(chats);
        until(() -> "Grace Öz".equals(text(profile, R.id.textViewChateeProfileTitle)));
        assertEquals("Derleyici yazıyorum", text(profile, R.id.textViewChateeProfileStatus));
        assertEquals("+1 201-555-0124", text(profile, R.id.textViewChateeProfilePhoneNumber));
        // For someone else's profile the rename pencil is hidden; j48 expects it visible on one's
        // own profile.
        assertEquals(View.GONE, profile.findViewById(R.id.imageViewChateeProfileChangeTitle).getVisibility());
        // The fetched nickname is also written into the cached chat session, not only shown on
        // screen.
        assertEquals("Grace Öz", app().getTellMeChatSessionData().getChatSessionWithChateeId(grace.id).getDisplayName());
        ImageView photo = profile.findViewById(R.id.imageViewChateeProfileImageBig);
        // A width of 540 tells the full image from any smaller one, so the wait passes only once
        // the big photo has arrived.
        until(() -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 540);

        // Without CALL_PHONE the tap asks for the permission, and whatever activity it starts is
        // not a call.
        profile.onClickChateeProfileCallPhone(null);
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(profile).getLastRequestedPermission().requestedPermissions[0]);
        assertNotEquals(Intent.ACTION_CALL, shadowOf(profile).getNextStartedActivity().getAction());
        // Once the permission is granted, the same tap places the call at once.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        profile.onClickChateeProfileCallPhone(null);
        Intent call = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The tel URI carries the number exactly as the profile formats it.
        assertEquals("tel:+1 201-555-0124", call.getDataString());
    }

    @Test
    public void aChateeWhoIsNoLongerAUserIsShownSo() throws Exception {
        ChatGroupsAndChatsActivity chats = graceWroteFirst();
        // Deactivating Grace's account on the server is enough; the profile shows the not-a-chatee
        // status instead of her text.
        rule.server.accountsByPhone.get(OTHER).active = false;
        ChateeProfileActivity profile = profileFromTheChatList(chats);
        until(() -> profile.getString(R.string.not_chatee_default_status_message).equals(text(profile, R.id.textViewChateeProfileStatus)));
    }

    @Test
    public void j48SettingsShowMeAndOpenHelpAndMyProfile() throws Exception {
        ChateeSettingsActivity settings = settings(loggedIn(rule, PHONE, NATIONAL));
        assertEquals("Ada Lovelace", text(settings, R.id.textViewChateeProfileTitle));
        // An account that never set a status shows the default status string.
        assertEquals(settings.getString(R.string.chatee_default_status_message), text(settings, R.id.textViewChateeProfileStatusMessage));

        settings.onClickHelp(null);
        Intent help = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // The help link is really fetched over HTTP, so the test checks the page that is served,
        // not only the intent.
        HttpURLConnection page = (HttpURLConnection) new URL(help.getDataString()).openConnection();
        assertEquals("text/html; charset=UTF-8", page.getContentType());
        assertTrue(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Help</h1>"));

        settings.onClickViewProfile(null);
        ChateeProfileActivity profile = open(settings, ChateeProfileActivity.class);
        assertEquals("+1 201-555-0123", text(profile, R.id.textViewChateeProfilePhoneNumber));
        // Unlike a chatee's profile, one's own profile shows the rename pencil.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.imageViewChateeProfileChangeTitle).getVisibility());
    }

    @Test
    public void j47MyNicknameAndStatusGoToTheServerAndBackToSettings() throws Exception {
        rule.register(PHONE);
        ServerStandIn.Account me = rule.server.accountsByPhone.get(PHONE);
        // A one-on-one chat with oneself is the notes session whose display name is asserted after
        // the rename.
        rule.server.chats.oneOnOne(me, me);
        ChateeSettingsActivity settings = settings(loggedIn(rule, PHONE, NATIONAL));
        settings.onClickViewProfile(null);
        // StartApp.next keeps the intent, so the profile's result can later be returned against
        // it.
        Intent toProfile = StartApp.next(settings);
        ChateeProfileActivity profile = Robolectric.buildActivity(ChateeProfileActivity.class, toProfile).setup().get();

        edit(profile, R.id.textViewChateeProfileTitle, "Ada Lovelace", "Ada \"Countess\"");
        // The notes session's name joins the Notes label, the new nickname and the you label with
        // " - ".
        assertEquals(profile.getString(R.string.chatSession_owner_displayName_Notes) + " - Ada \"Countess\" - " + profile.getString(R.string.conversation_you),
                app().getTellMeChatSessionData().getMyOwnChatSession().getDisplayName());
        until(() -> "Ada \\\"Countess\\\"".equals(me.nickName));
        // The status was never set, so the emoji input is expected to get no current text at all.
        edit(profile, R.id.textViewChateeProfileStatus, null, "Şiirsel bilim ✨");
        // The wait ends only when both the server and the app's own chatee hold the new status.
        until(() -> me.definition != null && "Şiirsel bilim ✨".equals(app().getChatee().getDefinition()));
        assertEquals("\\u015Eiirsel bilim \\u2728", me.definition);

        profile.onClickChateeProfileBack(null);
        // Settings refresh their title and status from the result code that the back tap set.
        shadowOf(settings).receiveResult(toProfile, shadowOf(profile).getResultCode(), null);
        assertEquals("Ada \"Countess\"", text(settings, R.id.textViewChateeProfileTitle));
        assertEquals("Şiirsel bilim ✨", text(settings, R.id.textViewChateeProfileStatusMessage));
        assertEquals("Ada \"Countess\"", app().getChatee().getNickName());
    }

    @Test
    public void j47MyPhotoIsUploadedAndThenRemoved() throws Exception {
        // WRITE_EXTERNAL_STORAGE is granted before the photo menu is opened.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChateeSettingsActivity settings = settings(loggedIn(rule, PHONE, NATIONAL));
        settings.onClickViewProfile(null);
        ChateeProfileActivity profile = open(settings, ChateeProfileActivity.class);
        String id = app().getChateeId();
        Path image = rule.server.getFilesDir().resolve(id + ".jpeg"), thumb = rule.server.getFilesDir().resolve(id + ".thumb.jpeg");

        profile.onClickChateeProfileImage(profile.findViewById(R.id.imageViewChateeProfileImage));
        ListView choices = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
        // With no photo yet the menu offers two choices; choice 0 opens the document picker.
        assertEquals(2, choices.getCount());
        choices.performItemClick(null, 0, 0);
        Intent picker = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // An 800x600 source, served from the content URI that picture registers.
        shadowOf(profile).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picture(800, 600)));
        // The thumb is written and the account's photo field set to the id plus .jpeg; the test
        // waits for both.
        until(() -> Files.exists(thumb) && id.concat(".jpeg").equals(rule.server.accountsById.get(id).photo));
        BufferedImage big = ImageIO.read(image.toFile()), small = ImageIO.read(thumb.toFile());
        // The 800x600 source ends up 540 by 540 on the server, and its thumbnail is 64 wide.
        assertEquals(540, big.getWidth());
        assertEquals(540, big.getHeight());
        assertEquals(64, small.getWidth());

        // the photo's menu opens again once the upload is done
        AlertDialog first = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The tap is repeated until a dialog other than the first appears, because the menu does
        // not open again while the upload runs.
        until(() -> {
            profile.onClickChateeProfileImage(profile.findViewById(R.id.imageViewChateeProfileImage));
            return ShadowAlertDialog.getLatestAlertDialog() != first;
        });
        choices = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
        // Once a photo exists the menu has three choices, and choice 2 removes the photo.
        assertEquals(3, choices.getCount());
        choices.performItemClick(null, 2, 2);
        // Removal deletes both files on the server and clears the account's photo field.
        until(() -> !Files.exists(image) && !Files.exists(thumb));
        assertNull(rule.server.accountsById.get(id).photo);
    }

    @Test
    public void j49TheEmojiInputEditsTheTextOrGivesNothingBack() throws Exception {
        // The input reads its title from "title" and its starting text from "currentEmojiText",
        // the same extra it returns.
        Intent in = new Intent(RuntimeEnvironment.getApplication(), EmojiTextInputActivity.class)
                .putExtra("title", "Durum").putExtra("currentEmojiText", "Merhaba");
        EmojiTextInputActivity input = Robolectric.buildActivity(EmojiTextInputActivity.class, in).setup().get();
        assertEquals("Durum", text(input, R.id.textViewPromptTextInputTitle));
        EditText field = input.findViewById(R.id.editTextViewPromptTextInputText);
        assertEquals("Merhaba", field.getText().toString());

        // the emoji keyboard opens (after the soft keyboard, or 500 ms) and puts an emoji in at the cursor
        field.setSelection(2);
        input.findViewById(R.id.emoji_btn).performClick();
        // 600 ms covers the 500 ms fallback, so the popup shows even though no soft keyboard comes
        // up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        PopupWindow emoji = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(emoji.isShowing());
        ((GridView) ((ViewGroup) emoji.getContentView()).getChildAt(1)).performItemClick(null, 12, 12);
        // A second tap on the button hides the popup again.
        input.findViewById(R.id.emoji_btn).performClick();
        assertFalse(emoji.isShowing());
        input.onClickApprove(null);
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        // The result holds the text with the emoji spliced in at the cursor.
        assertEquals("Me\uD83D\uDC4Drhaba", shadowOf(input).getResultIntent().getStringExtra("currentEmojiText"));

        // The same intent is reused; cancelling returns RESULT_CANCELED with no intent, so the
        // caller keeps its text.
        EmojiTextInputActivity cancelled = Robolectric.buildActivity(EmojiTextInputActivity.class, in).setup().get();
        cancelled.onClickCancel(null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertNull(shadowOf(cancelled).getResultIntent());
    }

    // ---- the user's steps

    /** Grace (not in the phone book) writes first, then this phone's account logs in: its chat list. */
    private ChatGroupsAndChatsActivity graceWroteFirst() throws Exception {
        // Both accounts are registered before Grace writes message number 1 in their one-on-one
        // chat.
        rule.register(OTHER);
        rule.register(PHONE);
        ServerStandIn.Account grace = rule.server.accountsByPhone.get(OTHER), me = rule.server.accountsByPhone.get(PHONE);
        rule.server.chats.store(rule.server.chats.oneOnOne(grace, me), grace, 1, Map.of("text", "Merhaba"));
        // No phone-book entries are given, so Grace is not a contact on this phone.
        return loggedIn(rule, PHONE, NATIONAL);
    }

    /** Taps the text (again while the last change is still being sent), checks what the emoji input gets, types the new text there and approves it. */
    private static void edit(ChateeProfileActivity profile, int field, String current, String typed) throws Exception {
        // A one-element array lets the lambda below keep the intent it caught.
        Intent[] started = new Intent[1];
        // performClick is true only when the field has a click listener, and the loop also needs a
        // started activity, so clicks repeat until the tap leads somewhere.
        until(() -> profile.findViewById(field).performClick() && (started[0] = shadowOf(profile).getNextStartedActivity()) != null);
        Intent toInput = started[0];
        // A null current means the intent carried no such extra.
        assertEquals(current, toInput.getStringExtra("currentEmojiText"));
        EmojiTextInputActivity input = Robolectric.buildActivity(EmojiTextInputActivity.class, toInput).setup().get();
        EditText text = input.findViewById(R.id.editTextViewPromptTextInputText);
        text.setText(typed);
        input.onClickApprove(null);
        // The input's result is handed to the profile by hand, which then sends the change to the
        // server.
        shadowOf(profile).receiveResult(toInput, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
    }

    /** The chat list's first row: its avatar, then "View profile". */
    static ChateeProfileActivity profileFromTheChatList(ChatGroupsAndChatsActivity chats) throws Exception {
        ListView list = chats.findViewById(R.id.listViewChatSession);
        // Rows load asynchronously, so the test waits for the first one.
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The row view is built straight from the adapter; tapping its avatar opens the profile
        // dialog.
        list.getAdapter().getView(0, null, list).findViewById(R.id.imageViewRowChatGroupImage).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonProfileDialogViewProfile).performClick();
        return open(chats, ChateeProfileActivity.class);
    }

    /** Main drawer, Settings. */
    static ChateeSettingsActivity settings(ChatGroupsAndChatsActivity chats) throws Exception {
        // The drawer opens as a dialog, and Settings is a button inside it.
        chats.onDrawerMenu(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.drawerButtonSettings).performClick();
        return open(chats, ChateeSettingsActivity.class);
    }

    /**
     * An account registered elsewhere logs in on this phone: from the launcher through Login and the first-run
     * wizard (the phone book holds the given "name,number" entries) until the app is Ready; the launcher then
     * opens the chat list.
     */
    static ChatGroupsAndChatsActivity loggedIn(ServerRule rule, String phone, String national, String... phoneBook) throws Exception {
        // The returned password is typed into Login further down.
        String password = rule.register(phone);
        ContactsProviderStandIn contacts = PhoneBook.install();
        // Each entry is split on its comma into name and number; an entry without a comma throws.
        for (String entry : phoneBook) contacts.addContact(entry.split(",")[0], entry.split(",")[1]);
        // Contact permissions are granted up front, so the wizard can read the phone book without
        // a prompt.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // A first Welcome sends the user to Signup; "has an account" finishes it with a result
        // that, once returned, makes Welcome start Login.
        Intent toSignup = StartApp.next(welcome);
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, toSignup).setup().get();
        signup.onClickSignupHasAccount(null);
        shadowOf(welcome).receiveResult(toSignup, shadowOf(signup).getResultCode(), null);
        Intent toLogin = StartApp.next(welcome);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        // its prompt to read the number from the SIM is left unanswered
        shadowOf(login).getNextStartedActivity();
        type(login.findViewById(R.id.editTextLoginPhoneNumber), national);
        type(login.findViewById(R.id.editTextPassword), password);
        login.onLogin(null);
        // Login finishes only after the server accepts the number and password; its result code
        // then goes back to Welcome.
        until(login::isFinishing);
        shadowOf(welcome).receiveResult(toLogin, shadowOf(login).getResultCode(), null);
        // Ready is reached only after the wizard has run.
        open(welcome, WizardActivity.class);
        until(() -> app().getApplicationState() == TypeApplicationState.Ready);
        // A fresh Welcome, in the Ready state, goes straight to the chat list.
        return open(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), ChatGroupsAndChatsActivity.class);
    }

    /** The document picker's answer: a content URI of a JPEG of the given size the user has. */
    static Uri picture(int width, int height) throws Exception {
        byte[] jpeg = jpeg(width, height);
        // The size is part of the URI, so pictures of different sizes get distinct URIs.
        Uri uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A" + width + "x" + height);
        // The supplier makes a new stream on every call, so the app can open the URI more than
        // once.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpeg));
        return uri;
    }

    static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A single solid colour, compressed at quality 90, gives a valid JPEG of exactly the
        // requested size.
        bitmap.eraseColor(Color.rgb(200, 80, 40));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return jpeg.toByteArray();
    }

    // ---- the host's part

    static String text(Activity activity, int id) {
        // The view must be a TextView; any other view throws ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
