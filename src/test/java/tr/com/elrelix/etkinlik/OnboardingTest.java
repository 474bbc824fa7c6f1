/*
 * Drives onboarding from WelcomeActivity, where StartApp.next picks the intent for the screen the
 * app state calls for. launch builds WelcomeActivity. back waits for the child screen to finish,
 * returns its result to WelcomeActivity and opens the next screen. open asserts which screen was
 * chosen and builds it. The welcome and started fields are shared by these helpers, so launch must
 * run before back. restart creates a new application object on the same base context, to show that
 * the onboarding state survives a process restart.
 */
package tr.com.elrelix.etkinlik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.elrelix.etkinlik.ChatTest.app;
import static tr.com.elrelix.etkinlik.ChatTest.type;
import static tr.com.elrelix.etkinlik.ChatTest.until;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import tr.com.elrelix.ServerRule;
import tr.com.elrelix.StartApp;
import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.etkinlik.helper.TypeApplicationState;
import tr.com.elrelix.etkinlik.localization.LocalizationActivity;
import tr.com.elrelix.etkinlik.wizard.WizardActivity;
import tr.com.zalviro.R;

/** Onboarding (J01, J03-J08) from the launcher against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /**
     * The same number, international with country code 1 and national without it.
     */
    private static final String PHONE = "12015550123", NATIONAL = "2015550123";

    @Rule
    public ServerRule rule = new ServerRule();

    /**
     * The launcher screen from the last launch; every result is relayed to it.
     */
    private WelcomeActivity welcome;
    /**
     * The intent StartApp.next last chose; receiveResult needs it to match the result to its
     * request.
     */
    private Intent started;

    @Test
    public void j01CancelClosesTheAppAndTheStateSurvivesARestart() throws Exception {
        SignupActivity signup = launch(SignupActivity.class);
        signup.onClickSignupCancel(null);
        shadowOf(welcome).receiveResult(started, shadowOf(signup).getResultCode(), null);
        // Cancel on sign-up makes the launcher finish, closing the app.
        assertTrue(welcome.isFinishing());

        toActivation();
        // After the restart, launching again goes straight to activation, still waiting for the
        // code with the button enabled.
        restart();
        ActivationActivity activation = launch(ActivationActivity.class);
        assertEquals(TypeApplicationState.Activation_WaitingCodeFromUser, app().getApplicationState());
        assertTrue(activation.findViewById(R.id.buttonActivateUser).isEnabled());
    }

    @Test
    public void j03MalformedEmailIsRefusedThenSignUpLeadsToActivation() throws Exception {
        SignupActivity signup = launch(SignupActivity.class);
        // "ada@" has no domain, so it is refused with a toast naming the email hint, and the state
        // stays SignUp.
        signUp(signup, "ada@");
        assertTrue(ShadowToast.getTextOfLatestToast().contains(signup.getString(R.string.signup_emailAddress_hint)));
        assertEquals(TypeApplicationState.SignUp, app().getApplicationState());

        type(signup.findViewById(R.id.editTextSignupEmailAddress), "example.com");
        signup.onClickSignup(null);
        ActivationActivity activation = back(signup, ActivationActivity.class);
        assertEquals(signup.getString(R.string.sign_up_notification), ShadowToast.getTextOfLatestToast());
        assertNotNull(rule.server.getLastSmsCode(PHONE));
        // The national number is shown formatted with its +1 prefix.
        assertEquals("+1 201-555-0123", ((TextView) activation.findViewById(R.id.editTextActivationPhoneNumber)).getText().toString());
    }

    @Test
    public void j04CountryPickerSetsTheRegionAndItsPrefix() throws Exception {
        SignupActivity signup = launch(SignupActivity.class);
        signup.onClickSignupSelectCountry(null);
        Intent picker = shadowOf(signup).getNextStartedActivity();
        LocalizationActivity localization = Robolectric.buildActivity(LocalizationActivity.class, picker).setup().get();
        ListView countries = localization.findViewById(R.id.listViewCountry);
        ((SearchView) localization.findViewById(R.id.searchViewCountries)).setQuery("Turkey", false);
        until(() -> countries.getAdapter().getCount() == 1);
        countries.performItemClick(null, 0, 0);
        shadowOf(signup).receiveResult(picker, shadowOf(localization).getResultCode(), shadowOf(localization).getResultIntent());

        assertEquals("TR", app().getUserRegionCode());
        assertEquals("+90", ((TextView) signup.findViewById(R.id.editTextSignupPhoneNumber)).getText().toString());
        assertEquals("\uD83C\uDDF9\uD83C\uDDF7", ((TextView) signup.findViewById(R.id.emojiTextViewSignupCountryFlag)).getText().toString());
    }

    @Test
    public void j05WrongCodeIsRefusedThenActivationLogsInSilentlyAndOpensTheWizard() throws Exception {
        ActivationActivity activation = toActivation();
        String code = rule.server.getLastSmsCode(PHONE);
        // The wrong code is the right one plus one, wrapped to six digits, so it always differs:
        // for example "999999" becomes 1000000 % 1000000 = 0, written "000000".
        enterCode(activation, String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
        until(() -> activation.getString(R.string.activation_code_wrong).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(TypeApplicationState.Activation_Fail, app().getApplicationState());
        assertTrue(activation.findViewById(R.id.buttonActivateUser).isEnabled());

        enterCode(activation, code);
        back(activation, WizardActivity.class);
        assertEquals(TypeApplicationState.ReadyUp_ContactSync, app().getApplicationState());
        // The stored password is "Al." followed by the activation code.
        assertEquals("Al." + code, app().getUserPassword());
        assertNotNull(app().getCookie());

        restart();
        // After a restart the launcher goes straight to the wizard; open returns null for it.
        launch(WizardActivity.class);
    }

    @Test
    public void j05ExpiredCodeIsResentAndTheNumberCanBeChanged() throws Exception {
        ActivationActivity activation = toActivation();
        String code = rule.server.getLastSmsCode(PHONE);
        // After 121 seconds the code has run out, so a resend is needed and the activate button is
        // disabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertEquals(TypeApplicationState.Activation_ReSendNeeded, app().getApplicationState());
        assertFalse(activation.findViewById(R.id.buttonActivateUser).isEnabled());

        activation.findViewById(R.id.textResendActivationCode).performClick();
        until(() -> activation.getString(R.string.activation_code_sent).equals(ShadowToast.getTextOfLatestToast()));
        assertNotEquals(code, rule.server.getLastSmsCode(PHONE));
        assertEquals(TypeApplicationState.Activation_WaitingCodeFromUser, app().getApplicationState());
        assertTrue(activation.findViewById(R.id.buttonActivateUser).isEnabled());
        // One second after the resend, the countdown reads over 110, so it restarted from the top.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the countdown runs again
        assertTrue(Integer.parseInt(((TextView) activation.findViewById(R.id.textCountdown)).getText().toString()) > 110);

        activation.onChangeInformationButtonClick(null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignupActivity signup = back(activation, SignupActivity.class);
        assertEquals("", ((TextView) signup.findViewById(R.id.editTextSignupUserName)).getText().toString());
    }

    @Test
    public void j06WrongPasswordIsRefusedThenLoginOpensTheWizard() throws Exception {
        // register creates the account on the server and returns its password.
        String password = rule.register(PHONE);
        LoginActivity login = toLogin();
        type(login.findViewById(R.id.editTextLoginPhoneNumber), NATIONAL);
        type(login.findViewById(R.id.editTextPassword), "wrong");
        login.onLogin(null);
        until(() -> login.getString(R.string.get_chatee_failure).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertEquals(TypeApplicationState.Login_None, app().getApplicationState());

        EditText passwordField = login.findViewById(R.id.editTextPassword);
        // Cleared first because type appends to what the field holds.
        passwordField.setText("");
        type(passwordField, password);
        login.onLogin(null);
        back(login, WizardActivity.class);
        assertEquals(PHONE, app().getUserPhoneNumber());
        assertNotNull(app().getCookie());
    }

    @Test
    public void j07ForgotPasswordReactivatesBySms() throws Exception {
        rule.register(PHONE);
        LoginActivity login = toLogin();
        // 2015550199 is not registered, so the reset fails with Login_Fail.
        type(login.findViewById(R.id.editTextLoginPhoneNumber), "2015550199");
        login.onClickLoginForgetPassword(null);
        until(() -> login.getString(R.string.get_chatee_failure).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(TypeApplicationState.Login_Fail, app().getApplicationState());

        EditText phone = login.findViewById(R.id.editTextLoginPhoneNumber);
        phone.setText("");
        type(phone, NATIONAL);
        login.onClickLoginForgetPassword(null);
        ActivationActivity activation = back(login, ActivationActivity.class);
        String code = rule.server.getLastSmsCode(PHONE);
        enterCode(activation, code);
        back(activation, WizardActivity.class);
        assertEquals("Al." + code, app().getUserPassword());
    }

    @Test
    public void j08AnExpiredSessionIsRenewedBySilentLogin() throws Exception {
        String password = rule.register(PHONE);
        LoginActivity login = toLogin();
        type(login.findViewById(R.id.editTextLoginPhoneNumber), NATIONAL);
        type(login.findViewById(R.id.editTextPassword), password);
        login.onLogin(null);
        back(login, WizardActivity.class);
        String cookie = app().getCookie();

        // The server's session lifetime is cut to 1000 ms. Thread.sleep, not the looper, makes
        // 1100 ms really pass, so the cookie has expired.
        rule.server.setSessionLifetimeMillis(1000);
        Thread.sleep(1100);
        // an /m2m/stdsvc call, answered "Unauthorized", on a background thread as all its callers make it
        AlchemyApplication app = app();
        Thread call = new Thread(() -> app.reachOutAndTouchChatee(app.getChateeId()));
        call.start();
        // join waits for the call, so the renewed cookie is in place before the asserts.
        call.join();
        assertNotNull(app().getCookie());
        // A different cookie shows a new silent login took place.
        assertNotEquals(cookie, app().getCookie());
    }

    @Test
    public void redirectsLeadBetweenSignupLoginAndActivation() throws Exception {
        rule.register(PHONE);
        LoginActivity login = toLogin();
        login.onClickLoginWantsToSignup(null);
        SignupActivity signup = back(login, SignupActivity.class);
        assertEquals(TypeApplicationState.SignUp, app().getApplicationState());

        signup.onClickSignupHasAccount(null);
        login = back(signup, LoginActivity.class);
        type(login.findViewById(R.id.editTextLoginPhoneNumber), NATIONAL);
        login.onClickLoginForgetPassword(null);
        ActivationActivity activation = back(login, ActivationActivity.class);
        activation.onChangeInformationButtonClick(null);
        // Changing information from activation reached through login leads back to login, not
        // sign-up.
        back(activation, LoginActivity.class);
        assertEquals(TypeApplicationState.Login_None, app().getApplicationState());
    }

    @Test
    public void anExistingUserSigningUpAgainIsActivatedBySms() throws Exception {
        rule.register(PHONE);
        ActivationActivity activation = toActivation();
        // No chatee id before activation; afterwards it is the id of the existing account.
        assertNull(app().getChateeId());
        enterCode(activation, rule.server.getLastSmsCode(PHONE));
        back(activation, WizardActivity.class);
        assertEquals(rule.server.accountsByPhone.get(PHONE).id, app().getChateeId());
    }

    @Test
    public void aCodeTheServerHoldsExpiredIsRefused() throws Exception {
        // A lifetime of 0 plus the 5 ms sleep makes the held code expired when it is entered.
        rule.server.setActivationCodeLifetimeMillis(0);
        ActivationActivity activation = toActivation();
        Thread.sleep(5);
        enterCode(activation, rule.server.getLastSmsCode(PHONE));
        until(() -> activation.getString(R.string.activation_code_expired, activation.getString(R.string.settings_buttonReSendCode))
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(TypeApplicationState.Activation_Fail, app().getApplicationState());
        assertFalse(activation.isFinishing());
    }

    // ---- the user's steps

    private ActivationActivity toActivation() throws Exception {
        SignupActivity signup = launch(SignupActivity.class);
        signUp(signup, "ada@example.com");
        return back(signup, ActivationActivity.class);
    }

    private LoginActivity toLogin() throws Exception {
        SignupActivity signup = launch(SignupActivity.class);
        signup.onClickSignupHasAccount(null);
        return back(signup, LoginActivity.class);
    }

    /**
     * Fills every sign-up field, ticks the approval box and submits; the email varies so malformed
     * input can be tested.
     */
    private static void signUp(SignupActivity signup, String email) {
        type(signup.findViewById(R.id.editTextSignupUserName), "Ada");
        type(signup.findViewById(R.id.editTextSignupUserSurname), "Lovelace");
        type(signup.findViewById(R.id.editTextSignupPhoneNumber), NATIONAL);
        type(signup.findViewById(R.id.editTextSignupEmailAddress), email);
        signup.findViewById(R.id.checkBoxSignupReadAndApproved).performClick();
        signup.onClickSignup(null);
    }

    private static void enterCode(ActivationActivity activation, String code) {
        // The field is cleared before typing because type appends, so a second code would
        // otherwise follow the first.
        EditText field = activation.findViewById(R.id.editTextActivationCode);
        field.setText("");
        type(field, code);
        activation.findViewById(R.id.buttonActivateUser).performClick();
    }

    /** Key by key, as the phone field's watcher expects. */
    // ---- the host's part

    /** Starts the app from its launcher; returns the screen it opens. */
    private <T extends Activity> T launch(Class<T> screen) throws Exception {
        // Each launch replaces the launcher, so results go to the newest one.
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        return open(screen);
    }

    /** Gives the finished child's result back to WelcomeActivity; returns the screen opened next. */
    private <T extends Activity> T back(Activity child, Class<T> screen) throws Exception {
        // The result is relayed only after the child has finished, since its result is final only
        // then.
        until(child::isFinishing);
        shadowOf(welcome).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        return open(screen);
    }

    private <T extends Activity> T open(Class<T> screen) throws Exception {
        // StartApp.next chooses the next screen from the current state.
        started = StartApp.next(welcome);
        // A mismatch fails the test here. The wizard is not built and null is returned for it.
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // the wizard's own work is J09's
        return screen == WizardActivity.class ? null : Robolectric.buildActivity(screen, started).setup().get();
    }

    /** A new process: a fresh application object over the same stored preferences. */
    private static void restart() {
        Application old = RuntimeEnvironment.getApplication();
        AlchemyApplication app = new AlchemyApplication();
        // The new application is attached to the old base context by reflection, so it reads the
        // same stored preferences.
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach", ClassParameter.from(Context.class, old.getBaseContext()));
        // RuntimeEnvironment.application is replaced so that app() and new screens use the
        // restarted application.
        RuntimeEnvironment.application = app;
        // onCreate runs after attach, as the system does when it starts a process.
        app.onCreate();
    }
}
