package com.brivoto.totalguide.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.brivoto.totalguide.services.LogService;

import java.lang.reflect.Field;

/**
 * A ViewPager whose page scrolls can be slowed by a factor and whose swiping can be switched
 * off. The factor works through a Scroller put in place of the pager's own.
 */
public class ViewPagerCustomDuration extends ViewPager {

	private static final String TAG = "ViewPagerCustomDuration";

	private ScrollerCustomDuration mScroller = null;
	private boolean mSwipeable = true;

	public ViewPagerCustomDuration(Context context, AttributeSet attrs) {
		super(context, attrs);
		try {
			Field scroller = ViewPager.class.getDeclaredField("mScroller");
			scroller.setAccessible(true);
			Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
			interpolator.setAccessible(true);
			mScroller = new ScrollerCustomDuration(getContext(), (Interpolator) interpolator.get(null));
			scroller.set(this, mScroller);
		} catch (Exception e) {
			LogService.e(TAG, "Could not replace the pager's scroller: " + e);
		}
	}

	/** Page scrolls after this call take factor times their normal duration. */
	public void setScrollDurationFactor(double scrollFactor) {
		if (mScroller != null) {
			mScroller.setScrollDurationFactor(scrollFactor);
		}
	}

	/** Lets the user swipe between pages. */
	public void setSwipeable() {
		mSwipeable = true;
	}

	/** Stops the user swiping between pages; pages still move in code. */
	public void clearSwipeable() {
		mSwipeable = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mSwipeable && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mSwipeable && super.onTouchEvent(ev);
	}

	private static class ScrollerCustomDuration extends Scroller {

		private double mScrollFactor = 1;

		public ScrollerCustomDuration(Context context, Interpolator interpolator) {
			super(context, interpolator);
		}

		public void setScrollDurationFactor(double scrollFactor) {
			mScrollFactor = scrollFactor;
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			super.startScroll(startX, startY, dx, dy, (int) (duration * mScrollFactor));
		}
	}
}
