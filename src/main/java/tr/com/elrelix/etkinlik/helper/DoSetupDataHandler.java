package tr.com.elrelix.etkinlik.helper;

import android.util.Log;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.etkinlik.wizard.WizardActivity;

/**
 * The wizard's setup work: runs the ReadyUp_* steps from the current state up to Ready. A step
 * that fails, or leaves the state where it was, records the failure and stops the wizard, which
 * restarts the work from that step later (startWizard).
 */
public class DoSetupDataHandler implements Runnable {

	private static final String TAG = DoSetupDataHandler.class.getSimpleName();

	private final WizardActivity wizard;
	private final AlchemyApplication alchemy;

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
				switch (state) {
					case ReadyUp_ContactSync:
					case ReadyUp_ContactSync_Fail:
						// imports the phone book, then records the success and advances by itself
						alchemy.getContactsController().readyUpContactsForFirstTime();
						break;
					case ReadyUp_CSPP_UnreadMessagesSync:
					case ReadyUp_CSPP_UnreadMessagesSync_Fail:
						alchemy.doSilentMissedMessagesSync();
						succeed();
						break;
					case ReadyUp_CSPP_ProcessUnreadMessages:
					case ReadyUp_CSPP_ProcessUnreadMessages_Fail:
						alchemy.sendMessageProcessorBroadcast();
						succeed();
						break;
					default:
						// Chat sessions come with the messages; unknown group members are synced by
						// ChatGroupsAndChatsActivity once Ready, group members when a group is opened.
						succeed();
						break;
				}
				TypeApplicationState next = alchemy.getApplicationState();
				if (next == state) {
					fail();
					return;
				}
				state = next;
			}
			alchemy.shutDownSetupService();
		} catch (Exception e) {
			e.printStackTrace();
			if (!Thread.currentThread().isInterrupted()) {
				fail();
			}
		}
	}

	private void succeed() {
		alchemy.operationSucceed();
		alchemy.nextState();
	}

	private void fail() {
		alchemy.operationFailed();
		alchemy.nextState();
		wizard.stopWizard();
	}
}
