/*
 * Runs as a sticky Android background service that keeps a scheduled message processor and a
 * push-listener thread going while the network is up, and re-arms a periodic alarm on each start
 * so the system starts it again. onStartCommand either submits the processor and sets alchemy's
 * shared running flag, or asks the live listener for a heartbeat, or does nothing without network;
 * then it opens a new push link when none is alive. Push callbacks convert each PushMessage to a
 * RelationConversation and hand it to alchemy, and heartbeat replies are matched against the
 * stored HeartBeat, with a mismatch replacing the listener. Device registration and message
 * fetches are HTTP POSTs carrying alchemy's cookie, parsed with Gson. onDestroy stops the
 * processor and the listener and clears the shared state.
 */
package tr.com.elrelix.etkinlik.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import tr.com.elrelix.base.exception.RemoteSystemFailureException;
import tr.com.elrelix.base.intent.NEW_ANNOUNCEMENT;
import tr.com.elrelix.base.service.AlchemyBaseService;
import tr.com.elrelix.etkinlik.ChatGroupsAndChatsActivity;
import tr.com.elrelix.etkinlik.IncomingCallActivity;
import tr.com.elrelix.etkinlik.RelationConversationActivity;
import tr.com.elrelix.etkinlik.helper.TypeApplicationState;
import tr.com.elrelix.etkinlik.json.GsonGeneralDeserializer;
import tr.com.elrelix.etkinlik.model.ChatSession;
import tr.com.elrelix.etkinlik.model.Chatee;
import tr.com.elrelix.etkinlik.model.RelationConversation;
import tr.com.elrelix.telnet.client.android.AndroidMobileDeviceInfoManager;
import tr.com.elrelix.telnet.client.helper.EnumTypeNotificationService;
import tr.com.elrelix.telnet.client.helper.HeartBeat;
import tr.com.elrelix.telnet.client.model.MobileDevice;
import tr.com.elrelix.telnet.client.model.PushMessage;
import tr.com.elrelix.telnet.client.observer.IAlchemyPushMessageListener;
import tr.com.elrelix.telnet.client.observer.IAlchemyRegisterListener;
import tr.com.elrelix.telnet.client.service.PushMessageListenerService;
import tr.com.elrelix.tools.MessageProcessor;
import tr.com.elrelix.tools.TellMeStringUtils;
import tr.com.elrelix.tools.helper.AMSConverter;
import tr.com.elrelix.tools.helper.StreamUtils;
import tr.com.elrelix.tools.json.JSONResponseAbstract;

public class UpdaterService extends AlchemyBaseService implements IAlchemyRegisterListener, IAlchemyPushMessageListener 
{
	private static final String TAG = "UpdaterService";
	/**
	 * Built once when the class loads, from the NEW_ANNOUNCEMENT action name.
	 */
	public static final IntentFilter FILTER_NEW_ANNOUNCEMENT = new IntentFilter(NEW_ANNOUNCEMENT.name);    
	public static final String EXTRA_NEW_ANNOUNCEMENT_COUNT = "EXTRA_NEW_ANNOUNCEMENT_COUNT";
	public static final String KEY_CHAT_SESSION_ID = "chat_session_id";
	public static final String KEY_FROM_NOTIFICATION = "from_notification";
	public static final int NOTIFICATION_ID_NEW_MESSAGES = 1;
	private List<String> listTestMessages;
	/**
	 * Stays null unless the application state was Ready when it was built; every use here checks
	 * for null first.
	 */
	private MessageProcessor messageProcessor;
	private PushMessageListenerService pushMessageListenerService;
	/**
	 * Last heartbeat registered or reported by the listener; null means no push link is known to
	 * work. onHeartBeat matches replies against it, and the chats activity is given it as the link
	 * status.
	 */
	private HeartBeat heartBeatMessage;
	/**
	 * Chooses which sticky mode onStartCommand returns.
	 */
	private boolean isStartCompatibility;

	@Override
	public void onCreate() 
	{
		super.onCreate();
		Log.d(TAG, "onCreate");

		this.startServiceOreoCondition();
		
		heartBeatMessage = null;
		// The log lines are the ones addTestRelatedNotification writes
		listTestMessages = alchemy.getNotificationHandler().getListTestMessages();
		// True only when the app targets an SDK level below 5, which selects
		// START_STICKY_COMPATIBILITY; otherwise START_STICKY is returned.
		isStartCompatibility = this.getApplicationInfo().targetSdkVersion < 5;
		// If the state is not Ready here, the processor stays null for this instance, because
		// restartMessageProcessor only replaces an existing one; onStartCommand then never submits
		// work or sets the running flag.
		messageProcessor = newMessageProcessor();
		
		// onDestroy sets this back to null.
		alchemy.setUpdaterService(UpdaterService.this);		
	}

