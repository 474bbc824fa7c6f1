/*
 * Drives a small audio player shown in a dialog: setUri loads a MediaPlayer, setupHandlers wires
 * the dialog's buttons, labels and seek bar, and the play, pause and five-second jump actions act
 * on that player. Two loops share startTime: while playing, a 100 ms runnable copies the playback
 * position into startTime and the seek bar, and a 10 ms timer seeks the player whenever the seek
 * bar's progress differs from startTime. The seek bar's change listener mirrors progress into
 * seekBarProgressControl, so a user drag turns into a seek on the next timer tick. setUri and
 * setupHandlers must both run before any button action, since every action uses the player and the
 * views.
 */
package tr.com.elrelix.tools.drawer;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.zalviro.R;

public class AudioPlayerHandler implements View.OnClickListener {

	private Button playPlayerButton;
	private Button backPlayerButton;
	private Button pausePlayerButton;
	private Button nextPlayerButton;

	private TextView timerBegin;
	private TextView timerEnd;

	private SeekBar seekbar;
	/**
	 * Last known playback position in milliseconds; the seek timer compares the seek bar target
	 * against it.
	 */
	private double startTime = 0;
	/**
	 * Track duration in milliseconds, read on play and used both as the seek bar maximum and as
	 * the forward-jump limit.
	 */
	private double finalTime = 0;

	/**
	 * Bound to the thread that constructs this object; UpdateSongTime runs there.
	 */
	private Handler myHandler = new Handler();
	private int forwardTime = 5000; // 5000 milisecond
	private int backwardTime = 5000;// 5000 milisecond

	/**
	 * This is static and set once any instance has set the seek bar maximum; the maximum is
	 * still set on every play.
	 */
	public static int oneTimeOnly = 0;

	//----------------------------------
	private int seekBarProgressControl;
	/**
	 * Set to true when play starts; inside this class only setAudioPlayerControl changes it
	 * afterwards.
	 */
	private boolean audioPlayerControl = false;
	private String mimeType;
	//----------------------------------

	private InputStream mediaPlayerInputStream;

	private Activity baseActivity;
	private Uri uri;

	int temp;

	private Dialog playerDrawerDialog;

	private AlchemyApplication alchemy;

