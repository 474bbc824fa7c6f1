/*
 * Runs a four-page horizontal wizard that snaps from one page to the next. Each panel is sized to
 * the screen width, so page n starts at scroll offset screenWidth * n. When the user drags past a
 * fifth of a page from the current page's offset, onScrollChanged calls onClickNext or
 * onClickPrev, which moves pos and animates scrollX to the new page. The shared field scrolling is
 * non-None while an animation runs, and scroll events are ignored until the animator's listener
 * resets it. Lifting the finger calls onToPos, which snaps the view back to the current page.
 */
package tr.com.elrelix.etkinlik;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.yahoo.mobile.client.android.util.PixelUtil;

import tr.com.elrelix.etkinlik.helper.TypeScrollingPrevNext;
import tr.com.zalviro.R;

public class WizardActivity extends Activity implements ViewTreeObserver.OnScrollChangedListener
{
	/**
	 * The fraction of a page the user must drag before the page changes; with a 1080 px width this
	 * is 216 px.
	 */
	private static final float		RATIO_SCROLL_INITIATOR	= 0.2f;
	/**
	 * Pixels moved per step by the background stepping task in onStartScrollAnimation.
	 */
	private static final int		SCROLL_SPEED			= 5;
	private static final int		NUMBER_OF_SCREENS		= 4;

	/**
	 * None when idle, Next or Prev while a page animation or stepping task is running; read and
	 * written under lockScrolling in most places.
	 */
	private TypeScrollingPrevNext	scrolling;
	private final Object			lockScrolling			= new Object();
	/**
	 * Index of the current page, kept within 0..NUMBER_OF_SCREENS-1 by the guards in onClickPrev
	 * and onClickNext.
	 */
	private int						pos;
	private int[]					progressMillis;

	private View					rootView;
	private HorizontalScrollView	horizontalScrollViewWizard;

