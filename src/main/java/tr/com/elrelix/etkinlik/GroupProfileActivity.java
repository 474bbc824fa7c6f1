/*
 * Shows one chat group's profile: its title, long definition, photo, and either its member list or
 * its feed link buttons. Admins can rename the group, change its definition and photo, add or
 * remove members, and grant or revoke admin roles. The group comes from the application's current
 * chat session when there is one, otherwise from the selected lookup group. With no network, no
 * session or an inactive session, everything is drawn from local storage. Otherwise a background
 * fetch of the group runs first, and its success then starts either the member fetch or the
 * extension-detail fetch. Each edit is applied locally and then sent to the group as a message
 * through onSendMessage, which also refreshes the session's last-entry fields and sets the result
 * returned on back to RESULT_OK.
 */
package tr.com.elrelix.etkinlik;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringEscapeUtils;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.base.exception.RemoteSystemFailureException;
import tr.com.elrelix.dal.chatsession.ChatSessionExtended;
import tr.com.elrelix.dal.contacts.PhoneContact;
import tr.com.elrelix.etkinlik.adapter.AdapterExtensionGroupDetail;
import tr.com.elrelix.etkinlik.adapter.RelationChateeChatGroupAdapterAtGroupProfile;
import tr.com.elrelix.etkinlik.camera.VideoRecorderActivity;
import tr.com.elrelix.etkinlik.disk.UploaderActivity;
import tr.com.elrelix.etkinlik.helper.TypeNotificationStatus;
import tr.com.elrelix.etkinlik.helper.handler.DoGetListExtensionGroupDetailRequestHandler;
import tr.com.elrelix.etkinlik.json.GsonGeneralDeserializer;
import tr.com.elrelix.etkinlik.model.ChatSession;
import tr.com.elrelix.etkinlik.model.Chatee;
import tr.com.elrelix.etkinlik.model.ExtensionGroupDetail;
import tr.com.elrelix.etkinlik.model.LookupChatGroup;
import tr.com.elrelix.etkinlik.model.Message;
import tr.com.elrelix.etkinlik.model.RelationChateeChatGroup;
import tr.com.elrelix.etkinlik.model.RelationConversation;
import tr.com.elrelix.tools.BaseNetworkNeedingRequestAsyncTask;
import tr.com.elrelix.tools.BaseRequestAsyncTask;
import tr.com.elrelix.tools.TellMeStringUtils;
import tr.com.elrelix.tools.drawer.OverlayGroupProfileDrawerMenuHandler;
import tr.com.elrelix.tools.helper.StreamUtils;
import tr.com.elrelix.tools.image.FileCache;
import tr.com.elrelix.tools.image.ImageLoader;
import tr.com.elrelix.tools.json.JSONResponseAbstract;
import tr.com.zalviro.R;

/**
 * Registers itself with the scroll view's tree observer, so every scroll of the profile calls
 * onScrollChanged, which collapses the header photo and fades in the title bar.
 */
public class GroupProfileActivity extends AlchemyBaseActivity implements ViewTreeObserver.OnScrollChangedListener {

    /**
     * Storage name given to the ImageLoader built in onCreate, so this screen's downloaded images
     * are cached under this name.
     */
    public static final String STORAGE_GROUP_PROFILE = "group_profile";
    /**
     * Each request and result code is the absolute value of the hash of "GroupProfileActivity."
     * plus the constant's own name. The number is therefore fixed by the name, and no value has to
     * be picked by hand.
     */
    public static final int REQUEST_CODE_SHOW_PROFILE = Math.abs((GroupProfileActivity.class.getSimpleName() + ".REQUEST_CODE_SHOW_PROFILE").hashCode());
    public static final int REQUEST_CODE_SHOW_CHATEE_PROFILE = Math.abs((GroupProfileActivity.class.getSimpleName() + ".REQUEST_CODE_SHOW_CHATEE_PROFILE").hashCode());
    public static final int REQUEST_CODE_ADD_CHATEE_TO_GROUP = Math.abs((GroupProfileActivity.class.getSimpleName() + ".REQUEST_CODE_ADD_CHATEE_TO_GROUP").hashCode());
    public static final int REQUEST_CODE_NEW_ONE_ON_ONE_SESSION = Math.abs((GroupProfileActivity.class.getSimpleName() + ".REQUEST_CODE_NEW_ONE_ON_ONE_SESSION").hashCode());
    public static final int REQUEST_CODE_CHOOSE_FILE = Math.abs((GroupProfileActivity.class.getSimpleName() + ".REQUEST_CODE_CHOOSE_FILE").hashCode());
    public static final int REQUEST_CODE_CAPTURE_PHOTO = Math.abs((GroupProfileActivity.class.getSimpleName() + ".REQUEST_CODE_CAPTURE_PHOTO").hashCode());

    public static final int REQUEST_CODE_EMOJI_INPUT_NAME = Math.abs((GroupProfileActivity.class.getSimpleName() + ".REQUEST_CODE_EMOJI_INPUT_NAME").hashCode());
    public static final int REQUEST_CODE_EMOJI_INPUT_DEFINITION = Math.abs((GroupProfileActivity.class.getSimpleName() + ".REQUEST_CODE_EMOJI_INPUT_DEFINITION").hashCode());

    /**
     * These result codes are handed to the caller through setResult just before finish.
     * START_CHAT_SESSION is returned after picking a member's conversation, and
     * START_CHAT_SESSION_WITH_FEED is returned when opening or newly following a feed.
     */
    public static final int RESULT_CODE_START_CHAT_SESSION = Math.abs((GroupProfileActivity.class.getSimpleName() + ".RESULT_CODE_START_CHAT_SESSION").hashCode());
    public static final int RESULT_CODE_START_CHAT_SESSION_WITH_FEED = Math.abs((GroupProfileActivity.class.getSimpleName() + ".RESULT_CODE_START_CHAT_SESSION_WITH_FEED").hashCode());


    /**
     * Member rows are shown in this LinearLayout and rebuilt by updateGUIGroupMembersList. The
     * members ListView is hidden on every rebuild.
     */
    private LinearLayout linearLayoutGroupProfileMembersList;
    private LinearLayout linearLayoutGroupProfileExtensionButtonsList;
    private LinearLayout linearLayoutGroupProfileClosedGroupOperations;
    private LinearLayout linearLayoutGroupProfileFeedGroupOperations;
    private LinearLayout linearLayoutGroupProfileTellMeGroupOperations;
    private LinearLayout linearLayoutGroupProfileGroupButtons;
    private LinearLayout linearLayoutGroupProfileFeedButtons;
    private ImageView imageViewAddChateeToGroup, imageViewDrawerToggle, imageViewGroupProfilePhoto;
    private TextView textViewGroupProfileTitle;
    private TextView textViewGroupProfileMembersTitle;
    private TextView textViewChateeAmount;
    private TextView textViewLongDefinition;
    private ListView listViewChateeGroupProfile;
    private View rootView;

    /**
     * Member relations on screen. The adapter built in onCreate wraps this list, and
     * updateGUIGroupMembersList reads it by the adapter's positions, so the two must stay in the
     * same order.
     */
    private List<RelationChateeChatGroup> listRelationChateeChatGroup;
    private RelationChateeChatGroupAdapterAtGroupProfile relationChateeChatGroupAdapterAtGroupProfile;

    private List<ExtensionGroupDetail> listExtensionGroupDetail;
    private AdapterExtensionGroupDetail adapterExtensionGroupDetail;
    private ListView listViewExtensionGroupDetail;

    /**
     * Group being shown. Its id keys every local-store query and every server request in this
     * class.
     */
    private LookupChatGroup lookupChatGroup;
    /**
     * Stays null when the screen opens without a current chat session id, so the photo, follow and
     * button logic treat null as "not following / not a member".
     */
    private ChatSessionExtended chatSession;
    /**
     * Set by onSelectChatee and by onClickGroupProfileLeaveChatGroup. The menu handlers and the
     * leave dialog act on it later.
     */
    private RelationChateeChatGroup selectedRelationChateeChatGroup;

    /**
     * Each handler field doubles as a single-flight guard: the matching request method starts a
     * task only while its field is null, and that task's reset sets it back to null.
     */
    private DoGetListRelationChateeChatGroupRequestHandler doGetListRelationChateeChatGroupRequestHandler;
    private DoLeaveChatGroupRequestHandler doLeaveChatGroupRequestHandler;
    private DoGetListExtensionGroupDetailRequestHandler doGetListExtensionGroupDetailRequestHandler;
    private DoGetLookupChatGroupRequestHandler doGetLookupChatGroupRequestHandler;
    private DoFollowFeedRequestHandler doFollowFeedRequestHandler;

    private OverlayGroupProfileDrawerMenuHandler overlayGroupProfileDrawerMenuHandler;

    private Dialog overlayDrawerDialog;

    private TellMeStringUtils tellMeStringUtils;
    private ImageLoader imageLoader;

    private ProgressBar progressBarGroupMembersLoading;
    private ImageButton buttonChangeGroupProfileTitle;
    private Button buttonGroupProfileFollowFeed;

    private String groupDefinition;
    private String groupName;

