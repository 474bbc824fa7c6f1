/*
 * Lists chat groups fetched from the server so the user can search them, open a group's profile or
 * follow a feed group, and reports navigation choices back to the calling screen through result
 * codes. Loading and following each run in their own inner async task, kept in a field that acts
 * as a single-flight guard. A task starts only while that field is null, and its `reset` sets the
 * field back to null. The list task fills the shared `listRelationChateeChatGroup` that backs the
 * adapter. The follow task registers the feed chatee, stores the returned chat session and then
 * triggers a fresh list load. Returning from the profile screen either finishes this screen with
 * the start-chat result or reloads the list.
 */
package tr.com.elrelix.etkinlik;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.base.exception.RemoteSystemFailureException;
import tr.com.elrelix.dal.chatsession.ChatSessionExtended;
import tr.com.elrelix.etkinlik.adapter.RelationChateeChatGroupAdapter;
import tr.com.elrelix.etkinlik.json.GsonGeneralDeserializer;
import tr.com.elrelix.etkinlik.model.ChatSession;
import tr.com.elrelix.etkinlik.model.LookupChatGroup;
import tr.com.elrelix.etkinlik.model.RelationChateeChatGroup;
import tr.com.elrelix.etkinlik.model.helper.LightChatee;
import tr.com.elrelix.tools.BaseNetworkNeedingRequestAsyncTask;
import tr.com.elrelix.tools.helper.HasBadgeCountDisplay;
import tr.com.elrelix.tools.helper.StreamUtils;
import tr.com.elrelix.tools.json.JSONResponseAbstract;
import tr.com.zalviro.R;

public class JoinToFeedGroupActivity extends AlchemyBaseActivity implements HasBadgeCountDisplay{

