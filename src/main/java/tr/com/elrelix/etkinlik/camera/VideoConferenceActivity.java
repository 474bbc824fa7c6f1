/*
 * Runs one side of a video conference. It opens the back camera when video sending is on and
 * builds a ClientThread on a single background executor. Once the thread calls back, it sends
 * throttled JPEG frames and 100 ms chunks of 8 kHz PCM. Incoming images are decoded and shown in
 * one view per sender id, and incoming audio goes to one AudioTrack. The executor runs connection
 * setup, frame encoding and sending, and shutdown in order. The volatile flags isConnected and
 * isAudioRunning gate sending and the recording loop, and onDestroy clears them before it releases
 * the camera, client and audio.
 */
package tr.com.elrelix.etkinlik.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.dal.chatsession.ChatSessionExtended;
import tr.com.elrelix.etkinlik.helper.videoconf.ClientThread;
import tr.com.elrelix.etkinlik.helper.videoconf.MessageListener;
import tr.com.elrelix.etkinlik.helper.websocket.OpCode;
import tr.com.zalviro.R;

/**
 * Joins the conference whose code StartVideoConferenceActivity checked (the conference activation
 * code in alchemy) through a UDP ClientThread. It sends camera frames as JPEG images and the
 * microphone as 16-bit PCM, and shows and plays what the other members send, one image view per
 * sender (cc).
 */
public class VideoConferenceActivity extends AlchemyBaseActivity implements MessageListener, Camera.PreviewCallback {
    /**
     * Passed to ClientThread as its client tag.
     */
    private static final String CLIENT_TAG = "android";
    /**
     * 8000 samples a second of 16-bit mono is 16000 bytes a second; the buffer sizes below are
     * counted against this.
     */
    private static final int SAMPLE_RATE = 8000;
    /**
     * At most five frames a second are sent.
     */
    private static final long FRAME_INTERVAL_MS = 200;

