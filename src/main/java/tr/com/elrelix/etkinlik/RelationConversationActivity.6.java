package tr.com.elrelix.etkinlik;

import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.dal.chatsession.ChatSessionExtended;
import tr.com.elrelix.etkinlik.adapter.TestRelationConversationAdapter;
import tr.com.elrelix.etkinlik.disk.UploaderActivity;
import tr.com.elrelix.etkinlik.helper.HelperWebPageLink;
import tr.com.elrelix.etkinlik.helper.TypeMessage;
import tr.com.elrelix.etkinlik.helper.TypeUploadError;
import tr.com.elrelix.etkinlik.model.LookupChatGroup;
import tr.com.elrelix.etkinlik.model.Message;
import tr.com.elrelix.etkinlik.model.RelationConversation;
import tr.com.elrelix.tools.TellMeStringUtils;
import tr.com.elrelix.tools.image.FileCache;
import tr.com.elrelix.tools.image.ImageLoader;
import tr.com.elrelix.tools.net.HtmlFileDownloadManager;
import tr.com.elrelix.tools.net.HtmlFileProcessorThread;
import tr.com.elrelix.tools.net.NotAnHtmlFileException;
import tr.com.zalviro.R;

/**
 * Shows one chat session's messages and keeps the list, adapter and counters in step. It also
 * builds link previews for typed URLs and sends and resends messages.
 */
public class RelationConversationActivity extends AlchemyBaseActivity {
	EditText editTextConversationText;
	TellMeStringUtils tellMeStringUtils;

	private List<RelationConversation> listRelationConversation;
	private TestRelationConversationAdapter adapterRelationConversation;
	private ListView listViewConversation;
	private RelativeLayout scrollDown;
	
	private boolean isMessageContaintsUrl;
	private String activePageLink;
	private HtmlFileProcessorThread.SeoData seoData;
	
	private AsyncTask asyncTaskPageCrawlerHelper;

	private int newMessage = 0;
	private int currentMessageCount;
	private int maxMessageCount;
	
	public static final Charset CharSet_UTF8 = Charset.forName("utf-8");

