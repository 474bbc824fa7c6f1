/*
 * Shows the profile screen of one chat group taken from the application state. The screen holds
 * the title, definitions, company contact details, counts, an extension menu and the group's
 * published messages. onCreate binds the views and, with a network connection, starts a
 * group-details request and a menu request; the group request's success redraws the screen and
 * only then starts the published-messages request, whose rows are rendered inside the scroll view.
 * Menu and contact taps are dispatched by a link MIME type to phone, mail, map, other apps or an
 * in-app WebView that calls back through a JavaScript bridge. Follow and leave requests change the
 * stored chat session and the buttons shown, while a background task nudges the scroll view toward
 * MAX_SCROLL_POS and each scroll change recalculates a parallax header.
 */
package tr.com.elrelix.etkinlik;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringEscapeUtils;

import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.base.exception.RemoteSystemFailureException;
import tr.com.elrelix.dal.chatsession.ChatSessionExtended;
import tr.com.elrelix.etkinlik.adapter.AdapterExtensionGroupDetail;
import tr.com.elrelix.etkinlik.adapter.FeedRelationConversationAdapter;
import tr.com.elrelix.etkinlik.gif.GifViewerActivity;
import tr.com.elrelix.etkinlik.helper.HelperWebPageLink;
import tr.com.elrelix.etkinlik.helper.handler.DoGetListExtensionGroupDetailRequestHandler;
import tr.com.elrelix.etkinlik.json.GsonGeneralDeserializer;
import tr.com.elrelix.etkinlik.model.ChatSession;
import tr.com.elrelix.etkinlik.model.ExtensionGroupDetail;
import tr.com.elrelix.etkinlik.model.LookupChatGroup;
import tr.com.elrelix.etkinlik.model.LookupCompany;
import tr.com.elrelix.etkinlik.model.RelationConversation;
import tr.com.elrelix.etkinlik.model.helper.LightChatee;
import tr.com.elrelix.tools.BaseNetworkNeedingRequestAsyncTask;
import tr.com.elrelix.tools.TellMeStringUtils;
import tr.com.elrelix.tools.drawer.OverlayGroupProfileDrawerMenuHandler;
import tr.com.elrelix.tools.helper.RelationConversationComparator;
import tr.com.elrelix.tools.helper.StreamUtils;
import tr.com.elrelix.tools.image.FileCache;
import tr.com.elrelix.tools.image.ImageLoader;
import tr.com.elrelix.tools.json.JSONResponseAbstract;
import tr.com.elrelix.tools.json.JSONResponseListAbstract;
import tr.com.zalviro.R;

/**
 * This Activity shows the Group Information of a feed group.
 */
public class FeedGroupProfileActivity extends AlchemyBaseActivity {

	/**
	 * Storage name passed to ImageLoader in onCreate, so images loaded for this screen are cached
	 * under that name.
	 */
	public static final String STORAGE_GROUP_PROFILE = "group_profile";
	
    private Button buttonGroupProfileFollowFeed;
    private Button buttonGroupProfileInfoFollowFeed;
    private Button buttonGroupProfileLeaveFeedGroup;
	private TextView textViewGroupProfileTitle;
	private TextView textViewFeedGroupDefinition;
	private TextView textViewFeedGroupLongDefinition;
	private TextView textViewGroupProfileTitleLongDefinition;
	private TextView textViewGroupProfileTitleAddress;
	private TextView textViewFeedGroupAddress1;
	private TextView textViewFeedGroupAddressCounty;
	private TextView textViewFeedGroupAddressCity;
    private TextView textViewFeedGroupAddressCountry;
    private TextView textViewFeedGroupPhoneNumber;
    private TextView textViewFeedGroupEmailAddress;
    private TextView textViewFeedGroupWebAddress;
    private TextView textViewFeedGroupProfileFollowersCount;
    private TextView textViewFeedGroupProfileAllMessagesCount;
    private TextView textViewFeedGroupProfileMediaMessagesCount;
	/**
	 * LayoutParams of the header photo, read once in onCreate and then edited on every scroll
	 * change before being set back on the view.
	 */
	private LinearLayout.LayoutParams layoutParamsImageView;
	private LinearLayout linearLayoutGroupProfileFeedGroupOperations;
	private LinearLayout linearLayoutGroupProfileFeedGroupInfoOperations;
	private LinearLayout linearLayoutFeedGroupGroupInfo;
	private LinearLayout linearLayoutGroupProfileExtensionButtonsList;
	private LinearLayout linearLayoutGroupProfileTellMeGroupOperations;
	private ListView listViewExtensionGroupDetail;
	private ImageView imageViewFeedGroupGoogleMapAddress;
	private ImageView imageViewGroupProfileIcon;
	private ImageView imageViewGroupProfilePhoto;
	private ImageView imageViewFeedGroupLongDefinitionIcon;
	private ImageView imageViewFeedGroupAddressIcon;
	private ProgressBar progressBar;
	private FrameLayout frameLayoutWebView;
	private WebView webView;
	private String iconFilePath;
	private List<ExtensionGroupDetail> listExtensionGroupDetail;
	private ScrollView scrollView;
	/**
	 * scrollY as seen on the previous scroll change; compared with scrollY to tell scrolling down
	 * from scrolling up or standing still.
	 */
	private int prevScrollY;
	/**
	 * Current vertical scroll in pixels, clamped at zero. It is written on the UI thread by
	 * onRootViewScrollChanged and advanced by the rewind task's background loop.
	 */
	private int scrollY;
	private ImageLoader imageLoader;
	private TellMeStringUtils tellMeStringUtils;
	private AdapterExtensionGroupDetail adapterExtensionGroupDetailMenu1;
	private AdapterExtensionGroupDetail adapterExtensionGroupDetailMenu2;
	private AdapterExtensionGroupDetail adapterExtensionGroupDetailOther;
	private FeedRelationConversationAdapter adapterRelationConversation;
	private LinearLayout linearLayoutFeedGroupMainImage;
	private LinearLayout linearLayoutGroupProfileIcon;
	private LinearLayout linearLayoutGroupInformations;
	private LinearLayout linearLayoutFeedGroupMenu;
	private LinearLayout linearLayoutFeedGroupLongDefinition;
	private LinearLayout linearLayoutFeedGroupCounts;
	private LinearLayout linearLayoutListViewFeedReplacement;
	private ImageView imageViewFeedGroupFeedMenu;
	private ListView listViewConversation;
	private boolean existsMenuItems = false;
	/**
	 * Scroll offset in pixels that the rewind task drives the view toward; offsets at or below it
	 * count as the header zone.
	 */
	private static final int MAX_SCROLL_POS = 100;
	/**
	 * True while the rewind task's background loop runs, so the scroll and touch handlers don't
	 * start another rewind on top of it.
	 */
	private boolean isStateRewindingScroll = false;
	private boolean handsOnScroll = false;
	/**
	 * The running rewind task, or null. onPostExecute, both onCancelled callbacks and
	 * resetScrollTask set it back to null, which lets onScrollNeedsRewind start a new one.
	 */
	private AsyncTask<Integer, Integer, Void> scrollTask = null;
	/**
	 * The same list object handed to the conversation adapter in onCreate; updateDisplay clears
	 * and refills it in place rather than replacing it.
	 */
	private final List<RelationConversation> listRelationConversation = new ArrayList<RelationConversation>();
	/**
	 * Copied from the group's active flag in onCreate and updateDisplay; updateButtonGroup reads
	 * it to decide whether the follow and leave buttons apply.
	 */
	private Boolean isFeedGroup = null;
	/**
	 * Each request-handler field is non-null only while its request runs. The request* methods
	 * start a new handler only when the field is null, and each handler's reset sets it back to
	 * null.
	 */
	private DoGetPublishedMessagesRequestHandler doGetPublishedMessagesRequestHandler;
	private DoFollowFeedRequestHandler doFollowFeedRequestHandler;
	private DoLeaveChatGroupRequestHandler doLeaveChatGroupRequestHandler;
	private DoGetListExtensionGroupDetailRequestHandler doGetListExtensionGroupDetailRequestHandler;
	private DoGetLookupChatGroupRequestHandler doGetLookupChatGroupRequestHandler;
	private OverlayGroupProfileDrawerMenuHandler overlayGroupProfileDrawerMenuHandler;
    private Dialog overlayDrawerDialog;
	private LookupChatGroup lookupChatGroup;
	private ChatSessionExtended chatSession;
	/**
	 * Passed to setResult when the back path finishes the screen; nothing in this class changes it
	 * from 0, which is Activity.RESULT_CANCELED.
	 */
	private int resultCode = 0;