    /**
     * Photo-change message built in onActivityResult from the picked image and sent by
     * onClickApproveChangePhoto.
     */
    private RelationConversation createdMessage;
    /**
     * Boxed so it can stay null until onCreate fills it. updateDisplay(LookupChatGroup) overwrites
     * it from the group's active flag, and updateButtonGroup unboxes it.
     */
    private Boolean isFeedGroup = null;
    private ScrollView scrollViewGroupProfile;
    /**
     * Recomputed from scratch on every updateGUIGroupMembersList. It is true only when the current
     * user's own relation row has its owner flag set.
     */
    private boolean isAdmin = false;
    /**
     * Returned by onClickGroupProfileBack. It starts at 0 (RESULT_CANCELED) and becomes RESULT_OK
     * once any message has been sent from this screen.
     */
    private int resultCode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_profile_screen);
        
        tellMeStringUtils = new TellMeStringUtils();
        // One loader per screen, tied to the STORAGE_GROUP_PROFILE cache name.
        imageLoader = new ImageLoader(this, STORAGE_GROUP_PROFILE);

        rootView = (View) findViewById(R.id.rootViewGroupProfile);
        linearLayoutGroupProfileClosedGroupOperations = (LinearLayout) findViewById(R.id.linearLayoutGroupProfileClosedGroupOperations);
        linearLayoutGroupProfileFeedGroupOperations = (LinearLayout) findViewById(R.id.linearLayoutGroupProfileFeedGroupOperations);
        linearLayoutGroupProfileTellMeGroupOperations = (LinearLayout) findViewById(R.id.linearLayoutGroupProfileTellMeGroupOperations);
        linearLayoutGroupProfileFeedButtons = (LinearLayout) findViewById(R.id.linearLayoutGroupProfileFeedButtons);
        linearLayoutGroupProfileGroupButtons = (LinearLayout) findViewById(R.id.linearLayoutGroupProfileGroupButtons);
        buttonGroupProfileFollowFeed = (Button) findViewById(R.id.buttonGroupProfileFollowFeed);
        textViewGroupProfileTitle = (TextView) findViewById(R.id.textViewGroupProfileTitle);
        textViewGroupProfileMembersTitle = (TextView) findViewById(R.id.textViewGroupProfileMembersTitle);
        textViewLongDefinition = (TextView) findViewById(R.id.textViewLongDefinition);
        textViewChateeAmount = (TextView) findViewById(R.id.textViewChateeAmount);
        imageViewGroupProfilePhoto = (ImageView) findViewById(R.id.imageViewGroupProfilePhoto);
        imageViewAddChateeToGroup = (ImageView) findViewById(R.id.imageViewAddChateeToGroup);
        imageViewDrawerToggle = (ImageView) findViewById(R.id.imageViewDrawerToggle);
        buttonChangeGroupProfileTitle = (ImageButton) findViewById(R.id.buttonChangeGroupProfileTitle);
        progressBarGroupMembersLoading = (ProgressBar) findViewById(R.id.progressBarGroupMembersLoading);
        linearLayoutGroupProfileExtensionButtonsList = (LinearLayout) findViewById(R.id.linearLayoutGroupProfileExtensionButtonsList);
        listViewExtensionGroupDetail = (ListView) findViewById(R.id.listViewExtensionGroupDetails);
        linearLayoutGroupProfileMembersList = (LinearLayout)findViewById(R.id.linearLayoutGroupProfileMembersList);
        listViewChateeGroupProfile = (ListView) findViewById(R.id.listViewGroupProfileMembers);
        scrollViewGroupProfile = (ScrollView)findViewById(R.id.scrollViewGroupProfile);
        // Without this registration onScrollChanged never fires, and the header photo keeps its
        // full height.
        scrollViewGroupProfile.getViewTreeObserver().addOnScrollChangedListener(this);
        scrollViewGroupProfile.setSmoothScrollingEnabled(true);
        listRelationChateeChatGroup = new ArrayList<RelationChateeChatGroup>();
        listExtensionGroupDetail = new ArrayList<ExtensionGroupDetail>();

        // A current chat session id means the group is reached through its session. The session's
        // feed flag is then used. Otherwise the application's selected lookup group is shown.
        if (alchemy.getChatSessionId() != null) {

            chatSession = alchemy.getTellMeChatSessionData().getChatSession(alchemy.getChatSessionId());
            lookupChatGroup = chatSession.getLookupChatGroup();
            isFeedGroup = chatSession.isFeedGroup();
        } else {
            lookupChatGroup = alchemy.getSelectedLookupChatGroup();
            // With no session, the lookup group's active flag serves as the feed marker, the same
            // rule updateDisplay(LookupChatGroup) applies.
            isFeedGroup = lookupChatGroup.getActive();
        }

        // Offline, session-less or inactive-session groups are drawn only from local data.
        // Otherwise the remote chain starts: fetch the group, then members or extension details
        // depending on the feed flag.
        if (!alchemy.getExistsNetworkConn() || chatSession == null || !chatSession.getActive())
        {
            // update posts updateDisplay through runOnUiThread. Called here on the UI thread, that
            // runs at once, before the adapters exist, which is fine because
            // updateDisplay(LookupChatGroup) touches no adapter.
            update(lookupChatGroup);

            // Replaces the empty list made above with the stored members of this group, so the
            // adapter built next wraps the stored rows.
            listRelationChateeChatGroup = alchemy.getTellMeRelationChateeChatGroupData().
                    getListRelationChateeChatGroup(lookupChatGroup.getId());


        } else {
            requestDoGetLookupChatGroupRequestHandler();
        }

        // The adapter must be built after the list field is final for this run, because it is
        // handed this exact list object.
        relationChateeChatGroupAdapterAtGroupProfile = new RelationChateeChatGroupAdapterAtGroupProfile(this, listRelationChateeChatGroup);
        listViewChateeGroupProfile.setAdapter(relationChateeChatGroupAdapterAtGroupProfile);

        adapterExtensionGroupDetail = new AdapterExtensionGroupDetail(this, R.layout.row_extension_group_detail, listExtensionGroupDetail);

        listViewExtensionGroupDetail.setAdapter(adapterExtensionGroupDetail);



        // Both the hidden ListView and the LinearLayout rows built in updateGUIGroupMembersList
        // route a tap to onSelectChatee with the row position.
        listViewChateeGroupProfile.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {

                onSelectChatee(index);



            }
        });

        // A tap on an extension detail goes to onFeedMenuItemClick, which picks an intent from the
        // detail's mime type.
        listViewExtensionGroupDetail.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                ExtensionGroupDetail extensionGroupDetail = adapterExtensionGroupDetail.getItem(index);

                if (extensionGroupDetail != null) {

                    onFeedMenuItemClick(extensionGroupDetail);
                }

            }
        });

        // Only a session carries a custom photo here. A path that is not a full URL is prefixed
        // with the file host root, and an empty or missing path falls back to the default group
        // logo.
        String imageUrl = chatSession != null ? chatSession.getImageUrl() : null;

        if(imageUrl != null && !imageUrl.trim().isEmpty()) {

            if (!tellMeStringUtils.isRegularUrl(imageUrl)) {

                imageUrl = alchemy.getFileHostRoot() + imageUrl ;
            }

            imageLoader.DisplayImage(imageUrl, imageViewGroupProfilePhoto, R.drawable.group_logo_2);

        } else {
            imageViewGroupProfilePhoto.setImageResource(R.drawable.group_logo_2);
        }

        // updateDisplay sets visibilities while isAdmin is still false. updateGUIGroupMembersList
        // runs after it and recomputes isAdmin, so the admin-only buttons end up matching the
        // actual member rows.
        updateDisplay(lookupChatGroup);
        updateGUIGroupMembersList();

        // With stored members available, the list is published to the application and the screen
        // auto-scrolls part way to reveal the members. A remote load reaches the same scroll
        // through the member task's reset.
        if (listRelationChateeChatGroup.size() > 0) {

            alchemy.setListRelationChateeChatGroup(listRelationChateeChatGroup);

            smoothScrollIfWeCan();
        }
    }

    /**
     * Re-reads the session by id first, so a follow, leave or activation stored by another step is
     * reflected before the buttons are chosen. The fixed group id "TELL_ME_GROUP_ID" gets feed
     * operations plus its own operation block, with no follow button and no drawer.
     */
    private void updateButtonGroup() {
        if (chatSession != null) chatSession = alchemy.getTellMeChatSessionData().getChatSession(chatSession.getId());

        if (lookupChatGroup.getId().equals("TELL_ME_GROUP_ID")) {

            linearLayoutGroupProfileFeedGroupOperations.setVisibility(View.VISIBLE);
            buttonGroupProfileFollowFeed.setVisibility(View.GONE);
            imageViewDrawerToggle.setVisibility(View.GONE);

            linearLayoutGroupProfileClosedGroupOperations.setVisibility(View.GONE);
            linearLayoutGroupProfileTellMeGroupOperations.setVisibility(View.VISIBLE);

        } else {

            // For a feed, the follow button shows while not following (no session or inactive
            // session), and the drawer toggle replaces it once the session is active.
            if (isFeedGroup) {

                linearLayoutGroupProfileFeedGroupOperations.setVisibility(View.VISIBLE);

                if (chatSession == null || !chatSession.getActive()) {
                    buttonGroupProfileFollowFeed.setVisibility(View.VISIBLE);
                    imageViewDrawerToggle.setVisibility(View.GONE);
                } else {
                    buttonGroupProfileFollowFeed.setVisibility(View.GONE);
                    imageViewDrawerToggle.setVisibility(View.VISIBLE);
                }

            } else {

                // For a closed group, the group buttons appear only to an active session member.
                linearLayoutGroupProfileClosedGroupOperations.setVisibility(View.VISIBLE);
                if (chatSession != null && chatSession.getActive()) {

                    linearLayoutGroupProfileGroupButtons.setVisibility(View.VISIBLE);

                } else {

                    linearLayoutGroupProfileGroupButtons.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Builds the member action menu for the tapped row. The item order in each array must match
     * the switch indices in onClickNotAdminMember, onClickNotOwnerMember and onClickOwnerMember.
     */
    private void onSelectChatee(int index) {

        selectedRelationChateeChatGroup = relationChateeChatGroupAdapterAtGroupProfile.getItem(index);

        // Rows with no id get no menu. Members just added in onActivityResult are inserted without
        // an id until updateDisplay(RelationChateeChatGroup) copies the server id onto them.
        if (selectedRelationChateeChatGroup.getId() == null) {
            return;
        }

        // The selected chatee is stored on the application before any action, because the profile
        // and conversation paths rely on it and the launch intents carry no chatee extra.
        alchemy.setSelectedChatee(selectedRelationChateeChatGroup.getChatee());

        // isMe switches every label to its self-directed variant. For example, index 3 becomes the
        // leave label for yourself instead of the remove label.
        final boolean isMe = selectedRelationChateeChatGroup.getChateeId().equals(alchemy.getChatee().getId());

        AlertDialog.Builder alertDialogChateeMenu = new AlertDialog.Builder(GroupProfileActivity.this);

        alertDialogChateeMenu.setTitle(selectedRelationChateeChatGroup.getChatee().getDisplayName());
        alertDialogChateeMenu.setCancelable(true);

        String chateeMenuSendMessage2Me = "Notlarıma Git";
        String chateeMenuViewProfile2Me = "Profilimi Görüntüle";
        String chateeMenuSendMessage = "Mesaj At";
        String chateeMenuViewProfile = "Profili Görüntüle";
        String chateeMenuResignAdminRole2Me = "Yöneticiliğimi Kaldır";
        String chateeMenuResignAdminRole = "Yöneticiliğini Kaldır";
        // Empty label for the self case at index 2 on a non-owner row. Tapping it does nothing,
        // because onClickNotOwnerMember's case 2 requires !isMe.
        String chateeMenuAddAdminRole2Me = "";
        String chateeMenuAddAdminRole = "Yönetici Yap";
        String chateeLeaveGroup2Me = "Gruptan Ayrıl";
        String chateeRemoveGroup = "Gruptan Çıkart";

        // A non-admin looking at another member gets only the two-item menu: message and profile.
        // Admins, and anyone tapping their own row, get four items.
        if (!isAdmin && !isMe) {

            CharSequence[] items = {!isMe ? chateeMenuSendMessage : chateeMenuSendMessage2Me, !isMe ? chateeMenuViewProfile : chateeMenuViewProfile2Me};

            alertDialogChateeMenu.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    onClickNotAdminMember(isMe, which);

                }
            });
        } else {

            // Non-owner rows offer "make admin" at index 2, and owner rows offer "remove admin
            // role" at index 2. Indices 0, 1 and 3 mean the same in both menus.
            if (!selectedRelationChateeChatGroup.getIsOwner()) {

            CharSequence[] items = new CharSequence[]{!isMe ? chateeMenuSendMessage : chateeMenuSendMessage2Me, !isMe ? chateeMenuViewProfile : chateeMenuViewProfile2Me, isMe ? chateeMenuAddAdminRole2Me : chateeMenuAddAdminRole, !isMe ? chateeRemoveGroup : chateeLeaveGroup2Me};

            alertDialogChateeMenu.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    onClickNotOwnerMember(isMe, which);

                    }
                });
            } else {

                CharSequence[] items = {!isMe ? chateeMenuSendMessage : chateeMenuSendMessage2Me, !isMe ? chateeMenuViewProfile : chateeMenuViewProfile2Me, !isMe ? chateeMenuResignAdminRole : chateeMenuResignAdminRole2Me, !isMe ? chateeRemoveGroup : chateeLeaveGroup2Me};

                alertDialogChateeMenu.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        onClickOwnerMember(isMe, which);

                    }
                });
            }
        }
        alertDialogChateeMenu.create().show();
    }

    /**
     * Sending to a feed requires following it first. A non-follower gets the follow prompt, and a
     * follower returns to the caller with the feed result code.
     */
    public void onClickSendMessageToFeed(View view) {

        if (chatSession == null || !chatSession.getActive()) {

            showFollowFeedMessageDialog();
        } else {

            startChatWithFeedGroup();
        }
    }

    /**
     * Confirming starts the follow request. When it succeeds, DoFollowFeedRequestHandler.onSuccess
     * itself calls startChatWithFeedGroup, so this dialog does nothing after the request is
     * started.
     */
    synchronized private void showFollowFeedMessageDialog() {

        new AlertDialog.Builder(GroupProfileActivity.this)
                .setTitle(R.string.general_warning)
                .setMessage(("\n" + getString(R.string.groupProfile_feed_sendMessage_warning)))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.groupProfile_followFeed), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        requestDoAddChateeToChatGroupRequestHandler();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.general_action_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * The caller opens the feed conversation in response to this result code. This screen only
     * closes.
     */
    private void startChatWithFeedGroup() {

        setResult(RESULT_CODE_START_CHAT_SESSION_WITH_FEED);
        finish();
    }

    /**
     * Index 0 is the conversation and index 1 is the profile, matching the two-item menu built in
     * onSelectChatee.
     */
    private void onClickNotAdminMember(boolean isMe, int itemMenu) {
        switch (itemMenu) {
                        case 0:

                            onMoveToConversationScreen();
                            break;

                        case 1:

                            onMoveToChateeProfileScreen(isMe);
                            break;
                        }
    }
    /**
     * Handles the four-item menu shown for a non-owner row. Index 2 grants admin and is ignored
     * for yourself or for a non-admin. Index 3 removes the member or leaves the group.
     */
    private void onClickNotOwnerMember(boolean isMe, int itemMenu) {
        switch (itemMenu) {
                            case 0:

                                onMoveToConversationScreen();
                                break;

                            case 1:

                                onMoveToChateeProfileScreen(isMe);
                                break;

                            case 2:

                                if (!isMe) {

                                    // isAdmin is checked again at tap time because the menu can
                                    // stay open while the member list is rebuilt.
                                    if (isAdmin) {

                                        alchemy.setSelectedChatee(selectedRelationChateeChatGroup.getChatee());
                                        selectedRelationChateeChatGroup.setIsOwner(true);

                                        // Clearing the tombstone before the store update keeps the
                                        // row alive there.
                                        selectedRelationChateeChatGroup.setTombstone(null);
                                        alchemy.getTellMeRelationChateeChatGroupData().updateRelationChateeChatGroup(selectedRelationChateeChatGroup);
                                        updateGUIGroupMembersList();
                                        // The 3-argument overload sends the member's chatee id as
                                        // message text and the relation id as the definition.
                                        onSendNotificationMessage("application/vnd.alchemy.group-chatee-admin-role-add", selectedRelationChateeChatGroup.getChateeId(), selectedRelationChateeChatGroup.getId());
                                    }
                                }

                                break;

                            case 3:

                                onChateeWantsToLeaveGroup(isMe);

                                break;
                        }
    }
    /**
     * Handles the four-item menu shown for an owner row. Index 2 removes the admin role, and index
     * 3 removes or leaves through the same confirmation as non-owners.
     */
    private void onClickOwnerMember(boolean isMe, int itemMenu) {
        switch (itemMenu) {
                            case 0:

                                onMoveToConversationScreen();

                                break;
                            case 1:

                                onMoveToChateeProfileScreen(isMe);

                                break;

                            case 2:

                                alchemy.setSelectedChatee(selectedRelationChateeChatGroup.getChatee());
                                selectedRelationChateeChatGroup.setIsOwner(false);
                                selectedRelationChateeChatGroup.setTombstone(null);
                                // When you resign your own admin role, the session's owner flag is
                                // cleared as well, so the session stays in line with the relation
                                // row.
                                if (selectedRelationChateeChatGroup.getChateeId().equals(alchemy.getChateeId())) {
                                chatSession.setOwner(false);
                                }
                                alchemy.getTellMeRelationChateeChatGroupData().updateRelationChateeChatGroup(selectedRelationChateeChatGroup);
                                updateGUIGroupMembersList();
                                onSendNotificationMessage("application/vnd.alchemy.group-chatee-admin-role-remove", selectedRelationChateeChatGroup.getChateeId(), selectedRelationChateeChatGroup.getId());

                                break;

                            case 3:

                                onChateeWantsToLeaveGroup(isMe);

                                break;
                        }

    }

    /**
     * Shows one confirmation for both leaving and removing someone. The message is formatted with
     * two values: the member's display name, then the session's display name.
     */
    private void onChateeWantsToLeaveGroup(boolean isMe) {
        AlertDialog.Builder alertDialogRemoveAttempt = new AlertDialog.Builder(GroupProfileActivity.this);

        int messageConst;
        if (!isMe) {
            alertDialogRemoveAttempt.setTitle(R.string.remove_chatee_from_chat_group_confirm_title);
            messageConst = R.string.remove_chatee_from_chat_group_confirm_message;
        } else {

            alertDialogRemoveAttempt.setTitle(R.string.leave_chat_group_confirm_title);
            messageConst = R.string.leave_chat_group_confirm_message;
        }

        alertDialogRemoveAttempt.setMessage(getResources().getString(messageConst, selectedRelationChateeChatGroup.getChatee().getDisplayName(), chatSession.getDisplayName()));

        // On yes: the relation is marked tombstoned and dropped from the list. If it is your own
        // row, the session is deactivated and unlinked from its relation. The row is deleted from
        // the store before member names are recomputed, so the names exclude the removed member.
        // Then the group is notified and the list rebuilt.
        alertDialogRemoveAttempt.setPositiveButton(
                R.string.general_action_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        alchemy.setSelectedChatee(selectedRelationChateeChatGroup.getChatee());
                        selectedRelationChateeChatGroup.setIsOwner(true);
                        selectedRelationChateeChatGroup.setTombstone(true);

                        listRelationChateeChatGroup.remove(selectedRelationChateeChatGroup);

                        if (selectedRelationChateeChatGroup.getChateeId().equals(alchemy.getChatee().getId())) {
                            chatSession.setActive(false);
                            chatSession.setRelationId(null);
                            chatSession.setRelationCreateTime(null);
                        }

                        alchemy.getTellMeRelationChateeChatGroupData().removeRelationChateeChatGroup(selectedRelationChateeChatGroup);
                        List<RelationChateeChatGroup> listRelationChateeChatGroupNames =  alchemy.getTellMeRelationChateeChatGroupData().getListRelationChateeChatGroupNames(lookupChatGroup.getId());
                        chatSession.setGroupMemberNames(alchemy.generateGroupMemberNames(listRelationChateeChatGroupNames));
                        onSendNotificationMessage("application/vnd.alchemy.group-chatee-remove", selectedRelationChateeChatGroup.getChateeId(), selectedRelationChateeChatGroup.getId());
                        updateGUIGroupMembersList();
                    }

                });

        alertDialogRemoveAttempt.setNegativeButton(
                R.string.general_action_no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                    }

                });

        alertDialogRemoveAttempt.show();
    }

    /**
     * Both branches open the same profile screen with the same request code. Which chatee to show
     * goes only through the application's selected chatee, set first.
     */
    private void onMoveToChateeProfileScreen(boolean isMe) {
        alchemy.setSelectedChatee(selectedRelationChateeChatGroup.getChatee());
        if (isMe) {
            startActivityForResult(new Intent(GroupProfileActivity.this, ChateeProfileActivity.class), REQUEST_CODE_SHOW_CHATEE_PROFILE);
        }else {
            startActivityForResult(new Intent(GroupProfileActivity.this, ChateeProfileActivity.class), REQUEST_CODE_SHOW_CHATEE_PROFILE);
        }
    }

    /**
     * The caller opens the one-to-one conversation for the application's selected chatee when it
     * sees this result code.
     */
    private void onMoveToConversationScreen() {
        alchemy.setSelectedChatee(selectedRelationChateeChatGroup.getChatee());
        setResult(RESULT_CODE_START_CHAT_SESSION);
        finish();
    }

    /**
     * Maps an extension detail's mime type to an external intent. The tel, whatsapp and fax types
     * dial the stored value as a tel: URI; mailto opens ACTION_SENDTO; skype views a skype: URI.
     * The web, android, ios, map and windowsphone types view the URL as stored. Any other mime
     * type does nothing.
     */
    private void onFeedMenuItemClick(ExtensionGroupDetail extensionGroupDetail) {
        String mimeType = extensionGroupDetail.getMimeType();
        String url = extensionGroupDetail.getUrl();

        if (mimeType.equals("application/vnd.alchemy.link.tel")) {
            Intent intentCallFeedMenu = new Intent(Intent.ACTION_CALL);
            intentCallFeedMenu.setData(Uri.parse("tel:" + url));
            startActivity(intentCallFeedMenu);

        } else if (mimeType.equals("application/vnd.alchemy.link.mailto")) {
            Intent intentMailToFeedMenu = new Intent(Intent.ACTION_SENDTO);
            intentMailToFeedMenu.setData(Uri.parse("mailto:" + url));
            startActivity(intentMailToFeedMenu);

        } else if (mimeType.equals("application/vnd.alchemy.link.whatsapp")) {

            Intent intentWhatsappFeedMenu = new Intent(Intent.ACTION_CALL);
            intentWhatsappFeedMenu.setData(Uri.parse("tel:" + url));
            startActivity(intentWhatsappFeedMenu);

        } else if (mimeType.equals("application/vnd.alchemy.link.web")) {
            Intent intentWebFeedMenu = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intentWebFeedMenu);

        } else if (mimeType.equals("application/vnd.alchemy.link.android")) {
            Intent intentAndroidFeedMenu = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intentAndroidFeedMenu);

        } else if (mimeType.equals("application/vnd.alchemy.link.ios")) {
            Intent intentIosFeedMenu = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intentIosFeedMenu);

        } else if (mimeType.equals("application/vnd.alchemy.link.map")) {
            Intent intentMapFeedMenu = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intentMapFeedMenu);

        } else if (mimeType.equals("application/vnd.alchemy.link.fax")) {
            Intent intentFaxFeedMenu = new Intent(Intent.ACTION_CALL);
            intentFaxFeedMenu.setData(Uri.parse("tel:" + url));
            startActivity(intentFaxFeedMenu);

        } else if (mimeType.equals("application/vnd.alchemy.link.windowsphone")) {
            Intent intentWindowsPhoneFeedMenu = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intentWindowsPhoneFeedMenu);

        } else if (mimeType.equals("application/vnd.alchemy.link.skype")) {
            Intent intentSkypeFeedMenu = new Intent(Intent.ACTION_VIEW);
            intentSkypeFeedMenu.setData(Uri.parse("skype:" + url));
            startActivity(intentSkypeFeedMenu);
        }
    }

    /**
     * Rebuilds the extension buttons as plain views taken from the adapter. After removeAllViews
     * the rows are added in adapter order, so a clicked view's child index equals its adapter
     * position.
     */
    private void updateGUIGroupButtonsList() {
        adapterExtensionGroupDetail.notifyDataSetChanged();
        linearLayoutGroupProfileExtensionButtonsList.removeAllViews();

        int count = adapterExtensionGroupDetail.getCount();

        for (int i = 0; i < count; i++) {
            final View userView = adapterExtensionGroupDetail.getView(i, null, linearLayoutGroupProfileExtensionButtonsList);
            linearLayoutGroupProfileExtensionButtonsList.addView(userView);
            userView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    int indexOfItem = linearLayoutGroupProfileExtensionButtonsList.indexOfChild(view);

                    ExtensionGroupDetail extensionGroupDetail = adapterExtensionGroupDetail.getItem(indexOfItem);

                    if (extensionGroupDetail != null) {

                        onFeedMenuItemClick(extensionGroupDetail);
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the visible member rows and recomputes isAdmin in the same pass. The member count
     * line is "%d %s" with the members label, so 3 rows give "3 " followed by that label.
     */
    private void updateGUIGroupMembersList() {

        relationChateeChatGroupAdapterAtGroupProfile.notifyDataSetChanged();
        alchemy.setListRelationChateeChatGroup(listRelationChateeChatGroup);
        linearLayoutGroupProfileMembersList.removeAllViews();

        int count = relationChateeChatGroupAdapterAtGroupProfile.getCount();

        textViewChateeAmount.setText(String.format(Locale.getDefault(), "%d %s", count, getString(R.string.groupProfile_members)));
        String myId = alchemy.getChatee().getId();
        // Reset before the loop, so losing your owner flag on a rebuild removes the admin buttons
        // too.
        isAdmin = false;

        for (int i = 0; i < count; i++) {

            final RelationChateeChatGroup rcc = listRelationChateeChatGroup.get(i);

            if (rcc.getIsOwner() && rcc.getChateeId().equals(myId)) {

                isAdmin = true;

            }

            // Calling getView with a null convertView inflates a fresh row for each position,
            // because the rows live in a LinearLayout and not in a recycling list.
            final View userView = relationChateeChatGroupAdapterAtGroupProfile.getView(i, null, linearLayoutGroupProfileMembersList);
            linearLayoutGroupProfileMembersList.addView(userView);
            userView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The position comes from the child index at click time, not from a captured
                    // value, so it stays correct after rows are rebuilt.
                    int indexOfItem = linearLayoutGroupProfileMembersList.indexOfChild(view);
                    onSelectChatee(indexOfItem);
                }
            });
        }

        imageViewAddChateeToGroup.setVisibility( isAdmin ? View.VISIBLE : View.GONE);
        buttonChangeGroupProfileTitle.setVisibility( isAdmin ? View.VISIBLE : View.GONE);
        listViewChateeGroupProfile.setVisibility(View.GONE);

        // Runs last, because the button state depends on the session that updateButtonGroup
        // refreshes from the store.
        updateButtonGroup();
    }

    /**
     * Lets non-UI callers hand over a changed relation. The work is posted to the UI thread
     * because updateDisplay touches views.
     */
    public synchronized void update(final RelationChateeChatGroup relationChateeChatGroup) {

        runOnUiThread(new Runnable() {
            public void run() {

                updateDisplay(relationChateeChatGroup);

            }

        });

    }

    /**
     * Merges one incoming relation into the member list. A tombstoned relation removes the
     * matching row, found by equals, and if that row is yours the session is set inactive in
     * memory and in its stored column.
     */
    public synchronized void updateDisplay(RelationChateeChatGroup relationChateeChatGroup) {

        if (relationChateeChatGroup.getTombstone()) {

            int index = listRelationChateeChatGroup.indexOf(relationChateeChatGroup);

            RelationChateeChatGroup rcc = null;

            if (-1 < index) {
                rcc = listRelationChateeChatGroup.get(index);
                listRelationChateeChatGroup.remove(index);
            }

            if (null != rcc && alchemy.getChateeId().equals(rcc.getChateeId())) {
                chatSession.setActive(false);
                ContentValues contentValues = new ContentValues();
                contentValues.put("chat_session_active", false);
                alchemy.getTellMeChatSessionData().updateChatSessionColumns(chatSession.getId(), contentValues);
            }

        } else {

            // For a live relation, a pending local row (no id, not owner) of the same chatee takes
            // the incoming id and flags. Any row with the same id takes the flags. An incoming
            // null owner flag never overwrites the stored one.
            for (final RelationChateeChatGroup rcc : listRelationChateeChatGroup) {

                if (rcc.getId() == null && !rcc.getIsOwner() && rcc.getChateeId().equals(relationChateeChatGroup.getChateeId())) {

                    rcc.setId(relationChateeChatGroup.getId());
                    if (relationChateeChatGroup.getIsOwner() != null) {

                        rcc.setIsOwner(relationChateeChatGroup.getIsOwner());
                    }
                    rcc.setActive(relationChateeChatGroup.getActive());
                    rcc.setTombstone(relationChateeChatGroup.getTombstone());

                }

                if (rcc.getId() != null && rcc.getId().equals(relationChateeChatGroup.getId())) {

                    if (relationChateeChatGroup.getIsOwner() != null) {

                        rcc.setIsOwner(relationChateeChatGroup.getIsOwner());

                    }

                    rcc.setActive(relationChateeChatGroup.getActive());
                    rcc.setTombstone(relationChateeChatGroup.getTombstone());

                }
            }

            // A null owner flag marks a newly joined member. It defaults to non-owner and is
            // appended, and if it is you, your session becomes active in memory and in storage.
            if (relationChateeChatGroup.getIsOwner() == null) {

                relationChateeChatGroup.setIsOwner(false);

                listRelationChateeChatGroup.add(relationChateeChatGroup);

                if (alchemy.getChateeId().equals(relationChateeChatGroup.getChateeId())) {

                    chatSession.setActive(true);

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("chat_session_active", true);
                    alchemy.getTellMeChatSessionData().updateChatSessionColumns(chatSession.getId(), contentValues);
                }
            }
        }
        // Afterwards the list is reloaded from the local store for this group and the rows
        // rebuilt, so the visible rows follow stored data rather than the merged copy.
        updateGroupMembersList(new ArrayList<RelationChateeChatGroup>(listRelationChateeChatGroup));
        updateGUIGroupMembersList();

    }

    /**
     * UI-thread wrapper for updateGroupMembersList, for callers on other threads.
     */
    public synchronized void updateAddedChatee(final List<RelationChateeChatGroup> listRelationChateeChatGroup)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                updateGroupMembersList(listRelationChateeChatGroup);
            }
        });
    }

    public synchronized void updateGroupMembersList(List<RelationChateeChatGroup> listRelationChateeChatGroup)
    {
        updateListRelationChateeChatGroup(listRelationChateeChatGroup);
    }

    /**
     * Clears the list, the adapter and the rows, then refills the same list object from the local
     * store for the group. Because the object stays the same, the adapter and the application keep
     * seeing the current rows.
     */
    public synchronized void updateListRelationChateeChatGroup(List<RelationChateeChatGroup> listRelationChateeChatGroup)
    {

        this.listRelationChateeChatGroup.clear();
        relationChateeChatGroupAdapterAtGroupProfile.clear();

        linearLayoutGroupProfileMembersList.removeAllViews();

        this.listRelationChateeChatGroup.addAll(alchemy.getTellMeRelationChateeChatGroupData().getListRelationChateeChatGroup( lookupChatGroup.getId()));

        alchemy.setListRelationChateeChatGroup(this.listRelationChateeChatGroup);

        relationChateeChatGroupAdapterAtGroupProfile.notifyDataSetChanged();

        updateGUIGroupMembersList();
    }

    /**
     * Handles results from the member picker, the photo pickers and the two text editors. The
     * first branch adds each picked contact as an inactive, non-owner relation with no id, stores
     * it, refreshes the session's member names and notifies the group with the contact's chatee
     * id.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == SelectMultipleChateeActivity.REQUEST_CODE_SELECT_SINGLE_CHATEE_TO_GROUP) {

            List<RelationChateeChatGroup> listRelationChateeChatGroupTmp = new ArrayList<RelationChateeChatGroup>(listRelationChateeChatGroup);

            for (PhoneContact phoneContact : alchemy.getListSelectedContacts()) {
                String phoneContactChateeId = phoneContact.getChateeId();
                Chatee chatee = alchemy.getChatee(phoneContactChateeId);
                String addedContactJSon = "{" + "\"chateeId\": " + "\"" + phoneContactChateeId + "\""
                        + ", \"nickName\": " + "\"" + phoneContact.getDisplayName() + "\""
                        + ", \"formattedPhoneNumber\": " + "\"" + phoneContact.getPhoneNumber() + "\"" + "}";
                RelationChateeChatGroup relationChateeChatGroup = new RelationChateeChatGroup();

                relationChateeChatGroup.setLookupChatGroup(lookupChatGroup);
                relationChateeChatGroup.setChatee(chatee);
                relationChateeChatGroup.setActive(false);
                relationChateeChatGroup.setIsOwner(false);
                alchemy.getTellMeRelationChateeChatGroupData().insertRelationChateeChatGroup(relationChateeChatGroup);
                listRelationChateeChatGroupTmp.add(relationChateeChatGroup);
                List<RelationChateeChatGroup> listRelationChateeChatGroupNames = alchemy.getTellMeRelationChateeChatGroupData().getListRelationChateeChatGroupNames( lookupChatGroup.getId());
                chatSession.setGroupMemberNames( alchemy.generateGroupMemberNames(listRelationChateeChatGroupNames) );
                onSendNotificationMessage("application/vnd.alchemy.group-chatee-add", phoneContactChateeId);
            }

            updateGroupMembersList(listRelationChateeChatGroupTmp);
            updateGUIGroupMembersList();

        } else if (requestCode == REQUEST_CODE_CHOOSE_FILE || requestCode == VideoRecorderActivity.REQUEST_CODE_CAPTURE_MODE) {

            if (resultCode == RESULT_OK) {

                try {
                    Uri uri = data.getData();
                    String fileInfo = alchemy.getFileInfoByUri(this, uri);
                    // File info is split on '|' into mime type, original name and length. For
                    // example, "image/jpeg|IMG_1.jpg|20480" gives image/jpeg, IMG_1.jpg and 20480.
                    String[] fileDetails = fileInfo.split("\\|");
                    String fileMimeType = fileDetails[0];
                    String originalFileName = fileDetails[1];
                    long length = Long.parseLong(fileDetails[2]);

                    // New name is the chatee id, a dash, then the timestamp text with '/', ' ',
                    // ':' and '.' turned into '-'. The original extension is kept, so "IMG_1.jpg"
                    // ends in ".jpg", and a name without a dot gets no extension.
                    String transformed = alchemy.getChatee().getId() + "-" + new Timestamp(System.currentTimeMillis()).toString().replace('/', '-').replace(' ', '-').replace(':', '-').replace('.', '-');
                    String fileName = transformed + (originalFileName.lastIndexOf(".") >= 0 ? originalFileName.substring(originalFileName.lastIndexOf(".")) : "");

                    // This host-rooted path is both the session's new image URL and the key from
                    // which the cache file names are hashed.
                    String filePath = alchemy.getFileHostRoot() +  fileName;

                    InputStream in = getContentResolver().openInputStream(uri);
                    Bitmap bmp = BitmapFactory.decodeStream(in);
                    in.close();

                    File cacheDir = FileCache.getDiskCacheDir(this, "images");
                    // Same name rule as createThumbnailImage with an empty postfix, so uriPath
                    // points at the 340-pixel copy written just below.
                    File cacheFile = new File(cacheDir.getAbsolutePath() + File.separatorChar + filePath.hashCode());

                    // Writes two cache copies: 340 px at JPEG quality 70 under the plain key, and
                    // 64 px at quality 100 under the key plus "_thumb.png".
                    createThumbnailImage(filePath, bmp, 340, 70, "");

                    createThumbnailImage(filePath, bmp, 64, 100, "_thumb.png");

                    String uriPath = "file://" + cacheFile.getAbsolutePath();
                    chatSession.setImageUrl(filePath);

                    imageViewGroupProfilePhoto.setImageURI(uri);

                    // Upload metadata for the message. The length is cast to int, and thumbExist
                    // is true because the thumb was just written.
                    UploaderActivity.Asset assetToUpload = new UploaderActivity.Asset();
                    assetToUpload.setBitmap(bmp);
                    assetToUpload.put("uri", uriPath);
                    assetToUpload.put("originalFileName", originalFileName);
                    assetToUpload.put("name", fileName);
                    assetToUpload.put("fileMimeType", fileMimeType);
                    assetToUpload.put("length", (int)length);
                    assetToUpload.put("thumbExist", true);
                    assetToUpload.setTransferred(0);

                    createdMessage = alchemy.convertToMessage(assetToUpload, chatSession, lookupChatGroup);
                    // convertToMessage leaves the time to its callers, as the conversation's attachments have it
                    createdMessage.setCreateTime(new Timestamp(System.currentTimeMillis()));

                    // Sent immediately. The cancel method is empty, so there is no pending
                    // approval state to keep.
                    onClickApproveChangePhoto(null);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_EMOJI_INPUT_NAME) {

            groupName = data.getStringExtra("currentEmojiText");

            if (!chatSession.getDisplayName().equals(groupName)) {

                chatSession.setDisplayName(groupName);
                textViewGroupProfileTitle.setText(groupName);

                onClickApproveChangeName(null);
            }

        } else if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_EMOJI_INPUT_DEFINITION) {

            groupDefinition = data.getStringExtra("currentEmojiText");
            chatSession.setDefinition(groupDefinition);

            onClickApproveChangeDefinition(null);
        }
    }

    /**
     * Scales so the shorter side equals reqWidthPixel and writes a JPEG to the image cache. For
     * example, 1000x2000 at 340 gives 340x680 and 2000x1000 gives 680x340. The file is named by
     * the hash of imageUrl plus the postfix. The method returns the absolute path, or null when
     * the cache directory cannot be created or the write fails.
     */
    private String createThumbnailImage(String imageUrl, Bitmap bmp, int reqWidthPixel, int quality, String fileNamePostfix) {
        int reqHeightPixel ;
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();

        // Keep the aspect ratio; the shorter side gets the requested size
        if(bmpWidth < bmpHeight) {

            reqHeightPixel = (int) (reqWidthPixel * 1.0f / bmpWidth * bmpHeight);
        } else {

            reqHeightPixel = reqWidthPixel;
            reqWidthPixel = (int) (reqWidthPixel * 1.0f / bmpHeight * bmpWidth);
        }

        // With the aspect ratio kept, the center-crop of extractThumbnail removes at most rounding
        // pixels.
        Bitmap imgScaled = ThumbnailUtils.extractThumbnail(bmp, reqWidthPixel, reqHeightPixel) ;

        File cacheDir = FileCache.getDiskCacheDir(this, "images");
        if (!cacheDir.exists())
        if (!cacheDir.mkdirs()) return null;

        File cacheFile = new File(cacheDir.getAbsolutePath() + File.separatorChar + (imageUrl + fileNamePostfix).hashCode());
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(cacheFile);

            imgScaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.flush();
            out.close();

            return cacheFile.getAbsolutePath();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Starts the member fetch only when none is running. Its reset clears the field again.
     */
    private void requestGetListRelationChateeChatGroup() {
        if (doGetListRelationChateeChatGroupRequestHandler == null) {
            doGetListRelationChateeChatGroupRequestHandler = new DoGetListRelationChateeChatGroupRequestHandler(this);
            doGetListRelationChateeChatGroupRequestHandler.execute();
        }
    }

    private void requestDoLeaveChatGroupRequestHandler() {
        if (doLeaveChatGroupRequestHandler == null) {
            // No progress dialog id, and -1 as the timeout period.
            doLeaveChatGroupRequestHandler = new DoLeaveChatGroupRequestHandler(this, null, -1);
            doLeaveChatGroupRequestHandler.execute(lookupChatGroup);
        }
    }

    private void requestDoAddChateeToChatGroupRequestHandler() {
        if (doFollowFeedRequestHandler == null) {
            // Follow request, with 60 passed as the timeout period.
            doFollowFeedRequestHandler = new DoFollowFeedRequestHandler(this, 60);
            doFollowFeedRequestHandler.execute(lookupChatGroup);
        }
    }

    private void requestDoGetListExtensionGroupDetailRequestHandler() {
        if (doGetListExtensionGroupDetailRequestHandler == null) {
            
            // The field has the base handler type, but the inner subclass is created so its
            // onSuccess can fill this screen's lists.
            doGetListExtensionGroupDetailRequestHandler = new DoGetListExtensionGroupDetailInnerRequestHandler(this);
            doGetListExtensionGroupDetailRequestHandler.execute(lookupChatGroup.getId());
        }
    }

    private void requestDoGetLookupChatGroupRequestHandler() {
        if (doGetLookupChatGroupRequestHandler == null) {
            doGetLookupChatGroupRequestHandler = new DoGetLookupChatGroupRequestHandler(this);
            doGetLookupChatGroupRequestHandler.execute();
        }
    }

    /**
     * After storage or camera permission is granted for a photo action, the photo menu is reopened
     * so the user can pick again.
     */
    @Override
    public void updateScreenAfterPermission(int requestCode, String[] permission, int grantResult) {
        super.updateScreenAfterPermission(requestCode, permission, grantResult);

        if((requestCode == REQUEST_CODE_PERMISSION_GROUP_CHOOSE_PHOTO || requestCode == REQUEST_CODE_PERMISSION_GROUP_TAKE_PHOTO) && grantResult == PackageManager.PERMISSION_GRANTED) onClickChangePhoto(null);
    }

    /**
     * UI-thread wrapper for updateDisplay(LookupChatGroup), used by onCreate and after removing
     * the photo.
     */
    public synchronized void update(final LookupChatGroup lookupChatGroup) {

        runOnUiThread(new Runnable() {
            public void run() {
                updateDisplay(lookupChatGroup);
            }
        });
    }

    public synchronized void updateDisplay(LookupChatGroup lookupChatGroup) {

        String title = StringEscapeUtils.unescapeJava(lookupChatGroup.getPname());
        textViewGroupProfileTitle.setText(title);

        if(lookupChatGroup.getLongDefinition() != null) {
            // The long definition is treated as HTML body content and rendered as spans. A null
            // definition hides the view.
            Spanned spanned = Html.fromHtml("<html><head></head>" +
                    "<body>" +
                    lookupChatGroup.getLongDefinition() +
                    "</body>" +
                    "</html>");
            textViewLongDefinition.setText(spanned);
        } else {
            textViewLongDefinition.setVisibility(View.GONE);
        }

        String imageUrl;
        // Active groups use the photo path. Inactive ones prefer the icon path and fall back to
        // the photo path.
        if(lookupChatGroup.getActive()){
            imageUrl = lookupChatGroup.getFotografFilePath();
        } else {
            imageUrl = lookupChatGroup.getIconFilePath();
            if(imageUrl == null)
                imageUrl = lookupChatGroup.getFotografFilePath();
        }

        if(imageUrl != null && !imageUrl.trim().isEmpty()) {

            if (!tellMeStringUtils.isRegularUrl(imageUrl)) {

                imageUrl = alchemy.getFileHostRoot() + imageUrl ;
            }

            imageLoader.DisplayImage(imageUrl, imageViewGroupProfilePhoto, R.drawable.group_logo_2);

        } else {
            imageViewGroupProfilePhoto.setImageResource(R.drawable.group_logo_2);
        }

        isFeedGroup = lookupChatGroup.getActive();
        // Adding members is hidden for feeds and for non-admins.
        imageViewAddChateeToGroup.setVisibility( (isFeedGroup || !isAdmin) ? View.GONE : View.VISIBLE);
        buttonChangeGroupProfileTitle.setVisibility( isAdmin ? View.VISIBLE : View.GONE);
        // Extension details are shown as rows in the LinearLayout, so the ListView stays hidden.
        listViewExtensionGroupDetail.setVisibility(View.GONE);

        updateButtonGroup();
    }

    /**
     * Collapses the header photo as the page scrolls. Height = usable width - scrollY, clamped to
     * [0, width]. Title bar alpha = 255 - height*255/width. For width 1080 and scroll 270, the
     * height is 810 and the alpha is 255 - 191 = 64. Scrolling to 1080 or more gives height 0 and
     * an opaque bar.
     */
    @Override
    public void onScrollChanged() {

        int actualScrollY = scrollViewGroupProfile.getScrollY();
        View viewDrawerTitleBar = findViewById(R.id.viewDrawerTitleBar);
        View imageViewGroupProfilePhotoForScroll = findViewById(R.id.imageViewGroupProfilePhotoForScroll);



        int titleBarBackgroundColor = ContextCompat.getColor(this, R.color.color_chat_action_bar_bg);

        int titleBarRR = Color.red(titleBarBackgroundColor);
        int titleBarGG = Color.green(titleBarBackgroundColor);
        int titleBarBB = Color.blue(titleBarBackgroundColor);

        int screenUsableWidth = getUsableScreenWidth();

        ViewGroup.LayoutParams imageViewGroupProfilePhotoParams = imageViewGroupProfilePhotoForScroll.getLayoutParams();
        // The placeholder photo view is kept square at full width, so the content below it keeps
        // its position while the visible photo shrinks.
        imageViewGroupProfilePhotoParams.height = (int)screenUsableWidth;
        imageViewGroupProfilePhotoForScroll.setLayoutParams(imageViewGroupProfilePhotoForScroll.getLayoutParams());
        int imageViewGroupProfilePhotoHeight = (int)(screenUsableWidth - actualScrollY * 1.0f);
        imageViewGroupProfilePhotoHeight = (imageViewGroupProfilePhotoHeight < 0) ? 0 : imageViewGroupProfilePhotoHeight;
        imageViewGroupProfilePhotoHeight = (screenUsableWidth < imageViewGroupProfilePhotoHeight) ? screenUsableWidth : imageViewGroupProfilePhotoHeight;

        LinearLayout.LayoutParams imageViewGroupProfilePhotoLayoutParam = (LinearLayout.LayoutParams) imageViewGroupProfilePhoto.getLayoutParams();
        imageViewGroupProfilePhotoLayoutParam.height = (int)imageViewGroupProfilePhotoHeight;
        imageViewGroupProfilePhoto.setLayoutParams(imageViewGroupProfilePhotoLayoutParam);

        int titleBarTransparent = 255 - (int)(imageViewGroupProfilePhotoHeight * 255.0f/screenUsableWidth);
        viewDrawerTitleBar.setBackgroundColor(Color.argb(titleBarTransparent, titleBarRR, titleBarGG, titleBarBB));

    }

    /**
     * On API 17 and later the width comes from the default display metrics. Earlier versions use
     * the root view's laid-out width.
     */
    private int getUsableScreenWidth() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);
            return metrics.widthPixels;
        } else {
            return rootView.getRootView().getWidth();
        }
    }

    /**
     * Waits 250 ms off the UI thread, then animates the scroll over 500 ms to 2/5 of the usable
     * width, for example 432 px for 1080. shutdown lets the one queued task finish and then frees
     * the pool.
     */
    private void smoothScrollIfWeCan() {
        ExecutorService smoothScrollExecutor = Executors.newFixedThreadPool(5);
        smoothScrollExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(250);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            ValueAnimator anim = ValueAnimator.ofInt((int) (getUsableScreenWidth() * 2.0f / 5.0f));
                            anim.setDuration(500);
                            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    int position = (int) animation.getAnimatedValue();
                                    scrollViewGroupProfile.scrollTo(0, position);
                                }
                            });
                            anim.start();
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        smoothScrollExecutor.shutdown();

    }

    /**
     * Back returns resultCode, so the caller gets RESULT_OK only after this screen has sent
     * something.
     */
    public void onClickGroupProfileBack(View view) {
        setResult(resultCode);
        finish();
    }

    @Override
    public void onBackPressed() {
        onClickGroupProfileBack(null);
    }

    /**
     * Builds a fresh drawer handler and dialog on each tap before toggling it.
     */
    @Override
    public void onDrawerMenu(View view) {
        OverlayGroupProfileDrawerMenuHandler overlayGroupProfileDrawerMenuHandler = new OverlayGroupProfileDrawerMenuHandler(alchemy, this);
        view = prepareDrawer(overlayGroupProfileDrawerMenuHandler);
        if(overlayDrawerDialog.isShowing()) {
            overlayDrawerDialog.cancel();
        } else {
            overlayDrawerDialog.show();
        }
    }

    /**
     * Makes a transparent, undimmed drawer dialog anchored top-right. Its top sits 48/95 of the
     * title bar height below the bar's top. For example, a bar at y 60 with height 190 gives 60 +
     * 96 = 156. Nothing is built when the toggle view is absent.
     */
    public ImageView prepareDrawer(OverlayGroupProfileDrawerMenuHandler overlayGroupProfileDrawerMenuHandler) {
        setDrawerMenuHandler(overlayGroupProfileDrawerMenuHandler);
        ImageView imageViewDrawerToggle = (ImageView) findViewById(R.id.imageViewDrawerToggle);
        View viewDrawerTitleBar = findViewById(R.id.viewDrawerTitleBar);

        if(imageViewDrawerToggle != null) {
            overlayDrawerDialog = new Dialog(this, R.style.DrawerSlideAnim);
            overlayDrawerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = overlayDrawerDialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            overlayDrawerDialog.setContentView(R.layout.drawer_content_group_profile);

            int[] locOfViewOnScreen = new int[2];
            viewDrawerTitleBar.getLocationOnScreen(locOfViewOnScreen);
            int titleBarHeight = viewDrawerTitleBar.getLayoutParams().height;

            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            WindowManager.LayoutParams wlmp = window.getAttributes();
            wlmp.gravity = Gravity.TOP | Gravity.RIGHT;

            wlmp.x = 0;
            wlmp.y = locOfViewOnScreen[1] + titleBarHeight * 48 / 95;

            overlayDrawerDialog.setCancelable(true);
            overlayDrawerDialog.setCanceledOnTouchOutside(true);

            overlayGroupProfileDrawerMenuHandler.setupHandlers(overlayDrawerDialog);
        }

        return imageViewDrawerToggle;
    }

    public void setDrawerMenuHandler(OverlayGroupProfileDrawerMenuHandler overlayGroupProfileDrawerMenuHandler) {
        this.overlayGroupProfileDrawerMenuHandler = overlayGroupProfileDrawerMenuHandler;
    }

    /**
     * Unfollow from the drawer goes through the same leave-feed request as the button.
     */
    public void onClickUnfollowFeed() {

        onClickGroupProfileLeaveFeed(null);
    }

    public void onClickGroupProfileLeaveFeed(View view) {

        requestDoLeaveChatGroupRequestHandler();
    }

    /**
     * Finds your own relation row and opens the leave confirmation for it. If you have no row in
     * the list, nothing happens.
     */
    public void onClickGroupProfileLeaveChatGroup(View view) {

        String myId = alchemy.getChatee().getId();

        for (RelationChateeChatGroup i : listRelationChateeChatGroup) {

            if (i.getChateeId().equals(myId)) {

                selectedRelationChateeChatGroup = i;
                onChateeWantsToLeaveGroup(true);
                break;
            }
        }
    }

    public void onClickGroupProfileFollowFeed(View view) {

        requestDoAddChateeToChatGroupRequestHandler();
    }

    /**
     * Passes the chatee ids of the current members to the picker as listAddedChateeIds. The result
     * comes back in onActivityResult under the picker's request code.
     */
    public void onClickAddChateeToClosedGroup(View view) {

        List<String> listAddedChateeIds = new ArrayList<String>();

        for (RelationChateeChatGroup relationChateeChatGroup: listRelationChateeChatGroup) {

            listAddedChateeIds.add(relationChateeChatGroup.getChateeId());
        }

        Intent intent = new Intent(this, SelectMultipleChateeActivity.class).putStringArrayListExtra("listAddedChateeIds", (ArrayList)listAddedChateeIds);
        startActivityForResult(intent, SelectMultipleChateeActivity.REQUEST_CODE_SELECT_SINGLE_CHATEE_TO_GROUP);
    }

    /**
     * Name edits are limited to admins. The current display name is prefilled in the editor.
     */
    public void onClickChangeName(View view) {

        if (isAdmin) {

            Intent mainIntent = new Intent(this, EmojiTextInputActivity.class);
            mainIntent.putExtra("title", getString(R.string.groupProfile_title_label));
            mainIntent.putExtra("currentEmojiText", chatSession.getDisplayName());

            startActivityForResult(mainIntent, REQUEST_CODE_EMOJI_INPUT_NAME);
        }
    }
    public void onClickCancelChangeName(View view) {

    }

    /**
     * Announces the new name, taken from groupName as set in onActivityResult.
     */
    public void onClickApproveChangeName(View view) {

        onSendNotificationMessage("application/vnd.alchemy.group-name-change", groupName);
    }

    public void onClickChangeDefinition(View view) {

        Intent mainIntent = new Intent(this, EmojiTextInputActivity.class);
        mainIntent.putExtra("title", getString(R.string.groupProfile_definition_label));
        mainIntent.putExtra("currentEmojiText", chatSession.getDefinition());

        startActivityForResult(mainIntent, REQUEST_CODE_EMOJI_INPUT_DEFINITION);
    }
    public void onClickCancelChangeDefinition(View view) {

    }
    /**
     * Announces the definition stored in groupDefinition by onActivityResult.
     */
    public void onClickApproveChangeDefinition(View view) {

        onSendNotificationMessage("application/vnd.alchemy.group-definition-set-change", groupDefinition);
    }

    /**
     * Only admins get the photo menu. The remove item appears only when the session has a photo,
     * and the tapped index is handled by onClickGroupProfileImage.
     */
    public void onClickChangePhoto(View view) {

        if (isAdmin) {
            AlertDialog.Builder profilePhoto = new AlertDialog.Builder(this);
            if(chatSession.getImageUrl() != null)
            {
                CharSequence[] items = {"Galeriden Seç", "Fotoğraf Çek", "Fotoğrafı Kaldır"};
                profilePhoto.setItems(items, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int item) {

                        onClickGroupProfileImage(item);

                    }
                });
            }else {
                CharSequence[] items = {"Galeriden Seç", "Fotoğraf Çek"};
                profilePhoto.setItems(items, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int item) {

                        onClickGroupProfileImage(item);

                    }
                });
            }

            profilePhoto.create().show();
        }
    }

    private void onClickGroupProfileImage(int item) {
        switch( item ) {

            case 0:

                // When the permission check fails, updateScreenAfterPermission reopens the photo
                // menu after a grant with this same request code.
                if (isStoragePermissionGranted(REQUEST_CODE_PERMISSION_GROUP_CHOOSE_PHOTO)) {

                    // Before API 19 the generic content picker is used; from 19 on, the document
                    // picker with openable images.
                    if(Build.VERSION.SDK_INT < 19) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        startActivityForResult(intent, REQUEST_CODE_CHOOSE_FILE);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("image/*");

                        startActivityForResult(intent, REQUEST_CODE_CHOOSE_FILE);
                    }
                }

                break;

            case 1:

                if(isPermissionsGranted( new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},REQUEST_CODE_PERMISSION_GROUP_TAKE_PHOTO)) {

                    Intent intent = new Intent(this, VideoRecorderActivity.class);
                    intent.putExtra(VideoRecorderActivity.KEY_CAPTURE_MODE, VideoRecorderActivity.REQUEST_CODE_CAPTURE_MODE);
                    startActivityForResult(intent, VideoRecorderActivity.REQUEST_CODE_CAPTURE_MODE);
                }

                break;

            // Removing the photo clears the session URL locally and sends the old URL as the file
            // name, then redraws the header from the lookup group.
            case 2:
                String fileName = chatSession.getImageUrl();
                chatSession.setImageUrl(null);
                onSendNotificationMessage("application/vnd.alchemy.group-photo-remove", null, fileName, null,null);
                update(lookupChatGroup);
                break;

        }
    }


    public void onClickCancelChangePhoto(View view) {


    }

    /**
     * Sends the prepared photo message, with the group's icon path as the definition and no
     * message text.
     */
    public void onClickApproveChangePhoto(View view) {

        onSendMessage(chatSession, createdMessage, "application/vnd.alchemy.group-photo-set-change", null, lookupChatGroup.getIconFilePath());
    }

    private void onSendNotificationMessage(String mimeType, String messageText) {

        onSendNotificationMessage(mimeType, messageText, null, null, null);
    }

    private void onSendNotificationMessage(String mimeType, String messageText, String definition) {

        onSendNotificationMessage(mimeType, messageText, definition, null, null);
    }

    /**
     * Builds a notification message for the session. A message number is assigned only when none
     * is set. The active flag copies the group's active flag, or true with no group. The create
     * time is filled only if missing.
     */
    private void onSendNotificationMessage(String mimeType, String messageText, String definition, String fileName, String filePath) {

        RelationConversation relationConversation = new RelationConversation();
        relationConversation.setMessageText(messageText);
        relationConversation.setChatSession(chatSession);

        Message message = relationConversation.getMessage();
        if (message.getMessageNo() == null) {
            message.setMessageNo(alchemy.getMessageNo());
        }
        message.setSenderChatee(alchemy.getChatee());
        message.setFileMimeType(mimeType);
        message.setFileName(fileName);
        message.setFilePath(filePath);
        message.setDefinition(definition);

        relationConversation.setActive(lookupChatGroup != null ? lookupChatGroup.getActive().booleanValue() : true);
        if (relationConversation.getCreateTime() == null) {
            relationConversation.setCreateTime(new Timestamp(System.currentTimeMillis()));
        }

        onSendMessage(chatSession, relationConversation, mimeType, messageText, definition);
    }

    /**
     * The text, mime type and definition are set again here, so for a prebuilt message such as the
     * photo one, these arguments win. The sent conversation's create time becomes the session's
     * sort key.
     */
    private void onSendMessage(ChatSessionExtended chatSessionExtended, RelationConversation relationConversation, String mimeType, String messageText, String definition) {

        Message message = relationConversation.getMessage();
        message.setMessageText(messageText);
        message.setFileMimeType(mimeType);
        message.setDefinition(definition);

        RelationConversation sentConversation = alchemy.sendMessage(relationConversation);

        // Reflect the sent message as the session's last entry
        chatSessionExtended.setLastEntryChateeId(message.getSenderChateeId());
        chatSessionExtended.setLastEntryFileMimeType(message.getFileMimeType());
        chatSessionExtended.setSortKey(sentConversation.getCreateTime());
        chatSessionExtended.setLastEntry(alchemy.getCacheMessageText(sentConversation));
        chatSessionExtended.setTypeLastEntrySign(TypeNotificationStatus.None);
        chatSessionExtended.setMessageTypeIndex(alchemy.getMessageType(chatSessionExtended.getLastEntryFileMimeType()).ordinal());
        chatSessionExtended.setLastEntryMessageId(sentConversation.getAutoIncrementId());
        alchemy.getTellMeChatSessionData().updateChatSession(chatSessionExtended);

        resultCode = RESULT_OK;
    }


    /**
     * Loads the group's members in the background. For a group the application lists as updated,
     * the stored members are reconciled against the session's last member-update time, with epoch
     * 0 when none is set. Otherwise the full list is requested for the session. Either way,
     * success reloads the rows from the local store.
     */
    public class DoGetListRelationChateeChatGroupRequestHandler extends BaseRequestAsyncTask<Void, List<RelationChateeChatGroup>> {

        private final String TAG = DoGetListRelationChateeChatGroupRequestHandler.class.getSimpleName();
        private AlchemyApplication alchemy;

        protected DoGetListRelationChateeChatGroupRequestHandler(AlchemyBaseActivity activity) {
            super(activity, null);

            alchemy = (AlchemyApplication) activity.getApplication();
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // The spinner replaces the member count until reset restores it.
            progressBarGroupMembersLoading.setVisibility(View.VISIBLE);
            textViewChateeAmount.setVisibility(View.INVISIBLE);
        }

        @Override
        protected List<RelationChateeChatGroup> onBackgroundProcessCall(Void... params) throws Exception {

            if (alchemy.getListUpdatedChatGroups().contains(chatSession.getId())) {

                Timestamp groupMemberUpdateTime = chatSession.getGroupMemberUpdateTime();
                Timestamp timestampTmp = (groupMemberUpdateTime == null) ? new Timestamp(0L) : groupMemberUpdateTime;
                List<RelationChateeChatGroup> listGrMemberUp = alchemy.getTellMeRelationChateeChatGroupData().getListRelationChateeChatGroup(lookupChatGroup.getId());
                return alchemy.updateGroupMembersAndChatSessionAndGetOrderedList(listGrMemberUp, chatSession, String.valueOf(timestampTmp));

            } else {

                return alchemy.requestListRelationChateeChatGroup(chatSession);
            }
        }


        @Override
        protected void onSuccess(List<RelationChateeChatGroup> listGrMember) {

            if (listGrMember != null) {

                updateGroupMembersList(listGrMember);
            }
        }

        @Override
        protected void onException(Exception e, Void... params) {
            alchemy.handleGeneralExceptions(activity, e);
        }

        @Override
        protected void reset() {
            textViewChateeAmount.setVisibility(View.VISIBLE);
            progressBarGroupMembersLoading.setVisibility(View.GONE);
            // The guard is cleared here, on success and on failure alike, so the next request can
            // start. The auto-scroll runs after the members are drawn.
            doGetListRelationChateeChatGroupRequestHandler = null;
            smoothScrollIfWeCan();
        }

        /**
         * Gson target for a typed response whose result is the member list.
         */
        public class JSONResponse extends JSONResponseAbstract<List<RelationChateeChatGroup>> {

            private List<RelationChateeChatGroup> result;

            public JSONResponse() {
            }

            @Override
            public List<RelationChateeChatGroup> getResult() {
                return result;
            }

            @Override
            public void setResult(List<RelationChateeChatGroup> result) {
                this.result = result;
            }
        }
    }


    /**
     * Unfollows a feed by posting to leave-feed with the group id and the session cookie. Up to 3
     * attempts are made: an empty body retries at once, invalid JSON triggers a silent login and a
     * retry, and a body starting with "Fail" throws out of the task. A response of any other type,
     * or a malformed URL, returns null.
     */
    private class DoLeaveChatGroupRequestHandler extends BaseNetworkNeedingRequestAsyncTask<LookupChatGroup, ChatSession> {

        private ProgressDialog progressDialog;

        private DoLeaveChatGroupRequestHandler(AlchemyBaseActivity activity, Integer progressDialogId, int requestTimeoutIntervalInSeconds) {
            super(activity, progressDialogId);

            progressDialog = activity.getProgressDialog();
            setTimeoutPeriod(requestTimeoutIntervalInSeconds);
        }

        private class JSONResponseChatSession extends JSONResponseAbstract<ChatSession> {

            private ChatSession result;

            public JSONResponseChatSession() {
            }

            @Override
            public ChatSession getResult() {
                return result;
            }

            @Override
            public void setResult(ChatSession result) {
                this.result = result;
            }
        }

        @Override
        protected ChatSession onNetworkNeedingBackgroundProcessCall(LookupChatGroup... params) throws Exception {
            LookupChatGroup lookupChatGroupTmp = params[0];

            if (lookupChatGroupTmp == null) {
                throw new RuntimeException("LookupChatGroup can NOT be Null!");
            }

            String groupID = lookupChatGroupTmp.getId();

            String jsonData;
            URL url;
            for( int i = 0; i <3; i++ ) {
                jsonData = null;
                try {
                    url = new URL(alchemy.getHostAddress()+"/m2m/stdsvc/etkinlik/leave-feed.jsp?groupId="+groupID);

                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();

                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Cookie", alchemy.getCookie());

                    InputStream is;
                    is = conn.getInputStream();
                    jsonData = new StreamUtils().convertStreamToString(is);
                    Log.d("ContentValues", "leave-feed.jsonData = " + jsonData);
                    conn.disconnect();
                    if(jsonData.startsWith("Fail"))
                        throw new RemoteSystemFailureException("Incorrect Chat Request");
                    if(!jsonData.trim().isEmpty()) {
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        new GsonGeneralDeserializer(gsonBuilder);
                        Gson gson = gsonBuilder.create();
                        JSONResponseChatSession jsonResp = gson.fromJson(jsonData, JSONResponseChatSession.class);
                        // The response's type field must name ChatSession for its result to be
                        // used. Any other type ends the attempts with null.
                        if(ChatSession.class.getSimpleName().equals(jsonResp.getType())) {
                            Log.d("ContentValues", "chatSession Retrieved = " + jsonResp.getResult());
                            return jsonResp.getResult();
                        }
                    } else {
                        continue;
                    }
                    return null;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return null;
                } catch (JsonSyntaxException jse) {
                    jse.printStackTrace();
                    Log.d("ContentValues", "JSON Data: '" + jsonData + "'");
                    alchemy.doSilentLogin();
                }
            }

            return null;
        }

        /**
         * A null result leaves the screen untouched. Otherwise the returned session is converted,
         * moved to the top of the application's session map, marked inactive and stored. The
         * buttons switch back to the follow state, and a toast confirms.
         */
        @Override
        protected void onSuccess(ChatSession chatSessionReceived) {
            if (chatSessionReceived == null) {
                return;
            }
            ChatSessionExtended chatSessionTmp =  alchemy.getTellMeChatSessionData().chatSessionConverter(chatSessionReceived);
            alchemy.getMapChatSession().remove(chatSessionTmp.getId());
            alchemy.getMapChatSession().putTop(chatSessionTmp);
            chatSessionTmp.setActive(false);
            chatSession = chatSessionTmp;
            alchemy.getTellMeChatSessionData().updateChatSession(chatSessionTmp);

            updateButtonGroup();

            Toast toast = alchemy.getToastBody(GroupProfileActivity.this, Toast.LENGTH_SHORT);
            toast.setText(getString(R.string.groupProfile_feedGroup_unfollowed_info));
            toast.show();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            progressDialog.setMessage(getString(R.string.general_please_wait));
            if (!progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected void onException(Exception e, LookupChatGroup... params) {
            alchemy.handleGeneralExceptions(activity, e);
        }

        /**
         * Clears the single-flight guard and closes the shared progress dialog whether the request
         * succeeded or failed.
         */
        @Override
        protected void reset() {
            doLeaveChatGroupRequestHandler = null;
            progressDialog.dismiss();
        }

    }


    /**
     * Follows a feed. It posts to follow-feed with the same retry and response rules as the leave
     * request.
     */
    private class DoFollowFeedRequestHandler extends BaseNetworkNeedingRequestAsyncTask<LookupChatGroup, ChatSession> {

        private ProgressDialog progressDialog;

        protected DoFollowFeedRequestHandler(AlchemyBaseActivity activity, int requestTimeoutIntervalInSeconds) {
            super(activity, null);

            progressDialog = activity.getProgressDialog();
            setTimeoutPeriod(requestTimeoutIntervalInSeconds);
        }

        private class JSONResponseChatSession extends JSONResponseAbstract<ChatSession> {

            private ChatSession result;

            public JSONResponseChatSession() {
            }

            @Override
            public ChatSession getResult() {
                return result;
            }

            @Override
            public void setResult(ChatSession result) {
                this.result = result;
            }
        }

        @Override
        protected ChatSession onNetworkNeedingBackgroundProcessCall(LookupChatGroup... params) throws Exception {

            LookupChatGroup lookupChatGroupTmp = params[0];
            String groupID = lookupChatGroupTmp.getId();

            String jsonData;
            URL url;
            for( int i = 0; i <3; i++ ) {
                jsonData = null;
                try {
                    url = new URL(alchemy.getHostAddress()+"/m2m/stdsvc/etkinlik/follow-feed.jsp?groupId="+groupID);

                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();

                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Cookie", alchemy.getCookie());

                    InputStream is;
                    is = conn.getInputStream();
                    jsonData = new StreamUtils().convertStreamToString(is);
                    Log.d("ContentValues", "follow-feed.jsonData = " + jsonData);
                    conn.disconnect();
                    if(jsonData.startsWith("Fail"))
                        throw new RemoteSystemFailureException("Incorrect Chat Request");
                    if(!jsonData.trim().isEmpty()) {
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        new GsonGeneralDeserializer(gsonBuilder);
                        Gson gson = gsonBuilder.create();
                        JSONResponseChatSession jsonResp = gson.fromJson(jsonData, JSONResponseChatSession.class);
                        if(ChatSession.class.getSimpleName().equals(jsonResp.getType())) {
                            Log.d("ContentValues", "chatSession Retrieved = " + jsonResp.getResult());
                            return jsonResp.getResult();
                        }
                    } else {
                        continue;
                    }
                    return null;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return null;
                } catch (JsonSyntaxException jse) {
                    jse.printStackTrace();
                    Log.d("ContentValues", "JSON Data: '" + jsonData + "'");
                    alchemy.doSilentLogin();
                }
            }

            return null;
        }

        /**
         * Stores the returned session as the application's current and active one. The screen then
         * closes with the feed result, so the caller can open the feed conversation.
         */
        @Override
        protected void onSuccess(ChatSession chatSessionReceived) {
            if (chatSessionReceived == null) {
                return;
            }
            ChatSessionExtended chatSessionTmp =  alchemy.getTellMeChatSessionData().chatSessionConverter(chatSessionReceived);
            alchemy.setChatSession(chatSessionTmp);
            chatSession = chatSessionTmp;
            alchemy.getTellMeChatSessionData().updateChatSession(chatSessionTmp);

            Toast toast = alchemy.getToastBody(GroupProfileActivity.this, Toast.LENGTH_SHORT);
            toast.setText(getString(R.string.groupProfile_feedGroup_followed_info));
            toast.show();
            updateButtonGroup();
            startChatWithFeedGroup();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            progressDialog.setMessage(getString(R.string.general_please_wait));
            if (!progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected void onException(Exception e, LookupChatGroup... params) {
            alchemy.handleGeneralExceptions(activity, e);
        }

        @Override
        protected void reset() {
            doFollowFeedRequestHandler = null;
            progressDialog.dismiss();
        }
    }


    /**
     * Fetches the latest group definition. Up to 3 attempts are made, with the stream and
     * connection closed in finally on each one. An empty body retries, invalid JSON triggers a
     * silent login and a retry, and only a response typed "LookupChatGroup" is returned.
     */
    private class DoGetLookupChatGroupRequestHandler extends BaseRequestAsyncTask<Void, LookupChatGroup> {

        protected DoGetLookupChatGroupRequestHandler(AlchemyBaseActivity activity) {
            super(activity, null);
        }

        private class JSONResponseChatGroup extends JSONResponseAbstract<LookupChatGroup> {

            private LookupChatGroup result;

            public JSONResponseChatGroup() {}

            @Override
            public LookupChatGroup getResult() {
                return result;
            }

            @Override
            public void setResult(LookupChatGroup result) {
                this.result = result;
            }
        }

        @Override
        protected LookupChatGroup onBackgroundProcessCall(Void... params) throws Exception {

            for( int i = 0; i <3; i++ ) {

                String groupID = lookupChatGroup.getId();
                URL url;
                String jsonData = null;
                HttpURLConnection conn = null;
                InputStream is = null;
                try {

                    url = new URL(alchemy.getHostAddress()+"/m2m/stdsvc/etkinlik/get-lookup-chat-group.jsp?groupId="+groupID);

                    conn = (HttpURLConnection)url.openConnection();

                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Cookie", alchemy.getCookie());

                    is = conn.getInputStream();
                    jsonData = new StreamUtils().convertStreamToString(is);
                    Log.d("ContentValues", "jsonData = " + jsonData);
                    if(jsonData.startsWith("Fail"))
                        throw new RemoteSystemFailureException("Incorrect LookupChatGroup Request");
                    if(jsonData.trim().isEmpty()) {
                        continue;
                    }

                    GsonBuilder gsonBuilder = new GsonBuilder();
                    new GsonGeneralDeserializer(gsonBuilder);
                    Gson gson = gsonBuilder.create();
                    JSONResponseChatGroup jsonResp = gson.fromJson(jsonData, JSONResponseChatGroup.class);
                    if("LookupChatGroup".equals(jsonResp.getType())) {
                        Log.d("ContentValues", "LookupChatGroup Retrieved = " + jsonResp.getResult());
                        return jsonResp.getResult();
                    }
                } catch (JsonSyntaxException jse) {
                    jse.printStackTrace();
                    Log.d("ContentValues", "JSON Data: '" + jsonData + "'");
                    alchemy.doSilentLogin();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }

            return null;

        }

        /**
         * Writes the fresh group into the stored session for that group id, then redraws.
         * updateDisplay resets isFeedGroup first, so the branch below uses the fetched group's
         * flag: closed groups load members, and feeds load extension details.
         */
        @Override
        protected void onSuccess(LookupChatGroup lookupChatGroup) {
            if (lookupChatGroup == null) {
                return;
            }
            ChatSessionExtended updatedChatSession = alchemy.getTellMeChatSessionData().getChatSessionWithGroupId(lookupChatGroup.getId());
            if (updatedChatSession != null) {
                updatedChatSession.setLookupChatGroup(lookupChatGroup);
                alchemy.getTellMeChatSessionData().updateChatSession(updatedChatSession);
            }

            updateDisplay(lookupChatGroup);
            if (!isFeedGroup) {

                requestGetListRelationChateeChatGroup();
            } else {

                requestDoGetListExtensionGroupDetailRequestHandler();
            }
        }

        @Override
        protected void onException(Exception e, Void... params) {
            alchemy.handleGeneralExceptions(activity, e);
        }

        @Override
        protected void reset() {
            doGetLookupChatGroupRequestHandler = null;
        }
    }


    /**
     * Appends the fetched details to the adapter's list and draws them as button rows. An empty or
     * null result hides the button area. The ListView is always hidden in favour of the rows.
     */
    private class DoGetListExtensionGroupDetailInnerRequestHandler extends DoGetListExtensionGroupDetailRequestHandler {

        public DoGetListExtensionGroupDetailInnerRequestHandler(AlchemyBaseActivity activity) {

            super(activity, null);
        }

        @Override
        protected void onSuccess(List<ExtensionGroupDetail> extensionGroupDetails) {

            int visibility = View.GONE;

            if (extensionGroupDetails != null && extensionGroupDetails.size() > 0) {

                visibility = View.VISIBLE;
                listExtensionGroupDetail.addAll(extensionGroupDetails);

                updateGUIGroupButtonsList();
            }

            listViewExtensionGroupDetail.setVisibility(View.GONE);
            linearLayoutGroupProfileExtensionButtonsList.setVisibility(visibility);
        }

        @Override
        protected void reset() {

            // Clears the guard, so a later call to
            // requestDoGetListExtensionGroupDetailRequestHandler can fetch again.
            doGetListExtensionGroupDetailRequestHandler = null;
        }
    }
}
