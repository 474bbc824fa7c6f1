package tr.com.elrelix.etkinlik;

import android.app.ProgressDialog;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.base.exception.RemoteSystemFailureException;
import tr.com.elrelix.dal.chatsession.ChatSessionExtended;
import tr.com.elrelix.etkinlik.helper.TypeNotificationStatus;
import tr.com.elrelix.etkinlik.json.GsonGeneralDeserializer;
import tr.com.elrelix.etkinlik.model.ChatSession;
import tr.com.elrelix.etkinlik.model.LookupChatGroup;
import tr.com.elrelix.etkinlik.model.RelationConversation;
import tr.com.elrelix.tools.BaseNetworkNeedingRequestAsyncTask;
import tr.com.elrelix.tools.TellMeStringUtils;
import tr.com.elrelix.tools.helper.StreamUtils;
import tr.com.elrelix.tools.json.JSONResponseAbstract;
import tr.com.elrelix.tools.json.JSONResponseListAbstract;
import tr.com.zalviro.R;

/*
 * Conversation screen. Holds the network request handlers for loading,
 * notifying and delivering conversation messages, the asset progress helper,
 * and a small delayed-hide runnable for the previous-date label.
 */
public class RelationConversationActivity extends AlchemyBaseActivity {
	private static final String TAG = RelationConversation.class.getSimpleName();
	
	private TextView textViewPrevDate;
	
	public URL url;
	
	/**
	 * Size of the shown list plus the last fetched page.
	 */
	private int maxMessageCount;

	// Data
	private List<RelationConversation> listRelationConversation;
	
	private ChatSessionExtended currChatSession;
	
	private DoGetListRelationConversationRequestHandler doGetListRelationConversationRequestHandler;
	private DoSendNotifyRequestHandler doSendNotifyRequestHandler;
	private DoFollowFeedRequestHandler doFollowFeedRequestHandler;
	
	public static class JSONResponseList extends JSONResponseListAbstract<RelationConversation> {
		private List<RelationConversation> result;

		@Override
		public List<RelationConversation> getResult() {
			return result;
		}

		@Override
		public void setResult(List<RelationConversation> result) {
			this.result = result;
		}
	}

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

	private class DoGetListRelationConversationRequestHandler extends BaseNetworkNeedingRequestAsyncTask<ChatSessionExtended, List<RelationConversation>> {
		private String chatSessionId;

