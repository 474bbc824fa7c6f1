package tr.com.elrelix.etkinlik.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.File;
import java.sql.Timestamp;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.dal.chatsession.ChatSessionExtended;
import tr.com.elrelix.dal.chatsession.TellMeChatSessionData;
import tr.com.elrelix.etkinlik.ChatGroupsAndChatsActivity;
import tr.com.elrelix.etkinlik.ChateeProfileActivity;
import tr.com.elrelix.etkinlik.FeedGroupProfileActivity;
import tr.com.elrelix.etkinlik.GroupProfileActivity;
import tr.com.elrelix.etkinlik.RelationConversationActivity;
import tr.com.elrelix.etkinlik.ShowImageActivity;
import tr.com.elrelix.etkinlik.helper.HelperCursorToChatSessionConverter;
import tr.com.elrelix.etkinlik.helper.TypeNotificationStatus;
import tr.com.elrelix.etkinlik.model.ChatSession;
import tr.com.elrelix.etkinlik.model.Chatee;
import tr.com.elrelix.etkinlik.model.LookupChatGroup;
import tr.com.elrelix.tools.TellMeDateUtils;
import tr.com.elrelix.tools.TellMeStringUtils;
import tr.com.elrelix.tools.image.FileCache;
import tr.com.elrelix.tools.image.ImageLoader;
import tr.com.elrelix.tools.image.ImageLoaderChatee;
import tr.com.zalviro.R;

public class ChateeChatSessionCursorAdapter extends SimpleCursorAdapter {
	private final AlchemyBaseActivity activity;
	private final AlchemyApplication alchemy;
	
	private final TellMeChatSessionData tellMeChatSessionData;

	private final LayoutInflater layoutInflater;
	private final int rowLayout;
	
	private final int colorChateeUnknownContact;
	
	private final boolean shareMode;

	private ImageLoader imageLoader;
	private ImageLoaderChatee imageLoaderChatee;

	private TellMeDateUtils tellMeDateUtils;
	private TellMeStringUtils tellMeStringUtils = new TellMeStringUtils();

	private static final String STORAGE_CHAT_SESSION = "chat-session";

	private final HelperCursorToChatSessionConverter helperCursorToChatSessionConverter;

