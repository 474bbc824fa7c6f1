/*
 * On a time change broadcast, runs a silent missed-messages sync, but only when the application
 * state is Ready and a network connection exists.
 */
package tr.com.elrelix.etkinlik.helper;

import android.content.Context;
import android.content.Intent;

import tr.com.elrelix.base.receiver.AlchemyBroadcastReceiver;

/**
 * Receive time change broadcast intent
 */
public class TimeChangeBroadcastReceiver extends AlchemyBroadcastReceiver {

	@Override
    public void onReceive(Context context, Intent intent) { 
		super.onReceive(context, intent);
		
		if((alchemy.getApplicationState() == TypeApplicationState.Ready) && (alchemy.getExistsNetworkConn())) {
			alchemy.doSilentMissedMessagesSync();
		}
    }
}
