/*
 * Screen with a message list and text box that also exercises push registration. Typing enables
 * the Send button, and pressing it shows the cached Firebase instance token. The register menu
 * item reads that token and, on a background AsyncTask, sends it with device details to the server
 * through registerDevice. That method makes up to three attempts and stores the server-assigned
 * mobile device id on the application object. addMessage lets any thread append a message to the
 * list on the UI thread.
 */
package tr.com.elrelix.etkinlik.firebase;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.etkinlik.json.GsonGeneralDeserializer;
import tr.com.elrelix.etkinlik.model.Chatee;
import tr.com.elrelix.telnet.client.model.MobileDevice;
import tr.com.elrelix.tools.helper.StreamUtils;
import tr.com.elrelix.tools.json.JSONResponseAbstract;
import tr.com.zalviro.R;

public class MainActivity extends AppCompatActivity {

    public static final String ANONYMOUS = "anonymous";
    /**
     * Maximum number of characters the message box accepts, enforced by the LengthFilter set in
     * onCreate.
     */
    public static final int DEFAULT_MSG_LENGTH_LIMIT = 1000;
    private static final String TAG = "MainActivity";
    private String mUsername;
    private ListView mMessageListView;
    private MessageAdapter mMessageAdapter;
    private ProgressBar mProgressBar;
    private ImageButton mPhotoPickerButton;
    private EditText mMessageEditText;
    private Button mSendButton;

    /**
     * Application object that supplies the host address, cookie, current Chatee and stored mobile
     * device id used by registerDevice.
     */
    private AlchemyApplication alchemy;
    /**
     * Cached instance token. It stays null until Firebase returns a non-null value, so later
     * getToken calls ask again.
     */
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The cast assumes the manifest declares AlchemyApplication as the application class;
        // otherwise it throws ClassCastException.
        alchemy = (AlchemyApplication)getApplication();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mUsername = ANONYMOUS;

        // Initialize references to views
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mMessageListView = (ListView) findViewById(R.id.messageListView);
        mPhotoPickerButton = (ImageButton) findViewById(R.id.photoPickerButton);
        mMessageEditText = (EditText) findViewById(R.id.messageEditText);
        mSendButton = (Button) findViewById(R.id.sendButton);

        // Initialize message ListView and its adapter
        List<FriendlyMessage> friendlyMessages = new ArrayList<>();
        // The adapter wraps this list, and later messages reach it only through adapter calls, as
        // in addMessage.
        mMessageAdapter = new MessageAdapter(this, R.layout.item_message, friendlyMessages);
        mMessageListView.setAdapter(mMessageAdapter);

        // Initialize progress bar
        mProgressBar.setVisibility(ProgressBar.INVISIBLE);

