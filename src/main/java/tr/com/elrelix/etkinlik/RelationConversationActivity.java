package tr.com.elrelix.etkinlik;
import android.app.Dialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.dal.chatsession.ChatSessionExtended;
import tr.com.elrelix.etkinlik.adapter.AdapterExtensionGroupDetail;
import tr.com.elrelix.etkinlik.adapter.TestRelationConversationAdapter;
import tr.com.elrelix.etkinlik.helper.handler.DoGetListExtensionGroupDetailRequestHandler;
import tr.com.elrelix.etkinlik.model.Chatee;
import tr.com.elrelix.etkinlik.model.ExtensionGroupDetail;
import tr.com.elrelix.etkinlik.model.LookupChatGroup;
import tr.com.elrelix.etkinlik.model.RelationConversation;
import tr.com.elrelix.etkinlik.service.UpdaterService;
import tr.com.elrelix.tools.BaseRequestAsyncTask;
import tr.com.elrelix.tools.TellMeStringUtils;
import tr.com.elrelix.tools.drawer.AttachmentDrawerMenuHandler;
import tr.com.elrelix.tools.drawer.AudioPlayerHandler;
import tr.com.elrelix.tools.drawer.OverlayChateeRelationConversationDrawerMenuHandler;
import tr.com.elrelix.tools.drawer.OverlayRelationConversationDrawerMenuHandler;
import tr.com.elrelix.tools.drawer.RecAudioDialogHandler;
import tr.com.elrelix.tools.helper.NewRecordsAwareHashSet;
import tr.com.elrelix.tools.image.ImageLoader;
import tr.com.elrelix.tools.image.ImageLoaderChatee;
import tr.com.elrelix.tools.menu.AttachmentMenuPopup;
import tr.com.elrelix.tools.net.HtmlFileProcessorThread;

public class RelationConversationActivity extends AlchemyBaseActivity {
	
	// Constants
	public static final String _EMPTY_LAST_ENTRY = "(*)";
	private static final String TAG = RelationConversation.class.getSimpleName();
	
	/**
	 * Each request and result code is the hash of the activity's simple name plus the constant's
	 * name. String.hashCode is fixed by the Java spec, so the value is the same on every run, and
	 * renaming the class or the constant changes it. Math.abs makes it non-negative for every hash
	 * except Integer.MIN_VALUE, which stays negative.
	 */
	public static final int REQUEST_CODE_FORWARD_MESSAGES = Math.abs((RelationConversationActivity.class.getSimpleName() + ".REQUEST_CODE_FORWARD_MESSAGES").hashCode());
	public static final int REQUEST_CODE_FORWARD_MESSAGES_EXIST = Math.abs((RelationConversationActivity.class.getSimpleName() + ".REQUEST_CODE_FORWARD_MESSAGES_EXIST").hashCode());
	public static final int RESULT_CODE_FORWARD_CHAT_SESSION = Math.abs((RelationConversationActivity.class.getSimpleName() + ".RESULT_CODE_FORWARD_CHAT_SESSION").hashCode());

	public static int REQUEST_CODE_CHOOSE_FILE = Math.abs((RelationConversationActivity.class.getSimpleName() + ".REQUEST_CODE_CHOOSE_FILE").hashCode());
	public static int REQUEST_CODE_RECORD_AUDIO = Math.abs((RelationConversationActivity.class.getSimpleName() + ".REQUEST_CODE_RECORD_AUDIO").hashCode());
	public static int REQUEST_CODE_VIEW_PROFILE = Math.abs((RelationConversationActivity.class.getSimpleName() + ".REQUEST_CODE_VIEW_PROFILE").hashCode());
	/**
	 * A fixed literal, not derived by hashing like the codes around it.
	 */
	public static int REQUEST_CODE_LOCATION = 65432;
	public static int REQUEST_CODE_ADD_CONTACT = Math.abs((RelationConversationActivity.class.getSimpleName() + ".REQUEST_CODE_ADD_CONTACT").hashCode());
	
	public static int RESULT_CODE_START_CHAT_SESSION = Math.abs((RelationConversationActivity.class.getSimpleName() + ".RESULT_CODE_START_CHAT_SESSION").hashCode());
	
	/**
	 * Charset.forName throws if the charset is unsupported, but every Java platform must support
	 * UTF-8, so this static initializer cannot fail.
	 */
	public static final Charset CharSet_UTF8 = Charset.forName("utf-8");
	
	// INNER CLASSES
	private class TextViewPrevDateCloseAction implements Runnable {
		/**
		 * This flag is never reset, so a cancelled instance never hides the label again and a new
		 * instance is needed.
		 */
		private boolean cancelled = false;
		