	public void updateDisplay(final RelationConversation relationConversation, final boolean isNewRow) {
		// Updates for any session other than the open one are ignored.
		if (!relationConversation.getChatSession().getId().equals(currChatSession.getId()))
			return;		
		
		// Link-map rows start downloading as soon as they are shown, if the network is up and they
		// are not downloaded yet.
		if ("application/vnd.alchemy.link.map".equals(relationConversation.getFileMimeType())
				&& alchemy.getExistsNetworkConn() 
				&& (relationConversation.getIsDownloaded() == null || !relationConversation.getIsDownloaded()))
		{
			alchemy.getDownloadExecutionPool().startDownloadExecution(relationConversation);
		}
		
		if (isNewRow) {
			// Own message: every unread row is marked read before appending, then the list scrolls
			// to the end.
			if (relationConversation.getMessage().getSenderChateeId().equals(alchemy.getChateeId())) {
				refreshUnreadMessages();
				listRelationConversation.add(listRelationConversation.size(), relationConversation);
				adapterRelationConversation.notifyDataSetChanged();
				scrollDown();
			} else {
				listRelationConversation.add(listRelationConversation.size(), relationConversation);
				adapterRelationConversation.notifyDataSetChanged();
				
				// A new message from someone else scrolls the list only when the reader is near
				// the bottom. With 20 rows, last visible position 15 shows the badge, while 16
				// scrolls down.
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
			// Counts only rows appended here, not updates or rows loaded from history.
			maxMessageCount++;
		} else {
			// The row is found through RelationConversation.equals. An update for a row not in the
			// list is dropped.
			int index = listRelationConversation.indexOf(relationConversation);
			if(index != -1) {
				listRelationConversation.set(index, relationConversation);
				adapterRelationConversation.notifyDataSetChanged();
			}
		}	
		currentMessageCount = listRelationConversation.size();
		// Runs after every add or update, with the session's current new messages.
		doSendNotifiedStatusRequestHandler(alchemy.getNewMessages(currChatSession.getId()));
	}	

	public void updateRow(final RelationConversation relationConversation) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateMessageRow(relationConversation);
			}
		});
	}

	private void updateMessageRow(RelationConversation relationConversation) {		
		// Only rows on screen are patched here; off-screen rows pick up the state when the adapter
		// rebinds them. getChildAt counts visible children, so item 12 with first visible 9 is
		// child 3.
		int itemPosition = adapterRelationConversation.getPosition(relationConversation);		
		if (itemPosition != -1
				&& listViewConversation.getLastVisiblePosition() >= itemPosition
				&& listViewConversation.getFirstVisiblePosition() <= itemPosition)
		{
			int viewPosition = itemPosition - listViewConversation.getFirstVisiblePosition();
			
			View view = listViewConversation.getChildAt(viewPosition);
			
			Integer progress = relationConversation.getProgress();
			
			// A row without progress is left untouched.
			if (progress == null)
			{
				return;
			}
			
			ProgressBar progressBarUpload = (ProgressBar) view.findViewById(R.id.progressBarUpload);				
			ProgressBar progressBarConversationDownloadState = (ProgressBar) view.findViewById(R.id.progressBarConversationDownloadState);
			progressBarConversationDownloadState.setVisibility(View.GONE);

			// Rows without an id show only the upload bar. It is hidden at 0 and at 100.
			if (relationConversation.getId() == null) {				
				if (progress != null && progressBarUpload != null && progressBarConversationDownloadState != null) {
					if (progress != 100 && progress != 0)							
					{
						progressBarUpload.setVisibility(View.VISIBLE);
						
						// After an upload error or cancel, the bar keeps its last value.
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
				LinearLayout linearLayoutRedownload = (LinearLayout) view.findViewById(R.id.list_item_redownload);
				ImageView imageViewDownloadImage = (ImageView) view.findViewById(R.id.list_item_image_view_download_image);
				ImageView imageViewVideoPlay = (ImageView) view.findViewById(R.id.list_item_image_view_video_play);
				ImageView imageViewCancelUpload = (ImageView) view.findViewById(R.id.list_item_image_view_cancel_upload);
				boolean isDownloaded = relationConversation.getIsDownloaded() != null && relationConversation.getIsDownloaded();
				boolean isCanceled = relationConversation.getIsCanceled() != null && relationConversation.getIsCanceled();

				if (isDownloaded) {
					// A finished download needs a full rebind to draw the content.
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

	public void update(final List<RelationConversation> listRelationConversation) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateDisplay(listRelationConversation);
			}
		});
	}

	public void updateDisplay(List<RelationConversation> listTempRelationConversation) {
		// With fewer than 30 rows loaded, rows are reloaded from the database starting at
		// currentMessageCount. Each one is inserted at index i, so they keep their order above the
		// existing rows.
		if (listTempRelationConversation != null && listTempRelationConversation.size() != 0	&& listRelationConversation.size() < 30)
		{
			List<RelationConversation> listNewRelationConversation = getListRelationConversationFromDatabase(currChatSession.getId(), currentMessageCount);
			for (int i = 0; i < listNewRelationConversation.size(); i++)
				adapterRelationConversation.insert(listNewRelationConversation.get(i), i);

	        currentMessageCount = listRelationConversation.size();
	        listViewConversation.setSelection(listViewConversation.getCount());
		} else {
			// Otherwise a toast reports the date range and count of the fetched rows, or that none
			// were found.
			if(listTempRelationConversation != null && listTempRelationConversation.size() != 0) {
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

	public void cleanConversation(String chatSessionId) {
		// With an empty list nothing happens, and the stored session is not reset.
		if (listRelationConversation.size() > 0) {
			for (RelationConversation relationConversation : listRelationConversation) {
				// Rows are removed from the processor before their records are deleted.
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
			// A one-on-one session keeps the other chatee as last entry sender. A group session
			// has none.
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
	
	public synchronized void requestGetListRelationConversation() {		
		requestGetListRelationConversation(currChatSession);
	}

	private DoGetListRelationConversationRequestHandler doGetListRelationConversationRequestHandler;

	private void requestGetListRelationConversation(ChatSessionExtended cs) {		
		// A request starts only while no handler is stored. Calls made while one is stored are
		// dropped.
		if (doGetListRelationConversationRequestHandler == null) {			
			doGetListRelationConversationRequestHandler = new DoGetListRelationConversationRequestHandler(this);			
			doGetListRelationConversationRequestHandler.execute(cs);
		}		
	}

	public void onConversationSendText(View view) {
		String messageText = editTextConversationText.getText().toString().trim();

		// The text is trimmed first, so whitespace-only input sends nothing.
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

	private RelationConversation relationConversation;
	private ChatSessionExtended currChatSession;
	private LookupChatGroup currLookupChatGroup;	
	
	protected void doSendMessage(String messageText, ChatSessionExtended currChatSession) {
		relationConversation = new RelationConversation();
		relationConversation.setMessageText(messageText);
		relationConversation.setChatSession(currChatSession);
		Message msg = relationConversation.getMessage();
		
		// A link card is attached only when the crawler finished and set both the flag and
		// seoData.
		if (isMessageContaintsUrl && seoData != null) {
			relationConversation.setLinkShare(true);
			
			msg.setFileMimeType("application/vnd.alchemy.link.web");
	
			Gson gSon = new Gson();
			
			HelperWebPageLink tw = new HelperWebPageLink();
	
			String title = seoData.getPageTitle();
			String description = seoData.getContentDescription();
	
			if (title != null && !title.isEmpty()) {
				// Truncation happens before escaping, so the stored title can be longer than 80
				// characters.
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
		
		// With no lookup group the message is sent as active.
		relationConversation.setActive((currLookupChatGroup != null) ? currLookupChatGroup.getActive().booleanValue() : true);

		editTextConversationText.setText(null);

		alchemy.setIncompleteMessageStatus(currChatSession, null);

		if (relationConversation.getCreateTime() == null) {
			Calendar calendar = Calendar.getInstance();
			relationConversation.setCreateTime(new Timestamp(System.currentTimeMillis()));
			relationConversation.setMessageDate(tellMeStringUtils.convertToDateFormat(calendar, relationConversation.getCreateTime()));
			// Timestamp.toString() has the form yyyy-mm-dd hh:mm:ss.fffffffff, so characters 11 to
			// 15 are the hour and minute, e.g. "14:05".
			relationConversation.setMessageTime(relationConversation.getCreateTime().toString().substring(11, 16));
		}		
		
		// The object returned by sendMessage replaces the local one, and that one updates the
		// session.
		relationConversation = alchemy.sendMessage(relationConversation);
		
		updateChatSession(relationConversation, currChatSession);
	}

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

	private void refreshUnreadMessages() {
		int firstUnreadMessagePosition = getFirstUnreadMessagePosition();
		// When no unread row from another chatee exists, the adapter's unread marker is left as it
		// is.
		if (-1 < firstUnreadMessagePosition) {
			for (int i = firstUnreadMessagePosition; i < listRelationConversation.size(); i++) {
				listRelationConversation.get(i).setNotified(true);
				listRelationConversation.get(i).setNotifiedTime(new Timestamp(System.currentTimeMillis()));
			}
			adapterRelationConversation.setUnreadState(false);
			adapterRelationConversation.setUnreadPosition(-1);				
		}				
	}
	
	private void scrollDown() {
		if (listViewConversation != null) {			
			listViewConversation.smoothScrollToPosition(adapterRelationConversation.getCount());
		}
	}
	
	private void resendAttachmentMessage(RelationConversation relationConversation) {
		UploaderActivity.Asset asset = new UploaderActivity.Asset();
		String originalFileName = relationConversation.getFileName();
		String filePath = relationConversation.getFilePath();
		// When MimeTypeMap finds no extension it returns an empty string, so this becomes just
		// ".".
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
		// split throws when the file info has fewer than three fields.
		length = (int) Long.parseLong(fileInfoByUri.split("\\|")[2]);		

		// The path must begin with the file host root. Only the part after it is sent as the name,
		// and a shorter path makes substring throw.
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
						
		// Cancel and error state are cleared so the row shows progress again. The asset is
		// registered under the message number before resendMessage runs.
		relationConversation.setIsCanceled(false);
		relationConversation.setTypeUploadError(TypeUploadError.None.getTypeIndexValue());	
		
		alchemy.addItemToHashMapFiles(relationConversation.getMessage().getMessageNo(), asset);
		alchemy.resendMessage(relationConversation);
	}
	
	public void onClickUrlModeCancel(View v) {		
		hideSendUrlHelper();		
	}

	private void hideSendUrlHelper() {
		isMessageContaintsUrl = false;		
		findViewById(R.id.linearLayoutPageLink).setVisibility(View.GONE);
	}
	
	protected void showSendUrlHelper(final String pageLink) {
		// activePageLink is set only after a 2xx page was processed, so a failed or non-2xx link
		// is fetched again next time.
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
					// Integer division groups status codes by class: 200 to 299 all give 2.
					int rCodeType = responseCode / 100;
					if (rCodeType == 2) {
						HtmlFileProcessorThread htmlFileProcessorThread = new HtmlFileProcessorThread(RelationConversationActivity.this, pageLink, "showSendUrlHelper");
				    	htmlFileProcessorThread.initialize("--", manager.getContent());
				    	htmlFileProcessorThread.run();
				    	seoData = htmlFileProcessorThread.getSeoData();

				    	// When the page names no link of its own, the typed link is kept.
				    	if (seoData.getPageLinkUrl() == null) {
							seoData.setPageLinkUrl(pageLink);
						}
				    	isMessageContaintsUrl = true;
				    	activePageLink = pageLink;
					} else {
						isMessageContaintsUrl = false;
						activePageLink = "";						
					}        			
		    		// A non-2xx response returns "" with the flag cleared, so onPostExecute hides
		    		// the panel. An exception returns null and leaves both fields as they were.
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
				if (obj != null && isMessageContaintsUrl) {
					TextView textViewConversationWebHelperTitle = (TextView) findViewById(R.id.textViewConversationWebHelperTitle);
					TextView textViewConversationWebHelperDescription = (TextView) findViewById(R.id.textViewConversationWebHelperDescription);
					TextView textViewConversationWebHelperPageLink = (TextView) findViewById(R.id.textViewConversationWebHelperPageLink);
					ImageView imageViewConversationWebHelperImageUrl = (ImageView) findViewById(R.id.imageViewConversationWebHelperImageUrl);
		
					textViewConversationWebHelperTitle.setText(StringEscapeUtils.unescapeHtml4(seoData.getPageTitle()) + "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0");
					textViewConversationWebHelperDescription.setText(StringEscapeUtils.unescapeHtml4(seoData.getContentDescription()));
					textViewConversationWebHelperPageLink.setText(seoData.getWebUrlDomain() != null && !seoData.getWebUrlDomain().isEmpty() ? seoData.getWebUrlDomain() : (seoData.getPageLinkUrl() != null) ? seoData.getPageLinkUrl() : pageLink);
		
					if (seoData.getImageUrl() != null) {
						imageViewConversationWebHelperImageUrl.setVisibility(View.VISIBLE);
						ImageLoader imageLoader = new ImageLoader(RelationConversationActivity.this);
						imageLoader.DisplayImage(seoData.getImageUrl(), imageViewConversationWebHelperImageUrl, R.drawable.no_image_announcement);
					} else {
						imageViewConversationWebHelperImageUrl.setVisibility(View.GONE);
					}
				}
				// Visibility follows the flag alone, even when the result is null.
				findViewById(R.id.linearLayoutPageLink).setVisibility( isMessageContaintsUrl ? View.VISIBLE : View.GONE);
			}
		};
		asyncTaskPageCrawlerHelper.execute();		
	}
	
	protected void cancelCrawlerTask() {
		if (asyncTaskPageCrawlerHelper != null) {
			// A cancelled AsyncTask does not call onPostExecute, and hideSendUrlHelper below
			// clears the flag doSendMessage reads.
			asyncTaskPageCrawlerHelper.cancel(true);
			asyncTaskPageCrawlerHelper = null;
		}
		hideSendUrlHelper();
	}
}