		protected DoGetListRelationConversationRequestHandler(AlchemyBaseActivity activity) {
			super(activity, null);
		}
		@Override
		protected List<RelationConversation> onNetworkNeedingBackgroundProcessCall(ChatSessionExtended... args) throws Exception {
			ChatSessionExtended aChatSession = args[0];
			chatSessionId = aChatSession.getId();
			// Only JsonSyntaxException leads to another attempt, after a silent login. I/O errors
			// and a "Fail" reply leave the method as exceptions.
			for (int failCount=0; failCount<3; failCount++) {
				String jsonData = null;
				try {
					String olderThan=String.valueOf(aChatSession.getOldestMessageTime());
					// String.valueOf turns a null time into the text "null", so that text is
					// tested too. With no oldest time the query starts from now and returns the
					// newest page.
					if ((olderThan==null) || olderThan.isEmpty() || olderThan.equals("null")) olderThan = String.valueOf(new Timestamp(System.currentTimeMillis()));
					url = new URL(alchemy.getHostAddress() + "/m2m/stdsvc/etkinlik/get-messages.jsp?chatSessionId=" + chatSessionId + 
							((olderThan!=null) ? ("&before="+Uri.encode(olderThan)) : "") +
							"");
					HttpURLConnection hurl = (HttpURLConnection) url.openConnection();
			        hurl.setRequestMethod("POST");
			        hurl.setRequestProperty("Cookie", alchemy.getCookie());
			        InputStream in = hurl.getInputStream();
			        jsonData = new StreamUtils().convertStreamToString(in);
					Log.d(TAG, "jsonData = " +jsonData);
			        hurl.disconnect();
			        if (jsonData.startsWith("Fail")) {
						throw new RemoteSystemFailureException("Incorrect Signup Request");
					}
			        if (!jsonData.trim().isEmpty()) {
			        	GsonBuilder gsonBuilderResponse = new GsonBuilder();
			            GsonGeneralDeserializer gsonGeneralDeserializer = new GsonGeneralDeserializer(gsonBuilderResponse);
						Gson gson = gsonBuilderResponse.create();
						JSONResponseList jsonResponseRelationConversations = gson.fromJson(jsonData, JSONResponseList.class);
						// A reply of any other type returns nothing here and falls through to the
						// next pass, so it is requested again, up to three attempts in all.
						if ("List<RelationConversation>".equals(jsonResponseRelationConversations.getType())) {
							List<RelationConversation> listRelationConversations = jsonResponseRelationConversations.getResult();
							// A null list from the server gives null, not an empty list, so
							// callers must handle both.
							if (listRelationConversations == null) {
								return null;
							} else {
								Log.d(TAG, "List<RelationConversation> Retrieved = "+listRelationConversations);
								for (RelationConversation r : listRelationConversations) {
									if (r.getFileMimeType()!=null) alchemy.saveThumbnailImage(r);
									
									String t = r.getMessage().getSenderChateeId();
									// A sender that differs from the own chatee id and has no
									// local chatee is added as an unknown contact before the
									// messages are stored.
									if ((alchemy.getChateeId()!=t) && (alchemy.getChatee(t)==null)) {
										alchemy.addUnknownContact(alchemy.reachOutAndTouchChatee(t));
									}
								}
								if (!listRelationConversations.isEmpty()) {
									alchemy.getTellMeRelationConversationData().insertOldRelationConversation(listRelationConversations);
									// Sets the count to the messages already on screen plus this
									// page, e.g. 20 shown and 15 fetched give 35.
									// listRelationConversation must already be non-null here.
									maxMessageCount = listRelationConversation.size() + listRelationConversations.size();
									RelationConversation r = listRelationConversations.get(0);
									if (currChatSession==null) {
										// Looked up from local storage by the first message's
										// session id, but only when no session has been set yet.
										currChatSession = alchemy.getTellMeChatSessionData().getChatSession(listRelationConversations.get(0).getChatSessionId());
									}
									// The page is read as newest first: its last element is the
									// oldest and becomes the "before" cursor for the next page,
									// while element 0 is the newest and feeds the session's last
									// entry below.
									currChatSession.setOldestMessageTime(listRelationConversations.get(listRelationConversations.size()-1).getCreateTime());
									// The session summary is only rewritten when nothing is on
									// screen yet. Older pages loaded while scrolling must not
									// replace the latest entry.
									if (listRelationConversation.isEmpty()) {
										// Group-type messages use the cached display text instead
										// of the raw message text for the session summary.
										if (
												(r.getFileMimeType()!=null) 
												&& (r.getFileMimeType().startsWith("application/vnd.alchemy.group-"))
												) {
											currChatSession.setLastEntry(alchemy.getCacheMessageText(r));
										} else {
											currChatSession.setLastEntry(r.getMessageText());
										}
										currChatSession.setLastEntryMessageId(r.getAutoIncrementId());
                    					currChatSession.setLastEntryFileMimeType(r.getFileMimeType());
                    					currChatSession.setMessageTypeIndex(alchemy.getMessageType(r.getFileMimeType()).ordinal());
                    					currChatSession.setTypeLastEntrySign(TypeNotificationStatus.Sent);
                    					currChatSession.setLastEntryChateeId(r.getMessage().getSenderChateeId());
									}
									alchemy.getTellMeChatSessionData().updateChatSession(currChatSession);
								}
								return listRelationConversations;
							}
				        } else {
				        	return null;
				        }
			        }
				} catch (MalformedURLException e) {
					e.printStackTrace();
					return null;
			    } catch (JsonSyntaxException e) {
		            e.printStackTrace();
					Log.d(TAG, "JSON Data: '" + jsonData + "'");
					alchemy.doSilentLogin();
		        } 
			}
			return null;
		}
		
