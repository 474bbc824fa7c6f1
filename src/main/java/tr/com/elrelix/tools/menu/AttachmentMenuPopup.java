/*
 * Shows the attachment menu in a PopupWindow in one of two modes. showAsDropDown anchors it under
 * a view with a rounded inner background. showAtBottomOverKeyboard places it at the bottom of
 * rootView with a white outer container and focuses a hidden edit text. Each of the six entries
 * reports its index, 0 to 5, to the OnMenuItemClickListener. setSizeForSoftKeyboard installs a
 * layout listener that measures the keyboard, resizes the popup and completes a show requested
 * through showAtBottomPending.
 */
package tr.com.elrelix.tools.menu;

import android.annotation.TargetApi;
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
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.yahoo.mobile.client.android.util.PixelUtil;

import github.ankushsachdeva.emojicon.EmojiconGridView;

import tr.com.zalviro.R;

public class AttachmentMenuPopup extends PopupWindow {

	/**
	 * Alpha 00 makes this fully transparent; the constructor sets it as the popup background.
	 */
	public static final ColorDrawable BACKGROUND_TRANSPARENT = new ColorDrawable(Color.parseColor("#00ffffff"));
	public static final int COLOR_WHITE = Color.parseColor("#ffffffff");

	Context mContext = null;
	View rootView;	
	private LinearLayout linearLayoutOuterContainer;
	private LinearLayout linearLayoutInnerContainer;
	private EditText editTextForFocus;
	/**
	 * Last measured keyboard height in pixels; 0 until a layout pass measures more than 100.
	 */
	private int keyboardHeight=0;
	/**
	 * Set by showAtBottomPending while the keyboard is closed, and cleared once the layout
	 * listener shows the popup.
	 */
	private Boolean pendingOpen=false;
	/**
	 * Changed only by the layout listener, so false until setSizeForSoftKeyboard has run and a
	 * layout pass has occurred.
	 */
	private Boolean isKeyBoardOpened = false;	
	OnSoftKeyboardOpenCloseListener onSoftKeyboardOpenCloseListener;
	EmojiconGridView.OnEmojiconClickedListener onEmojiconClickedListener;
	OnEmojiconBackspaceClickedListener onEmojiconBackspaceClickedListener;
	private OnMenuItemClickListener onMenuItemClickListener;
	/**
	 * Set by showAtBottomOverKeyboard and showAsDropDown and cleared by dismiss; a direct
	 * showAtLocation call does not set it.
	 */
	private boolean isPopupShowing = false;

	public interface OnSoftKeyboardOpenCloseListener{
		void onKeyboardOpen(int keyBoardHeight);
		void onKeyboardClose();
	}	
	
	public interface OnEmojiconBackspaceClickedListener{
		void onEmojiconBackspaceClicked(View v);
	}
	
	public interface OnMenuItemClickListener{
		/**
		 * i is the entry index: 0 file, 1 camera, 2 gallery, 3 sound, 4 location, 5 contact.
		 */
		void onMenuItemClick(View v, int i);
	}	

