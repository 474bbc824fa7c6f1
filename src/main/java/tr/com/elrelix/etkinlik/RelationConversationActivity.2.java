package tr.com.elrelix.etkinlik;
import android.Manifest;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.dal.chatsession.ChatSessionExtended;
import tr.com.elrelix.etkinlik.adapter.TestRelationConversationAdapter;
import tr.com.elrelix.etkinlik.helper.IncompleteMessageStatus;
import tr.com.elrelix.etkinlik.model.Chatee;
import tr.com.elrelix.etkinlik.model.LookupChatGroup;
import tr.com.elrelix.etkinlik.model.RelationConversation;
import tr.com.elrelix.tools.TellMeStringUtils;
import tr.com.elrelix.tools.drawer.AttachmentDrawerMenuHandler;
import tr.com.elrelix.tools.drawer.AudioPlayerHandler;
import tr.com.elrelix.tools.drawer.RecAudioDialogHandler;
import tr.com.elrelix.tools.helper.NewRecordsAwareHashSet;
import tr.com.elrelix.tools.image.ImageLoader;
import tr.com.elrelix.tools.image.ImageLoaderChatee;
import tr.com.elrelix.tools.menu.AttachmentMenuPopup;
import tr.com.zalviro.R;

public class RelationConversationActivity extends AlchemyBaseActivity {

	/**
	 * Derived from the hash of a fixed string, so the code stays the same across runs and is
	 * unlikely to match other screens' request codes.
	 */
	public static final int REQUEST_CODE_FORWARD_MESSAGES_EXIST = Math.abs((RelationConversationActivity.class.getSimpleName() + ".REQUEST_CODE_FORWARD_MESSAGES_EXIST").hashCode());

	private ListView listViewConversation;
	private TextView textViewConversationTitle, textViewConversationLastEntryTime;
	private ImageView imageViewDrawerToggle;
	private ImageView imageViewConversationProfileImage;
	private ImageView imageViewConversationFeedMenu;

	private RelationConversation relationConversation;
	private ChatSessionExtended currChatSession;
	private LookupChatGroup currLookupChatGroup;
	private Chatee otherChatee;

	private ImageLoader imageLoader;
	private ImageLoaderChatee imageLoaderChatee;

	private NewRecordsAwareHashSet<RelationConversation> hashSetNewRecords;
	private List<RelationConversation> listRelationConversation;
	private DoFollowFeedRequestHandler doFollowFeedRequestHandler;
	private DoGetListRelationChateeChatGroupRequestHandler doGetListRelationChateeChatGroupRequestHandler;

	private int listViewItemSortNumber;
	private int lastVisiblePosition; // previous lastVisiblePosition

	EditText editTextConversationText;
	private ImageButton imageButtonConversationSendText;
	private LinearLayout linearLayoutSelectedMessages, linearLayoutConversationSendMessage
			,linearLayoutConversationFeedMenu , linearLayoutConversationNonActiveSession;

    private CoordinatorLayout coordinatorLayout;

	private boolean isFeedGroup;

	private AttachmentMenuPopup attachmentMenuPopup;
	private ImageView attachmentMenuButton;
	private ImageView takePhotoMenuButton;
	TellMeStringUtils tellMeStringUtils;

	private ImageView imageButtonConversationRecordAudio;
	private RelativeLayout scrollDown;
	private int newMessage;
	private TextView textViewPrevDate;
	private TestRelationConversationAdapter adapterRelationConversation;
	private int currentMessageCount, maxMessageCount;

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

		currChatSession = alchemy.getChatSession();
		if (currChatSession == null) {
			finish();
			return;
		}
		String sortKey = currChatSession.getSortKey().toString();
		// Only the first 16 characters of the sort key are shown. A key whose string form is
		// shorter than 16 characters makes substring throw here.
		sortKey = sortKey.substring(0, 16);
		textViewConversationLastEntryTime.setText(sortKey);
		isFeedGroup = false;
		currLookupChatGroup = currChatSession.getLookupChatGroup();

