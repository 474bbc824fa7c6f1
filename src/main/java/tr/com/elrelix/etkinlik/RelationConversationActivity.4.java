package tr.com.elrelix.etkinlik;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.dal.chatsession.ChatSessionExtended;
import tr.com.elrelix.etkinlik.adapter.TestRelationConversationAdapter;
import tr.com.elrelix.etkinlik.disk.UploaderActivity;
import tr.com.elrelix.etkinlik.helper.IncompleteMessageStatus;
import tr.com.elrelix.etkinlik.helper.handler.DoGetListExtensionGroupDetailRequestHandler;
import tr.com.elrelix.etkinlik.model.Chatee;
import tr.com.elrelix.etkinlik.model.ExtensionGroupDetail;
import tr.com.elrelix.etkinlik.model.LookupChatGroup;
import tr.com.elrelix.etkinlik.model.RelationConversation;
import tr.com.elrelix.tools.menu.AttachmentMenuPopup;
import tr.com.zalviro.R;

public class RelationConversationActivity extends AlchemyBaseActivity {

    public static int REQUEST_CODE_VIEW_PROFILE = Math.abs((RelationConversationActivity.class.getSimpleName() + ".REQUEST_CODE_VIEW_PROFILE").hashCode());
    public static int REQUEST_CODE_LOCATION = 65432;
    public static int REQUEST_CODE_ADD_CONTACT = Math.abs((RelationConversationActivity.class.getSimpleName() + ".REQUEST_CODE_ADD_CONTACT").hashCode());
    public static int RESULT_CODE_START_CHAT_SESSION = Math.abs((RelationConversationActivity.class.getSimpleName() + ".RESULT_CODE_START_CHAT_SESSION").hashCode());

    private TestRelationConversationAdapter adapterRelationConversation;
    private ListView listViewConversation;
    private List<RelationConversation> listRelationConversation;

    private DoGetListExtensionGroupDetailInnerRequestHandler doGetListExtensionGroupDetailRequestHandler;

    private RelationConversation relationConversation;

    private LinearLayout linearLayoutConversationSendMessage;
    private LinearLayout linearLayoutConversationNonActiveSession;
    private LinearLayout linearLayoutConversationFeedMenu;

    private ImageView imageViewConversationFeedMenu;
    private AttachmentMenuPopup attachmentMenuPopup;

    private FrameLayout frameLayoutWebView;
    private WebView webView;
    private ProgressBar progressBar;
    private ChatSessionExtended currChatSession;
    private LookupChatGroup currLookupChatGroup;

    public URL url;

    private boolean isFeedGroup;
    private boolean isSelectionMode;

    private int newMessage;
    private int currentMessageCount;
    private int maxMessageCount;

    private RelativeLayout scrollDown;

    EditText editTextConversationText;

    private class DoGetListExtensionGroupDetailInnerRequestHandler extends DoGetListExtensionGroupDetailRequestHandler {

        public DoGetListExtensionGroupDetailInnerRequestHandler(AlchemyBaseActivity baseActivity) {
            super(baseActivity, null);
        }

