/*
 * Shows the device contacts as a searchable list so the user can pick one for a one-on-one
 * session, and hands the choice back to the calling screen through a result code. The contact
 * cursor comes from the application's contacts data and goes through the cursor adapter into the
 * list. Search text filters that adapter. A click stores the chosen chatee on the application
 * object and finishes with RESULT_OK, while the other buttons finish with other result codes. Two
 * background tasks, a contact refresh and a remote chatee-list fetch, each run one at a time: a
 * field holds the running task and reset() clears it.
 */
package tr.com.elrelix.etkinlik;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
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
import java.util.List;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.base.exception.RemoteSystemFailureException;
import tr.com.elrelix.dal.contacts.ContactsController;
import tr.com.elrelix.dal.contacts.TellMeContactsData;
import tr.com.elrelix.etkinlik.adapter.ChateeContactsCursorAdapter;
import tr.com.elrelix.etkinlik.json.GsonGeneralDeserializer;
import tr.com.elrelix.etkinlik.model.Chatee;
import tr.com.elrelix.tools.BaseNetworkNeedingRequestAsyncTask;
import tr.com.elrelix.tools.BaseRequestAsyncTask;
import tr.com.elrelix.tools.PermissionException;
import tr.com.elrelix.tools.drawer.OverlayContactsDrawerMenuHandler;
import tr.com.elrelix.tools.helper.HasBadgeCountDisplay;
import tr.com.elrelix.tools.helper.StreamUtils;
import tr.com.elrelix.tools.json.JSONResponseAbstract;
import tr.com.zalviro.R;

public class StartOneOnOneSessionActivity extends AlchemyBaseActivity implements HasBadgeCountDisplay {
	private static final String TAG = StartOneOnOneSessionActivity.class.getSimpleName();
	
	// Array of String containing the columns to be bind to the UI.
	private static final String[] FROM = { 
	    "display_name",
	    "formatted_phone_number", 
	    "display_name",
	    "status"
	};
	
	// Array of integers containing the resource IDs of the elements in the layout to be bound 
	private static final int[] TO = { 
	    R.id.textViewChateeDisplayName,
	    R.id.textViewChateePhoneNumber,
	    R.id.imageViewChateeProfilePicture,
	    R.id.textViewChateeStatusMessage
	};
	
	/**
	 * Request and result codes are built from the absolute hash of a fixed string, so each one
	 * keeps the same value across runs.
	 */
	public static final int REQUEST_CODE_NEW_ONE_ON_ONE_SESSION = Math.abs(
		(StartOneOnOneSessionActivity.class.getSimpleName() + ".REQUEST_CODE_NEW_ONE_ON_ONE_SESSION").hashCode()
	);
	public static final int REQUEST_CODE_ADD_CHATEE_TO_GROUP = Math.abs(
		(StartOneOnOneSessionActivity.class.getSimpleName() + ".REQUEST_CODE_ADD_CHATEE_TO_GROUP").hashCode()
    );
	public static final int RESULT_SHOW_FEED_GROUP = Math.abs(
		(StartOneOnOneSessionActivity.class.getSimpleName() + ".RESULT_SHOW_FEED_GROUP").hashCode()
	);
	
	/**
	 * Handed over by the application in onCreate and used by the refresh task's background step.
	 */
	private ContactsController contactsController;
	/**
	 * Non-null only while a refresh is running; requestRefreshContacts checks it and reset()
	 * clears it.
	 */
	private DoRefreshContactsRequestHandler doRefreshContactsRequestHandler;
	private ChateeContactsCursorAdapter chateeContactsCursorAdapter;
	private TextView textViewUnreadMessageCount;
	private DoGetListChateeRequestHandler doGetListChateeRequestHandler;
	
