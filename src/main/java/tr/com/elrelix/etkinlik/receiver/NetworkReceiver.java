package tr.com.elrelix.etkinlik.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import tr.com.elrelix.base.receiver.AlchemyBroadcastReceiver;
import tr.com.elrelix.etkinlik.helper.TypeApplicationState;
import tr.com.elrelix.etkinlik.service.UpdaterService;
import tr.com.elrelix.etkinlik.wizard.WizardActivity;

public class NetworkReceiver extends AlchemyBroadcastReceiver {

	public static final String TAG = NetworkReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		// Get connectivity info from the received intent
		boolean noConnectivity = intent.getBooleanExtra(
				ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

		// The flag is stored before branching, so it is updated even when neither branch below
		// does anything.
		alchemy.setExistsNetworkConn(!noConnectivity);

		// Verify if there is a network connection
		if (noConnectivity) {
			Log.d(TAG, "onReceive: NOT connected, stopping UpdaterService");
			// UpdaterService is stopped on every disconnect. The wizard is stopped and the dialog
			// shown only while the application is not yet Ready.
			context.stopService(new Intent(context, UpdaterService.class));
			/*
			 * While the application is not ready yet, the wizard is stopped
			 * and the user is told that the network is unavailable
			 */
			if (alchemy.getApplicationState() != TypeApplicationState.Ready) {
				if (alchemy.getActivityStarted() instanceof WizardActivity) {
					((WizardActivity) alchemy.getActivityStarted())
							.stopWizard();
				}
				alchemy.showNetworkUnavailableMessageDialog();
			}
		}
		// If there is and Chatee available and the Application is ready
		// starts the UpdateService
		else if (alchemy.getChatee() != null
				&& alchemy.getChatee().getId() != null) {
			// Reached only when connected and a chatee with an id exists. The service, syncs and
			// downloads start only in Ready, while an open wizard resumes in any state.
			Log.d(TAG, "onReceive: connected, starting UpdaterService");

			// Starts the UpdateService
			if (alchemy.getApplicationState() == TypeApplicationState.Ready) {
				Intent svcIntent = new Intent(context, UpdaterService.class);
				alchemy.startService(svcIntent);
				alchemy.doSilentMissedMessagesSync();
				alchemy.updateWaitingContact();
				// Starts de download of the waiting media resources if there is
				// any
				alchemy.getDownloadExecutionPool().startDownloadExecution();
			}
			/* If the WizardActivity is active continue the wizard process */
			if (alchemy.getActivityStarted() instanceof WizardActivity) {
				((WizardActivity) alchemy.getActivityStarted()).startWizard();
			}
		}
	}

}
