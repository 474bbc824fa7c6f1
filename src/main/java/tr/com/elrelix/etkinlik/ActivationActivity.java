/*
 * Runs the screen where the user enters a six-digit activation code for a phone number, under a
 * 120-second countdown driven by CountDownTimer. On create it reads the application state and
 * picks one path: resume the countdown from when the code was requested, show the resend-needed
 * view, or show failure. Each timer tick updates millisElapsed and unlocks resending after 60
 * seconds. It then refreshes the screen through updateDisplay, which reads resendAvailable,
 * activationResendNeeded and stateMessage. Two background requests, activate and resend, each have
 * a handler field that is non-null while the request runs and is cleared in reset. Their results
 * move the application state forward with nextState.
 */
package tr.com.elrelix.etkinlik;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.etkinlik.helper.TypeApplicationState;
import tr.com.elrelix.etkinlik.model.ChatSession;
import tr.com.elrelix.tools.BaseRequestAsyncTask;
import tr.com.elrelix.tools.TellMeStringUtils;
import tr.com.elrelix.tools.helper.StreamUtils;
import tr.com.elrelix.tools.json.JSONResponseAbstract;
import tr.com.zalviro.R;

public class ActivationActivity extends AlchemyBaseActivity {
	/**
	 * Derives the request code from the hash of a fixed string. Math.abs keeps it non-negative
	 * unless the hash is Integer.MIN_VALUE.
	 */
	public static final int REQUEST_CODE_ACTIVATION = Math.abs((ActivationActivity.class.getSimpleName() + ".REQUEST_CODE_ACTIVATION")
			.hashCode());

	/**
	 * Passed to both request handlers as their alert dialog id.
	 */
	protected static final int DIALOG_PROGRES_ID = 109108107;

	private Button buttonActivateUser;

	private EditText editTextActivationCode;

	private DoActivateUserRequestHandler doActivateUserRequestHandler;

	private DoReSendActivationCodeRequestHandler doReSendActivationCodeRequestHandler;

	private TextView textViewCountDown;

	private TextView textViewResendActivationCode;

	/**
	 * Stays -1 until the first tick, so an early updateDisplay shows (120000 + 1) / 1000 = 120
	 * seconds.
	 */
	private long millisElapsed = -1;

	/**
	 * Becomes true after 60 seconds of countdown or when a resend is needed. A successful resend
	 * sets it back to false.
	 */
	private boolean resendAvailable = false;

	/**
	 * While true, updateDisplay shows stateMessage in place of the seconds count.
	 */
	private boolean activationResendNeeded = false;

	private String stateMessage;

	/**
	 * Set by validateActivateUserRequest and read again in onSuccess to build the password. It
	 * must therefore still hold the code that was sent.
	 */
	private String activationCode;

	private String phoneNumber;

