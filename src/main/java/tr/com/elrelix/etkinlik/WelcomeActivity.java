package tr.com.elrelix.etkinlik;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;

import java.io.File;

import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.etkinlik.helper.TypeApplicationState;
import tr.com.elrelix.etkinlik.helper.handler.LoginRequestHandler;
import tr.com.elrelix.etkinlik.model.Chatee;
import tr.com.zalviro.R;

/**
 * Giriş ekranı. Bildirimden veya **CHAT**, **CALL**, **MESSAGE**, **STREAM_VIEW** mime type'lı VIEW intent'leri ile gelindiğinde
 * doğrudan ChatGroupsAndChatsActivity'ye yönlendirir. <br/>
 * WorkFlow: <br/>
 * <ol>
 * <li>
 *     State'in son durumunu al ve karara işle (WelcomeActivity.decideScreen(-9999))
 *     <ul>
 *         <li>State'e göre SignUp, Activation, Login veya Wizard (Contact sync, chat sessions sync, coming chats sync -CSPP-) ekranını aç.</li>
 *         <li>Açılan activity'den dönüldüğünde sıradaki state'e geç ve yeniden karar ver.</li>
 *     </ul>
 * </li>
 *
 * </ol>
 */

public class WelcomeActivity extends AlchemyBaseActivity {

    /**
     * Each result code is the absolute hash of a distinct name string, non-negative unless the
     * hash is Integer.MIN_VALUE. Renaming a class or the string changes the value.
     */
    public static final int RESULT_REDIRECT_TO_LOGIN = Math.abs((SignupActivity.class.getSimpleName() + ".RESULT_REDIRECT_TO_LOGIN").hashCode());
    public static final int RESULT_REDIRECT_TO_SIGNUP = Math.abs((LoginActivity.class.getSimpleName() + ".RESULT_REDIRECT_TO_SIGNUP").hashCode());
    public static final int RESULT_REDIRECT_TO_ACTIVATION = Math.abs((LoginActivity.class.getSimpleName() + ".RESULT_REDIRECT_TO_ACTIVATION").hashCode());