		/**
		 * Reports delivery for messages that have neither a delivery time nor a notified time. The
		 * map links each returned id back to the local object so its delivery time can be stored.
		 */
		public void sendReceivedStatus(List<RelationConversation> relationConversations) {
			Map<Object, RelationConversation> mapRelationConversation = new HashMap<Object, RelationConversation>();

			String u = alchemy.getHostAddress() + "/m2m/stdsvc/etkinlik/conversation-delivered.jsp?";
			boolean isDeliveredAll = true;
			for (RelationConversation r : relationConversations) {
				if (r.getDeliveryTime()==null) {
					if(r.getNotifiedTime()==null) {
						u += "id=" + r.getId() + "&";
						mapRelationConversation.put(r.getId(), r);
						isDeliveredAll = false;
					}
				}
			}
			if (!isDeliveredAll) {
				for (int failCount=0; failCount<3; failCount++) {
					String jsonData = null;
					try {
						// The query ends with a parameter set to the current milliseconds, so each
						// attempt sends a different URL, e.g. "?id=7&id=9&<name>=1700000000000".
						HttpURLConnection hurl = (HttpURLConnection) new URL(u + TellMeStringUtils.getDynamicParamName() + "=" + System.currentTimeMillis()).openConnection();
				        hurl.setRequestMethod("POST");
				        hurl.setRequestProperty("Cookie", alchemy.getCookie());
				        InputStream in = hurl.getInputStream();
				        jsonData = new StreamUtils().convertStreamToString(in);
						Log.d(TAG, "jsonData = " +jsonData);
				        hurl.disconnect();
				        if (jsonData.startsWith("Fail")) {
							throw new RemoteSystemFailureException("Incorrect Signup Request");
						}
				        if (!jsonData.trim().isEmpty()) {
				        	GsonBuilder gsonBuilderResponse = new GsonBuilder();
				            GsonGeneralDeserializer gsonGeneralDeserializer = new GsonGeneralDeserializer(gsonBuilderResponse);
							Gson gson = gsonBuilderResponse.create();
							JSONResponseList jsonResponseRelationConversations = gson.fromJson(jsonData, JSONResponseList.class);
							if ("List<RelationConversation>".equals(jsonResponseRelationConversations.getType())) {
								List<RelationConversation> listRelationConversations = jsonResponseRelationConversations.getResult();
								Log.d(TAG, "List<RelationConversation> Retrieved = "+listRelationConversations);
								for (RelationConversation r : listRelationConversations) {
									RelationConversation t = mapRelationConversation.get(r.getId());
									t.setDeliveryTime(r.getDeliveryTime());
									alchemy.updateDisc(t);
								}
							}
				        } 
					} catch (MalformedURLException e) {
						e.printStackTrace();
						return;
					} catch (IOException e) {
						e.printStackTrace();
				    } catch (JsonSyntaxException e) {
			            e.printStackTrace();
						Log.d(TAG, "JSON Data: '" + jsonData + "'");
						alchemy.doSilentLogin();
			        } catch (RemoteSystemFailureException e) {
						e.printStackTrace();
						return;
					}
				}
			}
		}
		
