/*
 * Runs a camera screen with one record button. A tap shorter than 2000 ms takes a photo, while
 * holding past 2000 ms and moving starts a video that the release stops. Either capture is written
 * under the disk cache, its file Uri is stored in the static selectedFile, and that Uri is
 * returned as RESULT_OK intent data before the activity finishes. The Camera is opened in
 * onCreate, reopened for MediaRecorder when recording starts, and released in onPause. A Timer
 * refreshes the mm:ss recording clock every 500 ms on the main thread.
 */
package tr.com.elrelix.etkinlik.camera;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.tools.image.FileCache;
import tr.com.zalviro.R;

public class VideoCapture extends AlchemyBaseActivity{

	/**
	 * Static so the values stay readable after the activity finishes. sizePicture and sizeVideo
	 * hold the file-name length in characters, not the file size.
	 */
	public static String namePicture;
	public static String nameVideo;
	/**
	 * Overwritten by whichever of getOutputVideoFile or getOutputMediaFilePhoto ran last, and used
	 * as the result intent's data.
	 */
	public static Uri selectedFile;
	public static int sizePicture;
	public static int sizeVideo;
	private int orientation;

	private static final int MB = 1048576;

	private static final int GB = 1073741824;

	private static final int KB = 1024;

	/**
	 * Press duration in milliseconds that separates a photo tap from a recording hold.
	 */
	private static final int MAX_BUTTON_UP_HOLD_DELAY = 2000;

	private Button recButton;
	private MediaRecorder mediaRecorder;

	private ImageButton recImageButton;
	boolean recImageButtonControl = false;

	private CameraPreview mPreview;
	private TextView textViewTimer;
	private LinearLayout videoRecTimmerLinearLayout;

	private static final int SECOND = 1000;
	boolean timerControl = false;

	/**
	 * These are elapsedRealtime stamps. startTimer stays 0 until recording begins, which keeps
	 * recTimer from drawing.
	 */
	long startTimer;
	long stopTimer;
	boolean recording;

	private Camera myCamera;

	private MyCameraSurfaceView myCameraSurfaceView;

