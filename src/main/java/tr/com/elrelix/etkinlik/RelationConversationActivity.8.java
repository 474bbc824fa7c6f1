package tr.com.elrelix.etkinlik;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.AppCompatButton;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.conference.StartVideoConferenceActivity;
import tr.com.elrelix.dal.chatsession.ChatSessionExtended;
import tr.com.elrelix.dal.relationconversation.HelperCursorToRelationConversationConverter;
import tr.com.elrelix.etkinlik.adapter.AdapterExtensionGroupDetail;
import tr.com.elrelix.etkinlik.gif.GifViewerActivity;
import tr.com.elrelix.etkinlik.helper.HelperWebPageLink;
import tr.com.elrelix.etkinlik.helper.TypeUploadError;
import tr.com.elrelix.etkinlik.helper.handler.DoGetListExtensionGroupDetailRequestHandler;
import tr.com.elrelix.etkinlik.model.ExtensionGroupDetail;
import tr.com.elrelix.etkinlik.model.LookupChatGroup;
import tr.com.elrelix.etkinlik.model.RelationChateeChatGroup;
import tr.com.elrelix.etkinlik.model.RelationConversation;
import tr.com.elrelix.tools.BaseRequestAsyncTask;
import tr.com.elrelix.tools.TellMeStringUtils;
import tr.com.elrelix.tools.drawer.AudioPlayerHandler;
import tr.com.elrelix.tools.json.JSONResponseAbstract;
import tr.com.zalviro.R;