	/**
	 * Created only when the layout has a drawer toggle image; onDrawerMenu relies on it being set.
	 */
	private Dialog overlayDrawerDialog;
	private OverlayContactsDrawerMenuHandler overlayContactsDrawerMenuHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.start_one_on_one_session_screen);
		
		// The drawer is prepared right after setContentView because prepareDrawer looks up views
		// in this layout.
		prepareDrawer(new OverlayContactsDrawerMenuHandler(alchemy, StartOneOnOneSessionActivity.this));
		
	    contactsController = alchemy.getContactsController();   

		final TellMeContactsData tellMeContactsData = alchemy.getTellMeContactsData();
		
		// FROM and TO are matched by position, so "display_name" feeds both the name text view and
		// the profile picture view.
		chateeContactsCursorAdapter = new ChateeContactsCursorAdapter(
		    this,
		    R.layout.row_chatee,
		    tellMeContactsData,
		    FROM,
		    TO,
		    2
		);
		
		final ListView listView = (ListView) findViewById(R.id.listViewChatee);
		listView.setEmptyView(findViewById(R.id.textViewChateeEmptyView));
		
	    // An IllegalStateException from attaching the adapter is only printed, and the screen goes
	    // on without the list bound.
	    try {
		    listView.setAdapter(chateeContactsCursorAdapter);
	    } catch (IllegalStateException e) {
	    	e.printStackTrace();
	    }
	    
	    textViewUnreadMessageCount = (TextView)findViewById(R.id.textViewTotalUnreadMessageCount);
	    // Called once here so the badge is correct when the screen first appears, not only after a
	    // later update.
	    updateDisplayForBadgeCount();
	    
	    SearchView searchViewChatee = (SearchView)findViewById(R.id.searchViewChatee);
	    searchViewChatee.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false lets SearchView run its default submit handling, since filtering
				// already happens on each text change.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Whitespace-only text counts as empty: the filter is cleared and the unfiltered
				// contact updates cursor is swapped back in, undoing any earlier filtered result.
				if (newText.trim().isEmpty()) {
					chateeContactsCursorAdapter.notifyDataSetChanged();
					chateeContactsCursorAdapter.getFilter().filter("");
					chateeContactsCursorAdapter.changeCursor(tellMeContactsData.getContactUpdates());
				} else {
					chateeContactsCursorAdapter.notifyDataSetChanged();
					// Each keystroke refilters the adapter with the raw text, so "ab" filters on
					// "ab" even though typing "a" filtered first.
					chateeContactsCursorAdapter.getFilter().filter(newText);
				}
				return false;
			}
	    });
	    
		// Handle clicks on ListView items
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			
			/**
			 * This method will be invoked when an item in the ListView is clicked.
			 */
			@Override
			public void onItemClick(AdapterView<?> parentView, View childView, int position, long id){
				// Column 2 holds the chatee id and column 5 the display name. A null id
				// means the contact cannot be opened in a session, so only a toast is shown.
				String chateeId = ((Cursor)chateeContactsCursorAdapter.getItem(position)).getString(2);
				// The cursor is read again at the same position, so both values come from the same
				// row.
				String chateeDisplayName = ((Cursor)chateeContactsCursorAdapter.getItem(position)).getString(5);
				
				if(chateeId != null) {
					// A chatee the application already knows is reused; otherwise a new one is
					// built from the id alone.
					Chatee chatee = alchemy.getChatee(chateeId);
					if (chatee == null) {
						chatee = new Chatee(chateeId);
					}
					startOneOnOneSession(chatee);
				} else {
				    // Contacts without a chatee id only get a toast naming them, and the screen
				    // stays open.
				    Toast.makeText(
					    StartOneOnOneSessionActivity.this,
					    chateeDisplayName + " i\u00e7in davet mesaj\u0131 g\u00f6nderilmi\u015ftir.",
					    Toast.LENGTH_LONG
				    ).show();
				}
			}
		});
	}
	
	@Override
	public void updateDisplayForBadgeCount() {
		// Update the number on display
		// Updating UI must be done on the UI thread.
  		runOnUiThread(
  			new Runnable() {
				@Override
				public void run() {
					// Code here will run on the UI thread
					textViewUnreadMessageCount.setVisibility(View.GONE);
					
					Integer badgeCount = alchemy.getBadgeCount();
					if (badgeCount != null && badgeCount > 0) {
						textViewUnreadMessageCount.setVisibility(View.VISIBLE);
						// Counts from 1 to 99 are shown as digits, and anything from 100 up shows
						// "99+"; for example 150 shows "99+".
						textViewUnreadMessageCount.setText(badgeCount < 100 ? String.valueOf(badgeCount) : "99+");
					}					
				}
  				
  			}
  		);		
		
	}
	
	private void requestGetListChatee() {
		// A second call while the fetch is still running does nothing, because the field stays set
		// until the task's reset() clears it.
		if (doGetListChateeRequestHandler == null) {
			doGetListChateeRequestHandler = new DoGetListChateeRequestHandler(StartOneOnOneSessionActivity.this, 109108107);
			doGetListChateeRequestHandler.execute();
		}
	}

	@Override
	public void updateScreenAfterPermission(int requestCode, String[] permissions, int grantResult) {
		super.updateScreenAfterPermission(requestCode, permissions, grantResult);
		
		// When the contact-sync permission is granted after the prompt, the refresh that failed
		// for lack of it is started again.
		if (requestCode == REQUEST_CODE_PERMISSION_CONTACT_SYNC) {
			if (grantResult == PackageManager.PERMISSION_GRANTED) {
				requestRefreshContacts();
			}
		}
	}
	
	private void startOneOnOneSession(Chatee chatee) {
		// Store selected chatee
		alchemy.setSelectedChatee(chatee);
		
		setResult(Activity.RESULT_OK);
        
    	// The fade transition is set just before finish() so it applies to this screen's exit.
    	overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		finish();		
	}
	
    public void onBack(View view) {
    	setResult(Activity.RESULT_CANCELED);
    	overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    public void onBackPressed() {
    	// A back press first collapses an open search field, and only a second press leaves the
    	// screen.
    	if (! closeSearchArea()) {
    		super.onBackPressed();	
    	}
    }
    
    
    public void onClickChatSession(View view) {
    	setResult(Activity.RESULT_CANCELED);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();    	
    }
    
  public void onClickChatSessionFindFeedGroup(View view) {
    	// RESULT_SHOW_FEED_GROUP tells the caller to switch to the feed group view instead of
    	// opening a session.
    	setResult(RESULT_SHOW_FEED_GROUP);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();    	
    }
    
    public void onClickChatSessionDiscoverFeedGroup(View view) {
		// Without a network connection the screen stays open and the application shows its
		// unavailable message.
		if (alchemy.getExistsNetworkConn()) {
			setResult(JoinToFeedGroupActivity.RESULT_DISCOVER_FEED_GROUPS);
	        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	        finish();    		
		} else {
			alchemy.showNetworkUnavailableMessageDialog();
		}    	
    }


	@Override
	public void onDrawerMenu(View view) {
		// Each tap toggles the overlay drawer, and cancel() also closes it when it is open.
		if (overlayDrawerDialog.isShowing()) {
			overlayDrawerDialog.cancel();
		} else {
			overlayDrawerDialog.show();
		}
	}
	
	public void onClickRefreshContacts(View view) {
		requestRefreshContacts();
	}	
    
    /**
     * Synchronized with the null check so two calls cannot each start a refresh; a new one can
     * only start after reset() clears the field.
     */
    public synchronized void requestRefreshContacts() {   
    	if (doRefreshContactsRequestHandler == null) {
    		doRefreshContactsRequestHandler = new DoRefreshContactsRequestHandler(StartOneOnOneSessionActivity.this, null);
    		doRefreshContactsRequestHandler.execute();    		
    	}
    }
    
    private class DoRefreshContactsRequestHandler extends BaseNetworkNeedingRequestAsyncTask<Void, String> {
    	
    	/**
    	 * The activity field comes from the base task, and the superclass constructor sets it
    	 * before this initializer runs.
    	 */
    	private ProgressDialog progressDialog = activity.getProgressDialog();
    	
		protected DoRefreshContactsRequestHandler(AlchemyBaseActivity activity, Integer requestCode) {
	    	super(activity, requestCode);
	    }

		@Override
		protected String onNetworkNeedingBackgroundProcessCall(Void... params) throws Exception {
    	    // Without contact permission a PermissionException is thrown, which reaches
    	    // onException and the application's general handler.
    	    boolean grantedContactsAccessPermission = isContactsPermissionGranted(REQUEST_CODE_PERMISSION_CONTACT_SYNC);
		    if (!grantedContactsAccessPermission) {
		    	throw new PermissionException();
		    }
		    
		    // sync modified or deleted contact records from local device, before onSuccess reads them
			StartOneOnOneSessionActivity.this.alchemy.setContactsWaitingUpdate(true);
			// The waiting-for-update flag is set before the check so the controller picks up local
			// edits and deletions.
			contactsController.checkContactsWaitingForUpdate();
			// contacts who have signed up since (get-contacts-chatee.jsp)
			contactsController.updateContactsOnSync(StartOneOnOneSessionActivity.this.alchemy.getLastTimeContacsSync());
			
			return null;
		}

		@Override
		protected void onSuccess(String result) {
	        // The adapter is given a fresh contact updates cursor from the application data after
	        // the sync has written its changes.
	        chateeContactsCursorAdapter.changeCursor(StartOneOnOneSessionActivity.this.alchemy.getTellMeContactsData().getContactUpdates());
	        chateeContactsCursorAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onProgressUpdate(String... values) {
            progressDialog.setMessage(getString(R.string.general_please_wait));
            // Repeated progress updates only change the message and never open a second dialog.
            if (! progressDialog.isShowing()) {
        		progressDialog.show();      
            }
		}
		
		@Override
		protected void onException(Exception ex, Void... params) {
			StartOneOnOneSessionActivity.this.alchemy.handleGeneralExceptions(StartOneOnOneSessionActivity.this, ex);
		}
		
		@Override
		protected void reset() {
			// Clearing the field on reset lets the next requestRefreshContacts start a new task,
			// whatever the outcome of this one.
			doRefreshContactsRequestHandler = null;
			progressDialog.dismiss();
		}  	
    }

	public class DoGetListChateeRequestHandler extends BaseRequestAsyncTask<Void, List<Chatee>> {
		private final String TAG = DoGetListChateeRequestHandler.class.getSimpleName();
		
		/**
		 * Set from the activity's Application in the constructor and used for the host, cookie,
		 * silent login and exception handling.
		 */
		private AlchemyApplication alchemy;
		
		protected DoGetListChateeRequestHandler(AlchemyBaseActivity activity, Integer requestCode) {
	    	super(activity, requestCode);
			alchemy = (AlchemyApplication) activity.getApplication();
	    }

		@Override
		protected List<Chatee> onBackgroundProcessCall(Void... params) throws Exception {
						
			String uri = null;
			
			int retry = 0;
			
			List<Chatee> result = null;
			
			// At most three attempts. An empty body or a JSON syntax error, after a silent login,
			// moves on to the next try. Any parsed non-empty body ends the loop.
			while(retry < 3) {
				
				// The query parameter is always a single space, placed into the URL as it is.
				String query = " ";
				String raw = null;
				
				uri = 
						alchemy.getHostAddress() +
				        "/m2m/stdsvc/etkinlik/list-chatee.jsp?query=" +
				        query;
				
			     // request the chatee list from the remote service
			    try {
			        URL url = new URL(uri);
			        HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
			        
			        String method = "POST";
			        httpUrlConnection.setRequestMethod(method);
			        // The session cookie from the application goes with the request, so the
			        // service sees the logged-in user.
			        httpUrlConnection.setRequestProperty("Cookie", alchemy.getCookie());
			        
				    InputStream input = httpUrlConnection.getInputStream();
				    
				    StreamUtils streamUtils = new StreamUtils();
				    raw = streamUtils.convertStreamToString(input);
				    Log.d(TAG, "jsonData = " + raw);
				    
				    String FAIL = "Fail";
				    // A body starting with "Fail" throws straight out of the loop, with no retry,
				    // and reaches onException.
				    if (raw.startsWith(FAIL)) {
				    	throw new RemoteSystemFailureException("Incorrect Request");
				    }
				    
				    if (!raw.trim().isEmpty()) {
				    	GsonBuilder gsonBuilder = new GsonBuilder();
				    	// The deserializer is given the builder before create(), so whatever it
				    	// sets up on the builder is part of the resulting Gson.
				    	new GsonGeneralDeserializer(gsonBuilder);
					    Gson generalGson = gsonBuilder.create();
					    
					    JSONResponse response = generalGson.fromJson(raw, JSONResponse.class);
					    String type = response.getType();
					    
					    // Only a response whose type is "List<Chatee>" fills the result; any other
					    // type stops the loop with result still null.
					    if ("List<Chatee>".equals(type)) {
					        result = response.getResult();
					        Log.d(TAG,  type + " - Retrieved = " + result);
						    break;    					        	
					    }
					    
					    break;
				    }
			            
			    } catch (MalformedURLException e) {
			        e.printStackTrace();
			        return null;
			    
			    } catch (JsonSyntaxException e) {
			    	e.printStackTrace();
			    	Log.d(TAG, "JSON Data: '" + raw + "'");
			    	
					// A body that fails to parse is taken as a lost session, so a silent login
					// runs before the next attempt.
					alchemy.doSilentLogin();
			    }
			    
			    retry++;
			}
			
			// Null when all three attempts returned empty or unparseable bodies, or when the type
			// did not match.
			return result;
		}

		@Override
		protected void onSuccess(List<Chatee> result) {
		}
		
		@Override
		protected void onException(Exception ex, Void... params) {
			alchemy.handleGeneralExceptions(activity, ex);
		}
		
		@Override
		protected void reset() {
			// Clearing the field lets requestGetListChatee start a new fetch once this one ends.
			doGetListChateeRequestHandler = null;
		}   		
		
		/**
		 * Gson fills the private result field by reflection, and getType comes from the abstract
		 * parent.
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
			
		} // End of JSONResponse
	}
	
	public void prepareDrawer(OverlayContactsDrawerMenuHandler overlayContactsDrawerMenuHandler) {
		
		this.setDrawerMenuHandler(overlayContactsDrawerMenuHandler);
		
		ImageView imageViewDrawerToggle = (ImageView)(findViewById(R.id.imageViewDrawerToggle));
		View viewTitleBar = findViewById(R.id.viewDrawerTitleBar);
		
		// Without the toggle image no dialog is built and overlayDrawerDialog stays unset.
		if (imageViewDrawerToggle != null) {

			// Create a dialog to use as a drawer
			overlayDrawerDialog = new Dialog(StartOneOnOneSessionActivity.this, R.style.DrawerSlideAnim);
			overlayDrawerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			Window window = overlayDrawerDialog.getWindow();
			
			// A fully transparent background and no dimming leave the activity behind the drawer
			// visible and unshaded.
			window.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);				

			overlayDrawerDialog.setContentView(R.layout.drawer_content_contacts);

			int[] titleBarLocationOnScreen = new int[2];
			viewTitleBar.getLocationOnScreen(titleBarLocationOnScreen);
			// This reads the declared layout height, not the measured one, so a height given as a
			// layout constant is negative and not a pixel size.
			int titleBarHeight = viewTitleBar.getLayoutParams().height;

			window.setLayout(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
			);

			WindowManager.LayoutParams wlp = window.getAttributes();
			// Right and top gravity with x = 0 pins the drawer to the right edge.
			wlp.gravity = Gravity.RIGHT | Gravity.TOP;
			wlp.x = 0;
			// Integer division truncates first: a height of 190 gives 190 / 95 = 2, so y = top +
			// 96, and any height below 95 gives y = top.
			wlp.y = titleBarLocationOnScreen[1] + ((titleBarHeight / 95) * 48);
			
			overlayDrawerDialog.setCancelable(true);
			overlayDrawerDialog.setCanceledOnTouchOutside(true);
		
			// The menu handler gets the finished dialog so it can wire up clicks on the drawer's
			// own views.
			overlayContactsDrawerMenuHandler.setupHandlers(overlayDrawerDialog);
		}
	}
	

	public void setDrawerMenuHandler(OverlayContactsDrawerMenuHandler overlayContactsDrawerMenuHandler) {
		this.overlayContactsDrawerMenuHandler = overlayContactsDrawerMenuHandler;
	}
	

	public boolean closeSearchArea() {
		SearchView searchViewChatee = (SearchView)findViewById(R.id.searchViewChatee);
		// A non-iconified SearchView is open; it is cleared and collapsed, and true tells
		// onBackPressed that the press has been used.
		if (! searchViewChatee.isIconified()) {
			// Setting an empty query goes through the text listener, which restores the full
			// contact list.
			searchViewChatee.setQuery("", true);
			searchViewChatee.setIconified(true);
			return true;
		} else {
			return false;
		}
		
	}	
}