		@Override
		public void run() {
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
		public DoGetListExtensionGroupDetailInnerRequestHandler(AlchemyBaseActivity context) {
			super(context, null);
		}
		@Override
		public List<ExtensionGroupDetail> onBackgroundProcessCall(
				String... params) throws Exception {
			try {
				// Delays the fetch by 700 ms on the background thread. An interrupt only ends the
				// wait early, and the fetch still runs afterwards.
				Thread.sleep(700);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return super.onBackgroundProcessCall(params);
		}
		@Override
		protected void onSuccess(List<ExtensionGroupDetail> result) {
			// The groups are arranged from the result before the button list is refreshed, so the
			// buttons reflect the new result.
			arrangeMenu(result);
			updateGUIGroupButtonsList();
		}
		@Override
		protected void reset() {
			// Clears the activity's reference to this handler when the handler resets.
			doGetListExtensionGroupDetailRequestHandler = null;
		}
	}
    
    /**
     * Aborts the FTP client's current data transfer off the main thread. Both completion and
     * failure are ignored, so the caller gets no signal either way.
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
			// Runs in the background call, so this is never on the main thread.
			alchemy.getFtpClient().abortCurrentDataTransfer(true);
			return null;
		}
		@Override
		protected void onException(Exception e, RelationConversation... params) {
			
		}
		@Override
		protected void reset() {
			// Clears the activity's reference to this handler when the handler resets.
			doCancelUploadRequestHandler = null;
		}
	}
	
	// INSERTABLES
	private Dialog overlayDrawerDialog;
	private Dialog overlayChateeDrawerDialog;
	private Dialog audioPlayerDialog;
	private Dialog attachmentDrawerDialog;
	private Dialog recAudioDrawerDialog;
	
	
	private TextView textViewConversationTitle;
	private ImageView attachmentMenuButton;
	private ImageView takePhotoMenuButton;
	private ImageView emojiButton;
	private LinearLayout linearLayoutConversationSendMessage;
	EditText editTextConversationText;
	private ImageButton imageButtonConversationSendText;
	private ImageView imageButtonConversationRecordAudio;
	private ListView listViewConversation;
	private LinearLayout linearLayoutConversationNonActiveSession;
	private ImageView imageViewConversationFeedMenu;
	private ImageView imageViewConversationProfileImage;
	private ImageView imageViewDrawerToggle;
	private View textViewInfoSelectedMessages;
	private TextView textViewConversationLastEntryTime;
	private View imageViewCopySelectedMessages;
	private View imageViewForwardSelectedMessages;
	private LinearLayout linearLayoutSelectedMessages;
	private TextView textViewPrevDate;
	private LinearLayout linearLayoutConversationFeedMenu;
	
	TextView textViewDate;
	TellMeStringUtils tellMeStringUtils;
	
	private ProgressBar progressBar;
	private RelativeLayout scrollDown;
	private CoordinatorLayout coordinatorLayout;
	private LinearLayout linearLayoutTitle;
	private FrameLayout frameLayoutWebView;
	private WebView webView;

	// ADAPTERS
	private TestRelationConversationAdapter adapterRelationConversation;
	private AdapterExtensionGroupDetail adapterExtensionGroupDetailOther;
	private AdapterExtensionGroupDetail adapterExtensionGroupDetailMenu1;
	private AdapterExtensionGroupDetail adapterExtensionGroupDetailMenu2;
	
	// REQUEST HANDLERS
	private DoGetListExtensionGroupDetailInnerRequestHandler doGetListExtensionGroupDetailRequestHandler;
	private DoFollowFeedRequestHandler doFollowFeedRequestHandler;
	private DoCancelUploadRequestHandler doCancelUploadRequestHandler;
	private DoGetListRelationConversationRequestHandler doGetListRelationConversationRequestHandler;
	private DoSendNotifyRequestHandler doSendNotifyRequestHandler;
	private DoGetListRelationChateeChatGroupRequestHandler doGetListRelationChateeChatGroupRequestHandler;
	
	// ************************************************
	// ENTITY FIELDS AREA
	private ChatSessionExtended currChatSession;
	private LookupChatGroup currLookupChatGroup;
	private RelationConversation relationConversation;
	private List<RelationConversation> listRelationConversation;
	
	private UpdaterService updaterService;
	// ************************************************
	
	private ImageLoader imageLoader;
	private ImageLoaderChatee imageLoaderChatee;
	
	/**
	 * Keep the instance so it can be cancelled before a new one is posted.
	 */
	private TextViewPrevDateCloseAction textViewPrevDateCloseAction; // hides the previous-date label when run
	private int lastVisiblePosition = 0;
	private AsyncTask asyncTaskPageCrawlerHelper;
	private AsyncTask asyncTaskPageLoader;
	private String activePageLink;
	/**
	 * A hash of a fixed string, so it stays the same across runs. It is not passed through
	 * Math.abs, so it may be negative.
	 */
	private int requestCodeChooseFile = "ACME - ACME UPLOADER - Choose File".hashCode();
	private AttachmentMenuPopup attachmentMenuPopup;

	private NewRecordsAwareHashSet<RelationConversation> hashSetNewRecords;
	
	/* Menu related fields */
	private AudioPlayerHandler audioPlayerHandler;
	private RecAudioDialogHandler recAudioDialogHandler;
	private AttachmentDrawerMenuHandler attachmentDrawerMenuHandler;
	private OverlayRelationConversationDrawerMenuHandler relationConversationDrawerMenuHandler;
	private OverlayChateeRelationConversationDrawerMenuHandler relationChateeConversationDrawerMenuHandler;
	
	private boolean isSelectionMode;
	private Uri mImageCaptureUri;
	final int PICK_IMAGE = 1;
	final int CAPTURE_IMAGE = 2;
	public URL url = null;

	
	private String STORAGE_R_CONVERSATION = "r_conversation";

	private boolean isMessageContaintsUrl = false;
	private Chatee otherChatee = null;
	private boolean existsMenuItems = false;
	private boolean isFeedGroup = false;
	private HtmlFileProcessorThread.SeoData seoData = null;
	private int listViewItemSortNumber = 0;
	private int newMessage = 0;
	private int currentMessageCount = 0;
	private int maxMessageCount = 0;
	/**
	 * Starts at 1, not 0.
	 */
	private int lineCount = 1;
	private boolean firstTime = true;
}