	public void notifyMessageProcessor() 
	{
		// No-op while the processor is null (application not Ready, or after onDestroy).
		if(messageProcessor != null)
		{
			messageProcessor.notifyProcessors();	
		}
	}

	public List<String> getListTestMessages() 
	{
		// A copy: the handler keeps appending from the push and worker threads
		return new ArrayList<String>(listTestMessages);
	}

	/**
	 * Checks the application state at the moment of the call, so the same service can get a
	 * processor at one call and null at a later one.
	 */
	private MessageProcessor newMessageProcessor() 
	{
		if(alchemy.getApplicationState() == TypeApplicationState.Ready)
		{
			return new MessageProcessor(this);	
		}
		
		return null;
	}

	/**
	 * Both listener roles (register and push message) are this service; the thread is built here
	 * but not started.
	 */
	private PushMessageListenerService newPushMessageListenerService() 
	{
		AndroidMobileDeviceInfoManager mobileDeviceInfomanager = new AndroidMobileDeviceInfoManager(this);
		
		return new PushMessageListenerService(mobileDeviceInfomanager, this, this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// First start: alchemy does not yet mark the service as running and a network connection
		// exists.
		if(alchemy.isServiceRunning() == false && alchemy.getExistsNetworkConn())
		{
			// A single-thread executor, so the processor runs on its one worker thread.
			ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

			// The Future is kept so onDestroy and restartMessageProcessor can cancel it with
			// interruption; the running flag is set only when a processor was actually submitted.
			if(messageProcessor != null)
			{
				// .. schedule task
				messageProcessor.setFuture((Future) scheduler.submit(messageProcessor));
				alchemy.setServiceRunning(true);
			}
			// shutdown lets the submitted task run to its end but accepts no new work, so the
			// worker thread ends when the processor returns.
			scheduler.shutdown();

			Log.d(TAG, "onStartCommand - Started");
			alchemy.getNotificationHandler().addTestRelatedNotification(TAG + ": onStartCommand - Started");
		}
		else if(alchemy.getExistsNetworkConn())
		{
			// Already running with network: only a heartbeat is requested, on a separate pool
			// thread, since onStartCommand runs on the main thread.
			Log.d(TAG, "onStartCommand - Currently running");
			alchemy.getNotificationHandler().addTestRelatedNotification(TAG + ": onStartCommand - Currently running");

			if(pushMessageListenerService != null)
			{
				// .. send heart-beat
				alchemy.getNotificationHandler().addTestRelatedNotification(TAG + ": onStartCommand - Send: HEART-BEAT");

				Executors.newCachedThreadPool().execute( new Runnable()  
				{  
					@Override  
					public void run() 
					{  
						sendHeartBeat();
					}  
				});
			}
		}
		else
		{
			// Without network nothing is started, but the push link check and the alarm below
			// still run.
			Log.d(TAG, "onStartCommand - No network connection, so it is not running right now!");
			alchemy.createTestRelatedNotificationContext("onStartCommand - No network connection, so it is not running right now!");
		}

		// .. the push link: opened once the service runs, and again after it closed or failed (onCloseOrFail)
		// or was replaced while the service was not running (never started)
		PushMessageListenerService listener = pushMessageListenerService;
		// The field is read once into a local because the listener thread may null it in
		// onCloseOrFail between the check and the use. For example, after a link failure nulls the
		// field, the next start with the running flag set opens a new link.
		if((listener == null || !listener.isAlive()) && alchemy.isServiceRunning())
		{
			startNewPushMessageListenerService();
		}

		// Re-armed on every start, whichever branch ran, using alchemy's interval.
		int interval = alchemy.getInterval();
		alchemy.createAlarmToStartServicePeriodically(this, interval);

		// Sticky, so the system restarts the service after killing it and calls onStartCommand
		// again.
		return isStartCompatibility ? Service.START_STICKY_COMPATIBILITY : Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		// Start-only service; binding returns no interface.
		return null;
	}

	/**
	 * Replaces the push link: the old thread is deactivated, then interrupted to wake any blocking
	 * wait, and dropped before the new one is built, so this service holds at most one listener.
	 * The new thread starts only while the running flag is set; otherwise it stays unstarted, and
	 * the isAlive check in onStartCommand replaces it later.
	 */
	private void startNewPushMessageListenerService() 
	{
		PushMessageListenerService listener = pushMessageListenerService;
		if(listener != null)
		{
			listener.deactivate();
			listener.interrupt();
			pushMessageListenerService = null;
		}

		pushMessageListenerService = newPushMessageListenerService();
		
		if(pushMessageListenerService != null)
		{
			if(alchemy.isServiceRunning())
			{
				pushMessageListenerService.start();
			}
		}
	}

	public HeartBeat getHeartBeatMessage() 
	{
		return heartBeatMessage;
	}

	@Override
	public void onDestroy() 
	{
		// Teardown order: processor first, then listener, then the shared flags, then the activity
		// is told the link is gone.
		super.onDestroy();

		if(messageProcessor != null)
		{
			// Deactivating first and then cancelling with true interrupts the processor thread if
			// it is running.
			messageProcessor.deactivate();
			if(messageProcessor.getFuture() != null)
			{
				// .. interrupt the task
				messageProcessor.getFuture().cancel(true);
			}
			messageProcessor = null;
		}
		
		// the listener's own thread may call onCloseOrFail (field = null) once deactivated
		PushMessageListenerService listener = pushMessageListenerService;
		if(listener != null)
		{
			listener.deactivate();
			listener.interrupt();
			pushMessageListenerService = null;
		}
		
		// Clearing the running flag makes the next instance's onStartCommand take the first-start
		// branch again.
		alchemy.setCookie(null);
		alchemy.setServiceRunning(false);
		alchemy.setUpdaterService(null);
		heartBeatMessage = null;
		
		// A null heartbeat shows the chats activity that no push link exists.
		updateDisplayChatGroupsAndChatsActivity(heartBeatMessage);		
		
		Log.d(TAG, "onDestroy");
	}

	/**
	 * Gson target for register and sign-up responses; the server's result field becomes a
	 * MobileDevice.
	 */
	public class JSONResponse extends JSONResponseAbstract<MobileDevice>
	{
		private MobileDevice result;

		@Override
		public MobileDevice getResult() 
		{
			return result;
		}

		@Override
		public void setResult(MobileDevice result) 
		{
			this.result = result;
		}		
	}
	
	/**
	 * Same wrapper shape, with a ChatSession as the result.
	 */
	public class JSONResponseChatSession extends JSONResponseAbstract<ChatSession>
	{
		private ChatSession result;

		@Override
		public ChatSession getResult() 
		{
			return result;
		}

		@Override
		public void setResult(ChatSession result) 
		{
			this.result = result;
		}
	}

	/**
	 * Reports fetched messages as delivered in one POST and copies the delivery times from the
	 * server's reply onto the local objects, saving each through alchemy.updateDisc. The map is
	 * keyed by id so reply entries find their local objects; with duplicate ids the last one is
	 * kept.
	 */
	public void sendReceivedStatus(List<RelationConversation> listRelationConversationRetrieved) 
	{
		String id;
		Map<String, RelationConversation> map = new HashMap<String, RelationConversation>();
		
		String absoluteURL = alchemy.getHostAddress() + "/m2m/stdsvc/etkinlik/conversation-delivered.jsp?";
		for(RelationConversation relationConversation : listRelationConversationRetrieved)
		{
			id = relationConversation.getId();

			// Each id becomes a repeated parameter: ids a and b give
			// "conversation-delivered.jsp?id=a&id=b&", followed by the timestamp parameter.
			absoluteURL += "id=" + id + "&";
			map.put(id, relationConversation);
		}

		String randomParamName = TellMeStringUtils.getDynamicParamName();
		// A parameter with a name from TellMeStringUtils and the current millisecond value ends
		// the query.
		absoluteURL += randomParamName + "=" + System.currentTimeMillis();

		// With an empty list no id precedes the timestamp parameter, so it directly follows "?"
		// and the method returns without any request.
		if(absoluteURL.contains("?" + randomParamName))
		{
			return;
		}

		try 
		{
			URL url = new URL(absoluteURL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Cookie", alchemy.getCookie());

			InputStream in = conn.getInputStream();
			String jsonData = new StreamUtils().convertStreamToString(in);
			Log.d(TAG, "jsonData = " + jsonData);

			conn.disconnect();

			// A body starting with "Fail" raises RemoteSystemFailureException, which the catch
			// below only prints; an empty body updates nothing.
			if(jsonData.startsWith("Fail"))
			{
				throw new RemoteSystemFailureException("Incorrect Signup Request");
			}
			else if(jsonData.trim().isEmpty() == false)
			{
				GsonBuilder gsonBuilder = new GsonBuilder();
				new GsonGeneralDeserializer(gsonBuilder);
				RelationConversationActivity.JSONResponseList jsonResponse = gsonBuilder.create().fromJson(jsonData, RelationConversationActivity.JSONResponseList.class);

				// Only a reply whose type field is exactly "List<RelationConversation>" is
				// applied.
				if("List<RelationConversation>".equals(jsonResponse.getType()))
				{
					List<RelationConversation> result = jsonResponse.getResult();
					Log.d(TAG, "List<RelationConversation> Retrieved = " + result);

					// .. update the status (Received) for each
					for(RelationConversation relationConversation : result)
					{
						// The server's delivery time is copied onto the local object that was sent
						// with this id, and that object is saved.
						RelationConversation relationConversationToUpdate = map.get(relationConversation.getId());
						relationConversationToUpdate.setDeliveryTime(relationConversation.getDeliveryTime());
						
						alchemy.updateDisc(relationConversationToUpdate);
					}
				}
			}
		} 
		catch (MalformedURLException e) 
		{
			// Each failure is only printed, so the caller carries on without knowing whether
			// delivery was recorded.
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		catch (RemoteSystemFailureException e) 
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onRegister(String deviceTokenId) 
	{		
		// A REGISTER heartbeat stamped with the current time marks the link as up in the chats
		// activity before registration runs.
		heartBeatMessage = new HeartBeat("REGISTER", System.currentTimeMillis());
		updateDisplayChatGroupsAndChatsActivity(heartBeatMessage);		
		
		Executors.newCachedThreadPool().execute( new Runnable()  
		{  
			@Override  
			public void run() 
			{  
				// The chatee is read when the worker runs, not when the callback fired.
				registerDevice(alchemy.getChatee(), deviceTokenId);
			}  
		});		
	}

	@Override
	public String getDeviceToken() 
	{
		return alchemy.getDeviceToken();
	}

	@Override
	public void setDeviceToken(String deviceTokenId) 
	{
		alchemy.setDeviceToken(deviceTokenId);
	}

	@Override
	public void setHeartBeatMessage(HeartBeat heartBeatMessageReceived) 
	{
		// Heartbeats handed over by the listener are stored here so onHeartBeat can match the
		// reply.
		this.heartBeatMessage = heartBeatMessageReceived;		
	}

	@Override
	public void onNewMessage(PushMessage pushMessage) 
	{
		// Every push callback below converts the PushMessage with AMSConverter and hands the
		// result to a different alchemy operation; here it is stored as a new received message.
		RelationConversation relationConversation = AMSConverter.convertPushMessageToRelationConversation(pushMessage);
		alchemy.addReceivedMessage(relationConversation);
	}

	@Override
	public void onUpdateMessage(PushMessage pushMessage) 
	{
		RelationConversation relationConversation = AMSConverter.convertPushMessageToRelationConversation(pushMessage);
		// Replaces the stored copy of an existing message.
		alchemy.updateExistingMessage(relationConversation);
	}

	@Override
	public void onNotificationOfDelivery(PushMessage pushMessage) 
	{
		RelationConversation relationConversation = AMSConverter.convertPushMessageToRelationConversation(pushMessage);
		// Records when the message was delivered.
		alchemy.updateMessageDeliveryTime(relationConversation);
	}

	@Override
	public void onNotificationOfNotify(PushMessage pushMessage) 
	{
		RelationConversation relationConversation = AMSConverter.convertPushMessageToRelationConversation(pushMessage);
		// Records when the message was notified.
		alchemy.updateMessageNotifiedTime(relationConversation);
	}

	/**
	 * The message is marked deleted (a tombstone), as the Firebase route does.
	 */
	@Override
	public void onDeleteMessage(PushMessage pushMessage) 
	{
		RelationConversation relationConversation = AMSConverter.convertPushMessageToRelationConversation(pushMessage);
		alchemy.deleteMessage(relationConversation);
	}

	@Override
	public void onIncomingCall(PushMessage pushMessage) 
	{
		// IncomingCallActivity reads the call from alchemy, as the Firebase route leaves it there.
		alchemy.setActiveCallerMessage(AMSConverter.convertPushMessageToRelationConversation(pushMessage));
		// The context is alchemy, not an activity, so FLAG_ACTIVITY_NEW_TASK is required;
		// SINGLE_TOP reuses the call screen if it is already on top.
		Intent newIntent = new Intent(alchemy, IncomingCallActivity.class);
		newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		alchemy.startActivity(newIntent);		
	}

	@Override
	public void onHeartBeat(PushMessage pushMessage) 
	{
		// A match needs a stored heartbeat, the same push message id, and a check value equal to
		// the body read as a long. Example: stored id h1 with check 1700 matches reply h1 with
		// body "1700", while body "1699" goes to the else branch. Once the ids match, a body that
		// is not a decimal number makes Long.valueOf throw NumberFormatException.
		if(heartBeatMessage != null && heartBeatMessage.getPushMessageId().equals(pushMessage.getId()) && heartBeatMessage.getCheck() == Long.valueOf(pushMessage.getMessageBody()))
		{
			Log.d(TAG, "HEART-BEAT - Notification Ok..");
			alchemy.getNotificationHandler().addTestRelatedNotification(TAG + ": HEART-BEAT - Notification Ok..");
			
			updateDisplayChatGroupsAndChatsActivity(heartBeatMessage);		
		}
		else
		{
			Log.d(TAG, "HEART-BEAT - NONE!");
			alchemy.getNotificationHandler().addTestRelatedNotification(TAG + ": HEART-BEAT - NONE!");
			
			// On a mismatch the activity is shown no link and the listener is replaced.
			updateDisplayChatGroupsAndChatsActivity(null);						
			startNewPushMessageListenerService();
		}		
	}
	
	public void updateDisplayChatGroupsAndChatsActivity(HeartBeat heartBeatMessage)
	{
		// Only a started ChatGroupsAndChatsActivity is updated; any other activity, or none,
		// leaves this a no-op.
		Activity activity = alchemy.getActivityStarted();
		
		if(activity instanceof ChatGroupsAndChatsActivity)
		{
			((ChatGroupsAndChatsActivity)activity).update(heartBeatMessage);			
		}
	}

	/**
	 * The calling listener's reference is dropped, so onStartCommand stops sending heartbeats
	 * until a new listener exists. The alarm is re-armed so the service gets started again.
	 */
	@Override
	public void onCloseOrFail() 
	{
		heartBeatMessage = null;
		
		updateDisplayChatGroupsAndChatsActivity(heartBeatMessage);		
		
		// The reference is dropped only when the closing listener is the current one, so a close
		// reported late by an already replaced listener does not discard its successor.
		if(Thread.currentThread() == pushMessageListenerService)
		{
			pushMessageListenerService = null;
		}
		
		int interval = alchemy.getInterval();
		alchemy.createAlarmToStartServicePeriodically(this, interval);
	}

	/**
	 * Stops the current processor, replaces it with a new one and clears the running flag, so the
	 * next onStartCommand schedules it. onStartCommand schedules work only while messageProcessor
	 * is non-null.
	 */
	public void restartMessageProcessor() 
	{
		if(messageProcessor != null)
		{
			messageProcessor.deactivate();
			if(messageProcessor.getFuture() != null)
			{
				// cancel(true) interrupts the processor thread if its task is running.
				messageProcessor.getFuture().cancel(true);
			}
			// May be null if the state is no longer Ready; onStartCommand then submits nothing.
			messageProcessor = newMessageProcessor();
			alchemy.setServiceRunning(false);
		}
		
		int interval = alchemy.getInterval();
		alchemy.createAlarmToStartServicePeriodically(this, interval);			
	}

	public void sendHeartBeat() 
	{
		// No-op without a listener; the listener performs the send.
		if(pushMessageListenerService != null)
		{
			pushMessageListenerService.sendHeartBeat();
		}
	}

	public MessageProcessor getMessageProcessor() 
	{
		return messageProcessor;
	}

	/**
	 * Fetches a chat session's messages, acknowledges them through sendReceivedStatus, writes them
	 * to disc under the session id and returns them. It returns null on any exception, a "Fail"
	 * body, an empty body or a reply of another type. The request runs on the calling thread.
	 */
	public List<RelationConversation> getListRelationConversationRequest(String chatSessionId) 
	{		
		try 
		{
			URL url = new URL(alchemy.getHostAddress() +  "/m2m/stdsvc/etkinlik/get-messages.jsp?chatSessionId=" + chatSessionId );
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Cookie", alchemy.getCookie());

			InputStream in =  conn.getInputStream();
			String jsonData = new StreamUtils().convertStreamToString(in);
			Log.d(TAG, "jsonData = " + jsonData);

			conn.disconnect();

			if(jsonData.startsWith("Fail"))
			{
				throw new RemoteSystemFailureException("Incorrect  Request");
			}
			else if(jsonData.trim().isEmpty() == false)
			{
				GsonBuilder gsonBuilder = new GsonBuilder();
				new GsonGeneralDeserializer(gsonBuilder);
				RelationConversationActivity.JSONResponseList jsonResponse = gsonBuilder.create().fromJson(jsonData, RelationConversationActivity.JSONResponseList.class);

				if("List<RelationConversation>".equals(jsonResponse.getType()))
				{
					List<RelationConversation> listRelationConversationRetrieved = jsonResponse.getResult();
					Log.d(TAG, "List<RelationConversation> Retrieved = " + listRelationConversationRetrieved);
					
					// sendReceivedStatus sets delivery times on these same objects, so the list
					// written next already carries them.
					sendReceivedStatus(jsonResponse.getResult());
					
					alchemy.writeListRelationConversationToDisc(jsonResponse.getResult(), chatSessionId);
					return jsonResponse.getResult();
				}
			}
		} 
		catch (MalformedURLException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		catch (RemoteSystemFailureException e) 
		{
			e.printStackTrace();
		}

		return null;
	}

	public void checkInternetConnectivityStatus()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	/**
	 * Without a chatee, registration falls back to sign-up, using alchemy's stored device token
	 * when none was passed. With a chatee, it posts a registration that links the device to the
	 * chatee's agent id.
	 */
	private void registerDevice(Chatee chatee, String deviceTokenId)
	{
		MobileDevice mobileDevice;

		// .. not yet logged in or user not set already
		if(chatee == null)
		{
			signupDevice(deviceTokenId == null ? alchemy.getFirebaseDeviceToken() : deviceTokenId);
		}
		// .. logged in
		else
		{
			String id = alchemy.getMobileDeviceId();
			String kullaniciId = chatee.getAgentId();
			// A new random uuid for each call, reused across the attempts below.
			String uuid = UUID.randomUUID().toString();

			String model = android.os.Build.MODEL;
			String localizedModel = android.os.Build.MODEL;
			String systemName = "Android";
			String systemVersion = android.os.Build.VERSION.RELEASE;
			String languageCode = "tr"; 
			String countryCode = "TR";
			String typeNotificationService = String.valueOf(EnumTypeNotificationService.Android.getOrdinal());

			// Uri.encode percent-encodes the build strings, so a model name with a space carries
			// %20 in the query; the ids and the token are added as they are.
			model = Uri.encode(model).trim();
			localizedModel = Uri.encode(localizedModel).trim();
			systemName = Uri.encode(systemName).trim();
			systemVersion = Uri.encode(systemVersion).trim();

			// Retry rules: an IOException (including a "Fail" body) tries again; a malformed URL
			// or a protocol error stops; a JSON syntax error triggers a silent login and tries
			// again; success stores the device id and stops. Example: two IOExceptions then a
			// success make three requests, and after three failures nothing more happens.
			int tries = 3;

			for(int i = 0; i < tries; i++)
			{
				String jsonData = null;

				try
				{
					// The id parameter appears only when alchemy already holds a device id.
					String absoluteURL = alchemy.getHostAddress() +
							"/m2m/stdsvc/etkinlik/register-mobile-device.jsp?" +
							(id != null ? "id=" + id + "&" : "") +
							"kullaniciId=" + kullaniciId + "&" +
							"uuid=" + uuid + "&" +
							"model=" + model + "&" +
							"localizedModel=" + localizedModel + "&" +
							"systemName=" + systemName + "&" +
							"systemVersion=" + systemVersion + "&" +
							"deviceToken=" + deviceTokenId + "&" +
							"languageCode=" + languageCode + "&" +
							"countryCode=" + countryCode + "&" +
							"typeNotificationService=" + typeNotificationService
							;

					URL url = new URL(absoluteURL);

					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Cookie", alchemy.getCookie());

					InputStream in =  conn.getInputStream();

					jsonData = new StreamUtils().convertStreamToString(in);

					Log.d(TAG, "jsonData = " + jsonData);

					if(jsonData.startsWith("Fail"))
					{
						throw new IOException("Incorrect Register Device Request");
					}
					else
					{
						GsonBuilder gsonBuilder = new GsonBuilder();
						new GsonGeneralDeserializer(gsonBuilder);

						JSONResponse jsonResponse = gsonBuilder.create().fromJson(jsonData, JSONResponse.class);
						mobileDevice = jsonResponse.getResult();

						alchemy.setMobileDeviceId(mobileDevice.getId());
						break;
					} 
				} 
				catch (MalformedURLException e) 
				{
					e.printStackTrace();
					break;
				} 
				catch (ProtocolException e) 
				{
					e.printStackTrace();
					break;
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				} 
				catch (JsonSyntaxException jsonSyntaxException) 
				{
					jsonSyntaxException.printStackTrace();
					Log.d(TAG, "JSON Data: '" + jsonData + "'");

					alchemy.doSilentLogin();
				}
			}
		}
	}


	/**
	 * A null token returns at once without calling operationSucceed or operationFailed. Success
	 * calls operationSucceed and returns, while a break or three failed attempts fall through to
	 * operationFailed and nextState.
	 */
	private void signupDevice(String deviceToken) 
	{
		if(deviceToken == null)
		{
			Log.d(TAG, "Can not register!");
			return;
		}

		String uuid = UUID.randomUUID().toString();

		String model = android.os.Build.MODEL;
		String localizedModel = android.os.Build.MODEL;
		String systemName = "Android";
		String systemVersion = android.os.Build.VERSION.RELEASE;
		String languageCode = "tr"; 
		String countryCode = "TR";
		String typeNotificationService = String.valueOf(EnumTypeNotificationService.Android.getOrdinal());

		model = Uri.encode(model).trim();
		localizedModel = Uri.encode(localizedModel).trim();
		systemName = Uri.encode(systemName).trim();
		systemVersion = Uri.encode(systemVersion).trim();

		int tries = 3;

		for(int i = 0; i < tries; i++)
		{
			String jsonData = null;

			try
			{
				// Unlike registration, this public path sends no device or user id and sends the
				// device secret instead.
				String absoluteURL = 
						alchemy.getHostAddress() +
						"/public/m2m/sign-up-device?" +
						"uuid=" + uuid + "&" +
						"model=" + model + "&" +
						"localizedModel=" + localizedModel + "&" +
						"systemName=" + systemName + "&" +
						"systemVersion=" + systemVersion + "&" +
						"deviceToken=" + deviceToken + "&" +
						"languageCode=" + languageCode + "&" +
						"countryCode=" + countryCode + "&" +
						"secret=" + alchemy.getDeviceSecret()  + "&" +
						"typeNotificationService=" + typeNotificationService
						;

				URL url = new URL(absoluteURL);

				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Cookie", alchemy.getCookie());

				InputStream in =  conn.getInputStream();

				jsonData = new StreamUtils().convertStreamToString(in);

				Log.d(TAG, "jsonData = " + jsonData);

				if(jsonData.startsWith("Fail"))
				{
					throw new IOException("Incorrect Sign-up Device Request");
				}
				else
				{
					GsonBuilder gsonBuilder = new GsonBuilder();
					new GsonGeneralDeserializer(gsonBuilder);

					JSONResponse jsonResponse = gsonBuilder.create().fromJson(jsonData, JSONResponse.class);
					MobileDevice mobileDevice = jsonResponse.getResult();

					alchemy.setMobileDeviceId(mobileDevice.getId());
					alchemy.operationSucceed();
					return;
				} 
			} 
			catch (MalformedURLException e) 
			{
				e.printStackTrace();
				break;
			} 
			catch (ProtocolException e) 
			{
				e.printStackTrace();
				break;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				// .. repeat the attempt to 'signupDevice'
			} 
			catch (JsonSyntaxException jsonSyntaxException) 
			{
				// Unlike registerDevice, a JSON syntax error here ends the attempts without a
				// silent login.
				jsonSyntaxException.printStackTrace();
				Log.d(TAG, "JSON Data: '" + jsonData + "'");
				break;
			}
		}

		// Reached after three IOExceptions or any break.
		alchemy.operationFailed();
		alchemy.nextState();
	}
}