        // Photo picker button has no action yet
        mPhotoPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        }); // Enable Send button when there's text to send
        mMessageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Whitespace-only text counts as empty, so "   " keeps Send disabled while " hi"
                // enables it.
                if (charSequence.toString().trim().length() > 0) {
                    mSendButton.setEnabled(true);
                } else {
                    mSendButton.setEnabled(false);
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {
            }
        }); // Message length limited to 1000 characters
        // Characters typed past the limit are dropped by the filter rather than rejected with an
        // error.
        mMessageEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(DEFAULT_MSG_LENGTH_LIMIT)});

        // Send button shows the device token and clears the EditText
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Can be null if Firebase has not issued a token yet; the toast then reads "Token:
                // null".
                String myToken = getToken();
                Toast.makeText(MainActivity.this, "Token: " + myToken, Toast.LENGTH_LONG).show();

                // Clear input box
                mMessageEditText.setText("");
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the register item is handled here. Other items, and a registration that was
        // started, still fall through to the superclass.
        if(item.getItemId() == R.id.menu_register){
            final String deviceToken = getToken();
            // No request is sent without a token, and returning true marks the selection as
            // consumed.
            if (deviceToken == null) {
                Toast.makeText(MainActivity.this, "Token not available yet", Toast.LENGTH_SHORT).show();
                return true;
            }
            // Network I/O must stay off the UI thread, so registration runs in an AsyncTask whose
            // result is ignored.
            new AsyncTask(){
                @Override
                protected Object doInBackground(Object[] objects) {
                    // The Chatee is read on the background thread when the task runs;
                    // registerDevice returns at once if it is null.
                    registerDevice(alchemy.getChatee(), deviceToken);
                    return null;
                }
            }.execute();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lazily fetches and caches the instance token. A null result is not cached, so the next call
     * asks Firebase again.
     */
    public String getToken(){
        if(token == null) {
            token = FirebaseInstanceId.getInstance().getToken();
        }

        return token;
    }

    /**
     * Callable from any thread, because the adapter is touched only inside runOnUiThread. Each
     * message gets the fixed author "test" and no photo URL, so MessageAdapter shows it as text.
     */
    public void addMessage(final String message){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMessageAdapter.add(new FriendlyMessage(message, "test", null));
                mMessageAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Each attempt builds a query URL, sends it as a POST with the stored cookie, reads the whole
     * reply as a string and parses it as JSON. On success the returned MobileDevice id is saved
     * and the method returns. Bad-URL and protocol errors stop at once, while I/O and JSON errors
     * move on to the next attempt.
     */
    private void registerDevice(Chatee user, String deviceToken) {

        if (user == null) {
            return;
        }

        // Null before the first successful registration. When present it is sent as the id
        // parameter; when null that parameter is left out entirely.
        String mobileDeviceId = alchemy.getMobileDeviceId();
        String kullaniciId = user.getAgentId();
        // uuid
        String uuid = UUID.randomUUID().toString();
        // model
        String model = Build.MODEL;
        // localizedModel
        String localizedModel = Build.MODEL;
        // SystemVersion
        String systemVersion = Build.VERSION.RELEASE;

        // Uri.encode percent-encodes the value, so a model of "Pixel 3" becomes "Pixel%203"; trim
        // is applied after encoding.
        String modelEnc = Uri.encode(model).trim();
        String localizedModelEnc = Uri.encode(localizedModel).trim();
        String systemNameEnc = Uri.encode("Android").trim();
        String systemVersionEnc = Uri.encode(systemVersion).trim();

        // All attempts reuse the same uuid and query values built above.
        int retryCount = 3;

        // Declared outside the loop so the JSON error handler can log the raw reply.
        String jsonData = null;

        for (int i = 0; i < retryCount; i++) {
            try {
                // With mobileDeviceId null the query starts directly with kullaniciId=, for
                // example "register-mobile-device.jsp?kullaniciId=...".
                URL url = new URL(alchemy.getHostAddress() +
                        "/m2m/stdsvc/etkinlik/register-mobile-device.jsp?" +
                        ((mobileDeviceId != null) ? "id=" + mobileDeviceId + "&" : "") +
                        "kullaniciId=" +
                        kullaniciId + "&uuid=" +
                        uuid + "&model=" +
                        modelEnc + "&localizedModel=" +
                        localizedModelEnc + "&systemName=" +
                        systemNameEnc + "&systemVersion=" +
                        systemVersionEnc + "&deviceToken=" +
                        deviceToken + "&languageCode=" +
                        "tr" + "&countryCode=" +
                        "TR" + "&typeNotificationService=" +
                        "1");
                HttpURLConnection urlConnection = (HttpURLConnection) url
                        .openConnection();
                try {
                    urlConnection.setRequestMethod("POST");
                    // Sends the application's stored cookie with the request.
                    urlConnection.setRequestProperty("Cookie", alchemy.getCookie());

                    // For an HTTP error status, getInputStream throws IOException, which leads to
                    // the retry path below.
                    InputStream in = urlConnection.getInputStream();
                    try {
                        jsonData = new StreamUtils().convertStreamToString(in);
                    } finally {
                        in.close();
                    }
                } finally {
                    urlConnection.disconnect();
                }
                Log.d(TAG, "jsonData = " + jsonData);
                // A plain-text reply starting with "Fail" is turned into an IOException, so it is
                // retried like a network error.
                if (jsonData.startsWith("Fail")) {
                    throw new IOException("Incorrect Register Device Request");
                }

                GsonBuilder builder = new GsonBuilder();
                // Built from the builder before create(), so anything it registers on the builder
                // is part of the resulting Gson.
                GsonGeneralDeserializer deserializer = new GsonGeneralDeserializer(builder);
                Gson gson = builder.create();
                JSONResponse jsonResponse = gson.fromJson(jsonData,
                        JSONResponse.class);

                // A null parse, as with an empty body, or a reply without a result also counts as
                // a retryable failure.
                if (jsonResponse == null || jsonResponse.getResult() == null) {
                    throw new IOException("Empty Register Device Response");
                }
                MobileDevice mobileDevice = jsonResponse.getResult();

                // Once saved, the id is sent as the id parameter by later registrations.
                alchemy.setMobileDeviceId(mobileDevice.getId());

                return;

            } catch (MalformedURLException e) {
                // A malformed URL or protocol error would repeat on every attempt, so these end
                // the method without retrying.
                e.printStackTrace();
                return;
            } catch (ProtocolException e) {
                e.printStackTrace();
                return;
            } catch (IOException e) {
                // Other I/O errors, including the "Fail" and empty-reply cases, go on to the next
                // attempt. After the third failure the method ends without reporting.
                e.printStackTrace();
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                Log.d(TAG, "JSON Data: '" + jsonData + "'");
                // Unparsable JSON triggers a silent re-login on the application before the next
                // attempt.
                alchemy.doSilentLogin();
            }
        }
    }

    /**
     * Gson target for the registration reply; result holds the registered MobileDevice.
     */
    public class JSONResponse extends
            JSONResponseAbstract<MobileDevice> {

        private MobileDevice result;

        @Override
        public MobileDevice getResult() {
            return result;
        }

        @Override
        public void setResult(MobileDevice mobileDevice) {
            this.result = mobileDevice;
        }
    }
}
