// Stand-in for the emojicon library's EmojiconsPopup: a PopupWindow at the bottom of the root view
// with a backspace key and a grid of emoji; it watches the root view to tell when the soft keyboard
// opens or closes, and takes the keyboard's height when it is open.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class EmojiconsPopup extends PopupWindow {

    public interface OnSoftKeyboardOpenCloseListener {
        void onKeyboardOpen(int keyBoardHeight);

        void onKeyboardClose();
    }

    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View v);
    }

    private final View rootView;
    private final EmojiconGridView gridView;
    private OnSoftKeyboardOpenCloseListener keyboardListener;
    private OnEmojiconBackspaceClickedListener backspaceListener;
    private boolean keyboardOpen;
    private boolean pendingOpen;

    public EmojiconsPopup(View rootView, Context context) {
        super(context);
        this.rootView = rootView;
        float density = context.getResources().getDisplayMetrics().density;

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        TextView backspace = new TextView(context);
        backspace.setText("\u232B");
        backspace.setTextSize(24);
        backspace.setGravity(Gravity.END);
        backspace.setPadding((int) (12 * density), (int) (6 * density), (int) (12 * density), (int) (6 * density));
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backspaceListener != null) {
                    backspaceListener.onEmojiconBackspaceClicked(v);
                }
            }
        });
        content.addView(backspace, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        gridView = new EmojiconGridView(context);
        content.addView(gridView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(content);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Full width, 250 dp tall until the keyboard's height is known.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight((int) (250 * density));
    }

    /** Starts watching the root view's layouts for the soft keyboard (it covers the window's bottom). */
    public void setSizeForSoftKeyboard() {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                rootView.getWindowVisibleDisplayFrame(visible);
                int windowHeight = rootView.getRootView().getHeight();
                int keyboardHeight = windowHeight - visible.bottom;
                if (keyboardHeight > windowHeight * 0.15) {
                    setHeight(keyboardHeight);
                    if (!keyboardOpen) {
                        keyboardOpen = true;
                        if (keyboardListener != null) {
                            keyboardListener.onKeyboardOpen(keyboardHeight);
                        }
                    }
                    if (pendingOpen) {
                        pendingOpen = false;
                        showAtBottom();
                    }
                } else if (keyboardOpen) {
                    keyboardOpen = false;
                    if (keyboardListener != null) {
                        keyboardListener.onKeyboardClose();
                    }
                }
            }
        });
    }

    public boolean isKeyBoardOpen() {
        return keyboardOpen;
    }

    public void showAtBottom() {
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Shows the popup once the keyboard is open; if no keyboard has opened after 500 ms (a hardware
     * keyboard, or none at all), it shows anyway.
     */
    public void showAtBottomPending() {
        if (keyboardOpen) {
            showAtBottom();
            return;
        }
        pendingOpen = true;
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pendingOpen && !isShowing()) {
                    pendingOpen = false;
                    showAtBottom();
                }
            }
        }, 500);
    }

    public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
        keyboardListener = listener;
    }

    public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
        gridView.setOnEmojiconClickedListener(listener);
    }

    public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
        backspaceListener = listener;
    }
}