	/**
	 * Binds the views, reads the selected group from the application state and starts the network
	 * requests. The screen closes at once when no group is selected.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_group_profile_screen);
		imageLoader = new ImageLoader(this, STORAGE_GROUP_PROFILE);
		tellMeStringUtils = new TellMeStringUtils();
		
		listViewConversation = (ListView)findViewById(R.id.listViewConversation);
		linearLayoutListViewFeedReplacement = (LinearLayout)findViewById(R.id.linearLayoutListViewFeedReplacement);
		// The adapter is built over listRelationConversation, so later changes to that list only
		// need notifyDataSetChanged.
		adapterRelationConversation = new FeedRelationConversationAdapter(this, listRelationConversation, imageLoader);
		listViewConversation.setAdapter(adapterRelationConversation);
		listViewConversation.setEmptyView(findViewById(R.id.textViewFeedGroupListViewFeedEmptyMessage));
		
		linearLayoutFeedGroupLongDefinition = (LinearLayout)findViewById(R.id.linearLayoutFeedGroupLongDefinition);
		textViewFeedGroupLongDefinition = (TextView)findViewById(R.id.textViewFeedGroupLongDefinition);
		textViewFeedGroupAddress1 = (TextView)findViewById(R.id.textViewFeedGroupAddress1);
		textViewFeedGroupAddressCounty = (TextView)findViewById(R.id.textViewFeedGroupAddressCounty);
		textViewFeedGroupAddressCity = (TextView)findViewById(R.id.textViewFeedGroupAddressCity);
		textViewFeedGroupAddressCountry = (TextView)findViewById(R.id.textViewFeedGroupAddressCountry);
		textViewFeedGroupPhoneNumber = (TextView)findViewById(R.id.textViewFeedGroupPhoneNumber);
		textViewFeedGroupEmailAddress = (TextView)findViewById(R.id.textViewFeedGroupEmailAddress);
		textViewFeedGroupWebAddress = (TextView)findViewById(R.id.textViewFeedGroupWebAddress);
		imageViewFeedGroupGoogleMapAddress = (ImageView)findViewById(R.id.imageViewFeedGroupGoogleMapAddress);
        textViewFeedGroupProfileFollowersCount = (TextView)findViewById(R.id.textViewFeedGroupProfileFollowersCount);
        textViewFeedGroupProfileAllMessagesCount = (TextView)findViewById(R.id.textViewFeedGroupProfileAllMessagesCount);
        textViewFeedGroupProfileMediaMessagesCount = (TextView)findViewById(R.id.textViewFeedGroupProfileMediaMessagesCount);
		buttonGroupProfileFollowFeed = (Button)findViewById(R.id.buttonGroupProfileFollowFeed);
        buttonGroupProfileInfoFollowFeed = (Button)findViewById(R.id.buttonGroupProfileInfoFollowFeed);
        buttonGroupProfileLeaveFeedGroup = (Button)findViewById(R.id.buttonGroupProfileLeaveFeedGroup);
		textViewGroupProfileTitle = (TextView)findViewById(R.id.textViewGroupProfileTitle);
		textViewFeedGroupDefinition = (TextView)findViewById(R.id.textViewFeedGroupDefinition);
		textViewGroupProfileTitleLongDefinition = (TextView)findViewById(R.id.textViewGroupProfileTitleLongDefinition);
		textViewGroupProfileTitleAddress = (TextView)findViewById(R.id.textViewGroupProfileTitleAddress);
		scrollView = (ScrollView)findViewById(R.id.rootView);
		linearLayoutGroupProfileFeedGroupOperations = (LinearLayout)findViewById(R.id.linearLayoutGroupProfileFeedGroupOperations);
        linearLayoutGroupProfileFeedGroupInfoOperations = (LinearLayout)findViewById(R.id.linearLayoutGroupProfileFeedGroupInfoOperations);
		linearLayoutFeedGroupGroupInfo = (LinearLayout)findViewById(R.id.linearLayoutFeedGroupGroupInfo);
		linearLayoutFeedGroupCounts = (LinearLayout)findViewById(R.id.linearLayoutFeedGroupCounts);
		linearLayoutFeedGroupMainImage = (LinearLayout)findViewById(R.id.linearLayoutFeedGroupMainImage);
		linearLayoutGroupProfileIcon = (LinearLayout)findViewById(R.id.linearLayoutGroupProfileIcon);
		linearLayoutGroupInformations = (LinearLayout)findViewById(R.id.linearLayoutGroupInformations);
	    imageViewGroupProfilePhoto = (ImageView)findViewById(R.id.imageViewGroupProfilePhoto);
	    imageViewGroupProfileIcon = (ImageView)findViewById(R.id.imageViewGroupProfileIcon);
	    imageViewFeedGroupLongDefinitionIcon = (ImageView)findViewById(R.id.imageViewFeedGroupLongDefinitionIcon);
        imageViewFeedGroupAddressIcon = (ImageView)findViewById(R.id.imageViewFeedGroupAddressIcon);
		// Read after the photo view is bound; onRootViewScrollChanged edits these params directly
		// on each scroll change.
		layoutParamsImageView = (LinearLayout.LayoutParams) imageViewGroupProfilePhoto.getLayoutParams();
	    linearLayoutGroupProfileExtensionButtonsList = (LinearLayout)findViewById(R.id.linearLayoutGroupProfileExtensionButtonsList);
	    listViewExtensionGroupDetail = (ListView)findViewById(R.id.listViewExtensionGroupDetails);
        linearLayoutGroupProfileTellMeGroupOperations = (LinearLayout)findViewById(R.id.linearLayoutGroupProfileTellMeGroupOperations);
        linearLayoutFeedGroupMenu = (LinearLayout)findViewById(R.id.linearLayoutFeedGroupMenu);
        imageViewFeedGroupFeedMenu = (ImageView)findViewById(R.id.imageViewFeedGroupFeedMenu);
		lookupChatGroup = alchemy.getSelectedLookupChatGroup();
		// With no selected group there is nothing to show, so the activity finishes before any
		// code that reads the group runs.
		if(lookupChatGroup == null) {
			finish();
			return;
		}
		isFeedGroup = lookupChatGroup.getActive();
		// The stored session for the current chat session id, if there is one. A null or inactive
		// session means the user does not follow the feed, which drives the follow prompts and the
		// buttons shown.
		if(alchemy.getChatSessionId() != null) {
            chatSession = alchemy.getTellMeChatSessionData().getChatSession(alchemy.getChatSessionId());
		}
		// Online, both requests run in parallel and the group request's success later gives the
		// adapter its group. Offline, the adapter gets the locally selected group here and no
		// published messages are fetched.
		if(alchemy.getExistsNetworkConn()) {
			requestDoGetLookupChatGroupRequestHandler();
			requestDoGetListExtensionGroupDetailRequestHandler();
		} else
			adapterRelationConversation.setLookupChatGroup(lookupChatGroup);
		// Every scroll change recalculates the parallax header and may start a rewind or toggle
		// the feed menu.
		scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            public void onScrollChanged() {
			    FeedGroupProfileActivity.this.onRootViewScrollChanged();
            }
        });
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_DOWN cancels any running rewind. The check below can still start a fresh
				// rewind within the same event while scrollY is at or under MAX_SCROLL_POS.
				if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					handsOnScroll = false;
				} else if(event.getAction() == MotionEvent.ACTION_DOWN) {
					handsOnScroll = true;
					resetScrollTask();
				}
				if(scrollY <= MAX_SCROLL_POS && !isStateRewindingScroll)
					onScrollNeedsRewind();
				return false; // Let the scroll view handle the event too
			}
		});
		// Starts the first rewind, so the view moves down to MAX_SCROLL_POS as soon as the screen
		// opens.
		onScrollNeedsRewind();
		iconFilePath = lookupChatGroup.getIconFilePath();
		// Relative icon paths are prefixed with the file host root; null or blank paths fall back
		// to the bundled logo. Example: "img/a.png" becomes getFileHostRoot() + "img/a.png", while
		// a value that isRegularFileUrl accepts is used unchanged.
		if(iconFilePath != null && !iconFilePath.trim().isEmpty()) {
            if(!tellMeStringUtils.isRegularFileUrl(iconFilePath))
    		    iconFilePath = alchemy.getFileHostRoot()  + iconFilePath;
            imageLoader.DisplayImage(iconFilePath, imageViewGroupProfileIcon, R.drawable.group_logo_2);
            imageLoader.DisplayImage(iconFilePath, imageViewFeedGroupLongDefinitionIcon, R.drawable.group_logo_2);
		} else {
		    imageViewGroupProfileIcon.setImageResource(R.drawable.group_logo_2);
            imageViewFeedGroupLongDefinitionIcon.setImageResource(R.drawable.group_logo_2);
        }
		// Draws what the locally selected group already holds; the group request's onSuccess
		// redraws later with fresher data.
		updateDisplay(lookupChatGroup);
	}
	
    /**
     * Starts the menu request for this group unless one is already running; its result reaches
     * arrangeMenu.
     */
    private void requestDoGetListExtensionGroupDetailRequestHandler() {
		if(doGetListExtensionGroupDetailRequestHandler == null) {
			doGetListExtensionGroupDetailRequestHandler = new DoGetListExtensionGroupDetailInnerRequestHandler(FeedGroupProfileActivity.this);
			doGetListExtensionGroupDetailRequestHandler.execute(lookupChatGroup.getId());
		}
	}

	/**
	 * Menu request bound to this screen: onSuccess rebuilds the menu buttons, and reset clears the
	 * field that guards against duplicate requests.
	 */
	private class DoGetListExtensionGroupDetailInnerRequestHandler extends DoGetListExtensionGroupDetailRequestHandler {

		public DoGetListExtensionGroupDetailInnerRequestHandler(AlchemyBaseActivity activity) {
			super(activity, null);
		}
		
		@Override
		public List<ExtensionGroupDetail> onBackgroundProcessCall(String... params) throws Exception {
			// Waits 700 ms on the task's worker thread before the request, unless the previous
			// activity was a RelationConversationActivity.
			if(alchemy.getActivityPrevious() == null || !(alchemy.getActivityPrevious() instanceof RelationConversationActivity))
				try {
					Thread.sleep(700);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			return super.onBackgroundProcessCall(params);
		}

		@Override
		protected void onSuccess(List<ExtensionGroupDetail> result) {
			arrangeMenu(result);
			updateGUIGroupButtonsList();
		}

		@Override
		protected void reset() {
			doGetListExtensionGroupDetailRequestHandler = null;
		}
	}
    
	public void onClickFeedGroupProfileMap(View view) {
		ExtensionGroupDetail extensionGroupDetail = new ExtensionGroupDetail();
		// The map link reuses the company's location URL, the same value updateDisplay loads as
		// the map preview image.
		extensionGroupDetail.setMimeType("application/vnd.alchemy.link.map");
		extensionGroupDetail.setUrl(String.valueOf(lookupChatGroup.getLookupCompany().getAddressLocationUrl()));
		onFeedMenuItemClick(extensionGroupDetail);
	}
	
	/**
	 * Each contact tap builds a one-off ExtensionGroupDetail with the matching link MIME type and
	 * sends it through onFeedMenuItemClick, so it shares the menu's dispatch. String.valueOf turns
	 * a null company value into the text "null".
	 */
	public void onClickFeedGroupProfilePhone(View view) {
		ExtensionGroupDetail extensionGroupDetail = new ExtensionGroupDetail();
		extensionGroupDetail.setMimeType("application/vnd.alchemy.link.tel");
		extensionGroupDetail.setUrl(String.valueOf(lookupChatGroup.getLookupCompany().getPhoneNumber1()));
		onFeedMenuItemClick(extensionGroupDetail);
	}
	
	public void onClickFeedGroupProfileEmail(View view) {
		ExtensionGroupDetail extensionGroupDetail = new ExtensionGroupDetail();
		extensionGroupDetail.setMimeType("application/vnd.alchemy.link.mailto");
		extensionGroupDetail.setUrl(String.valueOf(lookupChatGroup.getLookupCompany().getEmail()));
		onFeedMenuItemClick(extensionGroupDetail);
	}
	