	SurfaceHolder surfaceHolder;
	private Camera.PictureCallback mPicture;
	private Context myContext;
	private Timer timer;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_video);

		startTimer = 0;
		recording = false;

		myContext = this;

		// Get Camera for preview
		myCamera = getCameraInstance();
		// Without a camera there is nothing to preview or record, so the activity ends before any
		// views are wired.
		if (myCamera == null) {
			Toast.makeText(VideoCapture.this, "Fail to get Camera",
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		myCameraSurfaceView = new MyCameraSurfaceView(VideoCapture.this, myCamera);
		LinearLayout myCameraPreview = (LinearLayout) findViewById(R.id.videoview);
		myCameraPreview.addView(myCameraSurfaceView);

		recButton = (Button) findViewById(R.id.recButton);
		textViewTimer = (TextView) findViewById(R.id.textViewTimer);
		recImageButton = (ImageButton) findViewById(R.id.recImageButton);
		videoRecTimmerLinearLayout = (LinearLayout) findViewById(R.id.videoRecTimerLinearLayout);

		// The listener keeps its own press start time, and each UP or MOVE measures the hold from
		// the last DOWN.
		recButton.setOnTouchListener(new View.OnTouchListener() {
			// Holds the press timestamp from ACTION_DOWN.
			long startTime = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				long holdTime = SystemClock.elapsedRealtime() - startTime;
				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					startTime = SystemClock.elapsedRealtime();

					break;
				case MotionEvent.ACTION_UP:
					// On a long-hold release, recording is stopped only if a MOVE already started
					// it. A hold of exactly 2000 ms matches neither branch and does nothing.
					if (holdTime > MAX_BUTTON_UP_HOLD_DELAY) {
						if (recording) {
							stopRecording();
						}
					} else if (holdTime < MAX_BUTTON_UP_HOLD_DELAY) {
						// On a short tap, the callback saves the JPEG and later refreshes the
						// mPreview created here.
						mPicture = getPictureCallback();
						mPreview = new CameraPreview(myContext,myCamera);
						myCamera.takePicture(null, null, mPicture);
					}

					break;
				case MotionEvent.ACTION_MOVE:
					// Recording starts from a MOVE event once the hold passes 2000 ms, and the
					// recording flag keeps later MOVEs from starting it again.
					if (holdTime > MAX_BUTTON_UP_HOLD_DELAY) {
						if (!recording) {
							startRecording();
						}
					}
				}

				return true;
			}

		});

		// for Timer bar
		final Handler handler = new Handler();
		// The Handler was created on the main thread, so the runnables it receives may touch
		// views, while Timer runs its tasks on its own background thread.
		timer = new Timer();
		TimerTask doAsynchronousTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						myCameraSurfaceView.recTimer();
					}
				});
			}
		};
		// Each task first runs after 10 ms and then every 500 ms. Both share this Timer, which
		// onDestroy cancels.
		timer.schedule(doAsynchronousTask, 10, 500);

		// for Rec. Icon
		TimerTask doAsynchronousTask2 = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						myCameraSurfaceView.recImageButtonTimer();
					}
				});
			}
		};
		timer.schedule(doAsynchronousTask2, 10, 500);

	}

	/**
	 * Requires an active recording. The returned Uri is the one getOutputVideoFile stored in
	 * selectedFile.
	 */
	private void stopRecording() {
		// stop recording and release camera
		try {
			// stop throws RuntimeException when no valid data was recorded, for example right
			// after start. The recorder is then freed and the activity ends without setting a
			// result.
			mediaRecorder.stop(); // stop the recording
		} catch (RuntimeException e) {
			releaseMediaRecorder();
			finish();
			return;
		}
		// Releasing also relocks myCamera. The result carries selectedFile as set when the video
		// file was named.
		releaseMediaRecorder(); // release the MediaRecorder object
		Intent intent = new Intent();
		intent.setData(selectedFile);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void startRecording() {
		// The preview camera is freed first, because prepareMediaRecorder opens a fresh instance
		// and hands it to the recorder.
		releaseCamera();
		if (!prepareMediaRecorder() || mediaRecorder == null) {
			Toast.makeText(
					VideoCapture.this,
					"Fail in prepareMediaRecorder()!\n - Ended -",
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		mediaRecorder.start();
		recording = true;
		timerControl = true;
		// Setting startTimer and timerControl enables recTimer, and the direct call shows 00:00
		// without waiting for the next tick.
		startTimer = SystemClock.elapsedRealtime();
		myCameraSurfaceView.recTimer();
		cameraRotate();
	}


	private void cameraRotate() {
		if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			// Any non-landscape configuration rotates the preview 90 degrees, while landscape uses
			// 0.
			myCamera.setDisplayOrientation(90);
			orientation = this.getResources().getConfiguration().orientation;
		} else {
			myCamera.setDisplayOrientation(0);
			orientation = this.getResources().getConfiguration().orientation;
		}
	}

	/**
	 * Preview surface that attaches the camera once the surface exists and restarts the preview on
	 * a size or format change. It also holds the clock and toggle updates driven by the Timer.
	 */
	public class MyCameraSurfaceView extends SurfaceView implements
			SurfaceHolder.Callback {

		private Camera mCamera;
		private SurfaceHolder mHolder;

		public MyCameraSurfaceView(Context context, Camera camera) {
			super(context);
			mCamera = camera;

			// Install a SurfaceHolder.Callback so we get notified when the
			// underlying surface is created and destroyed.
			mHolder = getHolder();
			mHolder.addCallback(this);
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		}

		public void surfaceCreated(SurfaceHolder holder) {
			// The Surface has been created, now tell the camera where to draw
			// the preview.
			try {
				mCamera.setPreviewDisplay(holder);
				mCamera.startPreview();
			} catch (IOException e) {
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			// Empty. Take care of releasing the Camera preview in your
			// activity.
		}

		/**
		 * The preview is stopped before the orientation and display surface are reapplied, then
		 * started again.
		 */
		public void surfaceChanged(SurfaceHolder holder, int format, int w,
				int h) {
			// Make sure to stop the preview before resizing or reformatting it.

			if (mHolder.getSurface() == null) {
				// preview surface does not exist
				return;
			}

			// stop preview before making changes
			try {				
				
				mCamera.stopPreview();
			} catch (Exception e) {
				// ignore: tried to stop a non-existent preview
			}
			// rotate the camera to match the device orientation
			cameraRotate();
			
			// start preview with new settings
			try {
				mCamera.setPreviewDisplay(mHolder);
				mCamera.startPreview();

			} catch (Exception e) {
			}
		}

		private void cameraRotate() {
			if (VideoCapture.this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
				mCamera.setDisplayOrientation(90);
				orientation = VideoCapture.this.getResources().getConfiguration().orientation;
			} else {
				mCamera.setDisplayOrientation(0);
				orientation = VideoCapture.this.getResources().getConfiguration().orientation;
			}
		}

		/**
		 * Elapsed milliseconds become minutes and seconds. For example, 75300 ms gives s = 75 % 60
		 * = 15 and m = 1, shown as 01:15, and minutes wrap at 60. Nothing is shown until
		 * startRecording has set timerControl and a nonzero startTimer.
		 */
		public void recTimer() {
			stopTimer = SystemClock.elapsedRealtime();
			if (timerControl) {
				if (startTimer != 0) {
					int timerCounter = (int) (stopTimer - startTimer);
					int s = timerCounter / SECOND % 60;
					int m = (timerCounter / SECOND / 60) % 60;
					int millis = timerCounter % 100;

					videoRecTimmerLinearLayout.setVisibility(View.VISIBLE);
					String textDisplay = String.format("%02d:%02d", m, s);
					textViewTimer.setText(textDisplay);
				}

			}
		}
		
		/**
		 * Flips recImageButtonControl on each tick while recording. When not recording, the flag
		 * keeps its value.
		 */
		public void recImageButtonTimer() {
			if (recording && !recImageButtonControl) {
				recImageButtonControl = true;
			} else if (recording && recImageButtonControl) {
				recImageButtonControl = false;
			}
		}
	}

	/**
	 * MediaRecorder calls follow its required order: camera and sources, then output format, then
	 * encoders and parameters, then output file, size and preview, and prepare last. The camera
	 * must be unlocked before setCamera so the recorder can use it.
	 */
	private boolean prepareMediaRecorder() {
		myCamera = getCameraInstance();
		mediaRecorder = new MediaRecorder();
		myCamera.unlock();
		mediaRecorder.setCamera(myCamera);
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		// Video is 512000 bits per second at 18 fps, and audio is stereo AAC at 44100 Hz.
		mediaRecorder.setVideoEncodingBitRate(512000);
		mediaRecorder.setVideoFrameRate(18);
		mediaRecorder.setAudioChannels(2);
		mediaRecorder.setAudioSamplingRate(44100);
		mediaRecorder.setOutputFile(String.valueOf(getOutputVideoFile()));
		mediaRecorder.setMaxDuration(60000); // Set max duration 60 sec.
		// 6291456 bytes equals 6 × MB (1048576).
		mediaRecorder.setMaxFileSize(6291456); // Set max file size 6MB		
		
		// The orientation hint rotates playback 90 degrees for portrait recordings, and the frame
		// size is 640x480 either way.
		if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			//screen is vertical
			mediaRecorder.setOrientationHint(90);
			mediaRecorder.setVideoSize(640, 480);
		} else {
			//screen is horizontal
			mediaRecorder.setOrientationHint(0);
			mediaRecorder.setVideoSize(640, 480);
		}

		mediaRecorder.setPreviewDisplay(myCameraSurfaceView.getHolder()
				.getSurface());

		// If prepare fails, the recorder is released, and false makes startRecording show a toast
		// and finish.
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
	 * Names the file MOV_ plus a yyyyMMdd_HHmmss timestamp plus .mp4 in the video cache directory,
	 * and returns null if the directory can't be created. Two calls within the same second produce
	 * the same name.
	 */
	private File getOutputVideoFile() {
		File f = FileCache.getDiskCacheDir(this, "video");

		if (!f.exists()) {
			if (!f.mkdirs()) {
				return null;
			}
		}

		final String TIMESTAMP_FORMAT = "yyyyMMdd_HHmmss";
		final File mediaFile;
		SimpleDateFormat dateFormat = new SimpleDateFormat(TIMESTAMP_FORMAT);
		String timeStamp = dateFormat.format(new Date());

		nameVideo = "MOV_" + timeStamp + ".mp4";
		mediaFile = new File(f.getPath() + File.separator + nameVideo);
		// The name length is 4 + 15 + 4 = 23 characters for this pattern.
		sizeVideo = nameVideo.length();

		selectedFile = Uri.parse("file://"+(new File(f.getAbsolutePath() + File.separatorChar + nameVideo).getAbsolutePath()));

		return mediaFile;

	}

	/**
	 * Uses the same naming scheme as the video file, with IMG_ and .jpg in the pictures cache
	 * directory, and it also overwrites selectedFile.
	 */
	private File getOutputMediaFilePhoto() {
		File f = FileCache.getDiskCacheDir(this, "pictures");

		if (!f.exists()) {
			if (!f.mkdirs()) {
				return null;
			}
		}

		final String TIMESTAMP_FORMAT = "yyyyMMdd_HHmmss";
		SimpleDateFormat dateFormat = new SimpleDateFormat(TIMESTAMP_FORMAT);
		String timeStamp = dateFormat.format(new Date());

		namePicture = "IMG_" + timeStamp + ".jpg";
		sizePicture = namePicture.length();

		File file = new File(f.getAbsolutePath() + File.separatorChar
				+ namePicture);

		selectedFile = Uri.parse("file://"
				+ file.getAbsolutePath());
		return file;
	}

	/**
	 * The recorder is released first because releaseMediaRecorder relocks myCamera, which
	 * releaseCamera then frees.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Release MediaRecorder for other apps
		releaseMediaRecorder();

		// Release Camera for other apps
		releaseCamera();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// onCreate already opened a camera, so this branch only reopens one after onPause released
		// it, and points the surface view at the new instance.
		if (myCamera == null) {
			myCamera = getCameraInstance();
			if (myCamera == null) {
				Toast.makeText(VideoCapture.this, "Fail to get Camera",
						Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			myCameraSurfaceView.mCamera = myCamera;
		}
	}

	@Override
	protected void onDestroy() {
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	private void releaseMediaRecorder() {
		if (mediaRecorder != null) {
			// reset and release free the recorder, and lock takes back the camera that
			// prepareMediaRecorder unlocked.
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
			myCamera.lock();
		}
	}

	private void releaseCamera() {
		if (myCamera != null) {
			myCamera.release();
			myCamera = null;
		}
	}

	/** A safe way to get an instance of the Camera object. */
	private Camera getCameraInstance() {
		Camera c = null;
		try {
			// Open failures, such as the camera being held elsewhere, are swallowed, so callers
			// receive null.
			c = Camera.open();
		} catch (Exception e) {
		}
		return c;
	}

	private Camera.PictureCallback getPictureCallback() {

		Camera.PictureCallback picture = new Camera.PictureCallback() {

			@Override
			public void onPictureTaken(byte[] data, Camera camera) {

				// Writes the JPEG bytes to a new IMG_ file, then sets selectedFile as the result
				// and finishes. A write error only prints the stack trace and sets no result.
				File pictureFile = getOutputMediaFilePhoto();
				if (pictureFile == null) {
					return;
				} else {
					try {
						FileOutputStream fos = new FileOutputStream(pictureFile);
						fos.write(data, 0, data.length);
						fos.flush();
						fos.close();

						Intent intent = new Intent();
						intent.setData(selectedFile);
						setResult(RESULT_OK, intent);
						finish();

					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
				// Runs after both a successful write and a write failure, but not when the picture
				// file could not be created.
				mPreview.refreshCamera(myCamera);
			}
		};
		return picture;
	}

}
