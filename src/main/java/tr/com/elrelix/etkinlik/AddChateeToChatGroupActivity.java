/*
 * Lets the user pick chatees from a searchable list and create a private chat group containing
 * them. onCreate starts a background fetch of the chatee list, and its success callback refills
 * the list adapter. Tapping a row appends that chatee to listAddedChatee and rebuilds the
 * horizontal strip of selected chatees; tapping a chip in the strip removes it. The create button
 * sends the group name and every selected id in one form POST, and a ChatSession reply is stored
 * in the application object before the activity finishes with RESULT_OK. Each running request is
 * held in a field so repeated taps start no second one, and the handler's reset clears that field.
 */
package tr.com.elrelix.etkinlik;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.base.exception.RemoteSystemFailureException;
import tr.com.elrelix.dal.chatsession.ChatSessionExtended;
import tr.com.elrelix.etkinlik.adapter.ChateeAdapter;
import tr.com.elrelix.etkinlik.adapter.HorizontalChateeAdapter;
import tr.com.elrelix.etkinlik.json.GsonGeneralDeserializer;
import tr.com.elrelix.etkinlik.model.ChatSession;
import tr.com.elrelix.etkinlik.model.Chatee;
import tr.com.elrelix.etkinlik.model.LookupChatGroup;
import tr.com.elrelix.tools.BaseRequestAsyncTask;
import tr.com.elrelix.tools.helper.StreamUtils;
import tr.com.elrelix.tools.image.ImageLoader;
import tr.com.elrelix.tools.json.JSONResponseAbstract;
import tr.com.zalviro.R;

/**
 * listAddedChatee is shared between the UI click handlers and the create task, which reads it on
 * its background thread to build the request body.
 */
public class AddChateeToChatGroupActivity extends AlchemyBaseActivity {

