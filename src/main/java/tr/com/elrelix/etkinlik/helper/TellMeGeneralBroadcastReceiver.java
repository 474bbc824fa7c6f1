/*
 * Reacts to broadcasts by starting, stopping or scheduling the updater service, or by waking its
 * message processors. Nothing happens until the application has a chatee with an id, and then the
 * action string picks one branch.
 */
package tr.com.elrelix.etkinlik.helper;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import tr.com.elrelix.base.receiver.AlchemyBroadcastReceiver;
import tr.com.elrelix.etkinlik.service.UpdaterService;

/**
 * Receive network state change, boot and message processing intents
 */
public class TellMeGeneralBroadcastReceiver extends AlchemyBroadcastReceiver {

    public TellMeGeneralBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
		// Runs before anything below reads the inherited alchemy field.
		super.onReceive(context, intent);
		
		if((alchemy.getChatee() == null) || (alchemy.getChatee().getId() == null)) {
			return;
		}
		if(intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
	        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

	        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        	// If either Wi-Fi or mobile data is connected, the service is started. With neither
        	// connected, a periodic alarm at the application's interval is scheduled and the
        	// running service is stopped.
        	if(wifiInfo != null && wifiInfo.isConnected()) {
        		alchemy.startService(new Intent(context, UpdaterService.class)); 
        	} else if(mobileInfo != null && mobileInfo.isConnected()) {
        		alchemy.startService(new Intent(context, UpdaterService.class)); 
        	} else {
        		alchemy.createAlarmToStartServicePeriodically(context, alchemy.getInterval());
        		context.stopService(new Intent(context, UpdaterService.class));
        	}	
        }  else if(intent.getAction().equals("tr.com.elrelix.PROCESS_MESSAGE")) {
        	UpdaterService updater = alchemy.getUpdaterService();
        	// Processors are notified only when both the updater service and its message processor
        	// exist; otherwise the broadcast is dropped.
        	if((updater != null) && (updater.getMessageProcessor() != null)) {
        		updater.getMessageProcessor().notifyProcessors();
        	}
        }
        else if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
        	 	
			// start the updater service after boot
			try{
				alchemy.startService(new Intent(context, UpdaterService.class)); 
			} catch(IllegalStateException e){
				e.printStackTrace();
			}
        } else if(!intent.getAction().equals("tr.com.elrelix.ams.NEW_MESSAGE")) {
        	alchemy.createAlarmToStartServicePeriodically(context, alchemy.getInterval());
        	alchemy.startService(new Intent(context, UpdaterService.class)); 
        }
    }
}