	@TargetApi(Build.VERSION_CODES.DONUT)
	public AttachmentMenuPopup(View view, Context context) {

		super(context, null, R.style.DialogAnimation);
		mContext = context;
		rootView = view;
		setContentView(createCustomView());
		// Full width and 250 dp converted to pixels; the layout listener later replaces the height
		// with the measured keyboard height.
		setSize(-1, PixelUtil.dpToPx(mContext, 250));
		setOutsideTouchable(true);
		setTouchable(true);
		setBackgroundDrawable(BACKGROUND_TRANSPARENT);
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

	public void showAtBottomOverKeyboard() {
		// Bottom mode uses a transparent inner container on a white outer one, and the hidden edit
		// text takes focus before the popup is shown.
		this.linearLayoutInnerContainer.setBackgroundColor(Color.TRANSPARENT);
		this.linearLayoutOuterContainer.setBackgroundColor(COLOR_WHITE);
		editTextForFocus.requestFocus();
		showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
		isPopupShowing = true;
	}

	public void showAtBottomPending() {

		if(isKeyBoardOpen())
			showAtBottomOverKeyboard();
		else
			pendingOpen = true;
	}

	public boolean isPopupShowing() {
		return isPopupShowing;
	}

	@Override
	public void showAsDropDown(View anchor) {

		// Drop-down mode reverses the bottom-mode colors: the inner container gets the rounded
		// drawable and the outer one turns transparent. Focus goes to the inner container after
		// showing.
		this.linearLayoutInnerContainer.setBackgroundResource(R.drawable.back_white_rect_rounded_menu);
		this.linearLayoutOuterContainer.setBackgroundColor(Color.TRANSPARENT);
		super.showAsDropDown(anchor);
		isPopupShowing = true;		
		this.linearLayoutInnerContainer.requestFocus();	
	}
	
	public  Boolean isKeyBoardOpen() {
		return isKeyBoardOpened;

	}

	@Override
	public void dismiss() {
		super.dismiss();
		// Because PopupWindow closes itself through dismiss on outside touches, the flag is also
		// cleared in that case.
		isPopupShowing = false;
	}

	public void setSizeForSoftKeyboard() {

		// Each call adds another listener to rootView's tree observer; none is removed here.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){	

			@Override
			public void onGlobalLayout() {

				Rect r = new Rect();
				rootView.getWindowVisibleDisplayFrame(r);

				int screenHeight = getUsableScreenHeight();
				// Example: a 2560 px screen, a 1500 px visible frame and a 96 px status bar give
				// 2560 - 1500 - 96 = 964. That is above 100, so the keyboard counts as open at 964
				// px. A 2464 px frame gives 0 and counts as closed.
				int heightDifference = screenHeight - (r.bottom - r.top);
				int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
				if (resourceId > 0) {
					heightDifference -= mContext.getResources().getDimensionPixelSize(resourceId);
				}

				if (heightDifference > 100) {
					keyboardHeight = heightDifference;
					setSize(LayoutParams.MATCH_PARENT, keyboardHeight);

					// onKeyboardOpen fires only on the change from closed to open; onKeyboardClose
					// fires on every pass that measures a closed keyboard.
					if (isKeyBoardOpened == false) {
						if (onSoftKeyboardOpenCloseListener != null)
							onSoftKeyboardOpenCloseListener.onKeyboardOpen(keyboardHeight);
					}

					isKeyBoardOpened = true;
					if (pendingOpen) {
						// A pending bottom show runs once, on the first pass that measures an open
						// keyboard.
						showAtBottomOverKeyboard();
						pendingOpen = false;
					}

				}
				else {
					isKeyBoardOpened = false;
					if (onSoftKeyboardOpenCloseListener != null)
						onSoftKeyboardOpenCloseListener.onKeyboardClose();
				}
			}
		});
	}

	private int getUsableScreenHeight() {
		// API 17 and later read the display metrics; older versions use the height of rootView's
		// root view.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			windowManager.getDefaultDisplay().getMetrics(metrics);

			return metrics.heightPixels;

		} else {
			return rootView.getRootView().getHeight();
		}
	}
	
	/**
	 * setWidth and setHeight apply from the next show, so a popup that is already showing keeps
	 * its old size.
	 */
	public void setSize(int width, int height) {

		setWidth(width);
		setHeight(height);
	} 

	private View createCustomView() {

		LayoutInflater layoutInflater = 
				(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent and not attached, since the view becomes the popup content.
		View view = layoutInflater.inflate(R.layout.menu_attachment, null, false);
		
		linearLayoutInnerContainer = (LinearLayout)view.findViewById(R.id.linearLayoutAttachmentMenuInnerContainer);
		linearLayoutOuterContainer = (LinearLayout)view.findViewById(R.id.linearLayoutAttachmentMenuOutnerContainer);
		editTextForFocus = (EditText)view.findViewById(R.id.editTextAttachmentMenuForFocus);		

		View linearLayoutAttachmentMenuFile = view.findViewById(R.id.linearLayoutAttachmentMenuFile);
		View linearLayoutAttachmentMenuCamera = view.findViewById(R.id.linearLayoutAttachmentMenuCamera);
		View linearLayoutAttachmentMenuGallery = view.findViewById(R.id.linearLayoutAttachmentMenuGallery);
		View linearLayoutAttachmentMenuSound = view.findViewById(R.id.linearLayoutAttachmentMenuSound);
		View linearLayoutAttachmentMenuLocation = view.findViewById(R.id.linearLayoutAttachmentMenuLocation);
		View linearLayoutAttachmentMenuContact = view.findViewById(R.id.linearLayoutAttachmentMenuContact);

		// Each entry forwards its click to a handler that passes its fixed index to the listener.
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

	private void onClickFile(View v) {

		// With no listener registered, the click is ignored.
		if (onMenuItemClickListener != null)
			onMenuItemClickListener.onMenuItemClick(v, 0);
	}
	
	private void onClickCamera(View v) {

		if (onMenuItemClickListener != null)
			onMenuItemClickListener.onMenuItemClick(v, 1);
	}
	
	private void onClickGallery(View v) {

		if (onMenuItemClickListener != null)
			onMenuItemClickListener.onMenuItemClick(v, 2);
	}
	
	private void onClickSound(View v) {

		if (onMenuItemClickListener != null)
			onMenuItemClickListener.onMenuItemClick(v, 3);
	}
	
	private void onClickLocation(View v) {

		if (onMenuItemClickListener != null)
			onMenuItemClickListener.onMenuItemClick(v, 4);
	}
	
	private void onClickContact(View v) {

		if (onMenuItemClickListener != null)
			onMenuItemClickListener.onMenuItemClick(v, 5);
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		this.onMenuItemClickListener = listener;		
	}

}
