/*
 * Hands the system an account authenticator through this service's binder. onCreate gets the
 * AccountManager through the shared alchemy object. The first onBind then builds the authenticator
 * lazily, gives it that manager and returns its IBinder.
 */
package tr.com.elrelix.etkinlik.service;

import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import tr.com.elrelix.base.service.AlchemyBaseService;
import tr.com.elrelix.tools.AlchemyAuthenticator;

/**
 * Service to handle Account authentication. It instantiates the authenticator
 * and returns its IBinder.
 */
public class AlchemyAccountAuthenticatorService extends AlchemyBaseService {
	
	private AlchemyAuthenticator authenticator;
	private AccountManager accountManager;

	@Override
	public void onCreate() {
		super.onCreate();
		accountManager = AccountManager.get(alchemy);
	}

	/**
	 * Built only on first use, so it runs after onCreate in the service lifecycle and receives a
	 * non-null accountManager; later binds reuse the same instance.
	 */
	private AlchemyAuthenticator getAuthenticator() {
		if (authenticator == null) {
			authenticator = new AlchemyAuthenticator(this);
			authenticator.setAccountManager(accountManager);
		}
		return authenticator;
	}

	@TargetApi(Build.VERSION_CODES.ECLAIR)
	@Override
	public IBinder onBind(Intent intent) {
		return getAuthenticator().getIBinder();
	}
}