    private static final String TAG = JoinToFeedGroupActivity.class.getSimpleName();
    /**
     * Derived as the absolute value of the `String` hash of
     * `"JoinToFeedGroupActivity.REQUEST_CODE_JOIN_TO_GROUP"`; `String.hashCode` is fully
     * specified, so the value is the same on every run.
     */
    public static final int REQUEST_CODE_JOIN_TO_GROUP = Math.abs((JoinToFeedGroupActivity.class.getSimpleName() + ".REQUEST_CODE_JOIN_TO_GROUP").hashCode());
    /**
     * Built the same way as the request code, from the suffix `".RESULT_DISCOVER_FEED_GROUPS"`.
     */
    public static final int RESULT_DISCOVER_FEED_GROUPS = Math.abs((JoinToFeedGroupActivity.class.getSimpleName() + ".RESULT_DISCOVER_FEED_GROUPS").hashCode());
    /**
     * Single list instance shared with the adapter; the list task changes it in place and never
     * replaces it, so the adapter keeps showing the current rows.
     */
    List<RelationChateeChatGroup> listRelationChateeChatGroup = new ArrayList<>();
    RelationChateeChatGroupAdapter relationChateeChatGroupAdapter;
    ListView listViewLookupFeedGroup;
    SearchView searchView;
    /**
     * Non-null only while a follow request is pending; `onClickFollowFeed` ignores clicks until
     * `reset` clears it.
     */
    private DoFollowFeedRequestHandler doFollowFeedRequestHandler;
    /**
     * Non-null only while a list load is pending, so repeated calls to `getListLookupChatGroup`
     * start at most one load.
     */
    private DoListLookupChatGroupRequestHandler doListLookupChatGroupRequestHandler;
    private TextView textViewUnreadMessageCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.join_to_feed_group_screen);

        // The adapter wraps the same list object that the list task later clears and refills.
        relationChateeChatGroupAdapter = new RelationChateeChatGroupAdapter(this, R.layout.row_lookup_chat_group, listRelationChateeChatGroup);
        listViewLookupFeedGroup = (ListView) findViewById(R.id.listViewLookupFeedGroup);
        searchView = findViewById(R.id.searchViewLookupFeedGroup);
        textViewUnreadMessageCount = findViewById(R.id.textViewTotalUnreadMessageCount);
        updateDisplayForBadgeCount();

        listViewLookupFeedGroup.setAdapter(relationChateeChatGroupAdapter);
        // The list was created empty together with the activity, so the first load runs on each
        // creation.
        if (listRelationChateeChatGroup.isEmpty()) {
            getListLookupChatGroup();
        }

        listViewLookupFeedGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
                RelationChateeChatGroup relationChateeChatGroup = relationChateeChatGroupAdapter.getItem(position);

                alchemy.setSelectedLookupChatGroup(relationChateeChatGroup.getLookupChatGroup());
                // Stores the selected group and the chat session matching its id on `alchemy`
                // before opening the profile screen; the profile's result comes back in
                // `onActivityResult` under `GroupProfileActivity.REQUEST_CODE_SHOW_PROFILE`.
                alchemy.setChatSession(alchemy.getTellMeChatSessionData().getChatSessionWithGroupId(alchemy.getSelectedLookupChatGroup().getId()));

                Intent intent = new Intent(JoinToFeedGroupActivity.this, FeedGroupProfileActivity.class);
                startActivityForResult(intent,GroupProfileActivity.REQUEST_CODE_SHOW_PROFILE);
            }

        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke refilters the adapter; returning false leaves the `SearchView`'s
                // default handling in place, and submit adds nothing.
                relationChateeChatGroupAdapter.getFilter().filter(newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });

    }

    /**
     * Posted through `runOnUiThread`, so it may be called from any thread. The badge is hidden
     * first, then shown only for a positive count: 7 shows "7", 150 shows "99+", and 0 or null
     * leaves it hidden.
     */
    public void updateDisplayForBadgeCount() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textViewUnreadMessageCount.setVisibility(View.GONE);
                Integer badgeCount = alchemy.getBadgeCount();
                if (badgeCount != null && badgeCount > 0) {
                    textViewUnreadMessageCount.setVisibility(View.VISIBLE);
                    textViewUnreadMessageCount.setText(badgeCount < 100 ? String.valueOf(badgeCount) : "99+");
                }
            }
        });
    }

    private void getListLookupChatGroup() {
        if(doListLookupChatGroupRequestHandler == null) {
            // Only one load at a time; the field stays set until the task's `reset` runs.
            doListLookupChatGroupRequestHandler = new DoListLookupChatGroupRequestHandler(this, 1);
            doListLookupChatGroupRequestHandler.execute();
        }
    }

    public void onBack(View view) {
        setResult(RESULT_CANCELED);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }
    @Override
    public void onBackPressed(){
        // Back first collapses an expanded search field; only a collapsed search lets the activity
        // close.
        if(closeSearchArea()){
            return;
        }
        super.onBackPressed();
    }

    public void onClickFollowFeed(View view) {
        if(doFollowFeedRequestHandler == null) {
            // Only one follow request runs at a time; the 60 is passed through to
            // `setTimeoutPeriod`.
            doFollowFeedRequestHandler = new DoFollowFeedRequestHandler(this, 60);
            // The clicked button must sit two levels below a `LinearLayout` tagged with the row's
            // `LookupChatGroup` under `LookupChatGroup.TAG`; any other layout makes this cast
            // fail.
            LookupChatGroup lookupChatGroup = (LookupChatGroup) ((LinearLayout) view.getParent().getParent()).getTag(LookupChatGroup.TAG);
            doFollowFeedRequestHandler.execute(lookupChatGroup);
        }
    }

    public void onClickChatSession(View view) {
        setResult(RESULT_CANCELED);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();

    }

    public void onClickChatSessionFindChatee(View view) {
        // The result code belongs to `ListRelationFeedGroupActivity`, and the screen that started
        // this one decides what to show from it.
        setResult(ListRelationFeedGroupActivity.RESULT_SHOW_CHATEES);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    public void onClickChatSessionFindFeedGroup(View view) {
        // Uses `StartOneOnOneSessionActivity`'s result code to ask the caller to show the feed
        // group screen.
        setResult(StartOneOnOneSessionActivity.RESULT_SHOW_FEED_GROUP);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == GroupProfileActivity.REQUEST_CODE_SHOW_PROFILE) {
            // The start-chat result is passed straight up to this activity's caller, so the chat
            // opens from there.
            if(resultCode == GroupProfileActivity.RESULT_CODE_START_CHAT_SESSION_WITH_FEED) {
                setResult(GroupProfileActivity.RESULT_CODE_START_CHAT_SESSION_WITH_FEED);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            } else {
                // Any other result, cancel included, reloads the list unless a load is already
                // pending.
                getListLookupChatGroup();
            }
        }
    }

    /**
     * Returns true when it consumed the back press. `setQuery("", true)` fires `onQueryTextChange`
     * with an empty string, which clears the adapter filter before the field collapses.
     */
    public boolean closeSearchArea(){
        SearchView searchView = (SearchView) findViewById(R.id.searchViewLookupFeedGroup);
        if(!searchView.isIconified()) {
            searchView.setQuery("", true);
            searchView.setIconified(true);
            return  true;
        }
        return false;
    }

    private class DoFollowFeedRequestHandler extends BaseNetworkNeedingRequestAsyncTask<LookupChatGroup, ChatSession> {
        private final String TAG = DoFollowFeedRequestHandler.class.getSimpleName();
        /**
         * Initialized when the task is constructed, taking the activity's shared progress dialog;
         * `reset` dismisses it.
         */
        private ProgressDialog progressDialog = activity.getProgressDialog();

        protected DoFollowFeedRequestHandler(AlchemyBaseActivity activity, int timeoutPeriod) {
            super(activity, null);
            setTimeoutPeriod(timeoutPeriod);
        }

        @Override
        protected ChatSession onNetworkNeedingBackgroundProcessCall(LookupChatGroup... params) throws Exception {
            StreamUtils streamUtils = new StreamUtils();
            // Up to three attempts, but only a `JsonSyntaxException` or an empty body leads to
            // another one. A malformed URL returns null at once, and other exceptions, including
            // the "Fail" case below, propagate out of the method.
            for (int i = 0; i < 3; i++) {
                String jsonData = null;
                URL url;
                HttpURLConnection httpURLConnection;
                InputStream inputStream;
                try {
                    String joinToGroupId = params[0].getId();
                    url = new URL(alchemy.getHostAddress() + "/m2m/stdsvc/etkinlik/follow-feed.jsp?groupId=" + joinToGroupId);
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setRequestProperty("Cookie", alchemy.getCookie());

                    inputStream = httpURLConnection.getInputStream();
                    jsonData = streamUtils.convertStreamToString(inputStream);
                    Log.d(TAG, "follow-feed.jsonData = " + jsonData);
                    httpURLConnection.disconnect();
                    // A body starting with "Fail" raises `RemoteSystemFailureException`, which is
                    // not caught here, so no further attempts are made.
                    if (jsonData.startsWith("Fail")) throw new RemoteSystemFailureException("Incorrect Chat Request");
                    if (!jsonData.trim().isEmpty()) {
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        GsonGeneralDeserializer gsonGeneralDeserializer = new GsonGeneralDeserializer(gsonBuilder);
                        JSONResponseChatSession jsonResponseChatSession = gsonBuilder.create().fromJson(jsonData, JSONResponseChatSession.class);
                        // The envelope's type must be exactly "ChatSession"; any other type
                        // returns null without retrying.
                        if (ChatSession.class.getSimpleName().equals(jsonResponseChatSession.getType())) {
                            Log.d(TAG, "chatSession Retrieved = " + jsonResponseChatSession.getResult());
                            // Fetches the feed's chatee by the group's feed chatee id. An unknown
                            // chatee is added and a known one is updated, and in both cases its
                            // nickname is copied into the group's pname.
                            LightChatee lightFeedGroupFound = alchemy.reachOutAndTouchChatee(jsonResponseChatSession.getResult().getLookupChatGroup().getFeedChateeId());
                            if(alchemy.getChatee(lightFeedGroupFound.getChateeId())== null) {
                                alchemy.addFeedChatee(lightFeedGroupFound, true);
                                jsonResponseChatSession.getResult().getLookupChatGroup().setPname(lightFeedGroupFound.getNickName());
                            } else {
                                alchemy.updateFeedChatee(lightFeedGroupFound.getChateeId(), true);
                                jsonResponseChatSession.getResult().getLookupChatGroup().setPname(lightFeedGroupFound.getNickName());
                            }
                            return jsonResponseChatSession.getResult();
                        } else {
                            return null;
                        }
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return null;
                } catch (JsonSyntaxException jsonException){
                    jsonException.printStackTrace();
                    Log.d(TAG, "JSON Data: '" + jsonData + "'");
                    // After a parse failure the session is refreshed by a silent login and the
                    // loop retries; if the third attempt also fails, null is returned below.
                    alchemy.doSilentLogin();
                }
            }
            return null;
        }

        @Override
        protected void onSuccess(ChatSession chatSession) {
            // Converts the returned session and stores it in the shared chat session data before
            // the user is told the follow succeeded.
            ChatSessionExtended chatSessionExtended = alchemy.getTellMeChatSessionData().chatSessionConverter(chatSession);
            alchemy.getTellMeChatSessionData().updateChatSession(chatSessionExtended);

            Toast toast = alchemy.getToastBody(JoinToFeedGroupActivity.this, Toast.LENGTH_SHORT);
            toast.setText(getString(R.string.groupProfile_feedGroup_followed_info));
            toast.show();
            // Reloads the list so the followed group's new state shows; this does nothing if a
            // load is already pending.
            getListLookupChatGroup();

        }

        @Override
        protected void onProgressUpdate(String... values) {
            progressDialog.setMessage(getString(R.string.general_please_wait));
            // The shared dialog is reused, and it is only shown if it is not already on screen.
            if (!progressDialog.isShowing()) progressDialog.show();
        }

        @Override
        protected void onException(Exception exception, LookupChatGroup... params) {
            alchemy.handleGeneralExceptions(activity, exception);
        }

        @Override
        protected void reset() {
            // Clearing the field is what re-enables `onClickFollowFeed`.
            doFollowFeedRequestHandler = null;
            progressDialog.dismiss();
        }

        /**
         * Response envelope: the type string comes from `JSONResponseAbstract`, and Gson fills
         * `result` by field name.
         */
        private class JSONResponseChatSession extends JSONResponseAbstract<ChatSession> {
            private ChatSession result;

            public JSONResponseChatSession() {
            }

            public ChatSession getResult() {
                return result;
            }

            public void setResult(ChatSession result) {
                this.result = result;
            }
        }
    }

    private class DoListLookupChatGroupRequestHandler extends BaseNetworkNeedingRequestAsyncTask<Void, List<RelationChateeChatGroup>> {

        protected DoListLookupChatGroupRequestHandler(AlchemyBaseActivity activity, Integer timeoutPeriod) {
            super(activity, timeoutPeriod);
        }

        @Override
        protected List<RelationChateeChatGroup> onNetworkNeedingBackgroundProcessCall(Void... params) throws Exception {
            StreamUtils streamUtils = new StreamUtils();
            // Same three-attempt pattern as the follow request, but here a response with an
            // unexpected type also loops and requests again.
            for (int i = 0; i < 3; i++) {
                String jsonData = null;
                URL url;
                HttpURLConnection httpURLConnection;
                InputStream inputStream;
                try {
                    url = new URL(alchemy.getHostAddress() + "/m2m/stdsvc/etkinlik/get-relation-chatee-chat-group.jsp?query=");
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setRequestProperty("Cookie", alchemy.getCookie());

                    inputStream = httpURLConnection.getInputStream();
                    jsonData = streamUtils.convertStreamToString(inputStream);
                    Log.d(JoinToFeedGroupActivity.TAG, "jsonData = " + jsonData);

                    if (jsonData.startsWith("Fail")) throw new RemoteSystemFailureException("Incorrect Signup Request");
                    if (!jsonData.trim().isEmpty()) {
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        GsonGeneralDeserializer gsonGeneralDeserializer = new GsonGeneralDeserializer(gsonBuilder);
                        JSONResponseChatGroup jsonResponseChatGroup = gsonBuilder.create().fromJson(jsonData, JSONResponseChatGroup.class);
                        // The type must equal the literal string "List<RelationChateeChatGroup>";
                        // anything else falls through to the next attempt.
                        if ("List<RelationChateeChatGroup>".equals(jsonResponseChatGroup.getType())) {
                            Log.d(JoinToFeedGroupActivity.TAG, "List<LookupChatGroup> Retrieved = " + jsonResponseChatGroup.getResult());
                            return jsonResponseChatGroup.getResult();
                        }
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    // A malformed URL stops all attempts and falls through to return the current
                    // list.
                    break;
                } catch (JsonSyntaxException jsonException){
                    jsonException.printStackTrace();
                    Log.d(JoinToFeedGroupActivity.TAG, "JSON Data: '" + jsonData + "'");
                    alchemy.doSilentLogin();
                }
            }
            // After three failed attempts the existing list object itself is returned, so
            // `onSuccess` receives the very list it is about to clear.
            return listRelationChateeChatGroup;
        }

        @Override
        protected void onSuccess(List<RelationChateeChatGroup> list) {
            // The copy is taken first because `list` may be `listRelationChateeChatGroup` itself;
            // clearing before copying would empty both and leave the screen blank.
            List<RelationChateeChatGroup> loaded = new ArrayList<>(list);
            listRelationChateeChatGroup.clear();
            listRelationChateeChatGroup.addAll(loaded);
            // The adapter holds the same list instance, so notifying it is enough to redraw.
            relationChateeChatGroupAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onException(Exception exception, Void... params) {
            alchemy.handleGeneralExceptions(activity, exception);
        }

        @Override
        protected void reset() {
            // Clearing the field lets the next `getListLookupChatGroup` call start a new load.
            doListLookupChatGroupRequestHandler = null;
        }

        /**
         * Envelope for the list response; Gson fills `result` by field name and the type string is
         * checked against the literal above.
         */
        private class JSONResponseChatGroup extends JSONResponseAbstract<List<RelationChateeChatGroup>> {
            private List<RelationChateeChatGroup> result;

            public JSONResponseChatGroup() {
            }

            public List<RelationChateeChatGroup> getResult() {
                return result;
            }

            public void setResult(List<RelationChateeChatGroup> result) {
                this.result = result;
            }
        }
    }
}
