/*
 * Shows the feed groups the user follows and sends the user back to the calling screen with a
 * result code. onCreate binds an adapter to the activity's own list and starts one background
 * task. That task posts to the host with the session cookie and parses the JSON with Gson. It
 * keeps only items that carry an id, and onSuccess copies them into that same list. The handler
 * field is non-null while a task exists, so no second load starts until reset clears it. A row tap
 * stores the chosen group and its chat session on the application object, then opens the group
 * profile for a result.
 */
package tr.com.elrelix.etkinlik;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.base.exception.RemoteSystemFailureException;
import tr.com.elrelix.etkinlik.adapter.RelationChateeChatGroupAdapter;
import tr.com.elrelix.etkinlik.json.GsonGeneralDeserializer;
import tr.com.elrelix.etkinlik.model.RelationChateeChatGroup;
import tr.com.elrelix.tools.BaseNetworkNeedingRequestAsyncTask;
import tr.com.elrelix.tools.helper.StreamUtils;
import tr.com.elrelix.tools.json.JSONResponseAbstract;
import tr.com.zalviro.R;

/**
 * The feed groups the user follows: the followed items (id set) of the same list
 * JoinToFeedGroupActivity shows. A row opens the group profile; the tab buttons return to
 * ChatGroupsAndChatsActivity with the result code of the section to show.
 */
public class ListRelationFeedGroupActivity extends AlchemyBaseActivity {

