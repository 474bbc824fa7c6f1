/*
 * Shows one chat session's messages and lets the user send text, attachments, locations, forwards
 * and conference invitations into it; for feed groups it also shows a link menu and an embedded
 * web view. onCreate takes the current session from the shared application object (alchemy), loads
 * the newest page of stored messages into listRelationConversation, which the adapter also reads,
 * and onResume appends rows stored since then. Background handlers fetch older messages, follow a
 * feed, refresh group members and report notified or delivered states; each posts its result back
 * on the UI thread through the update and updateDisplay methods. The shared state is
 * currChatSession, the message list with its currentMessageCount and maxMessageCount counters,
 * isSelectionMode, and the handler fields that reset sets back to null when a task ends.
 */
package tr.com.elrelix.etkinlik;
import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.base.exception.RemoteSystemFailureException;
import tr.com.elrelix.conference.StartVideoConferenceActivity;
import tr.com.elrelix.dal.chatsession.ChatSessionExtended;
import tr.com.elrelix.dal.relationconversation.HelperCursorToRelationConversationConverter;
import tr.com.elrelix.dal.relationconversation.TellMeRelationConversationData;
import tr.com.elrelix.etkinlik.adapter.AdapterExtensionGroupDetail;
import tr.com.elrelix.etkinlik.adapter.TestRelationConversationAdapter;
import tr.com.elrelix.etkinlik.disk.UploaderActivity;
import tr.com.elrelix.etkinlik.gif.GifViewerActivity;
import tr.com.elrelix.etkinlik.helper.HelperWebPageLink;
import tr.com.elrelix.etkinlik.helper.IncompleteMessageStatus;
import tr.com.elrelix.etkinlik.helper.TypeMessage;
import tr.com.elrelix.etkinlik.helper.TypeNotificationStatus;
import tr.com.elrelix.etkinlik.helper.TypeUploadError;
import tr.com.elrelix.etkinlik.helper.handler.DoGetListExtensionGroupDetailRequestHandler;
import tr.com.elrelix.etkinlik.json.GsonGeneralDeserializer;
import tr.com.elrelix.etkinlik.model.ChatSession;
import tr.com.elrelix.etkinlik.model.Chatee;
import tr.com.elrelix.etkinlik.model.ExtensionGroupDetail;
import tr.com.elrelix.etkinlik.model.LookupChatGroup;
import tr.com.elrelix.etkinlik.model.Message;
import tr.com.elrelix.etkinlik.model.RelationChateeChatGroup;
import tr.com.elrelix.etkinlik.model.RelationConversation;
import tr.com.elrelix.etkinlik.service.UpdaterService;
import tr.com.elrelix.tools.BaseNetworkNeedingRequestAsyncTask;
import tr.com.elrelix.tools.BaseRequestAsyncTask;
import tr.com.elrelix.tools.TellMeStringUtils;
import tr.com.elrelix.tools.drawer.AttachmentDrawerMenuHandler;
import tr.com.elrelix.tools.drawer.AudioPlayerHandler;
import tr.com.elrelix.tools.drawer.OverlayChateeRelationConversationDrawerMenuHandler;
import tr.com.elrelix.tools.drawer.OverlayRelationConversationDrawerMenuHandler;
import tr.com.elrelix.tools.drawer.RecAudioDialogHandler;
import tr.com.elrelix.tools.helper.NewRecordsAwareHashSet;
import tr.com.elrelix.tools.helper.RelationConversationComparator;
import tr.com.elrelix.tools.helper.StreamUtils;
import tr.com.elrelix.tools.image.FileCache;
import tr.com.elrelix.tools.image.ImageLoader;
import tr.com.elrelix.tools.image.ImageLoaderChatee;
import tr.com.elrelix.tools.json.JSONResponseAbstract;
import tr.com.elrelix.tools.json.JSONResponseListAbstract;
import tr.com.elrelix.tools.menu.AttachmentMenuPopup;
import tr.com.elrelix.tools.net.HtmlFileDownloadManager;
import tr.com.elrelix.tools.net.HtmlFileProcessorThread;
import tr.com.elrelix.tools.net.NotAnHtmlFileException;
import tr.com.zalviro.R;

/*
 * Conversation screen. Holds the network request handlers for loading,
 * notifying and delivering conversation messages, the asset progress helper,
 * and a small delayed-hide runnable for the previous-date label.
 */
@SuppressWarnings("unchecked")
public class RelationConversationActivity extends AlchemyBaseActivity {
	
	// Constants
	public static final String _EMPTY_LAST_ENTRY = "(*)";
	/**
	 * TAG is built from the model class RelationConversation, not from this activity, so every log
	 * line from this screen carries the model's simple name.
	 */
	private static final String TAG = RelationConversation.class.getSimpleName();
	
	/**
	 * Each request and result code is the hash of the activity's simple name plus the constant's
	 * name. String.hashCode is fixed by the Java spec, so the value is the same on every run, and
	 * renaming the class or the constant changes it. Math.abs makes it non-negative for every hash
	 * except Integer.MIN_VALUE, which stays negative.
	 */
	// forward selected messages to another chat session
	public static final int REQUEST_CODE_FORWARD_MESSAGES = Math.abs((RelationConversationActivity.class.getSimpleName() + ".REQUEST_CODE_FORWARD_MESSAGES").hashCode());
	/**
	 * onCreate compares getRequestCode() with this value and, when they match, forwards the
	 * messages already selected in alchemy into the session being opened, then clears the
	 * selection.
	 */
	public static final int REQUEST_CODE_FORWARD_MESSAGES_EXIST = Math.abs((RelationConversationActivity.class.getSimpleName() + ".REQUEST_CODE_FORWARD_MESSAGES_EXIST").hashCode());
	/**
	 * Set as the result when a forward went to exactly one receiving session; the activity then
	 * finishes so its caller can react to that result.
	 */
	public static final int RESULT_CODE_FORWARD_CHAT_SESSION = Math.abs((RelationConversationActivity.class.getSimpleName() + ".RESULT_CODE_FORWARD_CHAT_SESSION").hashCode());

	/**
	 * These request and result codes are plain statics rather than final, but they are computed
	 * with the same hash scheme as the constants above.
	 */
	public static int REQUEST_CODE_CHOOSE_FILE = Math.abs((RelationConversationActivity.class.getSimpleName() + ".REQUEST_CODE_CHOOSE_FILE").hashCode());
	public static int REQUEST_CODE_RECORD_AUDIO = Math.abs((RelationConversationActivity.class.getSimpleName() + ".REQUEST_CODE_RECORD_AUDIO").hashCode());
	public static int REQUEST_CODE_VIEW_PROFILE = Math.abs((RelationConversationActivity.class.getSimpleName() + ".REQUEST_CODE_VIEW_PROFILE").hashCode());
	/**
	 * A fixed literal rather than a hash; onClickAttachLocation starts the map picker with it and
	 * onActivityResult matches it to build a location message from the returned extras.
	 */
	public static int REQUEST_CODE_LOCATION = 65432;
	/**
	 * Both contact actions in the chatee dialog start the system contacts editor with this code;
	 * onActivityResult then refreshes the app's contact records whatever the result code is.
	 */
	public static int REQUEST_CODE_ADD_CONTACT = Math.abs((RelationConversationActivity.class.getSimpleName() + ".REQUEST_CODE_ADD_CONTACT").hashCode());
	
	/**
	 * Set as the result when the user taps the send-message entry in the chatee dialog, just
	 * before this activity finishes.
	 */
	public static int RESULT_CODE_START_CHAT_SESSION = Math.abs((RelationConversationActivity.class.getSimpleName() + ".RESULT_CODE_START_CHAT_SESSION").hashCode());
	
	/**
	 * onConversationSendText measures the Java-escaped message text in bytes with this charset to
	 * enforce the size limit.
	 */
	public static final Charset CharSet_UTF8 = Charset.forName("utf-8");
	
	// INNER CLASSES
	private class TextViewPrevDateCloseAction implements Runnable {
		/**
		 * Set by cancel so that a run posted earlier leaves the label alone; showSnackbar both
		 * sets it and removes the pending callback before posting a new action.
		 */
		private boolean cancelled = false;
		
		@Override
		public void run() {
			// Only a live action hides the label, so a newer date shown by showSnackbar keeps its
			// own full 2500 ms on screen.
			if (!cancelled) {
				textViewPrevDate.setVisibility(View.GONE);
			}
		}
		
		public void cancel() {
			cancelled = true;
		}
	}
	
	// REQUEST HANDLERS
	private class DoGetListExtensionGroupDetailInnerRequestHandler extends DoGetListExtensionGroupDetailRequestHandler {
		/**
		 * No handler id is passed to the base request handler.
		 */
		public DoGetListExtensionGroupDetailInnerRequestHandler(AlchemyBaseActivity context) {
			super(context, null);
		}
		@Override
		public List<ExtensionGroupDetail> onBackgroundProcessCall(
				String... params) throws Exception {
			// The fetch waits 700 ms on the background thread before the base request runs; an
			// interrupt only prints its stack trace and the request still goes ahead.
			try {
				Thread.sleep(700);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return super.onBackgroundProcessCall(params);
		}
		@Override
		protected void onSuccess(List<ExtensionGroupDetail> result) {
			// On success the fetched feed items are sorted into the three feed menu buttons by
			// arrangeMenu before the button list hook runs.
			arrangeMenu(result);
			updateGUIGroupButtonsList();
		}
		@Override
		protected void reset() {
			// Clearing the field marks the task as finished; readyUpFeedMenuAndShow creates a new
			// handler on every call without reading this field.
			doGetListExtensionGroupDetailRequestHandler = null;
		}
	}
    
    /**
     * Stops an upload in progress by aborting the FTP client's current data transfer on a
     * background thread; its success and exception hooks do nothing. cancelUploadProgress and
     * removeMessageFromProccesorIfNeeded start it only when alchemy has an FTP client and no
     * cancel task is already running.
     */
    public class DoCancelUploadRequestHandler extends BaseRequestAsyncTask<RelationConversation, Void> {
		protected DoCancelUploadRequestHandler(AlchemyBaseActivity context, Integer handlerId) {
			super(context, handlerId);
		}
		@Override
		protected void onSuccess(Void result) {
			
		}
		@Override
		protected Void onBackgroundProcessCall(RelationConversation... params) throws Exception {
			// The passed conversation is not read; the abort applies to whatever transfer the
			// client is running at that moment.
			alchemy.getFtpClient().abortCurrentDataTransfer(true);
			return null;
		}
		@Override
		protected void onException(Exception e, RelationConversation... params) {
			
		}
		@Override
		protected void reset() {
			// Setting the field back to null lets the next cancel request start a new task.
			doCancelUploadRequestHandler = null;
		}
	}
	
	// INSERTABLES
	private Dialog overlayDrawerDialog;
	/**
	 * Built anew by prepareDrawerChatee each time onDrawerMenu runs for a one-on-one chat.
	 */
	private Dialog overlayChateeDrawerDialog;
	/**
	 * Built once in onCreate by prepareDrawerPlayer and shown by onShowAudoiPlayer after the
	 * player handler gets its uri and mime type.
	 */
	private Dialog audioPlayerDialog;
	/**
	 * Built once in onCreate by prepareDrawerAttachment, placed right below the title bar.
	 */
	private Dialog attachmentDrawerDialog;
	/**
	 * Built once in onCreate by prepareDrawerRec; onClickAttachWithRecordAudio toggles it and
	 * cancelRecordProcess closes it when the activity stops.
	 */
	private Dialog recAudioDrawerDialog;
	
	
	private TextView textViewConversationTitle;
	private ImageView attachmentMenuButton;
	private ImageView takePhotoMenuButton;
	private ImageView emojiButton;
	private EmojiconsPopup emojiPopup;
	private LinearLayout linearLayoutConversationSendMessage;
	/**
	 * The message input; keepIncompleteMessageStatus saves its text and selection as a draft,
	 * onCreate restores such a draft, and the emoji popup writes into it.
	 */
	EditText editTextConversationText;
	private ImageButton imageButtonConversationSendText;
	private ImageView imageButtonConversationRecordAudio;
	private ListView listViewConversation;
	private LinearLayout linearLayoutConversationNonActiveSession;
	private ImageView imageViewConversationFeedMenu;
	private ImageView imageViewConversationProfileImage;
	private ImageView imageViewDrawerToggle;
	/**
	 * This and the copy and forward views are found lazily by their getters the first time
	 * updateDisplayMessageSelectionMode needs them.
	 */
	private View textViewInfoSelectedMessages;
	/**
	 * Shows the first 16 characters of the session sort key, or the group member names once they
	 * are known; it is hidden during selection mode.
	 */
	private TextView textViewConversationLastEntryTime;
	private View imageViewCopySelectedMessages;
	private View imageViewForwardSelectedMessages;
	private LinearLayout linearLayoutSelectedMessages;
	/**
	 * Floating date label that showSnackbar shows for 2500 ms while the list scrolls.
	 */
	private TextView textViewPrevDate;
	private LinearLayout linearLayoutConversationFeedMenu;
	
	TextView textViewDate;
	/**
	 * Created in onCreate and used for URL checks, clearing map links and date formatting.
	 */
	TellMeStringUtils tellMeStringUtils;
	
	/**
	 * These three stay null until openWebPage looks them up for a feed page; onBackPressed and the
	 * onResponse methods check frameLayoutWebView for null first.
	 */
	private ProgressBar progressBar;
	/**
	 * Scroll-to-bottom button with the new-message badge; shown while at least three rows sit
	 * below the last visible one or when messages arrive while the user is scrolled up.
	 */
	private RelativeLayout scrollDown;
	private CoordinatorLayout coordinatorLayout;
	private LinearLayout linearLayoutTitle;
	private FrameLayout frameLayoutWebView;
	private WebView webView;

	// ADAPTERS
	private TestRelationConversationAdapter adapterRelationConversation;
	/**
	 * Each feed menu adapter is null when arrangeMenu found no item for its category; the matching
	 * click handler uses it as the dialog's item source.
	 */
	private AdapterExtensionGroupDetail adapterExtensionGroupDetailOther;
	private AdapterExtensionGroupDetail adapterExtensionGroupDetailMenu1;
	private AdapterExtensionGroupDetail adapterExtensionGroupDetailMenu2;
	
	// REQUEST HANDLERS
	private DoGetListExtensionGroupDetailInnerRequestHandler doGetListExtensionGroupDetailRequestHandler;
	/**
	 * Each handler's reset sets its field back to null; requestDoFollowFeedRequestHandler,
	 * requestGetListRelationChateeChatGroup, requestGetListRelationConversation and
	 * cancelUploadProgress start a new task only while their field is null, so at most one of each
	 * of those runs at a time.
	 */
	private DoFollowFeedRequestHandler doFollowFeedRequestHandler;
	private DoCancelUploadRequestHandler doCancelUploadRequestHandler;
	private DoGetListRelationConversationRequestHandler doGetListRelationConversationRequestHandler;
	private DoSendNotifyRequestHandler doSendNotifyRequestHandler;
	private DoGetListRelationChateeChatGroupRequestHandler doGetListRelationChateeChatGroupRequestHandler;
	
	// ************************************************
	// ENTITY FIELDS AREA
	private ChatSessionExtended currChatSession;
	/**
	 * Null for a one-on-one chat; for a group it is the session's lookup group, and an active
	 * lookup group marks a feed group. updateDisplay may replace it when the session is reloaded.
	 */
	private LookupChatGroup currLookupChatGroup;
	/**
	 * The message most recently built for sending; onCreate also sets it from a saved draft, and
	 * the send paths overwrite it with what alchemy.sendMessage returns.
	 */
	private RelationConversation relationConversation;
	// Data
	private List<RelationConversation> listRelationConversation;
	
	private UpdaterService updaterService;
	// ************************************************
	
	private ImageLoader imageLoader;
	private ImageLoaderChatee imageLoaderChatee;
	
	private TextViewPrevDateCloseAction textViewPrevDateCloseAction; // hides the previous-date label when run
	/**
	 * Last visible list row, saved when scrolling stops and when the input is tapped; the layout
	 * listener treats 0 as not saved yet, and the keyboard listener compares it with count - 1 to
	 * keep the newest row in view.
	 */
	private int lastVisiblePosition = 0;
	/**
	 * Background link-preview fetch started by showSendUrlHelper; cancelCrawlerTask cancels it
	 * before a new one starts or after a message is sent.
	 */
	private AsyncTask asyncTaskPageCrawlerHelper;
	/**
	 * Background status check for a feed page; loadUrlHelper cancels the previous one before
	 * starting a new one.
	 */
	private AsyncTask asyncTaskPageLoader;
	/**
	 * Link whose preview is currently loaded, so typing more text that keeps the same link does
	 * not fetch again; set to an empty string when the page answered with a non-2xx status.
	 */
	private String activePageLink;
	private int requestCodeChooseFile = "ACME - ACME UPLOADER - Choose File".hashCode();
	private AttachmentMenuPopup attachmentMenuPopup;

	/**
	 * Created in onCreate with the user's own chatee id.
	 */
	private NewRecordsAwareHashSet<RelationConversation> hashSetNewRecords;
	
	/* Menu related fields */
	private AudioPlayerHandler audioPlayerHandler;
	private RecAudioDialogHandler recAudioDialogHandler;
	private AttachmentDrawerMenuHandler attachmentDrawerMenuHandler;
	private OverlayRelationConversationDrawerMenuHandler relationConversationDrawerMenuHandler;
	private OverlayChateeRelationConversationDrawerMenuHandler relationChateeConversationDrawerMenuHandler;
	
	/**
	 * True while messages are selected after a long press; clicks then toggle selection instead of
	 * opening attachments, and the back actions clear the selection first.
	 */
	private boolean isSelectionMode;
	private Uri mImageCaptureUri;
	final int PICK_IMAGE = 1;
	final int CAPTURE_IMAGE = 2;
	/**
	 * Holds the URL of the latest older-messages request made by
	 * DoGetListRelationConversationRequestHandler.
	 */
	public URL url = null;

	
	private String STORAGE_R_CONVERSATION = "r_conversation";

	/**
	 * True only after a link preview loaded successfully; doSendMessage attaches the preview as a
	 * link share only while this is true and seoData is set.
	 */
	private boolean isMessageContaintsUrl = false;
	private Chatee otherChatee = null;
	private boolean existsMenuItems = false;
	private boolean isFeedGroup = false;
	/**
	 * Page title, description, image and domain parsed by the preview fetch; doSendMessage copies
	 * them into the link share JSON.
	 */
	private HtmlFileProcessorThread.SeoData seoData = null;
	/**
	 * Number of rows below the last visible one, computed as total rows minus last visible
	 * position; a value of 3 or more keeps the scroll-down button visible.
	 */
	private int listViewItemSortNumber = 0;
	/**
	 * Count of messages from others that arrived while the user was scrolled up, shown on the
	 * badge; reset to 0 when scrolling ends near the bottom.
	 */
	private int newMessage = 0;
	/**
	 * Number of messages loaded into listRelationConversation, which is the list the adapter shows
	 * with newest last; it is the database offset for the next older page.
	 */
	private int currentMessageCount = 0;
	/**
	 * Total messages stored for the session; paging older rows stops once currentMessageCount
	 * reaches it, and paging needs more than 30 stored.
	 */
	private int maxMessageCount = 0;
	private int lineCount = 1;
	/**
	 * Makes showSnackbar ignore its first call.
	 */
	private boolean firstTime = true;

	/**
	 * Gson target for a server reply whose result is a list of messages; callers accept it only
	 * when getType() is exactly "List<RelationConversation>".
	 */
	public static class JSONResponseList extends JSONResponseListAbstract<RelationConversation> {
		private List<RelationConversation> result;

		@Override
		public List<RelationConversation> getResult() {
			return result;
		}

		@Override
		public void setResult(List<RelationConversation> result) {
			this.result = result;
		}
	}

	/**
	 * Gson target for a reply carrying a single message.
	 */
	public static class JSONResponse extends JSONResponseAbstract<RelationConversation> {
		private RelationConversation result;

		@Override
		public RelationConversation getResult() {
			return result;
		}

		@Override
		public void setResult(RelationConversation result) {
			this.result = result;
		}
	}

	/**
	 * Fetches the page of messages older than the session's oldest known message from the server,
	 * stores it locally, registers unknown senders and updates the session summary; the result is
	 * passed on to the update methods.
	 */
	private class DoGetListRelationConversationRequestHandler extends BaseNetworkNeedingRequestAsyncTask<ChatSessionExtended, List<RelationConversation>> {
		private String chatSessionId;

