/*
 * Lets the Android account framework add an account of one fixed type, and allows at most one such
 * account on the device. If an account of that type already exists, addAccount returns an error
 * bundle and posts a toast. Otherwise it returns an intent that opens the login activity, carrying
 * the framework's response object and a preset account name. setAccountManager must be called
 * before addAccount, which uses the stored manager directly. getAuthToken returns the account name
 * and type, and the other callbacks return null.
 */
package tr.com.elrelix.tools;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.tellme.TellMeAccountAuthenticatorActivity;
import tr.com.zalviro.R;

/**
 * Authenticator for accounts of type "tr.com.zalviro". addAccount allows at most one such account
 * on the device.
 */
@TargetApi(5)
public class AlchemyAuthenticator extends AbstractAccountAuthenticator {

	private Context context;
	private Handler handler;
	private AccountManager accountManager;

	@TargetApi(5)
	public AlchemyAuthenticator(Context context) {
		super(context);
		this.context = context;
		// The handler is bound to the looper of the thread that constructs the authenticator, so
		// the toast posted from addAccount runs on that thread, not on the thread that calls
		// addAccount.
		this.handler = new Handler();
	}

	public void setAccountManager(AccountManager accountManager) {
		this.accountManager = accountManager;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response,
			String accountType, String authTokenType, String[] requiredFeatures,
			Bundle options) throws NetworkErrorException {
		if (accountManager.getAccountsByType("tr.com.zalviro").length > 0) {
			// only a single account is allowed
			Bundle result = new Bundle();
			// Error code 1 with a localized message tells the caller the add was refused; the same
			// message is also shown as a toast below.
			result.putInt(AccountManager.KEY_ERROR_CODE, 1);
			result.putString(AccountManager.KEY_ERROR_MESSAGE, context.getString(R.string.general_authenticator_multiple_account));
			handler.post(new Runnable() {
			    @Override
			    public void run() {
			    	String message = context.getString(R.string.general_authenticator_multiple_account);
			        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			    }
			});
			return result;
		}
		
		final Intent intent = new Intent(context,
                TellMeAccountAuthenticatorActivity.class);
		// Passing the response lets the activity report the finished add, or its failure, back to
		// the caller that asked for the account.
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
                response);
		// The screen names the account by the logged-in chatee's phone number.
		AlchemyApplication alchemy = (AlchemyApplication) context.getApplicationContext();
		intent.putExtra(TellMeAccountAuthenticatorActivity.ACCOUNT_NAME, alchemy.getPhoneNumber(alchemy.getChatee()));

		final Bundle bundle = new Bundle();
		// A bundle holding KEY_INTENT, rather than an account name, makes the account framework
		// launch this activity to finish adding the account.
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		
		return bundle;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response,
			Account account, Bundle options) throws NetworkErrorException {
		return null;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response,
			String accountType) {
		return null;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle loginOptions)
			throws NetworkErrorException {
		Bundle result = new Bundle();
        // Only the account name and type go into the bundle; there is no token entry.
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, "tr.com.zalviro");
        return result;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response,
			Account account, String[] features) throws NetworkErrorException {
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle loginOptions)
			throws NetworkErrorException {
		return null;
	}

}
