package tr.com.elrelix.etkinlik.helper;

import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.dal.chatsession.ChatSessionExtended;
import tr.com.elrelix.etkinlik.ChatGroupsAndChatsActivity;
import tr.com.elrelix.etkinlik.json.GsonGeneralDeserializer;
import tr.com.elrelix.etkinlik.model.ChatSession;
import tr.com.elrelix.etkinlik.model.helper.LightChatee;
import tr.com.elrelix.etkinlik.wizard.WizardActivity;
import tr.com.elrelix.tools.helper.StreamUtils;

/**
 * The wizard's setup work: runs the ReadyUp_* steps from the current state up to Ready. A step
 * that fails records its _Fail state and stops the wizard, which restarts the work from that step
 * later (startWizard).
 */
public class DoSetupDataHandler implements Runnable {

	private static final String TAG = DoSetupDataHandler.class.getSimpleName();

	private final WizardActivity wizard;
	private final AlchemyApplication alchemy;
	/** The caller's chat sessions as the server holds them (read by the chat-session step). */
	private List<ChatSession> chatSessions;

	public DoSetupDataHandler(WizardActivity wizard) {
		this.wizard = wizard;
		this.alchemy = (AlchemyApplication) wizard.getApplicationContext();
	}

	@Override
	public void run() {
		try {
			TypeApplicationState state = alchemy.getApplicationState();
			while (state.ordinal() >= TypeApplicationState.ReadyUp_ContactSync.ordinal()
					&& state.ordinal() < TypeApplicationState.Ready.ordinal()) {
				// stopWizard has shut the service down
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
				if (!alchemy.getExistsNetworkConn()) {
					wizard.stopWizard();
					return;
				}
				Log.d(TAG, "step: " + state);
				boolean done;
				switch (state) {
					case ReadyUp_ContactSync:
					case ReadyUp_ContactSync_Fail:
						// imports the phone book, then records the success and advances by itself;
						// a failed server lookup leaves the contacts waiting and the import runs again
						alchemy.setContactsWaitingUpdate(false);
						alchemy.getContactsController().readyUpContactsForFirstTime();
						if (alchemy.getContactsWaitingUpdate()) {
							fail(TypeApplicationState.ReadyUp_ContactSync_Fail);
							return;
						}
						done = true;
						break;
					case ReadyUp_ChatSessionsSync:
					case ReadyUp_ChatSessionsSync_Fail:
						done = storeChatSessions() != null;
						break;
					case ReadyUp_CSPP_UnknownContactsSync:
					case ReadyUp_CSPP_UnknownContactsSync_Fail:
						done = syncUnknownContacts();
						break;
					case ReadyUp_CSPP_RCCG_Sync:
					case ReadyUp_CSPP_RCCG_Sync_Fail:
						done = syncGroupMembers();
						break;
					case ReadyUp_CSPP_UnreadMessagesSync:
					case ReadyUp_CSPP_UnreadMessagesSync_Fail:
						done = alchemy.syncMissedMessages();
						break;
					case ReadyUp_CSPP_ProcessUnreadMessages:
					case ReadyUp_CSPP_ProcessUnreadMessages_Fail:
						alchemy.sendMessageProcessorBroadcast();
						done = true;
						break;
					default:
						done = true;
						break;
				}
				if (!done) {
					fail(null);
					return;
				}
				if (state != TypeApplicationState.ReadyUp_ContactSync && state != TypeApplicationState.ReadyUp_ContactSync_Fail) {
					alchemy.operationSucceed();
					alchemy.nextState();
				}
				TypeApplicationState next = alchemy.getApplicationState();
				if (next == state) {
					fail(null);
					return;
				}
				state = next;
			}
			alchemy.shutDownSetupService();
		} catch (Exception e) {
			e.printStackTrace();
			if (!Thread.currentThread().isInterrupted()) {
				fail(null);
			}
		}
	}

