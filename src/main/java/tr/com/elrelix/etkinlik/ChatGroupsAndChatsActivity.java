/*
 * Shows the user's chat sessions from a local cursor, with search filtering, a long-press dialog
 * that hides a session, and an overlay drawer dialog. Every way of opening a session goes through
 * onChatSessionSelected, which stores the session on alchemy and starts
 * RelationConversationActivity. Results come back through onActivityResult, which dispatches on
 * request and result code pairs and then refreshes the list with updateDisplay. Starting a
 * one-on-one chat runs DoStartOneOnOneSessionRequestHandler off the UI thread: it reuses a stored
 * session for the chatee, or asks the server up to three times. The isChatSessionOpening flag and
 * the handler field keep a second open or request from starting while one is in progress.
 */
package tr.com.elrelix.etkinlik;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.base.exception.RemoteSystemFailureException;
import tr.com.elrelix.dal.chatsession.ChatSessionExtended;
import tr.com.elrelix.dal.chatsession.TellMeChatSessionData;
import tr.com.elrelix.etkinlik.adapter.AdapterChatSession;
import tr.com.elrelix.etkinlik.adapter.ChateeChatSessionCursorAdapter;
import tr.com.elrelix.etkinlik.helper.TypeApplicationState;
import tr.com.elrelix.etkinlik.helper.TypeMessage;
import tr.com.elrelix.etkinlik.json.GsonGeneralDeserializer;
import tr.com.elrelix.etkinlik.model.ChatSession;
import tr.com.elrelix.etkinlik.model.Chatee;
import tr.com.elrelix.etkinlik.model.helper.LightChatee;
import tr.com.elrelix.etkinlik.service.UpdaterService;
import tr.com.elrelix.telnet.client.helper.HeartBeat;
import tr.com.elrelix.tools.BaseRequestAsyncTask;
import tr.com.elrelix.tools.NetworkUnavailableException;
import tr.com.elrelix.tools.TellMeStringUtils;
import tr.com.elrelix.tools.drawer.OverlayDrawerMenuHandler;
import tr.com.elrelix.tools.helper.HasBadgeCountDisplay;
import tr.com.elrelix.tools.helper.StreamUtils;
import tr.com.elrelix.tools.json.JSONResponseAbstract;
import tr.com.zalviro.R;

/**
 * Implements HasBadgeCountDisplay, so other code can call updateDisplayForBadgeCount to refresh
 * the unread badge in the title bar.
 */
public class ChatGroupsAndChatsActivity extends AlchemyBaseActivity implements HasBadgeCountDisplay {

    /**
     * Tag for the Log.d output written by the one-on-one session request.
     */
    private final static String TAG = ChatGroupsAndChatsActivity.class.getSimpleName();
    /**
     * Gson target shape for a response whose result is a list of sessions. Inside
     * DoStartOneOnOneSessionRequestHandler the name JSONResponse refers to that class's own
     * private single-session type, which shadows this one.
     */
    public class JSONResponse extends JSONResponseAbstract<List<ChatSession>>{
        private List<ChatSession> result;
        @Override
        public List<ChatSession> getResult() {
            return result;
        }
        @Override
        public void setResult(List<ChatSession> result) {
            this.result = result;
        }
    }
    /**
     * Same response wrapper as the handler's private JSONResponse, holding one ChatSession as its
     * result.
     */
    public class JSONResponseChatSession extends JSONResponseAbstract<ChatSession>{
        private ChatSession result;
        @Override
        public ChatSession getResult() {
            return result;
        }
        @Override
        public void setResult(ChatSession result) {
            this.result = result;
        }
    }

    /**
     * Cursor column names for the adapter. They are matched by index with TO, so FROM[0] (the
     * image URL) fills TO[0] (the row image). Both arrays must keep the same length and order.
     */
    private final static String[] FROM = {  "chat_session_image_url",
                                            "chat_session_display_name",
                                            "last_entry",
                                            "chat_session_sort_key",
                                            "chat_session_new_message_count"};
    /**
     * Row view ids that receive the FROM columns in the same positions.
     */
    private final static int[]      TO    = {  R.id.imageViewRowChatGroupImage,
                                            R.id.textViewRowChatGroupTitle,
                                            R.id.textViewRowChatGroupNotification,
                                            R.id.textViewRowChatGroupTime,
                                            R.id.textViewRowChatGroupStatus};

    /**
     * Taken from the hash of the class's simple name plus a suffix. String.hashCode is
     * deterministic, so the code is the same on every run. Math.abs is applied to the hash.
     * onChatSessionSelected uses this code when it opens a conversation with shared files.
     */
    public static int REQUEST_CODE_SHARE_FILE = Math.abs( (ChatGroupsAndChatsActivity.class.getSimpleName()+".REQUEST_CODE_SHARE_FILE").hashCode() );

