package tr.com.elrelix.etkinlik;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.dal.chatsession.ChatSessionExtended;
import tr.com.elrelix.etkinlik.adapter.AdapterExtensionGroupDetail;
import tr.com.elrelix.etkinlik.adapter.TestRelationConversationAdapter;
import tr.com.elrelix.etkinlik.helper.TypeNotificationStatus;
import tr.com.elrelix.etkinlik.model.Chatee;
import tr.com.elrelix.etkinlik.model.ExtensionGroupDetail;
import tr.com.elrelix.etkinlik.model.LookupChatGroup;
import tr.com.elrelix.etkinlik.model.RelationConversation;
import tr.com.elrelix.tools.TellMeStringUtils;
import tr.com.elrelix.tools.drawer.AttachmentDrawerMenuHandler;
import tr.com.elrelix.tools.drawer.AudioPlayerHandler;
import tr.com.elrelix.tools.drawer.OverlayChateeRelationConversationDrawerMenuHandler;
import tr.com.elrelix.tools.drawer.OverlayRelationConversationDrawerMenuHandler;
import tr.com.elrelix.tools.drawer.RecAudioDialogHandler;
import tr.com.elrelix.tools.image.ImageLoader;
import tr.com.elrelix.tools.image.ImageLoaderChatee;
import tr.com.zalviro.R;

public class RelationConversationActivity extends AlchemyBaseActivity {

    private TestRelationConversationAdapter adapterRelationConversation;

    private AdapterExtensionGroupDetail adapterExtensionGroupDetailMenu1;
    private AdapterExtensionGroupDetail adapterExtensionGroupDetailMenu2;
    private AdapterExtensionGroupDetail adapterExtensionGroupDetailOther;

    private LookupChatGroup currLookupChatGroup;
    private ChatSessionExtended currChatSession;
    private Chatee otherChatee;

    private ImageView imageViewConversationProfileImage;
    private TextView textViewConversationTitle;

    private boolean isSelectionMode;

    private ImageView emojiButton;

    private WebView webView;
    private FrameLayout frameLayoutWebView;
    private ProgressBar progressBar;

    private ImageLoader imageLoader;
    private ImageLoaderChatee imageLoaderChatee;

    TellMeStringUtils tellMeStringUtils;

    private AttachmentDrawerMenuHandler attachmentDrawerMenuHandler;
    private Dialog overlayDrawerDialog;
    private OverlayRelationConversationDrawerMenuHandler relationConversationDrawerMenuHandler;
    private Dialog overlayChateeDrawerDialog;
    private OverlayChateeRelationConversationDrawerMenuHandler relationChateeConversationDrawerMenuHandler;
    private RecAudioDialogHandler recAudioDialogHandler;
    private AudioPlayerHandler audioPlayerHandler;