	/**
	 * Stores the sessions whose chatees are known here; returns the ids of the chatees that are
	 * not (null when the server could not be read).
	 */
	private Set<String> storeChatSessions() {
		if (chatSessions == null) {
			chatSessions = requestChatSessions();
			if (chatSessions == null) {
				return null;
			}
		}
		Set<String> unknown = new LinkedHashSet<String>();
		for (ChatSession chatSession : chatSessions) {
			Set<String> missing = new LinkedHashSet<String>();
			for (String chateeId : new String[]{chatSession.getChateeAgentId(), chatSession.getChateeClientId(), chatSession.getLastEntryChateeId()}) {
				if (chateeId != null && alchemy.getChatee(chateeId) == null) {
					missing.add(chateeId);
				}
			}
			if (missing.isEmpty()) {
				alchemy.getTellMeChatSessionData().updateChatSession(alchemy.getTellMeChatSessionData().chatSessionConverter(chatSession));
			}
			unknown.addAll(missing);
		}
		return unknown;
	}

	/**
	 * Chatees of the sessions who are not in the phone book are looked up and added; then the
	 * rest of the sessions are stored.
	 */
	private boolean syncUnknownContacts() {
		Set<String> unknown = storeChatSessions();
		if (unknown == null) {
			return false;
		}
		for (String chateeId : unknown) {
			LightChatee lightChatee = alchemy.reachOutAndTouchChatee(chateeId);
			if (lightChatee == null) {
				return false;
			}
			alchemy.addUnknownContact(lightChatee);
		}
		return unknown.isEmpty() || storeChatSessions().isEmpty();
	}

	/** Members of every group session; a group whose members could not be read is a failure. */
	private boolean syncGroupMembers() {
		if (storeChatSessions() == null) {
			return false;
		}
		for (ChatSession chatSession : chatSessions) {
			if (chatSession.getLookupChatGroup() == null) {
				continue;
			}
			ChatSessionExtended chatSessionExtended = alchemy.getTellMeChatSessionData().getChatSession(chatSession.getId());
			if (chatSessionExtended == null) {
				return false;
			}
			alchemy.getListUpdatedChatGroups().remove(chatSessionExtended.getId());
			alchemy.requestListRelationChateeChatGroup(chatSessionExtended);
			if (!alchemy.getListUpdatedChatGroups().contains(chatSessionExtended.getId())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * get-chat-session.jsp without a chatSessionId: all of the caller's sessions (3 tries).
	 */
	private List<ChatSession> requestChatSessions() {
		for (int i = 0; i < 3; i++) {
			String jsonData = null;
			HttpURLConnection connection = null;
			try {
				URL url = new URL(alchemy.getHostAddress() + "/m2m/stdsvc/etkinlik/get-chat-session.jsp");
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Cookie", alchemy.getCookie());
				jsonData = new StreamUtils().convertStreamToString(connection.getInputStream());
				if (jsonData.startsWith("Fail")) {
					return null;
				}
				GsonBuilder gsonBuilder = new GsonBuilder();
				new GsonGeneralDeserializer(gsonBuilder);
				ChatGroupsAndChatsActivity.JSONResponse response = gsonBuilder.create().fromJson(jsonData, ChatGroupsAndChatsActivity.JSONResponse.class);
				if (response != null && "List<ChatSession>".equals(response.getType())) {
					return response.getResult() != null ? response.getResult() : new ArrayList<ChatSession>();
				}
				return null;
			} catch (JsonSyntaxException e) {
				Log.w(TAG, "Chat sessions reply: '" + jsonData + "'", e);
				alchemy.doSilentLogin();
			} catch (IOException e) {
				Log.w(TAG, "Chat sessions could not be read", e);
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
		return null;
	}

	/**
	 * Records the step's failure (its _Fail state, or the given one) and stops the wizard.
	 */
	private void fail(TypeApplicationState failState) {
		if (failState != null) {
			alchemy.operationFailed(failState);
		} else {
			alchemy.operationFailed();
		}
		alchemy.nextState();
		wizard.stopWizard();
	}
}
