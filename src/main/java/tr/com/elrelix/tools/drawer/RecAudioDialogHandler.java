/*
 * Implements press-and-hold audio recording inside a dialog. Pressing the record button beeps,
 * creates a timestamped .aac file in the disk cache's audio folder, starts an AudioRecorder on it
 * and starts a Timer whose ticks are posted back through a Handler to recTimer, which shows the
 * elapsed mm:ss. Releasing the button, or running past 60 seconds, calls stopRecordAndSaveAudio,
 * which stops recorder and timer, dismisses the dialog, stores the file URI and the audio/aac MIME
 * type on the application object and starts UploaderActivity for a result. destroyRecorder tears
 * everything down without uploading.
 */
package tr.com.elrelix.tools.drawer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.etkinlik.RelationConversationActivity;
import tr.com.elrelix.etkinlik.disk.UploaderActivity;
import tr.com.elrelix.tools.image.FileCache;
import tr.com.zalviro.R;

public class RecAudioDialogHandler implements DrawerMenuHandler, View.OnClickListener {

    private AlchemyApplication alchemy;
    /**
     * timerControl is true only between a successful recorder start and the next stop; recTimer
     * shows 00:00 whenever it is false.
     */
    private boolean timerControl = false;

    /**
     * startTimer holds SystemClock.elapsedRealtime at the start, so the elapsed time does not jump
     * when the wall clock is changed.
     */
    private long startTimer;
    private long stopTimer;

    private AudioRecorder recAudio;
    private Timer timer;
    private ToneGenerator toneG;

    private Activity baseActivity;
    private Dialog recAudioDrawerDialog;
    private TextView textViewTimer;

    private final static SimpleDateFormat SDF_TIMESTAMP = new SimpleDateFormat(
            "yyyy-MM-dd-HH-mm-ss");
    public static Uri selectedFile;

    public static String nameAudio;
    /**
     * sizeAudio is the character count of nameAudio, not a file size: "audio-rec-" (10) plus the
     * 19-character timestamp plus ".aac" (4) gives 33.
     */
    public static int sizeAudio;

    public RecAudioDialogHandler(final AlchemyApplication alchemy,
            final Activity baseActivity) {
        this.alchemy = alchemy;
        this.baseActivity = baseActivity;
    }

    public void onItemClick(final View view) {
        switch(view.getId()) {
        case R.id.recAudioTimerButton:
            Toast.makeText(alchemy.getApplicationContext(), "Ses Kayd\u0131 Ba\u015flat\u0131ld\u0131.",
                    Toast.LENGTH_LONG).show();
            break;
        default:
            break;
        }
    }

    public void onClick(final View view) {
        // recAudioDrawerDialog is assigned in setupHandlers, so that must have run before any
        // click arrives here.
        recAudioDrawerDialog.cancel();
        onItemClick(view);
    }

