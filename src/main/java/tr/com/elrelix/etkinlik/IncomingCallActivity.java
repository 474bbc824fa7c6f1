/*
 * Shows a full-screen incoming-call prompt for the caller message held on `alchemy`, titled with
 * that chat session's display name. It wakes and unlocks the device, plays the default ringtone
 * and schedules a timeout that treats the call as missed after `RING_PERIOD_IN_SECS`. Dismissing
 * and the timeout both clear the active caller message. Answering stores the message definition as
 * the conference activation code and opens `StartVideoConferenceActivity`. The speaker and camera
 * buttons flip shared flags on `alchemy`, and `updateDisplay` repaints both icons from those
 * flags.
 */
package tr.com.elrelix.etkinlik;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.conference.StartVideoConferenceActivity;
import tr.com.elrelix.dal.chatsession.ChatSessionExtended;
import tr.com.elrelix.etkinlik.model.RelationConversation;
import tr.com.zalviro.R;

public class IncomingCallActivity extends AlchemyBaseActivity {
    /**
     * Used both as the wake lock timeout (50 × 1000 = 50000 ms) and as the delay before the call
     * counts as missed, so the screen stays on for exactly the ring window.
     */
    public static final int RING_PERIOD_IN_SECS = 50;
    /**
     * Set from `alchemy` in `onCreate` and cleared to null when the call is dismissed or missed;
     * answering reads it.
     */
    private RelationConversation callerMessage;
    private Ringtone ringtone;
    /**
     * Holds the pending missed-call timeout; `finish` shuts it down so the timeout cannot fire
     * after the user has answered or dismissed.
     */
    private ScheduledExecutorService ses;
    private final int colorEnabled = Color.parseColor("#ffffffff");
    private final int colorDisabled = Color.parseColor("#ffaaaaaa");
    private ImageView imageViewLaudSpeakerOnOff;
    private ImageView imageViewCameraOnOff;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.incoming_call_screen);

        imageViewLaudSpeakerOnOff = findViewById(R.id.imageViewIncomingCallLaudSpeakerOnOff);
        imageViewCameraOnOff = findViewById(R.id.imageViewIncomingCallCameraOnOff);

        // The active caller message must be set before this screen starts; if it is null, the next
        // statement throws `NullPointerException`.
        callerMessage = alchemy.getActiveCallerMessage();

        ChatSessionExtended chatSessionExtended =
                alchemy.getTellMeChatSessionData().getChatSession(callerMessage.getChatSessionId());

        TextView textView = (TextView) findViewById(R.id.textViewIncomingCallTitle);
        textView.setText(chatSessionExtended.getDisplayName());

        Window window = this.getWindow();
        // `setShowWhenLocked` and `setTurnScreenOn` exist only from API 27; the window flags below
        // are added on every version, so older devices rely on them alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            this.setShowWhenLocked(true);
            this.setTurnScreenOn(true);
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );

        PowerManager powerManager = (PowerManager) getApplicationContext()
                .getSystemService(Context.POWER_SERVICE);
        if( powerManager != null){
            // The wake lock is not kept in a field, so the 50000 ms acquire timeout is what ends
            // it.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    , "TAG");
            if(wakeLock != null){
                wakeLock.acquire(RING_PERIOD_IN_SECS * 1000);
            }
        }

        // Treat the call as missed once the ring period is over
        ses = Executors.newSingleThreadScheduledExecutor();
        // Runs on the scheduler thread 50 seconds after creation, unless `shutdownNow` in `finish`
        // cancels it first.
        ses.schedule(new Runnable() {
            public void run() {
                onDismissOrMissedCall();
                finish();
            }
        }, RING_PERIOD_IN_SECS, TimeUnit.SECONDS);

        // Paints the speaker and camera icons from the current shared flags before any toggle is
        // pressed.
        updateDisplay();

        Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // `getRingtone` can return null, for example when no default ringtone resolves, so playing
        // is guarded.
        ringtone = RingtoneManager.getRingtone(this, defaultRingtoneUri);
        if(ringtone != null) {
            ringtone.play();
        }
    }

    public void onClickIncomingCallDismiss(View view){
        onDismissOrMissedCall();
        finish();
    }

    /**
     * Clears both the local reference and the shared active caller message, so the same call is
     * not offered again.
     */
    private void onDismissOrMissedCall() {
        callerMessage = null;
        alchemy.setActiveCallerMessage(null);
    }

    public void onClickIncomingCallAnswer(View view){
        // Requires `callerMessage` to still be set; the message definition is stored on `alchemy`
        // before the conference screen starts.
        alchemy.setConferenceActivationCode(callerMessage.getMessage().getDefinition());
        Intent intent = new Intent(this, StartVideoConferenceActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Every exit path (dismiss, answer, ring timeout) goes through finish, so the ringtone is
     * stopped and the ring timeout cancelled here.
     */
    @Override
    public void finish() {
        if(ringtone != null) {
            ringtone.stop();
        }
        super.finish();
        if(ses != null) {
            // Called after `super.finish()`; `shutdownNow` drops the pending timeout.
            ses.shutdownNow();
        }
    }

    public void onClickIncomingCallLaudSpeakerOnOff(View view){
        // Flips the shared speaker flag, then repaints so the icon matches the new value.
        alchemy.setIsVideoConfSpeakerActive(!alchemy.getIsVideoConfSpeakerActive());
        updateDisplay();
    }

    private void laudSpeakerOn() {
        imageViewLaudSpeakerOnOff.setImageResource(R.drawable.speaker);
        imageViewLaudSpeakerOnOff.setColorFilter(colorDisabled);
    }

    private void laudSpeakerOff() {
        imageViewLaudSpeakerOnOff.setImageResource(R.drawable.speaker);
        imageViewLaudSpeakerOnOff.setColorFilter(colorEnabled);
    }

    public void onClickIncomingCallCameraOnOff(View view){
        // Flips the shared video-sending flag, then repaints the camera icon.
        alchemy.setIsVideoConfSendingVideo(!alchemy.getIsVideoConfSendingVideo());
        updateDisplay();
    }

    private void cameraOn() {
        imageViewCameraOnOff.setImageResource(R.drawable.camera);
        imageViewCameraOnOff.setColorFilter(colorEnabled);
    }

    private void cameraOff() {
        imageViewCameraOnOff.setImageResource(R.drawable.camera);
        imageViewCameraOnOff.setColorFilter(colorDisabled);
    }

    /**
     * Maps each of the two `alchemy` flags to its icon state; called from `onCreate` and after
     * each toggle.
     */
    private void updateDisplay(){
        if(alchemy.getIsVideoConfSpeakerActive()){
            laudSpeakerOn();
        } else {
            laudSpeakerOff();
        }

        if(alchemy.getIsVideoConfSendingVideo()){
            cameraOn();
        } else {
            cameraOff();
        }
    }

}
