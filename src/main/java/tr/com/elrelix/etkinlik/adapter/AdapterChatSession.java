package tr.com.elrelix.etkinlik.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.etkinlik.helper.TypeMessage;
import tr.com.elrelix.etkinlik.model.ChatSession;
import tr.com.elrelix.etkinlik.model.Chatee;
import tr.com.elrelix.etkinlik.model.LookupChatGroup;
import tr.com.elrelix.etkinlik.model.Personel;
import tr.com.elrelix.tools.TellMeStringUtils;
import tr.com.elrelix.tools.image.ImageLoader;
import tr.com.zalviro.R;

/**
 * List rows for chat sessions, each showing a title, a relative time, an unread badge, a
 * last-message preview and an icon.
 */
public final class AdapterChatSession extends ArrayAdapter<ChatSession>
{
	/**
	 * Referencing the alchemyApplication
	 */
	private final AlchemyApplication alchemy;
	private final int newsItemLayoutResource;
	private List<ChatSession> listChatSession;
	private ImageLoader imageLoader;
	private TellMeStringUtils tellMeStringUtils = new TellMeStringUtils();
	
	public final static String STORAGE_PROFILE = "profile";
	
	public AdapterChatSession(Context context, int newsItemLayoutResource, List<ChatSession> chatSessions)
	{
		super(context, 0, chatSessions);
		this.alchemy = (AlchemyApplication) context.getApplicationContext();
		this.newsItemLayoutResource = newsItemLayoutResource;
		this.imageLoader = new ImageLoader(context, STORAGE_PROFILE);
		this.listChatSession = chatSessions;
	}