		protected DoGetListRelationConversationRequestHandler(AlchemyBaseActivity activity) {
			super(activity, null);
		}
		@Override
		protected List<RelationConversation> onNetworkNeedingBackgroundProcessCall(ChatSessionExtended... args) throws Exception {
			// Only the first session argument is used.
			ChatSessionExtended aChatSession = args[0];
			chatSessionId = aChatSession.getId();
			// Up to three attempts: a JSON syntax error (after a silent login) or an empty body
			// leads to the next one; a parsed reply, a reply of another type or a malformed URL
			// returns at once, and any other exception leaves the method and reaches onException.
			for (int failCount=0; failCount<3; failCount++) {
				String jsonData = null;
				try {
					// String.valueOf on a null timestamp gives the text "null", which this check
					// catches, so a session without an oldest time asks for messages before the
					// current time; as olderThan is never null afterwards, the before parameter is
					// always added.
					String olderThan=String.valueOf(aChatSession.getOldestMessageTime());
					if ((olderThan==null) || olderThan.isEmpty() || olderThan.equals("null")) olderThan = String.valueOf(new Timestamp(System.currentTimeMillis()));
					// The timestamp text is URI-encoded as the before parameter, and the URL is
					// also kept in the public url field.
					url = new URL(alchemy.getHostAddress() + "/m2m/stdsvc/etkinlik/get-messages.jsp?chatSessionId=" + chatSessionId + 
							((olderThan!=null) ? ("&before="+Uri.encode(olderThan)) : "") +
							"");
					// The nested finally blocks close the stream and disconnect even when reading
					// fails, before the exception leaves the method.
					HttpURLConnection hurl = (HttpURLConnection) url.openConnection();
			        try {
			        	hurl.setRequestMethod("POST");
			        	hurl.setRequestProperty("Cookie", alchemy.getCookie());
			        	InputStream in = hurl.getInputStream();
			        	try {
			        		jsonData = new StreamUtils().convertStreamToString(in);
			        	} finally {
			        		in.close();
			        	}
			        } finally {
			        	hurl.disconnect();
			        }
					Log.d(TAG, "jsonData = " +jsonData);
			        // A body starting with "Fail" raises RemoteSystemFailureException, which this
			        // method does not catch, so it reaches onException without further attempts.
			        if (jsonData.startsWith("Fail")) {
						throw new RemoteSystemFailureException("Incorrect Signup Request");
					}
			        if (!jsonData.trim().isEmpty()) {
			        	GsonBuilder gsonBuilderResponse = new GsonBuilder();
			            // The deserializer receives the builder before create() is called; the
			            // local itself is not read again.
			            GsonGeneralDeserializer gsonGeneralDeserializer = new GsonGeneralDeserializer(gsonBuilderResponse);
						Gson gson = gsonBuilderResponse.create();
						JSONResponseList jsonResponseRelationConversations = gson.fromJson(jsonData, JSONResponseList.class);
						if ("List<RelationConversation>".equals(jsonResponseRelationConversations.getType())) {
							List<RelationConversation> listRelationConversations = jsonResponseRelationConversations.getResult();
							if (listRelationConversations == null) {
								return null;
							} else {
								Log.d(TAG, "List<RelationConversation> Retrieved = "+listRelationConversations);
								// For each fetched message an attachment thumbnail is saved when
								// it has a mime type, and a sender who is neither the user nor a
								// known chatee is added as an unknown contact.
								for (RelationConversation r : listRelationConversations) {
									if (r.getFileMimeType()!=null) alchemy.saveThumbnailImage(r);
									
									String t = r.getMessage().getSenderChateeId();
									if ((!alchemy.getChateeId().equals(t)) && (alchemy.getChatee(t)==null)) {
										alchemy.addUnknownContact(alchemy.reachOutAndTouchChatee(t));
									}
								}
								if (!listRelationConversations.isEmpty()) {
									alchemy.getTellMeRelationConversationData().insertOldRelationConversation(listRelationConversations);
									// The new total is the number already on screen plus the
									// fetched page, for example 40 loaded and 20 fetched give 60.
									maxMessageCount = listRelationConversation.size() + listRelationConversations.size();
									RelationConversation r = listRelationConversations.get(0);
									// When no session is set yet it is reloaded from the database
									// using the chat session id of the first fetched message.
									if (currChatSession==null) {
										currChatSession = alchemy.getTellMeChatSessionData().getChatSession(listRelationConversations.get(0).getChatSessionId());
									}
									// The last element of the page is taken as the oldest time, so
									// the next request pages on from there.
									currChatSession.setOldestMessageTime(listRelationConversations.get(listRelationConversations.size()-1).getCreateTime());
									// Only when the screen shows no messages does the first
									// fetched message become the session's last-entry summary;
									// group-event messages, whose mime starts with
									// application/vnd.alchemy.group-, use the cached message text
									// instead of the raw text.
									if (listRelationConversation.isEmpty()) {
										if (
												(r.getFileMimeType()!=null) 
												&& (r.getFileMimeType().startsWith("application/vnd.alchemy.group-"))
												) {
											currChatSession.setLastEntry(alchemy.getCacheMessageText(r));
										} else {
											currChatSession.setLastEntry(r.getMessageText());
										}
										currChatSession.setLastEntryMessageId(r.getAutoIncrementId());
                    					currChatSession.setLastEntryFileMimeType(r.getFileMimeType());
                    					currChatSession.setMessageTypeIndex(alchemy.getMessageType(r.getFileMimeType()).ordinal());
                    					currChatSession.setTypeLastEntrySign(TypeNotificationStatus.Sent);
                    					currChatSession.setLastEntryChateeId(r.getMessage().getSenderChateeId());
									}
									// The session is saved after every non-empty page, so the new
									// oldest time persists even when the summary did not change.
									alchemy.getTellMeChatSessionData().updateChatSession(currChatSession);
								}
								return listRelationConversations;
							}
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
			// Reached only after three attempts that ended in a JSON error or an empty body.
			return null;
		}
		
		/**
		 * Reports delivery for messages that have neither a delivery time nor a notified time, all
		 * in one request with one id parameter per message; nothing is sent when every message
		 * already has one of them. For ids 7 and 9 the URL becomes
		 * conversation-delivered.jsp?id=7&id=9& followed by the time parameter.
		 */
		public void sendReceivedStatus(List<RelationConversation> relationConversations) {
			Map<Object, RelationConversation> mapRelationConversation = new HashMap<Object, RelationConversation>();

			String u = alchemy.getHostAddress() + "/m2m/stdsvc/etkinlik/conversation-delivered.jsp?";
			boolean isDeliveredAll = true;
			for (RelationConversation r : relationConversations) {
				if (r.getDeliveryTime()==null) {
					if(r.getNotifiedTime()==null) {
						// The map links each sent id back to its local object so the reply can
						// update it; the trailing & lets the time parameter follow directly.
						u += "id=" + r.getId() + "&";
						mapRelationConversation.put(r.getId(), r);
						isDeliveredAll = false;
					}
				}
			}
			if (!isDeliveredAll) {
				// An IOException or a JSON error moves on to the next of at most three attempts; a
				// malformed URL or a body starting with "Fail" ends the method.
				for (int failCount=0; failCount<3; failCount++) {
					String jsonData = null;
					try {
						HttpURLConnection hurl = (HttpURLConnection) new URL(u + TellMeStringUtils.getDynamicParamName() + "=" + System.currentTimeMillis()).openConnection();
				        hurl.setRequestMethod("POST");
				        hurl.setRequestProperty("Cookie", alchemy.getCookie());
				        InputStream in = hurl.getInputStream();
				        jsonData = new StreamUtils().convertStreamToString(in);
						Log.d(TAG, "jsonData = " +jsonData);
				        hurl.disconnect();
				        if (jsonData.startsWith("Fail")) {
							throw new RemoteSystemFailureException("Incorrect Signup Request");
						}
				        if (!jsonData.trim().isEmpty()) {
				        	GsonBuilder gsonBuilderResponse = new GsonBuilder();
				            GsonGeneralDeserializer gsonGeneralDeserializer = new GsonGeneralDeserializer(gsonBuilderResponse);
							Gson gson = gsonBuilderResponse.create();
							JSONResponseList jsonResponseRelationConversations = gson.fromJson(jsonData, JSONResponseList.class);
							if ("List<RelationConversation>".equals(jsonResponseRelationConversations.getType())) {
								List<RelationConversation> listRelationConversations = jsonResponseRelationConversations.getResult();
								Log.d(TAG, "List<RelationConversation> Retrieved = "+listRelationConversations);
								for (RelationConversation r : listRelationConversations) {
									// Each id in the reply is looked up in the map, and the
									// server's delivery time is copied onto the local object and
									// saved through updateDisc.
									RelationConversation t = mapRelationConversation.get(r.getId());
									t.setDeliveryTime(r.getDeliveryTime());
									alchemy.updateDisc(t);
								}
							}
				        } 
					} catch (MalformedURLException e) {
						e.printStackTrace();
						return;
					} catch (IOException e) {
						e.printStackTrace();
				    } catch (JsonSyntaxException e) {
			            e.printStackTrace();
						Log.d(TAG, "JSON Data: '" + jsonData + "'");
						alchemy.doSilentLogin();
			        } catch (RemoteSystemFailureException e) {
						e.printStackTrace();
						return;
					}
				}
			}
		}
		
		/**
		 * Same flow as sendReceivedStatus, but every message still lacking a notified time is
		 * reported to conversation-notified.jsp, and the server's notified time is copied back and
		 * saved.
		 */
		public void sendNotifiededStatus(List<RelationConversation> relationConversations) {
			Map<Object, RelationConversation> mapRelationConversation = new HashMap<Object, RelationConversation>();

			String u = alchemy.getHostAddress() + "/m2m/stdsvc/etkinlik/conversation-notified.jsp?";
			boolean isNotifiedAll = true;
			for (RelationConversation r : relationConversations) {
				if(r.getNotifiedTime()==null) {
					u += "id=" + r.getId() + "&";
					mapRelationConversation.put(r.getId(), r);
					isNotifiedAll = false;
				}
			}
			if (!isNotifiedAll) {
				for (int failCount=0; failCount<3; failCount++) {
					String jsonData = null;
					try {
						HttpURLConnection hurl = (HttpURLConnection) new URL(u + TellMeStringUtils.getDynamicParamName() + "=" + System.currentTimeMillis()).openConnection();
				        hurl.setRequestMethod("POST");
				        hurl.setRequestProperty("Cookie", alchemy.getCookie());
				        InputStream in = hurl.getInputStream();
				        jsonData = new StreamUtils().convertStreamToString(in);
						Log.d(TAG, "jsonData = " +jsonData);
				        hurl.disconnect();
				        if (jsonData.startsWith("Fail")) {
							throw new RemoteSystemFailureException("Incorrect Signup Request");
						}
				        if (!jsonData.trim().isEmpty()) {
				        	GsonBuilder gsonBuilderResponse = new GsonBuilder();
				            GsonGeneralDeserializer gsonGeneralDeserializer = new GsonGeneralDeserializer(gsonBuilderResponse);
							Gson gson = gsonBuilderResponse.create();
							JSONResponseList jsonResponseRelationConversations = gson.fromJson(jsonData, JSONResponseList.class);
							if ("List<RelationConversation>".equals(jsonResponseRelationConversations.getType())) {
								List<RelationConversation> listRelationConversations = jsonResponseRelationConversations.getResult();
								Log.d(TAG, "List<RelationConversation> Retrieved = "+listRelationConversations);
								for (RelationConversation r : listRelationConversations) {
									RelationConversation t = mapRelationConversation.get(r.getId());
									t.setNotifiedTime(r.getNotifiedTime());
									alchemy.updateDisc(t);
								}
							}
				        } 
					} catch (MalformedURLException e) {
						e.printStackTrace();
						return;
					} catch (IOException e) {
						e.printStackTrace();
				    } catch (JsonSyntaxException e) {
			            e.printStackTrace();
						Log.d(TAG, "JSON Data: '" + jsonData + "'");
						alchemy.doSilentLogin();
			        } catch (RemoteSystemFailureException e) {
						e.printStackTrace();
						return;
					}
				}
			}
		}

		@Override
		protected void onException(Exception exception, ChatSessionExtended... params) {
			// Errors from the background call go to the application-wide exception handler with
			// this activity.
			alchemy.handleGeneralExceptions(RelationConversationActivity.this, exception);			
		}

		@Override
		protected void onSuccess(List<RelationConversation> result) {
			// When the chat list screen is the started activity it refreshes itself; otherwise
			// this screen's update(list) shows the result or an outcome toast.
			if (alchemy.getActivityStarted() instanceof ChatGroupsAndChatsActivity) {
				((ChatGroupsAndChatsActivity)alchemy.getActivityStarted()).update();
			} else {
				RelationConversationActivity.this.update(result);
			}
		}

		@Override
		protected void reset() {
			doGetListRelationConversationRequestHandler = null;
		}
	}

	/**
	 * Reports the notified state of a batch of messages to the server in one request; when that
	 * fails the same list is sent through the message queue instead.
	 */
	private class DoSendNotifyRequestHandler extends BaseNetworkNeedingRequestAsyncTask<List<RelationConversation>, List<RelationConversation>> {
		protected DoSendNotifyRequestHandler(AlchemyBaseActivity activity) {
			super(activity, null);
		}
		@Override
		protected List<RelationConversation> onNetworkNeedingBackgroundProcessCall(List<RelationConversation>... args) throws Exception {
			// Only messages without a notified time contribute an id parameter.
			String u = alchemy.getHostAddress() + "/m2m/stdsvc/etkinlik/conversation-notified.jsp?";
			List<RelationConversation> relationConversations = args[0];
			for (RelationConversation r : relationConversations) {
				if(r.getNotifiedTime()==null) {
					u += "id=" + r.getId() + "&";
				}
			}
			// A parsed reply returns the server's list, with each notified time saved locally; an
			// IOException or JSON error moves on to the next attempt; a malformed URL, a "Fail"
			// body or three failed attempts return the input list unchanged.
			for (int failCount=0; failCount<3; failCount++) {
				String jsonData = null;
				try {
					HttpURLConnection hurl = (HttpURLConnection) new URL(u + TellMeStringUtils.getDynamicParamName() + "=" + System.currentTimeMillis()).openConnection();
			        hurl.setRequestMethod("POST");
			        hurl.setRequestProperty("Cookie", alchemy.getCookie());
			        InputStream in = hurl.getInputStream();
			        jsonData = new StreamUtils().convertStreamToString(in);
					Log.d(TAG, "jsonData = " +jsonData);
			        hurl.disconnect();
			        if (jsonData.startsWith("Fail")) {
						throw new RemoteSystemFailureException("Incorrect Signup Request");
					}
			        if (!jsonData.trim().isEmpty()) {
			        	GsonBuilder gsonBuilderResponse = new GsonBuilder();
			            GsonGeneralDeserializer gsonGeneralDeserializer = new GsonGeneralDeserializer(gsonBuilderResponse);
						Gson gson = gsonBuilderResponse.create();
						JSONResponseList jsonResponseRelationConversations = gson.fromJson(jsonData, JSONResponseList.class);
						if ("List<RelationConversation>".equals(jsonResponseRelationConversations.getType())) {
							List<RelationConversation> listRelationConversations = jsonResponseRelationConversations.getResult();
							for (RelationConversation r : listRelationConversations) {
								alchemy.updateMessageNotifiedTime(r);
							}
							return listRelationConversations;
						}
			        } 
				} catch (MalformedURLException e) {
					e.printStackTrace();
					return relationConversations;
				} catch (IOException e) {
					e.printStackTrace();
			    } catch (JsonSyntaxException e) {
		            e.printStackTrace();
					Log.d(TAG, "JSON Data: '" + jsonData + "'");
					alchemy.doSilentLogin();
		        } catch (RemoteSystemFailureException e) {
					e.printStackTrace();
					return relationConversations;
				}
			}
			return relationConversations;

		}

		@Override
		protected void onException(Exception exception, List<RelationConversation>... params) {
			// Any exception that escapes the background call routes the original list through the
			// message queue.
			sendNotifiedStatusAsMessage(params[0]);			
		}

		@Override
		protected void onSuccess(List<RelationConversation> result) {
			// Only the first element is checked: the input list returned on failure still has no
			// notified time, so it goes to the queue, while a server reply normally carries the
			// times; an empty result sends nothing.
			if (!result.isEmpty() && (result.get(0).getNotifiedTime() == null)) {
				sendNotifiedStatusAsMessage(result);
			} 
		}

		@Override
		protected void reset() {
			doSendNotifyRequestHandler=null;
		}
	}

	/**
	 * String-keyed map describing one file transfer, with setters that keep the progress fields
	 * consistent with each other.
	 */
	public class Asset extends HashMap<String, Object> {
		public static final String KEY_NAME = "name";
	    public static final String KEY_FILE_MIME_TYPE = "fileMimeType";
	    public static final String KEY_PROGRESS_REMAIN = "progressRemain";
	    public static final String KEY_PROGRESS = "progress";
	    public static final String KEY_PROGRESS_TEXT = "progressText";
	    public static final String KEY_TRANSFERRED = "transferred";
	    public static final String KEY_LENGTH = "length";
	    public static final String KEY_URI = "uri";
	    public static final String KEY_THUMBNAIL = "thumbnail";
		
	    /**
	     * Length must already be stored as an Integer; the percentage uses integer division, so
	     * 512 of 2048 bytes gives 25, and a stored length of 0 throws ArithmeticException.
	     */
	    public void setTransferred(int transferred) {
	    	int length = (Integer)get(KEY_LENGTH);
	    	put(KEY_TRANSFERRED, transferred);
	    	setProgress(transferred*100/length);
	    }
	    
	    public int getTransferred() {
	    	return (Integer)get(KEY_TRANSFERRED);
	    }
	    
	    /**
	     * Stores the percentage, its remainder and a display text, so 25 gives a remainder of 75
	     * and the text "%25".
	     */
	    public void setProgress(int progress) {
	    	put(KEY_PROGRESS, progress);
	    	put(KEY_PROGRESS_REMAIN, 100 - progress);
	    	put(KEY_PROGRESS_TEXT, "%" + Integer.toString(progress));
	    }
	    
	    public int getProgress() {
	    	return (Integer)get(KEY_PROGRESS);
	    }
	}

	/**
	 * Asks the server to follow a feed group and, on success, makes the returned session current
	 * in memory and in the database and shows the send-message tools.
	 */
	private class DoFollowFeedRequestHandler extends BaseNetworkNeedingRequestAsyncTask<LookupChatGroup, ChatSession> {

		private ProgressDialog progressDialog;
		
		/**
		 * The timeout comes from the caller (60 from requestDoFollowFeedRequestHandler), and the
		 * progress dialog is the activity's shared one.
		 */
		protected DoFollowFeedRequestHandler(AlchemyBaseActivity activity, int timeoutPeriod) {
			super(activity, null);
			this.setTimeoutPeriod(timeoutPeriod);
			progressDialog = activity.getProgressDialog();
		}

		@Override
		protected ChatSession onNetworkNeedingBackgroundProcessCall(LookupChatGroup... args) throws Exception {
			// Attempts repeat only after a JSON syntax error or an empty body; a reply of the
			// expected type or of another type returns, and any other exception leaves the method.
			for (int failCount=0; failCount<3; failCount++) {
				String chatGroupId = args[0].getId();
				String jsonData = null;
				try {
					URL url = new URL(alchemy.getHostAddress() + "/m2m/stdsvc/etkinlik/follow-feed.jsp?groupId=" + chatGroupId);
					HttpURLConnection hurl = (HttpURLConnection) url.openConnection();
					hurl.setRequestMethod("POST");
					hurl.setRequestProperty("Cookie", alchemy.getCookie());
					InputStream in = hurl.getInputStream();
					jsonData = new StreamUtils().convertStreamToString(in);
					Log.d(TAG, "follow-feed.jsonData = " +jsonData);
					hurl.disconnect();
					if (jsonData.startsWith("Fail")) {
						throw new RemoteSystemFailureException("Incorrect Chat Request");
					}
					if (!jsonData.trim().isEmpty()) {
						GsonBuilder gsonBuilderResponse = new GsonBuilder();
						GsonGeneralDeserializer gsonGeneralDeserializer = new GsonGeneralDeserializer(gsonBuilderResponse);
						Gson gson = gsonBuilderResponse.create();
						JSONResponseChatSession jsonResponseChatSession = gson.fromJson(jsonData, JSONResponseChatSession.class);
						if (ChatSession.class.getSimpleName().equals(jsonResponseChatSession.getType())) {
							Log.d(TAG, "chatSession Retrieved = " + jsonResponseChatSession.getResult());
							return jsonResponseChatSession.getResult();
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
			return null;
		}

		@Override
		protected void onException(Exception exception, LookupChatGroup... params) {
			alchemy.handleGeneralExceptions(activity, exception);			
		}

		@Override
		protected void onSuccess(ChatSession result) {
			// A null result, from a reply of another type or from failed attempts, ends here
			// without changes.
			if (result == null)
				return;
			ChatSessionExtended aChatSession = alchemy.getTellMeChatSessionData().chatSessionConverter(result);
			// The old entry with the same id is removed before putTop adds the new session to the
			// session map, and the session also becomes alchemy's current one.
			alchemy.getMapChatSession().remove(aChatSession.getId());
			alchemy.getMapChatSession().putTop(aChatSession);
			alchemy.setChatSession(aChatSession);
			currChatSession = aChatSession;

			alchemy.getTellMeChatSessionData().updateChatSession(aChatSession);
			
			Toast toast = alchemy.getToastBody(RelationConversationActivity.this, Toast.LENGTH_SHORT);
			toast.setText(getString(R.string.groupProfile_feedGroup_followed_info));
			toast.show();
			
			// Only an active session gets the send-message tools shown after following.
			if (aChatSession.getActive()) showToolMessage();

		}

		@Override
		protected void reset() {
			doFollowFeedRequestHandler = null;
			// Reset both clears the field and dismisses the shared progress dialog.
			progressDialog.dismiss();
		}	

		@Override
		protected void onProgressUpdate(final String... progress) {
			// Progress updates show the please-wait message, opening the dialog only when it is
			// not already showing.
			progressDialog.setMessage(getString(R.string.general_please_wait));
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}	
		}

		/**
		 * Gson target for the follow-feed reply carrying a chat session.
		 */
		private class JSONResponseChatSession extends JSONResponseAbstract<ChatSession> {

			private ChatSession result;
			
			public JSONResponseChatSession() {
			}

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
	 * Builds the audio player dialog: transparent, without dimming, full width, positioned by the
	 * title bar. It is built only when the attach icon exists, and that icon, possibly null, is
	 * returned.
	 */
	public ImageView prepareDrawerPlayer(AudioPlayerHandler audioPlayerHandler) {
		setDrawerMenuHandler(audioPlayerHandler);

		ImageView imageButtonAudioPlayer = (ImageView) findViewById(R.id.imageViewConversationAttach);
		View viewDrawerTitleBar = findViewById(R.id.viewDrawerTitleBar);

		if (imageButtonAudioPlayer != null) {
			audioPlayerDialog = new Dialog(this, R.style.PlayerFadeAnim);
			audioPlayerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			Window dialogWindow = audioPlayerDialog.getWindow();
			dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(0,
					0, 0, 0)));

			// This removes the dim
			dialogWindow
					.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

			audioPlayerDialog.setContentView(R.layout.player_audio_dialog);

			// With CENTER gravity the x and y values act as offsets from the centred position; y
			// is the title bar's top on screen plus its declared height, for example 75 + 56 =
			// 131.
			int[] location = new int[2];
			viewDrawerTitleBar.getLocationOnScreen(location);

			// getLayoutParams().height is the declared layout height, which is a negative constant
			// when the bar is not given a fixed size.
			int titleBarHeight = viewDrawerTitleBar.getLayoutParams().height;

			dialogWindow.setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			WindowManager.LayoutParams wlmp = dialogWindow.getAttributes();
			wlmp.gravity = Gravity.CENTER;
			wlmp.x = 0; // x position
			wlmp.y = location[1] + titleBarHeight; // y position

			audioPlayerDialog.setCancelable(true);
			audioPlayerDialog.setCanceledOnTouchOutside(true);

			audioPlayerHandler.setupHandlers(audioPlayerDialog);
		}

		return imageButtonAudioPlayer;
	}

	/**
	 * Puts the statuses on alchemy's outgoing message queue and sends the broadcast that starts
	 * its message processor.
	 */
	private void sendNotifiedStatusAsMessage(
			List<RelationConversation> notifyStatusList) {

		alchemy.addMessagesToQueue(notifyStatusList);
		alchemy.sendMessageProcessorBroadcast();

	}

	/**
	 * Posts to the UI thread, so background tasks such as the crawler can call it.
	 */
	private void showToastMessage(final String message,
			final int periodLength) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(RelationConversationActivity.this, message,
						periodLength).show();
			}
		});
	}

	/**
	 * Clears the session's unread counters and reports notified state for the new messages of
	 * others that have a server id and were not reported before.
	 */
	private void doSendNotifiedStatusRequestHandler(
			List<RelationConversation> pendingRelationConversationList) {

		int newMessageCount = pendingRelationConversationList.size();

		if (newMessageCount != 0) {
			// The app badge drops by the number of pending messages, for example 10 - 3 = 7, and
			// the session's unread count and flag are reset in the database and in memory before
			// the notification is rebuilt.
			alchemy.setBadgeCount(alchemy.getBadgeCount() - newMessageCount);

			ContentValues updatedChatSessionColumns = new ContentValues();
			updatedChatSessionColumns.put("chat_session_new_message_count", 0);
			updatedChatSessionColumns.put("is_unread", false);
			alchemy.getTellMeChatSessionData().updateChatSessionColumns(
					currChatSession.getId(), updatedChatSessionColumns);

			alchemy.getNotificationHandler().rearrangeNotification();
			currChatSession.setNewMessageCount(0);
		}

		List<RelationConversation> notifyStatusList = new ArrayList<RelationConversation>();
		for (RelationConversation pendingRelationConversation : pendingRelationConversationList) {
			// Messages that are null, have no server id yet, or already carry a notified time or
			// flag are skipped.
			if (pendingRelationConversation == null
					|| pendingRelationConversation.getId() == null
					|| pendingRelationConversation.getNotifiedTime() != null
					|| pendingRelationConversation.getNotified() != null) {
				continue;
			}

			// The user's own messages need no notified report.
			if (pendingRelationConversation.getMessage().getSenderChateeId()
					.equals(alchemy.getChatee().getId())) {
				continue;
			}

			// The flag is set and saved before sending, so later calls from onResume or
			// updateDisplay skip these messages.
			pendingRelationConversation.setNotified(true);
			alchemy.getTellMeRelationConversationData()
					.updateRelationConversation(pendingRelationConversation);
			notifyStatusList.add(pendingRelationConversation);
		}

		if (notifyStatusList.isEmpty()) {
			return;
		}

		requestDoSendNotifyStatus(notifyStatusList);
	}

	private void requestDoSendNotifyStatus(
			List<RelationConversation> notifyStatusList) {

		// several statuses go through a request, a single one through the message queue
		if (doSendNotifyRequestHandler == null && 1 < notifyStatusList.size()) {
			// For example one status goes to the queue, five go through a new request, and five
			// while a request is still running also go to the queue.
			doSendNotifyRequestHandler = new DoSendNotifyRequestHandler(this);
			doSendNotifyRequestHandler.execute(notifyStatusList);
		} else {
			sendNotifiedStatusAsMessage(notifyStatusList);
		}

	}

	
	/**
	 * Sorts feed items into three menus by their category's order index: 1 goes to the first menu,
	 * 2 to the second, items without a category to the other menu, and any other index is dropped.
	 */
	private void arrangeMenu(List<ExtensionGroupDetail> extensionGroupDetailList) {
		existsMenuItems = false;
		View linearLayoutConversationFeedNoMenu = findViewById(R.id.linearLayoutConversationFeedNoMenu);
		
		// The no-menu view is hidden on every call, even when the list turns out empty.
		linearLayoutConversationFeedNoMenu.setVisibility(View.GONE);

		// On an empty or null list existsMenuItems stays false, and adapters and buttons from an
		// earlier call are left as they were.
		if (extensionGroupDetailList == null || extensionGroupDetailList.size() <= 0) {
			return;
		}
		
		this.existsMenuItems = true;
		List<ExtensionGroupDetail> otherList = new ArrayList<>();
		List<ExtensionGroupDetail> menu1List = new ArrayList<>();
		List<ExtensionGroupDetail> menu2List = new ArrayList<>();
		
		for (ExtensionGroupDetail extensionGroupDetail : extensionGroupDetailList) {
			// The order index is read only when a category id is set; otherwise the item counts as
			// uncategorised.
			Integer orderIndex = extensionGroupDetail.getLookupMenuCategoryId() != null ? extensionGroupDetail.getLookupMenuCategory().getOrderIndex() : null;
			if (orderIndex == null) {
				otherList.add(extensionGroupDetail);
			} else {
				switch (orderIndex) {
				case 1:
					menu1List.add(extensionGroupDetail);
					break;
				case 2:
					menu2List.add(extensionGroupDetail);
					break;
				default:
					break;
				}
			}
		}
		
		TextView buttonConversationFeedOther = (TextView) findViewById(R.id.buttonConversationFeedOther);
		TextView buttonConversationFeedMenu1 = (TextView) findViewById(R.id.buttonConversationFeedMenu1);
		TextView buttonConversationFeedMenu2 = (TextView) findViewById(R.id.buttonConversationFeedMenu2);
		
		// A non-empty group gets a new adapter and its button is shown; the other button takes its
		// label from resources, the two menu buttons take the first item's category name; an empty
		// group only nulls its adapter.
		if (otherList.size() > 0) {
			adapterExtensionGroupDetailOther = new AdapterExtensionGroupDetail(this, R.layout.row_extension_group_detail, otherList);
			buttonConversationFeedOther.setVisibility(View.VISIBLE);
			buttonConversationFeedOther.setText(getResources().getString(R.string.feedMenuOther));
		} else {
			this.adapterExtensionGroupDetailOther = null;
		}

		if (menu1List.size() > 0) {
			adapterExtensionGroupDetailMenu1 = new AdapterExtensionGroupDetail(this, R.layout.row_extension_group_detail, menu1List);
			buttonConversationFeedMenu1.setVisibility(View.VISIBLE);
			buttonConversationFeedMenu1.setText(menu1List.get(0).getLookupMenuCategory().getPname());
		} else {
			this.adapterExtensionGroupDetailMenu1 = null;
		}
		
		if (menu2List.size() > 0) {
			adapterExtensionGroupDetailMenu2 = new AdapterExtensionGroupDetail(this, R.layout.row_extension_group_detail, menu2List);
			buttonConversationFeedMenu2.setVisibility(View.VISIBLE);
			buttonConversationFeedMenu2.setText(menu2List.get(0).getLookupMenuCategory().getPname());
		} else {
			this.adapterExtensionGroupDetailMenu2 = null;
		}
	}

	private void updateGUIGroupButtonsList() {
	}

	/**
	 * Decides what tapping an attachment does: a link share opens its URL, a map link opens the
	 * stored map address, a file not yet downloaded starts or stops its download, and a downloaded
	 * file opens in the GIF viewer, the media player, the image viewer or an external viewer
	 * chosen by mime type.
	 */
	private void attachmentHandler(RelationConversation relationConversation) {
		String fileMimeType = relationConversation.getFileMimeType();
		String fileRelativePath = relationConversation.getMessage().getFilePath();
		alchemy.determineStorageForMimeType(fileMimeType);
		// The extension comes from the stored file path, so a path ending in a.pdf gives ".pdf",
		// and a path without one gives just ".".
		String extension = "." + MimeTypeMap.getFileExtensionFromUrl(fileRelativePath);

		Intent targetIntent = new Intent(Intent.ACTION_VIEW);
		// Group-event messages and messages without a mime type open nothing.
		if (fileMimeType == null || fileMimeType.startsWith("application/vnd.alchemy.group-")) {
			return;
		}

		String extraMessage = relationConversation.getMessage().getDefinition();
		// A link share keeps its page data as JSON in the message definition; getL() holds the
		// link itself.
		if (relationConversation.getLinkShare() != null && relationConversation.getLinkShare()) {
			if (extraMessage != null) {
				Gson gson = new Gson();
				HelperWebPageLink webPageLink = gson.fromJson(extraMessage, HelperWebPageLink.class);
				URL targetUrl;
				String httpPrefix;
				try {
					targetUrl = new URL(webPageLink.getL());
					httpPrefix = targetUrl.getProtocol();
					targetIntent.setData(Uri.parse((httpPrefix == null ? "http://" : "") + webPageLink.getL()));
				} catch (MalformedURLException e) {
					e.printStackTrace();
					try {
						targetUrl = new URL("http://" + webPageLink.getL());
						httpPrefix = targetUrl.getProtocol();
						targetIntent.setData(Uri.parse("http://" + webPageLink.getL()));
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
						Toast.makeText(this, getString(R.string.general_error_malformed_url), Toast.LENGTH_LONG).show();
						return;
					}
				}
			}
		} else if (fileMimeType.equals("application/vnd.alchemy.link.map")) {
			// Map messages store their address in the definition; clearCharacters cleans it before
			// it becomes the intent data.
			targetIntent.setData(Uri.parse(tellMeStringUtils.clearCharacters(extraMessage)));
		} else {
			String fileUriText = relationConversation.getFileUri();
			// While the file is not downloaded, a tap toggles the transfer: it starts when none is
			// running, the storage permission is granted and a network exists, it stops when one
			// is running, and nothing is opened either way.
			if (relationConversation.getIsDownloaded() == null || !relationConversation.getIsDownloaded()) {
				if (!alchemy.getDownloadExecutionPool().isDownloadInProgress(relationConversation)) {
					if (isStoragePermissionGranted(REQUEST_CODE_PERMISSION_STORAGE)) {
						if (alchemy.getExistsNetworkConn()) {
							alchemy.getDownloadExecutionPool().startDownloadExecution(relationConversation);
						} else {
							showErrorNoConnection();
						}
					}
				} else {
					alchemy.getDownloadExecutionPool().stopDownloadExecution(relationConversation);
				}
				return;
			}

			// GIFs go to the GIF viewer with the file path as extra, skipping the file existence
			// check below.
			if (fileMimeType.equals("image/gif")) {
				targetIntent = new Intent(this, GifViewerActivity.class);
				targetIntent.putExtra(GifViewerActivity.KEY_GIF_VIEW, fileUriText);
			} else {
				Uri fileToUse = Uri.parse(fileUriText);

				// A downloaded file that is missing on disk shows a toast instead; the duration 1
				// is the value of Toast.LENGTH_LONG.
				if (!new File(fileUriText).exists()) {
					showToastMessage(getResources().getString(R.string.conversation_downloadFile_fileNotFound), 1);
					return;
				}

				// The audio check has no slash, so any mime type beginning with audio goes to the
				// in-app player, along with every video type.
				if (fileMimeType.startsWith("video/") ||
						fileMimeType.startsWith("audio")) {
					targetIntent = new Intent(RelationConversationActivity.this, VideoPlayerActivity.class);
					targetIntent.putExtra("uri", fileUriText);
					targetIntent.putExtra("message", relationConversation.getMessageText());
					targetIntent.putExtra("title", currChatSession.getDisplayName());
					targetIntent.putExtra("type", fileMimeType);
					targetIntent.putExtra("extension", extension);
				} else if (fileMimeType.startsWith("image/")) {
					targetIntent = new Intent(RelationConversationActivity.this, ShowImageActivity.class);
					targetIntent.putExtra("uri", fileUriText);
					targetIntent.putExtra("message", relationConversation.getMessageText());
					targetIntent.putExtra("title", currChatSession.getDisplayName());
					targetIntent.putExtra("extension", extension);
				} else {
					if (Build.VERSION.SDK_INT >= 24) {
						fileToUse = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", new File(fileUriText));
						targetIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					} else {
						fileToUse = Uri.parse(fileUriText);
					}
				}

				targetIntent.setDataAndType(fileToUse, fileMimeType);
			}
		}
		startActivity(targetIntent);
	}

	/**
	 * With an FTP client the current transfer is aborted in the background, once at a time;
	 * without one the item is marked cancelled with no error and zero progress, dropped from the
	 * files map and the processor queue, and saved.
	 */
	public void cancelUploadProgress(RelationConversation item) {
		if (alchemy.getFtpClient() != null) {
			if (doCancelUploadRequestHandler == null) {
				doCancelUploadRequestHandler = new DoCancelUploadRequestHandler(
						this, null);
				doCancelUploadRequestHandler.execute(item);
			}
		} else {
			item.setTypeUploadError(TypeUploadError.None.getTypeIndexValue());
			item.setIsAvailable(true);
			item.setIsCanceled(true);
			item.setProgress(0);
			alchemy.removeItemFromHashMapFiles(item.getMessageNo());
			alchemy.getListMessageProcessorQueue().remove(item);
			alchemy.updateMessageAfterDownload(item);
		}
	}

	/**
	 * Reads one page of stored messages for the session at the given offset, converting each
	 * cursor row, and refreshes maxMessageCount from the database; it is synchronized on the
	 * activity.
	 */
	private synchronized List<RelationConversation> getListRelationConversationFromDatabase(
			String chatSessionId, int offset) {
		List<RelationConversation> relationConversationList = new ArrayList<RelationConversation>();
		Cursor cursor = alchemy.getTellMeRelationConversationData()
				.getCursorForOtherMessages(chatSessionId, offset);

		// A null cursor yields an empty list, though maxMessageCount is still refreshed.
		if (cursor != null) {
			final HelperCursorToRelationConversationConverter helperCurosrToRelationConversationConverter = new HelperCursorToRelationConversationConverter(
					alchemy);
			while (cursor.moveToNext()) {
				final RelationConversation relationConversation = helperCurosrToRelationConversationConverter
						.convertToRelationConversation(cursor);
				relationConversationList.add(relationConversation);
			}
			cursor.close();
		}

		this.maxMessageCount = alchemy.getTellMeRelationConversationData()
				.getMaxMessageCount(chatSessionId);

		return relationConversationList;
	}

	/**
	 * Button in button-bar style with blue text, used for the two conference choices.
	 */
	private class XButton extends AppCompatButton {
		public XButton(Context context) {
			super(context, null, android.R.attr.buttonBarButtonStyle);
			setTextColor(ContextCompat.getColor(context, R.color.primaryBlue));
		}

	}

	/**
	 * After a short wait, refreshes the group's member list from the server, or from local data
	 * when offline, and then updates the member-name line and the active state shown on screen.
	 */
	public class DoGetListRelationChateeChatGroupRequestHandler extends
			BaseRequestAsyncTask<Void, List<RelationChateeChatGroup>> {

		/**
		 * Holds its own application reference, taken from the activity's application, which
		 * shadows the activity's field.
		 */
		private AlchemyApplication alchemy;
		private final String TAG = DoGetListRelationChateeChatGroupRequestHandler.class
				.getSimpleName();

		protected DoGetListRelationChateeChatGroupRequestHandler(
				AlchemyBaseActivity activity, Integer eventType) {
			super(activity, eventType);
			alchemy = (AlchemyApplication) activity.getApplication();
		}

		public class JSONResponse extends
				JSONResponseAbstract<List<RelationChateeChatGroup>> {
			private List<RelationChateeChatGroup> result;

			@Override
			public List<RelationChateeChatGroup> getResult() {
				return result;
			}

			@Override
			public void setResult(List<RelationChateeChatGroup> result) {
				this.result = result;
			}

		}

		@Override
		protected List<RelationChateeChatGroup> onBackgroundProcessCall(
				Void... params) throws Exception {
			// Waits 3 s first; if alchemy's current session id no longer matches this screen's
			// session, nothing is fetched and null is returned.
			Thread.sleep(3000);
			
			if (!RelationConversationActivity.this.currChatSession.getId()
					.equals(alchemy.getChatSessionId())) {
				return null;
			}

			// Online the list comes from the server; offline it comes from local data by lookup
			// group id, and an empty list becomes null so onSuccess does nothing.
			if (alchemy.getExistsNetworkConn()) {
				return alchemy
						.requestListRelationChateeChatGroup(currChatSession);
			} else {
				List<RelationChateeChatGroup> result = alchemy
						.getTellMeRelationChateeChatGroupData()
						.getListRelationChateeChatGroupNames(
								currLookupChatGroup.getId());
				if (result == null || result.size() <= 0) {
					result = null;
				}
				return result;
			}
		}

		@Override
		protected void onSuccess(List<RelationChateeChatGroup> result) {
			// The member list itself is not read; the session is reloaded from the database and
			// its member names, when set and not the text "null", replace the last-entry line and
			// are written back.
			if (result != null) {
				currChatSession = alchemy.getTellMeChatSessionData()
						.getChatSession(currChatSession.getId());
				String groupMemberNames = currChatSession.getGroupMemberNames();
				textViewConversationLastEntryTime
						.setText(groupMemberNames != null
								&& !groupMemberNames.isEmpty()
								&& !groupMemberNames.equals("null") ? groupMemberNames
								: textViewConversationLastEntryTime.getText());
				currChatSession = alchemy.getTellMeChatSessionData()
						.getChatSession(currChatSession.getId());

				ContentValues values = new ContentValues();
				values.put("group_member_names", groupMemberNames);
				alchemy.getTellMeChatSessionData().updateChatSessionColumns(
						currChatSession.getId(), values);

				currChatSession.setGroupMemberNames(groupMemberNames);

				// A session no longer active hides the input panel through deactivateMessaging.
				if (!currChatSession.getActive()) { // no more active
					deactivateMessaging();
				}

				updateDisplay(currChatSession);
			}
		}

		@Override
		protected void onException(Exception e, Void... params) {
			alchemy.handleGeneralExceptions(activity, e);
		}

		@Override
		protected void reset() {
			doGetListRelationChateeChatGroupRequestHandler = null;
		}

	}

	/**
	 * Offers two choices in a dialog: a new meeting opens the chatee picker, whose result
	 * onActivityResult turns into a conference message, and an existing meeting opens the
	 * conference screen directly.
	 */
	public void onClickGroupProfileStartVideoConference(View view) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_start_conference_selection);
		dialog.setCancelable(true);

		TextView textViewDialogTitle = (TextView) dialog
				.findViewById(R.id.textViewDialogTitle);
		TextView textViewDialogMessageText = (TextView) dialog
				.findViewById(R.id.textViewDialogMessageText);
		LinearLayout linearLayoutDialogButtonsContainer = (LinearLayout) dialog
				.findViewById(R.id.linearLayoutDialogButtonsContainer);

		linearLayoutDialogButtonsContainer.setOrientation(LinearLayout.HORIZONTAL);

		textViewDialogTitle.setText(currChatSession.getDisplayName());
		textViewDialogMessageText
				.setText(
				"Görüntülü Konferans Görüşme için yeni bir toplantı kaydı oluşturarak mevcut üyeleri azaltabilir veya grupta hiç olmayan kişileri ekleyerek üye sayısını arttırabilirsiniz." +
						" Eğer, devam eden bir toplantıya Aktivasyon Kodu girerek tekrar katılmak istiyorsanız 'Mevut Toplantı' seçeneğini seçiniz.");

		Button buttonYes = new XButton(this);
		buttonYes.setText("Yeni Toplantı");
		// Width 0 with weight 1 makes the two buttons share the row equally.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		buttonYes.setLayoutParams(layoutParams);
		linearLayoutDialogButtonsContainer.addView(buttonYes);
		buttonYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(RelationConversationActivity.this, SelectChateeForGroupConferenceActivity.class);
				intent.putExtra("chatGroupId", currChatSession.getLookupChatGroup().getId());
				RelationConversationActivity.this.startActivityForResult(intent, SelectChateeForGroupConferenceActivity.REQUEST_CODE_SELECT_MULTIPLE_CHATEE_TO_CONFERENCE);
			}
		});

