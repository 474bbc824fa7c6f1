/*
 * Registers a device account once the needed permissions are in place. onCreate shows the layout
 * and hands the permission check to a background thread. If the check passes, process adds an
 * account with the intent's name and the app's account type, turns on automatic contacts sync for
 * it and returns name, type and token to the caller. It then tells the application object to
 * record success and advance its state, and finishes. If the check fails, it finishes with
 * RESULT_CANCELED.
 */
package tr.com.elrelix.tellme;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;

import java.util.concurrent.Executors;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.zalviro.R;

public class TellMeAccountAuthenticatorActivity extends AccountAuthenticatorActivity {


    public static final String AUTH_TOKEN = "AUTH_TOKEN";
    public static final String ACCOUNT_NAME = "ACCOUNT_NAME";

    /**
     * Derived from the hash of the canonical class name joined to ".REQUEST_CODE_CREATE_ACCOUNT",
     * then passed through Math.abs, so it stays the same on every run for the same class name.
     */
    public final static int REQUEST_CODE_CREATE_ACCOUNT = Math.abs ((TellMeAccountAuthenticatorActivity.class.getCanonicalName() + ".REQUEST_CODE_CREATE_ACCOUNT").hashCode());



    private AccountManager mAccountManager;

    /**
     * Set in onCreate before the worker starts, because process calls operationSucceed and then
     * nextState on it.
     */
    private AlchemyApplication alchemy;

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authenticator);


        // Created with new rather than started as an activity; process only uses it for its
        // isPermissionsGranted check.
        final AlchemyBaseActivity baseActivity = new AlchemyBaseActivity();
        alchemy = (AlchemyApplication) getApplication();



        final String[] permissions = new String[]{
                Manifest.permission.ACCOUNT_MANAGER,
                Manifest.permission.GET_ACCOUNTS ,
                Manifest.permission.READ_SYNC_SETTINGS,
                Manifest.permission.WRITE_SYNC_SETTINGS };

        // The check and the account work run on a new cached pool thread, so onCreate returns
        // before any result or finish happens.
        Executors.newCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                process(baseActivity,permissions);
            }
        });





    }

    private void process(AlchemyBaseActivity baseActivity,String[] permissions) {
        // The third argument is the hash code of the WRITE_CONTACTS permission string, not one of
        // the four permissions being checked.
        if (baseActivity.isPermissionsGranted(TellMeAccountAuthenticatorActivity.this, permissions,Manifest.permission.WRITE_CONTACTS.hashCode())) {

            final String accountName = getIntent().getStringExtra(ACCOUNT_NAME);
            final String authToken = getIntent().getStringExtra(AUTH_TOKEN);
            // The type comes from a string resource, so it must match the type the account was
            // registered under for sync and lookups to find it.
            final String accountType = getResources().getString(R.string.ACCOUNT_TYPE);

            final Intent intent = new Intent();
            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
            intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);
            intent.putExtra(AccountManager.KEY_AUTHTOKEN, authToken);

            final Account account = new Account(accountName, accountType);
            mAccountManager = AccountManager.get(this);
            // The account is added with no password and no user data. The boolean result is not
            // checked, so an account that already exists still goes on to the sync and result
            // steps.
            mAccountManager.addAccountExplicitly(account, null, null);

            ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);

            // Hands the bundle to the AccountManager response when the activity finishes;
            // setResult on the next line serves callers that used startActivityForResult.
            this.setAccountAuthenticatorResult(intent.getExtras());
            this.setResult(RESULT_OK, intent);

            alchemy.operationSucceed();

            alchemy.nextState();

            this.finish();

        } else {
            this.setResult(RESULT_CANCELED);
            this.finish();

        }
    }

}
