/*
 * Shows the assets of one list one at a time, lets the user attach a message text to each, and
 * returns a result code that tells the caller how the screen was left. The list comes from
 * alchemy, either the shared-files list or the regular file list, depending on the sharing-mode
 * extra. listFiles, itemPosition and currentAsset are the shared state: the swipe listener moves
 * itemPosition, saves the typed text into the outgoing asset, then calls updateDisplay for the new
 * one. Text is typed directly or inserted through the emoji popup set up in readyUpEmojiKeyboard.
 * Leaving by back gives RESULT_CANCELED, confirm gives RESULT_OK, and edit-complete gives
 * RESULT_OK_SEND.
 */
package tr.com.elrelix.etkinlik.disk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

import java.io.IOException;
import java.util.List;

import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.etkinlik.VideoPlayerActivity;
import tr.com.elrelix.etkinlik.disk.UploaderActivity.Asset;
import tr.com.zalviro.R;

/**
 * This screen previews the selected assets and lets the user edit their message text
 *
 */

public class ShowPreviewAndEditMessageTextActivity extends AlchemyBaseActivity {

	public static String KEY_ASSET_POSITION = "position", KEY_IS_SHARING_MODE = "is_sharing";
	/**
	 * This custom result code is computed at class load from the hash of the class's simple name
	 * plus a fixed suffix, so it stays the same as long as the class name does. Callers compare
	 * the returned code against this constant.
	 */
	final public static int RESULT_OK_SEND = Math.abs((ShowPreviewAndEditMessageTextActivity.class.getSimpleName() + ".RESULT_OK_SEND").hashCode());

	
	private EditText editTextPreviewComment;
	private ImageView imageViewPreview, imageViewVideoPlay, buttonEmoji;	
	private LinearLayout linearLayoutDuration;
	private TextView textViewDuration;
	private Asset currentAsset;
	private List<Asset> listFiles;
	private int itemPosition;
	/**
	 * These hold the raw screen X of the last touch down and touch up, and the swipe listener
	 * measures its distance from them.
	 */
	private float  firstLocation=0, lastLocation = 0;
	private EmojiconsPopup emojiPopup;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.show_preview_and_edit_message_text_screen);

		editTextPreviewComment = (EditText) findViewById(R.id.editTextPreviewComment);
		imageViewPreview = (ImageView) findViewById(R.id.imageViewPreview);
		buttonEmoji = (ImageView) findViewById(R.id.emoji_button);
		imageViewVideoPlay = (ImageView) findViewById(R.id.imageViewVideoPlay);
		linearLayoutDuration = (LinearLayout) findViewById(R.id.linearLayoutDuration);
		textViewDuration = (TextView) findViewById(R.id.textViewDuration);

		// Without extras nothing is loaded, currentAsset stays null and no preview is drawn.
		if ((getIntent() != null) & (getIntent().getExtras() != null))
		{
			if (getIntent().getBooleanExtra(KEY_IS_SHARING_MODE, false))
				listFiles = alchemy.getAssetListSharedFiles();
			else
				listFiles = alchemy.getListFiles();

			// A missing position extra defaults to 0, and a position outside listFiles makes get
			// throw.
			itemPosition = getIntent().getIntExtra(KEY_ASSET_POSITION, 0);
			currentAsset = listFiles.get(itemPosition);

			// A null direction draws the preview at once, with no slide animation.
			updateDisplay(null);
		}

		imageViewPreview.setOnTouchListener(new dragTouchListener());
		
		editTextPreviewComment.requestFocusFromTouch();
		
		// The close is posted 100 ms later so that it runs after the focus request, leaving the
		// field focused but the soft keyboard hidden.
		editTextPreviewComment.postDelayed(new Runnable() {			
			@Override
			public void run() {
				closeKeyboard();
			}
		}, 100);

		readyUpEmojiKeyboard(editTextPreviewComment);
	}
	
	@Override
	protected void onDestroy() {
		// The emoji popup is a separate window anchored to the root view, so it is dismissed
		// before the activity goes away.
		if (emojiPopup != null && emojiPopup.isShowing())
			emojiPopup.dismiss();
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		onBack(null);
	}

	public void onBack(View v)
	{
		setResult(RESULT_CANCELED);
		
		closeKeyboard();
		finish();
	}

	public void onClickEditComplete(View v)
	{
		// This differs from onClickConfirm only in the result code; both store the edited text
		// into currentAsset first.
		setResult(RESULT_OK_SEND);
		
		saveAndCloseKeyboard();
		finish();
	}

	public void onClickConfirm(View v)
	{
		setResult(RESULT_OK);

		saveAndCloseKeyboard();
		finish();
	}

	public void onClickPreview(View v)
	{
		closeKeyboard();
	}

	public void onClickMediaPlay(View v)
	{
		// Each asset is a keyed map whose values are read back as strings. "uri", "messageText"
		// and "fileMimeType" are passed to the player under the extras "uri", "message" and
		// "type".
		String uriString = (String) currentAsset.get("uri");
		String messageText = (String) currentAsset.get("messageText");
		String mimeType = (String) currentAsset.get("fileMimeType");

		Intent intentMediaPlay = new Intent(ShowPreviewAndEditMessageTextActivity.this, VideoPlayerActivity.class);

		intentMediaPlay.putExtra("uri", Uri.parse(uriString).toString());
		intentMediaPlay.putExtra("message", messageText);
		intentMediaPlay.putExtra("type", mimeType);

		startActivity(intentMediaPlay);
	}

	private void saveAndCloseKeyboard()
	{
		String messageText = editTextPreviewComment.getText().toString();

		// Blank or whitespace-only text removes the key instead of storing it, while non-blank
		// text is stored untrimmed, so "  hi " keeps its spaces.
		if (!messageText.trim().isEmpty())
			currentAsset.put("messageText", messageText);
		else
			currentAsset.remove("messageText");

		closeKeyboard();
	}

	/**
	 * Loads currentAsset into the view, where shiftDirection null means no animation, true means
	 * slide towards the next asset and false towards the previous one. The comment field is
	 * cleared first so that the previous asset's text never remains.
	 */
	private void updateDisplay(Boolean shiftDirection)
	{
		String mimeType = (String) currentAsset.get("fileMimeType");
		String fileUrl = alchemy.getFileHostRoot() + (String) currentAsset.get("name");
		String messageText = (String) currentAsset.get("messageText");
		String thumbnailFileUrl;

		editTextPreviewComment.setText("");
		Bitmap bitmap = null;

		if (mimeType.startsWith("image"))
		{
			// The preview URI replaces the last path segment with "/" plus fileUrl's hash plus
			// ".preview", then swaps the folder name. For example, ".../images/a.jpg" with a hash
			// of -42 becomes ".../images/-42.preview", then ".../preview-and-thumbs/-42.preview".
			// String.replace changes every occurrence of the segment and of the folder name.
			thumbnailFileUrl = currentAsset.get("uri").toString().replace(
					currentAsset.get("uri").toString().substring(currentAsset.get("uri").toString().lastIndexOf("/")),
					"/" + String.valueOf(fileUrl.hashCode()) + ".preview");

			Uri fileUri;
			if (mimeType.endsWith("gif"))
				fileUri = Uri.parse(thumbnailFileUrl.replace("gifs", "preview-and-thumbs"));
			else
				fileUri = Uri.parse(thumbnailFileUrl.replace("images", "preview-and-thumbs"));

			try
			{
				// If loading fails, bitmap stays null, the scale type falls to FIT_CENTER and the
				// view is given no image.
				bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), fileUri);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else if (mimeType.startsWith("video"))
		{
			thumbnailFileUrl = currentAsset.get("uri").toString().replace(
					currentAsset.get("uri").toString().substring(currentAsset.get("uri").toString().lastIndexOf("/")),
					"/" + String.valueOf(fileUrl.hashCode()) + ".preview").replace("videos", "preview-and-thumbs");

			textViewDuration.setText((String) currentAsset.get("duration"));

			Uri fileUri = Uri.parse(thumbnailFileUrl);

			try
			{
				bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), fileUri);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else if (mimeType.startsWith("audio"))
		{
			textViewDuration.setText((String) currentAsset.get("duration"));
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.attach_audio);
		}
		else
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.attach_file);

		// A bitmap taller than it is wide is cropped to fill the view; a wide, square or null one
		// is fitted whole.
		if (bitmap != null && bitmap.getHeight() > bitmap.getWidth())
			imageViewPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
		else
			imageViewPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);

		// When animated, the play hint and duration switch only after the slide-out ends, so they
		// change together with the image.
		if (shiftDirection == null)
		{
			imageViewPreview.setImageBitmap(bitmap);
			updateDurationView();
		}
		else
			animateChangeImageView(this, imageViewPreview, bitmap, shiftDirection.booleanValue());

		if ((messageText != null) && !messageText.isEmpty())
			editTextPreviewComment.setText(messageText);
	}

	/**
	 * The new bitmap is set only when the outgoing slide ends, and then the incoming slide starts.
	 * A true direction slides out to the left and in from the right; false mirrors it.
	 */
	private void animateChangeImageView(Context context, final ImageView view, final Bitmap bitmap, boolean shiftDirection)
	{
		if (shiftDirection)
		{
			Animation animationOutLeft =
					AnimationUtils.loadAnimation(context, R.anim.slide_out_left);

			final Animation animationInRight =
					AnimationUtils.loadAnimation(context, R.anim.slide_in_right);

			animationOutLeft.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					view.setImageBitmap(bitmap);
					view.startAnimation(animationInRight);

					updateDurationView();
				}
			});

			view.startAnimation(animationOutLeft);			
		}
		else
		{
			Animation animationOutRight =
					AnimationUtils.loadAnimation(context, R.anim.slide_out_right);

			final Animation animationInLeft =
					AnimationUtils.loadAnimation(context, R.anim.slide_in_left);

			animationOutRight.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					view.setImageBitmap(bitmap);
					view.startAnimation(animationInLeft);

					updateDurationView();
				}
			});

			view.startAnimation(animationOutRight);
		}
	}

	private void updateDurationView()
	{
		String mimeType = (String) currentAsset.get("fileMimeType");

		// The play hint and duration row appear only for video and audio, matching the branches of
		// updateDisplay that set the duration text.
		if (mimeType.startsWith("video") || mimeType.startsWith("audio"))
		{
			// Show play hint image
			imageViewVideoPlay.setVisibility(View.VISIBLE);
			linearLayoutDuration.setVisibility(View.VISIBLE);
		}
		else
		{
			imageViewVideoPlay.setVisibility(View.GONE);
			linearLayoutDuration.setVisibility(View.GONE);
		}
	}

	private void readyUpEmojiKeyboard(EditText emojiconEditText){
		// buttonEmoji is looked up again here, and every listener below shares the one popup held
		// in emojiPopup.
		View rootView = findViewById(R.id.rootViewPreview);
		buttonEmoji = (ImageView)findViewById(R.id.emoji_button);

		final EmojiconsPopup popup = new EmojiconsPopup(rootView, this);
		emojiPopup = popup;

		popup.setSizeForSoftKeyboard();

		//If the emoji popup is dismissed, change emojiButton to smiley icon
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				changeEmojiKeyboardIcon(buttonEmoji, R.drawable.smiley);
			}
		});

		popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener(){

			@Override
			public void onKeyboardOpen(int keyBoardHeight) {

			}

			@Override
			public void onKeyboardClose() {
				// Closing the soft keyboard also dismisses the popup, which fires the dismiss
				// listener and restores the smiley icon.
				if(popup.isShowing())
					popup.dismiss();
			}
		});

		popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener(){

			@Override
			public void onEmojiconClicked(Emojicon emojicon) {
				if(emojiconEditText == null || emojicon == null){
					return;
				}

				// A negative start means the field has no cursor, so the emoji is appended.
				// Otherwise it replaces the selection, and min/max handle a selection made
				// backwards, such as start 7 and end 3.
				int start = emojiconEditText.getSelectionStart();
				int end = emojiconEditText.getSelectionEnd();
				if (start < 0){
					emojiconEditText.append(emojicon.getEmoji());
				} else {
					emojiconEditText.getText().replace(Math.min(start, end),
							Math.max(start, end), emojicon.getEmoji(), 0,
							emojicon.getEmoji().length());
				}

			}
		});

		popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener(){
			@Override
			public void onEmojiconBackspaceClicked(View v) {
				// Action 0 is ACTION_DOWN with KEYCODE_DEL, so the field handles it like a
				// hardware backspace and deletes before the cursor.
				KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
				emojiconEditText.dispatchKeyEvent(event);
			}

		});

		// To toggle between text keyboard and emoji keyboard keyboard(Popup)
		buttonEmoji.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				//If popup is not showing => emoji keyboard is not visible, we need to show it
				if(!popup.isShowing()){

					//If keyboard is visible, simply show the emoji popup
					if(popup.isKeyBoardOpen()){
						// With the keyboard already open, the popup is shown over it at once.
						popup.showAtBottom();
						changeEmojiKeyboardIcon(buttonEmoji, R.drawable.ic_action_keyboard);

					}

					//else, open the text keyboard first and immediately after that show the emoji popup
					else{
						emojiconEditText.setFocusableInTouchMode(true);
						emojiconEditText.requestFocus();
						// The popup is marked to show later, and then the soft keyboard is
						// requested for the focused field.
						popup.showAtBottomPending();
						final InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.showSoftInput(emojiconEditText, InputMethodManager.SHOW_IMPLICIT);
						changeEmojiKeyboardIcon(buttonEmoji, R.drawable.ic_action_keyboard);                   
					}
				}

				//If popup is showing, simply dismiss it to show the undelying text keyboard
				else{
					popup.dismiss();
				}
			}
		});
	}

	private void changeEmojiKeyboardIcon(ImageView iconToBeChanged, int drawableResourceId){
		iconToBeChanged.setImageResource(drawableResourceId);
	}
	
	private void closeKeyboard()
	{
		alchemy.closeKeyboard(editTextPreviewComment);
	}
	
	/**
	 * Turns a horizontal drag on the preview into navigation. Returning true on ACTION_DOWN keeps
	 * the touch going to this view, so the matching ACTION_UP arrives here. A move of more than
	 * 100 px decides the step. For example, a down at 300 and an up at 150 gives a distance of
	 * 150, which moves to the next asset. A move to the right goes to the previous asset.
	 */
	private final class dragTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View view, MotionEvent motionevent) {
							
			
			if (motionevent.getAction() == MotionEvent.ACTION_DOWN)
			{
				closeKeyboard();
				firstLocation = motionevent.getRawX();
				return true;
			}
			else if (motionevent.getAction() == MotionEvent.ACTION_UP)
			{
				lastLocation = motionevent.getRawX(); 
				// going reverse
				if(firstLocation < lastLocation ){
					float dis = lastLocation - firstLocation;
					if(dis > 100 ){
						// At the first or last asset the swipe is ignored and returns false;
						// nothing is saved and the position is unchanged.
						if(itemPosition == 0)
							return false;
						itemPosition -= 1; 
						// The typed text is saved into the outgoing asset before currentAsset is
						// replaced, otherwise the edit would be lost.
						saveAndCloseKeyboard();
						currentAsset = listFiles.get(itemPosition);
						updateDisplay(false);
					}					
				}
				else {
					// A tap with equal down and up positions lands here with distance 0, so
					// nothing changes.
					float dis = firstLocation - lastLocation;
					if(dis > 100 ){
						if(listFiles.size() == itemPosition + 1)
							return false;
						itemPosition += 1;
						saveAndCloseKeyboard();
						currentAsset = listFiles.get(itemPosition);
						updateDisplay(true);
					}					

				}
				return true;
			}
			else{
				return false;				
			}
		}
	}

}
