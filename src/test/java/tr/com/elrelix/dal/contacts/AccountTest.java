/*
 * Checks how the app handles an add-account request that the system sends for the app's own
 * account type. The test first brings the app to the ready state and waits for its single account
 * to appear. It then removes that account and calls addAccount, which plays the host's account
 * service. From the authenticator's reply it launches the login screen and checks that the account
 * is created again with contact sync on. A second request, made while the account exists, must be
 * refused with an error code and a toast. The screen's final reply reaches the test through the
 * shared static answer, which the stub in addAccount fills.
 */
package tr.com.elrelix.dal.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.elrelix.etkinlik.ChatTest.app;
import static tr.com.elrelix.etkinlik.wizard.WizardTest.toReady;
import static tr.com.elrelix.etkinlik.ChatTest.until;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import tr.com.elrelix.PhoneBook;
import tr.com.elrelix.ServerRule;
import tr.com.elrelix.etkinlik.helper.TypeApplicationState;
import tr.com.elrelix.etkinlik.wizard.WizardTest;
import tr.com.elrelix.tellme.TellMeAccountAuthenticatorActivity;
import tr.com.zalviro.R;

/** J58: Settings (or another app) asks Android's AccountManager for an account of the app's type. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * toReady uses this rule to bring the app to the ready state before any account checks run.
     */
    @Rule
    public ServerRule rule = new ServerRule();

    @Test
    public void j58AddAccountOpensTheAuthenticatorScreenWhichAddsTheAccountAndASecondOneIsRefused() throws Exception {
        PhoneBook.install();
        toReady(rule);
        AccountManager accounts = AccountManager.get(app());
        String type = app().getString(R.string.ACCOUNT_TYPE);
        // The account can appear only after the ready state is reached, so this polls for exactly
        // one; the [0] lookups below depend on that count.
        until(() -> accounts.getAccountsByType(type).length == 1);
        // the user removes the app's account in Settings, then adds it again there
        accounts.removeAccountExplicitly(accounts.getAccountsByType(type)[0]);
        // With no account present, the authenticator does not add one directly; it returns an
        // intent for its login screen.
        Bundle result = addAccount(type);
        Intent login = result.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(TellMeAccountAuthenticatorActivity.class.getName(), login.getComponent().getClassName());
        // This extra carries the response stub from addAccount, so whatever the login screen
        // reports later lands in answer.
        assertTrue(login.hasExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));

        // These are granted before the screen is built, because the screen creates the account and
        // changes its sync settings.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_SYNC_SETTINGS, Manifest.permission.WRITE_SYNC_SETTINGS);
        Activity screen = Robolectric.buildActivity(TellMeAccountAuthenticatorActivity.class, login).setup().get();
        // No user input is simulated; the screen finishes on its own once the account is made.
        until(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // answer was filled later by onResult, when the finished screen replied through the
        // response it got in the intent.
        assertEquals(WizardTest.ME, answer.get().getString(AccountManager.KEY_ACCOUNT_NAME)); // what Settings gets back
        assertEquals(WizardTest.ME, accounts.getAccountsByType(type)[0].name);
        assertTrue(ContentResolver.getSyncAutomatically(accounts.getAccountsByType(type)[0], ContactsContract.AUTHORITY));
        assertEquals(TypeApplicationState.Ready, app().getApplicationState());

        // The same request is sent again, this time while an account of the type already exists.
        result = addAccount(type);
        assertNull(result.getParcelable(AccountManager.KEY_INTENT));
        // An error code of 1 and no intent mean the authenticator refused at once instead of
        // offering the login screen.
        assertEquals(1, result.getInt(AccountManager.KEY_ERROR_CODE));
        // The toast is posted to the main looper, so the looper is run before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app().getString(R.string.general_authenticator_multiple_account), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The host's AccountManagerService: finds the authenticator service declared for the type, binds it and asks it to
     * add an account; returns the bundle the authenticator answers with.
     */
    static final AtomicReference<Bundle> answer = new AtomicReference<>();

    /**
     * Only services of the app's own package are queried. For each one, the authenticator XML is
     * read and the service is skipped unless its account type matches. The first match is built,
     * bound and asked to add an account with no token type, features or options. answer is not
     * cleared first, so the bundle returned is whatever the stub last stored.
     */
    static Bundle addAccount(String type) throws Exception {
        // The authenticator's binder entry points check that the caller holds this permission, as
        // the system's account service does.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER); // the caller is the system
        PackageManager pm = app().getPackageManager();
        for (ResolveInfo info : pm.queryIntentServices(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app().getPackageName()),
                PackageManager.GET_META_DATA)) {
            XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(pm, AccountManager.AUTHENTICATOR_META_DATA_NAME);
            while (xml.next() != XmlResourceParser.START_TAG) ;
            // The namespace is the android resource namespace, so this reads android:accountType.
            if (!type.equals(xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType"))) continue;
            Class<? extends android.app.Service> service = Class.forName(info.serviceInfo.name).asSubclass(android.app.Service.class);
            IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                    Robolectric.buildService(service).create().get().onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
            authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
                @Override public void onResult(Bundle value) { answer.set(value); }
                @Override public void onRequestContinued() { }
                // On an error an empty bundle is stored, so the caller sees neither an intent nor
                // an error code.
                @Override public void onError(int code, String message) { answer.set(new Bundle()); }
            }, type, null, null, new Bundle());
            // This returns inside the loop, so only the first matching service is asked.
            return answer.get();
        }
        // Reached when no service in the package declares this account type.
        throw new AssertionError("no authenticator for " + type);
    }
}