		if (currLookupChatGroup != null) {
			// An active lookup group is treated as a feed; only non-feed groups fetch their member
			// list.
			isFeedGroup = currLookupChatGroup.getActive();
			if (!isFeedGroup) {
				if (alchemy.getListUpdatedChatGroups().contains(currChatSession.getId())) {
					String groupMemeberNames = currChatSession.getGroupMemberNames();
					// A null, empty or literal "null" member list keeps the text already shown.
					groupMemeberNames = (groupMemeberNames == null || groupMemeberNames.isEmpty() || groupMemeberNames.equals("null")) ? textViewConversationLastEntryTime.getText().toString() : groupMemeberNames;
					textViewConversationLastEntryTime.setText(groupMemeberNames);
				}
				requestGetListRelationChateeChatGroup();
			}
		} else {
			// A one-to-one session cannot be shown without the other chatee, so the screen closes.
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

		if (currLookupChatGroup != null) {
			if (currChatSession.getImageUrl() != null && !currChatSession.getImageUrl().trim().isEmpty()) {
				String imageUrl = currChatSession.getImageUrl();
				// Relative image paths are resolved against the file host root.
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
				lastVisiblePosition = listViewConversation.getLastVisiblePosition();
				// Total rows in the list, counting both messages and the adapter's date section
				// rows.
				int totalNumberOfItems = listRelationConversation.size() + adapterRelationConversation.getListSections().size();

				if ((listViewConversation.getLastVisiblePosition() == totalNumberOfItems - newMessage)
						|| (listViewConversation.getLastVisiblePosition() == totalNumberOfItems - newMessage - 1)
						&& newMessage > 0 ) {
					adapterRelationConversation.notifyDataSetChanged();
				}
				// The scroll-down button shows only when two or more rows lie below the last
				// visible one; otherwise the button and the new-message badge are hidden and the
				// new-message count is reset.
				if (listViewItemSortNumber >= 3) {
					scrollDown.setVisibility(View.VISIBLE);
				} else {
					scrollDown.setVisibility(View.GONE);
					((TextView) findViewById(R.id.imageViewNumberOfNewMessages)).setVisibility(View.GONE);
					newMessage = 0;
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Counts the rows from the last visible one to the end of the list. With 50 rows
				// and the last visible at 49 this is 1; with the last visible at 47 it is 3.
				listViewItemSortNumber = totalItemCount - listViewConversation.getLastVisiblePosition();
				if(prevFirstVisibleItem == -1)
					prevFirstVisibleItem = totalItemCount;
				if (adapterRelationConversation != null) {
					adapterRelationConversation.showTopMostVisibleDateValue(firstVisibleItem);
					// Near the top: load older messages while more are stored
					if (listViewConversation.getFirstVisiblePosition() <= 7
							&& currentMessageCount < maxMessageCount
							&& maxMessageCount > 30) {
						// The row count and the first child's pixel bottom are captured before
						// inserting, so the scroll position can be restored afterwards. An empty
						// list has no child, and 0 is used instead.
						int lastCount = adapterRelationConversation.getCount();
						int top = (view.getChildAt(0) != null) ? view.getChildAt(0).getBottom() : 0;
						addMessagesToListView(lastCount, firstVisibleItem, top);
					}
				}
				prevFirstVisibleItem = firstVisibleItem;
			}
		});



		listRelationConversation = new ArrayList<>();
		// currentMessageCount is still 0 here, so this loads the first batch.
		listRelationConversation.addAll(getListRelationConversationFromDatabase(currChatSession.getId(), currentMessageCount));

		adapterRelationConversation = new TestRelationConversationAdapter(this,
				listRelationConversation, alchemy.getChatee(), (currLookupChatGroup == null) ? true : false);
		listViewConversation.setAdapter(adapterRelationConversation);
		// Set only after the first load, so the next page continues where this one ended.
		currentMessageCount = listRelationConversation.size();
		// Older pages are loaded only while currentMessageCount is below this maximum, and only
		// when the maximum exceeds 30.
		maxMessageCount = alchemy.getTellMeRelationConversationData().getMaxMessageCount(currChatSession.getId());

		// Opens at the first unread message if there is one; otherwise at the end of the list.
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

		if (!isFeedGroup) {
			if (!currChatSession.getActive()) {
				showNonActiveSessionMessage();
			}
		}
		imageButtonConversationSendText = (ImageButton) findViewById(R.id.imageButtonConversationSendText);

		attachmentMenuPopup = new AttachmentMenuPopup(findViewById(R.id.rootViewConversation), this);
		attachmentMenuPopup.setSizeForSoftKeyboard();
		attachmentMenuPopup.setOnSoftKeyboardOpenCloseListener(new AttachmentMenuPopup.OnSoftKeyboardOpenCloseListener() {
			@Override
			public void onKeyboardOpen(int keyBoardHeight) {
				// Keeps the newest message in view when the keyboard opens, but only if it was
				// already the last visible row.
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
		attachmentMenuPopup.setOnMenuItemClickListener(new AttachmentMenuPopup.OnMenuItemClickListener() {

			@Override
			public void onMenuItemClick(View clickedView, int position) {

				closeKeyboard();
				attachmentMenuPopup.dismiss();
				// Positions 0 to 5 map to attachment actions; any other position does nothing.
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
					// Slides the camera button out by its own width while there is text, and back
					// to 0 when the field is empty.
					takePhotoMenuButton.animate().translationX(takePhotoMenuButton.getWidth())
							.setDuration(700);
					Matcher webUrlMatcher = TellMeStringUtils.patternWebUrl
							.matcher(txt);
					Matcher mailMatcher = TellMeStringUtils.patternMail
							.matcher(txt);
					// A link hint is offered only when the text holds a web URL and no mail
					// address anywhere.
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
				// Records the position at the moment of the tap, so the keyboard-open handler can
				// tell whether the bottom was in view.
				lastVisiblePosition = listViewConversation.getLastVisiblePosition();
			}
		});

		IncompleteMessageStatus incompleteMessageStatus = alchemy.getIncompleteMessageStatus(currChatSession);
		if (incompleteMessageStatus != null) {
			relationConversation = incompleteMessageStatus.getRelationConversation();
			// Restores the unsent draft together with its selection.
			editTextConversationText.setText(relationConversation.getMessageText());
			editTextConversationText.setSelection(incompleteMessageStatus.getCursorStartPos(),
					incompleteMessageStatus.getCursorEndPos());
		} else {
			// With no draft, the keyboard is closed after 100 ms and kept hidden on entry.
			editTextConversationText.postDelayed(new Runnable() {
				public void run() {
					closeKeyboard();
				}
			}, 100);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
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
				editTextConversationText.setText(alchemy.getSharedText());
				// Shared text is cleared once it has been placed in the field, so it is not
				// inserted again.
				alchemy.setSharedText(null);
			}
			if (alchemy.getListReceiverChatSessions() != null && !alchemy.isSharingMode()) {
				// Outside sharing mode the receiver list is dropped once this screen has opened.
				alchemy.setListReceiverChatSessions(null);
			}
		}
		imageButtonConversationRecordAudio.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					String[] permissionKeys = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
					// Recording needs both storage and microphone permission. Returning false
					// leaves the long press unconsumed when permission is missing.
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

		// The selection is cleared after forwarding, so the same messages are not forwarded again.
		if (getRequestCode() == REQUEST_CODE_FORWARD_MESSAGES_EXIST) {
			sendForwardMessages(currChatSession);
			alchemy.clearListSelectedRelationConversation();
		}
	}

	private String getChatSessionDisplayName() {
		String displayName = currChatSession.getDisplayName();

		if (otherChatee != null) {
			if (otherChatee.getContactId() == null) {
				// Chatees without a contact id get a "~" prefix, added only once.
				if (!displayName.startsWith("~")) {
					displayName = "~" + displayName;
				}
			}
		}
		return displayName;
	}

	/**
	 * Loads the next batch of older messages, starting after the currentMessageCount already
	 * loaded. Rows are inserted at indexes 0..n-1 so the batch keeps its own order ahead of the
	 * existing rows.
	 */
	private synchronized void addMessagesToListView(int lastCount, int firstVisibleItem, int top) {

		List<RelationConversation> listUpdatedRC = getListRelationConversationFromDatabase(currChatSession.getId(), currentMessageCount);

		for (int i = 0; i < listUpdatedRC.size(); i++) {
			adapterRelationConversation.insert(listUpdatedRC.get(i), i);
		}
		currentMessageCount = listRelationConversation.size();
		int count = adapterRelationConversation.getCount() - lastCount;
		// Inserting count rows above shifts every old position down by count. The offset top is
		// the old first child's bottom, which is where the second visible row began, so position
		// firstVisibleItem + 1 + count is placed there and the view does not jump. With
		// firstVisibleItem 2 and 20 new rows, position 23 is pinned at that offset.
		listViewConversation.setSelectionFromTop(firstVisibleItem + count + 1, top);
	}


	private void requestGetListRelationChateeChatGroup() {
		// The request is started at most once per activity; later calls do nothing.
		if (doGetListRelationChateeChatGroupRequestHandler == null) {
			doGetListRelationChateeChatGroupRequestHandler = new DoGetListRelationChateeChatGroupRequestHandler(this, null);
			doGetListRelationChateeChatGroupRequestHandler.execute();
		}
	}

	public void updateGroupMemberNames() {
		// Runs on the UI thread because it reloads the session and updates a view.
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

	private void requestDoFollowFeedRequestHandler() {
		// Started at most once per activity, like the member list request.
		if (doFollowFeedRequestHandler == null) {
			doFollowFeedRequestHandler = new DoFollowFeedRequestHandler(
					this, 60);
			doFollowFeedRequestHandler.execute(currLookupChatGroup);
		}
	}

}
