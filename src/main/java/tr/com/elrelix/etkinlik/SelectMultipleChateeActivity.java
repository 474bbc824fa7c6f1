/*
 * Lets the user pick chat contacts from a searchable, cursor-backed list and hands the choice back
 * to the calling screen. The request code sets the mode. For group or conference requests, each
 * tap adds a contact to a strip of removable chips. For any other request code, a tap asks for
 * confirmation and returns one contact at once. The selection lives in two lists:
 * listSelectedContacts holds the contacts in strip order, and listAddedChateeIds holds their
 * chatee ids, which also block repeat picks. Approving either stores the list on alchemy or posts
 * a create-private-group request in the background and stores the returned chat session before
 * finishing.
 */
package tr.com.elrelix.etkinlik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.base.exception.RemoteSystemFailureException;
import tr.com.elrelix.dal.chatsession.ChatSessionExtended;
import tr.com.elrelix.dal.contacts.PhoneContact;
import tr.com.elrelix.dal.contacts.TellMeContactsData;
import tr.com.elrelix.etkinlik.adapter.ChateeContactsCursorAdapter;
import tr.com.elrelix.etkinlik.adapter.HorizontalViewContactsAdapter;
import tr.com.elrelix.etkinlik.json.GsonGeneralDeserializer;
import tr.com.elrelix.etkinlik.model.ChatSession;
import tr.com.elrelix.etkinlik.model.Chatee;
import tr.com.elrelix.etkinlik.model.LookupChatGroup;
import tr.com.elrelix.tools.BaseRequestAsyncTask;
import tr.com.elrelix.tools.TellMeStringUtils;
import tr.com.elrelix.tools.helper.StreamUtils;
import tr.com.elrelix.tools.json.JSONResponseAbstract;
import tr.com.zalviro.R;

public class SelectMultipleChateeActivity extends AlchemyBaseActivity {
	private static final String TAG = SelectMultipleChateeActivity.class.getSimpleName();

	/**
	 * Paired by position with TO, so both arrays must keep four entries in the same order;
	 * display_name appears twice because it feeds both the name text and the profile picture view.
	 */
	private static final String[] FROM = { "display_name",
			"formatted_phone_number",
			"display_name",
			"status"};

	private static final int[] TO = { R.id.textViewChateeDisplayName, R.id.textViewChateePhoneNumber,
			R.id.imageViewChateeProfilePicture, R.id.textViewChateeStatusMessage };

	/**
	 * Used by addChateeToGroup; onCreate registers the general deserializer on it before any
	 * request is sent.
	 */
	private GsonBuilder gsonBuilder = new GsonBuilder();
	
	/**
	 * Each request code is the absolute value of the hashCode of the class name joined to the
	 * constant's name; String.hashCode depends only on the characters, so the value is the same on
	 * every run and in every caller.
	 */
	public static final int REQUEST_CODE_SELECT_MULTIPLE_CHATEE_TO_CONFERENCE =
			Math.abs((SelectMultipleChateeActivity.class.getSimpleName()+".REQUEST_CODE_SELECT_MULTIPLE_CHATEE_TO_CONFERENCE").hashCode());
	public static final int REQUEST_CODE_SELECT_MULTIPLE_CHATEE_TO_GROUP =
			Math.abs((SelectMultipleChateeActivity.class.getSimpleName()+".REQUEST_CODE_SELECT_MULTIPLE_CHATEE_TO_GROUP").hashCode());
	public static final int REQUEST_CODE_SELECT_SINGLE_CHATEE_TO_GROUP =
			Math.abs((SelectMultipleChateeActivity.class.getSimpleName()+".REQUEST_CODE_SELECT_SINGLE_CHATEE_TO_GROUP").hashCode());

	private ChateeContactsCursorAdapter chateeContactsCursorAdapter;
	private HorizontalViewContactsAdapter horizontalViewContactsAdapter;
	private HorizontalScrollView horizontalScrollView;
	private ImageButton buttonApprove;
	private LinearLayout linearLayoutAddedChatee;
	/**
	 * Chatee ids already picked or passed in by the caller; a tap on a row whose id is here is
	 * ignored, and removing a chip takes its id back out.
	 */
	private List<String> listAddedChateeIds = new ArrayList<String>();
	private boolean isMultipleMode = false;
	/**
	 * Contacts in the order their chips appear; this list changes only by appending, by removal at
	 * a chip's child index, or by a full rebuild, which keeps indexes in step with the strip.
	 */
	private List<PhoneContact> listSelectedContacts = new ArrayList<PhoneContact>();
	private boolean isSelectionOfConferenceMembers;
	public static final String EXTRA_LIST_ADDED_CHATEE_IDS = "listAddedChateeIds";

