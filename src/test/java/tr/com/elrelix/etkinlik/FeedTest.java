/*
 * Robolectric tests of feed groups: discovering and following them, their profiles and posts,
 * their menu pages, the publisher's bulk screen, and what happens when the session can no longer
 * be renewed. The static helpers run in a chain: ready gives the chat list, discover opens the
 * feed lookup, feedProfile opens a feed's profile, opened waits out its header animation, and
 * follow confirms the follow and returns the feed's chat. Membership is checked both in
 * rule.server.groups.feeds and in the app's local session data. activatedElsewhere ends the app's
 * session on the server so failure paths can be tested.
 */
package tr.com.elrelix.etkinlik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.elrelix.etkinlik.ChatTest.app;
import static tr.com.elrelix.etkinlik.ChatTest.back;
import static tr.com.elrelix.etkinlik.ChatTest.open;
import static tr.com.elrelix.etkinlik.ChatTest.ready;
import static tr.com.elrelix.etkinlik.ChatTest.row;
import static tr.com.elrelix.etkinlik.ChatTest.rows;
import static tr.com.elrelix.etkinlik.ChatTest.texts;
import static tr.com.elrelix.etkinlik.ChatTest.until;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import tr.com.elrelix.ServerRule;
import tr.com.elrelix.dal.chatsession.ChatSessionExtended;
import tr.com.elrelix.etkinlik.model.ExtensionGroupDetail;
import tr.com.elrelix.etkinlik.model.RelationConversation;
import tr.com.zalviro.R;

