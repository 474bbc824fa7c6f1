/*
 * A screen that fetches the groups the signed-in user can broadcast to and shows them in a list.
 * onCreate builds the views and starts one background request through
 * getListRelationChateeChatGroup; the nested handler posts to the server with the session cookie,
 * parses the JSON reply with Gson and passes the list to onSuccess. onSuccess adds the list to the
 * adapter, or closes the screen when nothing came back. Tapping any row opens
 * ChatGroupsAndChatsActivity.
 */
package tr.com.elrelix.etkinlik;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.base.exception.RemoteSystemFailureException;
import tr.com.elrelix.etkinlik.adapter.RelationChateeChatGroupAdapterAtChateeProfile;
import tr.com.elrelix.etkinlik.json.GsonGeneralDeserializer;
import tr.com.elrelix.etkinlik.model.RelationChateeChatGroup;
import tr.com.elrelix.tools.BaseRequestAsyncTask;
import tr.com.elrelix.tools.helper.StreamUtils;
import tr.com.elrelix.tools.json.JSONResponseAbstract;
import tr.com.zalviro.R;

public class AddBulkMessageActivity extends AlchemyBaseActivity {
	
	private static final String TAG = AddBulkMessageActivity.class.getSimpleName();

	ListView listView;
	RelationChateeChatGroupAdapterAtChateeProfile relationChateeChatGroupAdapter;
	
	DoListRelationChateeChatGroupRequestHandler doListRelationChateeChatGroupRequestHandler;
	
	/**
	 * Starts empty. Groups from the server reach the screen through the adapter in onSuccess.
	 */
	List<RelationChateeChatGroup> listRelationChateeChatGroup = new ArrayList<RelationChateeChatGroup>();
	
	EditText editTextGroupName;
	ImageView imageViewDrawerToggle;
	
	SearchView searchView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.add_bulk_message);
		editTextGroupName = (EditText) findViewById(R.id.editText);
		imageViewDrawerToggle = (ImageView) findViewById(R.id.imageViewDrawerToggle);
		searchView = (SearchView) findViewById(R.id.searchViewRelationChateeChatChatGroup);
		
		listView = (ListView) findViewById(R.id.listViewChatee);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Toast.makeText(AddBulkMessageActivity.this, "Session Açılıyor.", Toast.LENGTH_LONG).show();
				Intent intent = new Intent(AddBulkMessageActivity.this, ChatGroupsAndChatsActivity.class);
				startActivity(intent);
			}
		});
		

		// The list is always empty here, so each onCreate starts a request.
		if (listRelationChateeChatGroup.isEmpty()) {
			getListRelationChateeChatGroup();
		}

		relationChateeChatGroupAdapter = new RelationChateeChatGroupAdapterAtChateeProfile(AddBulkMessageActivity.this, listRelationChateeChatGroup);
		listView.setAdapter(relationChateeChatGroupAdapter);
	}
	
	private void getListRelationChateeChatGroup() {
		// Only one request may run at a time. reset() clears this field so a later call can start
		// a new one.
		if(doListRelationChateeChatGroupRequestHandler==null){
			doListRelationChateeChatGroupRequestHandler =  new DoListRelationChateeChatGroupRequestHandler(this,109108107);
			doListRelationChateeChatGroupRequestHandler.execute();
		}
	}
	
	public void onBack(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	
	/**
	 * Does the network work in onBackgroundProcessCall and hands its result to onSuccess, or its
	 * failure to onException.
	 */
	private class DoListRelationChateeChatGroupRequestHandler extends BaseRequestAsyncTask<Void,List<RelationChateeChatGroup>>{
		
		protected DoListRelationChateeChatGroupRequestHandler(AlchemyBaseActivity activity, Integer requestId) {
			super(activity, requestId);
		}

		@Override
		protected List<RelationChateeChatGroup> onBackgroundProcessCall(Void... params) throws Exception {
			try {
				URL url = new URL(AddBulkMessageActivity.this.alchemy.getHostAddress() + "/m2m/stdsvc/etkinlik/get-list-followed-lookup-chat-group.jsp");
				
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				// The request is authenticated only by the cookie held on alchemy.
				conn.setRequestProperty("Cookie", AddBulkMessageActivity.this.alchemy.getCookie());

				String jsonData;
				InputStream is = conn.getInputStream();
				StreamUtils streamUtils = new StreamUtils();
				jsonData = streamUtils.convertStreamToString(is);
				Log.d(TAG, "jsonData = " + jsonData);
				// The server marks failure with a body that starts with "Fail", not with an HTTP
				// status, so the text is checked before parsing.
				if (jsonData.startsWith("Fail")) {
					throw new RemoteSystemFailureException("Incorrect Signup Request");
				}			

				if(!jsonData.trim().isEmpty()) {
					GsonBuilder jsonBuilder = new  GsonBuilder();
					// The deserializer is given the builder before create(), so whatever it
					// registers applies to the Gson built on the next line.
					new GsonGeneralDeserializer(jsonBuilder);
					Gson gson = jsonBuilder.create();
					JSONResponseChatGroup response = gson.fromJson(jsonData, JSONResponseChatGroup.class);

					String responseResultType = response.getType();
					// The "type" field names the payload. Any other value falls through to the
					// null return.
					if("List<RelationChateeChatGroup>".equals(responseResultType)){
						Log.d(TAG, "List<RelationChateeChatGroup> Retrieved = " + response.getResult());
						return response.getResult();
					}
				}
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onSuccess(List<RelationChateeChatGroup> result) {			
			// A null or empty result counts as "no groups". The screen closes and a toast explains
			// why.
			if (result == null || result.size()==0){
				activity.finish();
				Toast.makeText(AddBulkMessageActivity.this,"Hiç bir grupta yayıncı değilsiniz \"", Toast.LENGTH_LONG).show();
			}else {
				relationChateeChatGroupAdapter.addAll(result);
				relationChateeChatGroupAdapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onException(Exception e, Void... params) {
			AddBulkMessageActivity.this.alchemy.handleGeneralExceptions(activity, e);
		}

		@Override
		protected void reset() {
			// Clearing the field lets getListRelationChateeChatGroup start a new request.
			doListRelationChateeChatGroupRequestHandler=null;
		}
		
		/**
		 * A typed holder so Gson can fill result as a List of RelationChateeChatGroup. The
		 * no-argument constructor lets Gson create it.
		 */
		private class JSONResponseChatGroup extends JSONResponseAbstract<List<RelationChateeChatGroup>> {
			private List<RelationChateeChatGroup> result;
			
			public JSONResponseChatGroup(){}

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
}