    protected void readyUpEmojiKeyboard(final EditText emojiconEditText) {

        final View rootView = this.findViewById(R.id.rootViewConversation);
        emojiButton = (ImageView)findViewById(R.id.emoji_btn);

        final EmojiconsPopup popup = new EmojiconsPopup(rootView, this);

        popup.setSizeForSoftKeyboard();

        //If the emoji popup is dismissed, change emojiButton to smiley icon
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                changeEmojiKeyboardIcon(emojiButton, R.drawable.smiley);
            }
        });

        //If the text keyboard closes, also dismiss the emoji popup
        popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {

            @Override
            public void onKeyboardOpen(int keyBoardHeight) {

            }

            // The popup occupies the keyboard's area, so it cannot stay up once the keyboard is
            // gone.
            @Override
            public void onKeyboardClose() {
                if(popup.isShowing())
                    popup.dismiss();
            }
        });

        //On emoji clicked, add it to edittext
        popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

            @Override
            public void onEmojiconClicked(Emojicon emojicon) {
                if (emojiconEditText == null || emojicon == null) {
                    return;
                }

                int start = emojiconEditText.getSelectionStart();
                int end = emojiconEditText.getSelectionEnd();
                // A negative selection start means the field has no cursor, so the emoji goes at
                // the end.
                if (start < 0) {
                    emojiconEditText.append(emojicon.getEmoji());
                } else {
                    emojiconEditText.getText().replace(Math.min(start, end),
                            Math.max(start, end), emojicon.getEmoji(), 0,
                            emojicon.getEmoji().length());
                }
            }
        });

        //On backspace clicked, emulate the KEYCODE_DEL key event
        popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

            @Override
            public void onEmojiconBackspaceClicked(View v) {
                // A synthetic DEL key makes the field delete exactly as the soft keyboard's
                // backspace would, including surrogate pairs and selections.
                KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                        KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                emojiconEditText.dispatchKeyEvent(event);
            }
        });

        // To toggle between text keyboard and emoji keyboard (Popup)
        emojiButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //If popup is not showing => emoji keyboard is not visible, we need to show it
                if(!popup.isShowing()){

                    //If keyboard is visible, simply show the emoji popup
                    if(popup.isKeyBoardOpen()){
                        popup.showAtBottom();
                        // While the emoji popup is up, the button shows the keyboard icon. The
                        // dismiss listener puts the smiley back.
                        changeEmojiKeyboardIcon(emojiButton, R.drawable.ic_action_keyboard);
                    }

                    //else, open the text keyboard first and immediately after that show the emoji popup
                    else{
                        emojiconEditText.setFocusableInTouchMode(true);
                        emojiconEditText.requestFocus();
                        popup.showAtBottomPending();
                        final InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(emojiconEditText, InputMethodManager.SHOW_IMPLICIT);
                        changeEmojiKeyboardIcon(emojiButton, R.drawable.ic_action_keyboard);
                    }
                }

                //If popup is showing, simply dismiss it to show the underlying text keyboard
                else{
                    popup.dismiss();
                }
            }
        });
    }

    private void changeEmojiKeyboardIcon(ImageView iconToBeChanged, int drawableResourceId){
        iconToBeChanged.setImageResource(drawableResourceId);
    }

    public ImageView prepareDrawer(OverlayRelationConversationDrawerMenuHandler relationConversationDrawerMenuHandler) {

        setDrawerMenuHandler(relationConversationDrawerMenuHandler);
        ImageView focusImageView = (ImageView) findViewById(R.id.imageViewDrawerToggle);
        View viewDrawerTitleBar = findViewById(R.id.viewDrawerTitleBar);

        // The dialog is built only when the toggle exists, and the method returns null otherwise.
        // In that case the title bar view must also exist.
        if (focusImageView != null) {

            overlayDrawerDialog = new Dialog(this, R.style.DrawerSlideAnim);
            overlayDrawerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = overlayDrawerDialog.getWindow();
            // Transparent background and no dimming, so only the drawer content shows over the
            // conversation.
            window.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            overlayDrawerDialog.setContentView(R.layout.drawer_content_relation_conversation_group);

            int[] location = new int[2];
            viewDrawerTitleBar.getLocationOnScreen(location);
            // The title bar must have a fixed height in its layout params. MATCH_PARENT or
            // WRAP_CONTENT are negative constants and would push the drawer upward.
            int height = viewDrawerTitleBar.getLayoutParams().height;
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

            WindowManager.LayoutParams wlp = window.getAttributes();
            // The drawer is pinned to the top-right corner, just below the title bar. A 56px bar
            // gives y = 56.
            wlp.gravity = Gravity.RIGHT | Gravity.TOP;
            wlp.x = 0;
            wlp.y = height;

            overlayDrawerDialog.setCancelable(true);
            overlayDrawerDialog.setCanceledOnTouchOutside(true);

            relationConversationDrawerMenuHandler.setupHandlers(overlayDrawerDialog);

        }

        return focusImageView;

    }

    public ImageView prepareDrawerChatee(OverlayChateeRelationConversationDrawerMenuHandler relationChateeConversationDrawerMenuHandler) {

        setDrawerMenuHandler(relationChateeConversationDrawerMenuHandler);
        ImageView focusImageView = (ImageView) findViewById(R.id.imageViewDrawerToggle);
        View viewDrawerTitleBar = findViewById(R.id.viewDrawerTitleBar);

        if (focusImageView != null) {

            overlayChateeDrawerDialog = new Dialog(this, R.style.DrawerSlideAnim);
            overlayChateeDrawerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = overlayChateeDrawerDialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            overlayChateeDrawerDialog.setContentView(R.layout.drawer_content_relation_conversation_chatee);

            int height = viewDrawerTitleBar.getLayoutParams().height;
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.RIGHT | Gravity.TOP;
            wlp.x = 0;
            // One pixel lower than the group drawer, so it sits fully below the bar. A 56px bar
            // gives y = 57.
            wlp.y = height + 1;

            overlayChateeDrawerDialog.setCancelable(true);
            overlayChateeDrawerDialog.setCanceledOnTouchOutside(true);

            relationChateeConversationDrawerMenuHandler.setupHandlers(overlayChateeDrawerDialog);

        }

        return focusImageView;

    }

    public void onClickRelationConversationBack(View view) {

        // The unfinished message is saved first, whichever branch runs below.
        keepIncompleteMessageStatus();

        // Back unwinds one layer at a time: selection mode first, then an open web page, and only
        // then leaves the screen.
        if (isSelectionMode) {
            alchemy.clearListSelectedRelationConversation();
            isSelectionMode = false;
            updateDisplayMessageSelectionMode();
        } else if (frameLayoutWebView != null && frameLayoutWebView.getVisibility() == View.VISIBLE) {
            frameLayoutWebView.setVisibility(View.INVISIBLE);
        } else {
            // Leaving replaces the shared session with a fresh one whose key is the current
            // Timestamp string, in "yyyy-mm-dd hh:mm:ss.fffffffff" form.
            ChatSessionExtended chatSession = new ChatSessionExtended(new Timestamp(System.currentTimeMillis()).toString());
            alchemy.setChatSession(chatSession);
            alchemy.clearListSelectedRelationConversation();
            finish();
        }

    }

    public void onClickRemoveFile(View view) {
        System.out.println();
    }

    public void onClickRelationConversationPlayVideo(View view) {
        System.out.println();
    }

    public void onClickConversationFeedMenu1(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The clicked view must be a Button, because its label becomes the dialog title.
        builder.setTitle(((Button) view).getText());
        builder.setAdapter(adapterExtensionGroupDetailMenu1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row's index in the same adapter that fills the dialog.
                onFeedMenuItemClick((ExtensionGroupDetail) adapterExtensionGroupDetailMenu1.getItem(which));
            }
        });

        AlertDialog alertMenu = builder.create();
        alertMenu.show();

    }

    public void onClickConversationFeedMenu2(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(((Button) view).getText());
        builder.setAdapter(adapterExtensionGroupDetailMenu2, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onFeedMenuItemClick((ExtensionGroupDetail) adapterExtensionGroupDetailMenu2.getItem(which));
            }
        });

        AlertDialog alertMenu = builder.create();
        alertMenu.show();

    }

    public void onClickConversationFeedOther(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(((Button) view).getText());
        builder.setAdapter(adapterExtensionGroupDetailOther, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onFeedMenuItemClick((ExtensionGroupDetail) adapterExtensionGroupDetailOther.getItem(which));
            }
        });

        AlertDialog alertMenu = builder.create();
        alertMenu.show();

    }

    private void onFeedMenuItemClick(ExtensionGroupDetail extensionGroupDetail) {

        String extensionGroupDetailMimeType = extensionGroupDetail.getMimeType();
        String extensionGroupDetailUrl = extensionGroupDetail.getUrl();

        // getIsMemberOnly is a Boolean and may be null, so it is checked before unboxing.
        // Member-only items always open as web pages, whatever their MIME type, and only while the
        // session is active.
        if (extensionGroupDetail.getIsMemberOnly() != null && extensionGroupDetail.getIsMemberOnly() ) {

            if (currChatSession.getActive()) {
                try {
                    openWebPage(extensionGroupDetail, extensionGroupDetailUrl);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.feed_error_malformed_url, Toast.LENGTH_SHORT).show();
                }
            } else {
                showFollowFeedMessageDialog();
            }

        } else {

            // The MIME type must be non-null for items that are not member-only. A type matching
            // none of the branches below does nothing.
            if (extensionGroupDetailMimeType.equals("application/vnd.alchemy.link.tel")) {
                callPhoneNumber(extensionGroupDetailUrl);
            } else if (extensionGroupDetailMimeType.equals("application/vnd.alchemy.link.mailto")) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + extensionGroupDetailUrl));
                startActivity(emailIntent);
            } else if (extensionGroupDetailMimeType.equals("application/vnd.alchemy.link.whatsapp")) {

                try {

                    String username = extensionGroupDetailUrl;
                    Intent sendIntent = new Intent(Intent.ACTION_MAIN);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "");
                    // The stored value is used as-is as the user part of the chat id, with the
                    // service domain appended.
                    sendIntent.putExtra("jid", username + "@s.whatsapp.net");
                    sendIntent.setType("text/plain");
                    sendIntent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Conversation"));
                    sendIntent.setPackage("com.whatsapp");
                    startActivity(sendIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Error\n" + e.toString(), Toast.LENGTH_SHORT).show();
                }

            } else if (extensionGroupDetailMimeType.equals("application/vnd.alchemy.link.web")) {
                try {
                    openWebPage(extensionGroupDetail, extensionGroupDetailUrl);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.feed_error_malformed_url, Toast.LENGTH_SHORT).show();
                }
            } else if (extensionGroupDetailMimeType.equals("application/vnd.alchemy.link.android")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(extensionGroupDetailUrl)));
            } else if (extensionGroupDetailMimeType.equals("application/vnd.alchemy.link.ios")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(extensionGroupDetailUrl)));
            } else if (extensionGroupDetailMimeType.equals("application/vnd.alchemy.link.map")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(extensionGroupDetailUrl)));
            } else if (extensionGroupDetailMimeType.equals("application/vnd.alchemy.link.fax")) {
                // Fax entries go through the same dialing path as phone numbers.
                callPhoneNumber(extensionGroupDetailUrl);
            } else if (extensionGroupDetailMimeType.equals("application/vnd.alchemy.link.windowsphone")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(extensionGroupDetailUrl)));
            } else if (extensionGroupDetailMimeType.equals("application/vnd.alchemy.link.skype")) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("skype:" + extensionGroupDetailUrl));
                startActivity(intent);

            }

        }

    }

    private void openWebPage(ExtensionGroupDetail extensionGroupDetail, String extensionGroupDetailUrl) throws MalformedURLException {

        // Parsing comes first, so a malformed URL throws before any view changes or activity
        // starts. Both callers catch the exception and show the malformed-URL toast.
        URL url = new URL(extensionGroupDetailUrl);
        boolean urlHasParametersAlreadyAppended = false;
        // The current millisecond count is appended as an extra parameter, so each load of the
        // same page gets a different URL. For example, the dynamic name followed by
        // "=1712345678901".
        String dynamicParamString = TellMeStringUtils.getDynamicParamName() + "=" + System.currentTimeMillis();

        if (url.getQuery() != null && !url.getQuery().isEmpty()) {
            urlHasParametersAlreadyAppended = true;
        } else {
            urlHasParametersAlreadyAppended = false;
        }

        // Own pages are shown in the embedded web view with the user's phone number appended
        if ("portal.example".equals(url.getHost())) {

            String urlToUse = null;

            if (urlHasParametersAlreadyAppended) {
                urlToUse = extensionGroupDetailUrl + "&phoneNumber=" + alchemy.getChatee().getCachePhoneNumber() + "&" + dynamicParamString;
            } else {
                urlToUse = extensionGroupDetailUrl + "?phoneNumber=" + alchemy.getChatee().getCachePhoneNumber() + "&" + dynamicParamString;
            }

            // The web view container is looked up here, so frameLayoutWebView stays null until the
            // first in-app page. The back handler checks for that null.
            frameLayoutWebView = (FrameLayout) findViewById(R.id.frameLayoutWebView);
            webView = (WebView) frameLayoutWebView.findViewById(R.id.webView);
            progressBar = (ProgressBar) frameLayoutWebView.findViewById(R.id.progressBar);
            frameLayoutWebView.setVisibility(View.VISIBLE);

            String messageZoom = getResources().getString(R.string.feedMenuLoadingContent);
            readyUpFeedOperationWebView(webView, progressBar);
            loadWebViewUrlLoader(urlToUse, messageZoom);

        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(extensionGroupDetailUrl)));
        }

    }

    public void onClickConversationShowSendMessage(View view) {
        if (currChatSession.getActive()) {
            showToolMessage();
        } else {
            showFollowFeedMessageDialog();
        }
    }

    public void onClickConversationShowFeedMenu(View view) {
        showToolFeedMenu();
    }

    public void setDrawerMenuHandler(AttachmentDrawerMenuHandler attachmentDrawerMenuHandler) {
        this.attachmentDrawerMenuHandler = attachmentDrawerMenuHandler;
    }

    public void setDrawerMenuHandler(RecAudioDialogHandler recHandler) {
        this.recAudioDialogHandler = recHandler;
    }

    public void setDrawerMenuHandler(AudioPlayerHandler audioPlayerHandler) {
        this.audioPlayerHandler = audioPlayerHandler;
    }

    public void setDrawerMenuHandler(OverlayRelationConversationDrawerMenuHandler relationConversationDrawerMenuHandler) {
        this.relationConversationDrawerMenuHandler = relationConversationDrawerMenuHandler;
    }

    public void setDrawerMenuHandler(OverlayChateeRelationConversationDrawerMenuHandler relationChateeConversationDrawerMenuHandler) {
        this.relationChateeConversationDrawerMenuHandler = relationChateeConversationDrawerMenuHandler;
    }

    public void updateMessageStatusDisplay(final Integer id, final TypeNotificationStatus typeStatus) {
        // Callers may be on any thread, and the adapter is only touched on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                try {

                    // IllegalStateException from the lookup or adapter is printed and the update
                    // is skipped.
                    int skipPosition = adapterRelationConversation.getPositionWithId(id);
                    RelationConversation relationConversation = adapterRelationConversation.getItem(skipPosition);

                    if (relationConversation != null) {
                        relationConversation.setTypeNotificationStatus(typeStatus);
                        adapterRelationConversation.notifyDataSetChanged();
                    }

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void updateMessageForDeletion(final RelationConversation relationConversation) {
        runOnUiThread(new Runnable() {
            public void run() {

                int findMessageIndexPosition = adapterRelationConversation.getPositionWithId(relationConversation.getAutoIncrementId());
                // -1 means the message is not in the list. The count check skips positions that no
                // longer exist.
                if (findMessageIndexPosition != -1) {
                    if (findMessageIndexPosition < adapterRelationConversation.getCount()) {
                        RelationConversation relationConversationForDelete = adapterRelationConversation.getItem(findMessageIndexPosition);
                        if (relationConversationForDelete != null) {
                            relationConversationForDelete.setIsDeleted(relationConversation.getIsDeleted());
                            relationConversationForDelete.setTombstone(relationConversation.getTombstone());
                            adapterRelationConversation.notifyDataSetChanged();
                        }

                    }
                }

            }
        });
    }

    public void update(final RelationConversation relationConversation, final boolean isNewMessage) {
        runOnUiThread(new Runnable() {
            public void run() {
                updateDisplay(relationConversation, isNewMessage);
            }
        });
    }

    @Override
    public void updateScreenAfterPermission(int requestCode, String permissions[], int grantResults) {
        super.updateScreenAfterPermission(requestCode, permissions, grantResults);

        // Only a granted result matters. The attach action that requested the permission runs
        // again with a null view, so those handlers must not use their view argument.
        if (grantResults == PackageManager.PERMISSION_GRANTED) {

            if (REQUEST_CODE_PERMISSION_LOCATION == requestCode) {
                onClickAttachLocation(null);
            } else if (REQUEST_CODE_PERMISSION_SEND_AUDIO == requestCode) {
                onClickAttachSound(null);
            } else if (REQUEST_CODE_PERMISSION_SHARE_CONTACT == requestCode) {
                onClickAttachContact(null);
            } else if (REQUEST_CODE_PERMISSION_SEND_GALLERY == requestCode) {
                onClickAttachImage(null);
            } else if (REQUEST_CODE_PERMISSION_RECORD_VIDEO == requestCode) {
                onClickAttachWithTakePhoto(null);
            }

        }

    }

    public void update() {
        runOnUiThread(new Runnable() {
            public void run() {
                adapterRelationConversation.notifyDataSetChanged();
            }
        });
    }

    public void update(final ChatSessionExtended chatSession) {
        runOnUiThread(new Runnable() {
            public void run() {
                updateDisplay(chatSession);
            }
        });
    }

    /**
     * A null session is ignored.
     */
    public void updateDisplay(ChatSessionExtended chatSession) {

        if (chatSession != null) {

            LookupChatGroup lookupChatGroup = null;

            // The cached session and group are refreshed only when the update is for this
            // conversation. The header below is redrawn either way.
            if (currChatSession.getId().equals(chatSession.getId())) {
                currChatSession = alchemy.getTellMeChatSessionData().getChatSession(chatSession.getId());
                lookupChatGroup = chatSession.getLookupChatGroup();
                currLookupChatGroup = lookupChatGroup;
            }

            // A lookup group means a group conversation that uses the session image. Otherwise the
            // other participant's thumbnail is shown.
            if (currLookupChatGroup != null) {

                if (currChatSession.getImageUrl() != null && !currChatSession.getImageUrl().trim().isEmpty()) {

                    String loadImageUrl = currChatSession.getImageUrl();

                    // Relative image paths are prefixed with the file host root. For example,
                    // "img/a.png" becomes root + "img/a.png".
                    if (!tellMeStringUtils.isRegularFileUrl(loadImageUrl)) {
                        loadImageUrl = alchemy.getFileHostRoot() + loadImageUrl;
                    }

                    imageLoader.DisplayImage(loadImageUrl, imageViewConversationProfileImage, R.drawable.group_logo_2);
                } else {
                    imageViewConversationProfileImage.setImageResource(R.drawable.group_logo_2);
                }

            } else {

                String urlChateeProfileThumb = alchemy.getChateeProfileThumbImageUrl(otherChatee.getId());
                imageLoaderChatee.DisplayImage(urlChateeProfileThumb, imageViewConversationProfileImage, R.drawable.chatee_logo_2);
            }

            textViewConversationTitle.setText(getChatSessionDisplayName());
            updateGroupMemberNames();
        }

    }

}
