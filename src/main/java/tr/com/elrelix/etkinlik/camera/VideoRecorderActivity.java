/*
 * Shows a live camera preview and either saves a JPEG photo or records a video of at most 60
 * seconds, returning the output file's Uri to the caller through setResult. onCreate opens a
 * camera, attaches a CameraPreview and wires the record button to actionPhoto or actionVideo
 * depending on isVideoMode. A horizontal swipe on the root layout toggles that mode, except in
 * capture mode, where only photos are offered. An orientation listener keeps rotation up to date;
 * rotation sets the orientation of saved output and drives the switch button's rotate animation. A
 * 500 ms Timer posts handleTimer to the UI thread while recording, and onResume/onPause reopen and
 * release the camera around each visible period.
 */
package tr.com.elrelix.etkinlik.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.tools.image.FileCache;
import tr.com.zalviro.R;

public class VideoRecorderActivity extends AlchemyBaseActivity {
    /**
     * The code is the absolute hashCode of the class name plus a suffix, so it comes out the same
     * on every run without a hand-picked constant.
     */
    public static int RESULT_CODE_CAMERA_ERROR = Math.abs((VideoRecorderActivity.class.getSimpleName() + ".RESULT_CODE_CAMERA_ERROR").hashCode());
    /**
     * A caller that puts this value under KEY_CAPTURE_MODE gets photo-only mode: the mode labels
     * are hidden and no swipe listener is attached, so isVideoMode stays false.
     */
    public static int REQUEST_CODE_CAPTURE_MODE = Math.abs((VideoRecorderActivity.class.getSimpleName() + ".REQUEST_CODE_CAPTURE_MODE").hashCode());
    public static String KEY_CAPTURE_MODE = "capture_mode";
    /**
     * WIDTH and HEIGHT are passed to setVideoSize after setProfile, so they replace the profile's
     * frame size.
     */
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;
    private Camera.CameraInfo cameraInfo;
    private Camera camera;
    private CameraPreview preview;
    private MediaRecorder mediaRecorder;
    private boolean isRecording = false;
    /**
     * Blocks a second capture while one is in progress. It is set when a photo starts or a
     * recording stops, and cleared in onResume and on failure paths.
     */
    boolean isDone = false;
    private Button buttonRecord, buttonSwitch;
    private ImageView imageViewRecordStatus;
    private LinearLayout linearLayoutButtonSwitch;
    private Context currentContext;
    private TextView textViewTimer, textViewVideo, textViewPhoto;
    private Uri selectedFile;
    /**
     * -1 means the orientation is unknown (device flat). Otherwise it holds one of 0, 90, 180 or
     * 270 from the orientation listener, and captures fall back to 90 when it is -1.
     */
    private int rotation = -1;
    private boolean isCameraFront;
    private LinearLayout linearLayoutTimer, progressLayout;
    private ImageView imageViewTick;
    private FrameLayout rootLayout;
    private FrameLayout previewFrame;
    /**
     * elapsedRealtime at recording start. handleTimer treats 0 as not started.
     */
    private long startTimer;
    private boolean isTimerWorking = false;
    private boolean isVideoMode = false;
    private boolean isCaptureMode = false;
    /**
     * Raw X of the last ACTION_DOWN, compared with ACTION_UP to detect a swipe.
     */
    private float firstLocation = 0;
    private Timer timer;
    private OrientationEventListener myOrientationEventListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_recorder_screen);

        currentContext = this;
        // A missing extra reads as 0, which leaves both photo and video modes available.
        if (getIntent().getIntExtra(KEY_CAPTURE_MODE, 0) == REQUEST_CODE_CAPTURE_MODE) {
            isCaptureMode = true;
        }

        // Create an instance of Camera
        camera = getCameraInstance();
        cameraInfo = new Camera.CameraInfo();

        if (camera == null) {
            setResult(RESULT_CODE_CAMERA_ERROR);
            finish();
        }

        // Create our Preview view and add it to the preview frame.
        preview = new CameraPreview(this, camera);

        rootLayout = (FrameLayout) findViewById(R.id.rootLayout);

        previewFrame = (FrameLayout) findViewById(R.id.camera_preview);
        previewFrame.addView(preview);
        buttonRecord = (Button) findViewById(R.id.record_button);
        buttonSwitch = (Button) findViewById(R.id.buttonVideoRecordSwitch);
        linearLayoutButtonSwitch = (LinearLayout) findViewById(R.id.linearLayoutVideoRecordButtonSwitch);

        textViewTimer = (TextView) findViewById(R.id.textViewTimer);
        textViewVideo = (TextView) findViewById(R.id.textViewVideo);
        textViewPhoto = (TextView) findViewById(R.id.textViewPhoto);
        imageViewRecordStatus = (ImageView) findViewById(R.id.imageViewRecordStatus);
        imageViewTick = (ImageView) findViewById(R.id.imageViewTick);

        linearLayoutTimer = (LinearLayout) findViewById(R.id.videoRecTimerLinearLayout);
        progressLayout = (LinearLayout) findViewById(R.id.progressLayout);

        // Add a listener to the Capture button
        buttonRecord.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (isVideoMode) {
                                                    actionVideo(false);
                                                } else {
                                                    actionPhoto();
                                                }
                                            }
                                        }
        );

        buttonSwitch.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                switchCamera();
                                            }
                                        }
        );

        // The Handler is bound to the UI thread, so the Timer's background thread posts view
        // updates to it instead of touching views directly.
        final Handler handler = new Handler();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isRecording) {
                            handleTimer();
                        }
                    }
                });
            }
        };

        timer = new Timer();
        // The first tick comes after 500 ms and then repeats every 500 ms. handleTimer toggles the
        // tick icon on each call, so it blinks once per second.
        timer.schedule(doAsynchronousTask, 500, 500);

        myOrientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int arg0) {
                int iNewRotation;
                if (arg0 != -1) {
                    // Rounds down to 30 degrees, adds 135 and buckets into quadrants. For example,
                    // 100 gives 90+135=225, so 2*90=180; 0 gives 135, so 90; 200 gives 315, so
                    // 270; 260 gives 375%360=15, so 0.
                    iNewRotation = (((arg0 / 30 * 30 + 45 + 90) % 360) / 90) * 90;
                    // The switch button is only animated when the quadrant actually changes, not
                    // on every sensor reading.
                    if (rotation != iNewRotation) {
                        float oldTransform = applyTransform(rotation);
                        float newTransform = applyTransform(iNewRotation);
                        rotate(oldTransform, newTransform);
                    }
                    rotation = iNewRotation;
                } else {
                    // Flat device. Photo and video orientation then default to 90.
                    rotation = -1;
                }
            }
        };
        myOrientationEventListener.enable();

        if (isCaptureMode) {
            textViewVideo.setVisibility(View.GONE);
            textViewPhoto.setVisibility(View.GONE);
        }else{
            rootLayout.setOnTouchListener(new dragTouchListener());
        }

        updateDisplayForPhoto();
    }

    /**
     * Converts a rotation into the button's display angle: 90 to 0, 0 to 90, 180 to 270, 270 to
     * 180.
     */
    private float applyTransform(int rotation) {
        return (450 - rotation) % 360;
    }

    private RotateAnimation rotateAnim;

    /**
     * Only one animation runs at a time. A change that arrives meanwhile is picked up by the
     * end-of-animation check below. Nothing rotates while recording.
     */
    private void rotate(float from, float to) {
        if (rotateAnim != null || isRecording) {
            return;
        }

        // Takes the short way across the 0/360 seam. For example, 270 to 0 animates to 359, a 90
        // degree turn, instead of turning back 270 degrees.
        if (from == 270 && to == 0) {
            to = 359;
        } else if (from == 0 && to == 270) {
            from = 359;
        }


        rotateAnim = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim.setDuration(500);
        // Keeps the button at the final angle after the animation ends, because the view itself is
        // never rotated.
        rotateAnim.setFillAfter(true);
        final float finalTo = to;
        rotateAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                rotateAnim = null;
                float currentTransform = applyTransform(rotation);
                // Snaps the end angle back to a quadrant. For example, 359 gives 360/90*90 % 360 =
                // 0, and 90 gives 91/90*90 = 90.
                float nextTransform = (((int) (finalTo + 1)) / 90) * 90 % 360;
                // If the device turned again while this animation ran, a second animation starts
                // from where this one stopped toward the latest rotation.
                if (currentTransform != nextTransform) {
                    rotate(nextTransform, currentTransform);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });
        buttonSwitch.startAnimation(rotateAnim);
    }

    /**
     * Focuses first and takes the picture in the focus callback, so the shot is taken after
     * focusing whether or not focus succeeded. isDone ignores repeated taps until onResume or a
     * failure clears it.
     */
    private void actionPhoto() {
        if (!isDone) {
            isDone = true;
            progressLayout.setVisibility(View.VISIBLE);
            previewFrame.setBackgroundColor(ContextCompat.getColor(VideoRecorderActivity.this, R.color.color_chat_gray_semi_transparent));
            final Camera.PictureCallback picture = getPictureCallback();
            // Sets the picture size, focus mode and JPEG quality on the camera reopened by onResume.
            new CameraPreview(currentContext, camera);
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    // The camera here is the callback parameter, which shadows the field. The
                    // shutter callback plays the click sound.
                    camera.takePicture(shutterCallback, null, picture);
                }
            });
        }
    }

    private final Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            mgr.playSoundEffect(AudioManager.FLAG_PLAY_SOUND);
        }
    };

    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = currentContext.getResources().getDisplayMetrics();
        // Scales by the horizontal physical dpi over 160. For example, 47 dp at xdpi 320 gives 94
        // px.
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    /**
     * Toggles recording. If a recording is running it is stopped and either returned or discarded;
     * otherwise a recorder is prepared and started. cameraError only decides whether a toast is
     * shown when preparation fails.
     */
    private void actionVideo(boolean cameraError) {
        if (isRecording) {
            isDone = true;
            progressLayout.setVisibility(View.VISIBLE);
            imageViewRecordStatus.setImageResource(R.drawable.video_record_circle);
            imageViewRecordStatus.getLayoutParams().height = dpToPx(47);
            imageViewRecordStatus.getLayoutParams().width = dpToPx(47);
            imageViewRecordStatus.requestLayout();
            // status stays true unless stop() returns normally. MediaRecorder.stop throws a
            // RuntimeException when no valid data was recorded.
            boolean status = true;
            try {
                mediaRecorder.stop();
                status = false;
            } catch (RuntimeException stopException) {
            } finally {
                releaseMediaRecorder();
                // Hands the camera back from the recorder so the preview can keep using it.
                camera.lock();
            }
            long duration = 0;
            MediaMetadataRetriever retr = new MediaMetadataRetriever();
            try {
                // Reads the written file's duration in milliseconds. Any failure leaves duration
                // at 0, which is treated as too short.
                retr.setDataSource(this, selectedFile);
                String time = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                duration = Long.parseLong(time);
            } catch (RuntimeException e) {
            } finally {
                try {
                    retr.release();
                } catch (IOException e) {
                }
            }
            // A recording that failed to stop or is under one second is not returned. handleTimer
            // runs while isTimerWorking is still true and startTimer has just been reset, so the
            // display shows 00:00 before the timer is turned off and the UI returns to idle.
            if (status || duration < 1000) {
                progressLayout.setVisibility(View.GONE);
                startTimer = SystemClock.elapsedRealtime();
                handleTimer();
                isTimerWorking = false;
                isDone = false;
                isRecording = false;
                linearLayoutButtonSwitch.setVisibility(View.VISIBLE);
            } else {
                isRecording = false;
                Intent returnIntent = new Intent();
                returnIntent.setData(selectedFile);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        } else {
            if (prepareVideoRecorder()) {
                imageViewRecordStatus.setImageResource(R.drawable.video_rec_button);
                imageViewRecordStatus.getLayoutParams().height = dpToPx(41);
                imageViewRecordStatus.getLayoutParams().width = dpToPx(41);
                imageViewRecordStatus.requestLayout();
                mediaRecorder.start();
                handleTimer();
                cameraRotate();
                startTimer = SystemClock.elapsedRealtime();
                isTimerWorking = true;
                isRecording = true;
                // Hides the camera switch so the camera cannot be swapped while the recorder holds
                // it.
                linearLayoutButtonSwitch.setVisibility(View.GONE);

            } else {
                if (cameraError) {
                    showToastDurationWarning();
                }
                releaseMediaRecorder();
            }
        }
    }

    private void showToastDurationWarning() {
        Toast toast = alchemy.getToastBody(alchemy, Toast.LENGTH_LONG);
        toast.setText(R.string.uploader_video_duration_warning);
        toast.show();
    }

    /**
     * Swipe handler. It does nothing if the requested mode is already shown, and refuses to switch
     * to photo mode while recording.
     */
    private void updateDisplay(boolean isVideoMode) {
        if (isVideoMode) {
            if (!this.isVideoMode) {
                updateDisplayForVideo();
            }
        } else {
            if (this.isVideoMode && !isRecording)
                updateDisplayForPhoto();
        }
    }

    private void updateDisplayForPhoto() {
        linearLayoutTimer.setVisibility(View.GONE);
        imageViewRecordStatus.setVisibility(View.GONE);
        textViewVideo.setTextColor(Color.parseColor("#FFFFFF"));
        textViewPhoto.setTextColor(Color.parseColor("#F7D358"));
        isVideoMode = false;
    }

    private void updateDisplayForVideo() {
        linearLayoutTimer.setVisibility(View.VISIBLE);
        imageViewRecordStatus.setVisibility(View.VISIBLE);
        textViewVideo.setTextColor(Color.parseColor("#F7D358"));
        textViewPhoto.setTextColor(Color.parseColor("#FFFFFF"));
        isVideoMode = true;
    }

    /**
     * Opens the camera facing the other way and hands it to the preview. If none is found, the
     * current camera is kept and isCameraFront is left unchanged.
     */
    private void switchCamera() {
        int cameraId;
        if (isCameraFront) {
            cameraId = findBackFacingCamera();
            if (cameraId >= 0) {
                camera.release();
                camera = Camera.open(cameraId);
                preview.refreshCamera(camera);
            }
            cameraRotate();
        } else {
            cameraId = findFrontFacingCamera();
            if (cameraId >= 0) {
                camera.release();
                camera = Camera.open(cameraId);
                preview.refreshCamera(camera);
            }
            cameraRotate();
        }
    }

    /**
     * Returns the index of the first front-facing camera, or -1. As a side effect it sets
     * isCameraFront only when one is found.
     */
    private int findFrontFacingCamera() {
        int cameraId = -1;
        // Search for the front facing camera
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                isCameraFront = true;
                break;
            }
        }
        return cameraId;
    }

    private int findBackFacingCamera() {
        int cameraId = -1;
        //Search for the back facing camera
        //get the number of cameras
        int numberOfCameras = Camera.getNumberOfCameras();
        //for every camera check
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                isCameraFront = false;
                break;
            }
        }
        return cameraId;
    }

    /**
     * A running recording is stopped first, which may finish the activity with its result. The
     * camera is then released; onResume opens it again.
     */
    @Override
    protected void onPause() {
        if (isRecording) {
            actionVideo(false);
        }
        camera.release();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        timer.cancel();
        myOrientationEventListener.disable();
        super.onDestroy();
    }

    /**
     * Always reopens the back-facing camera, so a front camera chosen earlier is not kept across
     * pause and resume. Clearing isDone allows a new capture.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isDone = false;
        int cameraId = -1;
        camera.release();
        preview.isFirstTime = true;
        cameraId = findBackFacingCamera();
        if (cameraId >= 0) {
            camera = Camera.open(cameraId);
            preview.refreshCamera(camera);
        }
        cameraRotate();
    }

    /**
     * Decodes the JPEG, rotates it to the device orientation, writes it at JPEG quality 100 to a
     * new file and returns that file's Uri. selectedFile is set by getOutputMediaFilePhoto before
     * it is read here.
     */
    private Camera.PictureCallback getPictureCallback() {
        Camera.PictureCallback picture = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                File pictureFile = getOutputMediaFilePhoto();
                if (pictureFile == null) {
                    return;
                }
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(pictureFile);
                    Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
                    Matrix matrix = new Matrix();
                    // Front-camera images are mirrored, so 90 and 270 are swapped. For example,
                    // rotation 270 on the front camera rotates the image by 90.
                    int cameraRotation = rotation == -1 ? 90 : rotation;
                    if (isCameraFront) {
                        if (cameraRotation == 270) {
                            cameraRotation = 90;
                        } else if (cameraRotation == 90) {
                            cameraRotation = 270;
                        }
                    }
                    matrix.postRotate(cameraRotation);
                    image = Bitmap.createScaledBitmap(image, image.getWidth(), image.getHeight(), true);
                    Bitmap bitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                    Intent returnIntent = new Intent();
                    returnIntent.setData(selectedFile);
                    setResult(Activity.RESULT_OK, returnIntent);
                    VideoRecorderActivity.this.finish();
                } catch (IOException e) {
                    e.printStackTrace();
                    progressLayout.setVisibility(View.GONE);
                    isDone = false;
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                        }
                    }
                }
                // The preview stops after takePicture, so the camera is handed back to the preview
                // to restart it.
                preview.refreshCamera(camera);
            }
        };

        return picture;
    }

    private File getOutputMediaFilePhoto() {
        File mediaStorageDir = FileCache.getDiskCacheDir(this, "images");

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String name = "IMG_" + timeStamp + ".jpg";
        File mediaFile = new File(mediaStorageDir.getAbsolutePath() + File.separatorChar + name);
        selectedFile = Uri.parse("file://" + mediaFile.getAbsolutePath());
        return mediaFile;
    }

    /**
     * Clears the field, so a second call does nothing. It also relocks the camera for preview use.
     */
    private void releaseMediaRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            camera.lock();
        }
    }

    /**
     * The call order follows MediaRecorder's state rules: unlock and attach the camera, set
     * sources, then the profile, then the overrides, then prepare(). A failed prepare releases the
     * recorder and returns false, so the caller shows nothing.
     */
    private boolean prepareVideoRecorder() {
        if (camera == null) {
            try {
                camera = getCameraInstance();
            } finally {
                if (camera == null) {
                    setResult(RESULT_CODE_CAMERA_ERROR);
                    finish();
                }
            }
        }
        mediaRecorder = new MediaRecorder();
        camera.unlock();
        mediaRecorder.setCamera(camera);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
        // A 60000 ms cap. handleTimer also stops the recording once more than 59 whole seconds
        // have passed.
        mediaRecorder.setMaxDuration(60000);
        // getOutputVideoFile also stores the file's Uri in selectedFile, which is later used to
        // read the duration and is returned to the caller.
        mediaRecorder.setOutputFile(String.valueOf(getOutputVideoFile()));
        mediaRecorder.setVideoSize(WIDTH, HEIGHT);
        // Same orientation rule as for photos: -1 defaults to 90, and the front camera swaps 90
        // and 270.
        int cameraRotation = rotation == -1 ? 90 : rotation;
        if (isCameraFront) {
            if (cameraRotation == 270) {
                cameraRotation = 90;
            } else if (cameraRotation == 90) {
                cameraRotation = 270;
            }
        }
        mediaRecorder.setOrientationHint(cameraRotation);
        mediaRecorder.setPreviewDisplay(preview.getHolder().getSurface());
        try {
            mediaRecorder.prepare();
        } catch (IllegalStateException e) {
            releaseMediaRecorder();
            return false;
        } catch (IOException e) {
            releaseMediaRecorder();
            return false;
        }
        return true;
    }

    /**
     * Formats elapsed time as mm:ss. For example, 75400 ms gives res 75, min 1, sec 15, shown as
     * "01:15". In the first second the tick is forced visible instead of blinking.
     */
    private void handleTimer() {
        long currentTime = SystemClock.elapsedRealtime();
        if (isTimerWorking && startTimer != 0) {
            long runTime = currentTime - startTimer;
            int res = (int) runTime / 1000;
            int min = res / 60 % 60;
            int sec = res % 60;
            if (imageViewTick.getVisibility() == View.VISIBLE) {
                imageViewTick.setVisibility(View.GONE);
            } else {
                imageViewTick.setVisibility(View.VISIBLE);
            }
            if (res < 1) {
                imageViewTick.setVisibility(View.VISIBLE);
            }
            // At 60 whole seconds the recording is stopped through the same path as a button
            // press.
            if (res > 59) {
                actionVideo(true);
            }
            textViewTimer.setText(String.format("%02d:%02d", min, sec));
        }
    }

    /**
     * The preview is always turned 90 degrees, whatever the camera or device rotation.
     */
    private void cameraRotate() {
        camera.setDisplayOrientation(90);
    }

    /**
     * Camera.open() with no argument opens the first back-facing camera and returns null when
     * there is none. Exceptions are also turned into null, which onCreate treats as a camera
     * error.
     */
    private static Camera getCameraInstance() {
        Camera c = null;
        try {
            c = Camera.open();
        } catch (Exception e) {
        }
        return c;
    }

    /**
     * Returns null if the cache directory cannot be created. Both File objects name the same path;
     * the Uri is built from the absolute path and stored in selectedFile.
     */
    private File getOutputVideoFile() {
        File mediaStorageDir = FileCache.getDiskCacheDir(this, "videos");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String tempName = "MOV_" + timeStamp + ".mp4";
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + tempName);
        File tellmeFile = new File(mediaStorageDir.getAbsolutePath() + File.separatorChar + tempName);
        selectedFile = Uri.parse("file://" + tellmeFile.getAbsolutePath());
        return mediaFile;
    }

    /**
     * While recording, back stops the recording instead of leaving. Otherwise it blocks further
     * capture, stops the timer display and releases the camera before the default back action.
     */
    @Override
    public void onBackPressed() {
        if (isRecording) {
            actionVideo(false);
        } else {
            isDone = true;
            this.isTimerWorking = false;
            camera.release();
            super.onBackPressed();
        }
    }

    /**
     * A horizontal swipe of more than 100 raw pixels switches mode: rightward selects photo,
     * leftward selects video. For example, down at 500 and up at 350 gives 150, so video is
     * selected.
     */
    private final class dragTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Returning true for ACTION_DOWN is needed to receive the matching ACTION_UP. Each
            // touch-down also requests autofocus unless a capture is in progress.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Autofocus is skipped once a capture has started, so it cannot interfere with the
                // focus-then-shoot sequence.
                if (!isDone) {
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                        }
                    });
                }
                firstLocation = event.getRawX();
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                float lastLocation = event.getRawX();
                if (firstLocation < lastLocation) {
                    if (lastLocation - firstLocation > 100) {
                        updateDisplay(false);
                    }
                } else {
                    if (firstLocation - lastLocation > 100) {
                        updateDisplay(true);
                    }
                }
                return true;
            }
            return false;
        }
    }

}