    private TellMeStringUtils tellMeStringUtils;
    List<ChatSession> listChatSession;
    ListView listViewChatSession;
    private ChateeChatSessionCursorAdapter chateeChatSessionCursorAdapter;
    private AdapterChatSession adapterChatSession;
    /**
     * Nothing in this class assigns this field. updateDisplay checks it for null before it reads a
     * heartbeat.
     */
    private UpdaterService updaterService;
    private TellMeChatSessionData tellMeChatSessionData;
    private LinearLayout linearLayoutDrawerTitleBar;

    /**
     * Built in prepareDrawer only when the toggle image exists in the layout. onDrawerMenu shows
     * or cancels it.
     */
    private Dialog overlayDrawerDialog;

    /**
     * Derived the same way as REQUEST_CODE_SHARE_FILE. onActivityResult matches it to open the
     * session that alchemy holds after a group is added.
     */
    public static int REQUEST_CODE_ADD_GROUP    = Math.abs( (ChatGroupsAndChatsActivity.class.getSimpleName()+".REQUEST_CODE_ADD_GROUP").hashCode() );
    public static int REQUEST_CODE_START_CHAT =  Math.abs( (ChatGroupsAndChatsActivity.class.getSimpleName()+".REQUEST_CODE_START_CHAT").hashCode() );
    Bitmap icon1, icon2;

    /**
     * Unread badge. It must be looked up before updateDisplayForBadgeCount runs, because that
     * method reads the view.
     */
    private TextView textViewUnreadMessageCount;

    public static final Charset CharSet_UTF8 = Charset.forName("utf-8");

    @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // defines layout for this content
        setContentView(R.layout.chat_session_screen);

        // Field copy of the session data source. updateDisplay, onStart and the request handler
        // use it.
        tellMeChatSessionData = alchemy.getTellMeChatSessionData();

        // prepare overlay menu
        prepareDrawer(new OverlayDrawerMenuHandler(alchemy, this));

        icon1 = BitmapFactory.decodeResource(getResources(), R.drawable.news_icon_1);
        icon2 = BitmapFactory.decodeResource(getResources(), R.drawable.news_icon_2);

        linearLayoutDrawerTitleBar = (LinearLayout)findViewById(R.id.viewDrawerTitleBar);
        textViewUnreadMessageCount = (TextView)findViewById(R.id.textViewTotalUnreadMessageCount);
        // Called right after the badge view is found so the title bar shows the stored count on
        // first draw.
        updateDisplayForBadgeCount();

        listChatSession = new ArrayList<>();

        // This local copy shadows the field for the rest of onCreate. Both come from the same
        // getter, and the adapter below receives this one.
        TellMeChatSessionData tellMeChatSessionData = alchemy.getTellMeChatSessionData();

        tellMeStringUtils = new TellMeStringUtils();

        listViewChatSession = (ListView)findViewById(R.id.listViewChatSession);

        // The adapter maps FROM columns to TO views in each row_chat_session row. It has no cursor
        // yet; updateChatSession supplies one or leaves it empty.
        chateeChatSessionCursorAdapter = new ChateeChatSessionCursorAdapter( this,
                R.layout.row_chat_session,
                tellMeChatSessionData,
                FROM, TO, false, 2);

        // assigns the my adapter to the listview
        listViewChatSession.setAdapter( chateeChatSessionCursorAdapter );

        // populates the list
        updateChatSession();

