/*
 * Plays a video or audio file from the URI in the launch extras. It shows overlays (seek bar,
 * times, play/pause, title, message) that hide themselves after a few seconds. Playback position
 * is polled by a Runnable posted on the seek bar, which reposts itself only while playing. All
 * show and hide helpers share one CountDownTimer field, and isVideo picks which overlay set they
 * touch. Sharing copies the file to a temp file and hands it out through a FileProvider URI.
 */
package tr.com.elrelix.etkinlik;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.tools.helper.StreamUtils;
import tr.com.zalviro.R;

/**
 * Uri'den gelen video URI'ını alan ve onu yürütmeye çalışan genel VideoPlayer aktivitesi. Gerekli video bilgileri şunlardır:<br>
 *********** <b><u>extras</u></b> <i>(type: String)</i><br><br>
 * <b>key</b> -> KEY_VIDEO_URI = "uri";<br><b>value</b> ->
 * Video URI'si<br><br>
 * <b>key</b> -> KEY_VIDEO_MESSAGE = "message";<br><b>value</b> ->
 * Video ile gönderilen bir mesaj (isteğe bağlı)<br><br>
 * <b>key</b> -> KEY_VIDEO_TITLE = "title";<br><b>value</b> ->
 * Başlık (isteğe bağlı) <br><br>
 * <b>key</b> -> KEY_FILE_TYPE = "type";<br><b>value</b> ->
 * Dosya türü (video/audio ayrımı ve paylaşılan (shared) dosyanın mime type'ı için) (isteğe bağlı) <br><br>
 * <b>key</b> -> KEY_VIDEO_FILE_EXTENSION = "extension";<br><b>value</b> ->
 * Dosya Uzantısı (paylaşılan dosya ismi için) (isteğe bağlı)<br>
 * 
 * @see #KEY_VIDEO_URI
 * @see #KEY_VIDEO_MESSAGE
 * @see #KEY_VIDEO_TITLE
 * @see #KEY_FILE_TYPE
 *
 */
public class VideoPlayerActivity extends AlchemyBaseActivity {
	/** Video URI'ını elde etmek için bakılacak anahtar */
	public static final String KEY_VIDEO_URI = "uri";
	/** Video mesajını almak için bakılacak anahtar */
	public static final String KEY_VIDEO_MESSAGE = "message";
	/** Başlığı almak için bakılacak anahtar */
	public static final String KEY_VIDEO_TITLE = "title";
	/**
	 * Its value decides video versus audio mode: only a value starting with "video/" counts as
	 * video, so a null or missing type falls back to audio mode. The same value is normalized and
	 * used as the MIME type when sharing.
	 */
	public static final String KEY_FILE_TYPE = "type";
	/**
	 * Used as the suffix of the temp copy made for sharing; File.createTempFile uses ".tmp" when
	 * this is null.
	 */
	public static final String KEY_VIDEO_FILE_EXTENSION = "extension";

	// VIEWS
	private VideoView videoView;
	private ImageButton buttonPlayVideo;
	private ImageButton buttonPauseVideo;
	private TextView textViewCurrentTime;
	private TextView textViewMaxTime;
	private TextView textViewVideoMessage;
	private TextView textViewDisplayName;
	private ToggleButton toggleButtonAudio;
	private LinearLayout linearLayoutTitle;
	private ImageButton imageAudio;

	// CONTENT RELATED VARIABLES
	private String fileExtension;
	private String mimeType;
	private String message;
	private String title;
	/**
	 * Overwritten in onCreate from the MIME type before any view logic reads it.
	 */
	private boolean isVideo = true;
	private Uri videoUri;

