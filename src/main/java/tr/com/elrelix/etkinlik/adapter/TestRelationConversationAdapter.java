/*
 * Binds chat message rows to a list view. Each row's layout depends on who sent it, whether it is
 * a control or deleted message, and its attachment and transfer state. notifyDataSetChanged
 * recomputes two pieces of state from the item list before each refresh: the positions that start
 * a new date, and the first unread row from someone else. getView reads both when it binds a row.
 * The host screen can show the date of the top visible row through showTopMostVisibleDateValue,
 * hide it with hideDateValue, and fix or freeze the unread marker through its setters.
 */
package tr.com.elrelix.etkinlik.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.etkinlik.RelationConversationActivity;
import tr.com.elrelix.etkinlik.helper.TypeNotificationStatus;
import tr.com.elrelix.etkinlik.helper.TypeUploadError;
import tr.com.elrelix.etkinlik.model.Chatee;
import tr.com.elrelix.etkinlik.model.RelationConversation;
import tr.com.elrelix.tools.TellMeStringUtils;
import tr.com.elrelix.tools.image.ImageLoaderForPreview;
import tr.com.zalviro.R;

/**
 * Message rows: the owner's messages on the right, the others on the left (with the sender name in
 * groups). The first row of each day shows the date header and the first unread row a red line.
 * Clicks go to RelationConversationActivity; in any other screen the rows are only shown.
 */
public class TestRelationConversationAdapter extends ArrayAdapter<RelationConversation> {

	private final AlchemyApplication alchemy;
	private final LayoutInflater inflater;
	/**
	 * Null when no owner chatee is passed; isOwn is then false for every row, so all messages are
	 * laid out as others'.
	 */
	private final String ownerChateeId;
	private final boolean isBiDirectional;
	private final TellMeStringUtils tellMeStringUtils = new TellMeStringUtils();
	private final ImageLoaderForPreview imageLoaderForPreview;
	// positions of the rows that carry a date header
	private final List<Integer> listSections = new ArrayList<Integer>();
	/**
	 * Index of the first unread message from someone else, or -1 when there is none. It is
	 * recomputed only while unreadState is true, so setting unreadState to false freezes it and
	 * also hides the red line.
	 */
	private int unreadPosition = -1;
	private boolean unreadState = true;
	/**
	 * Last position passed to showTopMostVisibleDateValue, so repeated calls for the same top row
	 * do not show the date again; -1 means none, and hideDateValue resets it to that.
	 */
	private int lastFirstVisibleItem = -1;

	public TestRelationConversationAdapter(Context context, List<RelationConversation> relationConversations, Chatee ownerChatee, boolean isBiDirectional) {
		super(context, 0, relationConversations);
		this.alchemy = (AlchemyApplication) context.getApplicationContext();
		this.inflater = LayoutInflater.from(context);
		this.ownerChateeId = ownerChatee != null ? ownerChatee.getId() : null;
		this.isBiDirectional = isBiDirectional;
		this.imageLoaderForPreview = new ImageLoaderForPreview(context);
		// Sections and the unread position must exist before the first getView, because the list
		// may bind rows before any notifyDataSetChanged.
		arrangeSectionsAndUnreadPosition();
	}

	@Override
	public void notifyDataSetChanged() {
		// Recomputed before super, so the rows that super's notification rebinds read the new
		// sections and unread position.
		arrangeSectionsAndUnreadPosition();
		super.notifyDataSetChanged();
	}

	/**
	 * A row starts a section when it is row 0, or when its date is non-null and differs from the
	 * previous row's. prevDate also takes null dates, so dates A, null, A give sections at 0 and
	 * 2; a null-dated row never starts a section except at 0.
	 */
	private void arrangeSectionsAndUnreadPosition() {
		listSections.clear();
		String prevDate = null;
		for (int i = 0; i < getCount(); i++) {
			String date = getMessageDate(getItem(i));
			if (i == 0 || (date != null && !date.equals(prevDate))) {
				listSections.add(i);
			}
			prevDate = date;
		}
		// When unreadState is false the old unreadPosition stays as it was, including any value
		// set through setUnreadPosition.
		if (unreadState) {
			unreadPosition = -1;
			for (int i = 0; i < getCount(); i++) {
				RelationConversation rc = getItem(i);
				// the same rule as RelationConversationActivity.getFirstUnreadMessagePosition
				if (rc.getNotifiedTime() == null && rc.getNotified() == null && !isOwn(rc)) {
					unreadPosition = i;
					break;
				}
			}
		}
	}

	private boolean isOwn(RelationConversation rc) {
		// Own only when an owner id exists and equals the sender id; a null sender id is never
		// own.
		return ownerChateeId != null && ownerChateeId.equals(rc.getMessage().getSenderChateeId());
	}

