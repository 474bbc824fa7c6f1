/*
 * Shows the attachment menu layout in a dialog with no title and a transparent, undimmed
 * background that spans the screen width. setSizeForSoftKeyboard registers a layout listener on
 * rootView. That listener estimates the keyboard height from the visible display frame, resizes
 * the dialog to it, keeps isOpened current and reports opening and closing. showAtBottomPending
 * shows the dialog at once when isOpened is true, and otherwise sets pendingOpen for the listener
 * to complete. Without setSizeForSoftKeyboard, isOpened stays false and a pending show never
 * happens.
 */
package tr.com.elrelix.tools.menu;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import github.ankushsachdeva.emojicon.EmojiconGridView;

import tr.com.zalviro.R;

public class AttachmentMenuDialog extends Dialog {

	Context mContext = null;
	View rootView;	
	/**
	 * Height in pixels from the last layout pass whose measured difference exceeded 100; stays 0
	 * until then.
	 */
	private int keyboardHeight=0;
	/**
	 * Set when a bottom show is requested while the keyboard is closed; the layout listener shows
	 * the dialog and clears it.
	 */
	private Boolean pendingOpen=false;
	/**
	 * Written only by the layout listener, so it reads false until that listener has run at least
	 * once.
	 */
	private Boolean isOpened=false;	
	OnSoftKeyboardOpenCloseListener onSoftKeyboardOpenCloseListener;
	EmojiconGridView.OnEmojiconClickedListener onEmojiconClickedListener;
	OnEmojiconBackspaceClickedListener onEmojiconBackspaceClickedListener;

	public interface OnSoftKeyboardOpenCloseListener{
		void onKeyboardOpen(int keyBoardHeight);
		void onKeyboardClose();
	}	
	
	public interface OnEmojiconBackspaceClickedListener{
		void onEmojiconBackspaceClicked(View v);
	}	
	
	@TargetApi(Build.VERSION_CODES.DONUT)
	public AttachmentMenuDialog(View view, Context context) {

		super(context, R.style.DialogAnimation);
		mContext = context;
		rootView = view;
		// Must run before setContentView below, as Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Window window = getWindow(); 
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		window.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));  
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		setContentView(createCustomView());
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); 
		WindowManager.LayoutParams wmlp = window.getAttributes(); 
		// Top placement is only the initial state; showAtLocation overwrites gravity and offsets
		// before each show.
		wmlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		wmlp.x = 0; 
		wmlp.y = 0;   
		setCancelable(true);  
		setCanceledOnTouchOutside(true);  
		// -1 and -2 are the LayoutParams values MATCH_PARENT and WRAP_CONTENT, so the window spans
		// the width and wraps its content until the keyboard listener resizes it.
		setSize(-1, -2); 
	}  
	
	public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
		this.onSoftKeyboardOpenCloseListener = listener;
	}
	
	public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
		this.onEmojiconClickedListener = listener;
	}
	
	public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
		this.onEmojiconBackspaceClickedListener = listener;		
	}

	public void showAtBottom() {
		showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Rewrites gravity and offsets on the window attributes, applies them and shows the dialog.
	 */
	private void showAtLocation(View view, int gravity, int x, int y) {
		WindowManager.LayoutParams wmlp = getWindow().getAttributes(); 
		wmlp.gravity = gravity;  
		wmlp.x = x; 
		wmlp.y = y;   
		getWindow().setAttributes(wmlp);
		show();
	}
	
	public void showAtBottomPending() {
		// isKeyBoardOpen reflects only what the layout listener last measured.
		if(isKeyBoardOpen())
			showAtBottom();
		else
			pendingOpen = true;
	}

	public  Boolean isKeyBoardOpen() {
		return isOpened;
		
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}
	

	/**
	 * Each call adds another listener to rootView's tree observer; none is removed here.
	 */
	public void setSizeForSoftKeyboard() {
		
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){	
		
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				rootView.getWindowVisibleDisplayFrame(r);

				int screenHeight = getUsableScreenHeight();
				// Example: a 1920 px screen, a 1000 px visible frame and a 75 px status bar give
				// 1920 - 1000 - 75 = 845, an open keyboard of 845 px. With a 1845 px frame the
				// result is 0, which counts as closed.
				int heightDifference = screenHeight - (r.bottom - r.top);
				int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
				if (resourceId > 0) {
					heightDifference -= mContext.getResources().getDimensionPixelSize(resourceId);
				}

				if (heightDifference > 100) {
					keyboardHeight = heightDifference;
					setSize(LayoutParams.MATCH_PARENT, keyboardHeight);

					// onKeyboardOpen fires only when the state changes from closed to open, while
					// onKeyboardClose below fires on every pass that measures a closed keyboard.
					if (isOpened == false) {
						if (onSoftKeyboardOpenCloseListener != null)
							onSoftKeyboardOpenCloseListener.onKeyboardOpen(keyboardHeight);
					}

					isOpened = true;
					// A deferred request runs once, on the first open pass after it was made.
					if (pendingOpen) {
						showAtBottom();
						pendingOpen = false;
					}
					
				}
				else {
					isOpened = false;
					if (onSoftKeyboardOpenCloseListener != null)
						onSoftKeyboardOpenCloseListener.onKeyboardClose();
				}
			}
		});
	}

	private int getUsableScreenHeight() {
		// From API 17 the display metrics give the screen height; earlier versions fall back to
		// the height of rootView's root view.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			windowManager.getDefaultDisplay().getMetrics(metrics);

			return metrics.heightPixels;

		} else {
			return rootView.getRootView().getHeight();
		}
	}

	public void setSize(int width, int height) {
		// Takes effect by writing the attributes back to the window, also while the dialog is
		// showing.
		WindowManager.LayoutParams wmlp = getWindow().getAttributes(); 
		wmlp.width = width;   
		wmlp.height = height; 
		getWindow().setAttributes(wmlp);
	} 
	
	private View createCustomView() {
		
		LayoutInflater layoutInflater = 
				(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.menu_attachment, null);
		

		View linearLayoutAttachmentMenuFile = view.findViewById(R.id.linearLayoutAttachmentMenuFile);
		View linearLayoutAttachmentMenuCamera = view.findViewById(R.id.linearLayoutAttachmentMenuCamera);
		View linearLayoutAttachmentMenuGallery = view.findViewById(R.id.linearLayoutAttachmentMenuGallery);
		View linearLayoutAttachmentMenuSound = view.findViewById(R.id.linearLayoutAttachmentMenuSound);
		View linearLayoutAttachmentMenuLocation = view.findViewById(R.id.linearLayoutAttachmentMenuLocation);
		View linearLayoutAttachmentMenuContact = view.findViewById(R.id.linearLayoutAttachmentMenuContact);

		// Each of the six menu entries forwards its click, with the clicked view, to a matching
		// private handler below.
		linearLayoutAttachmentMenuFile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				onClickFile(v);
			}
		});
		
		linearLayoutAttachmentMenuCamera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickCamera(v);
			}
		});
		
		linearLayoutAttachmentMenuGallery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickGallery(v);
			}
		});
		
		linearLayoutAttachmentMenuSound.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickSound(v);
			}
		});
		
		linearLayoutAttachmentMenuLocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickLocation(v);
			}
		});
		
		linearLayoutAttachmentMenuContact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickContact(v);
			}
		});
		
        return view;
	}

	private void onClickContact(View v) {
		
	}

	private void onClickLocation(View v) {
		
	}

	private void onClickSound(View v) {
		
	}

	private void onClickGallery(View v) {
		
	}

	private void onClickCamera(View v) {
		
	}

	private void onClickFile(View v) {
		
	}

}