	private static final String TAG = AddChateeToChatGroupActivity.class.getSimpleName();
	/**
	 * Starts null; onCreate replaces it with an empty list so ChateeAdapter has a list to wrap,
	 * and onSuccess later swaps in the fetched list.
	 */
	private List<Chatee> listChatee;
	/**
	 * Selected chatees in tap order. HorizontalChateeAdapter wraps this same list, so the strip
	 * shows whatever is added to or removed from it.
	 */
	private List<Chatee> listAddedChatee = new ArrayList<Chatee>();
	private ChateeAdapter chateeAdapter;
	private HorizontalChateeAdapter horizontalChateeAdapter;
	private String groupId;
	private ImageLoader imageLoader;
	private LinearLayout linearLayoutAddedChatee;
	/**
	 * Non-null while a fetch is running; requestGetListChatee checks it so only one fetch runs at
	 * a time.
	 */
	private DoGetListChateeRequestHandler doGetListChateeRequestHandler;
	private HorizontalScrollView horizontalScrollView;
	/**
	 * Guards the create button the same way: while a create request exists, further taps do
	 * nothing.
	 */
	private DoAddGroupAndAddChateeRequestHandler doAddGroupAndAddChateeRequestHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_chatee_to_chat_group);
		// The fetch starts before the adapters exist. Its result arrives later through onSuccess,
		// which fills chateeAdapter in place.
		if (listChatee == null) {
			requestGetListChatee();
			listChatee = new ArrayList<Chatee>();
		}
		horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
		ListView listViewChatee = (ListView) findViewById(R.id.listViewChatee);
		SearchView searchViewChatee = (SearchView) findViewById(R.id.searchViewChatee);
		horizontalChateeAdapter = new HorizontalChateeAdapter(
				AddChateeToChatGroupActivity.this, listAddedChatee);
		chateeAdapter = new ChateeAdapter(AddChateeToChatGroupActivity.this, listChatee);
		linearLayoutAddedChatee = (LinearLayout)findViewById(R.id.linearLayoutAddedChatee);
		imageLoader = new ImageLoader(AddChateeToChatGroupActivity.this);
		
		listViewChatee.setAdapter(chateeAdapter);
		chateeAdapter.notifyDataSetChanged();
		listViewChatee.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View itemClicked,
					int position, long id) {
				// The contains check keeps a chatee from being selected twice, so a repeated tap
				// on the same row changes nothing.
				if (!listAddedChatee.contains(chateeAdapter.getItem(position))) {
					listAddedChatee.add(chateeAdapter.getItem(position));
					horizontalChateeAdapter.notifyDataSetChanged();
					// Rebuilds every chip rather than appending one, so the strip always matches
					// listAddedChatee.
					addChateeToHorizontalView();
				}
				// Runs on every tap, so the strip appears once the first chatee is added.
				horizontalScrollView.setVisibility(listAddedChatee.size()>0? View.VISIBLE : View.GONE);
			}
		});
		searchViewChatee.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String arg0) {
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				// Filters on each keystroke. Returning false leaves SearchView's default handling
				// in place.
				chateeAdapter.getFilter().filter(newText);
			
				return false;
			}
		});
	}
	
	public void onClickAddChateeBack(View view) {
		// Finishes without calling setResult, unlike onBack, which sets RESULT_CANCELED
		// explicitly.
		listAddedChatee = null;
		listChatee = null;
		finish();
	}

	public void onClickAddChateeCreate(View view) {
		if (doAddGroupAndAddChateeRequestHandler == null) {
			// Timeout grows with the number of chatees being added
			int timeoutLimit = Math.round((listAddedChatee.size() * 1.5f)) + 5;
			// Worked values: 4 chatees give round(6.0) + 5 = 11; 3 chatees give round(4.5) = 5,
			// plus 5 = 10.
			doAddGroupAndAddChateeRequestHandler = new DoAddGroupAndAddChateeRequestHandler(AddChateeToChatGroupActivity.this,
					Integer.valueOf(109108107),
					timeoutLimit);
			// The group name comes from the application object, not from any view on this screen.
			doAddGroupAndAddChateeRequestHandler.execute(alchemy.getCurrentGroupName());
		}
	}
	
	public void addChateeToHorizontalView() {
		// Clears the strip, then inflates one view per selected chatee with no recycled view,
		// keeping the strip in list order.
		linearLayoutAddedChatee.removeAllViews();
		for (int i = 0; i < listAddedChatee.size(); i++) {
			View view = horizontalChateeAdapter.getView(i, null, linearLayoutAddedChatee);
			linearLayoutAddedChatee.addView(view);
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// The child index equals the chatee's position in listAddedChatee. The strip
					// is built in list order, and each removal drops the list entry and its view
					// together, so the two stay aligned.
					int index = linearLayoutAddedChatee.indexOfChild(view);
					listAddedChatee.remove(horizontalChateeAdapter.getItem(index));
					linearLayoutAddedChatee.removeView(view);
					
					horizontalScrollView.setVisibility(listAddedChatee.size()>0? View.VISIBLE : View.GONE);
				}
			});
		}
	}

	private void requestGetListChatee() {
		if (doGetListChateeRequestHandler == null) {
			doGetListChateeRequestHandler = new DoGetListChateeRequestHandler(
					AddChateeToChatGroupActivity.this,
					Integer.valueOf(109108107));
			doGetListChateeRequestHandler.execute();
		}
	}
	
	public void onBack(View view){
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Loads the full chatee list from the server and hands it to the activity's adapter.
	 */
	public class DoGetListChateeRequestHandler extends
			BaseRequestAsyncTask<Void, List<Chatee>> {
		private AlchemyApplication alchemy;
		private final String TAG = DoGetListChateeRequestHandler.class
				.getSimpleName();

		protected DoGetListChateeRequestHandler(AlchemyBaseActivity activity,
				Integer processMessageResId) {
			super(activity, processMessageResId);
			alchemy = (AlchemyApplication) activity.getApplication();
		}

		@Override
		protected List<Chatee> onBackgroundProcessCall(Void... params)
				throws Exception {
			// Up to three attempts. An empty reply or a JSON syntax error moves on to the next
			// attempt. A "Fail" reply throws, which ends all attempts. A reply of the wrong type,
			// or a malformed URL, returns null at once.
			for (int i = 0; i < 3; i++) {
				String sURL = alchemy.getHostAddress()
						+ "/m2m/stdsvc/etkinlik/list-chatee.jsp?query=";
				String jsonData = null;
				try {
					URL url = new URL(sURL);
					HttpURLConnection connection;
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Cookie", alchemy.getCookie());
					// IOExceptions are not caught in this loop, so a connection error ends the
					// retries and reaches onException.
					InputStream is = connection.getInputStream();
					jsonData = new StreamUtils().convertStreamToString(is);
					Log.d(TAG, "jsonData = " + jsonData);
					// The "Fail" prefix is checked on the raw text, before the trim used in the
					// empty check.
					if (jsonData.startsWith("Fail")) {
						throw new RemoteSystemFailureException(
								"Incorrect Request");
					} else {
						if (jsonData.trim().isEmpty()) {
							continue;
						}
						GsonBuilder gsonBuilder = new GsonBuilder();
						// The deserializer object is created only for its effect on the builder;
						// no reference to it is kept.
						new GsonGeneralDeserializer(gsonBuilder);
						Gson gson = gsonBuilder.create();
						JSONResponse jsonResponse = gson.fromJson(jsonData,
								JSONResponse.class);
						// Only a reply tagged "List<Chatee>" yields data. Any other tag returns
						// null, which onSuccess ignores.
						if ("List<Chatee>".equals(jsonResponse.getType())) {
							Log.d(TAG,
									"List<Chatee> - Retrieved = "
											+ jsonResponse.getResult());
							return jsonResponse.getResult();
						} else {
							return null;
						}
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					return null;
				} catch (com.google.gson.JsonSyntaxException e) {
					e.printStackTrace();
					Log.d(TAG, "JSON Data: '" + jsonData + "'");
					// After a parse error the session is refreshed with a silent login, and the
					// loop tries again.
					alchemy.doSilentLogin();
				}
			}
			return null;

		}

		@Override
		protected void onSuccess(List<Chatee> result) {
			// On a null result the adapter keeps the empty list created in onCreate.
			if (result != null) {
				listChatee = result;
				// Caches the list in the application object as well as in this activity.
				alchemy.setListChatee(result);
				chateeAdapter.clear();
				chateeAdapter.addAll(result);
				chateeAdapter.notifyDataSetChanged();
			}
		}
		
		@Override
		protected void onException(Exception e, Void... params) {
			alchemy.handleGeneralExceptions(activity, e);
		}

		@Override
		protected void reset() {
			doGetListChateeRequestHandler = null;
		}
		
		/**
		 * Gson target for the list reply: the type tag from the base class plus a list of chatees.
		 */
		public class JSONResponse extends JSONResponseAbstract<List<Chatee>> {

			private List<Chatee> result;

			@Override
			public List<Chatee> getResult() {
				return result;
			}

			@Override
			public void setResult(List<Chatee> result) {
				this.result = result;
			}
		}
	}

	/**
	 * Gson target for a LookupChatGroup reply, used by the add-group flow.
	 */
	public class JSONResponse extends
			JSONResponseAbstract<LookupChatGroup> {

		private LookupChatGroup result;

		public LookupChatGroup getResult() {
			return result;
		}

		public void setResult(LookupChatGroup result) {
			this.result = result;
		}

	}
	
	/**
	 * Runs when the create button is tapped. It creates the group and adds all selected chatees in
	 * a single request.
	 */
	private class DoAddGroupAndAddChateeRequestHandler extends
			BaseRequestAsyncTask<String, ChatSession> {

		protected DoAddGroupAndAddChateeRequestHandler(AlchemyBaseActivity activity,
				Integer processMessageResId, int timeoutLimit) {
			super(activity, processMessageResId);
			// The timeout scales with the selection size, as computed in onClickAddChateeCreate.
			setTimeoutPeriod(timeoutLimit ) ;
		}

		@Override
		protected ChatSession onBackgroundProcessCall(String... params)
				throws Exception {
			for (int i = 0; i < 3; i++) {
				String jsonData = null;
				try {
					String groupName = Uri.encode(params[0]).trim();
					URL url = new URL(alchemy.getHostAddress() + "/m2m/stdsvc/etkinlik/create-private-group.jsp" +
							"?pname=" + groupName);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Cookie", alchemy.getCookie());
					String urlParameters = "pname=" + groupName;
					// Adds one chateeId pair per selection. For example, ids 7 and 9 give
					// "pname=X&chateeId=7&chateeId=9". With nothing selected, only pname is sent.
					for (Chatee iterable_element : listAddedChatee) {
						urlParameters += "&chateeId=" + iterable_element.getId();
					}
					new StreamUtils().prepareForUrlEncodedFormDataRequest(
							connection, urlParameters);
					InputStream is = connection.getInputStream();
					jsonData = new StreamUtils().convertStreamToString(is);
					Log.d(TAG, "jsonData = " + jsonData);
					if (jsonData.startsWith("Fail")) {
						throw new RemoteSystemFailureException(
								"Incorrect Create Private Group Request");
					} else {
						if (jsonData.trim().isEmpty()) {
							continue;
						}

						// A JSONException from this parse is not caught in the loop, so non-JSON
						// text ends the task through onException.
						JSONObject jObj = new JSONObject(jsonData);
						// A reply of another type falls through to the next attempt instead of
						// returning. The reply is the new group's ChatSession, as parsed below.
						if (ChatSession.class.getSimpleName().equals(
								jObj.getString("type"))) {

							GsonBuilder gsonBuilder = new GsonBuilder();

							new GsonGeneralDeserializer(gsonBuilder);
							Gson gson = gsonBuilder.create();
							JSONResponseChatSession jsonResponse = gson.fromJson(
									jsonData, JSONResponseChatSession.class);
							Log.d(TAG, "chatSession = " + jsonResponse.getResult());
							// The connection is disconnected only on this success path.
							connection.disconnect();
							return jsonResponse.getResult();
						}
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (com.google.gson.JsonSyntaxException e) {
					e.printStackTrace();
					Log.d(TAG, "JSON Data: '" + jsonData + "'");
					alchemy.doSilentLogin();
				}
			}
			// Reached after three attempts with no usable reply. onSuccess then ignores the null
			// and the activity stays open.
			return null;
		}

		@Override
		protected void onSuccess(ChatSession result) {
			if (result == null)
				return;
			// The converted session is saved into the session store and also set as the current
			// session.
			ChatSessionExtended chatSessionExtended = alchemy
					.getTellMeChatSessionData().chatSessionConverter(result);
			alchemy.getTellMeChatSessionData().updateChatSession(chatSessionExtended);
			alchemy.setChatSession(chatSessionExtended);
			// The name is cleared only once the group exists, so a failed create can be tapped again.
			alchemy.setCurrentGroupName(null);
			setResult(RESULT_OK);
			finish();
		}

		@Override
		protected void onException(Exception e, String... params) {
			alchemy.handleGeneralExceptions(activity, e);
		}

		@Override
		protected void reset() {
			doAddGroupAndAddChateeRequestHandler = null;
		}
	}
	
	/**
	 * A two-step variant: it first creates the group through add-group.jsp, then adds each chatee
	 * with its own request. Its reset clears the same field as the one-request handler.
	 */
	private class AddGroupAddChateeRequestHandler extends
		BaseRequestAsyncTask<String, ChatSession> {
	
		protected AddGroupAddChateeRequestHandler(AlchemyBaseActivity activity,
			Integer processMessageResId, int timeoutLimit) {
			super(activity, processMessageResId);
			setTimeoutPeriod(timeoutLimit ) ;
		}
	
		@Override
		protected ChatSession onBackgroundProcessCall(String... params)
			throws Exception {
			for (int i = 0; i < 3; i++) {
				String jsonData = null;
				try {
					String groupName = Uri.encode(params[0]).trim();
					URL url = new URL(alchemy.getHostAddress() + "/m2m/stdsvc/etkinlik/add-group.jsp" +
							"?pname=" + groupName);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Cookie", alchemy.getCookie());
					InputStream is = connection.getInputStream();
					jsonData = new StreamUtils().convertStreamToString(is);
					Log.d(TAG, "jsonData = " + jsonData);
					if (jsonData.startsWith("Fail")) {
						throw new RemoteSystemFailureException(
								"Incorrect Add Group Request");
					} else {
						if (jsonData.trim().isEmpty()) {
							continue;
						}
	
						JSONObject jObj = new JSONObject(jsonData);
						// The reply must be tagged LookupChatGroup; its id becomes the groupId in
						// each addChateeToGroup call.
						if (LookupChatGroup.class.getSimpleName().equals(
								jObj.getString("type"))) {
	
							GsonBuilder gsonBuilder = new GsonBuilder();
	
							new GsonGeneralDeserializer(gsonBuilder);
							Gson gson = gsonBuilder.create();
							JSONResponse jsonResponse = gson.fromJson(
									jsonData, JSONResponse.class);
							Log.d(TAG, "lookupChatGroup = " + jsonResponse.getResult());
							connection.disconnect();
							ChatSession chatSession = null;
							// Each call overwrites chatSession, so the value returned comes from
							// the last chatee. An empty selection returns null, and a failed add
							// for one chatee does not stop the loop.
							for (Chatee iterable_element : listAddedChatee) {
								chatSession = addChateeToGroup(jsonResponse.getResult(),
										iterable_element, false);
							}		
							return chatSession;
						}
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (com.google.gson.JsonSyntaxException e) {
					e.printStackTrace();
					Log.d(TAG, "JSON Data: '" + jsonData + "'");
					alchemy.doSilentLogin();
				}
			}
			return null;
		}
		
		/**
		 * Sends one POST per chatee. "Fail" replies and JSON errors are caught here and give null,
		 * while IOExceptions propagate to the calling task.
		 */
		private ChatSession addChateeToGroup(LookupChatGroup chatGroup, Chatee chatee, boolean isOwner) throws IOException {
			String jsonData = null;
			try {
				URL url = new URL(alchemy.getHostAddress() + "/m2m/stdsvc/etkinlik/add-chatee-to-chat-group.jsp?groupId=" + chatGroup.getId()
						+ "&chateeId=" + chatee.getId() + "&isOwner=" + isOwner);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Cookie", alchemy.getCookie());
				InputStream is = connection.getInputStream();
				jsonData = new StreamUtils().convertStreamToString(is);
				Log.d(TAG, "addChateeToGroup.jsonData = " + jsonData);
				// The response is fully read before disconnecting, so parsing below works on the
				// saved string.
				connection.disconnect();
				if (jsonData.startsWith("Fail")) {
					throw new RemoteSystemFailureException(
							"Incorrect Signup Request");
				} else {
					if (jsonData.trim().isEmpty()) {
						return null;
					}
	
					JSONObject jObj = new JSONObject(jsonData);
					if (ChatSession.class.getSimpleName().equals(
							jObj.getString("type"))) {
	
						GsonBuilder gsonBuilder = new GsonBuilder();
	
						new GsonGeneralDeserializer(gsonBuilder);
						Gson gson = gsonBuilder.create();
						JSONResponseChatSession jsonResponse = gson.fromJson(
								jsonData, JSONResponseChatSession.class);
						return jsonResponse.getResult();
					}
				}
			} catch (RemoteSystemFailureException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	
		@Override
		protected void onSuccess(ChatSession result) {
			// Same as the one-request handler's onSuccess, except the current group name is left
			// unchanged.
			if (result == null)
				return;
			ChatSessionExtended chatSessionExtended = alchemy
					.getTellMeChatSessionData().chatSessionConverter(result);
			alchemy.getTellMeChatSessionData().updateChatSession(chatSessionExtended);
			alchemy.setChatSession(chatSessionExtended);
			setResult(RESULT_OK);
			finish();
		}
	
		@Override
		protected void onException(Exception e, String... params) {
			alchemy.handleGeneralExceptions(activity, e);
		}
	
		@Override
		protected void reset() {
			doAddGroupAndAddChateeRequestHandler = null;
		}
	}
	


	/**
	 * Gson target shared by both create paths: a type tag plus a single ChatSession.
	 */
	public class JSONResponseChatSession extends JSONResponseAbstract<ChatSession> {
		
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
