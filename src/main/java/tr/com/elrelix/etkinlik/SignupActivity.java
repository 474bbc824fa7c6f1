package tr.com.elrelix.etkinlik;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringEscapeUtils;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.base.exception.RemoteSystemFailureException;
import tr.com.elrelix.etkinlik.json.GsonGeneralDeserializer;
import tr.com.elrelix.etkinlik.localization.LocalizationActivity;
import tr.com.elrelix.etkinlik.model.Chatee;
import tr.com.elrelix.etkinlik.model.Kullanici;
import tr.com.elrelix.etkinlik.model.Personel;
import tr.com.elrelix.tools.BaseRequestAsyncTask;
import tr.com.elrelix.tools.TellMePhoneNumberUtils;
import tr.com.elrelix.tools.TellMeStringUtils;
import tr.com.elrelix.tools.helper.StreamUtils;
import tr.com.elrelix.tools.json.JSONResponseAbstract;
import tr.com.zalviro.R;

/**
 * Collects a new user's name, surname, phone number and email, validates them and posts them to
 * the server's sign-up endpoint. A TextWatcher keeps the phone field prefixed with the country
 * calling code of the selected region. The region comes from the stored user region, the device
 * locale or the country picker's result. onClickSignup builds a Chatee from the fields and starts
 * DoSignupRequestHandler, whose background call posts a form and turns the reply into a Chatee.
 * onSuccess saves that Chatee and advances the application's state, or reports failure.
 * doSignupRequestHandler stays non-null while a request runs and reset clears it, which blocks
 * duplicate submissions.
 */
public class SignupActivity extends AlchemyBaseActivity {