	// UI RELATED VARIABLES
	private CountDownTimer timer;
	private SeekBar seekBar;
	/**
	 * Poll period in milliseconds for moving the seek bar while playback runs.
	 */
	private final static int SAMPLE_RATE_MILLIS = 250; // TODO Sürekli
														// çağrılanlar modüllere
														// daha sonra parametrik
														// yollanmalı

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_player_screen);
		linearLayoutTitle = (LinearLayout) findViewById(R.id.linearLayoutTitle);
		videoView = (VideoView) findViewById(R.id.videoView);
		buttonPlayVideo = (ImageButton) findViewById(R.id.buttonPlay);
		buttonPauseVideo = (ImageButton) findViewById(R.id.buttonPause);
		imageAudio = (ImageButton) findViewById(R.id.imageAudio);
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		textViewCurrentTime = (TextView) findViewById(R.id.textViewCurrentTime);
		textViewMaxTime = (TextView) findViewById(R.id.textViewMaxTime);
		textViewVideoMessage = (TextView) findViewById(R.id.textViewVideoMessage);
		textViewDisplayName = (TextView) findViewById(R.id.textViewDisplayName);// TODO
																				// Mesajı
																				// yoksa
																				// displayName
																				// görünsün
																				// displayName
																				// varsa
																				// mesaj
																				// yoksa
																				// [yardım
																				// metni]

		videoUri = Uri.parse(getIntent().getExtras().getString(KEY_VIDEO_URI));
		message = getIntent().getExtras().getString(KEY_VIDEO_MESSAGE);
		title = getIntent().getExtras().getString(KEY_VIDEO_TITLE);
		fileExtension = getIntent().getExtras().getString(KEY_VIDEO_FILE_EXTENSION);
		mimeType = getIntent().getExtras().getString(KEY_FILE_TYPE);
		// For example "video/mp4" gives true, while "audio/mpeg" or null gives false and shows the
		// audio image instead.
		isVideo = mimeType != null && mimeType.startsWith("video/");
		if (!isVideo) {
			imageAudio.setVisibility(View.VISIBLE);
		}
		// With no title the whole title bar is hidden, and the show helpers keep it hidden too,
		// since they check the same condition.
		if (title == null || title.isEmpty()) {
			linearLayoutTitle.setVisibility(View.GONE);
		} else {
			textViewDisplayName.setText(title);
		}

		buttonPlayVideo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playMedia();
			}
		});

		buttonPauseVideo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pauseMedia();
			}
		});

		// start is requested before preparation finishes; onPrepared later sizes the seek bar.
		videoView.setVideoURI(videoUri);
		videoView.start();

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// The seek bar max is the duration in milliseconds, so progress,
				// getCurrentPosition and seekTo all use the same unit.
				seekBar.setMax(videoView.getDuration());
				// Starts the polling loop in onEverySecond once duration and position are valid.
				seekBar.postDelayed(onEverySecond, SAMPLE_RATE_MILLIS);
			}
		});

		toggleButtonAudio = (ToggleButton) findViewById(R.id.toggleButtonPlayPause);
		toggleButtonAudio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked means the toggle shows the paused state, so unchecking resumes playback.
				if (!isChecked) {
					playMedia();
				} else {
					pauseMedia();
				}
			}
		});

		// Overlays start hidden; a touch or the play/pause actions bring them back.
		if (isVideo) {
			hideVideoOverlays();
		} else {
			hideAudioOverlays();
		}

		// event handlers
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Showing the overlays again also starts a fresh auto-hide timer, replacing the
				// one cancelled when the drag began.
				if (isVideo) {
					showVideoOverlays();
				} else {
					showAudioOverlays();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Stops the auto-hide countdown so the seek bar cannot vanish while the user is
				// dragging it.
				if (timer != null) {
					timer.cancel();
				}
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The poll loop's setProgress also triggers this callback with fromUser false, so
				// only real drags seek and the loop does not feed back into itself.
				if (fromUser) {
					videoView.seekTo(progress);
				}
			}
		});
	}

	public void onClickVideoShare(View v) {
		try {
			// The authority is the package name plus ".fileprovider", which must match a provider
			// declared for this app. The shared URI points at the fresh copy, not at videoUri.
			Uri uritemp = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", createCopy(videoUri));
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_STREAM, uritemp);
			sendIntent.setType(Intent.normalizeMimeType(mimeType));
			startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_video)));
		} catch (IOException e) {
			// An IOException while copying the file ends here and shows a file-not-found toast
			// instead of the chooser.
			Toast toast = alchemy.getToastBody(VideoPlayerActivity.this, Toast.LENGTH_SHORT);
			toast.setText(R.string.general_file_not_found);
			toast.show();
		}
	}

	private File createCopy(Uri videoUri) throws IOException {
		// Opens the URI's path as a local file, so the URI path must name a readable file on the
		// device.
		InputStream is = new FileInputStream(new File(videoUri.getPath()));
		File copyOfTmpFile = File.createTempFile("share", fileExtension);
		FileOutputStream fos = new FileOutputStream(copyOfTmpFile);
		StreamUtils streamUtils = new StreamUtils();
		streamUtils.writeToOutputStream(is, fos);
		// Flushing and closing before returning makes sure the copy is complete on disk before it
		// is shared.
		fos.flush();
		fos.close();
		is.close();
		return copyOfTmpFile;
	}

	/**
	 * Called both from the pause button and from the audio toggle. Showing the overlays restarts
	 * the 3-second auto-hide timer, so the paused controls also disappear after that time.
	 */
	public void pauseMedia() {
		videoView.pause();
		if (timer != null) {
			timer.cancel();
		}
		if (isVideo) {
			showVideoOverlays();
		} else {
			showAudioOverlays();
		}
		if (isVideo) {
			// Forces the play button visible regardless of the isPlaying check done inside
			// showVideoOverlays.
			buttonPauseVideo.setVisibility(View.GONE);
			buttonPlayVideo.setVisibility(View.VISIBLE);
			if (message != null && !message.isEmpty()) {
				textViewVideoMessage.setText(message);
				textViewVideoMessage.setVisibility(View.VISIBLE);
			}
		} else {
			if (message != null && !message.isEmpty()) {
				textViewVideoMessage.setText(message);
				textViewVideoMessage.setVisibility(View.VISIBLE);
			}
		}
	}

	public void playMedia() {
		videoView.start();
		// The poll loop stops itself when playback is not running, so resuming must post it again,
		// here after one second.
		seekBar.postDelayed(onEverySecond, 1000);
		if (isVideo) {
			showVideoOverlays();
		} else {
			showAudioOverlays();
		}
	}

	/**
	 * Despite its name, it reposts itself every SAMPLE_RATE_MILLIS (250 ms) and only while the
	 * view is playing. Once paused or finished, the loop ends until playMedia or onPrepared posts
	 * it again.
	 */
	private Runnable onEverySecond = new Runnable() {

		@Override
		public void run() {
			if (seekBar != null) {
				seekBar.setProgress(videoView.getCurrentPosition());
			}
			if (videoView.isPlaying()) {
				seekBar.postDelayed(onEverySecond, SAMPLE_RATE_MILLIS);
				// Time labels are only refreshed while the overlays are shown.
				if (seekBar.getVisibility() == View.VISIBLE) {
					setTimes();
				}
			}
		}
	};

	// Helper functions

	private void setTimes() {
		// Converts milliseconds to "mm:ss". For example, 125000 ms gives 2 minutes and 5 seconds,
		// shown as "02:05". Minutes are not wrapped into hours, so 3700000 ms shows as "61:40".
		int currentMilis = videoView.getCurrentPosition();
		int fullMilis = videoView.getDuration();
		String currentS = String.format(Locale.ENGLISH, "%02d", currentMilis / (1000 * 60)) + ":" + String.format(Locale.ENGLISH, "%02d", (currentMilis / 1000) % 60);
		String maxS = String.format(Locale.ENGLISH, "%02d", fullMilis / (1000 * 60)) + ":" + String.format(Locale.ENGLISH, "%02d", (fullMilis / 1000) % 60);
		textViewCurrentTime.setText(currentS);
		textViewMaxTime.setText(maxS);
	}

	// ekrana dokunduğunda

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any first or extra finger down toggles the overlays, using seek bar visibility as the
		// current state. The event is consumed; other touch actions are left unhandled.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
			if (seekBar.getVisibility() == View.VISIBLE) {
				if (isVideo) {
					hideVideoOverlays();
				} else {
					hideAudioOverlays();
				}
			} else {
				if (isVideo) {
					showVideoOverlays();
				} else {
					showAudioOverlays();
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * The play or pause button shown reflects the current playing state. After 3000 ms the timer's
	 * onFinish hides everything again.
	 */
	private void showVideoOverlays() {
		if (message != null && !message.isEmpty()) {
			textViewVideoMessage.setText(message);
			textViewVideoMessage.setVisibility(View.VISIBLE);
		}
		if (videoView.isPlaying()) {
			buttonPauseVideo.setVisibility(View.VISIBLE);
			buttonPlayVideo.setVisibility(View.GONE);
		} else {
			buttonPauseVideo.setVisibility(View.GONE);
			buttonPlayVideo.setVisibility(View.VISIBLE);
		}
		if (title != null && !title.isEmpty()) {
			linearLayoutTitle.setVisibility(View.VISIBLE);
		}
		seekBar.setVisibility(View.VISIBLE);
		textViewCurrentTime.setVisibility(View.VISIBLE);
		textViewMaxTime.setVisibility(View.VISIBLE);

		if (timer != null) {
			timer.cancel();
		}
		timer = new CountDownTimer(3000, 3000) {

			@Override
			public void onFinish() {
				hideVideoOverlays();
			}

			@Override
			public void onTick(long millisUntilFinished) {

			}
		}.start();

	}

	/**
	 * Cancelling first stops a pending countdown from firing hideVideoOverlays again later.
	 */
	private void hideVideoOverlays() {
		if (timer != null) {
			timer.cancel();
		}
		textViewVideoMessage.setVisibility(View.GONE);
		seekBar.setVisibility(View.GONE);
		buttonPauseVideo.setVisibility(View.GONE);
		buttonPlayVideo.setVisibility(View.GONE);
		textViewCurrentTime.setVisibility(View.GONE);
		textViewMaxTime.setVisibility(View.GONE);
		linearLayoutTitle.setVisibility(View.GONE);
	}

	/**
	 * Unlike the video variant, the views are made visible inside onTick, which runs when the
	 * timer starts and about every second for 3 seconds, refreshing the times. The current-time
	 * label is updated but not made visible here.
	 */
	private void showAudioOverlays() {
		if (timer != null) {
			timer.cancel();
		}
		timer = new CountDownTimer(3000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				if (message != null && !message.isEmpty()) {
					textViewVideoMessage.setText(message);
					textViewVideoMessage.setVisibility(View.VISIBLE);
				}
				if (title != null && !title.isEmpty()) {
					linearLayoutTitle.setVisibility(View.VISIBLE);
				}
				toggleButtonAudio.setVisibility(View.VISIBLE);
				seekBar.setVisibility(View.VISIBLE);
				setTimes();
				textViewMaxTime.setVisibility(View.VISIBLE);
			}

			@Override
			public void onFinish() {
				hideAudioOverlays();
			}
		}.start();
	}

	/**
	 * imageAudio is not hidden here, so in audio mode it stays on screen.
	 */
	private void hideAudioOverlays() {
		if (timer != null) {
			timer.cancel();
		}
		toggleButtonAudio.setVisibility(View.GONE);
		textViewVideoMessage.setVisibility(View.GONE);
		seekBar.setVisibility(View.GONE);
		textViewMaxTime.setVisibility(View.GONE);
		linearLayoutTitle.setVisibility(View.GONE);
	}

	/**
	 * Takes a View so it can serve as a click handler; it simply delegates to the normal back
	 * behaviour.
	 */
	public void onClickBack(View v) {
		onBackPressed();
	}

}
