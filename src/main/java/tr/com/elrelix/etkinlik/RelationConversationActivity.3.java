package tr.com.elrelix.etkinlik;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.conference.StartVideoConferenceActivity;
import tr.com.elrelix.dal.chatsession.ChatSessionExtended;
import tr.com.elrelix.etkinlik.adapter.TestRelationConversationAdapter;
import tr.com.elrelix.etkinlik.helper.TypeMessage;
import tr.com.elrelix.etkinlik.helper.TypeUploadError;
import tr.com.elrelix.etkinlik.model.Chatee;
import tr.com.elrelix.etkinlik.model.RelationChateeChatGroup;
import tr.com.elrelix.etkinlik.model.RelationConversation;
import tr.com.elrelix.tools.BaseRequestAsyncTask;
import tr.com.elrelix.tools.drawer.RecAudioDialogHandler;
import tr.com.elrelix.tools.helper.RelationConversationComparator;
import tr.com.zalviro.R;

public class RelationConversationActivity extends AlchemyBaseActivity {

	// forward selected messages to another chat session
	public static final int REQUEST_CODE_FORWARD_MESSAGES = Math.abs((RelationConversationActivity.class.getSimpleName() + ".REQUEST_CODE_FORWARD_MESSAGES").hashCode());

	private Dialog recAudioDrawerDialog;
	private RecAudioDialogHandler recAudioDialogHandler;

	private List<RelationConversation> listRelationConversation;

	private TestRelationConversationAdapter adapterRelationConversation;

	private ChatSessionExtended currChatSession;

	private AsyncTask asyncTaskPageLoader;
	private FrameLayout frameLayoutWebView;

	private DoCancelUploadRequestHandler doCancelUploadRequestHandler;

	private boolean isSelectionMode;

	private ImageView imageViewDrawerToggle;
	private ImageView imageViewConversationProfileImage;
	private LinearLayout linearLayoutSelectedMessages;
	private View imageViewForwardSelectedMessages;
	private View imageViewCopySelectedMessages;
	private View textViewInfoSelectedMessages;

	private RelativeLayout scrollDown;

	private TextView textViewConversationTitle;
	private TextView textViewConversationLastEntryTime;

	private TextView textViewPrevDate;
	private TextViewPrevDateCloseAction textViewPrevDateCloseAction;

	private boolean firstTime;

	private int maxMessageCount;
	private int currentMessageCount = 0;


	/**
	 * Each delayed hide gets its own instance. The cancel flag makes an older hide that is already
	 * queued do nothing, so it cannot hide a newer date.
	 */
	private class TextViewPrevDateCloseAction implements Runnable {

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


	public void showSnackbar(String date) {

		// The first call after firstTime is set is swallowed and only clears the flag.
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

		// The date stays visible 2500 ms after the latest call, because each call restarts the
		// timer.
		this.textViewPrevDate.postDelayed(this.textViewPrevDateCloseAction, 2500);
	}


	private TextViewPrevDateCloseAction getTextViewPrevDateCloseAction() {

		return new TextViewPrevDateCloseAction();
	}


	private void audioRecorderDismiss() {

		if (this.recAudioDialogHandler != null) {
			this.recAudioDialogHandler.destroyRecorder();
		}
	}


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