	/**
	 * Rows whose loader did not fill in the date and time get them from the create time, the same
	 * way the loaders do.
	 */
	private String getMessageDate(RelationConversation rc) {
		// The date is written onto the row object itself, so the first call fixes it for all later
		// calls. A row with neither a date nor a create time keeps a null date.
		if (rc.getMessageDate() == null && rc.getCreateTime() != null) {
			rc.setMessageDate(tellMeStringUtils.convertToDateFormat(Calendar.getInstance(), rc.getCreateTime()));
			// Characters 11 to 15 of the create time's string form become the time shown in the
			// row.
			rc.setMessageTime(rc.getCreateTime().toString().substring(11, 16));
		}
		return rc.getMessageDate();
	}

	/**
	 * Returns the live list, not a copy, so callers see it change on the next
	 * notifyDataSetChanged.
	 */
	public Collection<Integer> getListSections() {
		return listSections;
	}

	public void showTopMostVisibleDateValue(int firstVisibleItem) {
		// Out-of-range positions, including -1, are ignored, and so is a repeat of the last shown
		// position.
		if (firstVisibleItem == lastFirstVisibleItem || firstVisibleItem < 0 || firstVisibleItem >= getCount()) {
			return;
		}
		lastFirstVisibleItem = firstVisibleItem;
		String date = getMessageDate(getItem(firstVisibleItem));
		// The date appears only through the activity's snackbar; in any other context the call
		// just records the position.
		if (date != null && getContext() instanceof RelationConversationActivity) {
			((RelationConversationActivity) getContext()).showSnackbar(date);
		}
	}

	public void hideDateValue() {
		lastFirstVisibleItem = -1;
		// Clearing lastFirstVisibleItem first means the next showTopMostVisibleDateValue call
		// shows a date even for the same position.
		if (getContext() instanceof Activity) {
			View textViewPrevDate = ((Activity) getContext()).findViewById(R.id.textViewConversationPrevDate);
			if (textViewPrevDate != null) {
				textViewPrevDate.setVisibility(View.GONE);
			}
		}
	}

	public int getUnreadPosition() {
		return unreadPosition;
	}

	public void setUnreadPosition(int unreadPosition) {
		this.unreadPosition = unreadPosition;
	}

	public boolean isUnreadState() {
		return unreadState;
	}

	public void setUnreadState(boolean unreadState) {
		this.unreadState = unreadState;
	}

	public int getPositionWithId(Integer autoIncrementId) {
		for (int i = 0; i < getCount(); i++) {
			// A null id never matches, so it returns -1 just like an id that is not in the list.
			if (autoIncrementId != null && autoIncrementId.equals(getItem(i).getAutoIncrementId())) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView may still hold another row's state, so every view below has its visibility,
		// text, colour and listeners set again on each bind.
		View view = convertView != null ? convertView : inflater.inflate(R.layout.row_relation_conversation, parent, false);
		final RelationConversation rc = getItem(position);
		final boolean isOwn = isOwn(rc);
		String mimeType = rc.getFileMimeType();
		// Control messages (these group, chatee, videoconf and call mime prefixes) are centred and
		// never get the own bubble, sender name or status icon. They show cached text instead of
		// the message text.
		boolean isControlMessage = mimeType != null && (mimeType.startsWith("application/vnd.alchemy.group-") || mimeType.startsWith("application/vnd.alchemy.chatee-")
				|| mimeType.startsWith("application/vnd.alchemy.videoconf-") || mimeType.startsWith("application/vnd.alchemy.call-"));
		// Either flag marks the row deleted; a deleted row hides any attachment and shows fixed
		// italic text.
		boolean isDeleted = Boolean.TRUE.equals(rc.getIsDeleted()) || Boolean.TRUE.equals(rc.getTombstone());

		TextView textViewDate = (TextView) view.findViewById(R.id.textViewRowConversationDate);
		String date = getMessageDate(rc);
		textViewDate.setText(date);
		// The header appears only on section rows that have a date, so row 0 with a null date
		// shows none.
		textViewDate.setVisibility(date != null && listSections.contains(position) ? View.VISIBLE : View.GONE);
		// Example: with unreadState true and unreadPosition 4, only row 4 shows the red line; -1
		// shows it on no row.
		view.findViewById(R.id.viewRowConversationUnread).setVisibility(unreadState && position == unreadPosition ? View.VISIBLE : View.GONE);

		// selected messages are highlighted
		if (alchemy.getListSelectedRelationConversation().contains(rc)) {
			view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.color_chat_gray_semi_transparent));
		} else {
			view.setBackgroundColor(Color.TRANSPARENT);
		}