@SuppressWarnings("unchecked")
public class RelationConversationActivity extends
		AlchemyBaseActivity {

	private ChatSessionExtended currChatSession;
	private LookupChatGroup currLookupChatGroup;
	private Dialog audioPlayerDialog;
	private int maxMessageCount;
	private TextView textViewConversationLastEntryTime; 
	private DoGetListExtensionGroupDetailInnerRequestHandler doGetListExtensionGroupDetailRequestHandler;
	private DoGetListRelationChateeChatGroupRequestHandler doGetListRelationChateeChatGroupRequestHandler;
	private boolean existsMenuItems;
	private DoCancelUploadRequestHandler doCancelUploadRequestHandler;
	private AdapterExtensionGroupDetail adapterExtensionGroupDetailOther;
	private AdapterExtensionGroupDetail adapterExtensionGroupDetailMenu1;
	private AdapterExtensionGroupDetail adapterExtensionGroupDetailMenu2;
	private DoSendNotifyRequestHandler doSendNotifyRequestHandler;
	TellMeStringUtils tellMeStringUtils;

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
	 * Builds the audio player dialog under the title bar and wires it to the handler. If the
	 * attach view is absent, no dialog is made and null is returned.
	 */
	public ImageView prepareDrawerPlayer(AudioPlayerHandler audioPlayerHandler) {
		setDrawerMenuHandler(audioPlayerHandler);

		ImageView imageButtonAudioPlayer = (ImageView) findViewById(R.id.imageViewConversationAttach);
		View viewDrawerTitleBar = findViewById(R.id.viewDrawerTitleBar);

		if (imageButtonAudioPlayer != null) {
			audioPlayerDialog = new Dialog(this, R.style.PlayerFadeAnim);
			audioPlayerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			Window dialogWindow = audioPlayerDialog.getWindow();
			// A fully transparent background, so only the player layout shows.
			dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(0,
					0, 0, 0)));

			// This removes the dim
			dialogWindow
					.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

			audioPlayerDialog.setContentView(R.layout.player_audio_dialog);

			int[] location = new int[2];
			viewDrawerTitleBar.getLocationOnScreen(location);

			int titleBarHeight = viewDrawerTitleBar.getLayoutParams().height;

			dialogWindow.setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			WindowManager.LayoutParams wlmp = dialogWindow.getAttributes();
			wlmp.gravity = Gravity.CENTER;
			wlmp.x = 0; // x position
			// With CENTER gravity the y value offsets from the centre, pushing the dialog down by
			// the title bar's screen top plus its layout height.
			wlmp.y = location[1] + titleBarHeight; // y position

			audioPlayerDialog.setCancelable(true);
			audioPlayerDialog.setCanceledOnTouchOutside(true);

			audioPlayerHandler.setupHandlers(audioPlayerDialog);
		}

		return imageButtonAudioPlayer;
	}

	/**
	 * Items are queued first and the broadcast then tells the processor to handle the queue.
	 */
	private void sendNotifiedStatusAsMessage(
			List<RelationConversation> notifyStatusList) {

		alchemy.addMessagesToQueue(notifyStatusList);
		alchemy.sendMessageProcessorBroadcast();

	}

	/**
	 * Posts to the UI thread so it can be called from background work.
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
	 * Clears the unread state of this session and reports read status for incoming messages. The
	 * badge drops by the size of the whole pending list, before any filtering. For example, 5
	 * pending items, 2 of them sent by this user, lower the badge by 5, but only 3 statuses are
	 * sent.
	 */
	private void doSendNotifiedStatusRequestHandler(
			List<RelationConversation> pendingRelationConversationList) {

		int newMessageCount = pendingRelationConversationList.size();

		if (newMessageCount != 0) {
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
			// Skips null entries, entries without an id, and entries that already have a notified
			// flag or time, so each message is reported at most once.
			if (pendingRelationConversation == null
					|| pendingRelationConversation.getId() == null
					|| pendingRelationConversation.getNotifiedTime() != null
					|| pendingRelationConversation.getNotified() != null) {
				continue;
			}

			// Messages sent by the current chatee are never reported back. getMessage() and its
			// sender id must be non-null here.
			if (pendingRelationConversation.getMessage().getSenderChateeId()
					.equals(alchemy.getChatee().getId())) {
				continue;
			}

			// The flag is stored before the status is sent. A later pass then sees getNotified()
			// as non-null and skips the entry, even if sending fails.
			pendingRelationConversation.setNotified(true);
			alchemy.getTellMeRelationConversationData()
					.updateRelationConversation(pendingRelationConversation);
			notifyStatusList.add(pendingRelationConversation);
		}

		// An empty list sends nothing, neither a request nor a queued message.
		if (notifyStatusList.isEmpty()) {
			return;
		}

		requestDoSendNotifyStatus(notifyStatusList);
	}

	/**
	 * Only one request may run at a time, and the field stays set until reset() runs. While a
	 * request is running, every list goes through the queue, whatever its size.
	 */
	private void requestDoSendNotifyStatus(
			List<RelationConversation> notifyStatusList) {

		// several statuses go through a request, a single one through the message queue
		if (doSendNotifyRequestHandler == null && 1 < notifyStatusList.size()) {
			doSendNotifyRequestHandler = new DoSendNotifyRequestHandler(this);
			doSendNotifyRequestHandler.execute(notifyStatusList);
		} else {
			sendNotifiedStatusAsMessage(notifyStatusList);
		}

	}

	
	/**
	 * Sorts extension entries into "other", menu 1 and menu 2. The no-menu layout is hidden even
	 * when the list is null or empty. existsMenuItems is true only for a non-empty list.
	 */
	private void arrangeMenu(List<ExtensionGroupDetail> extensionGroupDetailList) {
		existsMenuItems = false;
		View linearLayoutConversationFeedNoMenu = findViewById(R.id.linearLayoutConversationFeedNoMenu);
		
		linearLayoutConversationFeedNoMenu.setVisibility(View.GONE);

		if (extensionGroupDetailList == null || extensionGroupDetailList.size() <= 0) {
			return;
		}
		
		this.existsMenuItems = true;
		List<ExtensionGroupDetail> otherList = new ArrayList<>();
		List<ExtensionGroupDetail> menu1List = new ArrayList<>();
		List<ExtensionGroupDetail> menu2List = new ArrayList<>();
		
		for (ExtensionGroupDetail extensionGroupDetail : extensionGroupDetailList) {
			// A non-null category id requires a non-null category. Entries with no category id or
			// no order index fall into "other". Order indexes other than 1 and 2 are dropped.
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
		
		// Buttons are only ever made visible here. An empty group clears its adapter but leaves
		// its button as it was.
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
			// The button title is taken from the category of the first entry in the group.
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
	 * Opens or downloads the attachment of one conversation item. Group types and a null MIME type
	 * do nothing, but storage is still determined for the type first.
	 */
	private void attachmentHandler(RelationConversation relationConversation) {
		String fileMimeType = relationConversation.getFileMimeType();
		String fileRelativePath = relationConversation.getMessage().getFilePath();
		alchemy.determineStorageForMimeType(fileMimeType);
		String extension = "." + MimeTypeMap.getFileExtensionFromUrl(fileRelativePath);

		Intent targetIntent = new Intent(Intent.ACTION_VIEW);
		if (fileMimeType == null || fileMimeType.startsWith("application/vnd.alchemy.group-")) {
			return;
		}

		String extraMessage = relationConversation.getMessage().getDefinition();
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
			targetIntent.setData(Uri.parse(tellMeStringUtils.clearCharacters(extraMessage)));
		} else {
			String fileUriText = relationConversation.getFileUri();
			// An item that is not downloaded is never opened. A tap starts the download if none is
			// running, or stops the running one. Starting needs storage permission and a network
			// connection.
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

			// GIFs are handed over by path without the existence check below.
			if (fileMimeType.equals("image/gif")) {
				targetIntent = new Intent(this, GifViewerActivity.class);
				targetIntent.putExtra(GifViewerActivity.KEY_GIF_VIEW, fileUriText);
			} else {
				Uri fileToUse = Uri.parse(fileUriText);

				if (!new File(fileUriText).exists()) {
					// Toast duration 1 is Toast.LENGTH_LONG.
					showToastMessage(getResources().getString(R.string.conversation_downloadFile_fileNotFound), 1);
					return;
				}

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
	 * With an FTP client present, the abort runs in the background, and a second cancel is ignored
	 * while one is pending. Without a client, the item's upload state is reset locally and it is
	 * removed from the file map and the processor queue.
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

	public class DoCancelUploadRequestHandler extends
			BaseRequestAsyncTask<RelationConversation, Void> {

		protected DoCancelUploadRequestHandler(AlchemyBaseActivity activity,
				Integer eventType) {
			super(activity, eventType);
		}

		@Override
		protected Void onBackgroundProcessCall(RelationConversation... params)
				throws Exception {
			RelationConversationActivity.this.alchemy.getFtpClient().abortCurrentDataTransfer(true);
			return null;
		}

		@Override
		protected void onException(Exception e, RelationConversation... params) {

		}

		@Override
		protected void onSuccess(Void result) {

		}

		@Override
		protected void reset() {
			// Clearing the field lets the next cancel start a new task.
			doCancelUploadRequestHandler = null;

		}
	}
	
	/**
	 * Synchronized so concurrent loads do not interleave. maxMessageCount is refreshed even when
	 * the cursor is null.
	 */
	private synchronized List<RelationConversation> getListRelationConversationFromDatabase(
			String chatSessionId, int offset) {
		List<RelationConversation> relationConversationList = new ArrayList<RelationConversation>();
		Cursor cursor = alchemy.getTellMeRelationConversationData()
				.getCursorForOtherMessages(chatSessionId, offset);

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

	private class DoGetListExtensionGroupDetailInnerRequestHandler extends DoGetListExtensionGroupDetailRequestHandler {

		public DoGetListExtensionGroupDetailInnerRequestHandler(
				AlchemyBaseActivity activity) {
			super(activity, null);
		}

		@Override
		public List<ExtensionGroupDetail> onBackgroundProcessCall(
				String... params) throws Exception {
			try {
				// Waits 700 ms before the request. An interrupt only ends the wait early.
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

	private class XButton extends AppCompatButton {
		public XButton(Context context) {
			// The button bar style gives the borderless look of dialog action buttons.
			super(context, null, android.R.attr.buttonBarButtonStyle);
			setTextColor(ContextCompat.getColor(context, R.color.primaryBlue));
		}

	}

	public class DoGetListRelationChateeChatGroupRequestHandler extends
			BaseRequestAsyncTask<Void, List<RelationChateeChatGroup>> {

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
			// Waits 3 s before fetching. If the app's current chat session is no longer this one,
			// it returns null and onSuccess does nothing.
			Thread.sleep(3000);
			
			if (!RelationConversationActivity.this.currChatSession.getId()
					.equals(alchemy.getChatSessionId())) {
				return null;
			}

			if (alchemy.getExistsNetworkConn()) {
				return alchemy
						.requestListRelationChateeChatGroup(currChatSession);
			} else {
				// Offline, member names come from local data. An empty result is turned into null
				// so the UI is left unchanged.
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
			if (result != null) {
				// Reloads the session so the stored member names are used.
				currChatSession = alchemy.getTellMeChatSessionData()
						.getChatSession(currChatSession.getId());
				String groupMemberNames = currChatSession.getGroupMemberNames();
				// Keeps the current subtitle when the names are null, empty or the literal text
				// "null".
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

				// An inactive session turns messaging off before the display refreshes.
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
		// Zero width with weight 1 makes the two buttons share the row equally.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		buttonYes.setLayoutParams(layoutParams);
		linearLayoutDialogButtonsContainer.addView(buttonYes);
		buttonYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(RelationConversationActivity.this, SelectChateeForGroupConferenceActivity.class);
				// The session must have a lookup chat group.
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

}