		/**
		 * Same flow as sendReceivedStatus, but it selects messages only by a missing notified time
		 * and stores the returned notified time.
		 */
		public void sendNotifiededStatus(List<RelationConversation> relationConversations) {
			Map<Object, RelationConversation> mapRelationConversation = new HashMap<Object, RelationConversation>();

			String u = alchemy.getHostAddress() + "/m2m/stdsvc/etkinlik/conversation-notified.jsp?";
			boolean isNotifiedAll = true;
			for (RelationConversation r : relationConversations) {
				if(r.getNotifiedTime()==null) {
					u += "id=" + r.getId() + "&";
					mapRelationConversation.put(r.getId(), r);
					isNotifiedAll = false;
				}
			}
			if (!isNotifiedAll) {
				for (int failCount=0; failCount<3; failCount++) {
					String jsonData = null;
					try {
						HttpURLConnection hurl = (HttpURLConnection) new URL(u + TellMeStringUtils.getDynamicParamName() + "=" + System.currentTimeMillis()).openConnection();
				        hurl.setRequestMethod("POST");
				        hurl.setRequestProperty("Cookie", alchemy.getCookie());
				        InputStream in = hurl.getInputStream();
				        jsonData = new StreamUtils().convertStreamToString(in);
						Log.d(TAG, "jsonData = " +jsonData);
				        hurl.disconnect();
				        if (jsonData.startsWith("Fail")) {
							throw new RemoteSystemFailureException("Incorrect Signup Request");
						}
				        if (!jsonData.trim().isEmpty()) {
				        	GsonBuilder gsonBuilderResponse = new GsonBuilder();
				            GsonGeneralDeserializer gsonGeneralDeserializer = new GsonGeneralDeserializer(gsonBuilderResponse);
							Gson gson = gsonBuilderResponse.create();
							JSONResponseList jsonResponseRelationConversations = gson.fromJson(jsonData, JSONResponseList.class);
							if ("List<RelationConversation>".equals(jsonResponseRelationConversations.getType())) {
								List<RelationConversation> listRelationConversations = jsonResponseRelationConversations.getResult();
								Log.d(TAG, "List<RelationConversation> Retrieved = "+listRelationConversations);
								for (RelationConversation r : listRelationConversations) {
									RelationConversation t = mapRelationConversation.get(r.getId());
									t.setNotifiedTime(r.getNotifiedTime());
									alchemy.updateDisc(t);
								}
							}
				        } 
					} catch (MalformedURLException e) {
						e.printStackTrace();
						return;
					} catch (IOException e) {
						e.printStackTrace();
				    } catch (JsonSyntaxException e) {
			            e.printStackTrace();
						Log.d(TAG, "JSON Data: '" + jsonData + "'");
						alchemy.doSilentLogin();
			        } catch (RemoteSystemFailureException e) {
						e.printStackTrace();
						return;
					}
				}
			}
		}

		@Override
		protected void onException(Exception exception, ChatSessionExtended... params) {
			alchemy.handleGeneralExceptions(RelationConversationActivity.this, exception);			
		}

		@Override
		protected void onSuccess(List<RelationConversation> result) {
			// When the started activity is the chat list, that list is refreshed in place of this
			// screen.
			if (alchemy.getActivityStarted() instanceof ChatGroupsAndChatsActivity) {
				((ChatGroupsAndChatsActivity)alchemy.getActivityStarted()).update();
			} else {
				RelationConversationActivity.this.update(result);
			}
		}

		@Override
		protected void reset() {
			// Clears the activity's reference so a new load handler can be created later.
			doGetListRelationConversationRequestHandler = null;
		}
	}

	private class DoSendNotifyRequestHandler extends BaseNetworkNeedingRequestAsyncTask<List<RelationConversation>, List<RelationConversation>> {
		protected DoSendNotifyRequestHandler(AlchemyBaseActivity activity) {
			super(activity, null);
		}
		@Override
		protected List<RelationConversation> onNetworkNeedingBackgroundProcessCall(List<RelationConversation>... args) throws Exception {
			// Builds one "id=" parameter per message not yet notified. The trailing "&" is joined
			// to the time-based parameter added per attempt.
			String u = alchemy.getHostAddress() + "/m2m/stdsvc/etkinlik/conversation-notified.jsp?";
			List<RelationConversation> relationConversations = args[0];
			for (RelationConversation r : relationConversations) {
				if(r.getNotifiedTime()==null) {
					u += "id=" + r.getId() + "&";
				}
			}
			for (int failCount=0; failCount<3; failCount++) {
				String jsonData = null;
				try {
					HttpURLConnection hurl = (HttpURLConnection) new URL(u + TellMeStringUtils.getDynamicParamName() + "=" + System.currentTimeMillis()).openConnection();
			        hurl.setRequestMethod("POST");
			        hurl.setRequestProperty("Cookie", alchemy.getCookie());
			        InputStream in = hurl.getInputStream();
			        jsonData = new StreamUtils().convertStreamToString(in);
					Log.d(TAG, "jsonData = " +jsonData);
			        hurl.disconnect();
			        if (jsonData.startsWith("Fail")) {
						throw new RemoteSystemFailureException("Incorrect Signup Request");
					}
			        if (!jsonData.trim().isEmpty()) {
			        	GsonBuilder gsonBuilderResponse = new GsonBuilder();
			            GsonGeneralDeserializer gsonGeneralDeserializer = new GsonGeneralDeserializer(gsonBuilderResponse);
						Gson gson = gsonBuilderResponse.create();
						JSONResponseList jsonResponseRelationConversations = gson.fromJson(jsonData, JSONResponseList.class);
						if ("List<RelationConversation>".equals(jsonResponseRelationConversations.getType())) {
							List<RelationConversation> listRelationConversations = jsonResponseRelationConversations.getResult();
							for (RelationConversation r : listRelationConversations) {
								alchemy.updateMessageNotifiedTime(r);
							}
							return listRelationConversations;
						}
			        } 
				} catch (MalformedURLException e) {
					e.printStackTrace();
					return relationConversations;
				} catch (IOException e) {
					e.printStackTrace();
			    } catch (JsonSyntaxException e) {
		            e.printStackTrace();
					Log.d(TAG, "JSON Data: '" + jsonData + "'");
					alchemy.doSilentLogin();
		        } catch (RemoteSystemFailureException e) {
					e.printStackTrace();
					return relationConversations;
				}
			}
			return relationConversations;

		}