	/**
	 * startTimers replaces this timer. The instance built in onCreate is only ever cancelled,
	 * never started.
	 */
	private CountDownTimer countDownTimerExpirationActivationCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activation_screen);

		textViewCountDown = (TextView) findViewById(R.id.textCountdown);
		textViewResendActivationCode = (TextView) findViewById(R.id.textResendActivationCode);
		final EditText editTextActivationPhoneNumber = (EditText) findViewById(R.id.editTextActivationPhoneNumber);
		editTextActivationCode = (EditText) findViewById(R.id.editTextActivationCode);
		buttonActivateUser = (Button) findViewById(R.id.buttonActivateUser);

		final InputMethodManager mgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Asks for the keyboard here, but closeKeyboard runs 100 ms later and the window is then
		// set to always hide soft input.
		mgr.showSoftInput(editTextActivationCode, InputMethodManager.SHOW_IMPLICIT);

		this.phoneNumber = alchemy.getActivationPhoneNumber();
		editTextActivationPhoneNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {
			// Set while the watcher rewrites the text itself. The nested onTextChanged caused by
			// setText then skips the rewrite and clears the flag.
			private boolean selfChange = false;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Keep a leading '+' in front of the phone number
				if (!selfChange && s.length() > 0) {
					if (s.charAt(0) != '+') {
						int newSelectStart = editTextActivationPhoneNumber.getSelectionStart();
						int newSelectEnd = editTextActivationPhoneNumber.getSelectionEnd();
						String source = s.toString();
						// Drops any '+' inside the text before one is put in front, so "90+5"
						// becomes "+905".
						source = source.replace("+", "");
						selfChange = true;
						editTextActivationPhoneNumber.setText("+" + source);
						// Moves the old selection one place right to make room for the new '+',
						// capped at the old length plus one. For example, a cursor at 3 in "905"
						// moves to 4 in "+905".
						editTextActivationPhoneNumber.setSelection(Math.min((newSelectStart + 1), s.length() + 1),Math.min((newSelectEnd + 1),s.length()+ 1 ));
					}
				}
				selfChange = false;
				super.onTextChanged(s, start, before, count);
			}
		});
		// Starts the field with '+', so the watcher finds a leading '+' and leaves the text as it
		// is. The number sent in requests is the stored phoneNumber, not what the user edits here.
		editTextActivationPhoneNumber.setText("+" + phoneNumber);

		editTextActivationCode.postDelayed(new Runnable() {

			@Override
			public void run() {
				alchemy.closeKeyboard(editTextActivationCode);
			}
		}, 100);

		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		countDownTimerExpirationActivationCode = new CountDownTimer(120000, 1000) {

			@Override
			public void onTick(long elapsedTime) {
				ActivationActivity.this.advanceTimer(elapsedTime);
			}

			@Override
			public void onFinish() {
				ActivationActivity.this.onActivationCodeExpired();
			}
		};

		switch (alchemy.getApplicationState()) {
		case Activation_WaitingCodeFromUser:
			// Both values come from SystemClock.elapsedRealtime. A code requested 45,000 ms ago
			// leaves 120,000 - 45,000 = 75,000 ms on a new timer.
			long timeSinceActivationCodeRequest = SystemClock.elapsedRealtime() - alchemy.getActivationCodeRequestTime();
			// Once 120 seconds have passed since the request, the screen goes straight to the
			// failed view and no timer starts.
			if (120000 <= timeSinceActivationCodeRequest) {
				onActivationFailed();
				return;
			}
			long startModDuration = 120000 - timeSinceActivationCodeRequest;
			startTimers(startModDuration);

			break;
		case Activation_ReSendNeeded:
			onResendNeeded();
			break;
		case Activation_Fail_CodeTimeout:
		case Activation_Fail_CodeMismatch:
		case Activation_Fail:
			onActivationFailed();
			break;
		default:
			break;
		}
		updateDisplay();

	}

	@Override
	protected void onStart() {
		super.onStart();
		alchemy.showNetworkUnavailableMessageDialogIfNeeded();
	}

	private void advanceTimer(long millisUntilFinished) {
		// CountDownTimer reports time remaining, so elapsed time is always counted from a full 120
		// seconds, even when the timer started with less. For example, a 75,000 ms timer reporting
		// 74,000 remaining gives 46,000 elapsed.
		millisElapsed = 120000 - millisUntilFinished;

		// The toast appears once, when elapsed time first passes 60,000 ms, because
		// resendAvailable stops it on later ticks.
		if (!resendAvailable && 60000 < millisElapsed) {
			resendAvailable = true;
			showMessageResendAvailable();
		}
		updateDisplay();
	}

	private void updateDisplay() {
		if (!activationResendNeeded) {
			// Integer division truncates, so 46,500 ms elapsed shows 73,500 / 1000 = 73.
			long countInSeconds = (120000 - millisElapsed) / 1000;
			textViewCountDown.setText("" + countInSeconds);
		} else {
			textViewCountDown.setText(stateMessage);
		}
		textViewResendActivationCode.setEnabled(resendAvailable);
		if (resendAvailable) {
			textViewResendActivationCode.setTextColor(Color.parseColor("#3888aa"));
		} else {
			textViewResendActivationCode.setTextColor(Color.GRAY);
		}
		// The activate button is enabled only in the waiting or general-failure state and is
		// disabled in every other state.
		if (alchemy.getApplicationState() == TypeApplicationState.Activation_WaitingCodeFromUser
				|| alchemy.getApplicationState() == TypeApplicationState.Activation_Fail) {
			buttonActivateUser.setEnabled(true);
		} else {
			buttonActivateUser.setEnabled(false);
		}
	}

	private void showMessageResendAvailable() {
		Toast.makeText(this, R.string.activation_resend_available, Toast.LENGTH_LONG).show();
	}

	private void onResendNeeded() {
		stateMessage = getString(R.string.activation_resend_needed, getString(R.string.settings_buttonReSendCode));
		Toast.makeText(this, stateMessage, Toast.LENGTH_LONG).show();
		textViewResendActivationCode.setEnabled(true);
		activationResendNeeded = true;
		resendAvailable = true;
		buttonActivateUser.setEnabled(false);
		textViewCountDown.setText("");
		updateDisplay();
	}

	private void onActivationCodeMismatch() {
		stateMessage = getString(R.string.activation_code_wrong);
		Toast.makeText(this, stateMessage, Toast.LENGTH_LONG).show();
		updateDisplay();
	}

	private void onActivationCodeExpired() {
		// Unlike onActivationFailed, this method moves the application state forward itself.
		stateMessage = getString(R.string.activation_code_expired, getString(R.string.settings_buttonReSendCode));
		Toast.makeText(this, stateMessage, Toast.LENGTH_LONG).show();
		countDownTimerExpirationActivationCode.cancel();
		activationResendNeeded = true;
		alchemy.nextState();
		updateDisplay();
	}

	private void onActivationFailed() {
		// Shows the same expired-code text as onActivationCodeExpired but leaves the application
		// state unchanged.
		stateMessage = getString(R.string.activation_code_expired, getString(R.string.settings_buttonReSendCode));
		Toast.makeText(this, stateMessage, Toast.LENGTH_LONG).show();
		countDownTimerExpirationActivationCode.cancel();
		activationResendNeeded = true;
		buttonActivateUser.setEnabled(false);
		textViewCountDown.setText(stateMessage);
		updateDisplay();
	}

	private void startTimers() {
		long currentTime = SystemClock.elapsedRealtime();
		long lastCodeRequest = alchemy.getActivationCodeRequestTime();
		long realTimePassed = currentTime - lastCodeRequest;
		// Just after a successful resend has stored the request time, this comes out close to the
		// full 120,000 ms.
		long remaining = 120000 - realTimePassed;

		startTimers(remaining);
	}

	private void startTimers(long remaining) {
		countDownTimerExpirationActivationCode.cancel();

		// A remaining time above 120,000 ms, meaning a stored request time later than now, starts
		// no timer. A zero or negative remaining time still creates and starts one.
		if (remaining <= 120000) {
			countDownTimerExpirationActivationCode = new CountDownTimer(remaining, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {
					advanceTimer(millisUntilFinished);
				}

				@Override
				public void onFinish() {
					onActivationCodeExpired();
				}
			};
			countDownTimerExpirationActivationCode.start();
		}
		updateDisplay();
	}

	public void onClickReSendActivationCode(View v) {
		sendActivationCode();
	}

	private void sendActivationCode() {
		// Ignores taps while a resend is running. reset below clears the field again.
		if (doReSendActivationCodeRequestHandler == null) {
			doReSendActivationCodeRequestHandler = new DoReSendActivationCodeRequestHandler(this, DIALOG_PROGRES_ID);
			doReSendActivationCodeRequestHandler.execute(new String[] { alchemy.getChateeId(), phoneNumber });
		}
	}

	public void onClickActivateUser(View v) {

		if (doActivateUserRequestHandler == null) {
			if (validateActivateUserRequest()) {
				doActivateUserRequestHandler = new DoActivateUserRequestHandler(this, DIALOG_PROGRES_ID);
				doActivateUserRequestHandler.execute(new String[] { alchemy.getChateeId(), phoneNumber, activationCode });
			}
		}
	}

	private boolean validateActivateUserRequest() {
		activationCode = editTextActivationCode.getText().toString().trim();

		// Checks only the length after trimming, so "12345" or "1234567" is rejected with a toast.
		if (activationCode.length() != 6) {
			Toast.makeText(this, getString(R.string.activation_code_wrong_size, 6), Toast.LENGTH_LONG)
					.show();
			return false;
		}
		return true;
	}

	public void onChangeInformationButtonClick(View v) {
		Integer returnCode = alchemy.getReturnCodeForActivation();

		// With no stored return code, or a signup redirect code, a dialog confirms before going
		// back to signup. Any other code returns to login at once.
		if (returnCode == null || returnCode.intValue() == WelcomeActivity.RESULT_REDIRECT_TO_SIGNUP) {
			this.buildAlertMessage();
		} else {
			setResult(WelcomeActivity.RESULT_REDIRECT_TO_LOGIN);
			finish();
		}
	}

	private void buildAlertMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.activation_phoneNumber_edit_hint)).setCancelable(true)
				.setPositiveButton(R.string.general_action_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						// Looks at the count before the increment below, so preferences are
						// cleared only once earlier confirmations have raised the count above one.
						if (1 < alchemy.getSignupFailureCount()) {
							// Clear subscriber preferences to start from scratch
							alchemy.savePreferences(null);
						}
						alchemy.incrementSignupFailureCount();
						alchemy.setChatee(null);
						alchemy.resetKeyUserId();
						ActivationActivity.this.setResult(WelcomeActivity.RESULT_REDIRECT_TO_SIGNUP);
						finish();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Posts the chatee id, phone number and code. It then maps the server's text reply to success,
	 * code mismatch, code timeout or general failure.
	 */
	private class DoActivateUserRequestHandler extends BaseRequestAsyncTask<String, String> {

		protected DoActivateUserRequestHandler(AlchemyBaseActivity activity, Integer alertDialogId) {
			super(activity, alertDialogId);
		}

		@Override
		protected void onException(Exception ex, String... params) {
			alchemy.handleGeneralExceptions(activity, ex);
		}

		private class JSONResponseChatSession extends JSONResponseAbstract<ChatSession> {
			private ChatSession result;

			public JSONResponseChatSession() {
			}

			@Override
			public ChatSession getResult() {
				return result;
			}

			@Override
			public void setResult(ChatSession result) {
				this.result = result;
			}
		}

		@Override
		protected String onBackgroundProcessCall(String... params) throws Exception {
			String result = null;
			String subscriberId = params[0];
			String phoneNumber = params[1];
			String activationCode = params[2];

			try {

				// Adds the dynamic parameter with the current time to both the URL and the form
				// body, so every request URL differs.
				URL url = new URL(alchemy.getHostAddress() + "/public/integration/activate-user"
						+ "?" + TellMeStringUtils.getDynamicParamName() + "="
						+ System.currentTimeMillis());

				StringBuilder parameters = new StringBuilder();
				parameters.append(TellMeStringUtils.getDynamicParamName() + "=" + System.currentTimeMillis());
				parameters.append("&");
				// With no chatee id, both the parameter and its '&' are left out.
				parameters.append(subscriberId == null ? "" : "chateeId=" + subscriberId + "&");
				parameters.append("phoneNumber=");
				parameters.append(phoneNumber);
				parameters.append("&");
				parameters.append("activationCode=");
				parameters.append(activationCode);

				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				new StreamUtils().prepareForUrlEncodedFormDataRequest(conn, parameters.toString());

				// Only MalformedURLException is caught here. Other I/O errors, including
				// HttpURLConnection's IOException for HTTP error responses, leave
				// onBackgroundProcessCall.
				InputStream is = conn.getInputStream();
				result = new StreamUtils().convertStreamToString(is);
				Log.d("ContentValues", "activate user result = " + result);
				conn.disconnect();

			} catch (MalformedURLException ex) {
				ex.printStackTrace();
			}

			// Null only when the URL was malformed.
			return result;
		}

		@Override
		protected void onSuccess(String result) {
			if (result != null) {
				// Replies are matched by prefix, and the two failure prefixes include a trailing
				// newline. Any other reply falls through to the general failure below.
				if (result.startsWith("Ok")) {
					// The user password is derived from the activation code
					alchemy.setUserPassword("Al." + activationCode);
					countDownTimerExpirationActivationCode.cancel();
					alchemy.setReturnCodeForActivation(RESULT_OK);
					alchemy.operationSucceed();
					alchemy.nextState();
					setResult(RESULT_OK);
					finish();
					return;

				} else if (result.startsWith("Fail: ActivationCodeMismatch\n")) {
					alchemy.operationFailed();
					onActivationCodeMismatch();
					alchemy.nextState();
					return;
				} else if (result.startsWith("Fail: ActivationCodeTimeout\n")) {
					alchemy.operationFailed();
					onActivationCodeExpired();
					// onActivationCodeExpired has already called nextState once before this call.
					alchemy.nextState();
					return;
				}
			}
			// Reached for a null result or an unrecognized reply. It records Activation_Fail
			// before moving the state forward.
			alchemy.operationFailed(TypeApplicationState.Activation_Fail);
			onActivationFailed();
			alchemy.nextState();

		}

		@Override
		protected void reset() {
			doActivateUserRequestHandler = null;
		}

	}

	/**
	 * Reuses the shared resend handler and overrides only its result handling and reset.
	 */
	private class DoReSendActivationCodeRequestHandler extends tr.com.elrelix.etkinlik.helper.handler.DoReSendActivationCodeRequestHandler {

		protected DoReSendActivationCodeRequestHandler(AlchemyBaseActivity activity, Integer alertDialogId) {
			super(activity, alertDialogId);
		}

		@Override
		protected void onSuccess(String result) {
			if (result != null && result.startsWith("Ok")) {
				// The new request time starts a fresh 120-second window, which startTimers below
				// reads back.
				alchemy.setActivationCodeRequestTime(SystemClock.elapsedRealtime());
				alchemy.setIsActivationCodeSent(true);
				alchemy.operationSucceed();
				// Outside the waiting and failure states, a successful resend sets forgot-password
				// and moves the state forward. Inside them the state stays as it is.
				if (alchemy.getApplicationState() != TypeApplicationState.Activation_WaitingCodeFromUser && alchemy.getApplicationState() != TypeApplicationState.Activation_Fail) {
					alchemy.setForgotPassword(true);
					alchemy.nextState();
				}
				Toast.makeText(ActivationActivity.this, getString(R.string.activation_code_sent), Toast.LENGTH_LONG).show();

				resendAvailable = false;
				activationResendNeeded = false;
				startTimers();
			} else {
				Toast.makeText(ActivationActivity.this, R.string.get_chatee_failure, Toast.LENGTH_LONG).show();
				// On failure the countdown stops and stateMessage is set, but
				// activationResendNeeded is left as it was. updateDisplay shows the message only
				// if that flag was already true.
				countDownTimerExpirationActivationCode.cancel();
				stateMessage = getString(R.string.get_chatee_failure);
				alchemy.operationFailed();
				alchemy.nextState();
			}
			updateDisplay();
		}

		@Override
		protected void reset() {
			// Allows a new resend tap once this task has cleared the field.
			doReSendActivationCodeRequestHandler = null;
		}
	}

}