        @Override
        public List<ExtensionGroupDetail> onBackgroundProcessCall(String... args) throws Exception {
            try {
                Thread.sleep(700);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return super.onBackgroundProcessCall(args);
        }

        @Override
        protected void onSuccess(List<ExtensionGroupDetail> resultList) {
            arrangeMenu(resultList);
            updateGUIGroupButtonsList();
        }

        @Override
        protected void reset() {
            doGetListExtensionGroupDetailRequestHandler = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        /*check exist updated messages*/
        checkExistUpdatedMessages();

        List<RelationConversation> listRelationConversationTemp = new ArrayList<>();

        int lastIdAutoInc = 0;
        if (listRelationConversation != null && !listRelationConversation.isEmpty()) {
            lastIdAutoInc = listRelationConversation.get(listRelationConversation.size()-1).getAutoIncrementId().intValue();
        }

        String chatSessionID = currChatSession.getId();
        Cursor cursor = alchemy.getTellMeRelationConversationData().getCursorUnseenMessagesForChatSession(chatSessionID, lastIdAutoInc);

        int count;
        try {
            while (cursor.moveToNext()){

                if (!adapterRelationConversation.isUnreadState()) {
                    adapterRelationConversation.setUnreadState(true);
                }

                // column 35 holds the auto increment id
                RelationConversation relationConversation = alchemy.getTellMeRelationConversationData().getRelationConversationWithAutoIncrementId(cursor.getString(35), chatSessionID);

                if (relationConversation != null) {
                    listRelationConversation.add(listRelationConversation.size(), relationConversation);

                    currentMessageCount++;
                    maxMessageCount++;

                    String id = relationConversation.getMessage().getSenderChateeId();
                    if(!id.equals(alchemy.getChateeId())) {
                        listRelationConversationTemp.add(alchemy.getTellMeRelationConversationData().getRelationConversationWithAutoIncrementId(cursor.getString(35), chatSessionID));
                    }
                }
            }
        }
        finally {
            count = cursor.getCount();
            cursor.close();
            adapterRelationConversation.notifyDataSetChanged();
        }

        if (count != 0){
            if ((listViewConversation.getLastVisiblePosition() <= (adapterRelationConversation.getCount() - 5)) && (listRelationConversationTemp.size() == count)){
                newMessage = listRelationConversationTemp.size();
                scrollDown.setVisibility(View.VISIBLE);
                TextView textView = (TextView) findViewById(R.id.imageViewNumberOfNewMessages);
                textView.setText(String.valueOf(newMessage));
                textView.setVisibility(View.VISIBLE);
            }
            else {
                scrollDown();
            }
        }

        if (!listRelationConversationTemp.isEmpty()){
            int unreadMessageCount = listRelationConversationTemp.size();
            alchemy.setBadgeCount(alchemy.getBadgeCount() - unreadMessageCount);
            alchemy.getNotificationHandler().rearrangeNotification();

            doSendNotifiedStatusRequestHandler(listRelationConversationTemp);
        }

        closeKeyboard();

        if (currChatSession.getActive()){
            /*just group active session...*/
            if (currLookupChatGroup != null && currLookupChatGroup.getActive()) {
                readyUpFeedMenuAndShow();
            }
            else {
                showToolMessage();
            }
        }
        else {

            if (isFeedGroup) {
                readyUpFeedMenuAndShow();
            }
            else {
                showNonActiveSessionMessage();
            }
        }


    } /*...onResume...*/

    private void checkExistUpdatedMessages() {

        if (!listRelationConversation.isEmpty()) {

            Timestamp timestamp = listRelationConversation.get(listRelationConversation.size() - 1).getCreateTime();
            Timestamp timestampServer = new Timestamp(timestamp.getTime() - alchemy.getServerTimeDiff());
            Cursor cursor = alchemy.getTellMeRelationConversationData().getCursorUpdatedMessages(currChatSession.getId(), timestampServer);
            try{
                while (cursor.moveToNext()) {
                    String messageId = cursor.getString(1);
                    RelationConversation temp = alchemy.getTellMeRelationConversationData().getRelationConversation(messageId);
                    if (temp != null) {
                        int index = listRelationConversation.indexOf(temp);
                        if (index != -1){
                            listRelationConversation.set(index, temp);
                        }
                    }
                }
            }
            finally {
                cursor.close();
            }
        }
    }

    private void readyUpFeedMenuAndShow() {
        showToolFeedMenu();

        doGetListExtensionGroupDetailRequestHandler = new DoGetListExtensionGroupDetailInnerRequestHandler(RelationConversationActivity.this);
        doGetListExtensionGroupDetailRequestHandler.execute(
                new String[] { currLookupChatGroup.getId() }
        );
    }

    public void onClickAttachContact(View view){
        showToastMessage(getString(R.string.general_coming_soon), Toast.LENGTH_LONG);
    }

    public void onClickAttachLocation(View view) {
        if (isLocationPermissionGranted(REQUEST_CODE_PERMISSION_LOCATION)) {
            alchemy.setAttachmentMimetype("application/vnd.alchemy.link.map");
            Intent location = new Intent(RelationConversationActivity.this,MapsActivity.class);
            startActivityForResult(location, REQUEST_CODE_LOCATION);
        }
    }

    public void onClickAttachSound(View view) {
        if (isStoragePermissionGranted(REQUEST_CODE_PERMISSION_SEND_AUDIO)){
            alchemy.setAttachmentMimetype("audio/*");
            Intent intent = new Intent(RelationConversationActivity.this, UploaderActivity.class);
            startActivityForResult(intent, UploaderActivity.REQUEST_CODE_CHOOSE_FILE);
        }
    }

    public void onClickAttachWithRecordVideo(View view) {
        alchemy.setAttachmentMimetype("video/*");
        Intent intent = new Intent(RelationConversationActivity.this, UploaderActivity.class);
        startActivityForResult(intent, UploaderActivity.REQUEST_CODE_CAPTURE_VIDEO);
    }

    public void onClickAttachVideo(View view) {
        alchemy.setAttachmentMimetype("video/*");
        Intent intent = new Intent(RelationConversationActivity.this, UploaderActivity.class);
        startActivityForResult(intent, UploaderActivity.REQUEST_CODE_CHOOSE_FILE);
    }

    public void onClickAttachImage(View view) {
        if (isStoragePermissionGranted(REQUEST_CODE_PERMISSION_SEND_GALLERY)) {
            alchemy.setAttachmentMimetype("application/vnd.alchemy.gallery");
            Intent intent = new Intent(RelationConversationActivity.this, UploaderActivity.class);
            startActivityForResult(intent, UploaderActivity.REQUEST_CODE_CHOOSE_FILE);
        }
    }

    public void onClickAttachFile(View view) {
        if (isStoragePermissionGranted(REQUEST_CODE_PERMISSION_SEND_FILE)){
            alchemy.setAttachmentMimetype("*/*");
            Intent intent = new Intent(RelationConversationActivity.this, UploaderActivity.class);
            startActivityForResult(intent, UploaderActivity.REQUEST_CODE_CHOOSE_FILE);
        }
    }

    public void onClickChateeName(View view, String chateeId){
        if (chateeId == null) {
            return;
        }

        final Chatee chatee = alchemy.getChatee(chateeId);

        if(chatee.getIsChateeFeedGroup() != null) {
            if (chatee.getIsChateeFeedGroup()) {
                return;
            }
        }

        alchemy.setSelectedChatee(chatee);

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.chatee_dialog_screen);

        LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.linearLayoutUnknownChateeButtons);