		@Override
		protected void onException(Exception exception, List<RelationConversation>... params) {
			sendNotifiedStatusAsMessage(params[0]);			
		}

		@Override
		protected void onSuccess(List<RelationConversation> result) {
			// Failed requests return the input list unchanged, so a first entry that still has no
			// notified time triggers the message fallback. An empty result sends nothing.
			if (!result.isEmpty() && (result.get(0).getNotifiedTime() == null)) {
				sendNotifiedStatusAsMessage(result);
			} 
		}

		@Override
		protected void reset() {
			// Clears the activity's reference to this task.
			doSendNotifyRequestHandler=null;
		}
	}

	/**
	 * Map-backed transfer state for one asset, keyed by the KEY_ constants.
	 */
	public class Asset extends HashMap<String, Object> {
		public static final String KEY_NAME = "name";
	    public static final String KEY_FILE_MIME_TYPE = "fileMimeType";
	    public static final String KEY_PROGRESS_REMAIN = "progressRemain";
	    public static final String KEY_PROGRESS = "progress";
	    public static final String KEY_PROGRESS_TEXT = "progressText";
	    public static final String KEY_TRANSFERRED = "transferred";
	    public static final String KEY_LENGTH = "length";
	    public static final String KEY_URI = "uri";
	    public static final String KEY_THUMBNAIL = "thumbnail";
		
	    public void setTransferred(int transferred) {
	    	int length = (Integer)get(KEY_LENGTH);
	    	put(KEY_TRANSFERRED, transferred);
	    	// Integer division truncates, e.g. 512 of 2048 gives 25. KEY_LENGTH must hold a
	    	// non-zero Integer, and transferred*100 must fit in an int, which holds only up to
	    	// 21,474,836.
	    	setProgress(transferred*100/length);
	    }
	    
	    public int getTransferred() {
	    	// Unboxing throws NullPointerException if no transfer value has been put yet.
	    	return (Integer)get(KEY_TRANSFERRED);
	    }
	    
	    public void setProgress(int progress) {
	    	put(KEY_PROGRESS, progress);
	    	// Keeps progress and remaining progress summing to 100. The text puts the percent sign
	    	// first, e.g. "%25".
	    	put(KEY_PROGRESS_REMAIN, 100 - progress);
	    	put(KEY_PROGRESS_TEXT, "%" + Integer.toString(progress));
	    }
	    
	    public int getProgress() {
	    	return (Integer)get(KEY_PROGRESS);
	    }
	}
	

	/**
	 * Hides the previous-date label when run. Once cancelled, an instance stays inert, so a run
	 * already queued does nothing. Each new schedule needs a fresh instance.
	 */
	private class TextViewPrevDateCloseAction implements Runnable {
		private boolean cancelled = false;

		@Override
		public void run() {
			if (cancelled) return;
			textViewPrevDate.setVisibility(View.GONE);
		}
		
		public void cancel() {
			cancelled = true;
		}
	}
	
