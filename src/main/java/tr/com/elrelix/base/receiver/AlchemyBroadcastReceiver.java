/*
 * Base for wakeful broadcast receivers that caches the application object, cast to
 * AlchemyApplication, on each broadcast. Subclasses must call super.onReceive before they use
 * alchemy, or the field stays null.
 */
package tr.com.elrelix.base.receiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import tr.com.elrelix.base.AlchemyApplication;

public abstract class AlchemyBroadcastReceiver extends WakefulBroadcastReceiver {

	protected AlchemyApplication alchemy;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.alchemy = (AlchemyApplication) context.getApplicationContext();
	}

}
