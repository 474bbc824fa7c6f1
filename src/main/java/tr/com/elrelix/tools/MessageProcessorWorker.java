/*
 * Drains a per-worker queue of conversation items on its own thread, turning each into one server
 * action: posting a new message (uploading any attached file and its thumbnail over FTP first),
 * acknowledging delivery or notification of a received message, or writing a status change
 * locally. run() only ever works on the head of the queue through processMessage, which dispatches
 * to the send or acknowledgement methods. Each returns true once the item is finished and removed,
 * or false to leave it at the head for a retry after a growing wait. Producers add items through
 * addMessage or addMessages and wake the thread through lockProcessor. Login state comes from the
 * shared application object, and upload progress flows from the FTP transfer listener back into
 * the item, the asset map and the local database.
 */
package tr.com.elrelix.tools;

import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.base.exception.RemoteSystemFailureException;
import tr.com.elrelix.dal.chatsession.ChatSessionExtended;
import tr.com.elrelix.etkinlik.RelationConversationActivity;
import tr.com.elrelix.etkinlik.disk.UploaderActivity;
import tr.com.elrelix.etkinlik.helper.TypeNotificationStatus;
import tr.com.elrelix.etkinlik.helper.TypeUploadError;
import tr.com.elrelix.etkinlik.json.GsonGeneralDeserializer;
import tr.com.elrelix.etkinlik.model.ChatSession;
import tr.com.elrelix.etkinlik.model.RelationConversation;
import tr.com.elrelix.etkinlik.model.helper.LightChatee;
import tr.com.elrelix.etkinlik.service.UpdaterService;
import tr.com.elrelix.tools.helper.StreamUtils;

/**
 * Runs as a Runnable; the controller hears of its end through imDone after a normal finish or an
 * interrupt, or through restartMe after a runtime failure.
 */
public class MessageProcessorWorker implements Runnable {
	private static final String TAG = MessageProcessorWorker.class.getCanonicalName();
	/**
	 * Matched as a plain substring of the whole response body; a hit triggers one silent login and
	 * a resend per attempt.
	 */
	public static final String UNAUTHORIZED_KEYWORD = "Unauthorized";

	private static final int SECOND = 1000;
	private static final int MINUTE = 60 * SECOND;
	/**
	 * Base backoff in milliseconds; run multiplies it by tryingMessageSameCount, so successive
	 * waits on the same message grow 30 s, 60 s, 90 s and so on.
	 */
	private static final long DELAY = 30000L;

	/**
	 * Shared by all instances and used only to number worker names.
	 */
	private static int ctr = 0;

	/**
	 * Monitor for every timed wait in run; addMessage and notifyWorker notify on it to cut a wait
	 * short.
	 */
	private final Object lockProcessor = new Object();
	private final String name;
	private final MessageProcessor controller;
	/**
	 * Synchronized wrapper so producer threads can add while run reads; sequences of operations
	 * still need the list's own lock, as removeItemFromList takes.
	 */
	private final List<RelationConversation> listRelationConversation;
	private boolean paused = false;	
	/**
	 * Key chatSessionId|messageNo of the last unsent message tried, compared in processMessage to
	 * count consecutive attempts on the same message.
	 */
	private String tryingMessage = "";
	/**
	 * Consecutive attempts on that key; run also uses it as the multiplier for its backoff wait.
	 */
	private int tryingMessageSameCount = 1;
	/**
	 * Allows one silent-login resend per attempt; processMessage clears it before each send.
	 */
	private boolean isRetry = false;
	private String contextId;

	private TellMeStringUtils tellMeStringUtils;
	private AlchemyApplication alchemy;
	private Future<MessageProcessorWorker> future;

	/**
	 * Takes the application object from the controller, so controller.getApplication() must
	 * already return it when a worker is built.
	 */
	private MessageProcessorWorker(String name, MessageProcessor controller, String contextId) {
		this.name = name;
		this.controller = controller;
		this.contextId = contextId;
		listRelationConversation = Collections.synchronizedList(new ArrayList<RelationConversation>());
		alchemy = controller.getApplication();
		tellMeStringUtils = new TellMeStringUtils();
	}

	public MessageProcessorWorker(MessageProcessor controller, String contextId) {
		// The first worker created is named 'MessageProcessorWorker #0', the next '#1', and so on.
		this("MessageProcessorWorker #" + ctr++, controller, contextId);
	}

	public String getName() {
		return name;
	}

	public void deactivate() {
		paused = true;
	}

	/**
	 * Wakes run from whichever timed wait it is in, so a new login or new items are picked up
	 * before the timeout.
	 */
	public void notifyWorker() {
		synchronized (lockProcessor) {
			lockProcessor.notifyAll();
		}
	}

	public String getContextId() {
		return contextId;
	}