	private class DoFollowFeedRequestHandler extends BaseNetworkNeedingRequestAsyncTask<LookupChatGroup, ChatSession> {

		private ProgressDialog progressDialog;
		
		protected DoFollowFeedRequestHandler(AlchemyBaseActivity activity, int timeoutPeriod) {
			super(activity, null);
			this.setTimeoutPeriod(timeoutPeriod);
			// The activity's shared dialog is shown by progress updates and dismissed in reset.
			progressDialog = activity.getProgressDialog();
		}

		@Override
		protected ChatSession onNetworkNeedingBackgroundProcessCall(LookupChatGroup... args) throws Exception {
			for (int failCount=0; failCount<3; failCount++) {
				String chatGroupId = args[0].getId();
				String jsonData = null;
				try {
					URL url = new URL(alchemy.getHostAddress() + "/m2m/stdsvc/etkinlik/follow-feed.jsp?groupId=" + chatGroupId);
					HttpURLConnection hurl = (HttpURLConnection) url.openConnection();
					hurl.setRequestMethod("POST");
					hurl.setRequestProperty("Cookie", alchemy.getCookie());
					InputStream in = hurl.getInputStream();
					jsonData = new StreamUtils().convertStreamToString(in);
					Log.d(TAG, "follow-feed.jsonData = " +jsonData);
					hurl.disconnect();
					if (jsonData.startsWith("Fail")) {
						throw new RemoteSystemFailureException("Incorrect Chat Request");
					}
					// An empty reply causes another attempt. A reply of another type returns null
					// at once.
					if (!jsonData.trim().isEmpty()) {
						GsonBuilder gsonBuilderResponse = new GsonBuilder();
						GsonGeneralDeserializer gsonGeneralDeserializer = new GsonGeneralDeserializer(gsonBuilderResponse);
						Gson gson = gsonBuilderResponse.create();
						JSONResponseChatSession jsonResponseChatSession = gson.fromJson(jsonData, JSONResponseChatSession.class);
						if (ChatSession.class.getSimpleName().equals(jsonResponseChatSession.getType())) {
							Log.d(TAG, "chatSession Retrieved = " + jsonResponseChatSession.getResult());
							return jsonResponseChatSession.getResult();
						} else {
							return null;
						}
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					return null;
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
					Log.d(TAG, "JSON Data: '" + jsonData + "'");
					alchemy.doSilentLogin();
				}
			}
			return null;
		}

		@Override
		protected void onException(Exception exception, LookupChatGroup... params) {
			alchemy.handleGeneralExceptions(activity, exception);			
		}

		@Override
		protected void onSuccess(ChatSession result) {
			ChatSessionExtended aChatSession = alchemy.getTellMeChatSessionData().chatSessionConverter(result);
			// Removing before putTop moves the followed session to the top instead of leaving it
			// at its old position.
			alchemy.getMapChatSession().remove(aChatSession.getId());
			alchemy.getMapChatSession().putTop(aChatSession);
			alchemy.setChatSession(aChatSession);
			currChatSession = aChatSession;

			alchemy.getTellMeChatSessionData().updateChatSession(aChatSession);
			
			Toast toast = alchemy.getToastBody(RelationConversationActivity.this, Toast.LENGTH_SHORT);
			toast.setText(getString(R.string.groupProfile_feedGroup_followed_info));
			toast.show();
			
			// The tool message appears only for an active session.
			if (aChatSession.getActive()) showToolMessage();

		}

		@Override
		protected void reset() {
			// Clears the activity's reference to this task before dismissing the dialog.
			doFollowFeedRequestHandler = null;
			// Dismisses the dialog on every ending, whether the task succeeded or failed.
			progressDialog.dismiss();
		}	

		@Override
		protected void onProgressUpdate(final String... progress) {
			progressDialog.setMessage(getString(R.string.general_please_wait));
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}	
		}

		private class JSONResponseChatSession extends JSONResponseAbstract<ChatSession> {

			private ChatSession result;
			
			public JSONResponseChatSession() {
			}

			@Override
			public ChatSession getResult() {
				return result;
			}

			@Override
			public void setResult(ChatSession result) {
				this.result = result;
			}
		}
	}
}
