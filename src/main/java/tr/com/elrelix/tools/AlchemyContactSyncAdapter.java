/*
 * Sync adapter that hands every sync the system runs to the sync service given through
 * setSyncService, ignoring the account, extras, authority and provider it receives.
 */
package tr.com.elrelix.tools;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.SyncResult;
import android.os.Bundle;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.etkinlik.service.AlchemyAccountSyncService;

public class AlchemyContactSyncAdapter extends AbstractThreadedSyncAdapter {

	private AlchemyAccountSyncService syncService;
	private AlchemyApplication alchemy;

	@TargetApi(5)
	public AlchemyContactSyncAdapter(AlchemyApplication alchemy, boolean autoInitialize) {
		super(alchemy, autoInitialize);
		this.alchemy = alchemy;
	}
	
	public void setSyncService(AlchemyAccountSyncService syncService) {
		this.syncService = syncService;
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		// setSyncService must be called before the first sync, because the field is used here
		// without a check.
		syncService.onPerformContactSync();
	}

}