	private void onResponseNotFound(final Dialog dialog) {

		// The web view container is hidden and the feed dialog dismissed before the warning is
		// shown.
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


	private void onResponseOk(final ProgressBar progressBar, final WebView webView, String url) {

		progressBar.setVisibility(View.GONE);
		webView.setVisibility(View.VISIBLE);

		webView.loadUrl(url);
	}


	private void loadPage(final String pageLink) {

		// The dialog and the AsyncTask are created on the UI thread, since AsyncTask must be
		// executed from the main thread.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadUrlHelper(pageLink);
			}
		});
	}


	private void loadUrlHelper(final String pageLink) {

		final Dialog dialogFeedPage = new Dialog(this);
		dialogFeedPage.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogFeedPage.setContentView(R.layout.feed_menu_dialog_screen);

		final ProgressBar progressBarResponse = (ProgressBar) dialogFeedPage.findViewById(R.id.progressBarResponse);

		if (!dialogFeedPage.isShowing()) {
			dialogFeedPage.show();
		}

		// Only one page check runs at a time; a new request cancels the previous one.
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

				// Only the status line is used here. The WebView fetches the same URL again when
				// the status is 200.
				try {

					httpResponse = httpClient.execute(httpGet);

				} catch (Exception e) {

					e.printStackTrace();
					// Any failure to reach the page closes the activity.
					finish();

				} finally {
					// Runs on every path, so the connection manager is shut down even after an
					// exception.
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

				// Only 200, 204 and 404 are handled. Any other code, including -1, leaves the
				// dialog as it is with the progress bar showing.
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

	public void onClickForwardSelectedConversation(View view) {

		// forward selected messages
		Intent intent = new Intent(this, ChatGroupsAndChatsShareActivity.class);
		startActivityForResult(intent, REQUEST_CODE_FORWARD_MESSAGES);
	}


	public void onClickInfoSelectedConversation(View view) {

		if (alchemy.getExistsNetworkConn()) {
			startActivity(new Intent(this, ChatMessageDetailsActivity.class));
		} else {
			alchemy.showNetworkUnavailableMessageDialog();
		}
	}


	public void onClickCopySelectedConversation(View view) {

		ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);

		// Only the first selected message is copied, and its text serves as both clip label and
		// content.
		RelationConversation relationConversation = this.alchemy.getListSelectedRelationConversation().get(0);
		String messageText = relationConversation.getMessageText();

		ClipData clip = ClipData.newPlainText(messageText, messageText);
		clipboard.setPrimaryClip(clip);

		Toast.makeText(this, "Mesaj metni kopyalanmıştır", Toast.LENGTH_SHORT).show();

		alchemy.clearListSelectedRelationConversation();
		isSelectionMode = false;
		updateDisplayMessageSelectionMode();
	}


	public void onClickDeleteSelectedConversation(View view) {

		// The selection is sorted before deleting because each pass reads the adapter item at
		// position - 1, and the adapter has already lost the messages removed in earlier passes.
		Collections.sort(this.alchemy.getListSelectedRelationConversation(), new RelationConversationComparator());

		this.alchemy.getListMessageProcessorQueue();

		for (RelationConversation relationConversation : this.alchemy.getListSelectedRelationConversation()) {

			int position = adapterRelationConversation.getPosition(relationConversation);

			// Both counters drop by one for every deleted message.
			currentMessageCount--;
			maxMessageCount--;

			removeMessageFromProccesorIfNeeded(relationConversation);

			// With more than one message left, the session summary is rebuilt only when the
			// deleted message is the session's last entry, matched by id or by create time equal
			// to the sort key. The item at position - 1 becomes the new last entry, so this relies
			// on that message having a predecessor in the adapter.
			if (1 < this.listRelationConversation.size()) {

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

			// The row is deleted from storage before it leaves the adapter. Its position was read
			// earlier in this pass.
			this.alchemy.getTellMeRelationConversationData().deleteRelationConversation(relationConversation.getAutoIncrementId());

			this.adapterRelationConversation.remove(relationConversation);
		}

		this.alchemy.clearListSelectedRelationConversation();
		isSelectionMode = false;
		updateDisplayMessageSelectionMode();
	}

	/**
	 * Only messages still in the processor queue are touched. While an FTP client exists, the
	 * transfer is aborted through one DoCancelUploadRequestHandler at a time and the message stays
	 * queued here. Without a client, the message is marked cancelled with progress 0, its file
	 * entry is dropped and it leaves the queue.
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


	public void onClickMessage(RelationConversation imConversation) {

		if (isSelectionMode) {
			onMessageSelected(imConversation);
		} else {

			String fileMimeType = imConversation.getFileMimeType();

			if (fileMimeType != null && (imConversation.getTombstone() == null || !imConversation.getTombstone()) && (imConversation.getIsDeleted() == null || !imConversation.getIsDeleted())) {

				// Group, video-conference and call messages use these mime prefixes and are not
				// attachments.
				if (!fileMimeType.startsWith("application/vnd.alchemy.group-") && !fileMimeType.startsWith("application/vnd.alchemy.videoconf-") && !fileMimeType.startsWith("application/vnd.alchemy.call-")) {

					// Order matters. A cancelled upload without a server id is resent. An upload
					// still without an id that is pending (progress null or 0..99) or failed is
					// cancelled. Only messages with a server id open as attachments.
					if (imConversation.getId() == null && imConversation.getIsCanceled() != null && imConversation.getIsCanceled()) {
						this.resendAttachmentMessage(imConversation);
					} else if (imConversation.getId() == null && (imConversation.getProgress() == null || (imConversation.getProgress() >= 0 && imConversation.getProgress() < 100) || imConversation.getTypeUploadError() != TypeUploadError.None.getTypeIndexValue())) {
						this.cancelUploadProgress(imConversation);
					} else if (imConversation.getId() != null) {
						this.attachmentHandler(imConversation);
					}

				} else if (fileMimeType.startsWith("application/vnd.alchemy.videoconf-")) {

					String VIDEO_CONF_FREQ_CHANNEL = imConversation.getMessage().getDefinition();

					// Without a channel in the definition, nothing is started.
					if (VIDEO_CONF_FREQ_CHANNEL != null && !VIDEO_CONF_FREQ_CHANNEL.isEmpty()) {

						this.alchemy.setConferenceActivationCode(VIDEO_CONF_FREQ_CHANNEL);

						final List<RelationChateeChatGroup> listRelationChateeChatGroup = new ArrayList<RelationChateeChatGroup>();

						// The message text holds comma-separated chatee ids, and unknown ids are
						// skipped. For "a,b,c" where only a and c are known, the conference gets 2
						// participants.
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

		// The keyboard is closed on every click, whatever the branch.
		closeKeyboard();
	}


	private void updateDisplayMessageSelectionMode() {

		boolean showActions = false;

		for (RelationConversation imConversation : this.alchemy.getListSelectedRelationConversation()) {

			// Only messages with a file can hide Forward. That happens when the file is not
			// downloaded, has no server id while progress is null or 0..99, or has an upload
			// error.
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
			// Copy shows only for zero or one selected message, because copying reads just the
			// first selection.
			if (1 < alchemy.getListSelectedRelationConversation().size()) {
				this.getImageViewCopySelectedMessages().setVisibility(View.GONE);
			} else {
				this.getImageViewCopySelectedMessages().setVisibility(View.VISIBLE);
			}
			// Info is offered only for exactly one message whose chatee id is the current user's.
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
	 * Looked up once and cached; later calls reuse the view.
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
	 * A long click always enters selection mode and then toggles the message like a normal click
	 * in that mode.
	 */
	public void onLongClickMessage(RelationConversation imConversation) {

		if (!isSelectionMode) {
			isSelectionMode = true;
		}

		onMessageSelected(imConversation);
	}


	/**
	 * Toggles membership in the shared selection. Removing the last selected message leaves
	 * selection mode.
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
	 * Visible rows come from the ListView's children. For example, with first visible 10 and 5
	 * children, position 12 is child 2. Off-screen positions are built by the adapter without a
	 * recycled view and are not attached to the list.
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


	@Override
	protected void onStop() {

		// Recording is cancelled before super.onStop().
		cancelRecordProcess();

		super.onStop();

		// Unread messages are refreshed only when the adapter reports a negative unread position.
		if (this.adapterRelationConversation != null && this.adapterRelationConversation.getUnreadPosition() < 0) {
			this.refreshUnreadMessages();
		}
	}


	private void cancelRecordProcess() {

		// The recorder is destroyed only while the drawer dialog is showing. A non-null dialog
		// here goes with a non-null handler.
		if (this.recAudioDrawerDialog != null && this.recAudioDrawerDialog.isShowing()) {

			this.recAudioDrawerDialog.cancel();
			this.recAudioDialogHandler.destroyRecorder();
		}
	}

	/**
	 * The messages passed in are not read. The call aborts whatever data transfer the FTP client
	 * has running.
	 */
	public class DoCancelUploadRequestHandler extends BaseRequestAsyncTask<RelationConversation, Void> {

		protected DoCancelUploadRequestHandler(AlchemyBaseActivity callerActivity, Integer requestCode) {
			super(callerActivity, requestCode);
		}


		@Override
		protected Void onBackgroundProcessCall(RelationConversation... params) throws Exception {

			RelationConversationActivity.this.alchemy.getFtpClient().abortCurrentDataTransfer(true);

			return null;
		}


		@Override
		protected void reset() {
			// Clearing the field lets the next delete start a new cancel request. Until then,
			// further cancel requests are skipped.
			RelationConversationActivity.this.doCancelUploadRequestHandler = null;
		}


		@Override
		protected void onException(Exception exception, RelationConversation... params) {

		}


		@Override
		protected void onSuccess(Void result) {

		}

	}

}