	/**
	 * Bind view items.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		View workingView = getWorkingView(convertView);
		ViewHolder viewHolder = getViewHolder(workingView);
		
		ChatSession chatSession = getItem(position);		
		LookupChatGroup lookupChatGroup = chatSession.getLookupChatGroup();
		
		// Group sessions take the group name as their title. Otherwise the title is the nickname
		// of the party that is not the current chatee.
		String title = lookupChatGroup != null ? lookupChatGroup.getPname() : null; 
		if(title == null)
		{
			String currentChateeId = alchemy.getChatee().getId();
			Chatee chateeSecond = chatSession.getChateeAgent();
			Chatee chateeFirst = chatSession.getChateeClient();
			
			/**
			 * The opposite party chatee instance will be populated for use.
			 */
			if(currentChateeId.equals(chateeSecond.getId()))
			{
				alchemy.setSelectedChatee(chateeFirst);
				title = chateeFirst.getNickName();
			}
			else if(currentChateeId.equals(chateeFirst.getId()))
			{
				alchemy.setSelectedChatee(chateeSecond);
				title = chateeSecond.getNickName();
			}
			else
			{
				/**
				 * @TestPointNote This may occur if any test related data exists! 
				 */
				throw new RuntimeException("No groups either chatee assigned for this chat session! This may occur if any test related data exists!");
			}
		}
		
		viewHolder.textViewRowChatGroupTitle.setText(title);

		/**
		 * Inactive chat sessions are shown grayed out.
		 **/
		if(!chatSession.getActive()) 
		{
			
			viewHolder.textViewRowChatGroupTitle.setTextColor(Color.GRAY);
		}
		
		/**
		 * Show the time of the last entry, or the creation time if there is none.
		 */
		if (chatSession.getLastEntryTime() != null)
		{
			viewHolder.textViewRowChatGroupTime.setText(DateUtils.getRelativeTimeSpanString(chatSession.getLastEntryTime().getTime()));
		}
		else
		{
			viewHolder.textViewRowChatGroupTime.setText(DateUtils.getRelativeTimeSpanString(chatSession.getCreateTime().getTime()));
		}
		
		/**
		 * Status representative text for number of unread conversations of this chat session item. 
		 */
		int cntUnreadedConversation = alchemy.getChatSessionConversationList(chatSession.getId()).getListNewRecords().size();
		// The badge is hidden on zero, so a recycled row does not keep a previous count.
		if (cntUnreadedConversation != 0)
		{
			viewHolder.textViewRowChatGroupStatus.setVisibility(View.VISIBLE);
			viewHolder.textViewRowChatGroupStatus.setText(String.valueOf(cntUnreadedConversation));
		}
		else
		{
			viewHolder.textViewRowChatGroupStatus.setVisibility(View.GONE);
		}
				
		/**
		 * Sender of latest message in current chat group to be recognized in terms of identity. 
		 */
		String chateeLastEntryId = null;
		String chateeLastEntryName = null;
		Chatee chateeLastEntry = chatSession.getLastEntryChatee();
		
		// When the last entry is from the current chatee, no sender prefix is shown. When the
		// sender is unknown, "(*) " is shown instead of a nickname.
		boolean isLastEntryMine = false;
		
		if (chateeLastEntry != null)
		{
			chateeLastEntryId = chateeLastEntry.getId();
			isLastEntryMine = alchemy.getChatee().getId().equals(chateeLastEntryId);
			chateeLastEntryName = chateeLastEntry.getNickName();
		}
		
		String mimeTypeLastEntry = chatSession.getLastEntryFileMimeType();
		String messageTypeCharacter = getMessageTypeCharacter(mimeTypeLastEntry);
		
		String lastEntryText = chatSession.getLastEntry();
		
		// A non-text entry without a text body is described by the text for its message type.
		if(lastEntryText == null &&  messageTypeCharacter.length() > 0)
		{
			lastEntryText = getEntryTypeText(chatSession.getLastEntryFileMimeType());
		}
		
		String lastMessageText = messageTypeCharacter + (lastEntryText != null ? " " + lastEntryText : "");
		
		// The whole preview is trimmed, so a missing symbol or body leaves no leading or trailing
		// blanks.
		viewHolder.textViewRowChatGroupNotification.setText((isLastEntryMine ? "" : (chateeLastEntryName == null ? "(*) " :  chateeLastEntryName + ": ")) + lastMessageText.trim());
		
		String imageFilePath = null;
		
		String imageFileUrl = "";
		
		if(lookupChatGroup != null){
			imageFilePath = lookupChatGroup.getIconFilePath();
		
			// A null or blank path falls back to the default logo. Full URLs are used as they are,
			// and relative paths are prefixed with the file host root.
			if (imageFilePath == null || (imageFilePath != null && imageFilePath.trim().isEmpty()))
			{
				// Set default image icon
				viewHolder.imageViewRowChatGroupImage.setImageResource(R.drawable.alchemy_logo);				 
			}
			else
			{
				imageFileUrl = tellMeStringUtils.isRegularUrl(imageFilePath) ? imageFilePath : alchemy.getFileHostRoot() + imageFilePath;
				imageLoader.DisplayImage(imageFileUrl, viewHolder.imageViewRowChatGroupImage, R.drawable.alchemy_logo);
			}
		} else {
			imageFilePath = null;
			// For non-group sessions the icon comes from the chatee selected while resolving the
			// title above.
			Personel personelOfSelectedChatee = alchemy.getSelectedChatee().getAgent().getPersonel();
			if(personelOfSelectedChatee != null) {
				imageFilePath = personelOfSelectedChatee.getFotografFilePath();
			}
			
			if (imageFilePath == null || (imageFilePath != null && imageFilePath.trim().isEmpty()))
			{
				// Set default image icon
				viewHolder.imageViewRowChatGroupImage.setImageResource(R.drawable.alchemy_logo);				 
			}
			else
			{
				imageFileUrl = tellMeStringUtils.isRegularUrl(imageFilePath) ? imageFilePath : alchemy.getFileHostRoot() + imageFilePath;
				imageLoader.DisplayImage(imageFileUrl, viewHolder.imageViewRowChatGroupImage, R.drawable.alchemy_logo);
			}
		}

		return workingView;
	}

	/**
	 * Maps a MIME prefix to a TypeMessage and returns the text at that ordinal. The text array
	 * must have an entry for every TypeMessage ordinal. Null, "text/..." and unmatched types do
	 * not pick a specific kind.
	 */
	private String getEntryTypeText(String mimeType)
	{
		TypeMessage messageType = TypeMessage.None;

		if(mimeType != null)
		{
			if(mimeType.startsWith("text/"))
			{
				return "";
			}
			else
			{
				if (mimeType.startsWith("message/tel"))
				{
					messageType = TypeMessage.Phone;
				}
				else if (mimeType.startsWith("image/"))
				{
					messageType = TypeMessage.Photo;
				}
				else if (mimeType.startsWith("video/"))
				{
					messageType = TypeMessage.Video;
				}
				else if (mimeType.startsWith("audio/"))
				{
					messageType = TypeMessage.Audio;
				}
				else if (mimeType.startsWith("application/vnd.alchemy.link.map"))
				{
					// This specific application type is tested before the generic "application/"
					// prefix. Moving it lower would turn map entries into attachments.
					messageType = TypeMessage.Location;
				}
				else if (mimeType.startsWith("message/announce"))
				{
					messageType = TypeMessage.Announcement;
				}
				else if (mimeType.startsWith("message/watch"))
				{
					messageType = TypeMessage.Watch;
				}
				else if (mimeType.startsWith("message/alarm"))
				{
					messageType = TypeMessage.Clock;
				}
				else if (mimeType.startsWith("message/vcf") || mimeType.startsWith("text/vcard") || mimeType.startsWith("text/x-vcard") || mimeType.startsWith("text/directory;profile=vCard") || mimeType.startsWith("text/directory"))
				{
					messageType = TypeMessage.Person;
				}
				else if (mimeType.startsWith("application/"))
				{
					messageType = TypeMessage.Attachment;
				}
			}
		}
		
		return alchemy.getMessageTypeRelatedTexts()[messageType.ordinal()];
	}
	
	/**
	 * Same prefix mapping as getEntryTypeText, and the two must stay in step. Returns the symbol
	 * from aMessageType followed by a space, or "" when the symbol is empty.
	 */
	private String getMessageTypeCharacter(String mimeType)
	{	
		TypeMessage messageType = TypeMessage.None;

		if(mimeType != null)
		{
			if(mimeType.startsWith("text/"))
			{
				return "";
			}
			else
			{
				if (mimeType.startsWith("message/tel"))
				{
					messageType = TypeMessage.Phone;
				}
				else if (mimeType.startsWith("image/"))
				{
					messageType = TypeMessage.Photo;
				}
				else if (mimeType.startsWith("video/"))
				{
					messageType = TypeMessage.Video;
				}
				else if (mimeType.startsWith("audio/"))
				{
					messageType = TypeMessage.Audio;
				}
				else if (mimeType.startsWith("application/vnd.alchemy.link.map"))
				{
					messageType = TypeMessage.Location;
				}
				else if (mimeType.startsWith("message/announce"))
				{
					messageType = TypeMessage.Announcement;
				}
				else if (mimeType.startsWith("message/watch"))
				{
					messageType = TypeMessage.Watch;
				}
				else if (mimeType.startsWith("message/alarm"))
				{
					messageType = TypeMessage.Clock;
				}
				/**
				 * @NOTE If the message carries a contact card as its body, it is displayed as a person message.
				 */
				else if (mimeType.startsWith("text/x-vcard") || mimeType.startsWith("message/vcf") || mimeType.startsWith("text/vcard") || mimeType.startsWith("text/directory;profile=vCard") || mimeType.startsWith("text/directory"))
				{
					messageType = TypeMessage.Person;
				}
				else if (mimeType.startsWith("application/"))
				{
					messageType = TypeMessage.Attachment;
				}
			}
		}
		
		String messageTypeCharacter = AlchemyApplication.aMessageType[messageType.ordinal()];
		return messageTypeCharacter.isEmpty() ? "" : messageTypeCharacter + " ";
	}
	
	private View getWorkingView(View convertView)
	{
		View workingView = null;

		if (null == convertView)
		{
			final Context context = getContext();
			final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Inflated without a parent, so the root's layout parameters from the XML are not
			// applied.
			workingView = inflater.inflate(newsItemLayoutResource, null);
		}
		else
		{
			workingView = convertView;
		}

		return workingView;
	}

	private ViewHolder getViewHolder(View workingView)
	{
		Object tag = workingView.getTag();
		ViewHolder viewHolder = null;

		// A missing or foreign tag causes the child views to be looked up once and cached on the
		// row.
		if (null == tag || !(tag instanceof ViewHolder))
		{
			viewHolder = new ViewHolder();

			viewHolder.textViewRowChatGroupTitle = (TextView) workingView.findViewById(R.id.textViewRowChatGroupTitle);
			viewHolder.textViewRowChatGroupNotification = (TextView) workingView.findViewById(R.id.textViewRowChatGroupNotification);
			viewHolder.imageViewRowChatGroupImage = (ImageView) workingView.findViewById(R.id.imageViewRowChatGroupImage);
			viewHolder.textViewRowChatGroupTime = (TextView) workingView.findViewById(R.id.textViewRowChatGroupTime);
			viewHolder.textViewRowChatGroupStatus = (TextView) workingView.findViewById(R.id.textViewRowChatGroupStatus);

			workingView.setTag(viewHolder);

		}
		else
		{
			viewHolder = (ViewHolder) tag;
		}

		return viewHolder;
	}

	private static class ViewHolder
	{
		public TextView textViewRowChatGroupTitle;
		public TextView textViewRowChatGroupNotification;
		public ImageView imageViewRowChatGroupMimeType;


		public TextView textViewRowChatGroupTime;
		
		public TextView textViewRowChatGroupStatus;

		public ImageView imageViewRowChatGroupImage;
	}
}