    /**
     * Null means no silent login is in flight. reset clears it so onWelcomeTryAgain can start a
     * new one, and a second tap while one runs is ignored.
     */
    private DoSilentLoginRequestHandler doSilentLoginRequestHandler = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.welcome_screen);

        //************ Eğer intent dışarıdan geliyor ise...

        Intent i = getIntent();
        String action = i.getAction();
        String type = i.getType();
        // Notification içinden gelindi ise
        if (i.getExtras() != null) {
            boolean fromNotification = i.getBooleanExtra("from_notification", false);
            String sessionId = i.getStringExtra("chat_session_id");
            if (fromNotification) {
                Intent intent = new Intent(this, ChatGroupsAndChatsActivity.class);
                intent.putExtra("from_notification", true);
                intent.putExtra("chat_session_id", sessionId);
                // The activity finishes right after launching, so this onActivityResult never
                // receives that result.
                startActivityForResult(intent, StartOneOnOneSessionActivity.REQUEST_CODE_NEW_ONE_ON_ONE_SESSION);
                finish();
                return;
            }
        }

        Uri uri = i.getData();
        // Only VIEW intents carrying both data and a type are redirected. The type must equal one
        // of the string resources exactly. Anything else falls through to the normal state flow.
        if (Intent.ACTION_VIEW.equals(action)) {
            if (type != null && uri != null) {

                // Dışarıdan yönlendirilen (VIEW) intent'lerin ortak ve özel mime type'ları çekilir
                String chat = getString(R.string.MIME_TYPE);
                String call = getString(R.string.MIME_TYPE_CALL);
                String message = getString(R.string.MIME_TYPE_MESSAGE);
                String streamView = getString(R.string.MIME_TYPE_STREAM_VIEW);
                // Bu activity mime type CHAT için register edilmiş ise
                if (chat.equals(type)) {
                    // ChatGroupsAndChatsActivity -> ChatActivity açarken orada
                    // sayesinde session başlatılabilir.
                    Intent chatIntent = new Intent(this, ChatGroupsAndChatsActivity.class);
                    chatIntent.setDataAndType(uri, chat);
                    startActivityForResult(chatIntent, ChatGroupsAndChatsActivity.REQUEST_CODE_START_CHAT);
                    finish();
                    return;
                }
                // Bu activity mime type CALL için register edilmiş ise
                else if (call.equals(type)) {
                    // ChatGroupsAndChatsActivity -> ChatActivity açarken orada
                    // sayesinde session başlatılabilir.
                    Intent chatIntent = new Intent(this, ChatGroupsAndChatsActivity.class);
                    chatIntent.setDataAndType(uri, call);
                    startActivityForResult(chatIntent, ChatGroupsAndChatsActivity.REQUEST_CODE_START_CHAT);
                    finish();
                    return;
                }
                // Bu activity mime type MESSAGE için register edilmiş ise
                else if (message.equals(type)) {
                    Intent chatIntent = new Intent(this, ChatGroupsAndChatsActivity.class);
                    chatIntent.setDataAndType(uri, message);
                    // MESSAGE uses the new-session request code, while the other VIEW types use
                    // REQUEST_CODE_START_CHAT.
                    startActivityForResult(chatIntent, StartOneOnOneSessionActivity.REQUEST_CODE_NEW_ONE_ON_ONE_SESSION);
                    finish();
                    return;
                }
                // Bu activity mime type STREAM_VIEW için register edilmiş ise
                else if (streamView.equals(type)) {
                    Intent chatIntent = new Intent(this, ChatGroupsAndChatsActivity.class);
                    chatIntent.setDataAndType(uri, streamView);
                    startActivityForResult(chatIntent, ChatGroupsAndChatsActivity.REQUEST_CODE_START_CHAT);
                    finish();
                    return;
                }
            }
        }

        // ***************** Diğer tüm durumlarda normal akış devam edecek (yukarıdaki if'lerde bir return yok ise)
        // Uygulama açıldığında sürekli kontrol ediliyor olan state'i yani basamağı belirle, aralarda bekleme de olabilir.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The state is advanced once per launch. When it comes back None, a success is
                // recorded and it advances again. currentState keeps the None value for the sleep
                // test below.
                TypeApplicationState currentState = alchemy.nextState();// son durum alınır

                if (currentState == TypeApplicationState.None) {
                    alchemy.operationSucceed();
                    alchemy.nextState();
                }

                // This test follows the enum declaration order. Reordering TypeApplicationState
                // constants changes which states wait 350 ms.
                if (currentState.ordinal() < TypeApplicationState.Ready.ordinal()) {
                    try {
                        Thread.sleep(350);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // resultCode is not read by decideScreen, so -9999 only fills the parameter. This
                // call runs on the main thread.
                decideScreen(-9999);
            }
        }.execute();
    }

    /**
     * State'in son durumuna göre activity akışını yönetir
     *
     * @param resultCode
     */
    private void decideScreen(int resultCode) {
        TypeApplicationState appCurrentState = alchemy.getApplicationState();
        switch (appCurrentState) {
            case SignUp:
            case SignUp_Fail:// bir diğer state'te ki aynı işlemi yapıyor
                // ilk basamak SignUp (SignUpActivity açılır)
                Intent i = new Intent(this, SignupActivity.class);
                startActivityForResult(i, SignupActivity.REQUEST_CODE_SIGNUP);
                break;
            case Activation_None:
            case Activation_WaitingCodeFromUser:
            case Activation_ReSendNeeded:
            case Activation_Fail:
                // ActivationActivity açılır
                Intent activationIntent = new Intent(this, ActivationActivity.class);
                startActivityForResult(activationIntent, ActivationActivity.REQUEST_CODE_ACTIVATION);
                break;
            case Login_None:
            case Login_Fail:
                // LoginActivity açılır
                Intent loginIntent = new Intent(this, LoginActivity.class);
                startActivityForResult(loginIntent, LoginActivity.REQUEST_CODE_LOGIN);
                break;
            case Login:
                doSilentLogin();
                break;
            case ReadyUp_ContactSync:
            case ReadyUp_ContactSync_Fail:
            case ReadyUp_ChatSessionsSync:
            case ReadyUp_ChatSessionsSync_Fail:
            case ReadyUp_CSPP_None:
            case ReadyUp_CSPP_UnknownContactsSync:
            case ReadyUp_CSPP_UnknownContactsSync_Fail:
            case ReadyUp_CSPP_RCCG_Sync:
            case ReadyUp_CSPP_RCCG_Sync_Fail:
            case ReadyUp_CSPP_UnreadMessagesSync:
            case ReadyUp_CSPP_UnreadMessagesSync_Fail:
            case ReadyUp_CSPP_ProcessUnreadMessages:
            case ReadyUp_CSPP_ProcessUnreadMessages_Fail:
                // Verileri yüklemek için WizardActivity açılır
                Intent readyUpIntent = new Intent(this, tr.com.elrelix.etkinlik.wizard.WizardActivity.class);
                startActivityForResult(readyUpIntent, tr.com.elrelix.etkinlik.wizard.WizardActivity.REQUEST_CODE_LOAD_DATA);
                break;
            case Ready:
                startActivity(new Intent(this, ChatGroupsAndChatsActivity.class));
                finish();
                break;
            // States not listed open nothing, and this activity stays on screen.
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        alchemy.setResultCode(resultCode);
        // Cancelling any child screen ends the whole flow. The result code has already been stored
        // above.
        if (resultCode == RESULT_CANCELED) {
            finish();
            return;
        }

        // A finished wizard goes straight to the main screen without advancing the state.
        if (requestCode == tr.com.elrelix.etkinlik.wizard.WizardActivity.REQUEST_CODE_LOAD_DATA) {
            startActivity(new Intent(this, ChatGroupsAndChatsActivity.class));
            finish();
            return;
        }
        /** Sonraki aşamaya yönlenmek için(goto next phase) */
        alchemy.nextState();// bir bir sonraki basamağa geç
        decideScreen(resultCode);
    }

    private void doSilentLogin() {
        if (doSilentLoginRequestHandler == null) {
            doSilentLoginRequestHandler = new DoSilentLoginRequestHandler(this);
            doSilentLoginRequestHandler.execute(alchemy.getActivationPhoneNumber(), alchemy.getUserPassword());
        }
    }

    public void onWelcomeTryAgain(View v) {
        doSilentLogin();
    }

    private class DoSilentLoginRequestHandler extends LoginRequestHandler {

        /**
         * Does silent login to server.
         *
         * @param activity
         */
        protected DoSilentLoginRequestHandler(final AlchemyBaseActivity activity) {
            // There are no views to bind, so all feedback comes through the callbacks below.
            super(activity, null); // no views!
            setTimeoutPeriod(30);
        }

        @Override
        protected void onSuccess(Chatee chatee) {
            // The state advances here and again inside onActivityResult, so a silent login moves
            // the state two steps before the next decision.
            super.onSuccess(chatee);
            WelcomeActivity.this.alchemy.operationSucceed();
            WelcomeActivity.this.alchemy.nextState();// bir bir sonraki basamağa geç
            // A finished login goes through the same path as a returning child activity, with
            // RESULT_OK so the cancel branch is skipped.
            WelcomeActivity.this.onActivityResult(WelcomeActivity.this.getRequestCode(), RESULT_OK, null);
        }

        @Override
        public void addAccount(Chatee chatee, String sid) {
            WelcomeActivity.this.alchemy.addAccount(activity, chatee, sid);
        }

        @Override
        protected void reset() {
            doSilentLoginRequestHandler = null;
        }
    }

    /**
     * Returns "mime|name|size", for example "video/mp4|clip.mp4|2048", or null for other schemes
     * or an empty query. Missing values appear as the text "null".
     */
    public String getFileInfoByUri(Context context, Uri uri) {
        if (uri.getScheme().startsWith("content")) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // A missing column throws IllegalArgumentException instead of yielding null.
                    String extension = "|" + cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
                    String displayName = "|" + cursor.getString(cursor.getColumnIndexOrThrow("_display_name"));
                    String size = "|" + cursor.getString(cursor.getColumnIndexOrThrow("_size"));

                    // Each part starts with "|", and substring(1) drops only the first one.
                    extension = (extension + displayName + size).substring(1); // ilk karakter baştan silinir
                    return extension;
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (uri.getScheme().startsWith("file")) {
            File myFile = new File(uri.getPath());
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            extension = "|" + mimeType;
            String displayName = "|" + myFile.getName();
            // File.length gives 0 for a missing file, so the size part reads "0" and no error is
            // raised.
            String size = "|" + myFile.length();

            extension = (extension + displayName + size).substring(1); // ilk karakter baştan silinir
            return extension;
        }

        return null;
    }
}