    private static final String TAG = ListRelationFeedGroupActivity.class.getSimpleName();
    /**
     * Each code is the absolute value of the String hash of the class name joined with the
     * constant's name, so the value is the same on every run without a hand-picked number.
     */
    public static final int REQUEST_CODE_LIST_R_CHAT_GROUP = Math.abs((ListRelationFeedGroupActivity.class.getSimpleName() + ".REQUEST_CODE_LIST_R_CHAT_GROUP").hashCode());
    public static final int RESULT_REDIRECT_TO_GROUP_SELECTION = Math.abs((ListRelationFeedGroupActivity.class.getSimpleName() + ".RESULT_REDIRECT_TO_GROUP_SELECTION").hashCode());
    public static final int RESULT_SHOW_CHATEES = Math.abs((ListRelationFeedGroupActivity.class.getSimpleName() + ".RESULT_SHOW_CHATEES").hashCode());
    /**
     * Final and shared with the adapter, which reads this same object, so loads must change its
     * contents and never replace it.
     */
    private final List<RelationChateeChatGroup> listRelationChateeChatGroup = new ArrayList<>();
    private RelationChateeChatGroupAdapter relationChateeChatGroupAdapter;
    /**
     * Non-null from the moment a load starts until reset runs; it serves as the single-request
     * guard.
     */
    private DoListFollowedFeedGroupRequestHandler doListFollowedFeedGroupRequestHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_relation_feed_group);

        relationChateeChatGroupAdapter = new RelationChateeChatGroupAdapter(this, R.layout.row_lookup_chat_group, listRelationChateeChatGroup);
        ListView listView = (ListView) findViewById(R.id.listViewListRelationFeedGroup);
        listView.setAdapter(relationChateeChatGroupAdapter);
        // The empty view shows whenever the list has no items, including before the first load
        // finishes.
        listView.setEmptyView(findViewById(R.id.linearLayoutListRelationFeedGroupEmpty));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // as in JoinToFeedGroupActivity: the profile reads the selected group and its session
                alchemy.setSelectedLookupChatGroup(relationChateeChatGroupAdapter.getItem(position).getLookupChatGroup());
                // Must run after the line above, because it reads the selected group just stored
                // to find that group's chat session.
                alchemy.setChatSession(alchemy.getTellMeChatSessionData().getChatSessionWithGroupId(alchemy.getSelectedLookupChatGroup().getId()));
                // Uses GroupProfileActivity's request code, which onActivityResult checks to tell
                // this result apart.
                startActivityForResult(new Intent(ListRelationFeedGroupActivity.this, FeedGroupProfileActivity.class), GroupProfileActivity.REQUEST_CODE_SHOW_PROFILE);
            }
        });
        getListFollowedFeedGroup();
    }

    private void getListFollowedFeedGroup() {
        // While a task is still pending, a call does nothing, so a reload asked for during a load
        // is dropped.
        if (doListFollowedFeedGroupRequestHandler == null) {
            doListFollowedFeedGroupRequestHandler = new DoListFollowedFeedGroupRequestHandler(this);
            doListFollowedFeedGroupRequestHandler.execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Starting the feed chat is passed on to ChatGroupsAndChatsActivity; anything else
        // (e.g. leaving the feed) reloads the list.
        if (requestCode == GroupProfileActivity.REQUEST_CODE_SHOW_PROFILE) {
            if (resultCode == GroupProfileActivity.RESULT_CODE_START_CHAT_SESSION_WITH_FEED) {
                setResult(GroupProfileActivity.RESULT_CODE_START_CHAT_SESSION_WITH_FEED);
                finish();
            } else {
                // Any other result from the profile screen reloads the list, because the profile
                // screen can change which groups are followed.
                getListFollowedFeedGroup();
            }
        }
    }

    public void onBack(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void onClickChatSession(View view) {
        setResult(RESULT_OK);
        finish();
    }

    public void onClickChatSessionFindChatee(View view) {
        setResult(RESULT_SHOW_CHATEES);
        finish();
    }

    public void onClickChatSessionDiscoverFeedGroups(View view) {
        setResult(JoinToFeedGroupActivity.RESULT_DISCOVER_FEED_GROUPS);
        finish();
    }

    public void onClickJoinFeedGroup(View view) {
        setResult(RESULT_REDIRECT_TO_GROUP_SELECTION);
        finish();
    }

    private class DoListFollowedFeedGroupRequestHandler extends BaseNetworkNeedingRequestAsyncTask<Void, List<RelationChateeChatGroup>> {

        protected DoListFollowedFeedGroupRequestHandler(AlchemyBaseActivity activity) {
            // a non-null id shows the progress dialog while the list loads
            super(activity, 1);
        }

        @Override
        protected List<RelationChateeChatGroup> onNetworkNeedingBackgroundProcessCall(Void... params) throws Exception {
            StreamUtils streamUtils = new StreamUtils();
            // Up to three attempts; an unparsable response triggers a silent login first.
            for (int i = 0; i < 3; i++) {
                String jsonData = null;
                try {
                    // The query parameter is empty and no body is written; the cookie carries the
                    // session the server needs to know whose groups to list.
                    HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(alchemy.getHostAddress() + "/m2m/stdsvc/etkinlik/get-relation-chatee-chat-group.jsp?query=").openConnection();
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setRequestProperty("Cookie", alchemy.getCookie());
                    // IOExceptions from the connection are not caught inside the loop, so a
                    // network failure ends all attempts at once; only a JsonSyntaxException leads
                    // to another attempt.
                    InputStream inputStream = httpURLConnection.getInputStream();
                    jsonData = streamUtils.convertStreamToString(inputStream);
                    httpURLConnection.disconnect();
                    Log.d(TAG, "jsonData = " + jsonData);
                    // This exception is not caught in the loop either, so a response starting with
                    // "Fail" stops all further attempts.
                    if (jsonData.startsWith("Fail")) throw new RemoteSystemFailureException("Incorrect Request");
                    // A blank response skips parsing and moves to the next attempt without a
                    // silent login.
                    if (!jsonData.trim().isEmpty()) {
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        // The instance is built only for its effect on gsonBuilder; the object
                        // itself is not kept.
                        new GsonGeneralDeserializer(gsonBuilder);
                        JSONResponseChatGroup response = gsonBuilder.create().fromJson(jsonData, JSONResponseChatGroup.class);
                        // A response of any other type moves on to the next attempt without a
                        // silent login.
                        if ("List<RelationChateeChatGroup>".equals(response.getType())) {
                            // an item with an id is a group the user follows
                            List<RelationChateeChatGroup> listFollowed = new ArrayList<>();
                            for (RelationChateeChatGroup relationChateeChatGroup : response.getResult()) {
                                if (relationChateeChatGroup.getId() != null) {
                                    listFollowed.add(relationChateeChatGroup);
                                }
                            }
                            return listFollowed;
                        }
                    }
                } catch (JsonSyntaxException jsonException) {
                    jsonException.printStackTrace();
                    Log.d(TAG, "JSON Data: '" + jsonData + "'");
                    // The next attempt runs after the silent login; after the third failure the
                    // loop ends.
                    alchemy.doSilentLogin();
                }
            }
            // Null means no attempt returned a valid list; onSuccess then keeps the rows already
            // shown.
            return null;
        }

        @Override
        protected void onSuccess(List<RelationChateeChatGroup> list) {
            // The adapter holds this list object, so it is refilled in place. Null (no valid
            // answer) keeps the list shown.
            if (list != null) {
                // Clearing first means the new result replaces the old rows and is not added after
                // them.
                listRelationChateeChatGroup.clear();
                listRelationChateeChatGroup.addAll(list);
                relationChateeChatGroupAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onException(Exception exception, Void... params) {
            alchemy.handleGeneralExceptions(activity, exception);
        }

        @Override
        protected void reset() {
            // Clearing the guard lets getListFollowedFeedGroup start a new load, for example after
            // returning from the profile screen.
            doListFollowedFeedGroupRequestHandler = null;
        }
    }

    /**
     * Gson fills result from the response's "result" key; its type string is checked against
     * "List<RelationChateeChatGroup>" before the list is used.
     */
    private class JSONResponseChatGroup extends JSONResponseAbstract<List<RelationChateeChatGroup>> {
        private List<RelationChateeChatGroup> result;

        public List<RelationChateeChatGroup> getResult() {
            return result;
        }

        public void setResult(List<RelationChateeChatGroup> result) {
            this.result = result;
        }
    }
}