	public AudioPlayerHandler(AlchemyApplication alchemy, Activity baseActivity) {
		this.alchemy = alchemy;
		this.baseActivity = baseActivity;
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
			// "<<" jumps back with onClickAudioPlayerFastFwd, ">>" forward with onClickAudioPlayerRewind
			case R.id.buttonAudioPlayerRewind:
				this.onClickAudioPlayerFastFwd(view);
				break;

			case R.id.buttonAudioPlayerPause:
				this.onClickAudioPlayerPause(view);
				break;

			case R.id.buttonAudioPlayerPlay:
				this.onClickAudioPlayerPlay(view);
				break;

			case R.id.buttonAudioPlayerFastFwd:
				this.onClickAudioPlayerRewind(view);
				break;
			}
	}

	public Uri getUri() {
		return uri;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
		// Any earlier player is released before a new one is created, so switching files does not
		// leave two players holding resources.
		if (this.mediaPlayer != null) {
			this.mediaPlayer.release();
		}
		// MediaPlayer.create returns an already prepared player, or null if the URI cannot be
		// opened.
		this.mediaPlayer = MediaPlayer.create(alchemy, uri);
	}

	private MediaPlayer mediaPlayer;

	private Timer seekTimer;

	public void setupHandlers(Dialog playerDrawerDialog) {

		this.playerDrawerDialog = playerDrawerDialog;

		backPlayerButton = (Button) playerDrawerDialog.findViewById(R.id.buttonAudioPlayerRewind);

		if (backPlayerButton != null) {
			backPlayerButton.setOnClickListener(this);
		}

		pausePlayerButton = (Button) playerDrawerDialog.findViewById(R.id.buttonAudioPlayerPause);

		if (pausePlayerButton != null) {
			pausePlayerButton.setOnClickListener(this);
		}

		playPlayerButton = (Button) playerDrawerDialog.findViewById(R.id.buttonAudioPlayerPlay);

		if (playPlayerButton != null) {
			playPlayerButton.setOnClickListener(this);
		}

		nextPlayerButton = (Button) playerDrawerDialog.findViewById(R.id.buttonAudioPlayerFastFwd);

		if (nextPlayerButton != null) {
			nextPlayerButton.setOnClickListener(this);
		}

		// The time labels also get this listener, but onClick has no case for their ids, so
		// tapping them does nothing.
		timerEnd = (TextView) playerDrawerDialog.findViewById(R.id.timerPlayerEnd);

		if (timerEnd != null) {
			timerEnd.setOnClickListener(this);
		}

		timerBegin = (TextView) playerDrawerDialog.findViewById(R.id.timerPlayerBegin);

		if (timerBegin != null) {
			timerBegin.setOnClickListener(this);
		}

		seekbar = (SeekBar) playerDrawerDialog.findViewById(R.id.seekPlayerBar);

		//----------------------------------------------------
		Handler handler = new Handler();  // TimeSchedule
		// On the thread that called setupHandlers, this seeks the player to the seek bar target
		// whenever it differs from startTime, then records the target as startTime.
		TimerTask doAsynchronousTask = new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {

							// When UpdateSongTime or a jump has set the progress to startTime, the
							// two values match and no seek happens; only a change from elsewhere,
							// such as a drag, differs. Dragging to 30000 while startTime is 12000
							// seeks to 30000 and sets startTime to 30000.
							if(seekBarProgressControl!=(int)startTime)
							{
								mediaPlayer.seekTo(seekBarProgressControl);
								startTime = seekBarProgressControl;
							}
					}
				});
			}
		};
		// Cancelling any earlier timer keeps repeated setupHandlers calls from stacking several
		// seek loops.
		if (seekTimer != null) {
			seekTimer.cancel();
		}
		seekTimer = new Timer();
		// The first run comes after 10 ms and then every 10 ms on the Timer's background thread;
		// the seek itself runs on the handler's thread through the posted runnable.
		seekTimer.schedule(doAsynchronousTask, 10,10);
		//---------------------------------------------------
		seekbar.setClickable(true);

		//-- Increment
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                    	@Override
                    	public void onProgressChanged(
                    			SeekBar seekBar,
								int progress,
								boolean fromUser
                    	) {
                    		// Called for user drags and for setProgress from code alike, since
                    		// fromUser is not checked.
                    		seekBarProgressControl = progress;
                    	}

                    	public void onStartTrackingTouch(SeekBar seekBar) {}

                    	public void onStopTrackingTouch(SeekBar seekBar) {}

        });
	}

	private Runnable UpdateSongTime = new Runnable() {
		public void run() {

			// Once playback pauses or ends, the runnable stops rescheduling itself; play posts it
			// again.
			if ( mediaPlayer.isPlaying() ) {
					startTime = mediaPlayer.getCurrentPosition();
					// Shows minutes and leftover seconds: at 125000 ms, toMinutes gives 2 and 125
					// - 120 leaves 5, shown as "2 min, 5 sec".
					timerBegin.setText(String.format("%d min, %d sec",
							TimeUnit.MILLISECONDS.toMinutes((long) startTime),
							TimeUnit.MILLISECONDS.toSeconds((long) startTime) -
							TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime))
							)
							);

				//-- Akit ile senkron olsun
				seekbar.setProgress((int)startTime);
				myHandler.postDelayed(this, 100);
			}
		}
	};

	/**
	 * temp is the position the jump starts from; onClickAudioPlayerFastFwd sets it too.
	 */
	public void onClickAudioPlayerRewind(View view) { // -- Forward 5 sec

		temp = (int) startTime;
		// The jump is allowed only if it ends at or before the end: at 58000 of 60000 ms the
		// target 63000 exceeds the duration, so the jump is refused.
		if ((temp + forwardTime) <= finalTime) {
			startTime = startTime + forwardTime;
			mediaPlayer.seekTo((int) startTime);
			// the seek bar follows, or the seek timer takes the player back to its old progress
			seekbar.setProgress((int) startTime);
			Toast.makeText(alchemy.getApplicationContext(), "You have Jumped forward 5 seconds",
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(alchemy.getApplicationContext(),
					"Cannot jump forward 5 seconds", Toast.LENGTH_SHORT).show();
		}

	}

	public void onClickAudioPlayerPause(View view) { // -- Pause

		Toast.makeText(alchemy.getApplicationContext(), "Pause", Toast.LENGTH_SHORT).show();
		// Pausing stops UpdateSongTime from rescheduling, so startTime keeps the last position it
		// read.
		mediaPlayer.pause();
		pausePlayerButton.setEnabled(false);
		playPlayerButton.setEnabled(true);
	}

	public void onClickAudioPlayerPlay(View view) { // -- Play

		mediaPlayer.start();
		audioPlayerControl = true;

		// -- Finding surrent position of audio
		startTime = mediaPlayer.getCurrentPosition();
		// -- Finding Duration of audio
		finalTime = mediaPlayer.getDuration();

		// The seek bar range is the duration in milliseconds, so progress and player position
		// share one unit.
		seekbar.setMax((int) finalTime);
		if (oneTimeOnly == 0) {
			oneTimeOnly = 1;
		}

		//-- Set End Time
		timerEnd.setText(
				String.format("%d min, %d sec",
						TimeUnit.MILLISECONDS.toMinutes((long) finalTime),
						TimeUnit.MILLISECONDS.toSeconds((long) finalTime) -
						TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) finalTime)))
				);

		//-- Set Begin Time
		timerBegin.setText(
				String.format("%d min, %d sec",
						TimeUnit.MILLISECONDS.toMinutes((long) startTime),
						TimeUnit.MILLISECONDS.toSeconds((long) startTime) -
						TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime)))
				);

		//-- Set Progress
		seekbar.setProgress((int)startTime);

		// Starts the 100 ms refresh loop that keeps startTime, the begin label and the seek bar in
		// step with playback.
		myHandler.postDelayed(UpdateSongTime, 100);

		// After either play or pause, exactly one of the two buttons is enabled.
		pausePlayerButton.setEnabled(true);
		playPlayerButton.setEnabled(false);
	}

	public void onClickAudioPlayerFastFwd(View view) { // -- Backward 5 sec

		temp = (int) startTime;
		// The jump back must land strictly above zero, so at 5000 ms or less it is refused rather
		// than clamped to the start.
		if ((temp - backwardTime) > 0) {
			startTime = startTime - backwardTime;
			mediaPlayer.seekTo((int) startTime);
			seekbar.setProgress((int) startTime);
			Toast.makeText(baseActivity, "You have Jumped backward 5 seconds", Toast.LENGTH_SHORT).show();

		} else {
			Toast.makeText(baseActivity, "Cannot jump backward 5 seconds", Toast.LENGTH_SHORT).show();
		}
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public boolean getAudioPlayerControl() {
		return audioPlayerControl;
	}

	public void setAudioPlayerControl(boolean audioPlayerControl) {
		this.audioPlayerControl = audioPlayerControl;
	}
}