	public void onClickFeedGroupProfileLink(View view) {
		ExtensionGroupDetail extensionGroupDetail = new ExtensionGroupDetail();
		extensionGroupDetail.setMimeType("application/vnd.alchemy.link.web");
		String webAddressStr = lookupChatGroup.getLookupCompany().getWebsite();
		if(!tellMeStringUtils.isRegularUrl(webAddressStr))
			webAddressStr = "http://" + webAddressStr;
		extensionGroupDetail.setUrl(String.valueOf(webAddressStr));
		onFeedMenuItemClick(extensionGroupDetail);
	}
    /**
     * Opens a list dialog backed by the adapter that arrangeMenu built for this category, titled
     * with the button's label; tapping a row dispatches that row's item.
     */
    public void onClickConversationFeedMenu1(View view) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(((Button)view).getText());
		alertDialogBuilder.setAdapter(adapterExtensionGroupDetailMenu1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onFeedMenuItemClick(adapterExtensionGroupDetailMenu1.getItem(which));
			}
		});
		alertDialogBuilder.create().show();
    }

    public void onClickConversationFeedMenu2(View view) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(((Button)view).getText());
		alertDialogBuilder.setAdapter(adapterExtensionGroupDetailMenu2, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onFeedMenuItemClick(adapterExtensionGroupDetailMenu2.getItem(which));
			}
		});
		alertDialogBuilder.create().show();
    }

    public void onClickConversationFeedOther(View view) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(((Button)view).getText());
		alertDialogBuilder.setAdapter(adapterExtensionGroupDetailOther, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onFeedMenuItemClick(adapterExtensionGroupDetailOther.getItem(which));
			}
		});
		alertDialogBuilder.create().show();
    }

    /**
     * Member-only items need an active session. Without one the follow prompt appears; with one
     * the URL opens through openWebPage whatever the item's MIME type is. Other items are
     * dispatched by MIME type, and a type not listed here does nothing.
     */
    private void onFeedMenuItemClick(ExtensionGroupDetail extensionDetail) {
		String mimetype = extensionDetail.getMimeType();
		String url = extensionDetail.getUrl();
		if(extensionDetail.getIsMemberOnly() != null && extensionDetail.getIsMemberOnly()) {
            if(chatSession == null || !chatSession.getActive()) {
                showFollowFeedMessageDialog();
                return;
            }
            try {
                openWebPage(extensionDetail, url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                Toast.makeText(FeedGroupProfileActivity.this, R.string.feed_error_malformed_url, Toast.LENGTH_SHORT).show();
            }
		} else {
			// Both tel and fax links go to callPhoneNumber with the stored value.
			if(mimetype.equals("application/vnd.alchemy.link.tel")) {
				callPhoneNumber(url);
				
			} else if(mimetype.equals("application/vnd.alchemy.link.mailto")) { 
				// ACTION_SENDTO with a mailto: URI lets only mail apps answer.
				Intent mailIntent  = new Intent(Intent.ACTION_SENDTO);
				mailIntent .setData(Uri.parse("mailto:" + url));
				startActivity(mailIntent);
				
			} else if(mimetype.equals("application/vnd.alchemy.link.whatsapp")) { 
				try {
				    // Targets an explicit component of another app, with the number turned into a
				    // jid. If that app is missing, startActivity throws and the catch shows a
				    // toast instead.
				    Intent wappIntent = new Intent(Intent.ACTION_MAIN);
				    wappIntent.putExtra(Intent.EXTRA_TEXT, "");
				    wappIntent.putExtra("jid", url + "@s.whatsapp.net");
				    wappIntent.setType("text/plain");
				    wappIntent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Conversation"));
				    wappIntent.setPackage("com.whatsapp");
					startActivity(wappIntent);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this, "Error/n" + e.toString(), Toast.LENGTH_SHORT).show();
				}
				
			} else if(mimetype.equals("application/vnd.alchemy.link.web")) { 
				try {
					openWebPage(extensionDetail, url);
				} catch (MalformedURLException e) {
					e.printStackTrace();
                    Toast.makeText(FeedGroupProfileActivity.this, R.string.feed_error_malformed_url, Toast.LENGTH_SHORT).show();
				}
				
			} else if(mimetype.equals("application/vnd.alchemy.link.android")) { 
		        // The android, ios, map and windowsphone links all open as a plain ACTION_VIEW on
		        // the stored URL.
		        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		        startActivity(intent);
				
			} else if(mimetype.equals("application/vnd.alchemy.link.ios")) { 
		        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		        startActivity(intent);
				
			} else if(mimetype.equals("application/vnd.alchemy.link.map")) {
		        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		        startActivity(intent);
				
			} else if(mimetype.equals("application/vnd.alchemy.link.fax")) {
				callPhoneNumber(url);
				
			} else if(mimetype.equals("application/vnd.alchemy.link.windowsphone")) {                                                                                                    
		        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		        startActivity(intent);
				
			} else if(mimetype.equals("application/vnd.alchemy.link.skype")) {                                                                                                    
				// The value is prefixed with the scheme in the string below, so an app registered
				// for that scheme handles the view intent.
				Intent skypeIntent = new Intent(Intent.ACTION_VIEW);
				skypeIntent.setData(Uri.parse("skype:" + url));
				startActivity(skypeIntent);
				
			}
		}
	}

	/**
	 * Parses the URL first, so a malformed value throws before anything on screen changes. Pages
	 * on the web app host open in the in-app WebView with the user's phone number and a timestamp
	 * added; any other host opens externally with the URL unchanged. Example: a path "/form" gets
	 * "?phoneNumber=N&P=T", while "/form?a=1" gets "&phoneNumber=N&P=T", where P is
	 * getDynamicParamName() and T is the current millis.
	 */
	private void openWebPage(ExtensionGroupDetail extensionDetail, String pageUrl) throws MalformedURLException {
		final URL url = new URL(pageUrl);
        final String additionalParams = TellMeStringUtils.getDynamicParamName() + "=" + System.currentTimeMillis();
		boolean isCheckTellMeCom = "webapp.example".equals(url.getHost());
		boolean urlSeemsHavingParams = url.getQuery() != null && !url.getQuery().isEmpty();
		String finalizedUrl = isCheckTellMeCom ? 
								urlSeemsHavingParams ?
										pageUrl + "&phoneNumber=" + alchemy.getChatee().getCachePhoneNumber() + "&" + additionalParams :
										pageUrl + "?phoneNumber=" + alchemy.getChatee().getCachePhoneNumber() + "&" + additionalParams
								: pageUrl;
		if(isCheckTellMeCom) {
			// The WebView and its progress bar sit in an overlay frame. It is made visible here
			// and hidden again by onBackPressed or the error handlers.
			frameLayoutWebView = (FrameLayout)findViewById(R.id.frameLayoutWebView);
			webView = (WebView)frameLayoutWebView.findViewById(R.id.webView);
			progressBar = (ProgressBar)frameLayoutWebView.findViewById(R.id.progressBar);
			frameLayoutWebView.setVisibility(View.VISIBLE);
			String string = getResources().getString(R.string.feedMenuLoadingContent);
			// The loader page is loaded first, not finalizedUrl itself; the loader's placeholders
			// receive the real URL.
			readyUpFeedOperationWebView(webView, progressBar);
			loadWebViewUrlLoader(finalizedUrl, string);
		} else {
	        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl));
	        startActivity(intent);
		}
	}

	/**
	 * The progress bar shows on each page start and hides on finish. Links to the web app host
	 * stay in the WebView; others go to ACTION_VIEW. This activity is registered as the JavaScript
	 * object "android", which is how page scripts reach onAjaxSuccess and onAjaxError.
	 */
	private void readyUpFeedOperationWebView(final WebView webView, final ProgressBar progressBar) {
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
    			// Returning false lets the WebView load the URL itself. Returning true means the
    			// URL went to another app, or was dropped when no app could open it, since the
    			// exception is only logged.
    			if(isWebAppUrl(url))
    				return false;
    			try {
    				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    			return true;
    		}
    	});
    	webView.addJavascriptInterface(this, "android");
    	 
    	WebSettings webSettings = webView.getSettings();
        // JavaScript is on because the bridge methods are called from page scripts; scripts may
        // not open new windows on their own.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSaveFormData(true);
        webSettings.setUseWideViewPort(false);
	}
	
	/**
	 * True only for http or https URLs whose host is exactly the web app host. Uri.getHost leaves
	 * out the port, so an https URL on that host with port 8443 still passes, while an ftp URL or
	 * a subdomain of the host does not.
	 */
	private static boolean isWebAppUrl(String url) {
		if(url == null)
			return false;
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				&& "webapp.example".equals(uri.getHost());
	}

	/**
	 * Page scripts call this off the UI thread, so the view work is posted to the UI thread.
	 * Bodies are shown only when url is on the web app host. The body is loaded as HTML with url
	 * as its base, so relative links and resources resolve against that page; itemId is not used.
	 */
	@JavascriptInterface
	public void onAjaxSuccess(final String itemId, final String url, final String body) {
		if(!isWebAppUrl(url))
			return;
		FeedGroupProfileActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FeedGroupProfileActivity.this.webView.setVisibility(View.VISIBLE);
				loadDataWithBaseURL(url, body, "text/html", null, null);
			}
		});
	}

	/**
	 * Maps the page's XHR status. 204 shows the "request received" toast, 404 shows the membership
	 * warning, and any other 4xx or 5xx shows an error dialog titled with the code; other statuses
	 * are ignored. Example: 503 / 100 is 5, so 503 takes the dialog path.
	 */
	@JavascriptInterface
	public void onAjaxError(String itemId, final String url, final int xhrStatus) {
		FeedGroupProfileActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        if(xhrStatus == HttpURLConnection.HTTP_NO_CONTENT) {
		        	onResponseNoContent(null);
		        } else if(xhrStatus == HttpURLConnection.HTTP_NOT_FOUND) {
		        	onResponseNotFound(null);
		        } else if(xhrStatus / 100 == 4 || xhrStatus / 100 == 5) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FeedGroupProfileActivity.this);
			        alertDialogBuilder.setTitle("Hata - " + xhrStatus);
			        alertDialogBuilder.setMessage("Talep edilen servis yayından kaldırılmış veya beklenmedik bir durumla karşılaşılmıştır. Lütfen, ilgililere durumu bildiriniz.");
			        alertDialogBuilder.setCancelable(true);
			        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int id) {
		                     dialog.dismiss();
		                }
		            });
			        alertDialogBuilder.create().show();
					// After a server error the overlay is hidden, so the user is back on the
					// profile behind the dialog.
					if(frameLayoutWebView != null && frameLayoutWebView.getVisibility() == View.VISIBLE)
						frameLayoutWebView.setVisibility(View.INVISIBLE);
				}
			}
		});
	}
	
	/**
	 * Shows the progress bar before loading; the WebViewClient's onPageFinished hides it again.
	 */
	private void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		progressBar.setVisibility(View.VISIBLE);
		webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}
	
	private void loadWebViewUrlLoader(String urlStr, String string) {
		try {
			URL url = new URL(urlStr);
			InputStream inputStream = getAssets().open("web/ajax-loader.html");

			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			BufferedReader reader = new BufferedReader(inputStreamReader);
	        StringBuilder builder = new StringBuilder();
	        String line;
	        while ((line = reader.readLine()) != null)
	        {
	            // Each line is trimmed and joined again with "\n", so indentation is lost but the
	            // line breaks stay.
	            builder.append(line.trim()).append("\n");
	        }
	        inputStream.close();
	        String o = builder.toString();
	        String path = url.getPath();
	        String root = url.getProtocol() + "://" + url.getHost();
	        String s = o.replace("#{PATH}", path)
	        		.replace("#{URL}", url.toString())
	        		.replace("#{HOST}", String.valueOf(root))
	        		.replace("#{LOADING}", string);
	        loadDataWithBaseURL(root, s , "text/html", null, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Hides the web overlay, dismisses the given dialog if one is passed (callers here pass null)
     * and warns that the user has no membership or that membership data could not be reached.
     */
    private void onResponseNotFound(Dialog progressDialog) {
		if(frameLayoutWebView != null && frameLayoutWebView.getVisibility() == View.VISIBLE) {
			frameLayoutWebView.setVisibility(View.INVISIBLE);
		}
		if(progressDialog != null)
			progressDialog.dismiss();
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		
        // set dialog message
        alertDialogBuilder
        .setTitle(R.string.general_warning)
        .setMessage("\nÜyeliğiniz bulunmamaktadır veya üyelik bilgilerinize erişimle ilgili bir problemle karşılaşılmıştır. Bir yanlışlık olduğunu düşünüyorsanız, lütfen ilgililere durumu bildiriniz.")
        .setCancelable(true)
        .show();
	}

	/**
	 * Does the same overlay and dialog cleanup, then shows a long toast saying the request was
	 * received.
	 */
	private void onResponseNoContent(Dialog progressDialog) {
		if(frameLayoutWebView != null && frameLayoutWebView.getVisibility() == View.VISIBLE) {
			frameLayoutWebView.setVisibility(View.INVISIBLE);
		}
		if(progressDialog != null)
			progressDialog.dismiss();
		Toast toastBody = alchemy.getToastBody(this, Toast.LENGTH_LONG);
		toastBody.setText("Talebiniz Alınmıştır");
		toastBody.show();
	}

	private void onResponseOk(ProgressBar progressBar, WebView webView, String url) {
		progressBar.setVisibility(View.GONE);
		webView.setVisibility(View.VISIBLE);
		webView.loadUrl(url);
	}
	
    /**
     * The group whose id is the literal "TELL_ME_GROUP_ID" shows its own operations block with all
     * follow and leave buttons hidden. A feed group shows Follow and Info-Follow when the session
     * is missing or inactive, and Leave when it is active. For any other group this method changes
     * no visibility.
     */
    private void updateButtonGroup() {
        if(lookupChatGroup.getId().equals("TELL_ME_GROUP_ID")) {
            linearLayoutGroupProfileFeedGroupOperations.setVisibility(View.VISIBLE);
            buttonGroupProfileFollowFeed.setVisibility(View.GONE);
            buttonGroupProfileInfoFollowFeed.setVisibility(View.GONE);
            buttonGroupProfileLeaveFeedGroup.setVisibility(View.GONE);
            linearLayoutGroupProfileTellMeGroupOperations.setVisibility(View.VISIBLE);
        } else if(isFeedGroup) {
            linearLayoutGroupProfileFeedGroupOperations.setVisibility(View.VISIBLE);
    	    if(chatSession == null || !chatSession.getActive()) {
        		buttonGroupProfileFollowFeed.setVisibility(View.VISIBLE);
                buttonGroupProfileInfoFollowFeed.setVisibility(View.VISIBLE);
                buttonGroupProfileLeaveFeedGroup.setVisibility(View.GONE);
    	    } else {
        		buttonGroupProfileFollowFeed.setVisibility(View.GONE);
                buttonGroupProfileInfoFollowFeed.setVisibility(View.GONE);
                buttonGroupProfileLeaveFeedGroup.setVisibility(View.VISIBLE);
    	    }
        }
    }

	/**
	 * Called from the group request's onSuccess, so published messages are fetched only after
	 * fresh group data has arrived.
	 */
	private void requestDoGetPublishedMessagesRequestHandler() {
		if(doGetPublishedMessagesRequestHandler == null) {
			doGetPublishedMessagesRequestHandler = new DoGetPublishedMessagesRequestHandler(FeedGroupProfileActivity.this);
			doGetPublishedMessagesRequestHandler.execute(lookupChatGroup);
		}
	}

	/**
	 * Cancels any running rewind before finishing with resultCode.
	 */
	public void onClickGroupProfileBack(View view) {
		resetScrollTask();
		setResult(resultCode);
		finish();
	}
	
	public void onClickFeedGroupProfileBack(View view) {
		onBackPressed();
	}

	/**
	 * While the web overlay is open, back only closes it; otherwise the screen finishes through
	 * onClickGroupProfileBack.
	 */
	@Override
	public void onBackPressed(){
		if(frameLayoutWebView != null && frameLayoutWebView.getVisibility() == View.VISIBLE) {
			frameLayoutWebView.setVisibility(View.GONE);
		} else
			onClickGroupProfileBack(null);
	}

    /**
     * Acts only when a rewind is running. It cancels that task and, 700 ms later on a new pool
     * thread, posts onRootViewScrollChanged to the UI thread. That call rereads the scroll
     * position and may start a new rewind if the view is back at or under MAX_SCROLL_POS.
     */
    public void resetScrollTask() {
		if(scrollTask != null) {
			scrollTask.cancel(true);
			scrollTask = null;
			ExecutorService executor = Executors.newCachedThreadPool();
	        executor.execute(new Runnable() {
				public void run() {
					try {
						Thread.sleep(700);
						FeedGroupProfileActivity.this.runOnUiThread(new Runnable() {
							public void run() {
	            				FeedGroupProfileActivity.this.onRootViewScrollChanged();
							}
						});
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});
		}
    }

	/**
	 * Users with an active session leave this screen to chat; everyone else gets the follow
	 * prompt.
	 */
	public void onClickSendMessageToFeed(View view) {
	    if(chatSession != null && chatSession.getActive())
	        startChatWithFeedGroup();
	    else
		    showFollowFeedMessageDialog();
	}

	/**
	 * Confirming the prompt starts the follow request, whose success ends this screen.
	 */
	private synchronized void showFollowFeedMessageDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		
        // set dialog message
        alertDialogBuilder
        .setTitle(R.string.general_warning)
        .setMessage("\n" + getString(R.string.groupProfile_feed_sendMessage_warning))
        .setCancelable(true)
        .setPositiveButton(getString(R.string.groupProfile_followFeed),
	      new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog,int id) {
	        	  requestDoAddChateeToChatGroupRequestHandler();
	        	  dialog.dismiss();
	          }
	    })
	    .setNegativeButton(getString(R.string.general_action_cancel),new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog,int id) {
	        dialog.dismiss();
	      }
	    }).show();
	}

	/**
	 * Finishes with GroupProfileActivity's RESULT_CODE_START_CHAT_SESSION_WITH_FEED, leaving the
	 * caller to open the chat.
	 */
	private void startChatWithFeedGroup() {
		setResult(GroupProfileActivity.RESULT_CODE_START_CHAT_SESSION_WITH_FEED);
		finish();
	}

    /**
     * Each call builds a fresh drawer handler and dialog through prepareDrawer, then shows the
     * dialog or cancels it.
     */
    @Override
    public void onDrawerMenu(View view) {
    	prepareDrawer(new OverlayGroupProfileDrawerMenuHandler(alchemy, this));
    	if(overlayDrawerDialog.isShowing())
    		overlayDrawerDialog.cancel();
    	else
    		overlayDrawerDialog.show();
    }
    
    /**
     * Builds the drawer dialog only when the layout has a drawer toggle view. The dialog is
     * transparent, not dimmed, placed top-right just under the title bar, and cancelable by back
     * or an outside tap. The handler is stored first and then wires its listeners onto the dialog.
     * Returns the toggle view, or null when the layout lacks it.
     */
    public ImageView prepareDrawer(OverlayGroupProfileDrawerMenuHandler belongsTo) {
    	setDrawerMenuHandler(belongsTo);
        final ImageView imageViewDrawerToggle = (ImageView)findViewById(R.id.imageViewDrawerToggle);
        View viewTitleBar = findViewById(R.id.viewDrawerTitleBar);
        if(imageViewDrawerToggle != null) {
        	overlayDrawerDialog = new Dialog(this, R.style.DrawerSlideAnim);
    		overlayDrawerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window overlayDrawerDialogWindow = overlayDrawerDialog.getWindow();
            overlayDrawerDialogWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
            overlayDrawerDialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        	overlayDrawerDialog.setContentView(R.layout.drawer_content_group_profile);

            
            // get the height of action bar within the window
            int[] array = new int[2];
            viewTitleBar.getLocationOnScreen(array);
            int titleBarHeight = viewTitleBar.getLayoutParams().height;
            // set the top of dialog to match the height of action bar
            overlayDrawerDialogWindow.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            WindowManager.LayoutParams paramsOverlay = overlayDrawerDialogWindow.getAttributes();
            paramsOverlay.gravity = Gravity.TOP | Gravity.RIGHT;
            paramsOverlay.x = 0;  // Reverse X-Axis
            // titleBarHeight / 95 is integer division done before the multiply: a 190 px bar adds
            // 2 * 48 = 96, a 100 px bar adds 48, and a bar under 95 px adds 0.
            paramsOverlay.y = array[1] + titleBarHeight / 95 * 48;
    
			overlayDrawerDialog.setCancelable(true);
			overlayDrawerDialog.setCanceledOnTouchOutside(true);
            belongsTo.setupHandlers(overlayDrawerDialog);
        }
        
        return imageViewDrawerToggle;
    }
    
    public void setDrawerMenuHandler(OverlayGroupProfileDrawerMenuHandler overlayGroupProfileDrawerMenuHandler) {
		this.overlayGroupProfileDrawerMenuHandler = overlayGroupProfileDrawerMenuHandler;
	}

	/**
	 * No-argument form for callers that have no view at hand; both forms start the leave request.
	 */
	public void onClickFeedGroupProfileLeaveFeed() {
		onClickFeedGroupProfileLeaveFeed(null);
	}

	public void onClickFeedGroupProfileLeaveFeed(View view) {
    	requestDoLeaveChatGroupRequestHandler();
	}
	
    public void onClickGroupProfileFollowFeed(View view) {
    	requestDoAddChateeToChatGroupRequestHandler();
	}
	
    /**
     * Starts at most one rewind task. The background loop waits 300 ms, then raises scrollY by 5
     * every 50 ms until it reaches MAX_SCROLL_POS, publishing each value; onProgressUpdate applies
     * it to the scroll view on the UI thread. From scrollY 0 that is 20 steps, about 1.3 s in all;
     * from 100 or more the loop does not run.
     */
    private void onScrollNeedsRewind() {
        if(scrollTask != null)
            return;
        scrollTask = new AsyncTask<Integer, Integer, Void>() {

            @Override
            protected Void doInBackground(Integer... params) {
                FeedGroupProfileActivity.this.isStateRewindingScroll = true;
                FeedGroupProfileActivity.this.waitWithNoThreadLock(300);
                while(scrollY < MAX_SCROLL_POS) {
                    scrollY += 5;
                    publishProgress(scrollY);
                    FeedGroupProfileActivity.this.waitWithNoThreadLock(50);
                }
                FeedGroupProfileActivity.this.isStateRewindingScroll = false;
                return null;
            }

            protected void onProgressUpdate(Integer... progress) {
            	// Values above MAX_SCROLL_POS are not applied. Example: from 97 the loop publishes
            	// 102, which this check skips, so the view stays at 97.
            	if(progress[0] <= MAX_SCROLL_POS)
            		scrollView.setScrollY(progress[0]);
            }

            @Override
            protected void onPostExecute(Void result) {
                // Clearing the field lets onScrollNeedsRewind start another rewind later.
                scrollTask = null;
            }
            
            @Override
            protected void onCancelled() {
                scrollTask = null;
            }
            
            @Override
            protected void onCancelled(Void result) {
                scrollTask = null;
            }
        };
        scrollTask.execute(scrollY);
    }
	
    /**
     * Called only from the rewind task's worker thread. elapsedRealtime is monotonic, so changes
     * to the wall clock don't stretch or cut the wait.
     */
    private void waitWithNoThreadLock(int duration) {
        long startTime = SystemClock.elapsedRealtime();
        // busy-waits for the given number of milliseconds
        while(SystemClock.elapsedRealtime() - startTime < duration) {
        }
    }

	/**
	 * Recomputes the parallax header from the current scroll offset, then decides whether to
	 * rewind or to show or hide the feed menu.
	 */
	public void onRootViewScrollChanged() {
		scrollY = scrollView.getScrollY();
		Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // Content height minus display height in pixels; a scroll within 5 px of this value counts
        // as the bottom.
        int diff = scrollView.getChildAt(0).getMeasuredHeight() - size.y;
		if(scrollY < 0)
			scrollY = 0;
		// Scrolling past MAX_SCROLL_POS cancels a running rewind, along with its delayed recheck.
		if(MAX_SCROLL_POS < scrollY) {
				resetScrollTask();
		}

        // Sizes are dp converted to pixels: at density 2, ONE_TENTH is 20, ONE_HALF 100, ONE 200
        // and TWO 400 px.
        final int ONE_TENTH = toPixels(10);
        final int ONE_HALF = ONE_TENTH * 5;
        final int ONE = ONE_HALF * 2;
        final int TWO = ONE * 2;
		// Negative side margins make the photo wider than the screen, and it widens as the user
		// scrolls: -100 dp on each side at scrollY 0, -250 dp at scrollY 100.
		int leftRightMargin = toPixels(-(scrollY * 1.5f + MAX_SCROLL_POS));
		layoutParamsImageView.leftMargin = leftRightMargin;
		layoutParamsImageView.rightMargin = leftRightMargin;
		// The info block's minimum height shrinks by a third of the scroll and is kept between
		// ONE_HALF and TWO. At density 2, scrollY 0 gives 260 dp = 520 px, capped to 400; scrollY
		// 600 gives 60 dp = 120 px, above the 100 px floor.
		int ic = 260 - scrollY / 3;
		ic = toPixels(ic);
		if(ic < ONE_HALF)
			ic = ONE_HALF;
		int t;
		if(TWO < ic)
			t = TWO;
		else
			t = ic;
		linearLayoutFeedGroupGroupInfo.setMinimumHeight(t);
		float f;
		// Icon alpha stays at 1 up to scrollY 100 and then fades. With integer division, (100 -
		// (300 - 100) / 4) / 100 gives 0.5 at scrollY 300 and 0 at scrollY 500.
		f = (float)(MAX_SCROLL_POS - (scrollY - MAX_SCROLL_POS) / 4) / (float)MAX_SCROLL_POS;
		f = Math.min(1f, f);
        imageViewGroupProfileIcon.setAlpha(f);
		linearLayoutGroupProfileIcon.setAlpha(f);
		// Top padding drops by one pixel for each pixel scrolled past MAX_SCROLL_POS, floored at
		// -0.9 * ONE. At density 2 it is 100 px at scrollY 100 and -180 px from scrollY 380 on.
		linearLayoutFeedGroupGroupInfo.setPadding(0, Math.max((int) (ONE * -0.9f), ONE_HALF - (scrollY - MAX_SCROLL_POS)), 0, 0);
		// The photo is sized and shifted from the info block's last measured height (2.3 times as
		// tall, top margin of -1.2 times), so it follows the block after the next layout pass.
		layoutParamsImageView.height = (int) (linearLayoutFeedGroupGroupInfo.getMeasuredHeight() * 2.3);
		layoutParamsImageView.topMargin = (int) (linearLayoutFeedGroupGroupInfo.getMeasuredHeight() * -1.2);
		imageViewGroupProfilePhoto.setLayoutParams(layoutParamsImageView);

		// The count row's top padding is toPixels(80 + (100 - scrollY) / 6) with integer division,
		// never below 80 dp. scrollY 0 gives 96 dp, and scrollY 100 or more gives the 80 dp floor.
		linearLayoutFeedGroupCounts.setPadding(0, Math.max(ONE_TENTH * 8, toPixels(80 + (MAX_SCROLL_POS - scrollY) / 6)), 0, toPixels(20));
		// Inside the header zone a rewind starts. Scrolling down past it hides the menu until
		// within 5 px of the bottom, where the menu shows again; scrolling up or standing still
		// shows it.
		if(scrollY < MAX_SCROLL_POS && !isStateRewindingScroll)
			onScrollNeedsRewind();
		else if(MAX_SCROLL_POS < scrollY && prevScrollY < scrollY) {
			if(scrollY < diff - 5) {
				hideFeedMenu();
			} else {
				showFeedMenu();
			}
		} else {
			showFeedMenu();
		}
		prevScrollY = scrollY;
	}

    /**
     * Converts dp to pixels for the current display density, truncated toward zero; for example 10
     * dp at density 1.5 is 15 px.
     */
    private int toPixels(float dp) {
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
        return px;
    }

	public void onClickFeedGroupShowFeedMenu(View view) {
		showFeedMenu();
	}

	/**
	 * Shows the menu bar and hides the small menu icon; hideFeedMenu does the reverse.
	 */
	public void showFeedMenu() {
		linearLayoutFeedGroupMenu.setVisibility(View.VISIBLE);
		imageViewFeedGroupFeedMenu.setVisibility(View.INVISIBLE);
        Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				linearLayoutFeedGroupMenu.setVisibility(View.VISIBLE);
			}
        });
	}

	public void hideFeedMenu() {
		linearLayoutFeedGroupMenu.setVisibility(View.INVISIBLE);
		imageViewFeedGroupFeedMenu.setVisibility(View.VISIBLE);
        Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				linearLayoutFeedGroupMenu.setVisibility(View.INVISIBLE);
			}
        });
	}
	
	/**
	 * Starts the leave request unless one is running; -1 goes to the task's setTimeoutPeriod.
	 */
	private void requestDoLeaveChatGroupRequestHandler() {
		if(doLeaveChatGroupRequestHandler == null) {
			doLeaveChatGroupRequestHandler = new DoLeaveChatGroupRequestHandler(FeedGroupProfileActivity.this, null, -1);
			doLeaveChatGroupRequestHandler.execute(lookupChatGroup);
		}
	}

	/**
	 * Starts the follow request unless one is running; 60 goes to the task's setTimeoutPeriod.
	 */
	private void requestDoAddChateeToChatGroupRequestHandler() {
		if(doFollowFeedRequestHandler == null) {
			doFollowFeedRequestHandler = new DoFollowFeedRequestHandler(FeedGroupProfileActivity.this, 60);
			doFollowFeedRequestHandler.execute(lookupChatGroup);
		}
	}
	
	/**
	 * Starts the group-details request unless one is running; its success triggers the
	 * published-messages request.
	 */
	private void requestDoGetLookupChatGroupRequestHandler() {
		if(doGetLookupChatGroupRequestHandler == null) {
			doGetLookupChatGroupRequestHandler = new DoGetLookupChatGroupRequestHandler(this, 109108107);
			doGetLookupChatGroupRequestHandler.execute();
		}
	}
	
	/**
	 * Posts updateDisplay to the UI thread, so callers on background threads can refresh the
	 * screen.
	 */
	public synchronized void update(final LookupChatGroup lookupChatGroup) {
		FeedGroupProfileActivity.this.runOnUiThread(new Runnable() {
			public void run() {
				updateDisplay(lookupChatGroup);
            }
		});
	}
	
	public synchronized void updateDisplay(LookupChatGroup lookupChatGroup) {
		String data = StringEscapeUtils.unescapeJava(lookupChatGroup.getPname());
		textViewGroupProfileTitle.setText(data);
		textViewGroupProfileTitleLongDefinition.setText(data);
		textViewGroupProfileTitleAddress.setText(data);
		data = StringEscapeUtils.unescapeJava(lookupChatGroup.getDefinition());
		textViewFeedGroupDefinition.setText(data);
		// A missing or empty long definition hides its section. Otherwise the text is wrapped in a
		// minimal HTML page and rendered with Html.fromHtml, so markup in it is formatted.
		if(lookupChatGroup.getLongDefinition() == null || lookupChatGroup.getLongDefinition().isEmpty()) {
			linearLayoutFeedGroupLongDefinition.setVisibility(View.GONE);
		} else {
			textViewFeedGroupLongDefinition.setText(Html.fromHtml("<html lang='tr'>"
			                                   + "<head></head>"
			                                   + "<body>"
			                                   + lookupChatGroup.getLongDefinition()
			                                   + "</body></html>"));
			linearLayoutFeedGroupLongDefinition.setVisibility(View.VISIBLE);
		}
		// Same icon rule as in onCreate, this time also filling the address icon.
		iconFilePath = lookupChatGroup.getIconFilePath();
		if(iconFilePath != null && !iconFilePath.trim().isEmpty()) {
            if(!tellMeStringUtils.isRegularFileUrl(iconFilePath))
            	iconFilePath = alchemy.getFileHostRoot()  + iconFilePath;
            imageLoader.DisplayImage(iconFilePath, imageViewGroupProfileIcon, R.drawable.group_logo_2);
            imageLoader.DisplayImage(iconFilePath, imageViewFeedGroupLongDefinitionIcon, R.drawable.group_logo_2);
            imageLoader.DisplayImage(iconFilePath, imageViewFeedGroupAddressIcon, R.drawable.group_logo_2);
		} else
            imageViewGroupProfileIcon.setImageResource(R.drawable.group_logo_2);

		Integer cacheCtrMembers = lookupChatGroup.getCacheCtrMembers();
        textViewFeedGroupProfileFollowersCount.setText("" + (cacheCtrMembers != null ? cacheCtrMembers : (int)(500.0 * Math.random())));
		Integer cacheCtrMessages = lookupChatGroup.getCacheCtrMessages();
        textViewFeedGroupProfileAllMessagesCount.setText("" + (cacheCtrMessages != null ? cacheCtrMessages : (int)(3000.0 * Math.random())));
		Integer cacheCtrMediaMessages = lookupChatGroup.getCacheCtrMediaMessages();
        textViewFeedGroupProfileMediaMessagesCount.setText("" + (cacheCtrMediaMessages != null ? cacheCtrMediaMessages : (int)(200.0 * Math.random())));
		
		LookupCompany lookupCompany = lookupChatGroup.getLookupCompany();
		// The company block needs both the company and its county; otherwise it is hidden.
		if(lookupCompany == null || lookupCompany.getLookupCounty() == null) {
			linearLayoutGroupInformations.setVisibility(View.GONE);
		} else {
			linearLayoutGroupInformations.setVisibility(View.VISIBLE);
			String address2 = lookupCompany.getAddress2();
			// A second address line, when present, is appended on its own line.
			textViewFeedGroupAddress1.setText(lookupCompany.getAddress1() + ((address2 != null && !address2.isEmpty()) ? "\n" + address2 : ""));
			textViewFeedGroupAddressCounty.setText(lookupCompany.getLookupCounty().getPname());
			textViewFeedGroupAddressCity.setText(lookupCompany.getLookupCity().getPname());
			textViewFeedGroupAddressCountry.setText(lookupCompany.getLookupCountry().getPname());
	        imageLoader.DisplayImage(lookupCompany.getAddressLocationUrl(), imageViewFeedGroupGoogleMapAddress, R.drawable.attach_location);
	        textViewFeedGroupPhoneNumber.setText(lookupCompany.getPhoneNumber1());
	        textViewFeedGroupEmailAddress.setText(lookupCompany.getEmail());
	        textViewFeedGroupWebAddress.setText(lookupCompany.getWebsite());
		}
		// isFeedGroup is refreshed before updateButtonGroup reads it.
		isFeedGroup = lookupChatGroup.getActive();
		listViewExtensionGroupDetail.setVisibility(View.GONE);
		updateButtonGroup();
	}

	/**
	 * Posts the message-list redraw to the UI thread.
	 */
	public void update(final List<RelationConversation> listRelationConversation) {
		FeedGroupProfileActivity.this.runOnUiThread(new Runnable() {
			public void run() {
                updateDisplay(listRelationConversation);
            }
		});
	}
	
	/**
	 * Replaces the list contents, sorts them with RelationConversationComparator and renders each
	 * item as a view inside linearLayoutListViewFeedReplacement, which is shown instead of the
	 * ListView. Old rows are removed first, so repeated calls don't pile rows up.
	 */
	public void updateDisplay(List<RelationConversation> listRelationConversation) {
		this.listRelationConversation.clear();
		this.listRelationConversation.addAll(listRelationConversation);
		Collections.sort(this.listRelationConversation, new RelationConversationComparator());
		adapterRelationConversation.notifyDataSetChanged();
		linearLayoutListViewFeedReplacement.removeAllViews();
		int replacementListCount = adapterRelationConversation.getCount();
		for (int i = 0; i < replacementListCount; i++) {
			// getView is called with no recycled view, so each row is a fresh view, and its tag
			// carries the item for the click handler.
			View view = adapterRelationConversation.getView(i, null, linearLayoutListViewFeedReplacement);
			linearLayoutListViewFeedReplacement.addView(view);
			view.setTag(adapterRelationConversation.getItem(i));
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final Object tag = v.getTag();
					if(tag == null || !(tag instanceof RelationConversation))
						return;
					RelationConversation item = (RelationConversation) tag;
					// A tap opens the attachment when the item is available, or when it has not
					// been downloaded yet, which starts a download. An unavailable item already
					// marked as downloaded does nothing.
					if(item.getIsAvailable()) {
						attachmentHandler(item, v);
					} else if(item.getIsDownloaded() == null || !item.getIsDownloaded()) {
						attachmentHandler(item, v);
					}
				}
			});
		}
		listViewConversation.setVisibility(View.GONE);
		linearLayoutListViewFeedReplacement.setVisibility(View.VISIBLE);
	}
	
    /**
     * Fetches the group's published messages by feed chatee id, in up to three attempts. Only an
     * empty response, or a JSON syntax error followed by a silent re-login, leads to another
     * attempt. A "Fail" response throws, a response of another type returns null, and other
     * exceptions leave the loop for onException.
     */
    private class DoGetPublishedMessagesRequestHandler extends BaseNetworkNeedingRequestAsyncTask<LookupChatGroup, List<RelationConversation>> {
        private final String TAG = DoGetPublishedMessagesRequestHandler.class.getSimpleName();
        private String feedChateeId;

        protected DoGetPublishedMessagesRequestHandler(AlchemyBaseActivity activity) {
            super(activity, null);
        }

        @Override
        protected List<RelationConversation> onNetworkNeedingBackgroundProcessCall(LookupChatGroup... params) throws Exception {
            LookupChatGroup lookupChatGroup = params[0];
            feedChateeId = lookupChatGroup.getFeedChateeId();
            // The feed chatee id is URL-encoded for the form body.
            String urlParameters = "feedChateeId=" + Uri.encode(feedChateeId);
            for (int i = 0; i < 3; i++) {
                String res = null;
                try {
                    // The timestamp parameter makes each request URL distinct.
                    URL url = new URL(alchemy.getHostAddress() + "/m2m/stdsvc/etkinlik/get-published-messages.jsp?" + TellMeStringUtils.getDynamicParamName() + "=" + System.currentTimeMillis());
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Cookie", alchemy.getCookie());
                    new StreamUtils().prepareForUrlEncodedFormDataRequest(conn, urlParameters);
                    InputStream is = conn.getInputStream();
                    res = new StreamUtils().convertStreamToString(is);
                    Log.d(TAG, "jsonData = " + res);
                    conn.disconnect();
                    if (res.startsWith("Fail"))
                        throw new RemoteSystemFailureException("Incorrect Get Published Messages Request");
                    else if (!res.trim().isEmpty()) {
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        GsonGeneralDeserializer deserializer = new GsonGeneralDeserializer(gsonBuilder);
                        Gson gson = gsonBuilder.create();
                        JSONResponseList jsonResponse = gson.fromJson(res, JSONResponseList.class);
                        // The response type must equal the literal "List<RelationConversation>";
                        // any other type returns null.
                        if ("List<RelationConversation>".equals(jsonResponse.getType())) {
                            List<RelationConversation> conversation = jsonResponse.getResult();
                        	Log.d(TAG, "List<RelationConversation> Retrieved = " + conversation);
                            if(conversation != null)
	                        	for (RelationConversation relationConversation : conversation)
                                    if(relationConversation.getFileMimeType() != null) {
	                                    alchemy.saveFeedPreviewImage(relationConversation);
                                    }
                            return conversation;
                        } else
                            return null;
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return null;
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    Log.d(TAG, "JSON Data: '" + res + "'");
                    alchemy.doSilentLogin();
                }
            }
                
            return null;
       }
        
        @Override
        protected void onSuccess(List<RelationConversation> result) {
        	// A null or empty result leaves the current rows as they are.
        	if(result != null && result.size() > 0)
        		update(result);
		}

        @Override
        protected void onException(Exception e, LookupChatGroup... params) {
            alchemy.handleGeneralExceptions(FeedGroupProfileActivity.this, e);
        }
        
        @Override
        protected void reset() {
        	doGetPublishedMessagesRequestHandler = null;
        }

    }
	
    /**
     * Gson target for the published-messages response: the type field comes from
     * JSONResponseListAbstract, and result holds the decoded list.
     */
    public class JSONResponseList extends JSONResponseListAbstract<RelationConversation> {
        private List<RelationConversation> result;
        
        public JSONResponseList() {}
        
        public List<RelationConversation> getResult() {
            return result;
        }

        public void setResult(List<RelationConversation> result) {
            this.result = result;
        }
    }

	/**
	 * Opens attachments only for real file types, not the application/vnd.alchemy.group- family,
	 * and only when the storage-permission check for REQUEST_CODE_PERMISSION_STORAGE passes. index
	 * is not used.
	 */
	public void onClickMessage(View view, RelationConversation item, int index) {
		String mimeType = item.getFileMimeType();
		if(mimeType != null && !mimeType.startsWith("application/vnd.alchemy.group-")
				&& isStoragePermissionGranted(REQUEST_CODE_PERMISSION_STORAGE))
			attachmentHandler(item, view);
	}

	/**
	 * Copies the message text to the clipboard, with the text itself as the clip label, and shows
	 * a toast saying it was copied.
	 */
	public void onLongClickMessage(View view, String messageText) {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText(messageText, messageText);
		clipboard.setPrimaryClip(clip);
		Toast.makeText(this, "Mesaj metni kopyalanmıştır", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Builds a view intent for one message. Map links use the cleaned definition as the URI, and
	 * web links read the definition as JSON into HelperWebPageLink and use getL(). Other types
	 * resolve a cache path from the online path's hash: if the file is not downloaded, the method
	 * starts a download or shows a no-connection toast and returns. Otherwise it opens GIFs,
	 * video, audio and images in the app's viewers and other files through ACTION_VIEW.
	 */
	private void attachmentHandler(RelationConversation item, View view) {
		String mimeType = item.getFileMimeType();
		String onlineFilePath = item.getMessage().getFilePath();
		String storageForFileType = alchemy.determineStorageForMimeType(mimeType);
		String ext = "." + MimeTypeMap.getFileExtensionFromUrl(onlineFilePath);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Null and group-type MIME values return before any intent is sent; the lines above only
		// compute values.
		if(mimeType == null || mimeType.startsWith("application/vnd.alchemy.group-"))
			return;
		
		String definition = item.getMessage().getDefinition();
		if (mimeType.equals("application/vnd.alchemy.link.map")) {
			intent.setData(Uri.parse(tellMeStringUtils.clearCharacters(definition)));
			
		} else if (mimeType.equals("application/vnd.alchemy.link.web")) {
			if(definition != null) {
				Gson gson = new Gson();
				HelperWebPageLink helperWebPageLink = gson.fromJson(definition, HelperWebPageLink.class);
				intent.setData(Uri.parse(helperWebPageLink.getL()));
			}
			
		} else {
			String filePath = FileCache.getDiskCacheDir(FeedGroupProfileActivity.this, storageForFileType + File.separator + onlineFilePath.hashCode()).getAbsolutePath();
			if(mimeType.startsWith("application/"))
				filePath += ext;

			if(item.getIsDownloaded() == null || !item.getIsDownloaded()) {
				if (alchemy.isServiceRunning()) {
					// -2 means a download is already running for this item, so a second tap does
					// not start another.
					if (item.getProgress() != null && item.getProgress() == -2)
						return;
					DoDownloadFileRequestHandler doDownloadFileRequestHandler = new DoDownloadFileRequestHandler(this, null, view);
					doDownloadFileRequestHandler.execute(item);
				} else
					showErrorNoConnection();
				return;
			}

			if(mimeType.equals("image/gif")) {
				intent = new Intent(this, GifViewerActivity.class);
	        	intent.putExtra(GifViewerActivity.KEY_GIF_VIEW, filePath + ext);
	        	
			} else {
	            Uri data = Uri.parse(filePath);
	            if ((mimeType.startsWith("video/") || mimeType.startsWith("audio"))) {
	                intent = new Intent(this, VideoPlayerActivity.class);
	                intent.putExtra("uri", Uri.fromFile(new File(filePath)).toString());
	                intent.putExtra("message", item.getMessageText());
	                intent.putExtra("title", lookupChatGroup.getPname());
	                intent.putExtra("type", mimeType);
	            } else {
	            	if(mimeType.startsWith("image/")) {
		                intent = new Intent(this, ShowImageActivity.class);
		                intent.putExtra("uri", Uri.fromFile(new File(filePath)).toString());
		                intent.putExtra("message", item.getMessageText());
		                intent.putExtra("title", lookupChatGroup.getPname());
	            	} else {
	            		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	        	            data = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", new File(filePath));
	        	            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	                    } else {
	                    	 data = Uri.fromFile(new File(filePath));
	                    }
	            	}
	            }
	            // Sets data and type on whichever intent was chosen, including the explicit player
	            // and image-viewer intents.
	            intent.setDataAndType(data, mimeType);
			}
			
		}
		startActivity(intent);
	}

	private void showErrorNoConnection() {
		Toast.makeText(this, R.string.general_no_connection, Toast.LENGTH_LONG).show();
	}

	/**
	 * Downloads one message's file into the disk cache and reports progress through the item's
	 * progress value and the row view it was given. The file name is the online path's hashCode,
	 * plus an extension only for "files" and "gifs" storage, which is the same name
	 * fileExistsAndAvailable checks.
	 */
	private class DoDownloadFileRequestHandler extends BaseNetworkNeedingRequestAsyncTask<RelationConversation, String>{
		private RelationConversation item;
		private View view;

		protected DoDownloadFileRequestHandler(AlchemyBaseActivity activity, Integer requestCode, View view) {
			super(activity, requestCode);
			this.view = view;
		}

		@Override
		protected String onNetworkNeedingBackgroundProcessCall(RelationConversation... params) throws Exception {
			item = params[0];
			if(item == null) {
				return null;
			}
			String onlineFilePath = item.getFilePath();
			String mimeType = item.getFileMimeType();
			String storageForFileType = alchemy.determineStorageForMimeType(mimeType);
			String ext = storageForFileType.equals("files") || storageForFileType.equals("gifs") ? "." + MimeTypeMap.getFileExtensionFromUrl(onlineFilePath) : ""; 
			if(!mimeType.equals("application/vnd.alchemy.link.map")) {
				// Map links skip the indeterminate state; all others show an indeterminate bar
				// until bytes arrive.
				item.setProgress(-2);			// Indeterminate
				publishProgress(new String[0]);
	        }
			File cacheDirectory = FileCache.getDiskCacheDir(FeedGroupProfileActivity.this, storageForFileType);
			// Returns null without downloading when the cache folder neither exists nor can be
			// created.
			if (!(cacheDirectory.exists() || cacheDirectory.mkdirs()))
				return null;
			File file = new File(cacheDirectory + File.separator + onlineFilePath.hashCode() + ext);
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			URL url = new URL(onlineFilePath);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();
			InputStream inputStream = urlConnection.getInputStream();
			int totalSize = urlConnection.getContentLength();
			long downloadedSize = 0; 
			int bufferLength = 0;
			byte[] buffer = new byte[1024];
			// Reads in 1 KB chunks. Progress is computed before the current chunk is counted, so a
			// 4096-byte file reports 0, 25, 50 and 75, and onSuccess then sets 100. An unknown
			// length of -1 leaves progress at -2.
			while ((bufferLength = inputStream.read(buffer)) > 0) {
				fileOutputStream.write(buffer, 0, bufferLength);
				if (totalSize > 0) {
					item.setProgress((int) (downloadedSize * 100 / totalSize));
					publishProgress(new String[0]);
				}
				downloadedSize += bufferLength;
			}
			fileOutputStream.flush();
			inputStream.close();
			fileOutputStream.close();
			urlConnection.disconnect();
			return onlineFilePath;
		}

		@Override
		protected void onSuccess(String message) {
			// Map items only refresh the list. Other items are marked downloaded and available,
			// saved through updateMessageAfterDownload, and their row switches to the finished
			// state.
			if(item == null || item.getFileMimeType().equals("application/vnd.alchemy.link.map")) {
				adapterRelationConversation.notifyDataSetChanged();
			} else {
				item.setProgress(100);
				item.setIsDownloaded(true);
				item.setIsAvailable(true);
				alchemy.updateMessageAfterDownload(item);
	        	updateProgressOverMessage();
			}
		}

		@Override
		protected void onException(Exception e, RelationConversation... params) {
			alchemy.handleGeneralExceptions(FeedGroupProfileActivity.this, e);
		}
		
		/**
		 * Each publishProgress call redraws the row from the item's current progress.
		 */
		@Override
		protected void onProgressUpdate(String... values) {
			updateProgressOverMessage();
		}
		
		/**
		 * Chooses the placeholder thumbnail by MIME prefix, using the file icon for anything else.
		 */
		private int getDefaultImage(String mimeType) {
			if (mimeType.startsWith("image"))
				return R.drawable.attach_image;
			else if (mimeType.startsWith("audio"))
				return R.drawable.attach_audio;
			else if (mimeType.startsWith("video"))
				return R.drawable.attach_video;
			return R.drawable.attach_file;
		}
		
    	/**
    	 * Sets the row state from the progress value. 100 hides the bar and download icon, loads
    	 * the thumbnail and shows the play icon for videos; 0 to 99 shows a determinate bar; -2
    	 * shows an indeterminate bar. Null and other values leave the row unchanged.
    	 */
    	private void updateProgressOverMessage() {
    		if(item == null || view == null)
    			return;
    		ProgressBar progressBarConversationDownloadState = (ProgressBar) view.findViewById(R.id.progressBarConversationDownloadState);
    		Integer progress = item.getProgress();
    		if(progress != null) {
    			if(progress == 100) {
    				progressBarConversationDownloadState.setVisibility(View.GONE);
    				ImageView imageViewDownloadImage = (ImageView) view.findViewById(R.id.list_item_image_view_download_image);
    				imageViewDownloadImage.setVisibility(View.GONE);
    				ImageView imageViewThumb = (ImageView) view.findViewById(R.id.list_item_upload_thumb);
					adapterRelationConversation.getImageLoaderForPreview().DisplayImage(item.getFilePath(), imageViewThumb, getDefaultImage(item.getFileMimeType()));
					if(item.getFileMimeType().startsWith("video")) {
						ImageView list_item_image_view_video_play = (ImageView) view.findViewById(R.id.list_item_image_view_video_play);
						list_item_image_view_video_play.setVisibility(View.VISIBLE);
					}
    			} else if(progress >= 0) {
    	        	progressBarConversationDownloadState.setIndeterminate(false);
    	        	progressBarConversationDownloadState.setProgress(progress);
    	        	progressBarConversationDownloadState.setVisibility(View.VISIBLE);
    			} else if(progress == -2) {
    	        	progressBarConversationDownloadState.setIndeterminate(true);
    	        	progressBarConversationDownloadState.setVisibility(View.VISIBLE);
    			}
    		}
		}

		/**
		 * A null progress, or one from 0 to 99, counts as an unfinished download. The row's bar is
		 * hidden and the item is stored as not downloaded. -2 (the task is no longer running)
		 * becomes null, so a later tap downloads again. 100 is left as it is.
		 */
		@Override
		protected void reset() {
    		if(view != null) {
    			ProgressBar progressBarConversationDownloadState = (ProgressBar) view.findViewById(R.id.progressBarConversationDownloadState);
    	        if (item != null) {
    	            if(item.getProgress() != null && item.getProgress() == -2)
    	            	item.setProgress(null);
    	            if(item.getProgress() == null) {
    	            	progressBarConversationDownloadState.setVisibility(View.GONE);
    	            	item.setIsDownloaded(false);
    	    			alchemy.updateMessageAfterDownload(item);
    	            } else if(item.getProgress() >= 0 && item.getProgress() < 100) {
    	            	ImageView imageViewDownloadImage = (ImageView) view.findViewById(R.id.list_item_image_view_download_image);
    	            	imageViewDownloadImage.setVisibility(View.GONE);
    	            	progressBarConversationDownloadState.setVisibility(View.GONE);
    	            	item.setIsDownloaded(false);
    	    			alchemy.updateMessageAfterDownload(item);
    	            }
    	        }
    		}
		}

	}

    /**
     * True when the cached file exists and is readable at the cache directory for its storage plus
     * the path's hashCode and extension. Example: an online path ending in ".pdf" stored under
     * "files" maps to "<hash>.pdf"; storages other than "files" and "gifs" get no extension.
     */
    public boolean fileExistsAndAvailable(RelationConversation item) {
		String fileName = item.getFilePath();
		String mimeType = item.getFileMimeType();
		String storageForFileType = alchemy.determineStorageForMimeType(mimeType);
		String ext = storageForFileType.equals("files") || storageForFileType.equals("gifs") ? "." + MimeTypeMap.getFileExtensionFromUrl(fileName) : ""; 
		File cacheDirectory = FileCache.getDiskCacheDir(FeedGroupProfileActivity.this, storageForFileType);
		File file = new File(cacheDirectory + File.separator + fileName.hashCode() + ext);
		if(file.exists() && file.canRead())
			return true;
		return false;
	}
    
	/**
	 * Splits items by their menu category's order index: no category id goes to "other", index 1
	 * to menu 1, index 2 to menu 2, and any other index is left out. Each non-empty group gets an
	 * adapter and a visible button labeled with the first item's category name ("other" uses a
	 * fixed string), while an empty group's adapter is set to null. A null or empty list still
	 * hides the no-menu view but builds nothing.
	 */
	private void arrangeMenu(List<ExtensionGroupDetail> menuItems) {
        existsMenuItems = false;
        findViewById(R.id.linearLayoutConversationFeedNoMenu).setVisibility(View.GONE);
   		Integer orderIndex;
        if(menuItems != null && menuItems.size() > 0) {
            existsMenuItems = true;
            List<ExtensionGroupDetail> listMenu1 = new ArrayList<ExtensionGroupDetail>(), listMenu2 = new ArrayList<ExtensionGroupDetail>(), listOthers = new ArrayList<ExtensionGroupDetail>();
            for (ExtensionGroupDetail extensionItem : menuItems) {
        		orderIndex = extensionItem.getLookupMenuCategoryId() == null ? null : extensionItem.getLookupMenuCategory().getOrderIndex();
        		if (orderIndex == null) {
        			listOthers.add(extensionItem);
        		} else {
        	    	switch (orderIndex) {
        	    	case 1:
        	    		listMenu1.add(extensionItem);
        	    		break;
        	    	case 2:
        	    		listMenu2.add(extensionItem);
        	    		break;
        	    	}
                }
            }
            if(listOthers.size() > 0) {
            	adapterExtensionGroupDetailOther = new AdapterExtensionGroupDetail(this, R.layout.row_extension_group_detail, listOthers);
        		TextView buttonConversationFeedOther = (TextView) findViewById(R.id.buttonConversationFeedOther);
        		buttonConversationFeedOther.setVisibility(View.VISIBLE);
        		buttonConversationFeedOther.setText(getResources().getString(R.string.feedMenuOther));
            } else {
            	adapterExtensionGroupDetailOther = null;
            }
            if(listMenu1.size() > 0) {
            	adapterExtensionGroupDetailMenu1 = new AdapterExtensionGroupDetail(this, R.layout.row_extension_group_detail, listMenu1);
        		TextView buttonConversationFeedMenu1 = (TextView) findViewById(R.id.buttonConversationFeedMenu1);
        		buttonConversationFeedMenu1.setVisibility(View.VISIBLE);
        		buttonConversationFeedMenu1.setText(listMenu1.get(0).getLookupMenuCategory().getPname());
            } else {
            	adapterExtensionGroupDetailMenu1 = null;
            }
            if(listMenu2.size() > 0) {
            	adapterExtensionGroupDetailMenu2 = new AdapterExtensionGroupDetail(this, R.layout.row_extension_group_detail, listMenu2);
        		TextView buttonConversationFeedMenu2 = (TextView) findViewById(R.id.buttonConversationFeedMenu2);
        		buttonConversationFeedMenu2.setVisibility(View.VISIBLE);
        		buttonConversationFeedMenu2.setText(listMenu2.get(0).getLookupMenuCategory().getPname());
            } else {
            	adapterExtensionGroupDetailMenu2 = null;
            }
            
        }
	}

	private void updateGUIGroupButtonsList() {}
	
	/**
	 * Fetches fresh details for the selected group by id, in up to three attempts. An empty
	 * response, a response of another type, or a JSON syntax error followed by a silent re-login
	 * leads to another attempt, while a "Fail" response throws.
	 */
	private class DoGetLookupChatGroupRequestHandler extends BaseNetworkNeedingRequestAsyncTask<Void, LookupChatGroup> {
	    private final String TAG = DoGetLookupChatGroupRequestHandler.class.getSimpleName();

	    protected DoGetLookupChatGroupRequestHandler(AlchemyBaseActivity activity, Integer requestCode) {
	        super(activity, requestCode);
	    }

		@Override
		protected LookupChatGroup onNetworkNeedingBackgroundProcessCall(Void... params) throws Exception {
			String urlParameters = "groupId=" + lookupChatGroup.getId();
		    for(int i = 0; i < 3; i ++) {
			    URL url = new URL(alchemy.getHostAddress() + "/m2m/stdsvc/etkinlik/get-lookup-chat-group.jsp?" + TellMeStringUtils.getDynamicParamName() + "=" + System.currentTimeMillis());
			    String res = null;
			    try {
				    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				    conn.setRequestMethod("POST");
				    conn.setRequestProperty("Cookie", alchemy.getCookie());
				    new StreamUtils().prepareForUrlEncodedFormDataRequest(conn, urlParameters);
				    InputStream is =  conn.getInputStream();
				    res = new StreamUtils().convertStreamToString(is);
				    Log.d(TAG, "jsonData = " + res);
				    if(res.startsWith("Fail")) {
				        throw new RemoteSystemFailureException("Incorrect LookupChatGroup Request");
				    } else if(!res.trim().isEmpty()) {
				        GsonBuilder gsonBuilder = new GsonBuilder();
				        GsonGeneralDeserializer deserializer = new GsonGeneralDeserializer(gsonBuilder);
				        Gson gson = gsonBuilder.create();
                        JSONResponseChatGroup jsonResponse = gson.fromJson(res, JSONResponseChatGroup.class);
				        if (LookupChatGroup.class.getSimpleName().equals(jsonResponse.getType())) {
				        	Log.d(TAG, "LookupChatGroup Retrieved = " + jsonResponse.getResult());
				        	// When the feed chatee is not known locally and a session exists, the
				        	// chatee is fetched and registered. For an active session it is added
				        	// as active; otherwise it is added as inactive, and the session's
				        	// group is renamed to the chatee's nickname and stored.
				        	if(alchemy.getChatee(jsonResponse.getResult().getFeedChateeId()) == null && chatSession != null) {
	                            LightChatee lightChatee = alchemy.reachOutAndTouchChatee(jsonResponse.getResult().getFeedChateeId());
				        		if(chatSession.getActive())
			                        alchemy.addFeedChatee(lightChatee, true);
					        	else {
		                            alchemy.addFeedChatee(lightChatee, false);
	                                chatSession.getLookupChatGroup().setPname(lightChatee.getNickName());
	                                alchemy.getTellMeChatSessionData().updateChatSession(chatSession);
					        	}
				        	}
				            return jsonResponse.getResult();
				        }
				    }
			    } catch (JsonSyntaxException e) {
                    e.printStackTrace();
			        Log.d(TAG, "JSON Data: '" + res + "'");
			        alchemy.doSilentLogin();
			    }
		    }
		    return null;
		}

		@Override
		protected void onSuccess(LookupChatGroup result) {
		    // A null result keeps the current data. Otherwise the group replaces lookupChatGroup
		    // and goes to the adapter, and also to the stored session when that session is active,
		    // before the redraw. The published-messages request comes last, so it uses the new
		    // group.
		    if(result == null)
		        return;
		    lookupChatGroup = result;
		    adapterRelationConversation.setLookupChatGroup(result);
		    if(chatSession != null && chatSession.getActive()) {
		        chatSession.setLookupChatGroup(result);
	            alchemy.getTellMeChatSessionData().updateChatSession(chatSession);
		    }
	        updateDisplay(lookupChatGroup);
	        requestDoGetPublishedMessagesRequestHandler();
		}

		@Override
		protected void onException(Exception e, Void... params) {
		    alchemy.handleGeneralExceptions(activity, e);
		}

		@Override
		protected void reset() {
		    doGetLookupChatGroupRequestHandler = null;
		}
		
        /**
         * Gson target for a single LookupChatGroup response.
         */
        private class JSONResponseChatGroup extends JSONResponseAbstract<LookupChatGroup> {
            private LookupChatGroup result;
            
            public JSONResponseChatGroup() {}
            
            public LookupChatGroup getResult() {
                return result;
            }

            public void setResult(LookupChatGroup result) {
                this.result = result;
            }
        }
		
	}

    /**
     * Follows the feed, with the group id in the query string. An empty response or a JSON syntax
     * error retries up to three times, "Fail" throws, and a response of another type returns null.
     * A returned session's feed chatee is added or marked active, and the group's name is set to
     * the chatee's nickname.
     */
    private class DoFollowFeedRequestHandler extends BaseNetworkNeedingRequestAsyncTask<LookupChatGroup, ChatSession> {
        private final String TAG = DoFollowFeedRequestHandler.class.getSimpleName();
        /**
         * Progress dialog from the base activity; it is shown on progress updates and dismissed in
         * reset.
         */
        private ProgressDialog progressDialog = activity.getProgressDialog();

        protected DoFollowFeedRequestHandler(AlchemyBaseActivity activity, int timeoutPeriod) {
            super(activity, null);
            setTimeoutPeriod(timeoutPeriod);
        }

        @Override
        protected ChatSession onNetworkNeedingBackgroundProcessCall(LookupChatGroup... params) throws Exception {
            for(int i = 0; i < 3; i++) {
                String groupId = params[0].getId();
                String res = null;
                try {
                    URL url = new URL(alchemy.getHostAddress() + "/m2m/stdsvc/etkinlik/follow-feed.jsp?groupId=" + groupId);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Cookie", alchemy.getCookie());
                    InputStream is =  conn.getInputStream();
                    res = new StreamUtils().convertStreamToString(is);
                    Log.d(TAG, "follow-feed.jsonData = " + res);
                    conn.disconnect();
                    if(res.startsWith("Fail")) {
                        throw new RemoteSystemFailureException("Incorrect Chat Request");
                    } else if(!res.trim().isEmpty()) {
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        GsonGeneralDeserializer deserializer = new GsonGeneralDeserializer(gsonBuilder);
                        Gson gson = gsonBuilder.create();
                        JSONResponseChatSession jsonResponse = gson.fromJson(res, JSONResponseChatSession.class);
                        if (ChatSession.class.getSimpleName().equals(jsonResponse.getType())) {
                            Log.d(TAG, "chatSession Retrieved = " + jsonResponse.getResult());
                            LightChatee lightChatee = alchemy.reachOutAndTouchChatee(jsonResponse.getResult().getLookupChatGroup().getFeedChateeId());
                            if(alchemy.getChatee(lightChatee.getChateeId()) == null) {
                                alchemy.addFeedChatee(lightChatee, true);
                                jsonResponse.getResult().getLookupChatGroup().setPname(lightChatee.getNickName());
                            } else {
                                alchemy.updateFeedChatee(lightChatee.getChateeId(), true);
                                jsonResponse.getResult().getLookupChatGroup().setPname(lightChatee.getNickName());
                            }
                            return jsonResponse.getResult();
                        } else
                            return null;
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return null;
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    Log.d(TAG, "JSON Data: '" + res + "'");
                    alchemy.doSilentLogin();
                }
            }

            return null;
       }

        /**
         * A successful follow becomes the current session and is stored. The screen then finishes
         * with RESULT_CODE_START_CHAT_SESSION_WITH_FEED, so a follow that returns a session always
         * ends this screen.
         */
        @Override
        protected void onSuccess(ChatSession result) {
            if(result == null)
                return;
            ChatSessionExtended chatSession = alchemy.getTellMeChatSessionData().chatSessionConverter(result);
            alchemy.setChatSession(chatSession);
            FeedGroupProfileActivity.this.chatSession = chatSession;
            alchemy.getTellMeChatSessionData().updateChatSession(chatSession);
            update(chatSession.getLookupChatGroup());
            Toast toastBody = alchemy.getToastBody(FeedGroupProfileActivity.this, Toast.LENGTH_SHORT);
            toastBody.setText(getString(R.string.groupProfile_feedGroup_followed_info));
            toastBody.show();
            updateButtonGroup();

            startChatWithFeedGroup();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Sets the "please wait" message each time but shows the dialog only if it is not
            // already showing.
            progressDialog.setMessage(getString(R.string.general_please_wait));
            if(!progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected void onException(Exception e, LookupChatGroup... params) {
            alchemy.handleGeneralExceptions(activity, e);
        }

        @Override
        protected void reset() {
            doFollowFeedRequestHandler = null;
            progressDialog.dismiss();
        }

        /**
         * Gson target for the follow response's ChatSession.
         */
        private class JSONResponseChatSession extends JSONResponseAbstract<ChatSession> {
            private ChatSession result;
            
            public JSONResponseChatSession() {}
            
            public ChatSession getResult() {
                return result;
            }

            public void setResult(ChatSession result) {
                this.result = result;
            }
        }

    }
    
    /**
     * Leaves the feed with the same request and retry pattern as following; a null group throws
     * before any request is made.
     */
    private class DoLeaveChatGroupRequestHandler extends BaseNetworkNeedingRequestAsyncTask<LookupChatGroup, ChatSessionExtended> {
        private final String TAG = DoLeaveChatGroupRequestHandler.class.getSimpleName();
        private ProgressDialog progressDialog = activity.getProgressDialog();

        private DoLeaveChatGroupRequestHandler(AlchemyBaseActivity activity, Integer requestCode, int timeoutPeriod) {
            super(activity, requestCode);
            setTimeoutPeriod(timeoutPeriod);
        }

        @Override
        protected ChatSessionExtended onNetworkNeedingBackgroundProcessCall(LookupChatGroup... params) throws Exception {
            LookupChatGroup lookupChatGroup = params[0];
            if(lookupChatGroup == null)
                throw new RuntimeException("LookupChatGroup can NOT be Null!");
            String groupId = lookupChatGroup.getId();
            for (int i = 0; i < 3; i++) {
                String res = null;
                try {
                    URL url = new URL(alchemy.getHostAddress() + "/m2m/stdsvc/etkinlik/leave-feed.jsp?groupId=" + groupId);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Cookie", alchemy.getCookie());
                    InputStream is = conn.getInputStream();
                    res = new StreamUtils().convertStreamToString(is);
                    Log.d(TAG, "leave-feed.jsonData = " + res);
                    conn.disconnect();
                    if (res.startsWith("Fail")) {
                        throw new RemoteSystemFailureException("Incorrect Chat Request");
                    } else if (!res.trim().isEmpty()) {
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        GsonGeneralDeserializer deserializer = new GsonGeneralDeserializer(gsonBuilder);
                        Gson gson = gsonBuilder.create();
                        JSONResponseChatSession jsonResponse = gson.fromJson(res, JSONResponseChatSession.class);
                        if (ChatSession.class.getSimpleName().equals(jsonResponse.getType())) {
                            Log.d(TAG, "chatSession Retrieved = " + jsonResponse.getResult());
                            ChatSessionExtended chatSession = alchemy.getTellMeChatSessionData().chatSessionConverter(jsonResponse.getResult());
                            return chatSession;
                        } else
                            return null;
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return null;
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    Log.d(TAG, "JSON Data: '" + res + "'");
                    alchemy.doSilentLogin();
                }
            }

            return null;
        }
        
        @Override
        protected void onSuccess(ChatSessionExtended chatSessionResp) {
            if(chatSessionResp == null)
                return;
            // The returned id selects the locally stored session, which is marked inactive, loses
            // its relation id and time, and is stored. Its group becomes the screen's group and
            // its feed chatee is marked inactive before the screen redraws and the buttons switch
            // back to Follow.
            ChatSessionExtended chatSession = alchemy.getTellMeChatSessionData().getChatSession(chatSessionResp.getId());
            chatSession.setActive(false);
            chatSession.setRelationId(null);
            chatSession.setRelationCreateTime(null);
            alchemy.getTellMeChatSessionData().updateChatSession(chatSession);
            lookupChatGroup = chatSession.getLookupChatGroup();
            FeedGroupProfileActivity.this.chatSession = chatSession;
            alchemy.updateFeedChatee(lookupChatGroup.getFeedChateeId(), false);
			update(lookupChatGroup);
			updateButtonGroup();
			Toast toastBody = alchemy.getToastBody(FeedGroupProfileActivity.this, Toast.LENGTH_SHORT);
			toastBody.setText(getString(R.string.groupProfile_feedGroup_unfollowed_info));
			toastBody.show();
        }
        
        @Override
        protected void onProgressUpdate(String... values) {
        	progressDialog.setMessage(getString(R.string.general_please_wait));
        	if(!progressDialog.isShowing())
        		progressDialog.show();
        }

        @Override
        protected void onException(Exception e, LookupChatGroup... params) {
            alchemy.handleGeneralExceptions(activity, e);
        }

        @Override
        protected void reset() {
            doLeaveChatGroupRequestHandler = null;
            progressDialog.dismiss();
        }

        /**
         * Gson target for the leave response's ChatSession.
         */
        private class JSONResponseChatSession extends JSONResponseAbstract<ChatSession> {
            private ChatSession result;
            
            public JSONResponseChatSession() {}
            
            public ChatSession getResult() {
                return result;
            }

            public void setResult(ChatSession result) {
                this.result = result;
            }
        }

    }

}