	private static final String TAG = "SignupActivity"; 
	/**
	 * Built from the hash of "SignupActivity.REQUEST_CODE_SIGNUP" passed through Math.abs, so the
	 * code is fixed by the class name.
	 */
	public static final int REQUEST_CODE_SIGNUP = Math.abs((SignupActivity.class.getSimpleName()+ "." + "REQUEST_CODE_SIGNUP").hashCode());
	private DoSignupRequestHandler doSignupRequestHandler;
	private EditText editTextSignupUserName;
	private EditText editTextSignupUserSurname;
	private EditText editTextSignupPhoneNumber;
	private EditText editTextSignupEmailAddress;
	private CheckBox checkBoxSignupReadAndApproved;
	private EmojiconTextView emojiTextViewSignupCountryFlag;
	private LinearLayout linearLayoutSignUpPhoneNumberEditor;
	private String regionCode;
	/**
	 * Holds the last text this screen put into the phone field; the TextWatcher compares against
	 * it so its own setText calls, which re-enter the watcher, don't rewrite the field again.
	 */
	private String phoneNumberAsItIs = "";
	private PhoneNumberUtil phoneNumberUtil;
	private TellMePhoneNumberUtils tellMePhoneNumberUtils;
	private TellMeStringUtils tellMeStringUtils;
	public static final String TELLME_EN_LEGAL_GDPR = "https://app.example/en/legal/gdpr/";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup_screen);
		alchemy.setReturnCodeForActivation(WelcomeActivity.RESULT_REDIRECT_TO_SIGNUP);
		
		editTextSignupUserName = (EditText) findViewById(R.id.editTextSignupUserName);
		editTextSignupUserSurname = (EditText) findViewById(R.id.editTextSignupUserSurname);
		editTextSignupPhoneNumber = (EditText) findViewById(R.id.editTextSignupPhoneNumber);
		editTextSignupEmailAddress = (EditText) findViewById(R.id.editTextSignupEmailAddress);
		checkBoxSignupReadAndApproved = (CheckBox) findViewById(R.id.checkBoxSignupReadAndApproved);
		linearLayoutSignUpPhoneNumberEditor = (LinearLayout) findViewById(R.id.linearLayoutSignUpPhoneNumberEditor);
		emojiTextViewSignupCountryFlag = (EmojiconTextView) findViewById(R.id.emojiTextViewSignupCountryFlag);
		
		editTextSignupUserName.requestFocus();
		// The name field gets focus, but the keyboard is closed after a 100 ms delay and the
		// window's soft input is set to stay hidden, so the screen opens without a keyboard.
		editTextSignupUserName.postDelayed(new Runnable() {			
			@Override
			public void run() {
				alchemy.closeKeyboard(editTextSignupUserName);
			}
		}, 100);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		phoneNumberUtil = PhoneNumberUtil.createInstance(getApplicationContext());		
		tellMePhoneNumberUtils = new TellMePhoneNumberUtils(alchemy);
		tellMeStringUtils = new TellMeStringUtils();
		// Falls back to the device locale's country when no region is stored;
		// updateCountryButtonDisplay then fills the phone field with that region's prefix.
		regionCode = (alchemy.getUserRegionCode() != null) ? alchemy.getUserRegionCode() : Locale.getDefault().getCountry();		
		updateCountryButtonDisplay(regionCode);
		editTextSignupPhoneNumber.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				String regionCountryCode = "+" + String.valueOf(phoneNumberUtil.getCountryCodeForRegion(regionCode));
				if (arg1 != 0) {
					if (arg1 >= regionCountryCode.length()) {
						String display = tellMePhoneNumberUtils.formatPhoneNumberDisplay(arg0.toString().replace(" ", "").trim(), regionCode);
						if (!phoneNumberAsItIs.equals(String.valueOf(display))) {
			        		phoneNumberAsItIs = display;
			        		editTextSignupPhoneNumber.setText(display);
			        	}
					} else {
						if (!phoneNumberAsItIs.equals(arg0.toString())) {
							phoneNumberAsItIs = regionCountryCode;
							editTextSignupPhoneNumber.setText(regionCountryCode);
						}
					}			
				} else {
					if (arg3 <= regionCountryCode.length() && !regionCountryCode.equals(arg0.toString())) {
						phoneNumberAsItIs = regionCountryCode;
						editTextSignupPhoneNumber.setText(regionCountryCode);
					}
				}  
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				// NOP
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				// Keeps the cursor at the end after every change, including the replacements made
				// in onTextChanged.
				editTextSignupPhoneNumber.setSelection(editTextSignupPhoneNumber.getText().toString().length());
			}
		});
		
		// getBackground returns whichever resource was set last. So the activated drawable is set,
		// tinted with the accent colour and captured first; then the default one is set, tinted
		// and captured. The default stays on the layout until the phone field gains focus.
		linearLayoutSignUpPhoneNumberEditor.setBackgroundResource(R.drawable.abc_textfield_activated_mtrl_alpha_copied);
		linearLayoutSignUpPhoneNumberEditor.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
		final Drawable backgroundActivated = linearLayoutSignUpPhoneNumberEditor.getBackground();
		linearLayoutSignUpPhoneNumberEditor.setBackgroundResource(R.drawable.abc_textfield_default_mtrl_alpha_copied);
		linearLayoutSignUpPhoneNumberEditor.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.color_textfield_default_tint), PorterDuff.Mode.SRC_ATOP);
		final Drawable backgroundDefault = linearLayoutSignUpPhoneNumberEditor.getBackground();
		
		editTextSignupPhoneNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					linearLayoutSignUpPhoneNumberEditor.setBackground(backgroundActivated);
				} else {
					linearLayoutSignUpPhoneNumberEditor.setBackground(backgroundDefault);					
				}
			}
		});
		
		// A stored Chatee fills the form from its agent's personnel record, with its phone number
		// formatted for the current region; the debug block below then overwrites every text field
		// and ticks the approval box.
		Chatee chatee = alchemy.getChatee();
		if (chatee != null) {
			Personel personel = chatee.getAgent().getPersonel();
			editTextSignupUserName.setText(personel.getAdi());
			editTextSignupUserSurname.setText(personel.getSoyadi());
			phoneNumberAsItIs = tellMePhoneNumberUtils.formatPhoneNumberDisplay("+" + alchemy.getPhoneNumber(chatee), regionCode);
			editTextSignupPhoneNumber.setText(phoneNumberAsItIs);
			editTextSignupEmailAddress.setText(personel.getEpostaKurumsal());			
		}
		if (alchemy.isDebug()) {
			editTextSignupUserName.setText("Test Name #8");
			editTextSignupUserSurname.setText("Test Surname #8");
			editTextSignupPhoneNumber.setText("+905550000001");
			editTextSignupEmailAddress.setText("test.user@company.example");
			checkBoxSignupReadAndApproved.setChecked(true);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		alchemy.showNetworkUnavailableMessageDialogIfNeeded();
	}
	
	public void onClickSignupSelectCountry(View v) {
		startActivityForResult(new Intent(this, LocalizationActivity.class), LocalizationActivity.REQUEST_CODE_LOCALIZATION_PHONE_NUMBER);
	}
	
	private void updateCountryButtonDisplay(String regionCode) {
		// Setting the field to the bare prefix discards any number already typed, so picking a new
		// country restarts phone entry.
		emojiTextViewSignupCountryFlag.setText(tellMeStringUtils.localeToEmoji(regionCode));
    	String value = "+" + String.valueOf(phoneNumberUtil.getCountryCodeForRegion(regionCode));
    	editTextSignupPhoneNumber.setText(value);
    	editTextSignupPhoneNumber.setSelection(editTextSignupPhoneNumber.getText().length());
	}
	
	public void onClickSignup(View v) {
		// A non-null handler means a request is still running, so taps are ignored until reset
		// clears it.
		if (doSignupRequestHandler == null) {
			String message = getString(R.string.general_warning) + ":\n";
			// find() accepts an email match anywhere in the text.
			Matcher matcherEmailAddress = TellMeStringUtils.patternMail.matcher(editTextSignupEmailAddress.getText().toString());
			boolean showMessage = false;
			String validPhoneNumber = "";
			try {
				// Validates the phone field's current text, with spaces
				// removed and parsed against regionCode.
				Phonenumber.PhoneNumber pn = phoneNumberUtil.parseAndKeepRawInput(editTextSignupPhoneNumber.getText().toString().replace(" ", "").trim(), regionCode);
				boolean isValidNumber = phoneNumberUtil.isValidNumber(pn);
				if (!isValidNumber) {
					message += "* " + getString(R.string.settings_user_phone_number_hint) + "\n";
					showMessage = true;		
				} else {
					// Digits only, country code then national number: "+90 555 000 0001" gives
					// "905550000001". This value becomes both the cached phone number and the user
					// name.
					validPhoneNumber = String.valueOf(pn.getCountryCode()) + String.valueOf(pn.getNationalNumber());
				}
			} catch (NumberParseException e) {
				message += "* " + getString(R.string.settings_user_phone_number_hint) + "\n";
				showMessage = true;
			}		
			// Only the name is required; the surname may be empty.
			if (editTextSignupUserName.getText().toString().trim().isEmpty()) {
				message += "* " + getString(R.string.settings_user_name_hint) + "\n";
				showMessage = true;
			}
			if (!matcherEmailAddress.find()) {
				message += "* " + getString(R.string.signup_emailAddress_hint);
				message += "\n";
				showMessage = true;	
			}
			if (!checkBoxSignupReadAndApproved.isChecked()) {
				// When other errors are listed, the approval notice follows a blank line and "ve";
				// on its own, it follows the warning header with no trailing newline.
				message += (showMessage) ? "\nve " : "";
				message += getString(R.string.signup_warning_mustApprove_text) + ((showMessage) ? "\n" : "");
				showMessage = true;
			}
			if (showMessage) {
				Toast toastBody = Toast.makeText(this, message, Toast.LENGTH_LONG);
				toastBody.show();
			} else {				
				// newChatee(null) supplies a fresh Chatee whose agent and personnel record are
				// filled from the validated fields; the region code is stored now, before the
				// request's outcome is known.
				Chatee chatee = alchemy.newChatee(null);
				Kullanici agent = chatee.getAgent();
				Personel personel = agent.getPersonel();
				alchemy.setUserRegionCode(regionCode);
				chatee.setCachePhoneNumber(validPhoneNumber);
				agent.setKullaniciAdi(validPhoneNumber);
				personel.setAdi(editTextSignupUserName.getText().toString());
				personel.setSoyadi(editTextSignupUserSurname.getText().toString());
				personel.setEpostaKurumsal(editTextSignupEmailAddress.getText().toString());
				doSignupRequestHandler = new DoSignupRequestHandler(this, 109108107);
				doSignupRequestHandler.execute(chatee);
			}		
		}
	}
	
	public void onClickSignupEULA(View v) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TELLME_EN_LEGAL_GDPR)));
	}
	
	public void onClickSignupCancel(View v) {
		finish();
	}
	
	public void onClickSignupHasAccount(View v) {
		// The redirect-to-login code is stored in the application and also set as this screen's
		// result before the state advances and the screen closes.
		int resultCode = WelcomeActivity.RESULT_REDIRECT_TO_LOGIN;
		alchemy.setResultCode(resultCode);
		setResult(resultCode);
		alchemy.nextState();
		finish();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// data is read only for a RESULT_OK localization result; a successful login result is
		// passed straight back to this screen's caller.
		if (resultCode == RESULT_OK && requestCode == LoginActivity.REQUEST_CODE_LOGIN) {
			setResult(RESULT_OK);
			finish();
		} else if ((requestCode == LocalizationActivity.REQUEST_CODE_LOCALIZATION_PHONE_NUMBER) && resultCode == RESULT_OK) {
			// The picker returns the region under "region_code"; refreshing the display also
			// resets the phone field to the new prefix.
			regionCode = data.getStringExtra("region_code");
			updateCountryButtonDisplay(regionCode);
		}
	};
	
	/**
	 * Gson target for the sign-up reply; getType from the base class is compared with "Chatee"
	 * before getResult is used.
	 */
	public class JSONResponse extends JSONResponseAbstract<Chatee> {		
		private Chatee result;

		public Chatee getResult() {
			return result;
		}

		public void setResult(Chatee result) {
			this.result = result;
		}	
	}
	
	private class DoSignupRequestHandler extends BaseRequestAsyncTask<Chatee, Chatee> {

		private AlchemyApplication alchemy;

		protected DoSignupRequestHandler(AlchemyBaseActivity activity, Integer requestCode) {
			super(activity, requestCode);
			this.alchemy = (AlchemyApplication) activity.getApplication();
		}

		@Override
		protected Chatee onBackgroundProcessCall(Chatee... params) throws Exception {
			Chatee result = params[0];
			Personel personel = result.getAgent().getPersonel();
			String userName = personel.getAdi();
			String userSurname = personel.getSoyadi();
			String emailAddress = personel.getEpostaKurumsal();
			String phoneNumber = alchemy.getPhoneNumber(result);
			StreamUtils streamUtils;
			try {
				// The first parameter's name comes from getDynamicParamName and its value is the
				// current time in milliseconds. Only this parameter goes in the URL query; the
				// whole urlParameters string, which repeats it, is sent as the form body.
				String parameterName = TellMeStringUtils.getDynamicParamName();
		    	String parameterValue = String.valueOf(System.currentTimeMillis());
		    	String parameter = parameterName + "=" + parameterValue;
		    	String urlParameters = parameter + 
		    			"&userName=" + Uri.encode(StringEscapeUtils.escapeJava(userName)).trim() + 
						"&userSurname=" + Uri.encode(StringEscapeUtils.escapeJava(userSurname)).trim() +
						"&phoneNumber=" + phoneNumber +
						"&emailAddress=" + Uri.encode(emailAddress).trim();
				URL verifyUrl = new URL(alchemy.getHostAddress() + "/public/m2m/sign-up?" + parameter);
				HttpURLConnection httpURLConnectionVerify = (HttpURLConnection) verifyUrl.openConnection();
				httpURLConnectionVerify.setRequestMethod("POST");
				streamUtils = new StreamUtils();
				streamUtils.prepareForUrlEncodedFormDataRequest(httpURLConnectionVerify, urlParameters);
				InputStream is = httpURLConnectionVerify.getInputStream();
            	String jsonData = new StreamUtils().convertStreamToString(is);
            	Log.d(TAG, "jsonData = " + jsonData);
            	// This check must come before the generic "Fail" check, which this prefix also
            	// matches. An already registered number is treated as success: any stored Chatee
            	// is dropped from preferences and replaced by a new one. The phone number becomes
            	// its cached number and user name, and it is set on the application and returned.
            	if (jsonData.startsWith("Fail: ExistingUser")) {
            		if (alchemy.getChatee() != null) {
            			alchemy.savePreferences(null);
            			result = alchemy.newChatee(null);
            		}
            		result.setCachePhoneNumber(phoneNumber);
            		result.getAgent().setKullaniciAdi(phoneNumber);
            		alchemy.setChatee(result);
            		return result;
            	}
            	if (jsonData.startsWith("Fail")) {
            		// Any other "Fail" reply ends the call with RemoteSystemFailureException.
            		throw new RemoteSystemFailureException("Incorrect Signup Request");
            	} else
            	if (!jsonData.trim().isEmpty()) {
					GsonBuilder gsonBuilder = new GsonBuilder();
					// The builder is handed to GsonGeneralDeserializer before create() is called.
					new GsonGeneralDeserializer(gsonBuilder);
			        Gson gson = gsonBuilder.create();
			        JSONResponse jsonResponse = gson.fromJson(jsonData, JSONResponse.class);
			        if (Chatee.class.getSimpleName().equals(jsonResponse.getType())) {
			        	Chatee chateeRetrieved = jsonResponse.getResult();
			        	Log.d(TAG, "chateeRetrieved = " + jsonResponse.getResult());
			        	return (Chatee) chateeRetrieved;
					} 
				}} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			// An empty reply, a reply whose type isn't Chatee or a malformed host URL all end here
			// with null, which onSuccess treats as failure.
			return null;
		}

		@Override
		protected void onSuccess(Chatee result) {
			if (result != null) {
				// The old preferences are cleared with savePreferences(null) before the returned
				// Chatee is saved; the activity then finishes with RESULT_OK.
				alchemy.tryDeletingMobileDeviceIdIfNeeded();
				alchemy.savePreferences(null);
            	alchemy.savePreferences(result);
            	setResult(RESULT_OK);
            	alchemy.operationSucceed();
                alchemy.nextState();
                finish();
                Toast toastBody = Toast.makeText(SignupActivity.this, R.string.sign_up_notification, Toast.LENGTH_LONG);
	            toastBody.show();
			} else {
				// On failure the state still advances, but the screen stays open.
				alchemy.operationFailed();
				alchemy.nextState();
			}
		}
		
		protected void onException(Exception e, Chatee... params) {
        	// An IOException, such as one raised by the connection, gets a centered toast with the
        	// existing-user message in black 16 sp text on white with 1.5 line spacing. Other
        	// exceptions go to the application's general handler.
        	if (e instanceof IOException) {
        		Toast toast = Toast.makeText(SignupActivity.this, getString(R.string.signup_error_existingUserTriesToSignupAgain), Toast.LENGTH_LONG);
        		LinearLayout layout = (LinearLayout) toast.getView();
        		layout.setGravity(Gravity.CENTER);
        		layout.setBackgroundColor(Color.WHITE);
        		layout.setPadding(10, 10, 10, 10);
        		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        		params2.weight = 1.0f;
        		params2.gravity = Gravity.CENTER;
        		TextView textView = (TextView) layout.getChildAt(0);
        		textView.setTextColor(Color.BLACK);
        		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16); 
        		textView.setLineSpacing(1, 1.5f);
        		textView.setGravity(Gravity.CENTER);
        		textView.setLayoutParams(params2);
        		toast.show();
        	} else {
        		alchemy.handleGeneralExceptions(activity, e);
        	}
		}
		
		protected void reset() {
			// Clears the outer handler field so onClickSignup can start a new request.
			doSignupRequestHandler = null;
		}
	}	
	
}
