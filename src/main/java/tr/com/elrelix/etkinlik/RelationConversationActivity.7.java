package tr.com.elrelix.etkinlik;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.dal.chatsession.ChatSessionExtended;
import tr.com.elrelix.etkinlik.disk.UploaderActivity;
import tr.com.elrelix.etkinlik.helper.TypeNotificationStatus;
import tr.com.elrelix.etkinlik.model.Chatee;
import tr.com.elrelix.etkinlik.model.LookupChatGroup;
import tr.com.elrelix.etkinlik.model.Message;
import tr.com.elrelix.etkinlik.model.RelationConversation;
import tr.com.elrelix.tools.TellMeStringUtils;
import tr.com.elrelix.tools.drawer.AttachmentDrawerMenuHandler;
import tr.com.elrelix.tools.drawer.AudioPlayerHandler;
import tr.com.elrelix.tools.drawer.OverlayChateeRelationConversationDrawerMenuHandler;
import tr.com.elrelix.tools.drawer.OverlayRelationConversationDrawerMenuHandler;
import tr.com.elrelix.tools.drawer.RecAudioDialogHandler;
import tr.com.elrelix.tools.menu.AttachmentMenuPopup;
import tr.com.zalviro.R;

public class RelationConversationActivity extends AlchemyBaseActivity {

	/**
	 * Each code is the absolute hash of this class's simple name plus the constant's name, so it
	 * stays the same across runs but changes if the class is renamed. Distinct names almost always
	 * give distinct codes. Math.abs keeps the value non-negative except when the hash is
	 * Integer.MIN_VALUE.
	 */
	public final static int REQUEST_CODE_FORWARD_MESSAGES = Math.abs((RelationConversationActivity.class
			.getSimpleName() + ".REQUEST_CODE_FORWARD_MESSAGES").hashCode());
	public final static int RESULT_CODE_FORWARD_CHAT_SESSION = Math
			.abs((RelationConversationActivity.class.getSimpleName()
					+ ".RESULT_CODE_FORWARD_CHAT_SESSION").hashCode());

	public static int REQUEST_CODE_RECORD_AUDIO = Math.abs((RelationConversationActivity.class
			.getSimpleName() + ".REQUEST_CODE_RECORD_AUDIO").hashCode());
	public static int REQUEST_CODE_VIEW_PROFILE = Math.abs((RelationConversationActivity.class
			.getSimpleName() + ".REQUEST_CODE_VIEW_PROFILE").hashCode());
	public static int REQUEST_CODE_LOCATION = 65432;
	public static int REQUEST_CODE_ADD_CONTACT = Math.abs((RelationConversationActivity.class
			.getSimpleName() + ".REQUEST_CODE_ADD_CONTACT").hashCode());

	private ImageButton imageButtonConversationSendText;
	private LinearLayout linearLayoutConversationSendMessage;
	private RelativeLayout scrollDown;
	private TextView textViewConversationLastEntryTime;
	private ChatSessionExtended currChatSession;
	private LookupChatGroup currLookupChatGroup;
	private boolean isSelectionMode;
	private RelationConversation relationConversation;
	private AudioPlayerHandler audioPlayerHandler;
	private Dialog overlayDrawerDialog;
	private Dialog overlayChateeDrawerDialog;
	private Dialog recAudioDrawerDialog;
	private Dialog audioPlayerDialog;
	private AttachmentMenuPopup attachmentMenuPopup;
	private Dialog attachmentDrawerDialog;

	TellMeStringUtils tellMeStringUtils;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Every result first reloads the session from the store, and all branches below work on
		// that fresh copy. This requires currChatSession to be set before any child activity
		// returns.
		currChatSession = alchemy.getTellMeChatSessionData().getChatSession(
				currChatSession.getId());
		updateDisplay(currChatSession);
		closeKeyboard();

		closeContextMenu();