	@Override
	public void run() {
		// Waits up to 333 ms before the first look at the queue, returning early if notified; an
		// interrupt here returns without calling controller.imDone.
		try {
			synchronized (lockProcessor) {
				lockProcessor.wait(333);
			}
		} catch (InterruptedException e1) {
			e1.printStackTrace();
			return;
		}

		// The loop ends only when the queue is empty at the top of an iteration; items added
		// during the idle wait keep it running.
		while (!listRelationConversation.isEmpty()) {
			try {
				if (alchemy.getCookie() != null) {
					if (listRelationConversation.size() > 0) {
						// Always processes index 0: a finished item is removed so the next moves
						// up, a failed one stays and is retried after the wait. Example: the third
						// consecutive failed send of the same unsent message leaves
						// tryingMessageSameCount at 3, so the wait is 3 × 30000 = 90000 ms unless
						// addMessage or notifyWorker wakes it.
						while (listRelationConversation.size() > 0) {
							if (!processMessage(listRelationConversation.get(0))) {
								synchronized (lockProcessor) {
									lockProcessor.wait(tryingMessageSameCount * DELAY);
								}
							}
						}
					}

					// After draining, idles up to 150 s so late items or a notify can revive the
					// loop; if nothing arrives, the outer check sees an empty queue and the worker
					// finishes.
					synchronized (lockProcessor) {
						lockProcessor.wait(150000L);
					}
				} else {
					// A silent login is tried only when a stored password is non-empty; if the
					// cookie is still missing afterwards, no request is made and the worker sleeps
					// 150 s before checking again.
					if (alchemy.getUserPassword() != null && alchemy.getUserPassword().length() != 0) {
						alchemy.doSilentLogin();
					}
					if (alchemy.getCookie() == null) {
						synchronized (lockProcessor) {
							lockProcessor.wait(150000L);
						}
					}
				}
			} catch (RuntimeException e1) {
				// Any runtime failure while processing, such as an empty result list in the
				// acknowledgement methods, hands this worker to controller.restartMe and returns
				// without imDone.
				e1.printStackTrace();
				controller.restartMe(this);
				return;
			} catch (InterruptedException e) {
				// Restores the interrupt flag for the owning thread, marks the worker paused and
				// falls through to imDone.
				e.printStackTrace();
				Thread.currentThread().interrupt();
				deactivate();
				break;
			}
		}
		// Reached after the queue drained or after an interrupt; the controller is told once here.
		controller.imDone(this);
	}

	/**
	 * Chooses the action from the item's state, tested in this order: no server id means an unsent
	 * message; no message body means a status-only update; a received message (sender is not the
	 * current chatee) flagged notified but without a notified time gets a notified
	 * acknowledgement; one without a delivery time gets a delivered acknowledgement; anything else
	 * needs nothing and is dropped. Only the unsent branch updates the retry counter, so
	 * acknowledgement failures reuse whatever count the last unsent message left.
	 */
	private boolean processMessage(RelationConversation relationConversation) {
		if (relationConversation.getId() == null) {
			// The retry key; session S with message number 7 gives 'S|7'.
			String message = relationConversation.getChatSessionId() + "|"
					+ relationConversation.getMessage().getMessageNo();
			// Worked count: the first try sets the count to 1, and after each failed send run
			// waits count × 30 s. The call that would be the 11th attempt instead marks the item
			// Fail, stores it and drops it, so there are at most 10 sends, with waits totalling 30
			// × (1+…+10) = 1650 s.
			if (tryingMessage.equals(message)) {
				tryingMessageSameCount++;
				if (10 < tryingMessageSameCount) {
					relationConversation.setTypeUploadError(TypeUploadError.Fail.ordinal());
					alchemy.replaceMessage(relationConversation);
					removeItemFromList(relationConversation);
					return true;
				}
			} else {
				tryingMessageSameCount = 1;
			}
			tryingMessage = message;
			// Clearing the flag here grants exactly one silent-login resend for this attempt.
			isRetry = false;
			return sendMessage(relationConversation);
		} else if (relationConversation.getMessage() == null) {
			// Status-only item: the local row is updated and nothing is sent.
			return updateMessageStatus(relationConversation);
		} else if (!alchemy.getChatee().getId().equals(relationConversation.getMessage().getSenderChateeId())
				&& relationConversation.getNotifiedTime() == null
				&& (relationConversation.getNotified() != null && relationConversation.getNotified())) {
			isRetry = false;
			return sendNotifiedNotification(relationConversation);
		} else if (!alchemy.getChatee().getId().equals(relationConversation.getMessage().getSenderChateeId())
				&& relationConversation.getDeliveryTime() == null) {
			isRetry = false;
			return sendDeliveredNotification(relationConversation);
		} else {
			removeItemFromList(relationConversation);
			return true;
		}
	}