    private ClientThread clientThread;
    /**
     * Preview frames are dropped until startUdpVideoStreamReceiver sets this; onDestroy clears it.
     */
    private volatile boolean isConnected = false;
    /**
     * Keeps the recording loop running and lets incoming audio play; onDestroy clears it to end
     * both.
     */
    private volatile boolean isAudioRunning = false;
    private Camera camera;
    private AudioManager audioManager;
    private AudioTrack audioTrack;
    /**
     * Time of the last frame sent; starting at 0 lets the first frame after connecting through.
     */
    private long lastFrameTime = 0;
    // Network sends must not run on the UI thread, where the preview frames arrive.
    private final ExecutorService sendExecutor = Executors.newSingleThreadExecutor();
    /**
     * One image view per sender id, made on that sender's first decoded frame and touched only on
     * the UI thread.
     */
    private final Map<Integer, ImageView> mapRemoteImageViews = new HashMap<>();
    private LinearLayout linearLayoutRemote;
    private TextView textViewStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_conference);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        linearLayoutRemote = (LinearLayout) findViewById(R.id.linearLayoutVideoConferenceRemote);
        textViewStatus = (TextView) findViewById(R.id.textViewVideoConferenceStatus);

        // After an incoming call the conference belongs to the caller's session, otherwise to the
        // open one (as in StartVideoConferenceActivity).
        String chatSessionId = alchemy.getChatSessionId();
        if (alchemy.getActiveCallerMessage() != null) {
            chatSessionId = alchemy.getActiveCallerMessage().getChatSessionId();
        }
        ChatSessionExtended chatSession = chatSessionId != null ? alchemy.getTellMeChatSessionData().getChatSession(chatSessionId) : null;
        // The activation code names the conference and is used as the title when no chat session
        // is found.
        final String conferenceName = alchemy.getConferenceActivationCode();
        ((TextView) findViewById(R.id.textViewVideoConferenceTitle)).setText(chatSession != null ? chatSession.getDisplayName() : conferenceName);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Communication mode and the speaker choice are undone in onDestroy.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(alchemy.getIsVideoConfSpeakerActive());

        // With video sending off no camera is opened, so no preview frames arrive and only audio
        // and received images flow.
        if (alchemy.getIsVideoConfSendingVideo()) {
            camera = openCamera();
            if (camera != null) {
                // The callback is set before CameraPreview starts the preview, so the first frames
                // already reach onPreviewFrame.
                camera.setPreviewCallback(this);
                ((FrameLayout) findViewById(R.id.frameLayoutVideoConferencePreview)).addView(new CameraPreview(this, camera));
            }
        }

        final String memberId = alchemy.getChateeId();
        final String serviceAddress = alchemy.getVideoConferenceHost();
        final int servicePort = alchemy.getVideoConferenceUdpPort();
        textViewStatus.setText("Bağlanılıyor...");
        // The address may need a DNS lookup, so the client is made off the UI thread.
        sendExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Building the client can throw IOException, which ends in the failure status
                    // instead of a client.
                    ClientThread thread = new ClientThread(VideoConferenceActivity.this, conferenceName, memberId, CLIENT_TAG, serviceAddress, servicePort);
                    thread.setListener(VideoConferenceActivity.this);
                    // The lock is shared with onDestroy, so the isDestroyed check and publishing
                    // clientThread happen as one step relative to onDestroy's read of the field. A
                    // client made after the activity is gone has its socket closed and is not
                    // started.
                    synchronized (VideoConferenceActivity.this) {
                        if (isDestroyed()) {
                            thread.getClientSocket().close();
                            return;
                        }
                        clientThread = thread;
                        thread.start();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    showStatus("Bağlantı kurulamadı");
                }
            }
        });
    }

    /**
     * The first back camera, which CameraPreview's auto focus setting suits; null when none opens.
     */
    private Camera openCamera() {
        try {
            Camera opened = Camera.open();
            if (opened != null) {
                // The smallest preview keeps a JPEG frame well inside one datagram.
                Camera.Parameters parameters = opened.getParameters();
                Camera.Size smallest = null;
                for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                    // Smallest by area: of 176x144 (25344) and 320x240 (76800), 176x144 wins; ties
                    // keep the earlier size.
                    if (smallest == null || size.width * size.height < smallest.width * smallest.height) {
                        smallest = size;
                    }
                }
                if (smallest != null) {
                    parameters.setPreviewSize(smallest.width, smallest.height);
                }
                // NV21 is the format YuvImage is told to expect in onPreviewFrame.
                parameters.setPreviewFormat(ImageFormat.NV21);
                opened.setParameters(parameters);
            }
            return opened;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void showStatus(final String text) {
        // Callers include background threads, so the text is set on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textViewStatus.setText(text);
            }
        });
    }

    public void onClickVideoConferenceHangUp(View view) {
        finish();
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        long now = System.currentTimeMillis();
        // Example: frames at 1000, 1150 and 1210 ms send the first and third, because 150 ms is
        // under the 200 ms interval.
        if (!isConnected || now - lastFrameTime < FRAME_INTERVAL_MS) {
            return;
        }
        lastFrameTime = now;
        // The size is read here so the task encodes with the dimensions that data was captured at.
        final Camera.Size size = camera.getParameters().getPreviewSize();
        sendExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                // The whole frame is compressed at JPEG quality 50 on the executor, away from the
                // thread that delivers preview frames.
                new YuvImage(data, ImageFormat.NV21, size.width, size.height, null).compressToJpeg(new Rect(0, 0, size.width, size.height), 50, jpeg);
                send(OpCode.BinaryImage, jpeg.toByteArray(), jpeg.size());
            }
        });
    }

    /**
     * Used by both the executor (frames) and the recording thread (audio); an IO error is printed
     * and that chunk is dropped.
     */
    private void send(OpCode opCode, byte[] bytes, int length) {
        try {
            clientThread.sendMessage(opCode, bytes, 0, length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessageReceived(Integer cc, String message) {
        // Text messages from the conference replace the status line.
        showStatus(message);
    }

    @Override
    public void startUdpVideoStreamReceiver() {
        isConnected = true;
        showStatus("Bağlandı");
    }

    /**
     * Starts playing the others' audio and sending the microphone.
     */
    @Override
    public void startUdpAudioStreamReceiver() {
        int playBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is at least 3200 bytes, which is 200 ms at 16000 bytes a second.
        audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(playBufferSize, 3200), AudioTrack.MODE_STREAM);
        audioTrack.play();
        isAudioRunning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int recordBufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200);
                AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBufferSize);
                // If the recorder cannot be set up, nothing is sent from the microphone, but
                // playback keeps running.
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    audioRecord.release();
                    return;
                }
                audioRecord.startRecording();
                // 1600 bytes are 100 ms of 8 kHz 16-bit mono sound.
                byte[] buffer = new byte[1600];
                // The loop ends once onDestroy clears isAudioRunning; the recorder is then stopped
                // and released on this thread.
                while (isAudioRunning) {
                    int read = audioRecord.read(buffer, 0, buffer.length);
                    // A zero count or a negative error code is skipped.
                    if (read > 0) {
                        send(OpCode.BinaryAudio, buffer, read);
                    }
                }
                audioRecord.stop();
                audioRecord.release();
            }
        }).start();
    }

    @Override
    public void onStreamReceived(Integer cc, byte[] bytes, int offset, int length) {
        // Every other stream is handled as an image.
        onImageReceived(cc, bytes, offset, length);
    }

    @Override
    public void onImageReceived(final Integer cc, byte[] bytes, int offset, int length) {
        // Decoding runs on the calling thread, and data that does not decode is dropped.
        final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, offset, length);
        if (bitmap == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView imageView = mapRemoteImageViews.get(cc);
                if (imageView == null) {
                    imageView = new ImageView(VideoConferenceActivity.this);
                    imageView.setAdjustViewBounds(true);
                    linearLayoutRemote.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    mapRemoteImageViews.put(cc, imageView);
                }
                imageView.setImageBitmap(bitmap);
            }
        });
    }

    @Override
    public void onAudioReceived(Integer cc, byte[] bytes, int offset, int length) {
        // The field is read once, so the null check and the write use the same track.
        AudioTrack track = audioTrack;
        if (track != null && isAudioRunning) {
            try {
                track.write(bytes, offset, length);
            } catch (IllegalStateException e) {
                // released while leaving the conference
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Flags are cleared first so the frame path and recording loop stop before the devices
        // they use are released.
        isAudioRunning = false;
        isConnected = false;
        if (camera != null) {
            camera.release();
        }
        synchronized (this) {
            if (clientThread != null) {
                final ClientThread thread = clientThread;
                // Shutdown is queued behind any pending frame sends and ahead of the shutdown()
                // call below, which still runs queued tasks.
                sendExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        thread.shutdown();
                    }
                });
            }
        }
        sendExecutor.shutdown();
        if (audioTrack != null) {
            audioTrack.release();
        }
        // Restores the speaker and normal audio mode that onCreate changed.
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        super.onDestroy();
    }
}