        TextView addContact = (TextView) dialog.findViewById(R.id.textViewAddContact);
        TextView addExistContact = (TextView) dialog.findViewById(R.id.textViewAddExistContact);
        TextView sendMessage = (TextView) dialog.findViewById(R.id.textViewSendMessage);
        TextView checkProfile = (TextView) dialog.findViewById(R.id.textViewShowProfile);

        if (chatee.getContactId() == null || chatee.getContactId() == 0) {
            linearLayout.setVisibility(View.VISIBLE);
        }

        sendMessage.setText(getString(R.string.chatee_dialog_send_message) + " " + chatee.getDisplayName());

        dialog.show();

        addContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, "+"+chatee.getCachePhoneNumber());
                intent.putExtra(ContactsContract.Intents.Insert.NAME, chatee.getNickName());
                startActivityForResult(intent, REQUEST_CODE_ADD_CONTACT);
                dialog.dismiss();
            }
        });

        addExistContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, "+"+chatee.getCachePhoneNumber());
                startActivityForResult(intent, REQUEST_CODE_ADD_CONTACT);
                dialog.dismiss();
            }
        });

        sendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CODE_START_CHAT_SESSION);
                finish();
            }
        });

        checkProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(RelationConversationActivity.this, tr.com.elrelix.etkinlik.ChateeProfileActivity.class);
                startActivityForResult(intent, REQUEST_CODE_VIEW_PROFILE);
                dialog.dismiss();
            }
        });
    }

    /*conversation feed functions*/
    public void deactivateMessaging() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showNonActiveSessionMessage();
            }
        });
    }

    public void activateMessaging() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToolMessage();
            }
        });
    }

    public void showNonActiveSessionMessage(){
        linearLayoutConversationSendMessage.setVisibility(View.GONE);
        linearLayoutConversationFeedMenu.setVisibility(View.GONE);
        linearLayoutConversationNonActiveSession.setVisibility(View.VISIBLE);
    }

    public void showToolMessage(){
        linearLayoutConversationSendMessage.setVisibility(View.VISIBLE);
        if (isFeedGroup) {
            imageViewConversationFeedMenu.setVisibility(View.VISIBLE);
        }
        linearLayoutConversationFeedMenu.setVisibility(View.GONE);
        linearLayoutConversationNonActiveSession.setVisibility(View.GONE);
    }

    public void showToolFeedMenu(){
        closeKeyboard();

        linearLayoutConversationSendMessage.setVisibility(View.GONE);
        imageViewConversationFeedMenu.setVisibility(View.GONE);
        if (isFeedGroup) {
            linearLayoutConversationFeedMenu.setVisibility(View.VISIBLE);
        }
        linearLayoutConversationNonActiveSession.setVisibility(View.GONE);
    }

    /*take photo events*/

    public void onClickAttachWithTakePhoto(View view){

        String[] permissions = {
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO,
        };

        if (isPermissionsGranted(permissions, REQUEST_CODE_PERMISSION_RECORD_VIDEO)){
            Intent intent = new Intent(RelationConversationActivity.this, UploaderActivity.class);
            startActivityForResult(intent, UploaderActivity.REQUEST_CODE_CAPTURE_PHOTO);
        }
    }

    public void onTakePhoto(View view){
        onClickAttachWithTakePhoto(view);
    }

    private void closeKeyboard(){
        alchemy.closeKeyboard(editTextConversationText);
    }

    @Override
    public void onBackPressed(){

        if (isSelectionMode) {
            alchemy.clearListSelectedRelationConversation();
            isSelectionMode = false;
            updateDisplayMessageSelectionMode();
            return;
        }

        if (frameLayoutWebView != null){
            if (frameLayoutWebView.getVisibility() == View.VISIBLE){
                frameLayoutWebView.setVisibility(View.GONE);
                return;
            }
        }

        if (attachmentMenuPopup.isPopupShowing()){
            attachmentMenuPopup.dismiss();
            if(!attachmentMenuPopup.isKeyBoardOpen()){
            }
            return;
        }
        
       if(adapterRelationConversation!=null){
           adapterRelationConversation.hideDateValue();
       }

        keepIncompleteMessageStatus();

        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        ChatSessionExtended chatSessionExtened = new ChatSessionExtended(timestamp.toString());
        alchemy.setChatSession(chatSessionExtened);
        alchemy.clearListSelectedRelationConversation();

        super.onBackPressed();
    }

    private void keepIncompleteMessageStatus() {
        String msg = editTextConversationText.getText().toString().trim();

        if (!msg.isEmpty()) {
            IncompleteMessageStatus incompleteMessageStatus = new IncompleteMessageStatus(msg, editTextConversationText.getSelectionStart(), editTextConversationText.getSelectionEnd());
            alchemy.setIncompleteMessageStatus(currChatSession, incompleteMessageStatus);
        }
    }

    private void readyUpFeedOperationWebView(WebView webView, ProgressBar progressBar){
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        webView.addJavascriptInterface(this, "android");

        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSaveFormData(true);
        webSettings.setUseWideViewPort(false);
    }

    @JavascriptInterface
    public void onAjaxSuccess(String ajaxId, final String url, final String html) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.setVisibility(View.VISIBLE);
                loadDataWithBaseURL(url, html, "text/html", null, null);
            }
        });
    }

    @JavascriptInterface
    public void onAjaxError(String ajaxId, String ajaxMessage, int errorCode) {

        final int errorCodeFinal = errorCode;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (errorCodeFinal == 204){
                    onResponseNoContent(null);
                }
                else if (errorCodeFinal == 404){
                    onResponseNotFound(null);
                }
                else if (errorCodeFinal / 100 == 4 || errorCodeFinal / 100 == 5){
                    AlertDialog.Builder builder = new AlertDialog.Builder(RelationConversationActivity.this);
                    builder.setTitle("Hata - " + errorCodeFinal);
                    builder.setMessage("Talep edilen servis yayından kaldırılmış veya beklenmedik bir durumla karşılaşılmıştır. Lütfen, ilgililere durumu bildiriniz.");
                    builder.setCancelable(true);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();

                    if (frameLayoutWebView != null){
                        if (frameLayoutWebView.getVisibility() == View.VISIBLE){
                            frameLayoutWebView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        });
    }

    /**
     * WebView#loadDataWithBaseURL's arguments customized method.
     */
    @SuppressWarnings("deprecation")
    private void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {

        progressBar.setVisibility(View.VISIBLE);
        webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    private void loadWebViewUrlLoader(String url, String loadingText) {
        try {
            URL tempUrl = new URL(url);

            InputStream inputStream = getAssets().open("web/ajax-loader.html");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder builder = new StringBuilder();
            String nextLine;
            while ((nextLine = bufferedReader.readLine()) != null) {
                builder.append(nextLine.trim()).append("\n");
            }
            inputStream.close();

            String sourceHtml = builder.toString();
            String path = tempUrl.getPath();
            String initialUrl = tempUrl.getProtocol()+"://"+tempUrl.getHost();
            sourceHtml = sourceHtml.replace("#{PATH}", path);
            sourceHtml = sourceHtml.replace("#{URL}", tempUrl.toString());
            sourceHtml = sourceHtml.replace("#{HOST}", initialUrl);
            sourceHtml = sourceHtml.replace("#{LOADING}", loadingText);

            loadDataWithBaseURL(initialUrl, sourceHtml, "text/html", null, null);
        }
        catch (IOException exp){
            exp.printStackTrace();
            return ;
        }
    }
}