	/**
	 * Posts an unsent message to send-message.jsp and replaces the local copy with the server's.
	 * Any attached file except a map link goes first: it must sit in the application's upload map
	 * under the message number, it is uploaded (with a derived thumbnail when thumbnailImagePath
	 * is set) unless its progress is already 100, and a failed or cancelled upload returns false
	 * before anything is posted. True means the item is finished and removed; false keeps it for
	 * retry.
	 */
	private Boolean sendMessage(RelationConversation relationConversation) {
		String chatSessionId = relationConversation.getChatSessionId();
		String originalMessageId = relationConversation.getMessage().getOriginalMessageId();
		relationConversation.getActive().booleanValue();
		// Text is Java-escaped (quotes, backslashes and control characters become escape
		// sequences) before URL encoding; the other fields are only URL-encoded, and each stays
		// null when its source is null so the parameter is left out of the body.
		String text = relationConversation.getMessageText() == null ? null : Uri.encode(StringEscapeUtils
				.escapeJava(relationConversation.getMessageText().trim()));

		String fileName = relationConversation.getFileName() == null ? null : Uri.encode(relationConversation
				.getFileName().trim());
		String fileMimeType = relationConversation.getFileMimeType();
		// The raw fileMimeType is kept for exact comparisons and the encoded one for the prefix
		// tests below, where '/' becomes %2F but the leading type word is unchanged.
		String encodedFileMimeType = fileMimeType == null ? null : Uri.encode(fileMimeType).trim();

		String filePath = relationConversation.getFilePath() == null ? null : Uri.encode(relationConversation
				.getFilePath().trim());
		String fileSize = relationConversation.getFileSize() == null ? null : Uri.encode(relationConversation
				.getFileSize().toString().trim());
		String messageNo = relationConversation.getMessageNo() == null ? null : Uri.encode(relationConversation
				.getMessageNo().toString().trim());
		String definition = relationConversation.getMessage().getDefinition() == null ? null : Uri
				.encode(relationConversation.getMessage().getDefinition().trim());
		String thumbnailImagePath = relationConversation.getMessage().getThumbnailImagePath() == null ? null : Uri
				.encode(relationConversation.getMessage().getThumbnailImagePath().trim());
		// An empty duration is treated the same as null.
		String duration = (relationConversation.getMessage().getDuration() == null
				|| relationConversation.getMessage().getDuration().isEmpty()) ? null
				: Uri.encode(relationConversation.getMessage().getDuration().trim());
		String clientCreateTime = relationConversation.getCreateTime().toString();

		// Map-link messages carry no file to upload; every other file message needs an entry in
		// the upload map keyed by message number.
		if (fileName != null && !fileMimeType.equals("application/vnd.alchemy.link.map")) {
			UploaderActivity.Asset currentAsset = (UploaderActivity.Asset) alchemy.getMapFilesToUpload().get(
					relationConversation.getMessageNo());
			if (currentAsset != null) {
				// Clears flags left by an earlier failed or cancelled attempt before trying again.
				relationConversation.setIsCanceled(false);
				relationConversation.setTypeUploadError(TypeUploadError.None.getTypeIndexValue());
	
				String thumbRemotePath = null;
				// Progress 100 means the file reached the server on an earlier pass; -1 (set after
				// a failure or abort) and any partial value lead to another upload.
				if (currentAsset.getProgress() != 100) {
					
						ftpUpload(currentAsset, relationConversation);
						// ftpUpload reports only through the item: failure handlers set
						// PROGRESS_FAIL with isAvailable false, cancellation sets isCanceled true.
						// Only a clean or available, uncancelled result goes on to the thumbnail
						// and the post.
						if ((relationConversation.getTypeUploadError().intValue() == TypeUploadError.None
								.getTypeIndexValue() || relationConversation.getIsAvailable())
								&& (relationConversation.getIsCanceled() == null || !relationConversation
										.getIsCanceled())) {

							// Thumbnail path: the last path segment of the asset uri is replaced
							// by the hash of filePath plus '_thumb.png', and the media folder word
							// by 'preview-and-thumbs'. Example: '.../images/p.jpg' with hash H
							// becomes '.../preview-and-thumbs/H_thumb.png'. String.replace swaps
							// every occurrence, so the same text elsewhere in the uri changes too.
							if (encodedFileMimeType.startsWith("image")) {
								String extension = new String();
								String remotePath = new String();
								if (encodedFileMimeType.endsWith("gif")) {
									remotePath = currentAsset.get("uri").toString();
									extension = remotePath.substring(remotePath.lastIndexOf("/"));
									thumbRemotePath = remotePath.replace(extension,
											"/" + relationConversation.getFilePath().hashCode() + "_thumb.png");
									thumbRemotePath = thumbRemotePath.replace("gifs", "preview-and-thumbs");
								} else {
									remotePath = currentAsset.get("uri").toString();
									extension = remotePath.substring(remotePath.lastIndexOf("/"));
									thumbRemotePath = remotePath.replace(extension,
											"/" + relationConversation.getFilePath().hashCode() + "_thumb.png");
									thumbRemotePath = thumbRemotePath.replace("images", "preview-and-thumbs");
								}
							} else if (encodedFileMimeType.startsWith("video")) {
								String remotePath = currentAsset.get("uri").toString();
								String extension = remotePath.substring(remotePath.lastIndexOf("/"));
								thumbRemotePath = remotePath.replace(extension, "/"
										+ relationConversation.getFilePath().hashCode() + "_thumb.png");
								thumbRemotePath = thumbRemotePath.replace("videos", "preview-and-thumbs");

							} else if (encodedFileMimeType.startsWith("application")) {
								// Photo-style application types keep their folder and use the hash
								// of filePath + '_thumb.png' as a bare name; other application
								// files get the hash of filePath plus '.preview' under
								// 'preview-and-thumbs'.
								if (1 <= encodedFileMimeType.indexOf("-photo-")) {
									String remotePath = currentAsset.get("uri").toString();
									String extension = remotePath.substring(remotePath.lastIndexOf("/"));
									int hashCode = (relationConversation.getFilePath() + "_thumb.png").hashCode();
									thumbRemotePath = remotePath.replace(extension, "/" + hashCode);
								} else {
									String remotePath = currentAsset.get("uri").toString();
									String extension = remotePath.substring(remotePath.lastIndexOf("/"));
									thumbRemotePath = remotePath.replace(extension, "/"
											+ relationConversation.getFilePath().hashCode() + ".preview");
									thumbRemotePath = thumbRemotePath.replace("files", "preview-and-thumbs");
								}
							}
							// The derived path is read locally: getFileInfoByUri returns a
							// '|'-separated string whose third field is the byte size, and
							// ftpUpload opens the uri through the content resolver. The thumbnail
							// is placed in the upload map under the message number only for this
							// upload.
							if (thumbnailImagePath != null) {
								String fileInfoByUri = alchemy.getFileInfoByUri(alchemy.getBaseContext(),
										Uri.parse(thumbRemotePath));
								long size = Long.parseLong(fileInfoByUri.split("\\|")[2]);
								UploaderActivity.Asset thumbAsset = new UploaderActivity.Asset();
								thumbAsset.put("uri", thumbRemotePath);
								thumbAsset.put("name", currentAsset.get("name") + "_thumb.png");
								// Narrowed to int because the transfer listener reads length back
								// as an Integer.
								thumbAsset.put("length", (int) size);
								// Starts at 0 so the listener's running byte total begins fresh
								// for the thumbnail.
								thumbAsset.setTransferred(0);

								alchemy.addItemToHashMapFiles(relationConversation.getMessageNo(), thumbAsset);
								ftpUpload(thumbAsset, relationConversation);
								alchemy.removeItemFromHashMapFiles(relationConversation.getMessageNo());
							}
						} else {
							return false;
						}

	
				} else {
					// Already uploaded: only the flags are set, so the post can go ahead.
					relationConversation.setTypeUploadError(TypeUploadError.None.getTypeIndexValue());
					relationConversation.setIsAvailable(true);
					relationConversation.setIsCanceled(false);
				}
				// Once the asset leaves the map, a later retry of the post finds no asset; because
				// completed() set isAvailable true, the file step is skipped and only the post is
				// repeated.
				alchemy.removeItemFromHashMapFiles(relationConversation.getMessageNo());
			} else if (relationConversation.getIsAvailable() == null || !relationConversation.getIsAvailable()) {
				relationConversation.setIsAvailable(false);
				relationConversation.setTypeUploadError(TypeUploadError.PROGRESS_FAIL.getTypeIndexValue());
				alchemy.replaceMessage(relationConversation);
				removeItemFromList(relationConversation);
				return true;
			}
		}

		if (fileMimeType != null) {
			// Group member additions send the added chatee as JSON in place of the text, with the
			// nickname Java-escaped before serialising; an unknown chatee returns false so the
			// item is retried.
			if (fileMimeType.equals("application/vnd.alchemy.group-chatee-add")) {
				LightChatee lightChatee = alchemy.reachOutAndTouchChatee(relationConversation.getMessageText());
				if (lightChatee == null)
					return false;

				Gson gson = new Gson();
				lightChatee.setNickName(StringEscapeUtils.escapeJava(lightChatee.getNickName()));
				String json = gson.toJson(lightChatee);
				String encodeMessageText = Uri.encode(json);
				text = encodeMessageText;
			}
		}

		String jsonData = null;
		try {
			// Form body: each present field ends with '&', absent ones add nothing, and the last
			// parameter is the dynamic name with the current time, so the body never ends in '&'.
			// Example with only text 'hi' and the create time set:
			// 'chatSessionId=S&isActive=true&text=hi&clientCreateTime=…&<name>=<millis>'.
			String urlParameters = "" + "chatSessionId=" + chatSessionId + "&" + "isActive=" + true + "&"
					+ ((originalMessageId == null || originalMessageId.isEmpty()) ? "" : "originalMessageId="
							+ originalMessageId + "&") + "" + (((text == null) || text.isEmpty()) ? "" : "text=" + text + "&")
					+ (fileName == null ? "" : "fileName=" + fileName + "&")
					+ (encodedFileMimeType == null ? "" : "fileMimeType=" + encodedFileMimeType + "&")
					+ (filePath == null ? "" : "filePath=" + filePath + "&")
					+ (messageNo == null ? "" : "messageNo=" + messageNo + "&")
					+ (definition == null ? "" : "definition=" + definition + "&")
					+ (thumbnailImagePath == null ? "" : "thumbnailImagePath=" + thumbnailImagePath + "&")
					+ (duration == null ? "" : "duration=" + duration + "&")
					+ (fileSize == null ? "" : "fileSize=" + fileSize + "&")
					+ (clientCreateTime == null ? "" : "clientCreateTime=" + clientCreateTime + "&") + ""
					+ TellMeStringUtils.getDynamicParamName() + "=" + System.currentTimeMillis();

			// The same dynamic parameter with the current time in the query string makes every
			// request URL distinct.
			URL url = new URL(alchemy.getHostAddress() + "/m2m/stdsvc/etkinlik/send-message.jsp?"
					+ TellMeStringUtils.getDynamicParamName() + "=" + System.currentTimeMillis());

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			// The cookie is read at call time, so a silent login before a recursive resend is
			// picked up.
			connection.setRequestProperty("Cookie", alchemy.getCookie());

			new StreamUtils().prepareForUrlEncodedFormDataRequest(connection, urlParameters);
			InputStream inputStream = connection.getInputStream();
			jsonData = new StreamUtils().convertStreamToString(inputStream);
			Log.d(TAG, "jsonData = " + jsonData);

			// A body starting with 'Fail' raises RemoteSystemFailureException, caught below,
			// giving false and a retry.
			if (jsonData.startsWith("Fail")) {
				throw new RemoteSystemFailureException("Incorrect Conversation Message Request");
			} else if (jsonData != null && !jsonData.trim().isEmpty()) {
				// One silent login and a recursive resend; with isRetry now true, a second
				// unauthorized reply goes on to the JSON parse instead.
				if (jsonData.contains(UNAUTHORIZED_KEYWORD) && !isRetry) {
					alchemy.doSilentLogin();
					isRetry = true;
					return sendMessage(relationConversation);
				} else {
					JSONObject jsonObject = new JSONObject(jsonData);
					// Only a response typed RelationConversation completes the send; any other
					// type falls through to false.
					if (RelationConversation.class.getSimpleName().equals(jsonObject.getString("type"))) {
						GsonBuilder gsonBuilder = new GsonBuilder();
						new GsonGeneralDeserializer(gsonBuilder);
						Gson gson = gsonBuilder.create();

						RelationConversationActivity.JSONResponse jsonResponse = gson.fromJson(jsonData,
								RelationConversationActivity.JSONResponse.class);

						RelationConversation serverRelationConversation = jsonResponse.getResult();
						Log.d(TAG, "relationConversation = " + serverRelationConversation);
						// For file messages the local isAvailable, isDownloaded and linkShare
						// values are carried over so the replacement keeps them.
						if (relationConversation.getFileMimeType() != null) {
							serverRelationConversation.setIsAvailable(relationConversation.getIsAvailable());
							serverRelationConversation.setIsDownloaded(relationConversation.getIsDownloaded());
							serverRelationConversation.setLinkShare(relationConversation.getLinkShare());
						}
						ChatSessionExtended chatSession = alchemy.getTellMeChatSessionData().getChatSession(
								serverRelationConversation.getChatSessionId());
						Calendar calendar = Calendar.getInstance();
						// The client's create time is kept rather than the server's;
						// Timestamp.valueOf needs its toString in 'yyyy-mm-dd hh:mm:ss.f…' form,
						// so characters 11 to 16 of the result are the hh:mm time.
						Timestamp createTime = Timestamp.valueOf(relationConversation.getCreateTime().toString());

						String createTimeText = createTime.toString();
						serverRelationConversation.setCreateTime(createTime);

						String convertedDate = tellMeStringUtils.convertToDateFormat(calendar, createTime);
						serverRelationConversation.setMessageDate(convertedDate);
						serverRelationConversation.setMessageTime(createTimeText.substring(11, 16));

						// Both session counters go up by one, and the sort key is createTime minus
						// getServerTimeDiff() milliseconds; e.g. a time of T ms with a difference
						// of 2000 stores the Timestamp for T − 2000.
						if (chatSession != null) {
							ContentValues cv = new ContentValues();
							int newContactCount = chatSession.getContactCount() + 1;
							int newSentCount = chatSession.getSentCount() + 1;

							cv.put("contact_count", newContactCount);
							cv.put("sent_count", newSentCount);
							String replaced = String
									.valueOf(new Timestamp(createTime.getTime() - alchemy.getServerTimeDiff()));
							cv.put("chat_session_sort_key", replaced);
							alchemy.getTellMeChatSessionData().updateChatSessionColumns(chatSession.getId(), cv);
						}
						serverRelationConversation.setTypeNotificationStatus(TypeNotificationStatus.Sent);
						// The server copy takes the local auto-increment id, which
						// updateLastEntryStatus and replaceMessage receive with it.
						serverRelationConversation.setAutoIncrementId(relationConversation.getAutoIncrementId());

						alchemy.getTellMeChatSessionData().updateLastEntryStatus(
								serverRelationConversation.getTypeNotificationStatus().ordinal(), chatSessionId,
								serverRelationConversation.getAutoIncrementId());

						alchemy.replaceMessage(serverRelationConversation);
						removeItemFromList(relationConversation);

						return true;
					}
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			// JSON errors, including a non-JSON reply after the single retry, trigger a silent
			// login before returning false.
			e.printStackTrace();
			alchemy.doSilentLogin();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			Log.d(TAG, "JSON Data: '" + jsonData + "'");
			alchemy.doSilentLogin();
		} catch (RemoteSystemFailureException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Delivery time wins when both are set; with neither set it returns false and the item stays
	 * at the head, retried after each backoff wait.
	 */
	private Boolean updateMessageStatus(RelationConversation relationConversation) {
		if (relationConversation.getDeliveryTime() != null) {
			alchemy.updateMessageDeliveryTime(relationConversation);
			removeItemFromList(relationConversation);
			return true;
		} else if (relationConversation.getNotifiedTime() != null) {
			alchemy.updateMessageNotifiedTime(relationConversation);
			removeItemFromList(relationConversation);
			return true;
		}
		return false;
	}

	/**
	 * Acknowledges receipt of another sender's message by POSTing its server id to
	 * conversation-delivered.jsp, then stores the delivery time from the first item of the
	 * returned list. Reply handling matches sendMessage: 'Fail' or an unexpected type gives false,
	 * and an unauthorized reply gets one silent login and resend.
	 */
	private Boolean sendDeliveredNotification(RelationConversation relationConversation) {

		String jsonData = null;
		String urlParameters = null;

		String url = alchemy.getHostAddress() + "/m2m/stdsvc/etkinlik/conversation-delivered.jsp?";
		urlParameters = "id=" + relationConversation.getId();

		url = url + urlParameters;
		try {
			URL url2 = new URL(url);

			HttpURLConnection connection = (HttpURLConnection) url2.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Cookie", alchemy.getCookie());

			InputStream inputStream = connection.getInputStream();
			jsonData = new StreamUtils().convertStreamToString(inputStream);
			Log.d(TAG, "jsonData = " + jsonData);

			connection.disconnect();

			if (jsonData.startsWith("Fail")) {
				throw new RemoteSystemFailureException("Incorrect Delivery Request");
			} else if (!jsonData.trim().isEmpty()) {
				if (jsonData.contains(UNAUTHORIZED_KEYWORD) && !isRetry) {
					alchemy.doSilentLogin();
					isRetry = true;
					return sendDeliveredNotification(relationConversation);
				} else {
					GsonBuilder gsonBuilder = new GsonBuilder();
					new GsonGeneralDeserializer(gsonBuilder);
					Gson gson = gsonBuilder.create();

					RelationConversationActivity.JSONResponseList jsonResponse = gson.fromJson(jsonData,
							RelationConversationActivity.JSONResponseList.class);
					if ("List<RelationConversation>".equals(jsonResponse.getType())) {
						List<RelationConversation> relationConversations = jsonResponse.getResult();
						Log.d(TAG, "List<RelationConversation> Retrieved = " + relationConversations);

						// An empty result list throws IndexOutOfBoundsException, which is not
						// caught here and reaches run's RuntimeException handler.
						RelationConversation serverRelationConversation = relationConversations.get(0);
						alchemy.updateMessageDeliveryTime(serverRelationConversation);

						removeItemFromList(relationConversation);

						return true;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RemoteSystemFailureException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			Log.d(TAG, "JSON Data: '" + jsonData + "'");
			alchemy.doSilentLogin();
		}

		return false;
	}

	/**
	 * Mirrors sendDeliveredNotification against conversation-notified.jsp, storing the notified
	 * time instead. Each acknowledgement removes the item on success, so one queued item yields at
	 * most one acknowledgement.
	 */
	private Boolean sendNotifiedNotification(RelationConversation relationConversation) {
		String jsonData = null;
		String urlParameters = null;

		String url = alchemy.getHostAddress() + "/m2m/stdsvc/etkinlik/conversation-notified.jsp?";
		urlParameters = "id=" + relationConversation.getId();

		url = url + urlParameters;
		try {
			URL url2 = new URL(url);

			HttpURLConnection connection = (HttpURLConnection) url2.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Cookie", alchemy.getCookie());

			InputStream inputStream = connection.getInputStream();
			jsonData = new StreamUtils().convertStreamToString(inputStream);
			Log.d(TAG, "jsonData = " + jsonData);

			connection.disconnect();

			if (jsonData.startsWith("Fail")) {
				throw new RemoteSystemFailureException("Incorrect Notify Request");
			} else if (!jsonData.trim().isEmpty()) {
				if (jsonData.contains(UNAUTHORIZED_KEYWORD) && !isRetry) {
					alchemy.doSilentLogin();
					isRetry = true;
					return sendNotifiedNotification(relationConversation);
				} else {
					GsonBuilder gsonBuilder = new GsonBuilder();
					new GsonGeneralDeserializer(gsonBuilder);
					Gson gson = gsonBuilder.create();

					RelationConversationActivity.JSONResponseList jsonResponse = gson.fromJson(jsonData,
							RelationConversationActivity.JSONResponseList.class);
					if ("List<RelationConversation>".equals(jsonResponse.getType())) {
						List<RelationConversation> relationConversations = jsonResponse.getResult();
						Log.d(TAG, "List<RelationConversation> Retrieved = " + relationConversations);

						RelationConversation serverRelationConversation = relationConversations.get(0);
						alchemy.updateMessageNotifiedTime(serverRelationConversation);

						removeItemFromList(relationConversation);

						return true;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RemoteSystemFailureException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			Log.d(TAG, "JSON Data: '" + jsonData + "'");
			alchemy.doSilentLogin();
		}
		return false;
	}

	/**
	 * Fetches every message of a chat session and appends each to the application's in-memory list
	 * for that session, without checking for ones already present; errors are only printed.
	 */
	@SuppressWarnings("unused")
	private void getChatSessionConversationList(ChatSession chatSession) {
		String urlParameters;
		String chatSessionId = chatSession.getId();
		try {
			URL url = null;
			urlParameters = "chatSessionId=" + chatSessionId;
			url = new URL(alchemy.getHostAddress() + "/m2m/stdsvc/etkinlik/get-messages.jsp?" + urlParameters);

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Cookie", alchemy.getCookie());
			InputStream inputStream = connection.getInputStream();
			String jsonData = new StreamUtils().convertStreamToString(inputStream);
			Log.d(TAG, "jsonData = " + jsonData);
			connection.disconnect();

			if (jsonData != null && !jsonData.trim().isEmpty()) {
				GsonBuilder gsonBuilder = new GsonBuilder();
				new GsonGeneralDeserializer(gsonBuilder);
				Gson gson = gsonBuilder.create();

				RelationConversationActivity.JSONResponseList jsonResponse = gson.fromJson(jsonData,
						RelationConversationActivity.JSONResponseList.class);
				if ("List<RelationConversation>".equals(jsonResponse.getType())) {
					List<RelationConversation> relationConversations = jsonResponse.getResult();
					Log.d(TAG, "List<RelationConversation> Retrieved = " + relationConversations);

					for (RelationConversation relationConversation : relationConversations) {
						alchemy.getChatSessionConversationList(chatSessionId).add(relationConversation);
					}
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uploads one asset over a fresh FTP connection kept in ftpClient and handed to the
	 * application, resuming at the server's file size when the asset already has progress.
	 * Outcomes reach the caller only through the item's flags: I/O and FTP errors call
	 * updateUploadState, an abort calls cancelUploadProccess, and success runs the listener's
	 * completed().
	 */
	private void ftpUpload(final UploaderActivity.Asset currentAsset, RelationConversation relationConversation) {
		FTPClient client = ftpClient = new FTPClient();
		alchemy.setFtpClient(client);

		try {
			client.connect(alchemy.getFtpHost(), alchemy.getFtpPort());
			client.login(alchemy.getFtpUserName(), alchemy.getFtpPassword());
			client.setType(FTPClient.TYPE_BINARY);

			long bytesWrittenTotal = 0;
			int progress = currentAsset.getProgress();
			InputStream uploadStream = null;
			try {

				// Resume a partial upload from the size already on the server
				if (progress > 0) {
					// Worked resume: progress 40 on a 1,000,000-byte asset with 400,000 bytes on
					// the server sets transferred to 400,000, and the upload below skips that many
					// local bytes and restarts the remote file there. Progress 0 or -1 uploads
					// from byte 0.
					bytesWrittenTotal = client.fileSize((String) currentAsset.get("name"));
					currentAsset.setTransferred(Integer.parseInt(String.valueOf(bytesWrittenTotal)));
				}
				uploadStream = alchemy.getContentResolver().openInputStream(
						Uri.parse((String) currentAsset.get("uri")));
				// ftp4j takes the offset twice, as the server restart position and as bytes to
				// skip in the input stream; they must match or the remote file gets misaligned
				// data.
				client.upload(
						(String) currentAsset.get("name"),
						uploadStream, bytesWrittenTotal,
						bytesWrittenTotal, new MyTransferListener(currentAsset, relationConversation));
			} catch (IOException e) {
				updateUploadState(relationConversation);
				e.printStackTrace();
			} catch (FTPIllegalReplyException e) {
				updateUploadState(relationConversation);
				e.printStackTrace();
			} catch (FTPException e) {
				updateUploadState(relationConversation);
				e.printStackTrace();
			} catch (FTPDataTransferException e1) {
				updateUploadState(relationConversation);
				e1.printStackTrace();
			} catch (FTPAbortedException e2) {
				cancelUploadProccess(relationConversation);
				e2.printStackTrace();

			} finally {
				// The local stream is closed whatever the outcome; the FTP connection is closed
				// afterwards by disconnectFtp.
				if (uploadStream != null) {
					try {
						uploadStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (IOException e) {
			updateUploadState(relationConversation);
			e.printStackTrace();
		} catch (FTPIllegalReplyException e) {
			updateUploadState(relationConversation);
			e.printStackTrace();
		} catch (FTPException e) {
			updateUploadState(relationConversation);
			e.printStackTrace();
		}
		// Runs on every path, including ones where an error handler already disconnected; the
		// isConnected check turns a second call into a no-op.
		disconnectFtp();
	}

	/**
	 * Receives ftp4j transfer callbacks and mirrors byte counts into the asset, the item and the
	 * database, refreshing the open conversation screen when it shows this message's session. The
	 * asset's transferred value is the running total that each chunk is added to.
	 */
	public class MyTransferListener implements FTPDataTransferListener {
		RelationConversation relationConversation;
		UploaderActivity.Asset currentAsset;

		int totalLength;

		public MyTransferListener(UploaderActivity.Asset currentAsset, RelationConversation relationConversation) {
			this.currentAsset = currentAsset;
			this.relationConversation = relationConversation;
			// Length must be stored as an Integer; a length of 0 makes the progress division throw
			// ArithmeticException.
			totalLength = (Integer) currentAsset.get("length");
		}

		/**
		 * Takes the cumulative byte count. Percent uses long arithmetic so bytes × 100 cannot
		 * overflow int above about 21 MB; e.g. 5,000,000 of 20,000,000 bytes gives 500,000,000 /
		 * 20,000,000 = 25. The same values go to the asset, the item and the database row.
		 */
		private void applyFileUploadProgress(int incrementalUploadProgress) {
			int transferredSoFar = incrementalUploadProgress;
			int progress = (int) ((incrementalUploadProgress * 100L) / totalLength);

			currentAsset.setProgress(progress);
			currentAsset.setTransferred(transferredSoFar);

			relationConversation.setProgress(progress);
			relationConversation.setProgressInBytes(transferredSoFar);

			alchemy.getTellMeRelationConversationData().updateProgressBytes(
					relationConversation.getAutoIncrementId(), transferredSoFar, progress);
		}

		@Override
		public void started() {
			// A fresh upload shows 0 at once; a resumed one keeps the transferred value set in
			// ftpUpload.
			int progress = currentAsset.getProgress();
			if (progress == 0) {
				applyFileUploadProgress(0);
			}

			// The screen is refreshed only when it is the conversation screen for the same session
			// and the message is not of a type starting 'application/vnd.alchemy.group-'.
			if (alchemy.getActivityStarted() != null
					&& alchemy.getActivityStarted() instanceof RelationConversationActivity) {
				if (!relationConversation.getFileMimeType().startsWith("application/vnd.alchemy.group-")
						&& alchemy.getChatSessionId().equals(relationConversation.getChatSessionId())) {
					((RelationConversationActivity) alchemy.getActivityStarted()).update(relationConversation,
							false);
				}
			}
		}

		@Override
		public void transferred(int incrementalUploadProgress) {
			// Adds this chunk to the running total: resumed at 400,000 bytes, a chunk of 8,192
			// brings it to 408,192.
			applyFileUploadProgress(currentAsset.getTransferred() + incrementalUploadProgress);

			if (alchemy.getActivityStarted() != null
					&& alchemy.getActivityStarted() instanceof RelationConversationActivity) {
				if (!relationConversation.getFileMimeType().startsWith("application/vnd.alchemy.group-")
						&& alchemy.getChatSessionId().equals(relationConversation.getChatSessionId())) {
					((RelationConversationActivity) alchemy.getActivityStarted())
							.updateRow(relationConversation);
				}
			}
		}

		@Override
		public void completed() {
			// Sets the total to the full length so progress ends at exactly 100.
			int incrementalUploadProgress = (Integer) currentAsset.get("length");
			applyFileUploadProgress(incrementalUploadProgress);
			relationConversation.setTypeUploadError(TypeUploadError.None.getTypeIndexValue());
			relationConversation.setIsAvailable(true);
			relationConversation.setIsCanceled(false);
			alchemy.updateMessageAfterDownload(relationConversation);

			Log.d(TAG, "ALCHEMY - FTP UPLOAD COMPLETED");
		}

		@Override
		public void aborted() {
			// -1 marks a broken transfer: sendMessage sees progress != 100 and uploads again, and
			// ftpUpload does not resume from -1.
			int progress = -1;
			currentAsset.setProgress(progress);
			cancelUploadProccess(relationConversation);

			Log.d(TAG, "ALCHEMY - FTP UPLOAD ABORTED");
		}

		@Override
		public void failed() {
			// Same -1 marker as aborted(), but the item is marked PROGRESS_FAIL instead of
			// cancelled.
			int progress = -1;

			currentAsset.setProgress(progress);
			updateUploadState(relationConversation);

			Log.d(TAG, "ALCHEMY - FTP UPLOAD FAILED");
		}
	}

	/**
	 * Fetches one chat session from get-chat-session.jsp and stores it locally after conversion;
	 * it has no unauthorized retry, and a 'Fail' reply or any error is only printed.
	 */
	public void updateChatSession(ChatSession chatSessionNew) {
		String jsonData;
		jsonData = null;
		String urlParameters;

		String url = alchemy.getHostAddress() + "/m2m/stdsvc/etkinlik/get-chat-session.jsp?";
		urlParameters = "chatSessionId=" + chatSessionNew.getId();

		url = url + urlParameters;
		try {
			URL url2 = new URL(url);

			HttpURLConnection connection = (HttpURLConnection) url2.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Cookie", alchemy.getCookie());

			InputStream inputStream = connection.getInputStream();
			jsonData = new StreamUtils().convertStreamToString(inputStream);
			Log.d(TAG, "jsonData = " + jsonData);

			if (jsonData.startsWith("Fail")) {
				throw new RemoteSystemFailureException("Incorrect Get ChatSession Request");
			} else if (!jsonData.trim().isEmpty()) {
				GsonBuilder gsonBuilder = new GsonBuilder();
				new GsonGeneralDeserializer(gsonBuilder);
				Gson gson = gsonBuilder.create();

				UpdaterService.JSONResponseChatSession jsonResponseChatSession = gson.fromJson(jsonData,
						UpdaterService.JSONResponseChatSession.class);
				if ("ChatSession".equals(jsonResponseChatSession.getType())) {
					Log.d(TAG, "ChatSession = " + jsonResponseChatSession.getResult());
					ChatSession chatSession = jsonResponseChatSession.getResult();

					alchemy.getTellMeChatSessionData().updateChatSession(
							alchemy.getTellMeChatSessionData().chatSessionConverter(chatSession));

				}
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RemoteSystemFailureException e) {
			e.printStackTrace();

		}
	}

	/**
	 * Cancellation: the item is left available, flagged cancelled, removed from the upload map,
	 * the application queue and this worker's queue, then persisted. Back in sendMessage the
	 * cancelled flag makes it return false, so run still waits one backoff period before moving
	 * on.
	 */
	private void cancelUploadProccess(RelationConversation relationConversation) {
		relationConversation.setTypeUploadError(TypeUploadError.None.getTypeIndexValue());
		relationConversation.setIsAvailable(true);
		relationConversation.setIsCanceled(true);

		alchemy.removeItemFromHashMapFiles(relationConversation.getMessageNo());
		alchemy.getListMessageProcessorQueue().remove(relationConversation);
		removeItemFromList(relationConversation);
		alchemy.updateMessageAfterDownload(relationConversation);

		disconnectFtp();
	}

	/**
	 * Failure: the item becomes PROGRESS_FAIL, unavailable and at progress 0, is persisted and the
	 * connection closed; sendMessage then returns false and the send is retried after the backoff
	 * wait.
	 */
	private void updateUploadState(RelationConversation relationConversation) {
		relationConversation.setTypeUploadError(TypeUploadError.PROGRESS_FAIL.getTypeIndexValue());
		relationConversation.setIsAvailable(false);
		relationConversation.setProgress(0);
		alchemy.updateMessageAfterDownload(relationConversation);
		disconnectFtp();
	}

	// This worker's own client: another chat's worker may be uploading at the same time.
	private FTPClient ftpClient;

	/**
	 * Sends QUIT before closing (disconnect(true)) and clears the application's reference; the
	 * check skips clients never connected or already closed, so repeated calls do nothing.
	 */
	private void disconnectFtp() {
		if (ftpClient != null && ftpClient.isConnected()) {
			try {
				ftpClient.disconnect(true);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (FTPIllegalReplyException e) {
				e.printStackTrace();
			} catch (FTPException e) {
				e.printStackTrace();
			}
			alchemy.setFtpClient(null);
		}
	}

	/**
	 * Package-level accessors for the retry key and counter that processMessage and run use for
	 * backoff.
	 */
	void setTryingMessage(String tryingMessage) {
		this.tryingMessage = tryingMessage;
	}

	void setTryingMessageSameCount(int tryingMessageSameCount) {
		this.tryingMessageSameCount = tryingMessageSameCount;
	}

	String getTryingMessage() {
		return tryingMessage;
	}

	int getTryingMessageSameCount() {
		return tryingMessageSameCount;
	}

	List<RelationConversation> getListRelationConversation() {
		return this.listRelationConversation;
	}

	/**
	 * notify wakes this worker's run thread from its current timed wait, so the new item is
	 * handled without waiting out the 150 s idle or a backoff.
	 */
	void addMessage(RelationConversation listMessage) {
		listRelationConversation.add(listMessage);
		synchronized (lockProcessor) {
			lockProcessor.notify();
		}
	}

	/**
	 * Adds without notifying: these items are picked up when the current wait expires or after
	 * notifyWorker.
	 */
	void addMessages(List<RelationConversation> listMessages) {
		this.listRelationConversation.addAll(listMessages);
	}

	public Future<MessageProcessorWorker> getFuture() {
		return future;
	}

	public void setFuture(Future<MessageProcessorWorker> future) {
		this.future = future;
	}

	/**
	 * Removes by equals while holding the list's own monitor, which is the lock the synchronized
	 * wrapper uses, so the removal and the size logged after it happen together; an absent item
	 * leaves the list unchanged.
	 */
	public void removeItemFromList(RelationConversation relationConversation) {
		Log.d(TAG, "Start remove item from queue. Queue size : " + listRelationConversation.size());
		synchronized (listRelationConversation) {
			listRelationConversation.remove(relationConversation);
			Log.d(TAG, "Item removed from queue. Queue size : " + listRelationConversation.size());
		}

	}

}