		// Control messages are centred, own messages go to the end side, and others' to the start
		// side.
		LinearLayout bubble = (LinearLayout) view.findViewById(R.id.linearLayoutRowConversationBubble);
		((LinearLayout.LayoutParams) bubble.getLayoutParams()).gravity = isControlMessage ? Gravity.CENTER_HORIZONTAL : (isOwn ? Gravity.END : Gravity.START);
		if (isOwn && !isControlMessage) {
			bubble.setBackgroundResource(R.drawable.message_box_shadow_right_bubble);
		} else {
			bubble.setBackgroundColor(Color.WHITE);
		}

		// sender name on the others' messages in a group
		TextView textViewSender = (TextView) view.findViewById(R.id.textViewRowConversationSender);
		// Cleared first so a recycled view does not keep a previous sender's click listener.
		textViewSender.setOnClickListener(null);
		// Names are shown only when the conversation is not bidirectional.
		if (!isBiDirectional && !isOwn && !isControlMessage) {
			final String senderChateeId = rc.getMessage().getSenderChateeId();
			Chatee sender = alchemy.getChatee(senderChateeId);
			// The name falls back from the cached chatee's display name to the message's sender
			// nickname, then to the raw sender id.
			String name = sender != null ? sender.getDisplayName() : null;
			if (name == null && rc.getMessage().getSenderChatee() != null) {
				name = rc.getMessage().getSenderChatee().getNickName();
			}
			if (name == null) {
				name = senderChateeId;
			}
			// A "~" prefix marks a sender who is unknown here or whose contact id is null or 0.
			if (sender == null || sender.getContactId() == null || sender.getContactId() == 0) {
				name = "~" + name;
			}
			textViewSender.setText(name);
			// the same sender always gets the same colour, as in RelationConversationAdapter
			textViewSender.setTextColor(Color.parseColor(("#ff" + String.format("%06X", String.valueOf(senderChateeId).hashCode())).substring(0, 9)));
			textViewSender.setVisibility(View.VISIBLE);
			// The name is clickable only for a known sender inside RelationConversationActivity.
			if (sender != null && getContext() instanceof RelationConversationActivity) {
				textViewSender.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((RelationConversationActivity) getContext()).onClickChateeName(v, senderChateeId);
					}
				});
			}
		} else {
			textViewSender.setVisibility(View.GONE);
		}

		bindAttachment(view, rc, isControlMessage || isDeleted);

		TextView textViewMessageText = (TextView) view.findViewById(R.id.textViewRowConversationMessageText);
		String text;
		if (isDeleted) {
			text = "Bu mesaj silindi";
		} else if (isControlMessage) {
			// Control rows show the application's cached text for that row rather than the raw
			// message text.
			text = alchemy.getCacheMessageText(rc);
		} else {
			text = rc.getMessageText();
		}
		textViewMessageText.setText(text);
		textViewMessageText.setTypeface(null, isDeleted || isControlMessage ? Typeface.ITALIC : Typeface.NORMAL);
		// Null or empty text hides the view, so an attachment-only row shows just its preview.
		textViewMessageText.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);

		((TextView) view.findViewById(R.id.textViewRowConversationTime)).setText(rc.getMessageTime());
		ImageView imageViewStatus = (ImageView) view.findViewById(R.id.imageViewRowConversationStatus);
		// Sent maps to one check, Delivered and Notified to the double check, and any other
		// status, null included, to the pending icon. Only Notified is tinted red.
		if (isOwn && !isControlMessage) {
			TypeNotificationStatus status = rc.getTypeNotificationStatus();
			if (status == TypeNotificationStatus.Sent) {
				imageViewStatus.setImageResource(R.drawable.check_single);
			} else if (status == TypeNotificationStatus.Delivered || status == TypeNotificationStatus.Notified) {
				imageViewStatus.setImageResource(R.drawable.check);
			} else {
				imageViewStatus.setImageResource(R.drawable.coming_soon);
			}
			imageViewStatus.setColorFilter(ContextCompat.getColor(getContext(), status == TypeNotificationStatus.Notified ? R.color.color_chat_red : R.color.color_chat_gray));
			imageViewStatus.setVisibility(View.VISIBLE);
		} else {
			imageViewStatus.setVisibility(View.GONE);
		}

		if (getContext() instanceof RelationConversationActivity) {
			final RelationConversationActivity activity = (RelationConversationActivity) getContext();
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.onClickMessage(rc);
				}
			});
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					activity.onLongClickMessage(rc);
					// Returning true consumes the long press, so no ordinary click follows it.
					return true;
				}
			});
		}
		return view;
	}

	/**
	 * Attachment preview and transfer state, with the same rules as
	 * RelationConversationActivity.updateMessageRow.
	 */
	private void bindAttachment(View view, RelationConversation rc, boolean noAttachment) {
		ImageView imageViewThumb = (ImageView) view.findViewById(R.id.list_item_upload_thumb);
		ImageView imageViewVideoPlay = (ImageView) view.findViewById(R.id.list_item_image_view_video_play);
		ImageView imageViewDownloadImage = (ImageView) view.findViewById(R.id.list_item_image_view_download_image);
		ImageView imageViewCancelUpload = (ImageView) view.findViewById(R.id.list_item_image_view_cancel_upload);
		ProgressBar progressBarUpload = (ProgressBar) view.findViewById(R.id.progressBarUpload);
		ProgressBar progressBarDownloadState = (ProgressBar) view.findViewById(R.id.progressBarConversationDownloadState);
		View linearLayoutRedownload = view.findViewById(R.id.list_item_redownload);
		TextView textViewFileName = (TextView) view.findViewById(R.id.textViewRowConversationFileName);
		// Every control starts hidden, so a recycled row shows only what is chosen below.
		imageViewThumb.setVisibility(View.GONE);
		imageViewVideoPlay.setVisibility(View.GONE);
		imageViewDownloadImage.setVisibility(View.GONE);
		imageViewCancelUpload.setVisibility(View.GONE);
		progressBarUpload.setVisibility(View.GONE);
		progressBarDownloadState.setVisibility(View.GONE);
		linearLayoutRedownload.setVisibility(View.GONE);
		textViewFileName.setVisibility(View.GONE);

		String mimeType = rc.getFileMimeType();
		// No preview for control or deleted rows, for rows without a mime type or file path, or
		// for web links.
		if (noAttachment || mimeType == null || rc.getFilePath() == null || mimeType.equals("application/vnd.alchemy.link.web")) {
			return;
		}

		if (mimeType.startsWith("image/") || mimeType.startsWith("video/") || mimeType.equals("application/vnd.alchemy.link.map")) {
			// Placeholder while loading: the video icon for video, the image icon for images, and
			// the location icon for map links.
			int placeholder = mimeType.startsWith("video/") ? R.drawable.attach_video : (mimeType.startsWith("image/") ? R.drawable.attach_image : R.drawable.attach_location);
			imageViewThumb.setVisibility(View.VISIBLE);
			imageLoaderForPreview.DisplayImage(rc.getFilePath(), imageViewThumb, placeholder);
		} else {
			String fileName = rc.getFileName();
			// Example: file "a.m4a" with duration "0:12" shows "a.m4a (0:12)"; an empty duration
			// adds nothing.
			if (rc.getDuration() != null && !rc.getDuration().isEmpty()) {
				fileName = fileName + " (" + rc.getDuration() + ")";
			}
			textViewFileName.setText(fileName);
			textViewFileName.setVisibility(View.VISIBLE);
		}

		boolean isDownloaded = Boolean.TRUE.equals(rc.getIsDownloaded());
		boolean isCanceled = Boolean.TRUE.equals(rc.getIsCanceled());
		Integer progress = rc.getProgress();
		// Any upload error other than None counts as failed.
		boolean isUploadFailed = rc.getTypeUploadError().intValue() != TypeUploadError.None.getTypeIndexValue();
		// 0 and 100 are not in progress, so a server row at 100 that is not downloaded falls
		// through to the download icon.
		boolean inProgress = progress != null && progress > 0 && progress < 100;

		// A row with no id has not reached the server, so only upload states apply. With no error,
		// cancel or progress it shows nothing extra.
		if (rc.getId() == null) {
			// own message not on the server yet: upload state
			if (isCanceled || isUploadFailed) {
				linearLayoutRedownload.setVisibility(View.VISIBLE);
			} else if (inProgress) {
				progressBarUpload.setVisibility(View.VISIBLE);
				progressBarUpload.setIndeterminate(false);
				progressBarUpload.setProgress(progress);
				imageViewCancelUpload.setVisibility(View.VISIBLE);
			}
		} else if (isDownloaded) {
			if (mimeType.startsWith("video/")) {
				imageViewVideoPlay.setVisibility(View.VISIBLE);
			}
		} else if (isCanceled) {
			linearLayoutRedownload.setVisibility(View.VISIBLE);
		} else if (progress != null && progress == RelationConversation.PROGRESS_INDETERMINITE) {
			progressBarDownloadState.setVisibility(View.VISIBLE);
			progressBarDownloadState.setIndeterminate(true);
			imageViewCancelUpload.setVisibility(View.VISIBLE);
		} else if (inProgress) {
			progressBarUpload.setVisibility(View.VISIBLE);
			progressBarUpload.setIndeterminate(false);
			progressBarUpload.setProgress(progress);
			imageViewCancelUpload.setVisibility(View.VISIBLE);
		} else {
			// Not downloaded and no transfer under way, so the download button is offered.
			imageViewDownloadImage.setVisibility(View.VISIBLE);
		}
	}
}
