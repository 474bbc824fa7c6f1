/*
 * Screen that asks for a conference code and checks it in a fixed order: empty, then length six,
 * then equality with a fixed literal. A matching code closes the screen and passes the storage and
 * audio-recording permissions to isPermissionsGranted with the audio request code. Every other
 * case shows a short toast and keeps the screen open.
 */
package tr.com.elrelix.conference;

import android.Manifest;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.zalviro.R;

public class StartAudioConferenceActivity extends AlchemyBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_audio_conference_screen);
	}

	public void onClickAudioConferenceCancel(View v) {
		finish();
	}

	public void onClickAudioConferenceOk(View v) {
		String audioConfCode = ((EditText) findViewById(R.id.editTextConferenceActivationCode)).getText().toString();
		// The text is not trimmed, so surrounding spaces count toward the length. For example,
		// "12345" gets the wrong-size toast, with 6 as its format argument.
		if (audioConfCode.isEmpty()) {
			this.showToastMessage(getString(R.string.settings_warning_required), Toast.LENGTH_SHORT);
		} else if (audioConfCode.length() != 6) {
			this.showToastMessage(getString(R.string.activation_code_wrong_size, 6), Toast.LENGTH_SHORT);
		} else if ("081927".equals(audioConfCode)) {
			// finish only marks the activity to close, so the permission call below still runs.
			finish();
			String[] permissionsGrantList = new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.RECORD_AUDIO
			};

			isPermissionsGranted(permissionsGrantList,
					REQUEST_CODE_PERMISSION_RECORD_AUDIO);
		} else {
			this.showToastMessage(getString(R.string.activation_code_wrong), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * The toast is posted through runOnUiThread, so this helper can be called from any thread.
	 */
	private void showToastMessage(final String text, final int period) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(StartAudioConferenceActivity.this, text, period).show();
			}
		});
	}

}