    @Override
    public void setupHandlers(final Dialog recAudioDrawer) {
        recAudioDrawerDialog = recAudioDrawer;
        textViewTimer = (TextView) recAudioDrawerDialog.findViewById(R.id.textViewTimer);

        // Each recording gets its own Timer, ticking with a 10 ms delay and a 500 ms period.
        // Stopping the recording or closing the dialog cancels it.
        final Button recAudioTimerButton = (Button) recAudioDrawerDialog
                .findViewById(R.id.recAudioTimerButton);

        // Returning true for each handled action consumes the event, so the button's own touch and
        // click processing does not run; any other action returns false.
        recAudioTimerButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    makeBeepSound();
                    File mediaFile = getOutputMediaFile();
                    // When the audio folder cannot be created nothing is recorded; the gesture is
                    // still consumed and the later ACTION_UP finds recAudio null.
                    if (mediaFile == null) {
                        return true;
                    }

                    recAudio = new AudioRecorder(mediaFile.getAbsolutePath());

                    if (recAudio != null) {
                        // The Handler is bound to the thread running onTouch, so ticks from the
                        // Timer's own thread are posted back and recTimer updates the TextView on
                        // that thread.
                        final Handler handler = new Handler();
                        TimerTask timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        recTimer();
                                    }
                                });
                            }
                        };

                        // On a failed start the recorder is dropped and no Timer is made, so
                        // ACTION_UP skips the stop and nothing is uploaded.
                        if (recAudio.start()) {
                            timer = new Timer();
                            timer.schedule(timerTask, 10, 500);
                            // These are set after scheduling, but the posted ticks wait in the
                            // Handler's queue until onTouch returns, so the first tick already
                            // sees both values.
                            startTimer = SystemClock.elapsedRealtime();
                            timerControl = true;
                        } else {
                            recAudio = null;
                        }
                    }
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A null recorder here means the start failed or recTimer already stopped at
                    // the time limit, so a release never stops twice.
                    if (recAudio != null) {
                        stopRecordAndSaveAudio(false);
                    }
                    return true;
                }
                return false;
            }

        });
    }

    public void recTimer() {
        stopTimer = SystemClock.elapsedRealtime();
        if (timerControl) {
            if (startTimer != 0) {
                // Example: 61,250 ms gives sec 61 and min 1, so the limit below fires and the text
                // reads 01:01; 42,350 ms would give sec 42, min 0 and 00:42.
                int milli = (int) (stopTimer - startTimer);
                int sec = milli / 1000;
                int min = (sec / 60) % 60;
                milli = milli % 100;

                // The limit fires at the first tick with sec at 61, so with 500 ms ticks a
                // recording stops between 61 and about 61.5 seconds.
                if (sec > 60) {
                    stopRecordAndSaveAudio(true);
                }

                textViewTimer.setText((String.format("%02d" + ":" + "%02d", min, (sec % 60))));
            }
        } else {
            // Ticks posted before timer.cancel can still run after a stop; with timerControl false
            // they only reset the display.
            textViewTimer.setText("00:00");
        }
    }

    public void destroyRecorder() {
        // Unlike stopRecordAndSaveAudio this stores nothing on the application and starts no
        // upload, and it also releases the tone generator.
        if (recAudio != null) {
            recAudio.stop();
            recAudio = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (toneG != null) {
            toneG.release();
            toneG = null;
        }

        if (recAudioDrawerDialog.isShowing()) {
            recAudioDrawerDialog.dismiss();
        }
        timerControl = false;
    }

    /**
     * Requires a non-null recAudio; both callers ensure it, since ACTION_UP checks it and recTimer
     * calls this only while timerControl is true, which holds only with a started recorder.
     */
    public void stopRecordAndSaveAudio(boolean vibrate) {
        recAudio.stop();
        recAudio = null;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (recAudioDrawerDialog.isShowing()) {
            recAudioDrawerDialog.dismiss();
        }

        // Vibration and the duration warning mark the automatic stop at the time limit; a normal
        // release passes false.
        if (vibrate) {
            vibratePhone();
            showToastDurationWarning();
        }

        makeBeepSound();
        timerControl = false;
        // selectedFile is the URI set by getOutputMediaFile for this recording, written on the
        // same press that started it.
        alchemy.setRecordedAudio(selectedFile);
        alchemy.setAttachmentMimetype("audio/aac");

        // The uploader's result returns to baseActivity under RelationConversationActivity's
        // record-audio request code.
        baseActivity.startActivityForResult(new Intent(baseActivity, UploaderActivity.class),
                RelationConversationActivity.REQUEST_CODE_RECORD_AUDIO);
    }

    // Recorder Utils
    private void showToastDurationWarning() {
        Toast warningToast = alchemy.getToastBody(alchemy,
                android.widget.Toast.LENGTH_LONG);
        warningToast.setText(R.string.uploader_audio_duration_warning);
        warningToast.show();
    }

    private void vibratePhone() {
        Vibrator v = (Vibrator) alchemy.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate for 100 milliseconds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(100);
        }
    }

    private void makeBeepSound() {
        // Made once on the notification stream at volume 70 of 100 and reused for the start and
        // stop beeps until destroyRecorder releases it.
        if (toneG == null) {
            toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 70);
        }
        toneG.startTone(ToneGenerator.TONE_PROP_BEEP);
    }

    private File getOutputMediaFile() {
        File mediaStorageDir = FileCache.getDiskCacheDir(baseActivity, "audio");

        if (!mediaStorageDir.exists()) {
            // A null return tells onTouch not to record.
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        // The stamp has second precision, so two recordings started within the same second get the
        // same file name.
        String timeStamp = SDF_TIMESTAMP.format(new Date());

        nameAudio = "audio-rec-" + timeStamp + ".aac";
        sizeAudio = nameAudio.length();

        File mediaFile = new File(mediaStorageDir.getAbsolutePath() + File.separatorChar
                + nameAudio);

        // Each call overwrites the static selectedFile, nameAudio and sizeAudio before the
        // recorder has even started.
        selectedFile = Uri.parse("file://" + mediaFile.getAbsolutePath());

        return mediaFile;
    }

    @Override
    public void onShow(View view) {
    }

    @Override
    public void onHide(View view) {
    }
}