	private int						screenWidth;
	/**
	 * Last horizontal offset seen by onScrollChanged; it is also the start value for each
	 * animation.
	 */
	private int						scrollX;
	/**
	 * Non-null while a stepping task exists; resetScrolling sets it back to null so a new task can
	 * start.
	 */
	private AsyncTask<Integer, Integer, Void>	scrollTask;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard_screen);

		rootView = findViewById(R.id.rootView);
		horizontalScrollViewWizard = (HorizontalScrollView) findViewById(R.id.horizontalScrollViewWizard);
		horizontalScrollViewWizard.getViewTreeObserver().addOnScrollChangedListener(this);

		horizontalScrollViewWizard.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				// On finger lift the view is animated back to the offset of the current page.
				// Returning false lets the scroll view handle every touch event as well.
				if (motionEvent.getAction() == MotionEvent.ACTION_UP)
				{
					onToPos(pos);
				}
				return false;
			}
		});

		horizontalScrollViewWizard.requestDisallowInterceptTouchEvent(false);

		LinearLayout linearLayoutWizardContainer = (LinearLayout) findViewById(R.id.linearLayoutWizardContainer);

		/**
		 * @NOTE
		 * Every wizard screen inside the container is stretched to the usable screen width,
		 * so that each panel fills exactly one page of the horizontal scroll view.
		 */
		screenWidth = getUsableScreenWidth();
		PixelUtil.pxToDp(WizardActivity.this, screenWidth);

		// The casts require every child of the container to be a LinearLayout inside a
		// LinearLayout, otherwise a ClassCastException is thrown.
		for (int screenId = 0, numberChildViews = linearLayoutWizardContainer.getChildCount(); screenId < numberChildViews; screenId++)
		{
			LinearLayout linearLayoutScreen = (LinearLayout) linearLayoutWizardContainer.getChildAt(screenId);
			LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) linearLayoutScreen.getLayoutParams();
			linearLayoutParams.width = screenWidth;
		}

		progressMillis = new int[NUMBER_OF_SCREENS];
		for (int pos = 0; pos < NUMBER_OF_SCREENS; pos++)
		{
			progressMillis[pos] = 3000;
		}

		pos = 0;

		// Starts in the idle state, so the first drag or button press is accepted.
		resetScrolling();
	}

	/**
	 * On API 17 and above the width is read from the default display through WindowManager; older
	 * versions use the resources' display metrics.
	 */
	private int getUsableScreenWidth()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			DisplayMetrics metrics = new DisplayMetrics();
			((WindowManager) WizardActivity.this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

			return metrics.widthPixels;
		}
		else
		{
			return getResources().getDisplayMetrics().widthPixels;
		}
	}

	@Override
	public void onScrollChanged()
	{
		final int positionNewScroll = screenWidth * pos;

		int lastScrollX = scrollX;
		scrollX = horizontalScrollViewWizard.getScrollX();
		// Signed distance from the current page in page widths; for example, width 1080 and pos 1
		// give offset 1080, so scrollX 1300 yields about 0.204 (next page) and scrollX 850 yields
		// about -0.213 (previous page).
		float direction = (scrollX - positionNewScroll) * 1f / screenWidth;

		System.out.println();

		// scrollX is updated before this check, so even the animator's own scroll events keep it
		// current while being kept from starting another page change.
		synchronized (lockScrolling)
		{
			if (scrolling != TypeScrollingPrevNext.None)
			{
				return;
			}
		}

		TypeScrollingPrevNext scrollingNewValue = TypeScrollingPrevNext.None;
		if (lastScrollX < scrollX) scrollingNewValue = TypeScrollingPrevNext.Prev;
		else if (scrollX < lastScrollX) scrollingNewValue = TypeScrollingPrevNext.Next;

		if (scrolling == TypeScrollingPrevNext.None)
		{
			if (RATIO_SCROLL_INITIATOR <= direction)
			{
				onClickNext(null);
			}
			else if (direction <= -RATIO_SCROLL_INITIATOR)
			{
				onClickPrev(null);
			}
		}
	}

	/**
	 * Sets the direction flag and animates only when scrollX differs from the page offset; pos is
	 * not changed and the scroll view stays enabled.
	 */
	private void onToPos(int pos)
	{
		synchronized (lockScrolling)
		{
			if(scrollX < screenWidth * pos)
			{
				scrolling = TypeScrollingPrevNext.Prev;
				doScrollAnimation(pos);
			}
			else if(screenWidth * pos < scrollX)
			{
				scrolling = TypeScrollingPrevNext.Next;
				doScrollAnimation(pos);
			}
		}
	}

	/**
	 * The View parameter lets this serve as a layout onClick handler; onScrollChanged passes null.
	 * The scroll view is disabled until the animator listener re-enables it.
	 */
	public void onClickPrev(View view)
	{
		if (pos > 0 && scrolling == TypeScrollingPrevNext.None)
		{
			synchronized (lockScrolling)
			{
				scrolling = TypeScrollingPrevNext.Prev;
				horizontalScrollViewWizard.setEnabled(false);
				pos--;

				doScrollAnimation(pos);
			}
		}
	}

	public void onClickNext(View view)
	{
		if (pos < NUMBER_OF_SCREENS - 1 && scrolling == TypeScrollingPrevNext.None)
		{
			synchronized (lockScrolling)
			{
				scrolling = TypeScrollingPrevNext.Next;
				horizontalScrollViewWizard.setEnabled(false);
				pos++;

				doScrollAnimation(pos);
			}
		}
	}

	/**
	 * Animates the scroll view's scrollX property from the last recorded offset to screenWidth *
	 * pos over 600 ms; both end and cancel return the state to idle.
	 */
	public void doScrollAnimation(int pos)
	{
		ObjectAnimator anim = ObjectAnimator.ofInt(horizontalScrollViewWizard, "scrollX", scrollX, screenWidth * pos);
		anim.setDuration(600);
		anim.addListener(new Animator.AnimatorListener()
		{

			@Override
			public void onAnimationStart(Animator animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{
			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				scrolling = TypeScrollingPrevNext.None;
				horizontalScrollViewWizard.setEnabled(true);
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{
				scrolling = TypeScrollingPrevNext.None;
				horizontalScrollViewWizard.setEnabled(true);
			}
		});
		anim.start();
	}

	/**
	 * Steps scrollX toward the target offset params on a background thread, SCROLL_SPEED pixels
	 * about every millisecond, and publishes each value to the UI thread. The direction comes from
	 * the activity's scrolling field, and the call returns at once if a task already exists.
	 */
	private void onStartScrollAnimation(TypeScrollingPrevNext scrolling, Integer params)
	{
		/// Already running
		if (scrollTask != null) return;

		scrollTask = new AsyncTask<Integer, Integer, Void>()
		{
			private HorizontalScrollView	scrollView;
			public int						scrollPos;

			@Override
			protected Void doInBackground(Integer[] params)
			{
				scrollPos = params[1];
				scrollView = horizontalScrollViewWizard;

				if(WizardActivity.this.scrolling == TypeScrollingPrevNext.Next)
				{
					while (scrollX < scrollPos)
					{
						scrollX += SCROLL_SPEED;
						publishProgress(scrollX);
						WizardActivity.this.waitWithNoThreadLock(1);
					}
				}
				else if(WizardActivity.this.scrolling == TypeScrollingPrevNext.Prev)
				{
					while (scrollPos < scrollX)
					{
						scrollX -= SCROLL_SPEED;
						publishProgress(scrollX);
						WizardActivity.this.waitWithNoThreadLock(1);
					}
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(Integer[] scrollPos)
			{
				// Only apply positions that do not pass the target
				if (scrollPos[0] <= this.scrollPos)
				{
					this.scrollView.setScrollX(scrollPos[0]);
				}
			}

			@Override
			protected void onPostExecute(Void result)
			{
				completeScrolling();
			}

			@Override
			protected void onCancelled()
			{
				completeScrolling();
			}

			@Override
			protected void onCancelled(Void result)
			{
				completeScrolling();
			}
		};

		scrollTask.execute(new Integer[] { scrollX, params });
	}

	/**
	 * Moves pos by one in the recorded direction, then returns to idle; it runs when the stepping
	 * task finishes or is cancelled.
	 */
	private void completeScrolling()
	{
		if (scrolling == TypeScrollingPrevNext.Next)
		{
			pos++;
		}
		if (scrolling == TypeScrollingPrevNext.Prev)
		{
			pos--;
		}
		resetScrolling();
	}

	private void resetScrolling()
	{
		scrolling = TypeScrollingPrevNext.None;
		scrollTask = null;
	}

	/**
	 * Busy-waits until elapsedRealtime has advanced by millis, printing the elapsed time on each
	 * pass instead of sleeping.
	 */
	private void waitWithNoThreadLock(int millis)
	{
		long start = SystemClock.elapsedRealtime();

		while (SystemClock.elapsedRealtime() - start < millis)
		{
			System.out.println("SystemClock.elapsedRealtime() - start = " + (SystemClock.elapsedRealtime() - start));
			continue;
		}
	}

}
