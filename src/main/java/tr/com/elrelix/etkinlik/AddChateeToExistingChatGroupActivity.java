/*
 * Loads the list of chatees from the server, lets the user pick some by tapping list rows, and
 * sends each pick to the server to add it to the application's selected lookup chat group. Picks
 * are shown in a horizontal strip, and tapping a pick there removes it. Two background tasks do
 * the network work: one fetches the list from onCreate, the other posts the picks when the add
 * button handler runs. Each task is kept in a field that blocks a second start while set, and the
 * task's reset() clears that field. A finished add returns RESULT_OK and closes the screen.
 */
package tr.com.elrelix.etkinlik;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.base.exception.RemoteSystemFailureException;
import tr.com.elrelix.etkinlik.adapter.ChateeAdapter;
import tr.com.elrelix.etkinlik.adapter.HorizontalChateeAdapter;
import tr.com.elrelix.etkinlik.json.GsonGeneralDeserializer;
import tr.com.elrelix.etkinlik.model.Chatee;
import tr.com.elrelix.tools.BaseRequestAsyncTask;
import tr.com.elrelix.tools.helper.StreamUtils;
import tr.com.elrelix.tools.json.JSONResponseAbstract;
import tr.com.zalviro.R;

public class AddChateeToExistingChatGroupActivity extends AlchemyBaseActivity {
		
		private static final String TAG = AddChateeToExistingChatGroupActivity.class.getSimpleName();

		Button btnAdd;
		Button btnExit;
		SearchView searchView;

		private DoGetListChateeRequestHandler doGetListChateeRequestHandler;
		
		/**
		 * Chatees picked so far, in tap order and without duplicates. The horizontal adapter is
		 * built on this same list object, and the add task iterates it.
		 */
		List<Chatee> listAddedChatee = new ArrayList<Chatee> ();
		List<Chatee> listChatee;

