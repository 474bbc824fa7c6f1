package tr.com.elrelix.tools.drawer;

import android.media.MediaRecorder;
import android.util.Log;

/**
 * Records the microphone into an AAC (ADTS) file. stop may be called any number of times, also
 * when start failed.
 */
public class AudioRecorder {

    private static final String TAG = "AudioRecorder";

    private final String path;
    private MediaRecorder recorder;

    public AudioRecorder(String path) {
        this.path = path;
    }

    /**
     * @return true if recording has started
     */
    public boolean start() {
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.start();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "start failed: " + path, e);
            stop();
            return false;
        }
    }

    public void stop() {
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // not started, or stopped before any audio was written
            Log.w(TAG, "stop: " + e.getMessage());
        }
        recorder.release();
        recorder = null;
    }
}
