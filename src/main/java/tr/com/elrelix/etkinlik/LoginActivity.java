/*
 * Login screen that collects a phone number and a password, then runs a background login request.
 * The phone field always starts with the chosen region's "+code" prefix and is reformatted as the
 * user types. The region comes from saved preferences, the device locale or the country picker,
 * and each region change resets the field to that prefix. A returned chatee makes the activity
 * store or clear the password, save the region and advance alchemy's state. The forgot-password
 * path normalizes the number, resets saved preferences when it differs from the saved chatee's
 * number, and requests a new activation code, redirecting to activation on success. Each
 * request-handler field doubles as an in-flight guard: it is set before execute and nulled in that
 * handler's reset().
 */
package tr.com.elrelix.etkinlik;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.etkinlik.helper.handler.LoginRequestHandler;
import tr.com.elrelix.etkinlik.localization.LocalizationActivity;
import tr.com.elrelix.etkinlik.model.Chatee;
import tr.com.elrelix.tools.TellMePhoneNumberUtils;
import tr.com.elrelix.tools.TellMeStringUtils;
import tr.com.zalviro.R;

public class LoginActivity extends AlchemyBaseActivity {
    /**
     * Derived from the hash of a fixed string, so it is the same on every run; Math.abs keeps it
     * non-negative for ordinary hash values.
     */
    public static final int REQUEST_CODE_LOGIN = Math.abs((LoginActivity.class.getSimpleName() + ".REQUEST_CODE_LOGIN").hashCode());

    private TellMeStringUtils tellMeStringUtils;
    private TellMePhoneNumberUtils tellMePhoneNumberUtils;
    private EditText editTextPhoneNumber, editTextPassword;
    private CheckBox checkBoxRememberUser, checkBoxRememberPassword;
    private EmojiconTextView emojiTextViewLoginCountryFlag;
    private LinearLayout linearLayoutPhoneNumberEditor;
    private PhoneNumberUtil phoneNumberUtil;

    /**
     * ISO region used both to parse or format numbers and to choose the dialing-code prefix shown
     * in the phone field.
     */
    private String regionCode;

    /**
     * Non-null while a login request is in flight, which makes onLogin return early.
     */
    private DoLoginRequestHandler doLoginRequestHandler = null;
    private DoReSendActivationCodeRequestHandler doReSendActivationCodeRequestHandler;
    /**
     * Last text this activity put into the phone field; the text watcher compares against it so
     * its own setText calls don't keep re-triggering reformatting.
     */
    private String phoneNumberAsItIs = "";
    /**
     * Password sent with the outstanding login request, stored or cleared when a chatee comes back.
     */
    private String loginPassword;

    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        setContentView(R.layout.login_screen);
        alchemy.setReturnCodeForActivation(WelcomeActivity.RESULT_REDIRECT_TO_LOGIN);

        editTextPhoneNumber = (EditText) findViewById(R.id.editTextLoginPhoneNumber);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        checkBoxRememberUser = (CheckBox) findViewById(R.id.checkBoxLoginRememberUser);
        checkBoxRememberPassword = (CheckBox) findViewById(R.id.checkBoxLoginRememberPassword);

        emojiTextViewLoginCountryFlag = (EmojiconTextView) findViewById(R.id.emojiTextViewLoginCountryFlag);
        linearLayoutPhoneNumberEditor = (LinearLayout) findViewById(R.id.linearLayoutLoginPhoneNumberEditor);
        // Posted with a 100 ms delay so the keyboard is closed after the view is laid out, not
        // during onCreate.
        editTextPhoneNumber.postDelayed(new Runnable() {
            public void run() {
                alchemy.closeKeyboard(editTextPhoneNumber);
            }
        }, 100);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        tellMeStringUtils = new TellMeStringUtils();
        tellMePhoneNumberUtils = new TellMePhoneNumberUtils(alchemy);
        phoneNumberUtil = PhoneNumberUtil.createInstance(getApplicationContext());
        regionCode = alchemy.getUserRegionCode();
        // Falls back to the device locale's country, for example "TR" on a Turkish-locale device.
        if (regionCode == null) regionCode = Locale.getDefault().getCountry();
        // Must run after phoneNumberUtil and tellMeStringUtils are created above, because it uses
        // both.
        updateCountryButtonDisplay(regionCode);

        editTextPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence newText, int start, int before, int count) {
                // The region's prefix, for example "+90" for region "TR" or "+1" for "US".
                String textToSet = "+" + String.valueOf(phoneNumberUtil.getCountryCodeForRegion(regionCode));
                // An edit at position 0 that inserts no more characters than the prefix has resets
                // the field to the prefix, unless the text already equals it; for example,
                // clearing the whole field (count 0) restores "+90". A longer paste at position 0
                // is left alone.
                if (start == 0) {
                    if (count <= textToSet.length() && !textToSet.equals(newText.toString())) {
                        phoneNumberAsItIs = textToSet;
                        editTextPhoneNumber.setText(phoneNumberAsItIs);
                    }
                } else if (start < textToSet.length()) {
                    if (!phoneNumberAsItIs.equals(newText.toString())) {
                        phoneNumberAsItIs = textToSet;
                        editTextPhoneNumber.setText(phoneNumberAsItIs);
                    }
                } else {
                    // Edits past the prefix strip spaces and reformat for the region. setText
                    // re-enters onTextChanged, and the comparison with phoneNumberAsItIs stops
                    // that loop once the formatted text is stable.
                    textToSet = tellMePhoneNumberUtils.formatPhoneNumberDisplay(newText.toString().replace(" ", "").trim(), regionCode);
                    if (!phoneNumberAsItIs.equals(String.valueOf(textToSet))) {
                        phoneNumberAsItIs = textToSet;
                        editTextPhoneNumber.setText(textToSet);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // setText moves the cursor, so it is pushed back to the end after every change and
                // typing continues after the formatted text.
                editTextPhoneNumber.setSelection(editTextPhoneNumber.getText().toString().length());
            }
        });

        // Each tinted background is built once by loading its resource into the layout, applying
        // the colour filter and capturing the result; the focus listener then only swaps the two.
        final Drawable backgroundActivated, backgroundDefault;
        linearLayoutPhoneNumberEditor.setBackgroundResource(R.drawable.abc_textfield_activated_mtrl_alpha_copied);
        linearLayoutPhoneNumberEditor.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        backgroundActivated = linearLayoutPhoneNumberEditor.getBackground();
        linearLayoutPhoneNumberEditor.setBackgroundResource(R.drawable.abc_textfield_default_mtrl_alpha_copied);
        linearLayoutPhoneNumberEditor.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.color_textfield_default_tint), PorterDuff.Mode.SRC_ATOP);
        backgroundDefault = linearLayoutPhoneNumberEditor.getBackground();
        editTextPhoneNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocused) {
                if (hasFocused) {
                    linearLayoutPhoneNumberEditor.setBackground(backgroundActivated);
                } else {
                    linearLayoutPhoneNumberEditor.setBackground(backgroundDefault);
                }
            }
        });

        ToggleButton toggleButton = (ToggleButton) findViewById(R.id.toggleButtonShowHidePassword);
        toggleButton.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecked masks the password; checked shows it as plain text.
                if (!isChecked) {
                    editTextPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    editTextPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
            }
        });

        // A saved number is stored without "+", so one is prepended before formatting. A saved
        // number takes priority over the device number, which is read only when READ_SMS and
        // READ_PHONE_STATE are already granted, or later in updateScreenAfterPermission after the
        // request is granted.
        String userPhoneNumberInSavedPreferences = alchemy.getUserPhoneNumber();
        if (userPhoneNumberInSavedPreferences != null) {
            userPhoneNumberInSavedPreferences = tellMePhoneNumberUtils.formatPhoneNumberDisplay("+" + userPhoneNumberInSavedPreferences, regionCode);
            // Set before setText so the watcher sees its own text and does not reformat it again.
            phoneNumberAsItIs = userPhoneNumberInSavedPreferences;
            editTextPhoneNumber.setText(userPhoneNumberInSavedPreferences);
        } else if (isPermissionsGranted(
                new String[]{
                        Manifest.permission.READ_SMS,
                        Manifest.permission.READ_PHONE_STATE,
                },
                REQUEST_CODE_PERMISSION_PHONE_STATE)) getPhoneNumberFromDevice();

        // Installs a new process-wide default CookieManager, replacing any earlier one, so
        // java.net connections opened afterwards share its in-memory cookies.
        CookieManager cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);
    }

    protected void onStart() {
        super.onStart();
        alchemy.showNetworkUnavailableMessageDialogIfNeeded();
    }

    /**
     * The chosen region comes back in onActivityResult under the same request code.
     */
    public void onClickLoginSelectCountry(View view) {
        Intent intent = new Intent(this, LocalizationActivity.class);
        startActivityForResult(intent, LocalizationActivity.REQUEST_CODE_LOCALIZATION_PHONE_NUMBER);
    }

    /**
     * Shows the region's flag emoji and resets the phone field to the bare "+code" prefix,
     * discarding any digits already typed.
     */
    private void updateCountryButtonDisplay(String regionCode) {
        String outputBuffer = tellMeStringUtils.localeToEmoji(regionCode);
        emojiTextViewLoginCountryFlag.setText(outputBuffer);

        String phoneNumberForRegion = "+" + phoneNumberUtil.getCountryCodeForRegion(regionCode);
        phoneNumberAsItIs = phoneNumberForRegion;
        editTextPhoneNumber.setText(phoneNumberForRegion);
        editTextPhoneNumber.setSelection(editTextPhoneNumber.getText().length());
    }

    /**
     * Reads the SIM's line number and rebuilds it as country code plus national number, for
     * example "05321234567" in region TR giving "905321234567". It is then prefixed with "+" and
     * formatted for display. If parsing fails the field is left unchanged, and a SecurityException
     * is only printed.
     */
    private void getPhoneNumberFromDevice() {
        TelephonyManager tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            String number1 = tMgr.getLine1Number();
            try {
                Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parseAndKeepRawInput(number1, regionCode);
                number1 = String.valueOf(phoneNumber.getCountryCode()) + String.valueOf(phoneNumber.getNationalNumber());
            } catch (NumberParseException e) {
                return;
            }
            number1 = "+" + number1;
            phoneNumberAsItIs = tellMePhoneNumberUtils.formatPhoneNumberDisplay(number1, regionCode);
            editTextPhoneNumber.setText(phoneNumberAsItIs);
        } catch (SecurityException ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Only the phone-state permission request is handled here; on grant the device number is read
     * into the field.
     */
    public void updateScreenAfterPermission(int requestCode, String permissions[], int grantResult) {
        super.updateScreenAfterPermission(requestCode, permissions, grantResult);
        if (requestCode == REQUEST_CODE_PERMISSION_PHONE_STATE) {
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                getPhoneNumberFromDevice();
            }
        }
    }

    public void onLogin(View view) {
        // Ignores taps while a login request is still running.
        if (doLoginRequestHandler != null) return;

        String phoneNumber = "";
        try {
            // Validates the field's current text.
            Phonenumber.PhoneNumber number = phoneNumberUtil.parseAndKeepRawInput(editTextPhoneNumber.getText().toString().replace(" ", "").trim(), regionCode);
            if (!phoneNumberUtil.isValidNumber(number)) {
                Toast.makeText(this, R.string.settings_warning_required, Toast.LENGTH_LONG).show();
                return;
            }
            // Normalized form without "+" or spaces; for example "+90 532 123 45 67" becomes
            // "905321234567".
            phoneNumber = String.valueOf(number.getCountryCode()) + String.valueOf(number.getNationalNumber());
        } catch (NumberParseException e) {
            Toast.makeText(this, R.string.settings_warning_required, Toast.LENGTH_LONG).show();
            return;
        }

        String password = editTextPassword.getText().toString().trim();
        // Rejects normalized numbers shorter than 8 digits. The password is trimmed first, so
        // whitespace-only input counts as empty.
        if (phoneNumber.equals("") || phoneNumber.length() < 8 || password.equals("")) {
            Toast.makeText(this, R.string.settings_warning_required, Toast.LENGTH_LONG).show();
            return;
        }

        String[] parameters = {phoneNumber, password};
        // Assigned before execute so a second tap returns at the guard; the field is cleared again
        // in the handler's reset().
        doLoginRequestHandler = new DoLoginRequestHandler(this);
        // The request runs in the background. The password is stored or cleared in onSuccess,
        // only when a chatee comes back.
        loginPassword = password;
        doLoginRequestHandler.execute(parameters);
    }

    /**
     * Starts the forgot-password flow, which requests a new activation code for the entered
     * number.
     */
    public void onClickLoginForgetPassword(View view) {

        if (doReSendActivationCodeRequestHandler != null)
            return;

        // Uses phoneNumberAsItIs rather than the field text; the text watcher keeps the two equal.
        // The length check runs on the raw string, including its "+".
        String phoneNumber = phoneNumberAsItIs.replace(" ", "");
        if (phoneNumber.isEmpty() || phoneNumber.length() < 8) {
            Toast.makeText(this, R.string.settings_warning_phone_number_required, Toast.LENGTH_LONG).show();
            return;
        } else {
            // A fresh PhoneNumberUtil is created here, and this local variable shadows the field
            // of the same name.
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.createInstance(getApplicationContext());
            try {
                Phonenumber.PhoneNumber number = phoneNumberUtil.parseAndKeepRawInput(phoneNumber, regionCode);
                if (!phoneNumberUtil.isValidNumber(number)) {
                    Toast.makeText(this, R.string.settings_warning_required, Toast.LENGTH_LONG).show();
                    return;
                }
                // Same normalization as in onLogin: country code followed by national number, with
                // no "+".
                phoneNumber = String.valueOf(number.getCountryCode()) + String.valueOf(number.getNationalNumber());
            } catch (NumberParseException e) {
                Toast.makeText(this, R.string.settings_warning_required, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Both values stay null when no chatee is saved, and chateeId is then sent as null.
        String chateeId = null, savedPhoneNumber = null;
        Chatee chatee = alchemy.getChatee();
        if (chatee != null) {
            savedPhoneNumber = alchemy.getPhoneNumber(chatee);
            chateeId = chatee.getId();

        }

        // Entered phone number differs from the saved one
        if (savedPhoneNumber == null || !savedPhoneNumber.equals(phoneNumber)) {
            // Runs when no number is saved or the entered one differs: it clears the mobile device
            // id and saved preferences, then records the entered number for activation.
            alchemy.tryDeletingMobileDeviceIdIfNeeded();
            alchemy.savePreferences(null);
            // Set new phoneNumber
            alchemy.setActivationPhoneNumber(phoneNumber);
        }

        doReSendActivationCodeRequestHandler = new DoReSendActivationCodeRequestHandler(this, 109108107);
        // The handler receives its arguments in the order chateeId, then phoneNumber.
        String[] parameters = new String[2];
        parameters[0] = chateeId;
        parameters[1] = phoneNumber;
        doReSendActivationCodeRequestHandler.execute(parameters);
    }

    public void onClickLoginWantsToSignup(View view) {
        // Returns control to WelcomeActivity with the result code that sends the user to signup.
        setResult(WelcomeActivity.RESULT_REDIRECT_TO_SIGNUP);
        finish();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LocalizationActivity.REQUEST_CODE_LOCALIZATION_PHONE_NUMBER) {
            if (resultCode == RESULT_OK) {
                // The country picker returns its selection in the "region_code" extra; the field
                // is then reset to that region's prefix.
                regionCode = data.getStringExtra("region_code");
                updateCountryButtonDisplay(regionCode);
            }
        }
    }

    /**
     * Binds the resend handler's callbacks to this activity's alchemy state and its in-flight
     * guard field.
     */
    private class DoReSendActivationCodeRequestHandler extends tr.com.elrelix.etkinlik.helper.handler.DoReSendActivationCodeRequestHandler {
        protected DoReSendActivationCodeRequestHandler(AlchemyBaseActivity caller, Integer resultCode) {
            super(caller, resultCode);
        }

        protected void onSuccess(String result) {
            // Only a result starting with "Ok" counts as success; null or any other text takes the
            // failure branch. The send time uses elapsedRealtime, a monotonic clock since boot
            // that is not affected by wall-clock changes.
            if (result != null && result.startsWith("Ok")) {
                alchemy.setActivationCodeRequestTime(SystemClock.elapsedRealtime());
                alchemy.setIsActivationCodeSent(true);
                alchemy.operationSucceed();

                // Marks the forgot-password flow, advances state and saves the region before
                // finishing with RESULT_REDIRECT_TO_ACTIVATION.
                int resultCode = WelcomeActivity.RESULT_REDIRECT_TO_ACTIVATION;
                alchemy.setForgotPassword(true);
                alchemy.setResultCode(resultCode);
                alchemy.nextState();
                alchemy.setUserRegionCode(regionCode);
                LoginActivity.this.setResult(resultCode);
                LoginActivity.this.finish();
            } else {
                alchemy.setIsActivationCodeSent(false);
                Toast.makeText(LoginActivity.this, R.string.get_chatee_failure, Toast.LENGTH_LONG).show();
                alchemy.operationFailed();
                alchemy.nextState();
            }
        }

        protected void reset() {
            // Clearing the guard field allows the next forgot-password tap.
            LoginActivity.this.doReSendActivationCodeRequestHandler = null;
        }
    }

    /**
     * Binds the shared login handler's callbacks to this activity's checkboxes, pending password
     * and guard field.
     */
    private class DoLoginRequestHandler extends LoginRequestHandler {

        protected DoLoginRequestHandler(AlchemyBaseActivity caller) {
            super(caller, 109108107);
        }

        protected void onSuccess(Chatee chatee) {
            if (chatee != null) {
                boolean rememberUser = checkBoxRememberUser.isChecked();
                boolean rememberPassword = checkBoxRememberPassword.isChecked();
                // A password is stored only when a chatee came back and remember-password is
                // checked; otherwise a stored password is cleared.
                if (rememberPassword)
                    alchemy.setUserPassword(loginPassword);
                else alchemy.setUserPassword(null);
            }
            // The parent handler runs before state is advanced here.
            super.onSuccess(chatee);

            // The region is saved only on success; both branches advance state.
            if (chatee != null) {
                alchemy.setUserRegionCode(regionCode);
                alchemy.operationSucceed();
                alchemy.nextState();
            } else {
                alchemy.operationFailed();
                alchemy.nextState();
            }
        }

        public void addAccount(Chatee chatee, String phoneNumber) {
            // Forwards to alchemy together with the handler's activity.
            alchemy.addAccount(super.activity, chatee, phoneNumber);
        }

        protected void reset() {
            // Clearing the guard field allows the next login tap.
            LoginActivity.this.doLoginRequestHandler = null;
        }

    }

}
