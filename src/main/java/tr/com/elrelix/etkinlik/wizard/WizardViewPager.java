/*
 * Extends the pager so every page animation runs for 250 ms with an ease-in-out curve. Touch input
 * can also be frozen by preventScrollingMore until the next animation starts. The activity freezes
 * touch when a drag reaches a locked page, and its bounce back starts a new scroll, which clears
 * the flag.
 */
package tr.com.elrelix.etkinlik.wizard;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class WizardViewPager extends ViewPager {

    private boolean preventScrollingMore = false;

    public WizardViewPager(Context context) {
        this(context, null);
    }

    public WizardViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initForCustomScroller();
    }

    private void initForCustomScroller() {
        try {
            // Replaces the pager's private scroller through reflection; if the field cannot be
            // found or set, the error is printed and the default scroller stays in use.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, new CustomScroller(getContext()));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While frozen the pager neither handles nor intercepts touches, so dragging stops moving
        // it.
        return !preventScrollingMore && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return !preventScrollingMore && super.onInterceptTouchEvent(event);
    }

    public void preventScrollingMore() {
        preventScrollingMore = true;
    }


    private class CustomScroller extends Scroller {
        private CustomScroller(Context context) {
            super(context, new AccelerateDecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Any requested duration becomes 250 ms, and clearing the flag here is what ends a
            // freeze.
            super.startScroll(startX, startY, dx, dy, 250);
            preventScrollingMore = false;
        }
    }
}