		closeContextMenu();
		StringBuilder groupChateeIdList = new StringBuilder("");
		if (resultCode == RESULT_OK
				&& requestCode == SelectChateeForGroupConferenceActivity.REQUEST_CODE_SELECT_MULTIPLE_CHATEE_TO_CONFERENCE) {
			// Each id gets a leading comma, which sendCreateNewConferenceMessage strips. For
			// example, ["7","9"] builds ",7,9" and sends "7,9".
			for (String chateeId : data.getStringArrayListExtra("listChateeId")) {
				groupChateeIdList.append(",").append(chateeId);
			}
			sendCreateNewConferenceMessage(groupChateeIdList);
		} else if (requestCode == UploaderActivity.REQUEST_CODE_CHOOSE_FILE
				|| requestCode == REQUEST_CODE_RECORD_AUDIO
				|| requestCode == ChatGroupsAndChatsActivity.REQUEST_CODE_SHARE_FILE
				|| requestCode == UploaderActivity.REQUEST_CODE_CAPTURE_PHOTO
				|| requestCode == UploaderActivity.REQUEST_CODE_CAPTURE_VIDEO) {

			List<UploaderActivity.Asset> listFiles = alchemy.getListFiles();

			if (resultCode == RESULT_OK) {
				RelationConversation msg = null;
				for (UploaderActivity.Asset asset : listFiles) {
					msg = alchemy.convertToMessage(asset, currChatSession,
							currLookupChatGroup);
					// The time fields are filled only when the converter left createTime empty.
					// Timestamp.toString() has the form "yyyy-mm-dd hh:mm:ss.f", so characters 11
					// to 15 are "hh:mm".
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
					// Only the last sent message is kept. Afterwards the session summary is
					// updated once, from the last converted asset. An empty asset list sends
					// nothing and leaves the session unchanged.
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
			// A cancelled forward leaves selection mode and drops both lists. The early return
			// skips the shared tail of this method.
			if (resultCode == RESULT_CANCELED) {
				alchemy.clearListSelectedRelationConversation();
				isSelectionMode = false;
				updateDisplayMessageSelectionMode();
				alchemy.setListReceiverChatSessions(null);
				return;
			}
			// Forwarding is done here only for two or more receivers. The size check already
			// implies the list is not empty.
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
			// With exactly one receiver, this screen hands RESULT_CODE_FORWARD_CHAT_SESSION to its
			// caller and closes, keeping the receiver list for the caller. Otherwise the list is
			// reset to null.
			if (alchemy.getListReceiverChatSessions().size() == 1) {
				setResult(RESULT_CODE_FORWARD_CHAT_SESSION);
				finish();
			} else {
				alchemy.setListReceiverChatSessions(null);
			}
		} else if (requestCode == UploaderActivity.REQUEST_CODE_CHOOSE_VCF) {
			// This branch works like the file branch but never fills in missing times. The crawler
			// is cancelled once, and only if something was sent.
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
				// With no address, the map link gets the fixed label "(Konum)".
				if (formatted_address == null) {
					message.setMessageText(null);
					message.setDefinition("https://www.google.com/maps?q=loc:"
							+ coord + "(Konum)");
				} else {
					message.setMessageText(formatted_address);
					// Spaces become '+' for the URL. A result below 1 covers both "no newline"
					// (-1) and a newline at index 0, and in both cases the whole address is used.
					// For example, "Main St\nCity" gives the label "Main+St".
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
				// This builds a Google static map preview URL at zoom 15, 320x220 pixels, with a
				// marker at lat,lng.
				message.setFilePath("https://maps.googleapis.com/maps/api/staticmap?markers=icon:http://assets.example/data/pin-8-24.ico|"
						+ lat
						+ ","
						+ lng
						+ "&zoom=15&size=320x220&scale="
						+ 1
						+ "&language=tr&key=YOUR_MAPS_API_KEY");
				message.setFileMimeType("application/vnd.alchemy.link.map");
				// Timestamp separators are replaced so the name has only dashes. For example,
				// "yyyy-mm-dd hh:mm:ss.f" becomes "map-yyyy-mm-dd-hh-mm-ss-f".
				String format = "map-" + timestamp.toString().replace('/', '-')
						.replace(' ', '-').replace('.', '-').replace(':', '-');
				message.setFileName(format);

				message.setSenderChatee(alchemy.getChatee());
				message.setMessageNo(alchemy.getMessageNo());

				// The message follows the group's active flag. A chat without a group always
				// counts as active.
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
			// When the profile screen asks to start a chat session, that result is passed up and
			// this conversation closes.
			if (resultCode == GroupProfileActivity.RESULT_CODE_START_CHAT_SESSION) {
				setResult(GroupProfileActivity.RESULT_CODE_START_CHAT_SESSION);
				finish();
			} else if (resultCode == RESULT_OK) {
				currChatSession = alchemy.getTellMeChatSessionData()
						.getChatSession(currChatSession.getId());
				String groupMemberNames = currChatSession.getGroupMemberNames();

				// The previous subtitle is kept when member names are null, empty or the literal
				// string "null".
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
			alchemy.getContactsController()
					.updateModifiedOrDeletedTellMeContactRecords();
		}

		// Unread messages are refreshed after any successful result, once the branch-specific work
		// is done.
		if (resultCode == RESULT_OK) {
			refreshUnreadMessages();
		}
	}

	private void sendCreateNewConferenceMessage(StringBuilder groupChateeIdList) {
		// This drops the leading comma, so the builder must hold at least one id.
		String message = groupChateeIdList.toString().substring(1);

		relationConversation = new RelationConversation();
		relationConversation.setMessageText(message);
		relationConversation.setChatSession(currChatSession);
		Message msg = relationConversation.getMessage();

		// A message number is assigned only if the new message has none yet.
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
	 * Each selected message is loaded again from the store by its auto-increment id and chat
	 * session, then turned into a new outgoing message for the receiver.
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
			// The original id is recorded only for messages sent by someone else and not already
			// forwarded. This way a chain of forwards keeps pointing at the first message.
			if (!alchemy.getChateeId().equals(
					destinationRelationConversation.getMessage()
							.getSenderChateeId())
					&& destinationRelationConversation.getMessage()
							.getOriginalMessageId() == null) {
				destinationRelationConversation.getMessage()
						.setOriginalMessageId(
								destinationRelationConversation.getMessageId());
			}
			// The id, message id, delivery time and notified state are cleared, so the copy
			// carries none of the source's identity or delivery state.
			destinationRelationConversation.setId(null);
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
			Calendar calendar = Calendar.getInstance();
			// Each forwarded copy gets its own current time, formatted the same way as new
			// messages.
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
	 * This copies the summary of the given message into the session row that the chat list shows,
	 * then saves it.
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

		// This stores the enum ordinal, so reordering the message type enum changes the meaning of
		// saved values.
		receiverChatSession.setMessageTypeIndex(alchemy.getMessageType(
				receiverChatSession.getLastEntryFileMimeType()).ordinal());
		receiverChatSession.setLastEntryMessageId(relationConversation
				.getAutoIncrementId());

		alchemy.getTellMeChatSessionData().updateChatSession(
				receiverChatSession);
	}

	/**
	 * Returns null when the query yields no cursor. Otherwise it reads the DATA column of the
	 * first row.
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
	 * Ignored while messages are being selected. An active group opens the feed profile and also
	 * selects the group's chat session if one exists. An inactive group opens the group profile,
	 * and a one-to-one chat opens the other participant's profile.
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

	public void onDrawerMenuAttachment(View view) {

		// The attachment popup toggles. When the keyboard is open it is shown above the keyboard
		// and the list is scrolled down.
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

	public void onClickAttachWithRecordAudioHelp(View view) {

		Snackbar snackbar = Snackbar.make(view, "Kayıt için basılı tutun..",
				Snackbar.LENGTH_SHORT).setAction("Action", null);

		View snackbarAnchorView = snackbar.getView();
		snackbarAnchorView.setBackgroundResource(R.color.color_chat_red);

		snackbar.show();
	}

	public void onClickAttachWithRecordAudio(View view) {
		if (recAudioDrawerDialog.isShowing()) {
			recAudioDrawerDialog.cancel();
		} else {
			recAudioDrawerDialog.show();
		}
	}

	private void onShowAudoiPlayer(Uri uri, String mimeType) {
		audioPlayerHandler.setUri(uri);
		audioPlayerHandler.setMimeType(mimeType);
		audioPlayerDialog.show();
	}

	/**
	 * A new handler is built on every call. Group chats and one-to-one chats each use their own
	 * dialog.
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
	 * The dialog is created only when the attach icon exists in the layout. Otherwise
	 * attachmentDrawerDialog is left as it was and null is returned.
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
			// A fully transparent background with dimming turned off keeps the conversation
			// visible behind the drawer.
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
			// The top offset is the title bar's top on screen plus its layout height. For example,
			// a bar at 72 with height 144 gives 216.
			wlp.y = location[1] + titleBarHeight;
			attachmentDrawerDialog.setCancelable(true);
			attachmentDrawerDialog.setCanceledOnTouchOutside(true);

			attachmentDrawerMenuHandler.setupHandlers(attachmentDrawerDialog);

		}
		return imageViewConversationAttach;
	}

	/**
	 * The dialog is created only when the send button exists. It covers the whole screen and is
	 * anchored at the bottom.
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
			// Back, an outside touch and the dismiss icon all run audioRecorderDismiss, so every
			// way of closing goes through the same teardown.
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