		ChateeAdapter chateeAdapter;
		HorizontalChateeAdapter horizontalChateeAdapter;
		ListView listViewKullanici;
		private HorizontalScrollView horizontalScrollView;
		LinearLayout linearLayoutAddedChatee;
		String groupId;
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);

				setContentView(R.layout.add_chatee_to_old_chat_group);

				// On a fresh instance the field is always null, so the fetch always starts here.
				// The empty list then gives chateeAdapter something to show until onSuccess
				// refills it.
				if (listChatee == null) {
						requestGetListChatee();
						listChatee = new ArrayList<Chatee> ();
				}

				horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
				listViewKullanici = (ListView) findViewById(R.id.listViewChatee);
				btnAdd = (Button) findViewById(R.id.btnAdd);
				btnExit = (Button) findViewById(R.id.btnExit);
				searchView = (SearchView) findViewById(R.id.searchViewChatee);

				horizontalChateeAdapter = new HorizontalChateeAdapter(this, listAddedChatee);
				chateeAdapter = new ChateeAdapter(this, listChatee);

				linearLayoutAddedChatee = (LinearLayout) findViewById(R.id.linearLayoutAddedChatee);
				listViewKullanici.setAdapter(chateeAdapter);
				chateeAdapter.notifyDataSetChanged();
				listViewKullanici.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								// The position belongs to the adapter, so while a search filter is
								// active the item comes from the filtered rows. The contains check
								// relies on Chatee.equals, and it makes a second tap on a picked
								// chatee change nothing.
								if (!listAddedChatee.contains(chateeAdapter.getItem(position))) {
										listAddedChatee.add(chateeAdapter.getItem(position));
										horizontalChateeAdapter.notifyDataSetChanged();
										addChateeToHorizontalView();
								}
								// The strip is shown only while at least one chatee is picked.
								horizontalScrollView.setVisibility(listAddedChatee.size() > 0 ? View.VISIBLE : View.GONE);
						}
				});

				searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

						@Override
						public boolean onQueryTextSubmit(String query) {
								return false;
						}

						@Override
						public boolean onQueryTextChange(String newText) {
								// Returning false lets SearchView keep its default handling after
								// the filter runs.
								chateeAdapter.getFilter().filter(newText);

								return false;
						}
				});
		}

		public void onClickAddChateeCreate(View v) {
				if (doAddChateeToOldChatGroupRequestHandler == null) {
						// The timeout grows with the number of picks: 3 picks give 5 + 4.5 = 9.5,
						// which rounds to 10, and 4 picks give exactly 11.
						int timeoutPeriod = Math.round(5 + 1.5f * listAddedChatee.size());
						doAddChateeToOldChatGroupRequestHandler = new DoAddChateeToOldChatGroupRequestHandler(this, 109108107, timeoutPeriod);
						doAddChateeToOldChatGroupRequestHandler.execute(alchemy.getSelectedLookupChatGroup().getId());
				}
		}

		public void onClickAddChateeBack(View v) {
				// Both lists are dropped and no result is set before finishing, unlike onBack,
				// which sets RESULT_CANCELED.
				listAddedChatee = null;
				listChatee = null;
				finish();
		}

		public void onBack(View v) {
				setResult(RESULT_CANCELED);
				finish();
		}
		
		private void requestGetListChatee() {
				// A non-null handler means a fetch is already running, so the call does nothing.
				if (doGetListChateeRequestHandler == null) {
						doGetListChateeRequestHandler = new DoGetListChateeRequestHandler(this, 109108107);
						doGetListChateeRequestHandler.execute();
				}
		}

		public void addChateeToHorizontalView() {
				// The strip is rebuilt from scratch, so child i always shows listAddedChatee item
				// i.
				linearLayoutAddedChatee.removeAllViews();

				for (int i = 0; i < listAddedChatee.size(); ++i) {
						View addSeciliFriendtoLinearLayout = horizontalChateeAdapter.getView(i, null, linearLayoutAddedChatee);
						linearLayoutAddedChatee.addView(addSeciliFriendtoLinearLayout);
						addSeciliFriendtoLinearLayout.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View view) {
										// The index is read when the click happens instead of
										// using the loop's i. Earlier removals shift the children,
										// and removing the item from the list and the view
										// together keeps the two indices in step.
										int i = linearLayoutAddedChatee.indexOfChild(view);
										listAddedChatee.remove(horizontalChateeAdapter.getItem(i));
										linearLayoutAddedChatee.removeView(view);
										horizontalScrollView.setVisibility(listAddedChatee.size() > 0 ? View.VISIBLE : View.GONE);
								}

						});
				}
		}
		
		/**
		 * Fetches all chatees in the background, stores them on the application and refills the
		 * activity's list adapter.
		 */
		public class DoGetListChateeRequestHandler extends BaseRequestAsyncTask<Void, List<Chatee>> {

				private final String TAG = DoGetListChateeRequestHandler.class.getSimpleName();
				
				private AlchemyApplication alchemy;

				protected DoGetListChateeRequestHandler(AlchemyBaseActivity activity, Integer taskId) {
						super(activity, taskId);
						
						alchemy = (AlchemyApplication) activity.getApplication();
				}

				@Override
				protected List<Chatee> onBackgroundProcessCall(Void... arg0) throws Exception {
						URL url = null;

	  				int counter = 0;
	  				
	  				// Up to three attempts are made. Only an empty body or a JsonSyntaxException,
	  				// which first triggers a silent login, leads to another attempt. A "Fail" body
	  				// throws, a parsed reply returns, a MalformedURLException returns null, and
	  				// any other exception leaves the method.
	  				while (counter < 3) {
		  				counter++;
		  				
		  				String urlStr = alchemy.getHostAddress() + "/m2m/stdsvc/etkinlik/list-chatee.jsp?query=";
		  				
		  				String jsonData = null;
		  				
		  				try {
								url = new URL(urlStr);
		
								HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
								urlConnection.setRequestMethod("POST");
								urlConnection.setRequestProperty("Cookie", alchemy.getCookie());
								
			  				InputStream in = urlConnection.getInputStream();
		
								StreamUtils streamUtils = new StreamUtils();
								jsonData = streamUtils.convertStreamToString(in);
								
								Log.d(TAG, "jsonData = " + jsonData);
								
								// The "Fail" check runs on the untrimmed body, so leading
								// whitespace would skip it.
								if (jsonData.startsWith("Fail")) {
										throw new RemoteSystemFailureException("Incorrect Request");
								} else if (!jsonData.trim().isEmpty()) {
		
										GsonBuilder gsonBuilder = new GsonBuilder();
										// registers its type adapters on the builder
										new GsonGeneralDeserializer(gsonBuilder);
										
										Gson gson = gsonBuilder.create();
				
										JSONResponse jsonResponse = gson.fromJson(jsonData, JSONResponse.class);
				
										// The reply's type tag must be exactly "List<Chatee>". Any
										// other tag returns null, and onSuccess then leaves the
										// shown list as it is.
										if ("List<Chatee>".equals(jsonResponse.getType())) {
												Log.d(TAG, "List<Chatee> - Retrieved = " + jsonResponse.getResult());
												return jsonResponse.getResult();
										} else {
												return null;
										}
								}
							} catch (MalformedURLException e) {
									e.printStackTrace();
									
									return null;
							} catch (JsonSyntaxException e) {
									e.printStackTrace();
									
									Log.d(TAG, "JSON Data: '" + jsonData + "'");
									alchemy.doSilentLogin();
							}
	  				}
	  				
	  				// Reached only after three attempts all ended in an empty body or a JSON
	  				// error.
	  				return null;
				}

				@Override
				protected void onSuccess(List<Chatee> listChatee) {
						// On null the current list and adapter stay unchanged. The adapter was
						// built on the earlier list object, so its contents are refilled through
						// clear and addAll instead of relying on the field reassignment.
						if (listChatee != null) {
								AddChateeToExistingChatGroupActivity.this.listChatee = listChatee;
								
								alchemy.setListChatee(listChatee);
								
								AddChateeToExistingChatGroupActivity.this.chateeAdapter.clear();
								AddChateeToExistingChatGroupActivity.this.chateeAdapter.addAll(listChatee);
								AddChateeToExistingChatGroupActivity.this.chateeAdapter.notifyDataSetChanged();
						}
				}

				/**
				 * Gson fills result by its field name, and getType comes from
				 * JSONResponseAbstract.
				 */
				public class JSONResponse extends JSONResponseAbstract<List<Chatee>> {
						private List<Chatee> result;

						public JSONResponse() {
						}

						@Override
						public List<Chatee> getResult() {
								return result;
						}

						@Override
						public void setResult(List<Chatee> result) {
								this.result = result;
						}
				}
				
				@Override
				protected void onException(Exception e, Void... params) {
						alchemy.handleGeneralExceptions(activity, e);
				}

				@Override
				protected void reset() {
						// Clearing the field lets requestGetListChatee start a new fetch.
						doGetListChateeRequestHandler = null;
				}
		}
		
		private DoAddChateeToOldChatGroupRequestHandler doAddChateeToOldChatGroupRequestHandler;
		
		/**
		 * Adds every picked chatee to the selected group, one POST per chatee, then closes the
		 * screen with RESULT_OK.
		 */
		private class DoAddChateeToOldChatGroupRequestHandler extends BaseRequestAsyncTask<String, String> {

				protected DoAddChateeToOldChatGroupRequestHandler(AlchemyBaseActivity activity, Integer taskId, int timeoutPeriod) {
						super(activity, taskId);
						
						setTimeoutPeriod(timeoutPeriod);
				}

				@Override
				protected String onBackgroundProcessCall(String... params) throws Exception {
						Chatee chatee;
						
						HttpURLConnection urlConnection = null;
						
						String groupId = AddChateeToExistingChatGroupActivity.this.alchemy.getSelectedLookupChatGroup().getId();

						// The requests run one after another. If one throws, the loop stops, and
						// chatees already sent stay added. Response bodies are only logged and
						// never checked.
						for (Chatee selectedChatee: listAddedChatee) {
								chatee = selectedChatee;

								String chateeId = chatee.getId();

								URL url = new URL(AddChateeToExistingChatGroupActivity.this.alchemy.getHostAddress()
			  							+ "/m2m/stdsvc/etkinlik/add-chatee-to-chat-group.jsp?"
			  							+ "groupId=" + groupId + "&"
			  							+ "chateeId=" + chateeId + "&"
			  									+ "isOwner=false");
								
								urlConnection = (HttpURLConnection) url.openConnection();
								// The nested finally blocks close the stream and then disconnect,
								// even when reading fails.
								try {
										urlConnection.setRequestMethod("POST");
										urlConnection.setRequestProperty("Cookie", AddChateeToExistingChatGroupActivity.this.alchemy.getCookie());
										
										InputStream in = urlConnection.getInputStream();
										String jsonData;
										try {
												StreamUtils streamUtils = new StreamUtils();
												jsonData = streamUtils.convertStreamToString(in);
										} finally {
												in.close();
										}
										
										Log.d(TAG, "addChateeToGroup.jsonData = " + jsonData);
								} finally {
										urlConnection.disconnect();
								}
						}
						
						return null;
				}

				@Override
				protected void onSuccess(String data) {
						Toast.makeText(AddChateeToExistingChatGroupActivity.this, "seçili kişileri gruba eklediniz.", Toast.LENGTH_LONG).show();
						
						// The current group name is cleared before the result is set and the
						// activity finishes.
						AddChateeToExistingChatGroupActivity.this.alchemy.setCurrentGroupName(null);
						
						AddChateeToExistingChatGroupActivity.this.setResult(RESULT_OK);
						AddChateeToExistingChatGroupActivity.this.finish();
				}
				
				@Override
				protected void onException(Exception e, String... params) {
						AddChateeToExistingChatGroupActivity.this.alchemy.handleGeneralExceptions(activity, e);
				}

				@Override
				protected void reset() {
						// Clearing the field lets onClickAddChateeCreate start a new add request.
						doAddChateeToOldChatGroupRequestHandler = null;
				}
		}

}
