/*
 * Screen that takes a six-character activation code, prefilled from the last one the application
 * stored, and asks the video conference server for the matching ConferenceSession. The lookup runs
 * in a background task, and only one runs at a time. The request uses the active chat session id,
 * the code and the chatee id, and makes up to three attempts. If the lookup finds a session with
 * members, the code is saved and, once permissions are granted, VideoConferenceActivity opens. A
 * null result shows a not-found message.
 */
package tr.com.elrelix.conference;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.etkinlik.camera.VideoConferenceActivity;
import tr.com.elrelix.etkinlik.disk.UploaderActivity;
import tr.com.elrelix.etkinlik.helper.videoconf.model.ConferenceSession;
import tr.com.elrelix.tools.BaseNetworkNeedingRequestAsyncTask;
import tr.com.elrelix.tools.helper.StreamUtils;
import tr.com.elrelix.tools.json.JSONResponseAbstract;
import tr.com.zalviro.R;

public class StartVideoConferenceActivity extends AlchemyBaseActivity {
    private static final String TAG = StartVideoConferenceActivity.class.getSimpleName();

    /**
     * This is the last code that passed validation. onSuccess reads it back to store it in the
     * application.
     */
    private String activationCode;
    private EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.start_video_conference_screen);
        this.editText = (EditText) findViewById(R.id.editTextConferenceActivationCode);
        this.activationCode = this.alchemy.getConferenceActivationCode();
        // A null code means none has been stored, so the field stays empty.
        if (this.activationCode != null) {
            this.editText.setText(this.activationCode);
        }
    }

    public void onClickVideoConferenceCancel(View v) {
        finish();
    }

    public void onClickVideoConferenceJoinExistingMeetingWithCode(View view) {

    }

    public void onClickVideoConferenceOk(View v) {
        String conferenceActivationCode = this.editText.getText().toString();

        startVideoConference(conferenceActivationCode);
    }

    private void startVideoConference(String conferenceActivationCode) {
        if (conferenceActivationCode.isEmpty()) {
            showToastMessage(getString(R.string.settings_warning_required), Toast.LENGTH_SHORT);
        } else if (conferenceActivationCode.length() != 6) {
            showToastMessage(getString(R.string.activation_code_wrong_size, 6), Toast.LENGTH_SHORT);
        } else {
            // The code is stored before the request starts because the task's onSuccess reads this
            // field later.
            activationCode = conferenceActivationCode;
            doGetConferenceSessionRequest();
        }
    }

    /**
     * This field is a guard: it is non-null while a lookup runs, and the task's reset clears it.
     */
    private DoGetConferenceSessionRequestHandler doGetConferenceSessionRequestHandler = null;

    private void doGetConferenceSessionRequest() {
        // Taps made while a lookup is running are dropped, not queued.
        if (this.doGetConferenceSessionRequestHandler == null) {
            String activeSessionId = this.alchemy.getChatSessionId();

            // If there is an active caller message, its session id is used instead of the
            // application's chat session id.
            if (this.alchemy.getActiveCallerMessage() != null) {
                activeSessionId = this.alchemy.getActiveCallerMessage().getChatSessionId();
            }

            this.doGetConferenceSessionRequestHandler = new DoGetConferenceSessionRequestHandler(this);
            // The argument order must match params[0..2] in onNetworkNeedingBackgroundProcessCall.
            this.doGetConferenceSessionRequestHandler.execute(
                    activeSessionId,
                    activationCode,
                    alchemy.getChateeId());
        }
    }

    private void showToastMessage(final String text, final int period) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(StartVideoConferenceActivity.this, text, period).show();
            }
        });
    }

    private class DoGetConferenceSessionRequestHandler extends BaseNetworkNeedingRequestAsyncTask<String, ConferenceSession> {
        protected DoGetConferenceSessionRequestHandler(AlchemyBaseActivity baseActivity) {
            super(baseActivity, null);

        }

        @Override
        protected ConferenceSession onNetworkNeedingBackgroundProcessCall(String... params) throws Exception {
            String sessionId = params[0];
            String sessionRandom = params[1];
            String uniqueMemberId = params[2];

            // Up to three attempts; an unparsable response triggers a silent re-login before retrying
            for (int i = 0; i < 3; i++) {
                String jsonRawData = null;

                try {
                    // Parameters go in the query string even though the method is POST. Only the
                    // activation code is URL-encoded, as UTF-8.
                    HttpURLConnection connection = (HttpURLConnection) new URL("http://" + alchemy.getVideoConferenceAddress() + "/alchemy-video-conf/get-conference.jsp?applicationId=YOUR_APPLICATION_ID&uniqueMemberId=" + uniqueMemberId + "&sessionId=" + sessionId + "&sessionRandom=" + URLEncoder.encode(sessionRandom, "UTF-8")).openConnection();
                    try {
                        connection.setRequestMethod("POST");
                        // The cookie is read again on each attempt, so a retry sends whatever
                        // cookie the application holds at that moment.
                        connection.setRequestProperty("Cookie", alchemy.getCookie());

                        InputStream responseInputStream = connection.getInputStream();
                        jsonRawData = new StreamUtils().convertStreamToString(responseInputStream);
                        Log.d(TAG, "jsonData = " + jsonRawData);
                    } finally {
                        // disconnect runs even if reading the response throws.
                        connection.disconnect();
                    }

                    // A body starting with "Fail" ends all attempts at once with null, which makes
                    // onSuccess show the not-found message.
                    if (jsonRawData.startsWith("Fail")) {
                        return null;
                    }

                    // A blank body, or JSON whose type is not "ConferenceSession", moves on to the
                    // next attempt without a re-login.
                    if (!jsonRawData.trim().isEmpty()) {
                        JSONResponse response = new GsonBuilder().create().fromJson(jsonRawData, JSONResponse.class);
                        if (ConferenceSession.class.getSimpleName().equals(response.getType())) {
                            Log.d(TAG, "ConferenceSession = " + response.getResult());
                            return response.getResult();
                        }
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return null;
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    Log.d(TAG, "JSON Data: '" + jsonRawData + "'");
                    alchemy.doSilentLogin();
                }
            }

            // This is reached after three attempts that returned no session.
            return null;
        }

        @Override
        protected void onSuccess(ConferenceSession loadedConferenceSession) {
            // A session with a null or empty member list saves the code but neither opens the
            // conference nor shows a message.
            if (loadedConferenceSession != null) {
                alchemy.setConferenceActivationCode(activationCode);
                if (loadedConferenceSession.getListMembers() != null && !loadedConferenceSession.getListMembers().isEmpty()) {
                    String[] permissionsGrantList = new String[]
                            {
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    android.Manifest.permission.CAMERA,
                                    android.Manifest.permission.RECORD_AUDIO
                            };

                    // Navigation happens only when isPermissionsGranted returns true; otherwise
                    // this handler does nothing more.
                    if (isPermissionsGranted(permissionsGrantList,
                            AlchemyBaseActivity.REQUEST_CODE_PERMISSION_RECORD_VIDEO)) {

                        finish();
                        startActivityForResult(
                                new Intent(StartVideoConferenceActivity.this,
                                        VideoConferenceActivity.class),
                                UploaderActivity.REQUEST_CODE_CAPTURE_VIDEO);
                    }
                }
            } else {
                // The Turkish message says that no such meeting exists or the user is not on its
                // member list, and asks them to check the code or get it again.
                String message = "Böyle bir toplantı tanımı bulunmamakta veya ilgili toplantı üye listesinde bulunmamaktasınız. Kodu kontrol ediniz veya ilgili kişiden tekrar temin ediniz.";
                Toast.makeText(StartVideoConferenceActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onException(Exception exception, String... args) {
            // Background failures go to the application-wide exception handler with this activity
            // as context.
            alchemy.handleGeneralExceptions(StartVideoConferenceActivity.this, exception);
        }

        @Override
        protected void reset() {
            // Clearing the guard lets the next OK tap start a new lookup.
            doGetConferenceSessionRequestHandler = null;
        }
    }

    /**
     * Gson target for the server reply. The payload is deserialized into result, and the type
     * string is checked through the base class's getType.
     */
    public class JSONResponse extends JSONResponseAbstract<ConferenceSession> {
        private ConferenceSession result;

        @Override
        public ConferenceSession getResult() {
            return result;
        }

        @Override
        public void setResult(ConferenceSession result) {
            this.result = result;
        }
    }
}