        SearchView searchViewChatSession = (SearchView)findViewById(R.id.searchViewChatSession);
        // Search narrows the list through the adapter's filter, while the cursor itself stays the
        // same.
        searchViewChatSession.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // A blank or whitespace-only query, such as "  ", resets through updateDisplay,
                // which clears the filter and reloads the cursor. Any other text is handed to the
                // adapter's filter. Returning false leaves the SearchView's default handling in
                // place.
                if (query.trim().isEmpty()) {
                    updateDisplay();
                } else {
                    chateeChatSessionCursorAdapter.notifyDataSetChanged();
                    chateeChatSessionCursorAdapter.getFilter().filter(query);
                }
                return false;
            }
        });

        listViewChatSession.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
                // Each row view carries its ChatSessionExtended as a tag under
                // ChatSessionExtended.TAG, so the click needs no cursor lookup by position.
                onChatSessionSelected((ChatSessionExtended) arg1.getTag(ChatSessionExtended.TAG));
            }
        });

        // A long press opens a dialog that hides the session. The session is not removed; its row
        // is kept with is_visible set to false.
        listViewChatSession.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final Dialog deleteChatSessionDialog;
                deleteChatSessionDialog = new Dialog(ChatGroupsAndChatsActivity.this);
                deleteChatSessionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                deleteChatSessionDialog.setContentView(R.layout.chat_session_delete_dialog_screen);

                final ChatSessionExtended chatSessionExtended = (ChatSessionExtended) view.getTag(ChatSessionExtended.TAG);
                final TextView textViewDeleteChatSession = (TextView)deleteChatSessionDialog.findViewById(R.id.textViewDeleteChatSession);
                final TextView textViewChatSessionTitle = (TextView)deleteChatSessionDialog.findViewById(R.id.textViewChatSessionTitle);

                // A one-on-one session counts as an unknown chatee when its contact id is null or
                // the literal text "null". For example, contact id "null" with display name "Ana"
                // gives the title "~Ana" in the unknown-contact color.
                final boolean isUnknownChatee =
                        chatSessionExtended.isOneOnOne()
                                && ( chatSessionExtended.getContactId()==null
                                || "null".equals(chatSessionExtended.getContactId())
                        );

                textViewChatSessionTitle.setText((isUnknownChatee ? "~" : "") + chatSessionExtended.getDisplayName());
                if (isUnknownChatee) {
                    textViewChatSessionTitle.setTextColor(ContextCompat.getColor(ChatGroupsAndChatsActivity.this, R.color.color_chatee_unknown_contact));
                }

                // Hiding clears the last-entry fields so the row shows no message, marks the row
                // invisible, and deletes the conversation rows that belong to the session.
                textViewDeleteChatSession.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // set visibility column to false
                        ContentValues contentValues = new ContentValues();
                        contentValues.put( "is_visible", false);

                        chatSessionExtended.setOldestMessageTime(null);
                        chatSessionExtended.setLastEntryFileMimeType(null);
                        chatSessionExtended.setTypeLastEntrySign(null);
                        chatSessionExtended.setLastEntry("(*)");    // last message have no content now
                        chatSessionExtended.setLastEntryMessageId(null);
                        chatSessionExtended.setMessageTypeIndex(TypeMessage.None.ordinal());

                        // A one-on-one session keeps the other participant as the last-entry
                        // chatee. A group session is left with none.
                        if (chatSessionExtended.isOneOnOne()) {
                            chatSessionExtended.setLastEntryChateeId(chatSessionExtended.getOtherChateeId());
                        } else {
                            chatSessionExtended.setLastEntryChateeId(null);
                        }

                        // The full object is written first, then is_visible is set through the
                        // column update. The conversation rows are deleted afterwards, and the
                        // list refreshes only once all three writes are done.
                        alchemy.getTellMeChatSessionData().updateChatSession(chatSessionExtended);
                        alchemy.getTellMeChatSessionData().updateChatSessionColumns(chatSessionExtended.getId(), contentValues);

                        alchemy.getTellMeRelationConversationData().deleteAllRelationConversation(chatSessionExtended.getId());

                        // refresh the list
                        updateDisplay( );
                        deleteChatSessionDialog.dismiss();
                    }
                });

                deleteChatSessionDialog.show();
                // Returning true consumes the long press, so the item click listener does not also
                // open the session.
                return true;
            }
        });

        // check for sync unknown user
        if (    alchemy.getApplicationState().ordinal() >= TypeApplicationState.ReadyUp_CSPP_RCCG_Sync_Fail.ordinal() &&
                alchemy.getApplicationState() == TypeApplicationState.Ready &&
                ! alchemy.getIsUnknownGroupMemberSync() )
        {
            // reach to the server in background
            final Executor executor = Executors.newCachedThreadPool();
            // Each onCreate makes a new cached pool. The network check is done inside the task, at
            // run time, not when the task is queued.
            executor.execute( new Runnable() {
                @Override
                public void run() {
                    if ( alchemy.getExistsNetworkConn() ) {
                        syncUnknownGroupMembers();
                    }
                }
            });

        }
    }

    /**
     * Posts to the UI thread, so any thread may call it. The badge is hidden first and shown only
     * for a positive count. For example, 7 shows "7", 150 shows "99+", and null or 0 leaves it
     * hidden.
     */
    @Override
    public void updateDisplayForBadgeCount() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textViewUnreadMessageCount.setVisibility(View.GONE);
                Integer badgeCount = alchemy.getBadgeCount();
                if( badgeCount != null && badgeCount > 0 ){
                    textViewUnreadMessageCount.setVisibility(View.VISIBLE);
                    textViewUnreadMessageCount.setText((badgeCount < 100 ? String.valueOf(badgeCount) : "99+"));
                }
            }
        });
    }

    /**
     * Runs on the executor thread. Each member id in the chatee and group relation table that has
     * no local chatee is fetched from the server and added as an unknown contact. An empty list,
     * or a list with no missing members, leaves the sync flag unchanged.
     */
    private void syncUnknownGroupMembers() {

        List<String> idList = alchemy.getTellMeRelationChateeChatGroupData().getAllRelationChateeChatGroups();
        if (! idList.isEmpty()) {
            boolean isUnknownGroupMemberSync = true;
            for (String memberId : idList) {
                if (alchemy.getChatee(memberId) == null) {
                    try {
                        LightChatee unknownChatee = alchemy.reachOutAndTouchChatee(memberId);
                        if (unknownChatee != null) {
                            alchemy.addUnknownContact(unknownChatee);
                        }
                    } catch (Exception e) {
                        // After any failure the local flag stays false, so later successes no
                        // longer set the alchemy flag back to true. With ids a, b, c where b
                        // throws: a sets it true, b sets it false, and c leaves it false.
                        alchemy.setIsUnknownGroupMemberSync(false);
                        isUnknownGroupMemberSync = false;
                    } finally {
                        if (isUnknownGroupMemberSync) {
                            alchemy.setIsUnknownGroupMemberSync(true);
                        }
                    }
                }
            }
        }

    }


    /**
     * When the state is not Ready, the adapter's cursor is removed and the empty-view text is
     * shown. Otherwise the list is reloaded normally.
     */
    public void updateChatSession() {

        if (alchemy.getApplicationState() != TypeApplicationState.Ready) {
            chateeChatSessionCursorAdapter.changeCursor(null);
            listViewChatSession.setEmptyView((TextView)findViewById(R.id.textViewChatSessionEmptyView));
        } else {
            updateDisplay();
        }

    }

    /**
     * Refreshes the list, then handles two ways of arriving. One is a data URI with the app's
     * message MIME type; the other is extras from a notification.
     */
    @Override
    protected void onStart() {
        super.onStart();

        updateDisplay();

        Uri uri = getIntent().getData();
        String type = getIntent().getType();
        if (uri != null && type != null && type.equals(getString(R.string.MIME_TYPE_MESSAGE))) {
            // The chatee id is read from the content row that the URI points to. A null id shows
            // the general error toast.
            String chateeId = getChateeId(uri);
            if (chateeId != null) {
                Chatee chatee = alchemy.getChatee(chateeId);
                // set selected chatee
                alchemy.setSelectedChatee(chatee);
                // reset intent
                getIntent().setDataAndType(null, null);
                // A chatee that is not in the local store is wrapped as a bare Chatee that holds
                // only the id.
                startOneOnOneSession( chatee != null ? chatee : new Chatee(chateeId) );
            } else {
                Toast.makeText(this, R.string.general_error, Toast.LENGTH_SHORT).show();
            }
        } else if (getIntent().getExtras() != null) {
            boolean fromNotification = getIntent().getBooleanExtra("from_notification", false);
            String chatSessionId = getIntent().getStringExtra("chat_session_id");
            if (fromNotification) {
                // reset intent extras
                getIntent().removeExtra("from_notification");
                getIntent().removeExtra("chat_session_id");
                onChatSessionSelected(tellMeChatSessionData.getChatSession(chatSessionId));
            }
        }

        // Recounted from the database on each start, so the badge matches the stored counts.
        alchemy.setBadgeCount(getNewMessageCount());
    }

    /**
     * Adds up the new message column over every row the cursor returns. A null cursor, or one with
     * no rows, gives 0. The cursor is closed after it is read.
     */
    private int getNewMessageCount() {
        int newMessageCount = 0;
        Cursor cursor = alchemy.getTellMeChatSessionData().getNewMessagesChatSessionCursor();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                newMessageCount += cursor.getInt(11);   // new message count column
            }
            cursor.close();
        }

        return newMessageCount;
    }

    /**
     * Handles only content-scheme URIs. It queries the whole row and reads the "data1" column of
     * the first row. Any other scheme, or a cursor with no rows, returns null.
     */
    public String getChateeId(Uri uri) {
        String chateeId = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor == null) {} else {
                try {
                    if (cursor.moveToFirst()) {
                        chateeId = cursor.getString(cursor.getColumnIndex("data1"));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        return chateeId;
    }


    /**
     * Builds the drawer as a dialog with a transparent background and no dimming. It is anchored
     * at the top right, just below the title bar.
     */
    public void prepareDrawer(OverlayDrawerMenuHandler overlayDrawerMenuHandler) {
        // sets drawer menu handler
        setDrawerMenuHandler(overlayDrawerMenuHandler);

        ImageView imageViewDrawerToggle = (ImageView)findViewById(R.id.imageViewDrawerToggle);
        View viewDrawerTitleBar = findViewById(R.id.viewDrawerTitleBar);

        if (imageViewDrawerToggle != null) {
            // sets layout params
            overlayDrawerDialog = new Dialog(this, R.style.DrawerSlideAnim);
            overlayDrawerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window w = overlayDrawerDialog.getWindow();
            w.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
            w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            // sets content of dialog by layout xml file
            overlayDrawerDialog.setContentView(R.layout.drawer_content);

            // sets position
            int[] locations = new int[2];
            viewDrawerTitleBar.getLocationOnScreen(locations);
            // The title bar's declared layout height, not its measured height.
            int actionBarHeight = viewDrawerTitleBar.getLayoutParams().height;
            w.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            WindowManager.LayoutParams wmlp = w.getAttributes();
            wmlp.gravity = Gravity.TOP | Gravity.RIGHT;
            wmlp.x = 0;
            // Integer arithmetic divides first. A height of 190 gives 190/95 = 2, then 2*48 = 96
            // pixels of offset. A height of 140 gives 48, and any height under 95 gives 0.
            wmlp.y = locations[1]+(actionBarHeight/95*48);

            overlayDrawerDialog.setCancelable(true);
            // Tapping outside or pressing back closes the drawer without choosing an item.
            overlayDrawerDialog.setCanceledOnTouchOutside(true);

            // use the overlay drawer menu handler for components
            overlayDrawerMenuHandler.setupHandlers(overlayDrawerDialog);
        }
    }

    /**
     * Click handler with a View parameter. onActivityResult calls it with null, which works
     * because v is not read. The user needs both a Ready state and a network connection.
     */
    public void onClickChatSessionDiscoverFeedGroups(View v) {
        if (! checkReady() ) return;
        if ( alchemy.getExistsNetworkConn() ) {
            startActivityForResult(new Intent(this, JoinToFeedGroupActivity.class), JoinToFeedGroupActivity.REQUEST_CODE_JOIN_TO_GROUP);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            alchemy.showNetworkUnavailableMessageDialog();
        }
    }

    /**
     * Checks only readiness, not the network. The result comes back under
     * REQUEST_CODE_NEW_ONE_ON_ONE_SESSION.
     */
    public void onClickChatSessionFindChatee(View v) {
        if (! checkReady() ) return;
        startActivityForResult(new Intent(this, StartOneOnOneSessionActivity.class), StartOneOnOneSessionActivity.REQUEST_CODE_NEW_ONE_ON_ONE_SESSION);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Shows a warning dialog and returns false when the application state is not Ready. Callers
     * return at once in that case.
     */
    private boolean checkReady() {
        if (alchemy.getApplicationState() != TypeApplicationState.Ready) {
            new AlertDialog.Builder(this).
                    setTitle(R.string.general_warning).
                    setMessage("\n"+getString(R.string.general_not_ready)+"\n").
                    setCancelable(true).
                    setPositiveButton(R.string.general_action_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            dialogInterface.dismiss();
                        }
                    }).show();
            return false;
        }
        return true;
    }

    /**
     * Opens the feed group list without a readiness check. onActivityResult handles its several
     * result codes.
     */
    public void onClickChatSessionFindFeedGroup(View v) {
        startActivityForResult(new Intent(this, ListRelationFeedGroupActivity.class), ListRelationFeedGroupActivity.REQUEST_CODE_LIST_R_CHAT_GROUP);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cleared on every result, so whichever activity returns, the next session selection is
        // allowed again.
        isChatSessionOpening = false;

        // onChatSessionSelected passes 0 when nothing is being shared or forwarded, so results
        // from a plain conversation arrive in this branch.
        if (requestCode == 0) { // without request code
            // Both start-chat results open a one-on-one chat with the chatee that the returning
            // screen left selected on alchemy.
            if (resultCode == GroupProfileActivity.RESULT_CODE_START_CHAT_SESSION) {
                startOneOnOneSession(alchemy.getSelectedChatee());
            } else if (resultCode == RelationConversationActivity.RESULT_CODE_START_CHAT_SESSION) {
                startOneOnOneSession(alchemy.getSelectedChatee());
            } else if (resultCode == RelationConversationActivity.RESULT_CODE_FORWARD_CHAT_SESSION) {
                // Forwarding opens the first receiver session, then clears the receiver list so
                // onResume does not open it again.
                onChatSessionSelected( alchemy.getListReceiverChatSessions().get(0) );
                alchemy.setListReceiverChatSessions(null);
            }

        } else if (resultCode == RESULT_OK && requestCode == StartOneOnOneSessionActivity.REQUEST_CODE_NEW_ONE_ON_ONE_SESSION) {
            startOneOnOneSession(alchemy.getSelectedChatee());
        } else if (resultCode == StartOneOnOneSessionActivity.RESULT_SHOW_FEED_GROUP && requestCode == StartOneOnOneSessionActivity.REQUEST_CODE_NEW_ONE_ON_ONE_SESSION) {
            onClickChatSessionFindFeedGroup(null);
        }

        else if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_ADD_GROUP) {
            onChatSessionSelected( alchemy.getChatSession() );
        }

        else if (resultCode == RESULT_OK && requestCode == ListRelationFeedGroupActivity.REQUEST_CODE_LIST_R_CHAT_GROUP) {
            updateDisplay();
        } else if (resultCode == ListRelationFeedGroupActivity.RESULT_REDIRECT_TO_GROUP_SELECTION && requestCode == ListRelationFeedGroupActivity.REQUEST_CODE_LIST_R_CHAT_GROUP) {
            startActivityForResult(new Intent(this, JoinToFeedGroupActivity.class), JoinToFeedGroupActivity.REQUEST_CODE_JOIN_TO_GROUP);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else if (resultCode == ListRelationFeedGroupActivity.RESULT_SHOW_CHATEES && requestCode == ListRelationFeedGroupActivity.REQUEST_CODE_LIST_R_CHAT_GROUP) {
            onClickChatSessionFindChatee(null);
        }

        else if (resultCode == RESULT_OK && requestCode == LoginActivity.REQUEST_CODE_LOGIN) {
            // After a login the cached sessions and conversation lists are cleared before the list
            // reloads from the database.
            alchemy.getMapChatSession().clear();
            alchemy.getMapChatSessionConversationList().clear();
            updateDisplay();
        } else if (resultCode == WelcomeActivity.RESULT_REDIRECT_TO_LOGIN && requestCode == SignupActivity.REQUEST_CODE_SIGNUP) {
            startActivityForResult(new Intent(this, LoginActivity.class), LoginActivity.REQUEST_CODE_LOGIN);
        } else if (resultCode == WelcomeActivity.RESULT_REDIRECT_TO_SIGNUP && requestCode == LoginActivity.REQUEST_CODE_LOGIN) {
            startActivityForResult(new Intent(this, SignupActivity.class), SignupActivity.REQUEST_CODE_SIGNUP);
        } else if (resultCode == RESULT_OK && requestCode == SignupActivity.REQUEST_CODE_SIGNUP) {
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
            // Returning here skips the trailing refresh, because the activity is finishing.
            return;
        }

        else if (resultCode == JoinToFeedGroupActivity.RESULT_DISCOVER_FEED_GROUPS && requestCode == StartOneOnOneSessionActivity.REQUEST_CODE_NEW_ONE_ON_ONE_SESSION) {
            onClickChatSessionDiscoverFeedGroups(null);
        } else if (resultCode == JoinToFeedGroupActivity.RESULT_DISCOVER_FEED_GROUPS && requestCode == ListRelationFeedGroupActivity.REQUEST_CODE_LIST_R_CHAT_GROUP) {
            onClickChatSessionDiscoverFeedGroups(null);
        } else if (resultCode == ListRelationFeedGroupActivity.RESULT_SHOW_CHATEES && requestCode == JoinToFeedGroupActivity.REQUEST_CODE_JOIN_TO_GROUP) {
            onClickChatSessionFindChatee(null);
        } else if (resultCode == StartOneOnOneSessionActivity.RESULT_SHOW_FEED_GROUP && requestCode == JoinToFeedGroupActivity.REQUEST_CODE_JOIN_TO_GROUP) {
            onClickChatSessionFindFeedGroup(null);
        } else if (resultCode == GroupProfileActivity.RESULT_CODE_START_CHAT_SESSION_WITH_FEED &&
                (requestCode == JoinToFeedGroupActivity.REQUEST_CODE_JOIN_TO_GROUP || requestCode == ListRelationFeedGroupActivity.REQUEST_CODE_LIST_R_CHAT_GROUP ||
                        requestCode == RelationConversationActivity.REQUEST_CODE_VIEW_PROFILE ) ) {
            onChatSessionSelected( alchemy.getChatSession() );
        } else if (resultCode == GroupProfileActivity.RESULT_CODE_START_CHAT_SESSION &&
                requestCode == RelationConversationActivity.REQUEST_CODE_VIEW_PROFILE ) {
            startOneOnOneSession(alchemy.getSelectedChatee());
        }

        // Runs after every branch except the signup success above.
        updateDisplay();        // refresh the list from cursor
    }
    /**
     * Set to true just before the conversation starts and cleared in onActivityResult. While it is
     * true, onChatSessionSelected ignores calls, so a double tap does not start two conversations.
     */
    private boolean isChatSessionOpening = false;
    /**
     * Not null while a request is running. reset() clears it, and startOneOnOneSession starts
     * nothing while it is set.
     */
    private DoStartOneOnOneSessionRequestHandler doStartOneOnOneSessionRequestHandler;

    /**
     * Background request with the chatee id as params[0]. It produces the chatee's one-on-one
     * session, which onSuccess then opens.
     */
    private class DoStartOneOnOneSessionRequestHandler extends BaseRequestAsyncTask<String, ChatSessionExtended> {

        protected DoStartOneOnOneSessionRequestHandler(AlchemyBaseActivity activity) {
            super(activity, null);
        }

        @Override
        protected ChatSessionExtended onBackgroundProcessCall(String... params) throws Exception {
            String chateeId = params[0];
            // The local lookup comes first. An existing session is returned without any network
            // call.
            ChatSessionExtended chatSessionExtended = tellMeChatSessionData.getChatSessionWithChateeId(chateeId);

            if (chatSessionExtended != null) {
                return chatSessionExtended;
            }
            // Without a connection it throws instead of trying the server.
            if (! alchemy.getExistsNetworkConn() ) {
                throw new NetworkUnavailableException();
            }

            // At most three attempts. A new attempt starts only after an empty body or a JSON
            // parse error. A body that starts with "Fail" and any IO error leave the method as
            // exceptions, and a malformed URL or an unexpected response type returns null.
            for (int i=0; i < 3; i++) {

                String jsonData = null;

                try
                {
                    // creates content
                    String content = TellMeStringUtils.getDynamicParamName() + "=" + System.currentTimeMillis();
                    {
                        content += "&chateeId=" + Uri.encode(chateeId);
                    }
                    // creates url
                    String dynamicParam = TellMeStringUtils.getDynamicParamName() + "=" + System.currentTimeMillis();
                    String url = alchemy.getHostAddress() + "/m2m/stdsvc/etkinlik/start-one-on-one-session.jsp?" + dynamicParam;

                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");

                    // sets connection
                    connection.setRequestProperty("Cookie", alchemy.getCookie());

                    StreamUtils streamUtils = new StreamUtils();
                    // prepares request
                    streamUtils.prepareForUrlEncodedFormDataRequest(connection, content);

                    InputStream is = null;
                    // starts to the query
                    is = connection.getInputStream();
                    // reads response
                    jsonData = streamUtils.convertStreamToString(is);

                    Log.d(TAG, "jsonData = " + jsonData);
                    // A plain-text failure reply is checked before any JSON parsing.
                    if (jsonData.startsWith("Fail")){
                        throw new RemoteSystemFailureException("Incorrect ChatSession Request");
                    }

                    if (!jsonData.trim().isEmpty()) {
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        // The instance is not kept. Its constructor only receives the builder,
                        // before create() is called.
                        new GsonGeneralDeserializer(gsonBuilder);
                        Gson gson = gsonBuilder.create();

                        // Resolves to the handler's private JSONResponse with a single
                        // ChatSession, not the outer list type.
                        JSONResponse jsonResponse = gson.fromJson(jsonData, JSONResponse.class);
                        // The response's type must equal "ChatSession"; any other type returns
                        // null without a retry.
                        if (ChatSession.class.getSimpleName().equals(jsonResponse.getType()))
                        {
                            Log.d(TAG, "chatSession Retrieved = "+jsonResponse.getResult());
                            ChatSessionExtended csx = alchemy.getTellMeChatSessionData().chatSessionConverter( jsonResponse.getResult() );

                            // Makes sure the other participant exists locally. If it is missing,
                            // it is fetched and added as an unknown contact before being cached.
                            if (alchemy.getChatee(csx.getOtherChateeId()) == null) {
                                LightChatee unknownChatee = alchemy.reachOutAndTouchChatee(csx.getOtherChateeId());
                                alchemy.addUnknownContact(unknownChatee);
                            }
                            alchemy.addChateeToChateeCache(alchemy.getChatee(csx.getOtherChateeId()));

                            // Converts the server result again and returns that new object.
                            return alchemy.getTellMeChatSessionData().chatSessionConverter( jsonResponse.getResult() );
                        }
                        else
                        {
                            return null;
                        }
                    }
                    else
                    {
                        // An empty or whitespace-only body starts the next attempt.
                        continue;
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    // A malformed URL returns null at once, without a retry.
                    return null;
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    // The raw body is logged and a silent login is done before the next attempt.
                    Log.d(TAG, "JSON Data: '" + jsonData + "'");

                    alchemy.doSilentLogin();
                }
            }
            // Reached after three attempts that all gave an empty body or a JSON parse error.
            return null;
        }
        @Override
        protected void onSuccess(ChatSessionExtended result) {

            // The result is written to the local store, then read back by id, so the session that
            // opens reflects what was stored.
            tellMeChatSessionData.updateChatSession(result);

            ChatSessionExtended updatedData = alchemy.getTellMeChatSessionData().getChatSession(result.getId());

            alchemy.setChatSession(updatedData);

            onChatSessionSelected(updatedData);
        }

        @Override
        protected void onException(Exception exception, String... params) {
            // All failures, including NetworkUnavailableException, go to alchemy's general handler
            // with this activity.
            alchemy.handleGeneralExceptions(activity, exception);
        }

        @Override
        protected void reset() {
            // Clears the outer reference so that startOneOnOneSession can start a new request.
            doStartOneOnOneSessionRequestHandler = null;
        }


        /**
         * Shadows the outer JSONResponse inside this class, so the parse above gets a single
         * ChatSession result.
         */
        private class JSONResponse extends JSONResponseAbstract<ChatSession> {
            private ChatSession result;
            @Override
            public ChatSession getResult() {
                return result;
            }
            @Override
            public void setResult(ChatSession result) {
                this.result = result;
            }
        }


    }

    /**
     * Only one request runs at a time; calls made while one is running are dropped. chatee must
     * not be null, because its id is read.
     */
    private void startOneOnOneSession(Chatee chatee) {

        if (doStartOneOnOneSessionRequestHandler == null)
        {
            doStartOneOnOneSessionRequestHandler = new DoStartOneOnOneSessionRequestHandler(this);
            doStartOneOnOneSessionRequestHandler.execute(chatee.getId());
        }

    }

    /**
     * Clears any filter, then swaps in a fresh cursor from the database, so new or hidden sessions
     * show up.
     */
    private void updateDisplay() {
        chateeChatSessionCursorAdapter.notifyDataSetChanged();
        chateeChatSessionCursorAdapter.getFilter().filter("");
        chateeChatSessionCursorAdapter.changeCursor(tellMeChatSessionData.getChatSessionCursor());

        // Removes the empty-view text that updateChatSession set while the state was not Ready.
        if (
            listViewChatSession != null &&
            listViewChatSession.getEmptyView() != null &&
            alchemy.getApplicationState() == TypeApplicationState.Ready )
        {
            listViewChatSession.setEmptyView(null);
        }

        if (updaterService != null) {
            updateDisplay(updaterService.getHeartBeatMessage());
        }

        updateDisplayForBadgeCount();
    }

    public void updateDisplay(HeartBeat arg0) {
    }

    /**
     * Moves the heartbeat to the UI thread, so any thread may call this before
     * updateDisplay(HeartBeat) runs.
     */
    public void update (final HeartBeat arg0) {
        // provide to render in main thread
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                updateDisplay(arg0);
            }
        });
    }

    /**
     * A contacts grant reloads the list. A storage grant reopens the session that
     * onChatSessionSelected stored before it stopped for the missing permission.
     */
    @Override
    public void updateScreenAfterPermission(final int requestCode, final String permissions[], final int grantResult) {
        super.updateScreenAfterPermission(requestCode, permissions, grantResult);

        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            if (    requestCode == REQUEST_CODE_PERMISSION_CONTACT) {
                updateChatSession();
            } else if ( requestCode == REQUEST_CODE_PERMISSION_STORAGE &&
                        alchemy.getChatSession() != null ) {
                onChatSessionSelected( alchemy.getChatSession() );
            }
        }
    }

    /**
     * Picks the request code. Shared files with receivers use REQUEST_CODE_SHARE_FILE and need
     * storage permission. Selected messages to forward use the forward code. Anything else uses 0.
     * RelationConversationActivity is always the target.
     */
    public void onChatSessionSelected(ChatSessionExtended chatSessionExtended)
    {
        if (isChatSessionOpening) {
            return;
        }

        // Stored before the permission check, so updateScreenAfterPermission can reopen the same
        // session through alchemy.getChatSession().
        alchemy.setChatSession( chatSessionExtended );

        Intent intentToNextActivity;
        int requestCode = 0;
        if ( alchemy.getListSharedFiles() != null && alchemy.getListReceiverChatSessions() != null) {
            requestCode = REQUEST_CODE_SHARE_FILE;
            if (!isStoragePermissionGranted(REQUEST_CODE_PERMISSION_STORAGE)) {
                // Without storage permission it stops here, with isChatSessionOpening still false,
                // so the call after the grant is not blocked.
                return;
            }
        } else if (! alchemy.getListSelectedRelationConversation().isEmpty() ) {
            requestCode = RelationConversationActivity.REQUEST_CODE_FORWARD_MESSAGES_EXIST;
        }
        intentToNextActivity = new Intent(this, RelationConversationActivity.class);

        // Set just before the activity starts. onActivityResult clears it.
        isChatSessionOpening = true;
        startActivityForResult( intentToNextActivity, requestCode );
    }

    /**
     * Thread-safe refresh: the list reload is posted to the UI thread.
     */
    public void update() {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                updateDisplay();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // When receiver sessions are pending outside sharing mode, the current session and the
        // selected messages are cleared, and the first receiver opens.
        if (!alchemy.isSharingMode() && alchemy.getListReceiverChatSessions() != null) {
            alchemy.setChatSession(null);
            alchemy.clearListSelectedRelationConversation();
            onChatSessionSelected( alchemy.getListReceiverChatSessions().get(0) );
        }

        // Collapses the search box on every resume, which also resets the list through the query
        // listener.
        closeSearchArea();
    }

    @Override
    public void onDrawerMenu(View v) {
        // if overlay drawer is showing...
        if( overlayDrawerDialog.isShowing() ){
            overlayDrawerDialog.cancel();
        }
        // if overlay drawer is hiding...
        else {
            overlayDrawerDialog.show();
        }
    }

    /**
     * Click handler for the back button in the title bar; it ends the activity.
     */
    public void onClickChatGroupsAndChatsBack(View v) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // close search area if it is opened
        if (closeSearchArea()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * When the search box is expanded, its query is set to empty and it collapses. The empty query
     * reaches onQueryTextChange, which reloads the full list. Returns true only when it collapsed
     * the box.
     */
    public boolean closeSearchArea() {
        SearchView searchViewChatSession = (SearchView)findViewById(R.id.searchViewChatSession);
        if (!searchViewChatSession.isIconified()) {
            searchViewChatSession.setQuery("", true);
            searchViewChatSession.setIconified(true);
            return true;
        }
        return false;
    }
}
