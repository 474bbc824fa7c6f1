/*
 * On each received broadcast, uses the inherited alchemy object to set up the alarm that
 * periodically starts a service, with the interval alchemy stores.
 */
package tr.com.elrelix.etkinlik.receiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import tr.com.elrelix.base.receiver.AlchemyBroadcastReceiver;

public class BootReceiver extends AlchemyBroadcastReceiver {

	private static final String TAG = BootReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		alchemy.createAlarmToStartServicePeriodically(context,
				alchemy.getInterval());
		Log.d(TAG, "Received");
	}
}