	public final SimpleCursorAdapter.ViewBinder VIEW_BINDER = new ViewBinder() {

		@Override
		public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) {
			ChatSession chatSession = null;

			switch (aView.getId()) {
			case R.id.textViewRowChatGroupTitle:
				TextView textViewChatGroupTitle = (TextView) aView;

				LookupChatGroup lookupChatGroup = chatSession.getLookupChatGroup();
				String displayName = (lookupChatGroup != null) ? lookupChatGroup.getPname() : null;
				if (displayName == null) {
					String chateeId = alchemy.getChatee().getId();
					Chatee chateeAgent = chatSession.getChateeAgent(), chateeClient = chatSession.getChateeClient();
					if (chateeId.equals(chateeAgent.getId())) {
						chateeClient.getNickName();
					} else if (chateeId.equals(chateeClient.getId())) {
						chateeAgent.getNickName();
					} else {
						throw new RuntimeException("No groups either chatee assigned for this chat session! This may occur if any test related data exists!");
					}
				}

				// Change text color based on active status.
				if (!chatSession.getActive()) {
					textViewChatGroupTitle.setTextColor(Color.GRAY);
				} else {
					textViewChatGroupTitle.setTextColor(Color.BLACK);
				}

				return true;

			case R.id.textViewRowChatGroupNotification:
				TextView textViewChatGroupNotification = (TextView) aView;

				return true;

			case R.id.imageViewRowChatGroupImage:
				ImageView imageViewChatGroupImage = (ImageView) aView;
				String imageUrl = aCursor.getString(aColumnIndex);

				if (imageUrl != null && !imageUrl.trim().isEmpty()) {
					// Handle regular url or fully qualified url!
					if (!tellMeStringUtils.isRegularUrl(imageUrl)) {
						imageUrl = alchemy.getFileHostRoot() + imageUrl;
					}
					imageLoader.DisplayImage(imageUrl, imageViewChatGroupImage, R.drawable.alchemy_logo);
				} else {
					imageViewChatGroupImage.setImageResource(R.drawable.alchemy_logo);
				}
				return true;

			case R.id.textViewRowChatGroupTime:
				TextView textViewChatGroupTime = (TextView) aView;
				long sortKeyMilliseconds = aCursor.getLong(aColumnIndex);
				textViewChatGroupTime.setText(tellMeDateUtils.getRelativeTimeSpanString(sortKeyMilliseconds));
				return true;

			case R.id.textViewRowChatGroupStatus:
				TextView textViewRowChatGroupStatus = (TextView) aView;
				int status = aCursor.getInt(aColumnIndex);
				textViewRowChatGroupStatus.setText(Integer.toString(status));
				if (status > 0) {
					textViewRowChatGroupStatus.setVisibility(View.VISIBLE);
				} else {
					textViewRowChatGroupStatus.setVisibility(View.GONE);
				}
				return true;
			default:
				return false;
			}
		}

	};

	public ChateeChatSessionCursorAdapter(AlchemyBaseActivity activityBase,
			int chatSessionRowLayout, TellMeChatSessionData tellMeChatSessionData, String[] from,
			int[] to, boolean shareMode, int flags) {
		super(activityBase, chatSessionRowLayout, tellMeChatSessionData.getChatSessionCursor(), from, to, flags);
		rowLayout = chatSessionRowLayout;
		activity = activityBase;
		alchemy = (AlchemyApplication) activity.getApplication();
		this.tellMeChatSessionData = tellMeChatSessionData;
		this.shareMode = shareMode;

		tellMeDateUtils = new TellMeDateUtils(activity);
		helperCursorToChatSessionConverter = new HelperCursorToChatSessionConverter(alchemy);
		colorChateeUnknownContact = ContextCompat.getColor(activity,R.color.color_chatee_unknown_contact);

		this.setFilterQueryProvider(new FilterQueryProvider() {
					@Override
					public Cursor runQuery(CharSequence aSearch) {
						return getFilteredDataCursor(aSearch);
					}
				});
		imageLoader = new ImageLoader(activity, STORAGE_CHAT_SESSION);
		imageLoaderChatee = new ImageLoaderChatee(activity);
		// Views recycling
		layoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Chatee chatee = alchemy.getChatee();
		
		String chateeId = chatee.getId();

		View view = getWorkingView(convertView);
		final ViewHolder viewHolder = getViewHolder(view);
		
		Cursor theCursor = (Cursor) getItem(position);
		final ChatSessionExtended chatSession = helperCursorToChatSessionConverter.convertToChatSession(theCursor);
		
		view.setTag(ChatSessionExtended.TAG, chatSession);

		LookupChatGroup lookupChatGroup = chatSession.getLookupChatGroup();

		String privateMessageTitle = chatSession.getContactId();
		
		String otherChateeId = chatSession.getOtherChateeId(); 

		String displayName;
		
		// No group is associated with this conversation.
		if (lookupChatGroup == null) {
			Chatee otherChatee = alchemy.getChatee(otherChateeId);

			if(otherChatee != null)
			{
				otherChatee.getDisplayName();
			}
			
		} else {
			displayName = lookupChatGroup.getPname();
		}

		displayName = chatSession.getDisplayName();
		
		// Change text color based on active status.
		if (!chatSession.getActive()) {
			viewHolder.textViewRowChatGroupTitle.setTextColor(Color.GRAY);
			if (displayName.length() > 0)
			{
				viewHolder.textViewRowChatGroupTitle.setText(displayName);
			}
			else
			{
				viewHolder.textViewRowChatGroupTitle.setText("");
			}
		} else {
			if (lookupChatGroup == null
					&& (privateMessageTitle == null 
					|| privateMessageTitle.equals("0") 
					|| privateMessageTitle.equals("null"))) {
				
				viewHolder.textViewRowChatGroupTitle.setTextColor(colorChateeUnknownContact);
				displayName = (displayName.startsWith("~")) ? displayName : "~" + displayName;
			} else {
				viewHolder.textViewRowChatGroupTitle.setTextColor(Color.BLACK);				
			}
			viewHolder.textViewRowChatGroupTitle.setText(displayName);
		}

		Timestamp sortKey = chatSession.getSortKey();

		viewHolder.textViewRowChatGroupTime.setText(tellMeDateUtils
				.getRelativeTimeSpanString(sortKey.getTime()));
		

		int newMessageCount = chatSession.getNewMessageCount();
		if(newMessageCount != 0)
		{
			viewHolder.textViewRowChatGroupStatus.setVisibility(View.VISIBLE);
			viewHolder.textViewRowChatGroupStatus.setText(String.valueOf(newMessageCount));
			int color = ContextCompat.getColor(getContext(), R.color.color_chat_red);
			viewHolder.textViewRowChatGroupTime.setTextColor(color);			
		}
		else
		{
			viewHolder.textViewRowChatGroupStatus.setVisibility(View.GONE);
			int color = ContextCompat.getColor(getContext(), R.color.color_chat_dark_gray);
			viewHolder.textViewRowChatGroupTime.setTextColor(color);
		}
		
		String senderChateeDisplayName = chatSession.getLastEntryChateeDisplayName();
		boolean isSentFromMe = (chatSession.getLastEntryChateeId() != null) && chatSession.getLastEntryChateeId().equals(alchemy.getChateeId());		

		String typeLabel = "";
		typeLabel = AlchemyApplication.aMessageType[chatSession
				.getMessageTypeIndex()];

		TypeNotificationStatus typeLastEntrySign = chatSession.getTypeLastEntrySign();
		
		String lastMessageText = chatSession.getLastEntry();
		String typeText = "";
		
		if (isSentFromMe && (chatSession.getLastEntryFileMimeType() == null || !chatSession.getLastEntryFileMimeType().startsWith("application/vnd.alchemy.group-"))) {
			if(typeLastEntrySign == null || typeLastEntrySign == TypeNotificationStatus.None)
			{
				//Not added to queue!
				viewHolder.imageViewRowChatSessionSentMessageStatus.setVisibility(View.VISIBLE);
				viewHolder.imageViewRowChatSessionSentMessageStatus.setImageResource(R.drawable.coming_soon);
				viewHolder.imageViewRowChatSessionSentMessageStatus.setColorFilter(ContextCompat.getColor(getContext(), R.color.color_chat_gray));
			}
			else if(typeLastEntrySign == TypeNotificationStatus.Sent)
			{
				viewHolder.imageViewRowChatSessionSentMessageStatus.setVisibility(View.VISIBLE);
				viewHolder.imageViewRowChatSessionSentMessageStatus.setImageResource(R.drawable.check_single);
				viewHolder.imageViewRowChatSessionSentMessageStatus.setColorFilter(ContextCompat.getColor(getContext(), R.color.color_chat_gray));
			}
			else if(typeLastEntrySign == TypeNotificationStatus.Delivered)
			{
				viewHolder.imageViewRowChatSessionSentMessageStatus.setVisibility(View.VISIBLE);
				viewHolder.imageViewRowChatSessionSentMessageStatus.setImageResource(R.drawable.check);
				viewHolder.imageViewRowChatSessionSentMessageStatus.setColorFilter(ContextCompat.getColor(getContext(), R.color.color_chat_gray));
			}
			else if(typeLastEntrySign == TypeNotificationStatus.Notified)
			{
				viewHolder.imageViewRowChatSessionSentMessageStatus.setVisibility(View.VISIBLE);
				viewHolder.imageViewRowChatSessionSentMessageStatus.setImageResource(R.drawable.check);
				viewHolder.imageViewRowChatSessionSentMessageStatus.setColorFilter(ContextCompat.getColor(getContext(), R.color.color_chat_red));
			}			
		}
		else
		{
			viewHolder.imageViewRowChatSessionSentMessageStatus.setVisibility(View.GONE);			
		}		
		
		if ((lastMessageText == null || lastMessageText.isEmpty())
				&& typeLabel.length() > 0) {
			
			// Here message text will be generated based on the mime type.
			lastMessageText = getEntryTypeText(chatSession.getLastEntryFileMimeType());
		}
		
		if(lastMessageText != null)
		{
			typeText += " " + lastMessageText;
		}
			
		
		String infoText = typeLabel
				+ typeText;
		
		String notificationText ;

		if(!chatSession.isOneOnOne() && (chatSession.getLastEntryFileMimeType() == null || !chatSession.getLastEntryFileMimeType().startsWith("application/vnd.alchemy.group-")))
		{
			String prefix = "";
			if(!isSentFromMe)
			{
				if(senderChateeDisplayName == null)
				{
					prefix = "(*) ";
				}
				else
				{
					prefix = senderChateeDisplayName + ": ";
				}
			}
			notificationText = prefix + infoText.trim();
		}
		else
		{
			notificationText = infoText.trim();
		}

		viewHolder.textViewRowChatGroupNotification.setText(notificationText);

		if (lookupChatGroup != null) {
			
			String imageUrl = chatSession.getImageUrl();

			if (imageUrl != null && !imageUrl.trim().isEmpty()) {
				// Handle regular url or fully qualified url!
				if (!tellMeStringUtils.isRegularUrl(imageUrl)) {
					imageUrl = alchemy.getFileHostRoot() + imageUrl;
				}

				// Load group image here.
				imageLoader.DisplayImage(imageUrl, viewHolder.imageViewRowChatGroupImage, R.drawable.group_logo_2);
			} else {

				viewHolder.imageViewRowChatGroupImage.setImageResource(R.drawable.group_logo_2);
			}
		} else {
			
			String thumbImageUrl = alchemy.getChateeProfileThumbImageUrl(otherChateeId);
			imageLoaderChatee.DisplayImage(thumbImageUrl, viewHolder.imageViewRowChatGroupImage, R.drawable.chatee_logo_2);
		}

		if(!shareMode)
		{
			viewHolder.imageViewRowChatGroupImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (chatSession.isOneOnOne()) {
								Chatee otherChatee = alchemy.getChatee(otherChateeId);
								if (otherChatee == null) {
									return;
								}
								String imageUrl = alchemy.getChateeProfileImageUrl(otherChatee.getId());
								showProfileDialog(chatSession, imageUrl, false);
							} else {
								String imageUrl = chatSession.getImageUrl();
								if (chatSession.getImageUrl() != null
										&& !chatSession.getImageUrl().trim().isEmpty()) {
									// Handle regular url or fully qualified url!
									if (!tellMeStringUtils.isRegularUrl(imageUrl)) {
										imageUrl = alchemy.getFileHostRoot() + imageUrl;
									}
								}
			
								showProfileDialog(chatSession, imageUrl, true);
							}
						}
					});
		}
		
		return view;
	}

	private void showProfileDialog(final ChatSessionExtended chatSession, final String imageUrl, final boolean isGroup) {
		alchemy.getChatee().getId();

		String otherChateeId = chatSession.getOtherChateeId();

		if (!isGroup && otherChateeId == null) {
			return;
		}

		final Chatee otherChatee = alchemy.getChatee(otherChateeId);

		final Dialog dialog = new Dialog(getContext());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.profile_dialog_screen);

		TextView textViewProfileDialogTitle = (TextView) dialog.findViewById(R.id.textViewProfileDialogTitle);
		ImageView imageViewProfileDialogProfileImage = (ImageView) dialog.findViewById(R.id.imageViewProfileDialogProfileImage);
		Button buttonViewProfile = (Button) dialog.findViewById(R.id.buttonProfileDialogViewProfile);
		Button buttonSendMessage = (Button) dialog.findViewById(R.id.buttonProfileDialogSendMessage);

		String displayName = chatSession.getDisplayName();

		textViewProfileDialogTitle.setText(displayName);

		if (isGroup) {
			imageLoader.DisplayImage(imageUrl, imageViewProfileDialogProfileImage, R.drawable.group_logo_2);
		} else {
			imageLoaderChatee.DisplayImage(imageUrl, imageViewProfileDialogProfileImage, R.drawable.chatee_logo_2);
		}
		
		dialog.show();

		buttonViewProfile.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent i = new Intent();
						
						alchemy.setChatSession(chatSession);
						
						if (isGroup) {
							LookupChatGroup lookupChatGroup = chatSession.getLookupChatGroup();

							if(lookupChatGroup.getActive())
							{
								alchemy.setSelectedLookupChatGroup(lookupChatGroup);
								
								ChatSessionExtended chatSessionTmp = alchemy.getTellMeChatSessionData().getChatSessionWithGroupId(alchemy.getSelectedLookupChatGroup().getId());
						
								if(chatSessionTmp != null)
								{
									alchemy.setChatSession(alchemy.getTellMeChatSessionData().getChatSessionWithGroupId(alchemy.getSelectedLookupChatGroup().getId()));
								}
								
								i.setClass(getContext(), FeedGroupProfileActivity.class);
							}
							else
							{
								alchemy.setSelectedChatee(null);
								
								alchemy.setSelectedLookupChatGroup(lookupChatGroup);
								
								i.setClass(getContext(), GroupProfileActivity.class);
							}
						} else {
				
							alchemy.setSelectedChatee(otherChatee);
							alchemy.setSelectedLookupChatGroup(null);

							i.setClass(getContext(), ChateeProfileActivity.class);
						}
								
						((Activity)getContext()).startActivityForResult(i, RelationConversationActivity.REQUEST_CODE_VIEW_PROFILE);						
						dialog.dismiss();
					}
				});

		buttonSendMessage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if(getContext() instanceof ChatGroupsAndChatsActivity)
						{
							((ChatGroupsAndChatsActivity)getContext()).onChatSessionSelected(chatSession);
							dialog.dismiss();
						}
					}
				});

		imageViewProfileDialogProfileImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (imageUrl != null
								&& !imageUrl.trim().equals("null")) {
							File imageFile;

							if (isGroup) {
								imageFile = FileCache.getDiskCacheDir( getContext(), imageLoader.getStoragePath() + File.separator + imageUrl.hashCode());
							} else {
								imageFile = FileCache.getDiskCacheDir( getContext(), imageLoaderChatee.getStoragePath() + File.separator + imageUrl.hashCode());
								
								if(!imageFile.exists())
								{
									return;
								}
							}

							dialog.dismiss();
							
							Intent intentViewImage = new Intent(((ChatGroupsAndChatsActivity)getContext()), ShowImageActivity.class);
							intentViewImage.putExtra("uri", imageFile.getAbsolutePath());
							intentViewImage.putExtra("title", chatSession.getDisplayName());
							getContext().startActivity(intentViewImage);
						}
					}
				});
	}

	private String getEntryTypeText(String mimeType) {
		return alchemy.getMessageTypeRelatedTexts()[alchemy.getMessageType(mimeType).ordinal()];
	}

	private View getWorkingView(View convertView) {
		// The workingView is basically just the convertView re-used if possible
		// or inflated new if not possible
		View workingView = null;

		if (null == convertView) {
			workingView = layoutInflater.inflate(rowLayout, null);
		} else {
			workingView = convertView;
		}

		return workingView;
	}

	private Context getContext() {
		return activity;
	}

	private ViewHolder getViewHolder(View workingView) {

		// The viewHolder allows us to avoid re-looking up view references
		// Since views are recycled, these references will never change
		final Object tag = workingView.getTag();
		ViewHolder viewHolder = null;
		
		if (null == tag || !(tag instanceof ViewHolder)) {
			viewHolder = new ViewHolder();

			viewHolder.textViewRowChatGroupTitle = (TextView) workingView .findViewById(R.id.textViewRowChatGroupTitle);
			viewHolder.textViewRowChatGroupNotification = (TextView) workingView.findViewById(R.id.textViewRowChatGroupNotification);
			viewHolder.imageViewRowChatGroupImage = (ImageView) workingView.findViewById(R.id.imageViewRowChatGroupImage);
			viewHolder.textViewRowChatGroupTime = (TextView) workingView .findViewById(R.id.textViewRowChatGroupTime);
			viewHolder.textViewRowChatGroupStatus = (TextView) workingView .findViewById(R.id.textViewRowChatGroupStatus);
			viewHolder.imageViewRowChatSessionSentMessageStatus = (ImageView) workingView.findViewById(R.id.imageViewRowChatSessionSentMessageStatus);

			workingView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) tag;
		}

		return viewHolder;
	}	

	// View lookup cache
	private static class ViewHolder {
		public TextView textViewRowChatGroupTitle;
		public TextView textViewRowChatGroupNotification;
		public ImageView imageViewRowChatGroupImage;
		public ImageView imageViewRowChatGroupMimeType;
		public TextView textViewRowChatGroupTime;
		public TextView textViewRowChatGroupStatus;
		public ImageView imageViewRowChatSessionSentMessageStatus;
	}
	
	private Cursor getFilteredDataCursor(CharSequence aSearch) {
		// Get all chat sessions whose display name matches the given search.
		Cursor cursor = tellMeChatSessionData.getChatSessionFilterByDisplayName(TellMeStringUtils.getSearchableText(aSearch.toString()));

		// Move to the first row.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToNext();
		}
		return cursor;
	}	
	
	@Override
	public int getCount() {
		int count = 0;
		
		try {
			count = super.getCount();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		
		return count;
	}	

	public ImageLoader getImageLoader() {
		return imageLoader;
	}
	
	public ImageLoaderChatee getImageLoaderChatee() {
		return imageLoaderChatee;
	}
	
}