		Button buttonNo = new XButton(this);
		buttonNo.setText("Mevcut Toplantı");
		layoutParams = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		buttonNo.setLayoutParams(layoutParams);
		linearLayoutDialogButtonsContainer.addView(buttonNo);
		buttonNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent videoConferenceSettings = new Intent(RelationConversationActivity.this, StartVideoConferenceActivity.class);
				startActivity(videoConferenceSettings);
			}
		});

		dialog.show();
	}

	/**
	 * Sets up the screen for alchemy's current session, finishing at once when there is no session
	 * or, for a one-on-one chat, no known other chatee; then it loads the first page of messages,
	 * reports notified states, and wires the input, attachment, emoji and scroll handling.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated instance is not restored; it returns to the caller instead.
		if (null != savedInstanceState) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		setContentView(R.layout.conversation_screen);

		textViewConversationLastEntryTime = (TextView) findViewById(R.id.textViewConversationLastEntryTime);
		textViewConversationTitle = (TextView) findViewById(R.id.textViewConversationTitle);
        linearLayoutSelectedMessages = (LinearLayout) findViewById(R.id.linearLayoutSelectedMessages);
		linearLayoutConversationSendMessage = (LinearLayout) findViewById(R.id.linearLayoutConversationSendMessage);
		linearLayoutConversationFeedMenu = (LinearLayout) findViewById(R.id.linearLayoutConversationFeedMenu);
		linearLayoutConversationNonActiveSession = (LinearLayout) findViewById(R.id.linearLayoutConversationNonActiveSession);
		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayoutForSnackbar);
		textViewPrevDate = (TextView) findViewById(R.id.textViewConversationPrevDate);
		imageViewDrawerToggle = (ImageView) findViewById(R.id.imageViewDrawerToggle);
		imageViewConversationProfileImage = (ImageView) findViewById(R.id.imageViewConversationProfileImage);

        tellMeStringUtils = new TellMeStringUtils();

		alchemy.getChatee().getId();

		// The session to show is the one the caller stored on alchemy.
		currChatSession = alchemy.getChatSession();
		if (currChatSession == null) {
			finish();
			return;
		}
		// The sort key text is cut to its first 16 characters, so a timestamp written as
		// yyyy-mm-dd hh:mm:ss.fff shows as yyyy-mm-dd hh:mm.
		String sortKey = currChatSession.getSortKey().toString();
		sortKey = sortKey.substring(0, 16);
		textViewConversationLastEntryTime.setText(sortKey);
		isFeedGroup = false;
		currLookupChatGroup = currChatSession.getLookupChatGroup();

		// An active lookup group marks a feed group; a normal group shows cached member names when
		// its session is in the updated-groups list and then refreshes its members in the
		// background.
		if (currLookupChatGroup != null) {
			isFeedGroup = currLookupChatGroup.getActive();
			if (!isFeedGroup) {
				if (alchemy.getListUpdatedChatGroups().contains(currChatSession.getId())) {
					String groupMemeberNames = currChatSession.getGroupMemberNames();
					groupMemeberNames = (groupMemeberNames == null || groupMemeberNames.isEmpty() || groupMemeberNames.equals("null")) ? textViewConversationLastEntryTime.getText().toString() : groupMemeberNames;
					textViewConversationLastEntryTime.setText(groupMemeberNames);
				}
				requestGetListRelationChateeChatGroup();
			}
		} else {
			// A one-on-one chat needs the other chatee's id and a known chatee; without either the
			// screen closes.
			if (currChatSession.getOtherChateeId() == null) {
				finish();
				return;
			}

			otherChatee = null;
			otherChatee = alchemy.getChatee(currChatSession.getOtherChateeId());
			if (otherChatee == null) {
				finish();
				return;
			}
		}

		imageLoader = new ImageLoader(this);
		imageLoaderChatee = new ImageLoaderChatee(this);

		hashSetNewRecords = new NewRecordsAwareHashSet<RelationConversation>(alchemy.getChatee().getId());

		textViewConversationTitle.setText(getChatSessionDisplayName());

		// Group images given as relative paths are prefixed with the file host root; a group
		// without an image shows the default group logo.
		if (currLookupChatGroup != null) {
			if (currChatSession.getImageUrl() != null && !currChatSession.getImageUrl().trim().isEmpty()) {
				String imageUrl = currChatSession.getImageUrl();
				if (!tellMeStringUtils.isRegularFileUrl(imageUrl)) {
					imageUrl = alchemy.getFileHostRoot() + imageUrl;
				}
				imageLoader.DisplayImage(imageUrl, imageViewConversationProfileImage, R.drawable.group_logo_2);
			} else {
				imageViewConversationProfileImage.setImageResource(R.drawable.group_logo_2);
			}
		} else {
			String chateeIcon = alchemy.getChateeProfileThumbImageUrl(otherChatee.getId());
			imageLoaderChatee.DisplayImage(chateeIcon, imageViewConversationProfileImage, R.drawable.chatee_logo_2);
		}

		listViewConversation = (ListView) findViewById(R.id.listViewConversation);
		listViewConversation.setSmoothScrollbarEnabled(true);

		listViewConversation.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right,
									   int bottom, int oldLeft, int oldTop, int oldRight,
									   int oldBottom) {
			  final int newHeight = bottom - top;
			  final int oldHeight = oldBottom - oldTop;
			  if (newHeight != oldHeight) {
				  System.out.println();
			  }
			}
		  });


		listViewConversation.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int prevFirstVisibleItem = -1;

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Total rows count messages plus the adapter's date sections, for example 50
				// messages in 4 sections give 54.
				lastVisiblePosition = listViewConversation.getLastVisiblePosition();
				int totalNumberOfItems = listRelationConversation.size() + adapterRelationConversation.getListSections().size();

				// && binds tighter than ||, so newMessage > 0 only guards the second comparison;
				// with 54 rows and newMessage 2 the list redraws when the last visible row is 52
				// or 51.
				if ((listViewConversation.getLastVisiblePosition() == totalNumberOfItems - newMessage)
						|| (listViewConversation.getLastVisiblePosition() == totalNumberOfItems - newMessage - 1)
						&& newMessage > 0 ) {
					adapterRelationConversation.notifyDataSetChanged();
				}
				// When fewer than three rows remain below, the button and badge hide and the
				// new-message count resets.
				if (listViewItemSortNumber >= 3) {
					scrollDown.setVisibility(View.VISIBLE);
				} else {
					scrollDown.setVisibility(View.GONE);
					((TextView) findViewById(R.id.imageViewNumberOfNewMessages)).setVisibility(View.GONE);
					newMessage = 0;
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				listViewItemSortNumber = totalItemCount - listViewConversation.getLastVisiblePosition();
				if(prevFirstVisibleItem == -1)
					prevFirstVisibleItem = totalItemCount;
				if (adapterRelationConversation != null) {
					adapterRelationConversation.showTopMostVisibleDateValue(firstVisibleItem);
					// Near the top: load older messages while more are stored
					if (listViewConversation.getFirstVisiblePosition() <= 7
							&& currentMessageCount < maxMessageCount
							&& maxMessageCount > 30) {
						// The current row count and the first child's bottom let
						// addMessagesToListView keep the same message in place after inserting
						// older rows above it.
						int lastCount = adapterRelationConversation.getCount();
						int top = (view.getChildAt(0) != null) ? view.getChildAt(0).getBottom() : 0;
						addMessagesToListView(lastCount, firstVisibleItem, top);
					}
				}
				prevFirstVisibleItem = firstVisibleItem;
			}
		});



		// currentMessageCount is still 0 here, so the first page starts at offset 0.
		listRelationConversation = new ArrayList<>();
		listRelationConversation.addAll(getListRelationConversationFromDatabase(currChatSession.getId(), currentMessageCount));

		adapterRelationConversation = new TestRelationConversationAdapter(this,
				listRelationConversation, alchemy.getChatee(), (currLookupChatGroup == null) ? true : false);
		listViewConversation.setAdapter(adapterRelationConversation);
		currentMessageCount = listRelationConversation.size();
		maxMessageCount = alchemy.getTellMeRelationConversationData().getMaxMessageCount(currChatSession.getId());

		// The list opens at the first unread row when the adapter reports one, otherwise at the
		// end.
		int pos = adapterRelationConversation.getUnreadPosition();
		if (pos >= 0)
			listViewConversation.setSelection(pos);
		else
			listViewConversation.setSelection(adapterRelationConversation.getCount());

		/*
		 * Here we send notified statuses to server for the relations that have sent messages to us.
		 */
		List<RelationConversation> listNewMessages = alchemy.getNewMessages(currChatSession.getId());
		doSendNotifiedStatusRequestHandler(listNewMessages);

		// A normal chat or group whose session is no longer active shows the non-active notice
		// instead of the input.
		if (!isFeedGroup) {
			if (!currChatSession.getActive()) {
				showNonActiveSessionMessage();
			}
		}
		imageButtonConversationSendText = (ImageButton) findViewById(R.id.imageButtonConversationSendText);

		// The attachment popup hangs from the root view; when the keyboard opens and the newest
		// row was the last visible one, the list scrolls so it stays in view.
		attachmentMenuPopup = new AttachmentMenuPopup(findViewById(R.id.rootViewConversation), this);
		attachmentMenuPopup.setSizeForSoftKeyboard();
		attachmentMenuPopup.setOnSoftKeyboardOpenCloseListener(new AttachmentMenuPopup.OnSoftKeyboardOpenCloseListener() {
			@Override
			public void onKeyboardOpen(int keyBoardHeight) {
				// For 40 rows with row 39 visible last, the list scrolls to row 39 with a 1-pixel
				// offset in 1 ms.
				if (lastVisiblePosition == listViewConversation.getCount() - 1) {
					listViewConversation.smoothScrollToPositionFromTop(listViewConversation.getCount() - 1, 1, 1);
				}
			}

			@Override
			public void onKeyboardClose() {
				if (attachmentMenuPopup.isPopupShowing())
					attachmentMenuPopup.dismiss();
			}
		});

		imageViewConversationFeedMenu = (ImageView) findViewById(R.id.imageViewConversationFeedMenu);

		attachmentMenuButton = (ImageView) findViewById(R.id.attachmentMenuButton);
		takePhotoMenuButton = (ImageView) findViewById(R.id.takePhotoMenuButton);
		imageButtonConversationRecordAudio = (ImageView) findViewById(R.id.imageButtonConversationRecordAudio);
		// Menu positions 0 to 5 map to file, camera, gallery image, sound, location and contact.
		attachmentMenuPopup.setOnMenuItemClickListener(new AttachmentMenuPopup.OnMenuItemClickListener() {

			@Override
			public void onMenuItemClick(View clickedView, int position) {

				closeKeyboard();
				attachmentMenuPopup.dismiss();
				switch (position) {
					case 0:
						onClickAttachFile(null);
						break;
					case 1:
						onClickAttachWithTakePhoto(null);
						break;
					case 2:
						onClickAttachImage(null);
						break;
					case 3:
						onClickAttachSound(null);
						break;
					case 4:
						onClickAttachLocation(null);
						break;
					case 5:
						onClickAttachContact(null);
						break;
				}
			}
		});

		editTextConversationText = (EditText) findViewById(R.id.editTextConversationText);
		editTextConversationText.requestFocusFromTouch();
		editTextConversationText.addTextChangedListener(new TextWatcher() {

			// Empty text brings back the camera and record buttons; any text hides them and, when
			// it holds a web URL but no mail address, fetches a link preview.
			public void afterTextChanged(Editable s) {
				String txt = editTextConversationText.getText()
						.toString();
				if (txt.isEmpty()) {
					takePhotoMenuButton.clearAnimation();
					takePhotoMenuButton.setVisibility(View.VISIBLE);
					imageButtonConversationRecordAudio.setVisibility(View.VISIBLE);
					takePhotoMenuButton.animate().translationX(0).setDuration(700);
				} else {
					takePhotoMenuButton.clearAnimation();
					takePhotoMenuButton.setVisibility(View.GONE);
					imageButtonConversationRecordAudio.setVisibility(View.GONE);
					takePhotoMenuButton.animate().translationX(takePhotoMenuButton.getWidth())
							.setDuration(700);
					Matcher webUrlMatcher = TellMeStringUtils.patternWebUrl
							.matcher(txt);
					Matcher mailMatcher = TellMeStringUtils.patternMail
							.matcher(txt);
					if (webUrlMatcher.find() && !mailMatcher.find()) {
						String webUrl = webUrlMatcher.group(0);
						if (!tellMeStringUtils.isRegularUrl(webUrl)) {
							webUrl = "http://" + webUrl + File.separatorChar;
						}

						showSendUrlHelper(webUrl);
					}
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}
		});

		editTextConversationText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				lastVisiblePosition = listViewConversation.getLastVisiblePosition();
			}
		});

		// A saved draft is restored with its selection; without one the keyboard is closed after
		// 100 ms and kept hidden when the window opens.
		IncompleteMessageStatus incompleteMessageStatus = alchemy.getIncompleteMessageStatus(currChatSession);
		if (incompleteMessageStatus != null) {
			relationConversation = incompleteMessageStatus.getRelationConversation();
			editTextConversationText.setText(relationConversation.getMessageText());
			editTextConversationText.setSelection(incompleteMessageStatus.getCursorStartPos(),
					incompleteMessageStatus.getCursorEndPos());
		} else {
			editTextConversationText.postDelayed(new Runnable() {
				public void run() {
					closeKeyboard();
				}
			}, 100);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		// These three dialogs are built once here; the overlay drawers are rebuilt on each
		// onDrawerMenu call.
		prepareDrawerAttachment(new AttachmentDrawerMenuHandler(alchemy, this));
		prepareDrawerRec(new RecAudioDialogHandler(alchemy, this));
		prepareDrawerPlayer(new AudioPlayerHandler(alchemy, this));

		listViewConversation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				if (b) {
					closeKeyboard();
				}
			}
		});

		readyUpEmojiKeyboard(editTextConversationText);

		// In an active session a feed group shows its menu and starts loading its items, while
		// other sessions show the message tools.
		if (currChatSession.getActive()) {
			if (currLookupChatGroup == null || !currLookupChatGroup.getActive()) {
				showToolMessage();
			} else {
				readyUpFeedMenuAndShow();
			}

   		/*
   		 * Text shared from the chat session list is kept in the input field when not in sharing mode.
   		 */
			if (alchemy.getSharedText() != null
					&& alchemy.getListReceiverChatSessions() != null
					&& (!alchemy.isSharingMode())) {
				// Shared text is moved into the input once and then cleared, so it is not inserted
				// again.
				editTextConversationText.setText(alchemy.getSharedText());
				alchemy.setSharedText(null);
			}
			// The receiver list from the share screen is dropped when not in sharing mode.
			if (alchemy.getListReceiverChatSessions() != null && !alchemy.isSharingMode()) {
				alchemy.setListReceiverChatSessions(null);
			}
		}
		// A long press needs both storage and audio permission; returning false when they are
		// missing leaves the press unconsumed.
		imageButtonConversationRecordAudio.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					String[] permissionKeys = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
					if (isPermissionsGranted(permissionKeys, REQUEST_CODE_PERMISSION_RECORD_AUDIO)) {
						onClickAttachWithRecordAudio(view);
						return true;
					}
					return false;
				}
		});
		scrollDown = (RelativeLayout)findViewById(R.id.layoutScrollDownButton);
		scrollDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listViewConversation.smoothScrollToPosition(adapterRelationConversation.getCount());
				scrollDown.setVisibility(View.GONE);
			}
		});

		listViewConversation.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				/*
				 * If the list got shorter (e.g. the keyboard opened) while the last item was visible,
				 * scroll down to keep it in view. Otherwise, while no position has been saved yet,
				 * scroll down unless there is an unread position and save the last visible position.
				 */
				if (oldBottom > bottom && lastVisiblePosition == listViewConversation.getCount() - 1) {
					scrollDown();
				} else if (lastVisiblePosition == 0) {
					if (adapterRelationConversation.getUnreadPosition() < 0) {
						scrollDown();
					}
					lastVisiblePosition = listViewConversation.getLastVisiblePosition();
				}
			}
		});

		// Opened to forward into an existing session, the screen sends the selected messages here
		// right away and clears the selection.
		if (getRequestCode() == REQUEST_CODE_FORWARD_MESSAGES_EXIST) {
			sendForwardMessages(currChatSession);
			alchemy.clearListSelectedRelationConversation();
		}
	}

	/**
	 * A one-on-one chat with a chatee not saved in contacts gets a single "~" prefix, so "Name"
	 * shows as "~Name"; groups keep their name.
	 */
	private String getChatSessionDisplayName() {
		String displayName = currChatSession.getDisplayName();

		if (otherChatee != null) {
			if (otherChatee.getContactId() == null) {
				if (!displayName.startsWith("~")) {
					displayName = "~" + displayName;
				}
			}
		}
		return displayName;
	}

	/**
	 * Loads the next older page at offset currentMessageCount and inserts each row at index i,
	 * which keeps the page's order at the top; with 60 rows before and 82 after, 22 rows were
	 * added and the selection moves to firstVisibleItem + 22 + 1 with the same top offset, so the
	 * visible message stays put.
	 */
	private synchronized void addMessagesToListView(int lastCount, int firstVisibleItem, int top) {

		List<RelationConversation> listUpdatedRC = getListRelationConversationFromDatabase(currChatSession.getId(), currentMessageCount);

		for (int i = 0; i < listUpdatedRC.size(); i++) {
			adapterRelationConversation.insert(listUpdatedRC.get(i), i);
		}
		currentMessageCount = listRelationConversation.size();
		int count = adapterRelationConversation.getCount() - lastCount;
		listViewConversation.setSelectionFromTop(firstVisibleItem + count + 1, top);
	}


	/**
	 * Starts the member refresh only when none is already running.
	 */
	private void requestGetListRelationChateeChatGroup() {
		if (doGetListRelationChateeChatGroupRequestHandler == null) {
			doGetListRelationChateeChatGroupRequestHandler = new DoGetListRelationChateeChatGroupRequestHandler(this, null);
			doGetListRelationChateeChatGroupRequestHandler.execute();
		}
	}

	/**
	 * Runs on the UI thread: the session is reloaded and its member names replace the line only
	 * when set and not the text "null".
	 */
	public void updateGroupMemberNames() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				currChatSession = alchemy.getTellMeChatSessionData().getChatSession(currChatSession.getId());
				String groupMemeberNames = currChatSession.getGroupMemberNames();
				groupMemeberNames = (groupMemeberNames == null || groupMemeberNames.isEmpty() || groupMemeberNames.equals("null")) ? textViewConversationLastEntryTime.getText().toString() : groupMemeberNames;
				textViewConversationLastEntryTime.setText(groupMemeberNames);
			}
		});
	}

	/**
	 * Follows the feed with a 60 timeout, starting only when no follow request is running.
	 */
	private void requestDoFollowFeedRequestHandler() {
		if (doFollowFeedRequestHandler == null) {
			doFollowFeedRequestHandler = new DoFollowFeedRequestHandler(
					this, 60);
			doFollowFeedRequestHandler.execute(currLookupChatGroup);
		}
	}

	/**
	 * Ignores its first call; each later call cancels the pending hide, shows the date and hides
	 * it after 2500 ms.
	 */
	public void showSnackbar(String date) {

		if (this.firstTime) {
			this.firstTime = false;
			return;
		}

		if (this.textViewPrevDateCloseAction != null) {
			this.textViewPrevDateCloseAction.cancel();
			this.textViewPrevDate.removeCallbacks(this.textViewPrevDateCloseAction);
		}

		this.textViewPrevDateCloseAction = getTextViewPrevDateCloseAction();

		this.textViewPrevDate.setText(date);
		this.textViewPrevDate.setVisibility(View.VISIBLE);

		this.textViewPrevDate.postDelayed(this.textViewPrevDateCloseAction, 2500);
	}


	private TextViewPrevDateCloseAction getTextViewPrevDateCloseAction() {

		return new TextViewPrevDateCloseAction();
	}


	/**
	 * Stops the recorder held by the record dialog handler, if one was set.
	 */
	private void audioRecorderDismiss() {

		if (this.recAudioDialogHandler != null) {
			this.recAudioDialogHandler.destroyRecorder();
		}
	}


	/**
	 * Tells the user the feed must be followed; the positive button opens the feed profile through
	 * onViewProfile.
	 */
	private synchronized void showFollowFeedMessageDialog() {

		new AlertDialog.Builder(RelationConversationActivity.this)
				.setTitle(R.string.general_warning)
				.setMessage("\nBu hizmeti kullanabilmek için yayıncıyı takip etmeniz gerekmektedir. Takip etmek istiyorsanız yayıncı profiline gidiniz.\n")
				.setCancelable(true)
				.setPositiveButton(this.getString(R.string.groupProfile_showFeed), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface soruDialog, int which) {

						RelationConversationActivity.this.onViewProfile();
						soruDialog.dismiss();
					}
				})
				.setNegativeButton(this.getString(R.string.general_action_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface soruDialog, int which) {

						soruDialog.dismiss();
					}
				})
				.show();
	}


	/**
	 * Hides the web frame, closes the given dialog and shows a warning that no membership was
	 * found.
	 */
	private void onResponseNotFound(final Dialog dialog) {

		if (this.frameLayoutWebView != null && this.frameLayoutWebView.getVisibility() == View.VISIBLE) {
			this.frameLayoutWebView.setVisibility(View.INVISIBLE);
		}

		if (dialog != null) {
			dialog.dismiss();
		}

		new AlertDialog.Builder(this)
				.setTitle(R.string.general_warning)
				.setMessage("\nÜyeliğiniz bulunmamaktadır veya üyelik bilgilerinize erişimle ilgili bir problemle karşılaşılmıştır. Bir yanlışlık olduğunu düşünüyorsanız, lütfen ilgililere durumu bildiriniz.")
				.setCancelable(true)
				.show();
	}


	/**
	 * Hides the web frame, closes the given dialog and shows a confirmation toast.
	 */
	private void onResponseNoContent(final Dialog dialog) {

		if (this.frameLayoutWebView != null && this.frameLayoutWebView.getVisibility() == View.VISIBLE) {
			this.frameLayoutWebView.setVisibility(View.INVISIBLE);
		}

		if (dialog != null) {
			dialog.dismiss();
		}

		Toast toast = this.alchemy.getToastBody(this, Toast.LENGTH_LONG);
		toast.setText("Talebiniz Alınmıştır");
		toast.show();
	}


	/**
	 * Hides the spinner, shows the web view and loads the page into it.
	 */
	private void onResponseOk(final ProgressBar progressBar, final WebView webView, String url) {

		progressBar.setVisibility(View.GONE);
		webView.setVisibility(View.VISIBLE);

		webView.loadUrl(url);
	}


	/**
	 * Posts loadUrlHelper to the UI thread, since it builds and shows a dialog.
	 */
	private void loadPage(final String pageLink) {

		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadUrlHelper(pageLink);
			}
		});
	}


	/**
	 * Shows a feed page dialog, cancels any earlier check, then requests the page in the
	 * background only to read its status: 200 loads the same URL into the dialog's web view, 204
	 * and 404 close the dialog with a message, and any other status, including -1 for no response,
	 * leaves the dialog showing its spinner.
	 */
	private void loadUrlHelper(final String pageLink) {

		final Dialog dialogFeedPage = new Dialog(this);
		dialogFeedPage.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogFeedPage.setContentView(R.layout.feed_menu_dialog_screen);

		final ProgressBar progressBarResponse = (ProgressBar) dialogFeedPage.findViewById(R.id.progressBarResponse);

		if (!dialogFeedPage.isShowing()) {
			dialogFeedPage.show();
		}

		if (this.asyncTaskPageLoader != null) {
			this.asyncTaskPageLoader.cancel(true);
			this.asyncTaskPageLoader = null;
		}

		this.asyncTaskPageLoader = new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] params) {

				HttpGet httpGet = new HttpGet(pageLink);
				DefaultHttpClient httpClient = new DefaultHttpClient();

				HttpResponse httpResponse = null;

				try {

					httpResponse = httpClient.execute(httpGet);

				} catch (Exception e) {

					e.printStackTrace();
					// A failed request finishes the activity.
					finish();

				} finally {
					// Aborting the request and shutting the client down run whether or not the
					// request succeeded.
					httpGet.abort();
					httpClient.getConnectionManager().shutdown();
				}

				// no response: report a status that none of the handlers acts on
				return httpResponse != null ? httpResponse.getStatusLine().getStatusCode() : -1;
			}

			@Override
			protected void onPostExecute(Object result) {

				final WebView webView = (WebView) dialogFeedPage.findViewById(R.id.webViewFeedPage);

				Integer responseStatusCode = (Integer)result;

				if (responseStatusCode == 200) {
					RelationConversationActivity.this.onResponseOk(progressBarResponse, webView, pageLink);
				} else if (responseStatusCode == 204) {
					RelationConversationActivity.this.onResponseNoContent(dialogFeedPage);
				} else if (responseStatusCode == 404) {
					RelationConversationActivity.this.onResponseNotFound(dialogFeedPage);
				}
			}
		};
		this.asyncTaskPageLoader.execute();
	}

	/**
	 * The share screen picks the receiving sessions; onActivityResult sends the forwards.
	 */
	public void onClickForwardSelectedConversation(View view) {

		// forward selected messages
		Intent intent = new Intent(this, ChatGroupsAndChatsShareActivity.class);
		startActivityForResult(intent, REQUEST_CODE_FORWARD_MESSAGES);
	}


	/**
	 * Message details need a connection; offline the app's network dialog appears instead.
	 */
	public void onClickInfoSelectedConversation(View view) {

		if (alchemy.getExistsNetworkConn()) {
			startActivity(new Intent(this, ChatMessageDetailsActivity.class));
		} else {
			alchemy.showNetworkUnavailableMessageDialog();
		}
	}


	/**
	 * Copies the first selected message's text, using it as both clip label and content; the copy
	 * button is shown only when a single message is selected. The selection is then cleared.
	 */
	public void onClickCopySelectedConversation(View view) {

		ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);

		RelationConversation relationConversation = this.alchemy.getListSelectedRelationConversation().get(0);
		String messageText = relationConversation.getMessageText();

		ClipData clip = ClipData.newPlainText(messageText, messageText);
		clipboard.setPrimaryClip(clip);

		Toast.makeText(this, "Mesaj metni kopyalanmıştır", Toast.LENGTH_SHORT).show();

		alchemy.clearListSelectedRelationConversation();
		isSelectionMode = false;
		updateDisplayMessageSelectionMode();
	}


	/**
	 * Deletes every selected message, oldest first after sorting: it lowers both counters, cancels
	 * any upload, moves the session summary to the previous message when the deleted one was the
	 * last entry, deletes the row from the database and removes it from the adapter.
	 */
	public void onClickDeleteSelectedConversation(View view) {

		Collections.sort(this.alchemy.getListSelectedRelationConversation(), new RelationConversationComparator());

		this.alchemy.getListMessageProcessorQueue();

		for (RelationConversation relationConversation : this.alchemy.getListSelectedRelationConversation()) {

			// The position is read before the row is removed, so position - 1 is the message just
			// before it.
			int position = adapterRelationConversation.getPosition(relationConversation);

			currentMessageCount--;
			maxMessageCount--;

			removeMessageFromProccesorIfNeeded(relationConversation);

			if (1 < this.listRelationConversation.size()) {

				// A message counts as the last entry when its auto-increment id matches the
				// summary's id or its create time equals the session sort key.
				if (this.currChatSession.getLastEntryMessageId().equals(relationConversation.getAutoIncrementId()) || relationConversation.getCreateTime().equals(this.currChatSession.getSortKey())) {

					RelationConversation rcBefore = this.adapterRelationConversation.getItem(position - 1);

					this.currChatSession.setSortKey(rcBefore.getCreateTime());
					this.currChatSession.setLastEntryFileMimeType(rcBefore.getFileMimeType());
					this.currChatSession.setTypeLastEntrySign(rcBefore.getTypeNotificationStatus());
					this.currChatSession.setLastEntry(this.alchemy.getCacheMessageText(rcBefore));
					this.currChatSession.setLastEntryMessageId(rcBefore.getAutoIncrementId());
					this.currChatSession.setMessageTypeIndex(this.alchemy.getMessageType(rcBefore.getFileMimeType()).ordinal());
					this.currChatSession.setLastEntryChateeId(rcBefore.getMessage().getSenderChateeId());

					this.alchemy.getTellMeChatSessionData().updateChatSession(this.currChatSession);
				}

			} else {

				// With a single message left the summary is reset to the "(*)" placeholder, and a
				// one-on-one chat keeps the other chatee as the last entry's chatee.
				this.currChatSession.setOldestMessageTime(null);
				this.currChatSession.setLastEntryFileMimeType(null);
				this.currChatSession.setTypeLastEntrySign(null);
				this.currChatSession.setLastEntry("(*)");
				this.currChatSession.setLastEntryMessageId(null);
				this.currChatSession.setMessageTypeIndex(TypeMessage.None.ordinal());

				if (this.currChatSession.isOneOnOne()) {
					this.currChatSession.setLastEntryChateeId(this.currChatSession.getOtherChateeId());
				} else {
					this.currChatSession.setLastEntryChateeId(null);
				}

				this.alchemy.getTellMeChatSessionData().updateChatSession(this.currChatSession);
			}

			if (this.scrollDown.getVisibility() == View.VISIBLE) {
				this.scrollDown.setVisibility(View.GONE);
			}

			this.alchemy.getTellMeRelationConversationData().deleteRelationConversation(relationConversation.getAutoIncrementId());

			this.adapterRelationConversation.remove(relationConversation);
		}

		this.alchemy.clearListSelectedRelationConversation();
		isSelectionMode = false;
		updateDisplayMessageSelectionMode();
	}

	/**
	 * Acts only on messages still in alchemy's processor queue: with an FTP client it aborts the
	 * transfer in the background, otherwise it marks the message cancelled and removes it from the
	 * files map and the queue.
	 */
	private void removeMessageFromProccesorIfNeeded(RelationConversation relationConversation) {

		List<RelationConversation> listMessageProcessorQueue = this.alchemy.getListMessageProcessorQueue();

		if (listMessageProcessorQueue.contains(relationConversation)) {

			if (this.alchemy.getFtpClient() != null) {

				if (doCancelUploadRequestHandler == null) {
					doCancelUploadRequestHandler = new DoCancelUploadRequestHandler(this, null);
					doCancelUploadRequestHandler.execute(new RelationConversation[]{relationConversation}).getStatus();
				}

			} else {

				relationConversation.setTypeUploadError(TypeUploadError.None.getTypeIndexValue());
				relationConversation.setIsAvailable(true);
				relationConversation.setIsCanceled(true);
				relationConversation.setProgress(0);

				this.alchemy.removeItemFromHashMapFiles(relationConversation.getMessageNo());

				listMessageProcessorQueue.remove(relationConversation);
			}
		}
	}


	/**
	 * In selection mode a click toggles selection. Otherwise only attachments that are neither
	 * deleted nor tombstoned react: an unsent cancelled upload is resent, an unsent upload still
	 * running or failed is cancelled, a sent one is opened, and a conference invitation starts the
	 * conference screen.
	 */
	public void onClickMessage(RelationConversation imConversation) {

		if (isSelectionMode) {
			onMessageSelected(imConversation);
		} else {

			String fileMimeType = imConversation.getFileMimeType();

			if (fileMimeType != null && (imConversation.getTombstone() == null || !imConversation.getTombstone()) && (imConversation.getIsDeleted() == null || !imConversation.getIsDeleted())) {

				if (!fileMimeType.startsWith("application/vnd.alchemy.group-") && !fileMimeType.startsWith("application/vnd.alchemy.videoconf-") && !fileMimeType.startsWith("application/vnd.alchemy.call-")) {

					// The cancelled check comes first, so an unsent message with isCanceled true
					// is resent; one with no id, progress 40 and no error is cancelled instead.
					if (imConversation.getId() == null && imConversation.getIsCanceled() != null && imConversation.getIsCanceled()) {
						this.resendAttachmentMessage(imConversation);
					} else if (imConversation.getId() == null && (imConversation.getProgress() == null || (imConversation.getProgress() >= 0 && imConversation.getProgress() < 100) || imConversation.getTypeUploadError() != TypeUploadError.None.getTypeIndexValue())) {
						this.cancelUploadProgress(imConversation);
					} else if (imConversation.getId() != null) {
						this.attachmentHandler(imConversation);
					}

				} else if (fileMimeType.startsWith("application/vnd.alchemy.videoconf-")) {

					// The definition carries the conference activation code, and the message text
					// lists the invited chatee ids separated by commas.
					String VIDEO_CONF_FREQ_CHANNEL = imConversation.getMessage().getDefinition();

					if (VIDEO_CONF_FREQ_CHANNEL != null && !VIDEO_CONF_FREQ_CHANNEL.isEmpty()) {

						this.alchemy.setConferenceActivationCode(VIDEO_CONF_FREQ_CHANNEL);

						final List<RelationChateeChatGroup> listRelationChateeChatGroup = new ArrayList<RelationChateeChatGroup>();

						// Text such as a,b,c splits into three ids, and ids without a known chatee
						// are skipped.
						String[] recipientChateeIds = imConversation.getMessageText().split(",");

						for (int i = 0; i < recipientChateeIds.length; i++) {

							String chateeId = recipientChateeIds[i];

							Chatee chatee = this.alchemy.getChatee(chateeId);

							if (chatee != null) {

								RelationChateeChatGroup relationChateeChatGroup = new RelationChateeChatGroup();
								relationChateeChatGroup.setChatee(chatee);

								listRelationChateeChatGroup.add(relationChateeChatGroup);
							}
						}

						this.alchemy.setListRelationChateeChatGroup(listRelationChateeChatGroup);

						Intent intent = new Intent(this, StartVideoConferenceActivity.class);
						startActivity(intent);
					}
				}
			}
		}

		// The keyboard closes after every message click.
		closeKeyboard();
	}


	/**
	 * Switches the header between the session title and the selection bar; the bar shows the
	 * selection count, hides forward when any selected file is not downloaded, still uploading or
	 * failed, shows copy only for one message and info only for one message of the user's own.
	 */
	private void updateDisplayMessageSelectionMode() {

		boolean showActions = false;

		for (RelationConversation imConversation : this.alchemy.getListSelectedRelationConversation()) {

			if (imConversation.getFileName() != null && (imConversation.getIsDownloaded() == null || !imConversation.getIsDownloaded() || (imConversation.getId() == null && (imConversation.getProgress() == null || (imConversation.getProgress() >= 0 && imConversation.getProgress() < 100))) || imConversation.getTypeUploadError() != TypeUploadError.None.getTypeIndexValue())) {
				showActions = true;
			}
		}

		if (isSelectionMode) {

			this.textViewConversationTitle.setText(String.valueOf(alchemy.getListSelectedRelationConversation().size()));
			this.textViewConversationLastEntryTime.setVisibility(View.GONE);
			this.imageViewConversationProfileImage.setVisibility(View.GONE);
			this.linearLayoutSelectedMessages.setVisibility(View.VISIBLE);
			this.imageViewDrawerToggle.setVisibility(View.GONE);

			if (showActions) {
				this.getImageViewForwardSelectedMessages().setVisibility(View.GONE);
			} else {
				this.getImageViewForwardSelectedMessages().setVisibility(View.VISIBLE);
			}
			if (1 < alchemy.getListSelectedRelationConversation().size()) {
				this.getImageViewCopySelectedMessages().setVisibility(View.GONE);
			} else {
				this.getImageViewCopySelectedMessages().setVisibility(View.VISIBLE);
			}
			// The selected message's chatee id is compared with the user's own, so info opens only
			// for the user's own messages.
			if (1 == alchemy.getListSelectedRelationConversation().size() && this.alchemy.getChateeId().equals(this.alchemy.getListSelectedRelationConversation().get(0).getChateeId())) {
				this.getTextViewInfoSelectedMessages().setVisibility(View.VISIBLE);
			} else {
				this.getTextViewInfoSelectedMessages().setVisibility(View.GONE);
			}
		} else {
			this.textViewConversationTitle.setText(getChatSessionDisplayName());
			this.textViewConversationLastEntryTime.setVisibility(View.VISIBLE);
			this.imageViewConversationProfileImage.setVisibility(View.VISIBLE);
			linearLayoutSelectedMessages.setVisibility(View.GONE);
			this.imageViewDrawerToggle.setVisibility(View.VISIBLE);
		}

		this.adapterRelationConversation.notifyDataSetChanged();
	}


	/**
	 * Found once and then reused.
	 */
	private View getImageViewCopySelectedMessages() {

		if (this.imageViewCopySelectedMessages == null) {
			this.imageViewCopySelectedMessages = this.findViewById(R.id.imageViewCopySelectedMessages);
		}

		return this.imageViewCopySelectedMessages;
	}


	private View getTextViewInfoSelectedMessages() {

		if (this.textViewInfoSelectedMessages == null) {
			this.textViewInfoSelectedMessages = this.findViewById(R.id.textViewInfoSelectedMessages);
		}

		return this.textViewInfoSelectedMessages;
	}


	private View getImageViewForwardSelectedMessages() {

		if (this.imageViewForwardSelectedMessages == null) {
			this.imageViewForwardSelectedMessages = this.findViewById(R.id.imageViewForwardSelectedMessages);
		}

		return this.imageViewForwardSelectedMessages;
	}


	/**
	 * A long press enters selection mode and toggles the pressed message.
	 */
	public void onLongClickMessage(RelationConversation imConversation) {

		if (!isSelectionMode) {
			isSelectionMode = true;
		}

		onMessageSelected(imConversation);
	}


	/**
	 * Removing the last selected message ends selection mode; adding and removing both redraw the
	 * rows and the header.
	 */
	private void onMessageSelected(RelationConversation imConversation) {

		if (this.alchemy.getListSelectedRelationConversation().contains(imConversation)) {

			this.alchemy.removeFromListSelectedRelationConversation(imConversation);

			if (this.alchemy.getListSelectedRelationConversation().isEmpty()) {
				isSelectionMode = false;
			}
		} else {
			this.alchemy.addToListSelectedRelationConversation(imConversation);
		}

		this.adapterRelationConversation.notifyDataSetChanged();
		updateDisplayMessageSelectionMode();
	}


	/**
	 * Returns the on-screen child for a visible position; for a position off screen the adapter
	 * builds a fresh view without a recycled one.
	 */
	private View getViewByPosition(int pos, ListView listView) {

		final int firstListItemPosition = listView.getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

		if (pos < firstListItemPosition || pos > lastListItemPosition) {
			return listView.getAdapter().getView(pos, null, listView);
		} else {
			final int childIndex = pos - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}


	private void showErrorNoConnection() {

		Toast.makeText(this, R.string.general_no_connection, Toast.LENGTH_LONG).show();
	}


	/**
	 * The emoji popup is dismissed so its window does not outlive the activity.
	 */
	@Override
	protected void onDestroy() {
		if (emojiPopup != null && emojiPopup.isShowing())
			emojiPopup.dismiss();
		super.onDestroy();
	}

	/**
	 * Any recording is cancelled before the base stop; afterwards, when the adapter shows no
	 * unread position, the remaining unread messages are marked notified in memory.
	 */
	@Override
	protected void onStop() {

		cancelRecordProcess();

		super.onStop();

		if (this.adapterRelationConversation != null && this.adapterRelationConversation.getUnreadPosition() < 0) {
			this.refreshUnreadMessages();
		}
	}


	/**
	 * Acts only while the record dialog is showing: it closes the dialog and destroys the
	 * recorder.
	 */
	private void cancelRecordProcess() {

		if (this.recAudioDrawerDialog != null && this.recAudioDrawerDialog.isShowing()) {

			this.recAudioDrawerDialog.cancel();
			this.recAudioDialogHandler.destroyRecorder();
		}
	}

    /**
     * Refreshes updated rows, appends messages stored after the newest loaded one, shows the badge
     * or scrolls down, reports notified states, and chooses the bottom panel for the session's
     * state.
     */
    @Override
    protected void onResume() {
        super.onResume();

        /*check exist updated messages*/
        checkExistUpdatedMessages();

        List<RelationConversation> listRelationConversationTemp = new ArrayList<>();

        // 0 when nothing is loaded, so every unseen stored message of the session is read.
        int lastIdAutoInc = 0;
        if (listRelationConversation != null && !listRelationConversation.isEmpty()) {
            lastIdAutoInc = listRelationConversation.get(listRelationConversation.size()-1).getAutoIncrementId().intValue();
        }

        String chatSessionID = currChatSession.getId();
        Cursor cursor = alchemy.getTellMeRelationConversationData().getCursorUnseenMessagesForChatSession(chatSessionID, lastIdAutoInc);

        int count;
        try {
            while (cursor.moveToNext()){

                // Any newly added row switches the adapter into its unread state.
                if (!adapterRelationConversation.isUnreadState()) {
                    adapterRelationConversation.setUnreadState(true);
                }

                // column 35 holds the auto increment id
                RelationConversation relationConversation = alchemy.getTellMeRelationConversationData().getRelationConversationWithAutoIncrementId(cursor.getString(TellMeRelationConversationData.C_ALL_INDEX_AUTO_INCREMENT_ID), chatSessionID);

                if (relationConversation != null) {
                    listRelationConversation.add(listRelationConversation.size(), relationConversation);

                    currentMessageCount++;
                    maxMessageCount++;

                    // Messages from others are read again by the same id and kept for the notified
                    // report.
                    String id = relationConversation.getMessage().getSenderChateeId();
                    if(!id.equals(alchemy.getChateeId())) {
                        listRelationConversationTemp.add(alchemy.getTellMeRelationConversationData().getRelationConversationWithAutoIncrementId(cursor.getString(TellMeRelationConversationData.C_ALL_INDEX_AUTO_INCREMENT_ID), chatSessionID));
                    }
                }
            }
        }
        finally {
            // The count is taken before the cursor closes, and the rows are redrawn even if
            // reading failed.
            count = cursor.getCount();
            cursor.close();
            adapterRelationConversation.notifyDataSetChanged();
        }

        if (count != 0){
            // The badge appears only when the user is 5 or more rows above the end and every new
            // row is from others; with 100 rows, the last visible at 90 and 3 new rows, the badge
            // shows 3, replacing rather than adding to the earlier count.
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
            alchemy.getNotificationHandler().rearrangeNotification();

            doSendNotifiedStatusRequestHandler(listRelationConversationTemp);
        }

        closeKeyboard();

        // An active feed group shows its menu and any other active session the message tools; an
        // inactive feed group still shows its menu, while other inactive sessions show the
        // non-active notice.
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

    /**
     * Finds messages updated since the newest loaded one and replaces the matching list entries;
     * the time is shifted by the server offset, so a local time T ms with offset D becomes T - D.
     * indexOf relies on RelationConversation's equals.
     */
    private void checkExistUpdatedMessages() {

        if (!listRelationConversation.isEmpty()) {

            Timestamp timestamp = listRelationConversation.get(listRelationConversation.size() - 1).getCreateTime();
            Timestamp timestampServer = new Timestamp(timestamp.getTime() - alchemy.getServerTimeDiff());
            Cursor cursor = alchemy.getTellMeRelationConversationData().getCursorUpdatedMessages(currChatSession.getId(), timestampServer);
            try{
                while (cursor.moveToNext()) {
                    String messageId = cursor.getString(TellMeRelationConversationData.C_ALL_INDEX_RELATION_CONVERSATION_ID);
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

    /**
     * Shows the feed menu panel and starts a new fetch of the group's menu items on every call.
     */
    private void readyUpFeedMenuAndShow() {
        showToolFeedMenu();

        doGetListExtensionGroupDetailRequestHandler = new DoGetListExtensionGroupDetailInnerRequestHandler(RelationConversationActivity.this);
        doGetListExtensionGroupDetailRequestHandler.execute(
                new String[] { currLookupChatGroup.getId() }
        );
    }

    /**
     * Contact sharing only shows a coming-soon toast.
     */
    public void onClickAttachContact(View view){
        showToastMessage(getString(R.string.general_coming_soon), Toast.LENGTH_LONG);
    }

    /**
     * The mime type stored on alchemy before the picker opens marks the coming message as a map
     * link.
     */
    public void onClickAttachLocation(View view) {
        if (isLocationPermissionGranted(REQUEST_CODE_PERMISSION_LOCATION)) {
            alchemy.setAttachmentMimetype("application/vnd.alchemy.link.map");
            Intent location = new Intent(RelationConversationActivity.this,MapsActivity.class);
            startActivityForResult(location, REQUEST_CODE_LOCATION);
        }
    }

    /**
     * Each attach action stores the wanted mime type on alchemy before the uploader opens; a
     * missing storage permission stops it here.
     */
    public void onClickAttachSound(View view) {
        if (isStoragePermissionGranted(REQUEST_CODE_PERMISSION_SEND_AUDIO)){
            alchemy.setAttachmentMimetype("audio/*");
            Intent intent = new Intent(RelationConversationActivity.this, UploaderActivity.class);
            startActivityForResult(intent, UploaderActivity.REQUEST_CODE_CHOOSE_FILE);
        }
    }

    /**
     * Video capture and video choice set the video mime type without a permission check.
     */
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

    /**
     * Opens a dialog for a message sender with add-contact, add-to-existing, send-message and
     * profile actions; feed-group chatees get no dialog, and the add-contact row is shown only
     * when the chatee has no contact id or 0.
     */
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
                // The cached phone number is given a leading "+" for the contacts editor.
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
                // Sending a message closes this screen with RESULT_CODE_START_CHAT_SESSION, for
                // the selected chatee stored on alchemy.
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
        // Posting to the UI thread lets background code call this.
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

    /**
     * Exactly one of the three bottom panels is visible after this and the two methods below.
     */
    public void showNonActiveSessionMessage(){
        linearLayoutConversationSendMessage.setVisibility(View.GONE);
        linearLayoutConversationFeedMenu.setVisibility(View.GONE);
        linearLayoutConversationNonActiveSession.setVisibility(View.VISIBLE);
    }

    /**
     * The feed menu icon is shown only for feed groups and is not hidden here otherwise.
     */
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

        // The camera needs storage, camera and audio permission; once granted,
        // updateScreenAfterPermission calls this method again.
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

    /**
     * Back unwinds one layer at a time: selection, then the web frame, then the attachment popup;
     * only then does it save the draft, replace alchemy's current session with a placeholder built
     * from the current time text, clear the selection and leave.
     */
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

    /**
     * Only non-blank text is saved as a draft with its selection; blank text leaves any earlier
     * draft in place.
     */
    private void keepIncompleteMessageStatus() {
        String msg = editTextConversationText.getText().toString().trim();

        if (!msg.isEmpty()) {
            IncompleteMessageStatus incompleteMessageStatus = new IncompleteMessageStatus(msg, editTextConversationText.getSelectionStart(), editTextConversationText.getSelectionEnd());
            alchemy.setIncompleteMessageStatus(currChatSession, incompleteMessageStatus);
        }
    }

    /**
     * Prepares the feed web view: the spinner shows while a page loads, links to hosts other than
     * portal.example open outside the app, and JavaScript can call this activity's interface
     * methods under the name "android".
     */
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
                Uri uri = Uri.parse(url);
                // Returning true tells the web view the app handled the link; false lets it load
                // the page itself.
                if (!"portal.example".equals(uri.getHost())) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return false;
            }
        });
        // The page's scripts reach onAjaxSuccess and onAjaxError through this object.
        webView.addJavascriptInterface(this, "android");

        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSaveFormData(true);
        webSettings.setUseWideViewPort(false);
    }

    /**
     * Called by page script on a thread other than the UI thread, so the view work is posted; the
     * HTML is loaded with the given URL as base so its relative links resolve.
     */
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

    /**
     * 204 and 404 get their own messages, any other 4xx or 5xx code shows an alert and hides the
     * web frame, and other codes are ignored; 503 / 100 = 5 alerts, 302 / 100 = 3 does nothing.
     */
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

        // The spinner shown here is hidden again when the page finishes.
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
            // readLine drops the line ends, so each trimmed line gets "\n" back.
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

    protected void readyUpEmojiKeyboard(final EditText emojiconEditText) {

        final View rootView = this.findViewById(R.id.rootViewConversation);
        emojiButton = (ImageView)findViewById(R.id.emoji_btn);

        final EmojiconsPopup popup = new EmojiconsPopup(rootView, this);
        emojiPopup = popup;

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

                // A negative start means no cursor, so the emoji is appended; otherwise it
                // replaces the selection, and min and max handle a reversed one, so a selection
                // from 5 back to 2 replaces characters 2 to 5.
                int start = emojiconEditText.getSelectionStart();
                int end = emojiconEditText.getSelectionEnd();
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
                // A synthetic DEL key press lets the text field delete one character as the soft
                // keyboard's backspace would.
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

    /**
     * Builds the group drawer dialog, transparent and undimmed, anchored at the top right just
     * below the title bar's declared height; it is built only when the drawer toggle exists, and
     * the toggle is returned.
     */
    public ImageView prepareDrawer(OverlayRelationConversationDrawerMenuHandler relationConversationDrawerMenuHandler) {

        setDrawerMenuHandler(relationConversationDrawerMenuHandler);
        ImageView focusImageView = (ImageView) findViewById(R.id.imageViewDrawerToggle);
        View viewDrawerTitleBar = findViewById(R.id.viewDrawerTitleBar);

        if (focusImageView != null) {

            overlayDrawerDialog = new Dialog(this, R.style.DrawerSlideAnim);
            overlayDrawerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = overlayDrawerDialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            overlayDrawerDialog.setContentView(R.layout.drawer_content_relation_conversation_group);

            int[] location = new int[2];
            viewDrawerTitleBar.getLocationOnScreen(location);
            int height = viewDrawerTitleBar.getLayoutParams().height;
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.RIGHT | Gravity.TOP;
            wlp.x = 0;
            wlp.y = height;

            overlayDrawerDialog.setCancelable(true);
            overlayDrawerDialog.setCanceledOnTouchOutside(true);

            relationConversationDrawerMenuHandler.setupHandlers(overlayDrawerDialog);

        }

        return focusImageView;

    }

    /**
     * Same as prepareDrawer for one-on-one chats, using the chatee drawer layout and one pixel
     * below the title bar's height.
     */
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
            wlp.y = height + 1;

            overlayChateeDrawerDialog.setCancelable(true);
            overlayChateeDrawerDialog.setCanceledOnTouchOutside(true);

            relationChateeConversationDrawerMenuHandler.setupHandlers(overlayChateeDrawerDialog);

        }

        return focusImageView;

    }

    /**
     * Saves the draft first, then unwinds selection mode or the web frame; otherwise it sets the
     * placeholder session, clears the selection and finishes.
     */
    public void onClickRelationConversationBack(View view) {

        keepIncompleteMessageStatus();

        if (isSelectionMode) {
            alchemy.clearListSelectedRelationConversation();
            isSelectionMode = false;
            updateDisplayMessageSelectionMode();
        } else if (frameLayoutWebView != null && frameLayoutWebView.getVisibility() == View.VISIBLE) {
            frameLayoutWebView.setVisibility(View.INVISIBLE);
        } else {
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

    /**
     * Each feed menu button opens a list dialog titled with the button text, showing its adapter's
     * items and handing the picked item to onFeedMenuItemClick.
     */
    public void onClickConversationFeedMenu1(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(((Button) view).getText());
        builder.setAdapter(adapterExtensionGroupDetailMenu1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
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

    /**
     * Member-only items open as web pages only when the session is active, otherwise the follow
     * prompt appears; other items are dispatched by mime type to the phone dialer, mail, an
     * external messaging app, the web page helper, a plain view intent or a skype: URI, and
     * unknown types do nothing.
     */
    private void onFeedMenuItemClick(ExtensionGroupDetail extensionGroupDetail) {

        String extensionGroupDetailMimeType = extensionGroupDetail.getMimeType();
        String extensionGroupDetailUrl = extensionGroupDetail.getUrl();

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

            if (extensionGroupDetailMimeType.equals("application/vnd.alchemy.link.tel")) {
                callPhoneNumber(extensionGroupDetailUrl);
            } else if (extensionGroupDetailMimeType.equals("application/vnd.alchemy.link.mailto")) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + extensionGroupDetailUrl));
                startActivity(emailIntent);
            } else if (extensionGroupDetailMimeType.equals("application/vnd.alchemy.link.whatsapp")) {

                try {

                    // The item URL holds the account name, and the explicit component opens that
                    // app's conversation screen; any failure shows the exception in a toast.
                    String username = extensionGroupDetailUrl;
                    Intent sendIntent = new Intent(Intent.ACTION_MAIN);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "");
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

    /**
     * Pages on portal.example open in the in-app web view with the user's phone number and a time
     * parameter added; other hosts open in an external app. A malformed URL is thrown to the
     * caller, which shows a toast.
     */
    private void openWebPage(ExtensionGroupDetail extensionGroupDetail, String extensionGroupDetailUrl) throws MalformedURLException {

        URL url = new URL(extensionGroupDetailUrl);
        boolean urlHasParametersAlreadyAppended = false;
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

    /**
     * Only an active session shows the message tools; otherwise the follow prompt appears.
     */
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

    /**
     * These overloads store each kind of handler; the argument type picks the field.
     */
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

    /**
     * Finds the row by id on the UI thread and sets its delivery state; an IllegalStateException
     * from the adapter is only printed.
     */
    public void updateMessageStatusDisplay(final Integer id, final TypeNotificationStatus typeStatus) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {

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

    /**
     * Copies the deleted and tombstone flags onto the row with the same auto-increment id; a
     * missing or out-of-range position is ignored.
     */
    public void updateMessageForDeletion(final RelationConversation relationConversation) {
        runOnUiThread(new Runnable() {
            public void run() {

                int findMessageIndexPosition = adapterRelationConversation.getPositionWithId(relationConversation.getAutoIncrementId());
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

    /**
     * Posts the single-message update to the UI thread.
     */
    public void update(final RelationConversation relationConversation, final boolean isNewMessage) {
        runOnUiThread(new Runnable() {
            public void run() {
                updateDisplay(relationConversation, isNewMessage);
            }
        });
    }

    /**
     * A granted permission repeats the action that asked for it, matched by request code.
     */
    @Override
    public void updateScreenAfterPermission(int requestCode, String permissions[], int grantResults) {
        super.updateScreenAfterPermission(requestCode, permissions, grantResults);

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
            } else if (REQUEST_CODE_PERMISSION_SEND_FILE == requestCode) {
                onClickAttachFile(null);
            }

        }

    }

    /**
     * Redraws all rows on the UI thread.
     */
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
     * Reloads the session only when the given one is the session on screen, then refreshes the
     * header image, title and member names; another session's update still redraws the header from
     * the current session.
     */
    public void updateDisplay(ChatSessionExtended chatSession) {

        if (chatSession != null) {

            LookupChatGroup lookupChatGroup = null;

            if (currChatSession.getId().equals(chatSession.getId())) {
                currChatSession = alchemy.getTellMeChatSessionData().getChatSession(chatSession.getId());
                lookupChatGroup = chatSession.getLookupChatGroup();
                currLookupChatGroup = lookupChatGroup;
            }

            if (currLookupChatGroup != null) {

                if (currChatSession.getImageUrl() != null && !currChatSession.getImageUrl().trim().isEmpty()) {

                    String loadImageUrl = currChatSession.getImageUrl();

                    if (!tellMeStringUtils.isRegularFileUrl(loadImageUrl)) {
                        loadImageUrl = alchemy.getFileHostRoot() + loadImageUrl;
                    }

                    imageLoader.DisplayImage(loadImageUrl, imageViewConversationProfileImage, R.drawable.group_logo_2);
                } else {
                    imageViewConversationProfileImage.setImageResource(R.drawable.group_logo_2);
                }

            } else {

                // otherChatee is set only for one-on-one chats, which is the case whenever there
                // is no lookup group.
                String urlChateeProfileThumb = alchemy.getChateeProfileThumbImageUrl(otherChatee.getId());
                imageLoaderChatee.DisplayImage(urlChateeProfileThumb, imageViewConversationProfileImage, R.drawable.chatee_logo_2);
            }

            textViewConversationTitle.setText(getChatSessionDisplayName());
            updateGroupMemberNames();
        }

    }

	/**
	 * Applies a new or changed message to the list when it belongs to this session. A map link not
	 * yet downloaded starts its download when online. A new row of the user's own marks earlier
	 * unread rows read and scrolls down; one from others shows the badge when the user is 5 or
	 * more rows above the end, otherwise scrolls down.
	 */
	public void updateDisplay(final RelationConversation relationConversation, final boolean isNewRow) {
		if (!relationConversation.getChatSession().getId().equals(currChatSession.getId()))
			return;		
		
		if ("application/vnd.alchemy.link.map".equals(relationConversation.getFileMimeType())
				&& alchemy.getExistsNetworkConn() 
				&& (relationConversation.getIsDownloaded() == null || !relationConversation.getIsDownloaded()))
		{
			alchemy.getDownloadExecutionPool().startDownloadExecution(relationConversation);
		}
		
		if (isNewRow) {
			if (relationConversation.getMessage().getSenderChateeId().equals(alchemy.getChateeId())) {
				refreshUnreadMessages();
				listRelationConversation.add(listRelationConversation.size(), relationConversation);
				adapterRelationConversation.notifyDataSetChanged();
				scrollDown();
			} else {
				listRelationConversation.add(listRelationConversation.size(), relationConversation);
				adapterRelationConversation.notifyDataSetChanged();
				
				// With 80 rows and row 70 visible last, 70 <= 75, so the badge count grows by one
				// instead of scrolling.
				if (listViewConversation.getLastVisiblePosition() <= adapterRelationConversation.getCount() - 5 
						&& !relationConversation.getMessage().getSenderChateeId().equals(alchemy.getChateeId())) {
					newMessage++;
					scrollDown.setVisibility(View.VISIBLE);
					TextView textViewNewMessage = (TextView)findViewById(R.id.imageViewNumberOfNewMessages);						
					textViewNewMessage.setText(String.valueOf(newMessage));
					textViewNewMessage.setVisibility(View.VISIBLE);
				}
				else {
					scrollDown();
				}
			}
			maxMessageCount++;
		} else {
			// An existing message is replaced in place, found through RelationConversation's
			// equals; one not in the list is ignored.
			int index = listRelationConversation.indexOf(relationConversation);
			if(index != -1) {
				listRelationConversation.set(index, relationConversation);
				adapterRelationConversation.notifyDataSetChanged();
			}
		}	
		// The counters follow the list, and any new messages of others are reported as notified.
		currentMessageCount = listRelationConversation.size();
		doSendNotifiedStatusRequestHandler(alchemy.getNewMessages(currChatSession.getId()));
	}	

	/**
	 * Posts the row progress update to the UI thread.
	 */
	public void updateRow(final RelationConversation relationConversation) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateMessageRow(relationConversation);
			}
		});
	}

	/**
	 * Updates the progress views of one visible row without redrawing the list; the child index is
	 * the position minus the first visible one, so position 42 with 38 first visible is child 4,
	 * and rows off screen or without progress are left alone.
	 */
	private void updateMessageRow(RelationConversation relationConversation) {		
		int itemPosition = adapterRelationConversation.getPosition(relationConversation);		
		if (itemPosition != -1
				&& listViewConversation.getLastVisiblePosition() >= itemPosition
				&& listViewConversation.getFirstVisiblePosition() <= itemPosition)
		{
			int viewPosition = itemPosition - listViewConversation.getFirstVisiblePosition();
			
			View view = listViewConversation.getChildAt(viewPosition);
			
			Integer progress = relationConversation.getProgress();
			
			if (progress == null)
			{
				return;
			}
			
			ProgressBar progressBarUpload = (ProgressBar) view.findViewById(R.id.progressBarUpload);				
			ProgressBar progressBarConversationDownloadState = (ProgressBar) view.findViewById(R.id.progressBarConversationDownloadState);
			progressBarConversationDownloadState.setVisibility(View.GONE);

			// An unsent row shows its upload bar only for progress between 1 and 99, and the value
			// is set only while there is no error and no cancel.
			if (relationConversation.getId() == null) {				
				if (progress != null && progressBarUpload != null && progressBarConversationDownloadState != null) {
					if (progress != 100 && progress != 0)							
					{
						progressBarUpload.setVisibility(View.VISIBLE);
						
						if (relationConversation.getTypeUploadError().intValue() == TypeUploadError.None.getTypeIndexValue() 
								&& (relationConversation.getIsCanceled() == null || !relationConversation.getIsCanceled()))
						{
							progressBarUpload.setProgress(progress);
						}
					}
					else {
						progressBarUpload.setVisibility(View.GONE);						
					}
				}
			} else {
				// A sent row with a download redraws the list once downloaded, shows the
				// redownload control after a cancel, and otherwise shows the progress bar with the
				// cancel button.
				LinearLayout linearLayoutRedownload = (LinearLayout) view.findViewById(R.id.list_item_redownload);
				ImageView imageViewDownloadImage = (ImageView) view.findViewById(R.id.list_item_image_view_download_image);
				ImageView imageViewVideoPlay = (ImageView) view.findViewById(R.id.list_item_image_view_video_play);
				ImageView imageViewCancelUpload = (ImageView) view.findViewById(R.id.list_item_image_view_cancel_upload);
				boolean isDownloaded = relationConversation.getIsDownloaded() != null && relationConversation.getIsDownloaded();
				boolean isCanceled = relationConversation.getIsCanceled() != null && relationConversation.getIsCanceled();

				if (isDownloaded) {
					adapterRelationConversation.notifyDataSetChanged();
				} else if(isCanceled) {
					linearLayoutRedownload.setVisibility(View.VISIBLE);
					imageViewCancelUpload.setVisibility(View.GONE);
					imageViewDownloadImage.setVisibility(View.GONE);            				
					progressBarUpload.setVisibility(View.GONE);
					progressBarConversationDownloadState.setVisibility(View.GONE);
					imageViewVideoPlay.setVisibility(View.GONE);
				} else {
					// transfer still running: show the progress and the cancel button
					linearLayoutRedownload.setVisibility(View.GONE);
					imageViewCancelUpload.setVisibility(View.VISIBLE);
					imageViewDownloadImage.setVisibility(View.GONE);            				
					progressBarUpload.setVisibility(View.VISIBLE);
					progressBarConversationDownloadState.setVisibility(View.GONE);
					imageViewVideoPlay.setVisibility(View.GONE);			            			
	            	progressBarUpload.setIndeterminate(false);	            	
	            	progressBarUpload.setProgress(progress);	            					
				}			
			}         			
		}
	}

	/**
	 * Posts the result of an older-messages fetch to the UI thread.
	 */
	public void update(final List<RelationConversation> listRelationConversation) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateDisplay(listRelationConversation);
			}
		});
	}

	/**
	 * When fewer than 30 messages are loaded, the next page is read from the database, inserted at
	 * the top and the list jumps to the end; with more loaded, a toast reports the date range and
	 * number of fetched messages, and an empty or null result shows the failure toast.
	 */
	public void updateDisplay(List<RelationConversation> listTempRelationConversation) {
		if (listTempRelationConversation != null && listTempRelationConversation.size() != 0	&& listRelationConversation.size() < 30)
		{
			List<RelationConversation> listNewRelationConversation = getListRelationConversationFromDatabase(currChatSession.getId(), currentMessageCount);
			for (int i = 0; i < listNewRelationConversation.size(); i++)
				adapterRelationConversation.insert(listNewRelationConversation.get(i), i);

	        currentMessageCount = listRelationConversation.size();
	        listViewConversation.setSelection(listViewConversation.getCount());
		} else {
			if(listTempRelationConversation != null && listTempRelationConversation.size() != 0) {
				// The calendar is moved back one day before it is passed to the date formatter.
				Calendar instance = Calendar.getInstance();
				instance.add(Calendar.DATE, -1);
				String startDate = tellMeStringUtils.convertToDateFormat(instance, listTempRelationConversation.get(0).getCreateTime());
				String endDate = tellMeStringUtils.convertToDateFormat(instance, listTempRelationConversation.get(listTempRelationConversation.size() - 1).getCreateTime());
				String messageCount = String.valueOf(listTempRelationConversation.size());
				
				showToastMessage(getResources().getString(R.string.conversation_message_old_messages_success, startDate, endDate, messageCount), Toast.LENGTH_LONG);	
			} else {
				showToastMessage(getResources().getString(R.string.conversation_message_old_messages_unsuccess), Toast.LENGTH_LONG);	
			}			
		}
	}

	/**
	 * Cancels pending uploads of every loaded message, deletes all stored messages of the session,
	 * empties the list, resets both counters and sets the session summary to the "(*)"
	 * placeholder; nothing happens when the list is already empty.
	 */
	public void cleanConversation(String chatSessionId) {
		if (listRelationConversation.size() > 0) {
			for (RelationConversation relationConversation : listRelationConversation) {
				removeMessageFromProccesorIfNeeded(relationConversation);
			}
			
			alchemy.getTellMeRelationConversationData().deleteAllRelationConversation(chatSessionId);
							
			listRelationConversation.clear();
			adapterRelationConversation.notifyDataSetChanged();
			adapterRelationConversation.setUnreadState(true);			
			
			currentMessageCount = 0;
			maxMessageCount = 0;
			
			currChatSession.setOldestMessageTime(null);
			currChatSession.setLastEntryFileMimeType(null);
			currChatSession.setTypeLastEntrySign(null);
			currChatSession.setLastEntry("(*)");
			currChatSession.setLastEntryMessageId(null);
			currChatSession.setMessageTypeIndex(TypeMessage.None.ordinal());
			if (currChatSession.isOneOnOne()) {
				currChatSession.setLastEntryChateeId(currChatSession.getOtherChateeId());
			} else {
				currChatSession.setLastEntryChateeId(null);
			}
			
			alchemy.getTellMeChatSessionData().updateChatSession(currChatSession);
			if (scrollDown.getVisibility() == View.VISIBLE) {
				scrollDown.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Starts an older-messages fetch for the session on screen.
	 */
	public synchronized void requestGetListRelationConversation() {		
		requestGetListRelationConversation(currChatSession);
	}

	/**
	 * A fetch starts only when none is running.
	 */
	private void requestGetListRelationConversation(ChatSessionExtended cs) {		
		if (doGetListRelationConversationRequestHandler == null) {			
			doGetListRelationConversationRequestHandler = new DoGetListRelationConversationRequestHandler(this);			
			doGetListRelationConversationRequestHandler.execute(cs);
		}		
	}

	/**
	 * Blank text is ignored; sending clears the input, scrolls down, drops any link preview and
	 * the shared text.
	 */
	public void onConversationSendText(View view) {
		String messageText = editTextConversationText.getText().toString().trim();

		if (messageText.equals(""))
			return;

		// the size limit is checked on the escaped form, the message itself is sent as typed
		int messageLengthInBytes = StringEscapeUtils.escapeJava(messageText).getBytes(CharSet_UTF8).length;
		if (messageLengthInBytes < 65535) {
			doSendMessage(messageText, currChatSession);
			scrollDown();
			cancelCrawlerTask();
			alchemy.setSharedText(null);
		} else {
			Toast.makeText(this, R.string.conversation_message_text_exceeds_size, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds a text message for the session, attaches the link preview when one is loaded, sets
	 * sender, message number and active flag, clears the input and draft, stamps the time, sends
	 * it through alchemy and updates the session summary.
	 */
	protected void doSendMessage(String messageText, ChatSessionExtended currChatSession) {
		relationConversation = new RelationConversation();
		relationConversation.setMessageText(messageText);
		relationConversation.setChatSession(currChatSession);
		Message msg = relationConversation.getMessage();
		
		if (isMessageContaintsUrl && seoData != null) {
			relationConversation.setLinkShare(true);
			
			msg.setFileMimeType("application/vnd.alchemy.link.web");
	
			Gson gSon = new Gson();
			
			HelperWebPageLink tw = new HelperWebPageLink();
	
			String title = seoData.getPageTitle();
			String description = seoData.getContentDescription();
	
			if (title != null && !title.isEmpty()) {
				// The title is cut to 80 characters and the description to 160 before each is
				// Java-escaped, so the escaped text may be longer.
				title = (title.length() > 80) ? title.substring(0, 80) : title;
				
				title = StringEscapeUtils.escapeJava(title);
					
				tw.setT(title);
			}
	
			if (description != null && !description.isEmpty()) {
				description = (description.length() > 160) ? description
						.substring(0, 160) : description;
			
				description = StringEscapeUtils.escapeJava(description);
				
				tw.setD(description);
			}
	
			if (seoData.getPageLinkUrl() != null && !seoData.getPageLinkUrl().isEmpty()) {
				tw.setL(seoData.getPageLinkUrl());
			}
	
			if (seoData.getImageUrl() != null && !seoData.getImageUrl().isEmpty()) {
				tw.setI(seoData.getImageUrl());
			}
			
			if (seoData.getWebUrlDomain() != null && !seoData.getWebUrlDomain().isEmpty()) {
				tw.setW(seoData.getWebUrlDomain());
			}
	
			String json = gSon.toJson(tw);
	
			msg.setDefinition(json);
		}

		msg.setSenderChatee(alchemy.getChatee());
		msg.setMessageNo(alchemy.getMessageNo());
		
		// Messages in a group take the lookup group's active flag; one-on-one messages are always
		// active.
		relationConversation.setActive((currLookupChatGroup != null) ? currLookupChatGroup.getActive().booleanValue() : true);

		editTextConversationText.setText(null);

		alchemy.setIncompleteMessageStatus(currChatSession, null);

		// The time is set only when still missing; substring(11, 16) of the timestamp text
		// yyyy-mm-dd hh:mm:ss.fff is hh:mm.
		if (relationConversation.getCreateTime() == null) {
			Calendar calendar = Calendar.getInstance();
			relationConversation.setCreateTime(new Timestamp(System.currentTimeMillis()));
			relationConversation.setMessageDate(tellMeStringUtils.convertToDateFormat(calendar, relationConversation.getCreateTime()));
			relationConversation.setMessageTime(relationConversation.getCreateTime().toString().substring(11, 16));
		}		
		
		// The summary is built from the message that sendMessage returns.
		relationConversation = alchemy.sendMessage(relationConversation);
		
		updateChatSession(relationConversation, currChatSession);
	}

	/**
	 * Returns the index of the first message from others that has no notified time or flag, or -1;
	 * indexOf gives the first equal element.
	 */
	private int getFirstUnreadMessagePosition() {
		for (RelationConversation relationConversation : listRelationConversation) {
			if (relationConversation.getNotifiedTime() == null
					&& relationConversation.getNotified() == null
					&& !relationConversation.getMessage().getSenderChateeId().equals(alchemy.getChatee().getId())) {
				return listRelationConversation.indexOf(relationConversation);
			}
		}
		return -1;
	}	

	/**
	 * From the first unread message to the end every message is marked notified with the current
	 * time, in memory only, and the adapter leaves its unread state.
	 */
	private void refreshUnreadMessages() {
		int firstUnreadMessagePosition = getFirstUnreadMessagePosition();
		if (-1 < firstUnreadMessagePosition) {
			for (int i = firstUnreadMessagePosition; i < listRelationConversation.size(); i++) {
				listRelationConversation.get(i).setNotified(true);
				listRelationConversation.get(i).setNotifiedTime(new Timestamp(System.currentTimeMillis()));
			}
			adapterRelationConversation.setUnreadState(false);
			adapterRelationConversation.setUnreadPosition(-1);				
		}				
	}
	
	/**
	 * Scrolls to the end of the list when it exists.
	 */
	private void scrollDown() {
		if (listViewConversation != null) {			
			listViewConversation.smoothScrollToPosition(adapterRelationConversation.getCount());
		}
	}
	
	/**
	 * Rebuilds the upload description for a cancelled attachment from its cached copy and queues
	 * it again: the file lies under the mime type's disk cache folder, named by the hash of the
	 * file path, and the length comes from the cached file's info.
	 */
	private void resendAttachmentMessage(RelationConversation relationConversation) {
		UploaderActivity.Asset asset = new UploaderActivity.Asset();
		String originalFileName = relationConversation.getFileName();
		String filePath = relationConversation.getFilePath();
		String fileExtension = "." + MimeTypeMap.getFileExtensionFromUrl(filePath);
		String messageMimeType = relationConversation.getFileMimeType();
		String fileUri = "file://"
				+ FileCache.getDiskCacheDir(this, alchemy.determineStorageForMimeType(messageMimeType))
				+ File.separator
				+ relationConversation.getFilePath().hashCode();
		int length = 0;
		boolean isThumbnailExists = (relationConversation.getThumbnailImagePath() != null && !relationConversation.getThumbnailImagePath().isEmpty());		

		if (messageMimeType.startsWith("application/") || messageMimeType.endsWith("gif")) {
			fileUri = fileUri + fileExtension;		
		}

		// the third "|"-separated field of the file info is the file length
		String fileInfoByUri = alchemy.getFileInfoByUri(alchemy.getBaseContext(), Uri.parse(fileUri));
		// The length is parsed as a long and cast to int, so "x|y|2048" gives 2048 and a value
		// above Integer.MAX_VALUE wraps.
		length = (int) Long.parseLong(fileInfoByUri.split("\\|")[2]);		

		// The name is the file path with the file host root cut off the front.
		asset.put("name", filePath.substring(alchemy.getFileHostRoot().length(), filePath.length()));
		asset.put("originalFileName", originalFileName);
		asset.put("fileMimeType", messageMimeType);
		asset.put("uri", fileUri);		
		asset.put("duration", relationConversation.getDuration());
		asset.put("thumbExist", isThumbnailExists);
		asset.put("messageText", relationConversation.getMessageText());
						
		asset.put("length", length);
		asset.put("transferred", relationConversation.getProgressInBytes());
		asset.put("progress", relationConversation.getProgress());		
		
		if (relationConversation.getCreateTime() == null) {
			Calendar calendar = Calendar.getInstance();
			relationConversation.setCreateTime(new Timestamp(System.currentTimeMillis()));
			relationConversation.setMessageDate(tellMeStringUtils.convertToDateFormat(calendar, relationConversation.getCreateTime()));
			relationConversation.setMessageTime(relationConversation.getCreateTime().toString().substring(11, 16));
		}	
						
		// The message is marked not cancelled with no error before it goes back into the files map
		// and is resent.
		relationConversation.setIsCanceled(false);
		relationConversation.setTypeUploadError(TypeUploadError.None.getTypeIndexValue());	
		
		alchemy.addItemToHashMapFiles(relationConversation.getMessage().getMessageNo(), asset);
		alchemy.resendMessage(relationConversation);
	}
	
	/**
	 * Hides the link preview panel and drops the link flag.
	 */
	public void onClickUrlModeCancel(View v) {		
		hideSendUrlHelper();		
	}

	private void hideSendUrlHelper() {
		isMessageContaintsUrl = false;		
		findViewById(R.id.linearLayoutPageLink).setVisibility(View.GONE);
	}
	
	/**
	 * Fetches a preview for a typed link in the background: the same link as the loaded one is
	 * skipped, any earlier fetch is cancelled, and only a 2xx response is parsed into seoData,
	 * with the link itself as fallback page URL; onPostExecute fills and shows the panel.
	 */
	protected void showSendUrlHelper(final String pageLink) {
		if (pageLink.equals(activePageLink)) {
			return;
		}
		
		cancelCrawlerTask();
			
		asyncTaskPageCrawlerHelper = new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] params) {
				final HtmlFileDownloadManager manager = new HtmlFileDownloadManager();
				try {
					manager.startDownload(pageLink);
					int responseCode = manager.getResponseCode();
					// The status class is its hundreds digit, so 204 / 100 = 2 is parsed, while
					// 301 / 100 = 3 clears the link state.
					int rCodeType = responseCode / 100;
					if (rCodeType == 2) {
						HtmlFileProcessorThread htmlFileProcessorThread = new HtmlFileProcessorThread(RelationConversationActivity.this, pageLink, "showSendUrlHelper");
				    	htmlFileProcessorThread.initialize("--", manager.getContent());
				    	htmlFileProcessorThread.run();
				    	seoData = htmlFileProcessorThread.getSeoData();

				    	if (seoData.getPageLinkUrl() == null) {
							seoData.setPageLinkUrl(pageLink);
						}
				    	activePageLink = pageLink;
					} else {
						isMessageContaintsUrl = false;
						activePageLink = "";						
					}        			
		    		// The result is the link after a 2xx, an empty string otherwise, and null
		    		// after an exception.
		    		return activePageLink;
				} catch (NotAnHtmlFileException notAnHtmlFileException) {
					notAnHtmlFileException.printStackTrace();
				} catch (IOException io) {
					io.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object obj) {
				// A non-empty result switches the link flag on; an empty one leaves it off, and
				// null leaves it as cancelCrawlerTask set it.
				if (obj != null && !"".equals(obj)) {
					isMessageContaintsUrl = true;
				}
				if (obj != null && isMessageContaintsUrl) {
					TextView textViewConversationWebHelperTitle = (TextView) findViewById(R.id.textViewConversationWebHelperTitle);
					TextView textViewConversationWebHelperDescription = (TextView) findViewById(R.id.textViewConversationWebHelperDescription);
					TextView textViewConversationWebHelperPageLink = (TextView) findViewById(R.id.textViewConversationWebHelperPageLink);
					ImageView imageViewConversationWebHelperImageUrl = (ImageView) findViewById(R.id.imageViewConversationWebHelperImageUrl);
		
					// The title is unescaped from HTML and padded with fifteen no-break spaces.
					textViewConversationWebHelperTitle.setText(StringEscapeUtils.unescapeHtml4(seoData.getPageTitle()) + "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0");
					textViewConversationWebHelperDescription.setText(StringEscapeUtils.unescapeHtml4(seoData.getContentDescription()));
					// The link line shows the domain when known, otherwise the page link,
					// otherwise the typed link.
					textViewConversationWebHelperPageLink.setText(seoData.getWebUrlDomain() != null && !seoData.getWebUrlDomain().isEmpty() ? seoData.getWebUrlDomain() : (seoData.getPageLinkUrl() != null) ? seoData.getPageLinkUrl() : pageLink);
		
					if (seoData.getImageUrl() != null) {
						imageViewConversationWebHelperImageUrl.setVisibility(View.VISIBLE);
						ImageLoader imageLoader = new ImageLoader(RelationConversationActivity.this);
						imageLoader.DisplayImage(seoData.getImageUrl(), imageViewConversationWebHelperImageUrl, R.drawable.no_image_announcement);
					} else {
						imageViewConversationWebHelperImageUrl.setVisibility(View.GONE);
					}
				}
				findViewById(R.id.linearLayoutPageLink).setVisibility( isMessageContaintsUrl ? View.VISIBLE : View.GONE);
			}
		};
		asyncTaskPageCrawlerHelper.execute();		
	}
	
	/**
	 * Cancels a running preview fetch and always hides the panel, which also clears the link flag.
	 */
	protected void cancelCrawlerTask() {
		if (asyncTaskPageCrawlerHelper != null) {
			asyncTaskPageCrawlerHelper.cancel(true);
			asyncTaskPageCrawlerHelper = null;
		}
		hideSendUrlHelper();
	}

	/**
	 * Every result first reloads the session and header and closes the keyboard and context menu,
	 * then the request code picks the follow-up; any RESULT_OK finally marks the unread messages
	 * read.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		currChatSession = alchemy.getTellMeChatSessionData().getChatSession(
				currChatSession.getId());
		updateDisplay(currChatSession);
		closeKeyboard();

		closeContextMenu();

		closeContextMenu();
		StringBuilder groupChateeIdList = new StringBuilder("");
		if (resultCode == RESULT_OK
				&& requestCode == SelectChateeForGroupConferenceActivity.REQUEST_CODE_SELECT_MULTIPLE_CHATEE_TO_CONFERENCE) {
			// The ids are joined with a leading comma each, so a and b give ",a,b", and
			// sendCreateNewConferenceMessage drops the first character.
			for (String chateeId : data.getStringArrayListExtra("listChateeId")) {
				groupChateeIdList.append(",").append(chateeId);
			}
			sendCreateNewConferenceMessage(groupChateeIdList);
		} else if (requestCode == UploaderActivity.REQUEST_CODE_CHOOSE_FILE
				|| requestCode == REQUEST_CODE_RECORD_AUDIO
				|| requestCode == ChatGroupsAndChatsActivity.REQUEST_CODE_SHARE_FILE
				|| requestCode == UploaderActivity.REQUEST_CODE_CAPTURE_PHOTO
				|| requestCode == UploaderActivity.REQUEST_CODE_CAPTURE_VIDEO) {

			// Each picked or captured file becomes one message, stamped if needed and sent; the
			// session summary follows the last one.
			List<UploaderActivity.Asset> listFiles = alchemy.getListFiles();

			if (resultCode == RESULT_OK) {
				RelationConversation msg = null;
				for (UploaderActivity.Asset asset : listFiles) {
					msg = alchemy.convertToMessage(asset, currChatSession,
							currLookupChatGroup);
					if (msg.getCreateTime() == null) {
						Calendar calendar = Calendar.getInstance();
						msg.setCreateTime(new Timestamp(System
								.currentTimeMillis()));
						msg.setMessageDate(tellMeStringUtils
								.convertToDateFormat(calendar,
										msg.getCreateTime()));
						msg.setMessageTime(msg.getCreateTime().toString()
								.substring(11, 16));
					}
					relationConversation = alchemy.sendMessage(msg);

					cancelCrawlerTask();
				}

				if (msg != null) {
					updateChatSession(msg, currChatSession);
					scrollDown();
				}

			}
		}

		else if (requestCode == REQUEST_CODE_FORWARD_MESSAGES) {
			// A cancelled forward clears the selection and the receiver list.
			if (resultCode == RESULT_CANCELED) {
				alchemy.clearListSelectedRelationConversation();
				isSelectionMode = false;
				updateDisplayMessageSelectionMode();
				alchemy.setListReceiverChatSessions(null);
				return;
			}
			// With several receivers each gets the forwarded copies and a toast confirms; with
			// exactly one, the screen closes with RESULT_CODE_FORWARD_CHAT_SESSION, and otherwise
			// the receiver list is cleared.
			if (!alchemy.getListSelectedRelationConversation().isEmpty()
					&& !alchemy.getListReceiverChatSessions().isEmpty()
					&& 1 < alchemy.getListReceiverChatSessions().size()) {
				for (ChatSessionExtended receiverChatSession : alchemy
						.getListReceiverChatSessions()) {
					sendForwardMessages(receiverChatSession);
				}

				alchemy.clearListSelectedRelationConversation();
				isSelectionMode = false;
				updateDisplayMessageSelectionMode();

				Toast toast = alchemy.getToastBody(this, Toast.LENGTH_LONG);
				toast.setText(R.string.general_messages_sending);
				toast.show();

			}
			if (alchemy.getListReceiverChatSessions().size() == 1) {
				setResult(RESULT_CODE_FORWARD_CHAT_SESSION);
				finish();
			} else {
				alchemy.setListReceiverChatSessions(null);
			}
		} else if (requestCode == UploaderActivity.REQUEST_CODE_CHOOSE_VCF) {
			// Chosen contact cards are sent the same way as other files, without stamping a time
			// here.
			List<UploaderActivity.Asset> listFiles = alchemy.getListFiles();
			if (resultCode == RESULT_OK) {
				RelationConversation msg = null;
				for (UploaderActivity.Asset asset : listFiles) {
					msg = alchemy.convertToMessage(asset, currChatSession,
							currLookupChatGroup);
					relationConversation = alchemy.sendMessage(msg);

				}

				if (msg != null) {
					updateChatSession(msg, currChatSession);
					scrollDown();
					cancelCrawlerTask();
				}

			}
		} else if (requestCode == REQUEST_CODE_LOCATION) {
			// Builds a location message from the map picker's extras: the coordinates form
			// "lat,lng" and the definition holds a maps link labelled with the address.
			if (resultCode == RESULT_OK) {
				Message message;
				String lat = data.getStringExtra("lat");
				String lng = data.getStringExtra("lng");
				data.getStringExtra("name");
				data.getStringExtra("vicinity");
				String formatted_address = data.getStringExtra("address");
				String coord = lat + "," + lng;
				Timestamp timestamp = new Timestamp(System.currentTimeMillis());
				Calendar calendar = Calendar.getInstance();

				relationConversation = new RelationConversation();
				relationConversation.setChatSession(currChatSession);
				relationConversation.setCreateTime(timestamp);
				relationConversation.setMessageDate(tellMeStringUtils.convertToDateFormat(
						calendar, relationConversation.getCreateTime()));
				relationConversation.setMessageTime(relationConversation.getCreateTime().toString()
						.substring(11, 16));
				message = relationConversation.getMessage();
				if (formatted_address == null) {
					message.setMessageText(null);
					message.setDefinition("https://www.google.com/maps?q=loc:"
							+ coord + "(Konum)");
				} else {
					// Spaces become '+' and only the first line labels the link, so "Main St
					// 5\nCity" gives the label Main+St+5; an address with no newline, or one
					// starting with a newline, is used whole.
					message.setMessageText(formatted_address);
					String allAddress = formatted_address.replace(" ", "+");
					// only the first line of the address is used as the label
					if (allAddress.indexOf('\n') < 1) {
						message.setDefinition("https://www.google.com/maps?q=loc:"
								+ coord + "(" + allAddress + ")");
					} else {
						message.setDefinition("https://www.google.com/maps?q=loc:"
								+ coord
								+ "("
								+ allAddress.substring(0,
										allAddress.indexOf("\n")) + ")");
					}

				}
				// The file path is a static map image URL with a marker at the coordinates, zoom
				// 15 and size 320x220, which updateDisplay later downloads for map messages.
				message.setFilePath(alchemy.getMapsHost() + "/maps/api/staticmap?markers=icon:http://assets.example/data/pin-8-24.ico|"
						+ lat
						+ ","
						+ lng
						+ "&zoom=15&size=320x220&scale="
						+ 1
						+ "&language=tr&key=YOUR_MAPS_API_KEY");
				message.setFileMimeType("application/vnd.alchemy.link.map");
				// The file name replaces the timestamp's separators with '-', so yyyy-mm-dd
				// hh:mm:ss.fff becomes map-yyyy-mm-dd-hh-mm-ss-fff.
				String format = "map-" + timestamp.toString().replace('/', '-')
						.replace(' ', '-').replace('.', '-').replace(':', '-');
				message.setFileName(format);

				message.setSenderChatee(alchemy.getChatee());
				message.setMessageNo(alchemy.getMessageNo());

				relationConversation.setActive(currLookupChatGroup != null ? currLookupChatGroup
						.getActive() : true);

				if (relationConversation.getCreateTime() == null) {
					relationConversation.setCreateTime(timestamp);
					relationConversation.setMessageDate(tellMeStringUtils.convertToDateFormat(
							calendar, relationConversation.getCreateTime()));
					relationConversation.setMessageTime(relationConversation.getCreateTime().toString()
							.substring(11, 16));
				}

				relationConversation = alchemy.sendMessage(relationConversation);

				cancelCrawlerTask();
				scrollDown();
				updateChatSession(relationConversation, currChatSession);
			}
		} else if (requestCode == REQUEST_CODE_VIEW_PROFILE) {
			// A start-chat result from the profile is passed on to the caller; RESULT_OK refreshes
			// the member names and reports new messages as notified.
			if (resultCode == GroupProfileActivity.RESULT_CODE_START_CHAT_SESSION) {
				setResult(GroupProfileActivity.RESULT_CODE_START_CHAT_SESSION);
				finish();
			} else if (resultCode == RESULT_OK) {
				currChatSession = alchemy.getTellMeChatSessionData()
						.getChatSession(currChatSession.getId());
				String groupMemberNames = currChatSession.getGroupMemberNames();

				textViewConversationLastEntryTime
						.setText(groupMemberNames == null
								|| groupMemberNames.isEmpty()
								|| groupMemberNames.equals("null") ? textViewConversationLastEntryTime
								.getText() : groupMemberNames);

				List<RelationConversation> newMessages = alchemy
						.getNewMessages(currChatSession.getId());
				doSendNotifiedStatusRequestHandler(newMessages);
				scrollDown();
			}
		} else if (requestCode == REQUEST_CODE_ADD_CONTACT) {
			// Returning from the contacts editor refreshes the app's changed or deleted contact
			// records.
			alchemy.getContactsController()
					.updateModifiedOrDeletedTellMeContactRecords();
		}

		if (resultCode == RESULT_OK) {
			refreshUnreadMessages();
		}
	}

	/**
	 * Sends a conference invitation whose text is the comma-separated chatee ids without the
	 * leading comma; its mime type begins with application/vnd.alchemy.videoconf-, which
	 * onClickMessage treats as a conference to join.
	 */
	private void sendCreateNewConferenceMessage(StringBuilder groupChateeIdList) {
		String message = groupChateeIdList.toString().substring(1);

		relationConversation = new RelationConversation();
		relationConversation.setMessageText(message);
		relationConversation.setChatSession(currChatSession);
		Message msg = relationConversation.getMessage();

		if (msg.getMessageNo() == null) {
			msg.setMessageNo(alchemy.getMessageNo());
		}

		msg.setSenderChatee(alchemy.getChatee());
		msg.setFileMimeType("application/vnd.alchemy.videoconf-create");

		relationConversation
				.setActive(currLookupChatGroup != null ? currLookupChatGroup
						.getActive() : true);

		if (relationConversation.getCreateTime() == null) {
			relationConversation.setCreateTime(new Timestamp(System
					.currentTimeMillis()));
		}

		msg.setMessageText(message);
		relationConversation = alchemy.sendMessage(relationConversation);

		updateChatSession(relationConversation, currChatSession);

	}

	/**
	 * Sends a fresh copy of each selected message, reread from the database, into the receiving
	 * session and updates that session's summary after each one.
	 */
	private synchronized void sendForwardMessages(
			ChatSessionExtended receiverChatSession) {
		for (RelationConversation sourceRelationConversation : alchemy
				.getListSelectedRelationConversation()) {
			RelationConversation destinationRelationConversation = alchemy
					.getTellMeRelationConversationData()
					.getRelationConversationWithAutoIncrementId(
							String.valueOf(sourceRelationConversation
									.getAutoIncrementId()),
							sourceRelationConversation.getChatSessionId());
			// A message from someone else that has no original id yet keeps its own message id as
			// the original, so the copy points back to it.
			if (!alchemy.getChateeId().equals(
					destinationRelationConversation.getMessage()
							.getSenderChateeId())
					&& destinationRelationConversation.getMessage()
							.getOriginalMessageId() == null) {
				destinationRelationConversation.getMessage()
						.setOriginalMessageId(
								destinationRelationConversation.getMessageId());
			}
			// The id, message id, sort key, delivery time and notified state are cleared, so the
			// copy carries none of the source's identity or delivery state.
			destinationRelationConversation.setId(null);
			destinationRelationConversation.setAutoIncrementId(null);
			destinationRelationConversation.setChatSession(receiverChatSession);
			destinationRelationConversation.setMessageId(null);
			destinationRelationConversation.getMessage().setSenderChatee(
					alchemy.getChatee());
			destinationRelationConversation.getMessage().setMessageNo(
					alchemy.getMessageNo());
			destinationRelationConversation
					.setActive(currLookupChatGroup != null ? currLookupChatGroup
							.getActive() : true);
			destinationRelationConversation.setDeliveryTime(null);
			destinationRelationConversation.setNotified(null);
			destinationRelationConversation
					.setTypeNotificationStatus(TypeNotificationStatus.None);
			// Each copy gets the current time, date text and hh:mm time text.
			Calendar calendar = Calendar.getInstance();
			final Timestamp timestamp = new Timestamp(
					System.currentTimeMillis());
			destinationRelationConversation.setCreateTime(timestamp);
			destinationRelationConversation.setMessageDate(tellMeStringUtils
					.convertToDateFormat(calendar,
							destinationRelationConversation.getCreateTime()));
			destinationRelationConversation
					.setMessageTime(destinationRelationConversation
							.getCreateTime().toString().substring(11, 16));

			RelationConversation msg = alchemy
					.sendMessage(destinationRelationConversation);

			updateChatSession(msg, receiverChatSession);
		}
	}

	/**
	 * Makes the message the session's last entry, with sender, mime type, sort key, text, a None
	 * sign, type index and auto-increment id, and saves the session.
	 */
	private void updateChatSession(RelationConversation relationConversation,
			ChatSessionExtended receiverChatSession) {
		Message messageModel = relationConversation.getMessage();
		receiverChatSession.setLastEntryChateeId(messageModel
				.getSenderChateeId());
		receiverChatSession.setLastEntryFileMimeType(messageModel
				.getFileMimeType());
		receiverChatSession
				.setSortKey(relationConversation.getCreateTime());
		receiverChatSession.setLastEntry(messageModel.getMessageText());

		receiverChatSession.setTypeLastEntrySign(TypeNotificationStatus.None);

		receiverChatSession.setMessageTypeIndex(alchemy.getMessageType(
				receiverChatSession.getLastEntryFileMimeType()).ordinal());
		receiverChatSession.setLastEntryMessageId(relationConversation
				.getAutoIncrementId());

		alchemy.getTellMeChatSessionData().updateChatSession(
				receiverChatSession);
	}

	/**
	 * Returns the file path stored for a content URI, or null when the query gives no cursor; an
	 * empty cursor makes getString throw, since moveToFirst then finds no row.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		if (cursor == null) {
			return null;
		}
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	public void onClickConversationViewProfile(View view) {
		onViewProfile();
	}

	/**
	 * Ignored in selection mode; an active feed group opens the feed profile after making its
	 * stored session current, a normal group opens the group profile, and a one-on-one chat opens
	 * the other chatee's profile.
	 */
	public synchronized void onViewProfile() {
		if (isSelectionMode) {
			return;
		}

		Class<?> viewProfileClass = null;

		final Intent intent = new Intent();
		if (currLookupChatGroup != null) {
			if (currLookupChatGroup.getActive()) {
				alchemy.setSelectedLookupChatGroup(currLookupChatGroup);
				if (alchemy.getTellMeChatSessionData().getChatSessionWithGroupId(
						alchemy.getSelectedLookupChatGroup().getId())!= null) {
					alchemy.setChatSession(alchemy.getTellMeChatSessionData()
							.getChatSessionWithGroupId(
									alchemy.getSelectedLookupChatGroup()
											.getId()));
				}
				viewProfileClass = FeedGroupProfileActivity.class;
			} else {
				alchemy.setSelectedLookupChatGroup(currLookupChatGroup);
				viewProfileClass = GroupProfileActivity.class;
			}
		} else {
			Chatee chatee = alchemy
					.getChatee(currChatSession.getOtherChateeId());
			alchemy.setSelectedChatee(chatee);
			viewProfileClass = ChateeProfileActivity.class;
		}
		intent.setClass(this, viewProfileClass);

		startActivityForResult(intent, REQUEST_CODE_VIEW_PROFILE);
	}

	/**
	 * Toggles the attachment popup: over the keyboard when it is open, with a scroll to the end,
	 * otherwise as a drop-down under the send bar.
	 */
	public void onDrawerMenuAttachment(View view) {

		if (attachmentMenuPopup.isPopupShowing()) {
			attachmentMenuPopup.dismiss();
		} else {
			if (attachmentMenuPopup.isKeyBoardOpen()) {
				attachmentMenuPopup.showAtBottomOverKeyboard();
				scrollDown();
			} else {
				attachmentMenuPopup
						.showAsDropDown(linearLayoutConversationSendMessage);
			}
		}
	}

	/**
	 * A short tap on the record button only shows a red hint to hold it.
	 */
	public void onClickAttachWithRecordAudioHelp(View view) {

		Snackbar snackbar = Snackbar.make(view, "Kayıt için basılı tutun..",
				Snackbar.LENGTH_SHORT).setAction("Action", null);

		View snackbarAnchorView = snackbar.getView();
		snackbarAnchorView.setBackgroundResource(R.color.color_chat_red);

		snackbar.show();
	}

	/**
	 * Shows the record dialog, or cancels it when already showing, which also stops the recorder
	 * through its cancel listener.
	 */
	public void onClickAttachWithRecordAudio(View view) {
		if (recAudioDrawerDialog.isShowing()) {
			recAudioDrawerDialog.cancel();
		} else {
			recAudioDrawerDialog.show();
		}
	}

	/**
	 * The player handler gets the uri and mime type before its dialog opens.
	 */
	private void onShowAudoiPlayer(Uri uri, String mimeType) {
		audioPlayerHandler.setUri(uri);
		audioPlayerHandler.setMimeType(mimeType);
		audioPlayerDialog.show();
	}

	/**
	 * Builds the group or chatee drawer for this session type and then shows it or cancels it.
	 */
	@Override
	public void onDrawerMenu(final View view) {
		if (currLookupChatGroup != null) {
			prepareDrawer(new OverlayRelationConversationDrawerMenuHandler(
					alchemy, this));
			if (overlayDrawerDialog.isShowing()) {
				overlayDrawerDialog.cancel();
			} else {
				overlayDrawerDialog.show();
			}
		} else {
			prepareDrawerChatee(new OverlayChateeRelationConversationDrawerMenuHandler(
					alchemy, this));
			if (overlayChateeDrawerDialog.isShowing()) {
				overlayChateeDrawerDialog.cancel();
			} else {
				overlayChateeDrawerDialog.show();
			}
		}
	}

	/**
	 * Builds the attachment drawer dialog, transparent and undimmed, full width at the top, with
	 * its top at the title bar's screen position plus its declared height; it is built only when
	 * the attach icon exists, and that icon is returned.
	 */
	public ImageView prepareDrawerAttachment(
			AttachmentDrawerMenuHandler attachmentDrawerMenuHandler) {
		setDrawerMenuHandler(attachmentDrawerMenuHandler);
		ImageView imageViewConversationAttach = (ImageView) findViewById(R.id.imageViewConversationAttach);
		View viewDrawerTitleBar = findViewById(R.id.viewDrawerTitleBar);
		if (imageViewConversationAttach != null) {
			attachmentDrawerDialog = new Dialog(this,
					R.style.DrawerSlideAnim);
			attachmentDrawerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			Window window = attachmentDrawerDialog.getWindow();
			window.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0,
					0)));
			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

			attachmentDrawerDialog.setContentView(R.layout.attachment_drawer_content);
			int[] location = new int[2];
			viewDrawerTitleBar.getLocationOnScreen(location);
			int titleBarHeight = viewDrawerTitleBar.getLayoutParams().height;

			// place the drawer right below the title bar
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT);
			WindowManager.LayoutParams wlp = window.getAttributes();
			wlp.gravity = Gravity.TOP;
			wlp.x = 0;
			wlp.y = location[1] + titleBarHeight;
			attachmentDrawerDialog.setCancelable(true);
			attachmentDrawerDialog.setCanceledOnTouchOutside(true);

			attachmentDrawerMenuHandler.setupHandlers(attachmentDrawerDialog);

		}
		return imageViewConversationAttach;
	}

	/**
	 * Builds the full-screen record dialog anchored at the bottom; both its dismiss button and
	 * cancelling it destroy the recorder. It is built only when the send button exists, and that
	 * button is returned.
	 */
	public ImageView prepareDrawerRec(
			RecAudioDialogHandler recAudioDrawerMenuHandler) {
		setDrawerMenuHandler(recAudioDrawerMenuHandler);
		ImageView imageViewConversationSendText = (ImageView) findViewById(R.id.imageButtonConversationSendText);
		View viewDrawerTitleBar = findViewById(R.id.viewDrawerTitleBar);
		if (imageViewConversationSendText != null) {
			recAudioDrawerDialog = new Dialog(this,
					R.style.RecAudioDrawerSlideAnim);
			recAudioDrawerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			Window window = recAudioDrawerDialog.getWindow();
			window.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0,
					0)));
			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

			recAudioDrawerDialog.setContentView(R.layout.rec_audio_drawer_content);
			recAudioDrawerDialog.findViewById(R.id.imageViewAudioRecorderDismiss)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							audioRecorderDismiss();
						}
					});
			int[] location = new int[2];
			viewDrawerTitleBar.getLocationOnScreen(location);
			int titleBarHeight = viewDrawerTitleBar.getLayoutParams().height;

			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT);
			WindowManager.LayoutParams wlp = window.getAttributes();
			wlp.gravity = Gravity.BOTTOM;
			wlp.x = 0;
			wlp.y = 0;
			recAudioDrawerDialog.setCancelable(true);
			recAudioDrawerDialog.setCanceledOnTouchOutside(true);
			recAudioDrawerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					audioRecorderDismiss();
				}
			});
			recAudioDrawerMenuHandler.setupHandlers(recAudioDrawerDialog);

		}
		return imageViewConversationSendText;
	}
}