	private DoAddGroupAndAddChateeRequestHandler doAddGroupAndAddChateeRequestHandler;
	private DoAddChateeToChatGroupRequestHandler doAddChateeToChatGroupRequestHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.select_multiple_chatee_screen);

		// The caller's ids replace the empty default list, so those contacts start out as already
		// taken.
		if(getIntent().hasExtra(EXTRA_LIST_ADDED_CHATEE_IDS)) {
			listAddedChateeIds = getIntent().getStringArrayListExtra(EXTRA_LIST_ADDED_CHATEE_IDS);
		}
		
		// The deserializer object is not kept; it is built only for what its constructor does to
		// gsonBuilder.
		new GsonGeneralDeserializer(gsonBuilder);
		
		// getRequestCode() comes from the base activity; group and conference requests both turn
		// on multiple mode, but only conference requests return the list directly instead of
		// creating a group.
		isSelectionOfConferenceMembers = (getRequestCode() == REQUEST_CODE_SELECT_MULTIPLE_CHATEE_TO_CONFERENCE);
		if(getRequestCode() == REQUEST_CODE_SELECT_MULTIPLE_CHATEE_TO_GROUP || isSelectionOfConferenceMembers) {
			isMultipleMode = true;
		}
		
		final TellMeContactsData tellMeContactsData = alchemy.getTellMeContactsData();

		chateeContactsCursorAdapter = new ChateeContactsCursorAdapter(
				this,
				R.layout.row_chatee,
				tellMeContactsData,
				FROM, 
				TO, 
				CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		
		// The adapter is handed the id list so it can mark rows already picked; chip removal calls
		// notifyDataSetChanged so rows are redrawn.
		chateeContactsCursorAdapter.setListAddedChateeIds(listAddedChateeIds);
		
		horizontalScrollView = (HorizontalScrollView)findViewById(R.id.horizontalScrollView);
		
		linearLayoutAddedChatee = (LinearLayout)findViewById(R.id.linearLayoutAddedChatee);
		horizontalViewContactsAdapter = new HorizontalViewContactsAdapter(this, listSelectedContacts);
		buttonApprove = (ImageButton)findViewById(R.id.imageButtonSelectMultipleChateeApprove);
		
		ListView lv = (ListView) findViewById(R.id.listViewChatee);
		lv.setEmptyView(findViewById(R.id.textViewChateeEmptyView));
		
		// If the list rejects the adapter with IllegalStateException, the trace is printed and the
		// screen carries on without an adapter.
		try {
			lv.setAdapter(chateeContactsCursorAdapter);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		
		SearchView searchView = (SearchView) findViewById(R.id.searchViewChatee);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String arg0) {
				return false;
			}
			@Override
			public boolean onQueryTextChange(String searchText) {
				// A blank or whitespace-only query, such as "  ", clears the filter and swaps in a
				// fresh cursor from getContactUpdates; CursorAdapter.changeCursor closes the
				// previous cursor. Any other text goes to the filter untrimmed.
				if(searchText.trim().isEmpty()) {
					chateeContactsCursorAdapter.notifyDataSetChanged();
					chateeContactsCursorAdapter.getFilter().filter("");
					chateeContactsCursorAdapter.changeCursor(tellMeContactsData.getContactUpdates());
				} else {
					chateeContactsCursorAdapter.notifyDataSetChanged();
					chateeContactsCursorAdapter.getFilter().filter(searchText);
				}
				// Returning false leaves the SearchView's default handling in place.
				return false;
			}
		});
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// Cursor positioned at the clicked row
				final Cursor cursor = (Cursor) chateeContactsCursorAdapter.getItem(position);

				// Columns are read by position, so these indexes depend on the column order of the
				// cursor the contacts data supplies; contact id and version are parsed as ints and
				// fall back to -1 when null.
				String contactId = cursor.getString(1);
				String chateeId = cursor.getString(2);
				String displayName = cursor.getString(5);
				String nickName = cursor.getString(5);
				String phoneNumber = cursor.getString(3);
				String version = cursor.getString(10);
				
				// Multiple mode greys the tapped row at once. It adds the contact to both lists
				// and rebuilds the strip only if the contact has a chatee id that is not already
				// picked.
				if(isMultipleMode) {
					if(view!=null) {
						TextView textViewChateeDisplayName = (TextView)view.findViewById(R.id.textViewChateeDisplayName);
						TextView textViewChateeStatusMessage = (TextView)view.findViewById(R.id.textViewChateeStatusMessage);
						textViewChateeDisplayName.setTextColor(Color.GRAY);
						textViewChateeStatusMessage.setText(R.string.chatee_is_currently_selected);
					}
					
					if(chateeId!=null) {
						if(!listAddedChateeIds.contains(chateeId)) {
							PhoneContact phoneContact;
							phoneContact = new PhoneContact(contactId!=null?Integer.parseInt(contactId):-1, null, displayName, nickName, phoneNumber, phoneNumber, version!=null?Integer.parseInt(version):-1);
							phoneContact.setChateeId(chateeId);
							listSelectedContacts.add(phoneContact);
							listAddedChateeIds.add(chateeId);
							horizontalViewContactsAdapter.notifyDataSetChanged();
							
							addChateeToHorizontalView();
							// Right after an add the size is at least one, so the approve button
							// and strip become visible here.
							int visibility = (listAddedChateeIds.size()>0) ? View.VISIBLE : View.GONE;
							buttonApprove.setVisibility(visibility);
							horizontalScrollView.setVisibility(visibility);
						}
					}
				} else {
					// Single mode: a contact with an unpicked chatee id gets a yes/no dialog
					// naming it and the selected lookup chat group. Yes stores it on alchemy,
					// appends it and finishes through onAddChateeToChatGroup. An already-picked
					// contact gets no response.
					if(chateeId!=null) {
						if(!listAddedChateeIds.contains(chateeId)) {
							final PhoneContact phoneContact;
							phoneContact = new PhoneContact(contactId!=null?Integer.parseInt(contactId):-1, null, displayName, nickName, phoneNumber, phoneNumber, version!=null?Integer.parseInt(version):-1);
							phoneContact.setChateeId(chateeId);
							
							AlertDialog.Builder builder = new AlertDialog.Builder(SelectMultipleChateeActivity.this);
					        builder.setTitle(R.string.add_chatee_to_chat_group_confirm_title);
					        builder.setMessage(getResources().getString(R.string.add_chatee_to_chat_group_confirm_message, phoneContact.getDisplayName(), alchemy.getSelectedLookupChatGroup().getPname()));
					        builder.setPositiveButton(R.string.general_action_yes, new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int which) {
					            	alchemy.setSelectedContact(phoneContact);
					            	listSelectedContacts.add(phoneContact);
					            	dialog.dismiss();
					            	onAddChateeToChatGroup();
					            	if(view!=null) {
										TextView textViewChateeDisplayName = (TextView)view.findViewById(R.id.textViewChateeDisplayName);
										TextView textViewChateeStatusMessage = (TextView)view.findViewById(R.id.textViewChateeStatusMessage);
										textViewChateeDisplayName.setTextColor(Color.GRAY);
										textViewChateeStatusMessage.setText(R.string.chatee_is_currently_selected);
									}
					            }
					        });
					        builder.setNegativeButton(R.string.general_action_no, new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int which) {
					                dialog.dismiss();
					            }
					        });
					        builder.show();
						}
					} else {
						// A row without a chatee id only shows a long toast that includes the
						// display name; nothing is selected.
						Toast.makeText(SelectMultipleChateeActivity.this, displayName + " için davet mesajı gönderilmiştir.", Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		
		// For a conference, the ids passed in are turned back into chips by looking each one up
		// with alchemy.getChatee. Ids that find no chatee get no contact while their id stays in
		// listAddedChateeIds. A missing contact id or version becomes -1.
		if(isSelectionOfConferenceMembers && listAddedChateeIds!=null && listAddedChateeIds.size()>0) {
			listSelectedContacts.clear();
			for (String addedChateeId : listAddedChateeIds) {
				Chatee chatee = alchemy.getChatee(addedChateeId);
				if(chatee!=null) {
					PhoneContact phoneContact;
					phoneContact = new PhoneContact(chatee.getContactId()!=null?chatee.getContactId():-1, null, chatee.getDisplayName(), chatee.getNickName(), chatee.getCachePhoneNumber(), chatee.getCachePhoneNumber(), chatee.getVersion()!=null?chatee.getVersion():-1);
					phoneContact.setChateeId(addedChateeId);
					listSelectedContacts.add(phoneContact);
				}
			}
			horizontalViewContactsAdapter.notifyDataSetChanged();
			
			addChateeToHorizontalView();
			int visibility = (listAddedChateeIds.size()>0) ? View.VISIBLE : View.GONE;
			buttonApprove.setVisibility(visibility);
			horizontalScrollView.setVisibility(visibility);
		}
	}
	
	public void onClickAddChateeBack(View view) {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Only one create-group task runs at a time: further taps are ignored until the task's reset()
	 * clears the field. For conferences no request is sent; the selected contacts are stored and
	 * the screen finishes with RESULT_OK.
	 */
	public void onClickAddChateeCreate(View view) {
		if(!isSelectionOfConferenceMembers) {
			if(doAddGroupAndAddChateeRequestHandler==null) {
				doAddGroupAndAddChateeRequestHandler = new DoAddGroupAndAddChateeRequestHandler(SelectMultipleChateeActivity.this, 109108107);
				doAddGroupAndAddChateeRequestHandler.execute(alchemy.getCurrentGroupName());
			}
		} else {
			alchemy.setListSelectedContacts(listSelectedContacts);
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	/**
	 * Clears the pending group name and stores the selected contacts on alchemy before finishing
	 * with RESULT_OK; the dialog's yes button sets the selected contact just before calling this.
	 */
	public void onAddChateeToChatGroup() {
		alchemy.setCurrentGroupName(null);
		alchemy.setListSelectedContacts(listSelectedContacts);
		setResult(Activity.RESULT_OK);
		finish();
	}
	
	public void addChateeToHorizontalView() {
		// The strip is rebuilt from scratch each time, adding one child per selected contact in
		// order, which keeps the child indexes aligned with listSelectedContacts.
		linearLayoutAddedChatee.removeAllViews();

		View.OnClickListener onRemoveClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The tapped chip's child index is used as the index into listSelectedContacts, and
				// the removed contact's chatee id is then taken out of listAddedChateeIds.
				int index = linearLayoutAddedChatee.indexOfChild(view);
				PhoneContact removedContact = listSelectedContacts.remove(index);
				listAddedChateeIds.remove(removedContact.getChateeId());
				linearLayoutAddedChatee.removeView(view);
				// Removing the last chip hides the strip and the approve button again.
				int visibility = (listAddedChateeIds.size()>0) ? View.VISIBLE : View.GONE;
				buttonApprove.setVisibility(visibility);
				horizontalScrollView.setVisibility(visibility);
				chateeContactsCursorAdapter.notifyDataSetChanged();
			}
		};

		// Each chip view is created fresh, with null passed as convertView, and all chips share
		// one click listener.
		for (int i = 0 ; i < listSelectedContacts.size() ; i++) {
			View viewRowChateeX = horizontalViewContactsAdapter.getView(i, null, linearLayoutAddedChatee);

			linearLayoutAddedChatee.addView(viewRowChateeX);
			viewRowChateeX.setOnClickListener(onRemoveClickListener);
		}

		// The scroll is posted 100 ms later so the new chips are laid out first and the strip can
		// scroll to its right end, where the newest chip sits.
		horizontalScrollView.postDelayed(new Runnable() {
	        @Override
			public void run() {
	        	horizontalScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
	        }
	    }, 100L);
	}
	
	/**
	 * Stores the chosen chatee on alchemy and finishes with RESULT_OK.
	 */
	private void startOneOnOneSession(Chatee chatee) {
		alchemy.setSelectedChatee(chatee);
		setResult(Activity.RESULT_OK);
		finish();
	} 
	
	/**
	 * Gson fills result from a response whose type is ChatSession.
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
	
	public class JSONResponse extends JSONResponseAbstract<LookupChatGroup> {
		private LookupChatGroup result;

		@Override
		public LookupChatGroup getResult() {
			return result;
		}

		@Override
		public void setResult(LookupChatGroup result) {
			this.result = result;
		}
	}
	
	public void onBack(View view) {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	/**
	 * Posts group id, chatee id and the owner flag as query parameters with the session cookie. A
	 * body starting with "Fail" raises RemoteSystemFailureException, which is caught here, so the
	 * caller gets null. Malformed JSON for Gson triggers a silent login and also yields null.
	 * IOException and JSONException from org.json reach the caller.
	 */
	private ChatSession addChateeToGroup(LookupChatGroup chatGroup, Chatee chatee, boolean isOwner) throws IOException, JSONException {
		String jsonData = null;
		try {
			URL url = new URL(alchemy.getHostAddress() + "/m2m/stdsvc/etkinlik/add-chatee-to-chat-group.jsp?" +
					"groupId=" + chatGroup.getId() +
					"&chateeId=" + chatee.getId() +
					"&isOwner=" + isOwner);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Cookie", alchemy.getCookie());
			InputStream is = connection.getInputStream();
			jsonData = new StreamUtils().convertStreamToString(is);
			Log.d(TAG, "addChateeToGroup.jsonData = " + jsonData);
			connection.disconnect();
			
			if(jsonData.startsWith("Fail")) {
				throw new RemoteSystemFailureException("Incorrect Add Chatee To ChatGroup Request");
			}
			
			// An empty body, or one whose "type" names anything other than ChatSession, returns
			// null; a body without "type" makes getString throw JSONException.
			if (!jsonData.trim().isEmpty()) {
				JSONObject jsonObject = new JSONObject(jsonData);
				String objectType = jsonObject.getString("type");
				if(ChatSession.class.getSimpleName().equals(objectType)) {
					Gson gson = gsonBuilder.create();
					return gson.fromJson(jsonData, JSONResponseChatSession.class).getResult();
				}				
			}
		} catch (RemoteSystemFailureException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			Log.d(TAG, "JSON Data: '"+jsonData+"'");
			alchemy.doSilentLogin();
		}
		return null;
	}
	
	private class DoAddGroupAndAddChateeRequestHandler extends BaseRequestAsyncTask<String, ChatSession> {
		protected DoAddGroupAndAddChateeRequestHandler(AlchemyBaseActivity activity, Integer dialogId) {
			super(activity, dialogId);
		}
		
		@Override
		protected ChatSession onBackgroundProcessCall(String... params) throws Exception {
			// Up to three attempts. The loop moves on only when a MalformedURLException,
			// JSONException or JsonSyntaxException is caught, or when the body is empty or not a
			// ChatSession; any other exception leaves on the current attempt. Example: two
			// non-ChatSession replies followed by a ChatSession reply return that session on the
			// third attempt.
			for (int i = 0; i < 3; i++) {
				String jsonData = null;
				try {
					// params[0] is the current group name given to execute; it is Java-escaped
					// first, then URI-encoded and trimmed.
					String encodedChatGroupName = Uri.encode(StringEscapeUtils.escapeJava(params[0])).trim();
					// The parameter name comes from TellMeStringUtils and the value is the current
					// time in milliseconds, so each request URL differs from the last.
					String paramName = TellMeStringUtils.getDynamicParamName() + "="+System.currentTimeMillis();
					URL url = new URL(alchemy.getHostAddress() + "/m2m/stdsvc/etkinlik/create-private-group.jsp?"+paramName);
					HttpURLConnection connection = (HttpURLConnection)url.openConnection();
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Cookie", alchemy.getCookie());
					// Form body: the timed parameter, then pname, then one chateeId pair per
					// selected contact in strip order. With chatee ids a and b, it ends
					// "&pname=<name>&chateeId=a&chateeId=b".
					String data = TellMeStringUtils.getDynamicParamName() + "="+System.currentTimeMillis()+ "&pname="+encodedChatGroupName;
					for(PhoneContact pc : listSelectedContacts) {
						data += "&chateeId="+pc.getChateeId();
					}
					new StreamUtils().prepareForUrlEncodedFormDataRequest(connection, data);
					InputStream is = null;
					try {
					is = connection.getInputStream();
					jsonData = new StreamUtils().convertStreamToString(is);
					Log.d(TAG, "jsonData = " + jsonData);

					if(jsonData.startsWith("Fail")) {
						throw new RemoteSystemFailureException("Incorrect Create Private Group Request");
					}
					
					if (!jsonData.trim().isEmpty()) {
						JSONObject jsonObject = new JSONObject(jsonData);
						String objectType = jsonObject.getString("type");
						if(ChatSession.class.getSimpleName().equals(objectType)) {

							// A new builder gets the same deserializer registration as gsonBuilder
							// before parsing.
							GsonBuilder builder = new GsonBuilder();
							new GsonGeneralDeserializer(builder);
							Gson gson = builder.create();
							
							ChatSession chatSession = gson.fromJson(jsonData, JSONResponseChatSession.class).getResult();
							Log.d(TAG, "chatSession = " + chatSession);
							connection.disconnect();
							return chatSession;
						}
					}
					} finally {
						if (is != null) {
							is.close();
						}
						connection.disconnect();
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
					// A JSONException, such as a body that is not a JSON object, triggers a silent
					// login before the next attempt.
					alchemy.doSilentLogin();
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
					Log.d(TAG, "JSON Data: '"+jsonData+"'");
					alchemy.doSilentLogin();
				}
			}
			return null;
		}

		@Override
		protected void onSuccess(ChatSession chatSession) {
			// A null result, meaning no attempt produced a session, leaves the screen open with
			// nothing stored.
			if (chatSession == null)
				return;
			// The session is converted, saved in the chat session store and made current, and the
			// pending group name is cleared before returning RESULT_OK.
			ChatSessionExtended chatSessionExtended = alchemy.getTellMeChatSessionData().chatSessionConverter(chatSession);
			alchemy.getTellMeChatSessionData().updateChatSession(chatSessionExtended);
			alchemy.setChatSession(chatSessionExtended);
			alchemy.setCurrentGroupName(null);
			setResult(Activity.RESULT_OK);
			finish();
		}
		
		@Override
		protected void onException(Exception e, String... params) {
			alchemy.handleGeneralExceptions(activity, e);
		}

		/**
		 * Clears the activity's handle so the approve button can start a new task.
		 */
		@Override
		protected void reset() {
			doAddGroupAndAddChateeRequestHandler = null;
		}
	}
	
	/**
	 * Adds one chatee to an existing group through addChateeToGroup, with a timeout set on the
	 * base task.
	 */
	private class DoAddChateeToChatGroupRequestHandler extends BaseRequestAsyncTask<String, ChatSession> {
		protected DoAddChateeToChatGroupRequestHandler(AlchemyBaseActivity activity, Integer dialogId, int timeout) {
			super(activity, dialogId);
			setTimeoutPeriod(timeout);
		}
		
		@Override
		protected ChatSession onBackgroundProcessCall(String... params) throws Exception {
			// params[0] builds the group and params[1] the chatee; only their ids go into the
			// request URL.
			LookupChatGroup chatGroup = new LookupChatGroup(params[0]);
			Chatee chatee = new Chatee(params[1]);
			// A null result from addChateeToGroup is returned at once; another attempt, up to
			// three, starts only when MalformedURLException or JsonSyntaxException reaches this
			// loop.
			for (int i = 0; i < 3; i++) {
				try {
					return addChateeToGroup(chatGroup, chatee, false);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
					alchemy.doSilentLogin();
				}
			}
			return null;
		}

		@Override
		protected void onSuccess(ChatSession chatSession) {
			if (chatSession == null)
				return;
			ChatSessionExtended chatSessionExtended = alchemy.getTellMeChatSessionData().chatSessionConverter(chatSession);
			// Unlike the create-group task, this also stores the selected contacts and leaves the
			// pending group name unchanged.
			alchemy.setListSelectedContacts(listSelectedContacts);
			alchemy.getTellMeChatSessionData().updateChatSession(chatSessionExtended);
			alchemy.setChatSession(chatSessionExtended);
			
			setResult(Activity.RESULT_OK);
			finish();
		}
		
		@Override
		protected void onException(Exception e, String... params) {
			alchemy.handleGeneralExceptions(activity, e);
		}

		@Override
		protected void reset() {
			doAddChateeToChatGroupRequestHandler = null;
		}
	}
}