/** Feed groups (J36, J43-J45, J72) from the app's start against the stand-in's feeds (stubs/server/feeds.json). */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    /** A publisher of "Kent Kültür Merkezi" in feeds.json; OTHER publishes nowhere. */
    static final String PUBLISHER = "12015550201", OTHER = "12015550202";
    /**
     * The feed's label as shown in rows; tests find its rows by this text.
     */
    static final String KULTUR = "Kent Kültür Merkezi";

    /**
     * JUnit builds a new test-class instance per test, so each test gets its own server.
     */
    @Rule
    public ServerRule rule = new ServerRule();

    @Test
    public void j43DiscoversAndFollowsAFeedItShowsUpAsAChat() throws Exception {
        // OTHER follows nothing at the start, so every feed shows a follow button.
        ChatGroupsAndChatsActivity list = ready(rule, OTHER);
        JoinToFeedGroupActivity discover = discover(list);
        ListView rows = discover.findViewById(R.id.listViewLookupFeedGroup);
        // A second feed is listed beside the one this test follows.
        assertTrue(rows(rows).contains("Sahil Spor Kulübü"));
        // the stand-in verifies no feed: no badge
        assertEquals(View.GONE, row(rows, KULTUR).findViewById(R.id.imageViewLookupChatGroupIsVerified).getVisibility());
        // The follow button inside the row follows without opening the profile.
        row(rows, KULTUR).findViewById(R.id.textViewFollowLookUpChatGroup).performClick();
        until(() -> app().getString(R.string.groupProfile_feedGroup_followed_info).equals(ShadowToast.getTextOfLatestToast()));
        // The server's feed session now has this account as a member.
        assertTrue(rule.server.groups.feeds.get("feed-kultur").session.members.containsKey(app().getChateeId()));
        ChatSessionExtended feed = app().getTellMeChatSessionData().getChatSessionWithGroupId("feed-kultur");
        // Locally the feed is an active session flagged as a feed group.
        assertTrue(feed.getActive() && feed.isFeedGroup());
        // Once followed, the row's follow button is hidden.
        until(() -> !row(rows, KULTUR).findViewById(R.id.textViewFollowLookUpChatGroup).isShown());

        // Going back hands the result to the list by hand, since Robolectric does not deliver it.
        discover.onClickChatSession(null);
        shadowOf(list).receiveResult(discover.getIntent(), shadowOf(discover).getResultCode(), null);
        until(() -> rows(list.findViewById(R.id.listViewChatSession)).contains(KULTUR));

        // J72 for one who publishes nowhere: its toast, and the screen closes
        AddBulkMessageActivity bulk = Robolectric.buildActivity(AddBulkMessageActivity.class).setup().get();
        // The bulk screen closes itself for an account that publishes to no feed.
        until(bulk::isFinishing);
        // The toast text is compared verbatim, including its trailing quote character.
        assertEquals("Hiç bir grupta yayıncı değilsiniz \"", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j44TheProfileShowsThePostsFollowingOpensTheChatLeavingEndsIt() throws Exception {
        ChatGroupsAndChatsActivity list = ready(rule, OTHER);
        JoinToFeedGroupActivity discover = discover(list);
        FeedGroupProfileActivity profile = feedProfile(discover);
        // All text in the profile's window, searched for the feed's address and e-mail.
        String shown = texts(profile.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Beyoğlu") && shown.contains("bilgi@kultur.example"));
        // An unfollowed feed shows the follow button.
        assertTrue(profile.findViewById(R.id.buttonGroupProfileFollowFeed).isShown());
        // the contact links
        profile.findViewById(R.id.textViewFeedGroupEmailAddress).performClick();
        // Each contact link starts an intent whose data is a URI of its own scheme.
        assertEquals("mailto:bilgi@kultur.example", shadowOf(profile).getNextStartedActivity().getDataString());
        profile.findViewById(R.id.textViewFeedGroupWebAddress).performClick();
        assertEquals("http://kultur.example", shadowOf(profile).getNextStartedActivity().getDataString());
        profile.findViewById(R.id.imageViewFeedGroupGoogleMapAddress).performClick();
        assertEquals("geo:41.0369,28.9850", shadowOf(profile).getNextStartedActivity().getDataString());
        // Granted before the phone tap, since the call needs CALL_PHONE and the image download
        // later needs storage.
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        profile.findViewById(R.id.textViewFeedGroupPhoneNumber).performClick();
        assertEquals("tel:902120000001", shadowOf(profile).getNextStartedActivity().getDataString());
        // the feed menu: a member-only item asks an unfollowed feed's visitor to follow
        View profileMenu1 = profile.findViewById(R.id.buttonConversationFeedMenu1);
        // The menu buttons appear once the feed's details are loaded.
        until(profileMenu1::isShown);
        // A page's items are joined with "|", each ending in one.
        assertEquals("Haftalık program|Biletlerim|", page(profileMenu1));
        pick(profileMenu1, 1);
        // Item 1 is member-only, so an unfollowed visitor gets a dialog asking to follow.
        assertEquals("\n" + app().getString(R.string.groupProfile_feed_sendMessage_warning), shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Dismissed so the next dialog lookup finds a new one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // a post's text is copied; its image downloads from the file host, then opens
        ViewGroup posts = profile.findViewById(R.id.linearLayoutListViewFeedReplacement);
        // Post 0 is a text post and post 1 an image post.
        View text = posts.getChildAt(0), image = posts.getChildAt(1).findViewById(R.id.list_item_upload_thumb);
        // A long click on a text post puts its text on the clipboard.
        text.performLongClick();
        assertEquals(((TextView) text.findViewById(R.id.textViewRowFeedMessageText)).getText().toString(), ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        // The first tap downloads the image; the download icon hides when it finishes.
        image.performClick();
        until(() -> !posts.getChildAt(1).findViewById(R.id.list_item_image_view_download_image).isShown());
        // Once downloaded, a tap opens the viewer with a uri to a non-empty local file.
        image.performClick();
        Intent viewer = shadowOf(profile).getNextStartedActivity();
        assertEquals(ShowImageActivity.class.getName(), viewer.getComponent().getClassName());
        assertTrue(new File(Uri.parse(viewer.getStringExtra("uri")).getPath()).length() > 0);

        // Following from the profile opens the feed's chat.
        RelationConversationActivity chat = follow(list, discover, profile);
        assertEquals("feed-kultur", app().getChatSession().getChatGroupId());

        chat.onClickConversationViewProfile(null);
        // The header's chat icon opens the profile again, waiting out its header animation.
        profile = opened(open(chat, FeedGroupProfileActivity.class));
        until(profile.findViewById(R.id.buttonGroupProfileLeaveFeedGroup)::isShown);
        // Leaving removes the member on the server, deactivates the local session and brings back
        // the follow button.
        profile.onClickFeedGroupProfileLeaveFeed(null);
        until(() -> app().getString(R.string.groupProfile_feedGroup_unfollowed_info).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(rule.server.groups.feeds.get("feed-kultur").session.members.containsKey(app().getChateeId()));
        assertFalse(app().getTellMeChatSessionData().getChatSessionWithGroupId("feed-kultur").getActive());
        assertTrue(profile.findViewById(R.id.buttonGroupProfileFollowFeed).isShown());
    }

    @Test
    public void j36TheMenuPagesGroupByCategoryAndRouteByMimeTypeMemberOnlyItemsNeedAFollow() throws Exception {
        ChatGroupsAndChatsActivity list = ready(rule, OTHER);
        JoinToFeedGroupActivity discover = discover(list);
        // The feed is followed first, so member-only items open instead of asking.
        RelationConversationActivity chat = follow(list, discover, feedProfile(discover));
        TextView menu1 = chat.findViewById(R.id.buttonConversationFeedMenu1), menu2 = chat.findViewById(R.id.buttonConversationFeedMenu2),
                other = chat.findViewById(R.id.buttonConversationFeedOther);
        until(menu1::isShown);
        // The first two buttons carry their categories' names; the rest share the Diğer page.
        assertEquals("Etkinlikler", menu1.getText().toString());
        assertEquals("İletişim", menu2.getText().toString());
        assertEquals("Diğer", other.getText().toString());
        assertEquals("Haftalık program|Biletlerim|", page(menu1));
        assertEquals("Bizi arayın|E-posta|WhatsApp|", page(menu2));
        assertEquals("Yol tarifi|Skype|Uygulamamız|", page(other));

        // a call asks for the permission first
        pick(menu2, 0);
        // Without the permission, the first tap only requests CALL_PHONE.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(chat).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        // After the grant, the same item starts the call.
        pick(menu2, 0);
        Intent call = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:902120000001", call.getDataString());
        // Each item is routed by its MIME type: a chat app, a messaging app, a web page, a map or
        // an app store.
        pick(other, 1);
        assertEquals("skype:kentkultur", shadowOf(chat).getNextStartedActivity().getDataString());
        pick(menu2, 2);
        Intent whatsapp = shadowOf(chat).getNextStartedActivity();
        // The messaging item starts a fixed component with the phone number in a jid extra.
        assertEquals("com.whatsapp.Conversation|902120000001@s.whatsapp.net", whatsapp.getComponent().getClassName() + "|" + whatsapp.getStringExtra("jid"));
        pick(menu1, 0);
        assertEquals("http://kultur.example/program", shadowOf(chat).getNextStartedActivity().getDataString());
        pick(other, 0);
        assertEquals("geo:41.0369,28.9850", shadowOf(chat).getNextStartedActivity().getDataString());
        pick(other, 2);
        assertEquals("market://details?id=example.kultur", shadowOf(chat).getNextStartedActivity().getDataString());

        // a member-only page opens in the app, through the loader page, with the phone number
        pick(menu1, 1);
        // The in-app web view is shown instead of starting a browser.
        assertTrue(chat.findViewById(R.id.frameLayoutWebView).isShown());
        // The loader page is given to the web view as data and contains the target URL with this
        // account's phone number.
        String loader = shadowOf((WebView) chat.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        // The "&" after the number shows more query parameters follow; onAjaxSuccess is the
        // loader's callback.
        assertTrue(loader, loader.contains("http://portal.example/biletler?phoneNumber=" + OTHER + "&") && loader.contains("android.onAjaxSuccess"));
        // Calling the error callback directly, with a 404, must show an error dialog.
        chat.onAjaxError("/biletler", "http://portal.example/biletler", 404);
        until(() -> ShadowDialog.getLatestDialog().isShowing());

        // after leaving, a member-only item asks to follow instead
        chat.onClickConversationViewProfile(null);
        // The profile opened from the chat, waiting out its header animation.
        FeedGroupProfileActivity profile = opened(open(chat, FeedGroupProfileActivity.class));
        until(profile.findViewById(R.id.buttonGroupProfileLeaveFeedGroup)::isShown);
        profile.onClickFeedGroupProfileLeaveFeed(null);
        // After leaving, the profile shows the follow button again.
        until(profile.findViewById(R.id.buttonGroupProfileFollowFeed)::isShown);
        profile.onClickFeedGroupProfileBack(null);
        // The profile's result goes back to the chat by hand before the chat is finished.
        shadowOf(chat).receiveResult(profile.getIntent(), shadowOf(profile).getResultCode(), null);
        // finish lets the list receive the chat's result as if the user left it.
        chat.finish();
        // the feed's row in the chat list opens its chat again
        ListView sessions = list.findViewById(R.id.listViewChatSession);
        shadowOf(list).receiveResult(chat.getIntent(), shadowOf(chat).getResultCode(), null);
        until(() -> rows(sessions).contains(KULTUR));
        // Pending list work is run so the feed's row is ready for the click.
        ChatTest.drain(list);
        // The click uses the row's child index as its position.
        sessions.performItemClick(row(sessions, KULTUR), sessions.indexOfChild(row(sessions, KULTUR)), 0);
        chat = open(list, RelationConversationActivity.class);
        TextView page1 = chat.findViewById(R.id.buttonConversationFeedMenu1);
        until(page1::isShown);
        pick(page1, 1);
        // Now unfollowed, the member-only item asks to follow again.
        assertTrue(shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("yayıncıyı takip etmeniz gerekmektedir"));
    }

    @Test
    public void j45TheFollowedFeedsSectionListsThemAndPassesTheChatOn() throws Exception {
        ChatGroupsAndChatsActivity list = ready(rule, OTHER);
        JoinToFeedGroupActivity discover = discover(list);
        // Following from the lookup row, as in j43, then waiting for the server's membership.
        row(discover.findViewById(R.id.listViewLookupFeedGroup), KULTUR).findViewById(R.id.textViewFollowLookUpChatGroup).performClick();
        until(() -> rule.server.groups.feeds.get("feed-kultur").session.members.containsKey(app().getChateeId()));
        // Back from the lookup, passing its result to the list by hand.
        discover.onClickChatSession(null);
        shadowOf(list).receiveResult(discover.getIntent(), shadowOf(discover).getResultCode(), null);

        // The followed-feeds section lists only feeds this account follows.
        list.onClickChatSessionFindFeedGroup(null);
        ListRelationFeedGroupActivity followed = open(list, ListRelationFeedGroupActivity.class);
        ListView rows = followed.findViewById(R.id.listViewListRelationFeedGroup);
        until(() -> rows(rows).contains(KULTUR));
        // The unfollowed feed is absent.
        assertFalse(rows(rows).contains("Sahil Spor Kulübü"));
        rows.performItemClick(row(rows, KULTUR), rows.indexOfChild(row(rows, KULTUR)), 0);
        FeedGroupProfileActivity profile = opened(open(followed, FeedGroupProfileActivity.class));
        until(profile.findViewById(R.id.buttonGroupProfileLeaveFeedGroup)::isShown);
        // "Send message" on a followed feed ends the profile with a result that asks for the chat.
        profile.onClickSendMessageToFeed(null);
        shadowOf(followed).receiveResult(profile.getIntent(), shadowOf(profile).getResultCode(), null);
        // The result travels from the followed list to the chat list, which opens the feed's chat.
        back(list, followed, RelationConversationActivity.class);
        assertEquals("feed-kultur", app().getChatSession().getChatGroupId());
    }

    @Test
    public void j72APublisherSeesTheFeedsItPublishesTo() throws Exception {
        // PUBLISHER publishes to one feed, so the bulk screen lists it and stays open.
        ready(rule, PUBLISHER);
        AddBulkMessageActivity bulk = Robolectric.buildActivity(AddBulkMessageActivity.class).setup().get();
        ListView rows = bulk.findViewById(R.id.listViewChatee);
        // The list is filled in the background; the wait is for exactly one row.
        until(() -> rows.getCount() == 1);
        assertFalse(bulk.isFinishing());
        assertTrue(rows(rows).contains(KULTUR));
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        // Tapping the feed starts the chat list screen.
        assertEquals(ChatGroupsAndChatsActivity.class.getName(), shadowOf(bulk).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSessionThatCannotBeRenewedLeavesTheProfileOpenAndTheFeedUnfollowed() throws Exception {
        ChatGroupsAndChatsActivity list = ready(rule, OTHER);
        JoinToFeedGroupActivity discover = discover(list);
        // The session is ended before the profile opens, so its requests must renew the login and
        // fail.
        activatedElsewhere();
        ListView rows = discover.findViewById(R.id.listViewLookupFeedGroup);
        rows.performItemClick(row(rows, KULTUR), rows.indexOfChild(row(rows, KULTUR)), 0);
        FeedGroupProfileActivity profile = opened(open(discover, FeedGroupProfileActivity.class));
        // The handler field is cleared when the lookup request ends; reflection reads it because
        // it is private.
        until(() -> ReflectionHelpers.getField(profile, "doGetLookupChatGroupRequestHandler") == null);
        profile.onClickSendMessageToFeed(null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Idle first so the follow request is started, then wait until its handler is cleared.
        until(() -> ReflectionHelpers.getField(profile, "doFollowFeedRequestHandler") == null);
        // On failure the profile stays open and the follow button is still shown.
        assertFalse(profile.isFinishing());
        assertTrue(profile.findViewById(R.id.buttonGroupProfileFollowFeed).isShown());
    }

    @Test
    public void aLeaveWithASessionThatCannotBeRenewedKeepsTheFeedFollowed() throws Exception {
        ChatGroupsAndChatsActivity list = ready(rule, OTHER);
        JoinToFeedGroupActivity discover = discover(list);
        RelationConversationActivity chat = follow(list, discover, feedProfile(discover));
        chat.onClickConversationViewProfile(null);
        FeedGroupProfileActivity profile = opened(open(chat, FeedGroupProfileActivity.class));
        until(profile.findViewById(R.id.buttonGroupProfileLeaveFeedGroup)::isShown);
        // The session is ended after the feed is followed, so the leave fails.
        activatedElsewhere();
        profile.onClickFeedGroupProfileLeaveFeed(null);
        // The leave request has ended once its handler is cleared.
        until(() -> ReflectionHelpers.getField(profile, "doLeaveChatGroupRequestHandler") == null);
        // The failed leave keeps the local session active and the leave button shown.
        assertTrue(app().getTellMeChatSessionData().getChatSessionWithGroupId("feed-kultur").getActive());
        assertTrue(profile.findViewById(R.id.buttonGroupProfileLeaveFeedGroup).isShown());
    }

    @Test
    public void aPostWhoseDownloadFailedDownloadsOnTheNextTap() throws Exception {
        FeedGroupProfileActivity profile = feedProfile(discover(ready(rule, OTHER)));
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The second post is the image post; its tag holds the post's model.
        View row = ((ViewGroup) profile.findViewById(R.id.linearLayoutListViewFeedReplacement)).getChildAt(1);
        RelationConversation post = (RelationConversation) row.getTag();
        // the picture is away from the file host for the first tap
        Path file = rule.server.getFilesDir().resolve(post.getFilePath().substring(post.getFilePath().lastIndexOf('/') + 1));
        // Moving the file away makes the first download fail with the IO toast.
        Path away = Files.move(file, file.resolveSibling("away"));
        row.findViewById(R.id.list_item_upload_thumb).performClick();
        until(() -> app().getString(R.string.general_io_exception).equals(ShadowToast.getTextOfLatestToast()));
        // Put back, the next tap must download it again rather than keep the failure.
        Files.move(away, file);
        row.findViewById(R.id.list_item_upload_thumb).performClick();
        // The model's flag turns true once the download succeeds.
        until(() -> Boolean.TRUE.equals(post.getIsDownloaded()));
    }

    // ---- the user's steps

    /** The main drawer's "join group": the feed groups listed. */
    static JoinToFeedGroupActivity discover(ChatGroupsAndChatsActivity list) throws Exception {
        // The main drawer is a dialog; its join item opens the lookup screen.
        list.onDrawerMenu(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.drawerButtonJoinToGroup).performClick();
        JoinToFeedGroupActivity discover = open(list, JoinToFeedGroupActivity.class);
        ListView rows = discover.findViewById(R.id.listViewLookupFeedGroup);
        // The lookup list is loaded from the server; waiting for the feed means it is filled.
        until(() -> rows(rows).contains(KULTUR));
        return discover;
    }

    /** A feed's row opens its profile, with its posts. */
    static FeedGroupProfileActivity feedProfile(JoinToFeedGroupActivity discover) throws Exception {
        ListView rows = discover.findViewById(R.id.listViewLookupFeedGroup);
        // The click uses the row's child index as its position.
        rows.performItemClick(row(rows, KULTUR), rows.indexOfChild(row(rows, KULTUR)), 0);
        FeedGroupProfileActivity profile = opened(open(discover, FeedGroupProfileActivity.class));
        // The profile is ready once the posts include a known post's text.
        until(() -> texts(profile.findViewById(R.id.linearLayoutListViewFeedReplacement)).contains("Cumartesi 20:00 oda müziği konseri"));
        return profile;
    }

    /**
     * The profile's header rewinds on a background task that busy-waits on SystemClock: the time that passes on a
     * phone passes here (Robolectric's clock moves only when told), until the rewind ends.
     */
    static FeedGroupProfileActivity opened(FeedGroupProfileActivity profile) throws InterruptedException {
        // At most 100 rounds of 20 ms of real time and 100 ms of Robolectric time, so 2 s real and
        // 10 s on the device's clock.
        for (int i = 0; i < 100 && ReflectionHelpers.getField(profile, "scrollTask") != null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // A non-null field after the loop means the header's rewind did not end.
        assertNull(ReflectionHelpers.getField(profile, "scrollTask"));
        return profile;
    }

    /** "Send message" on an unfollowed feed asks to follow; following opens the feed's chat from the chat list. */
    static RelationConversationActivity follow(ChatGroupsAndChatsActivity list, JoinToFeedGroupActivity discover, FeedGroupProfileActivity profile) throws Exception {
        profile.onClickSendMessageToFeed(null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(profile::isFinishing);
        // Results go back by hand: profile to the lookup, then the lookup's to the list by back.
        shadowOf(discover).receiveResult(profile.getIntent(), shadowOf(profile).getResultCode(), null);
        return back(list, discover, RelationConversationActivity.class);
    }

    /** Opens a menu page and lists its items' titles. */
    static String page(View button) {
        button.performClick();
        // The page is shown as an alert dialog whose list adapter holds the items.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.getListView();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            titles.append(((ExtensionGroupDetail) items.getAdapter().getItem(i)).getTitle()).append("|");
        // Dismissed so the next lookup of the latest dialog finds a new one.
        dialog.dismiss();
        return titles.toString();
    }

    /** Opens a menu page and taps an item. */
    static void pick(View button, int item) {
        // A fresh dialog is opened for each pick.
        button.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().performItemClick(null, item, item);
    }

    // ---- the host's part

    /** The number is activated again on another phone (a new password), and the app's session then ends. */
    void activatedElsewhere() throws Exception {
        // Registering the number again gives it a new password, so the app's stored login no
        // longer works.
        rule.register(OTHER);
        // A short session lifetime with a real sleep past it ends the session already open on the
        // server.
        rule.server.setSessionLifetimeMillis(1000);
        Thread.sleep(1100);
    }
}
