package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu that lies behind the content. The content ("above") view slides to the right by the
 * menu's width (the view's width less the behind offset) to show the menu ("behind") view, either
 * through toggle() or by a horizontal swipe that the touch modes allow.
 */
public class SlidingMenu extends ViewGroup {

	/** A swipe starts only near the edge: the left margin when closed, the visible content when open. */
	public static final int TOUCHMODE_MARGIN = 0;
	/** A swipe may start anywhere. */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** No swipe opens or closes the menu. */
	public static final int TOUCHMODE_NONE = 2;

	private static final int ANIMATION_DURATION = 250;
	private static final int MIN_FLING_VELOCITY_DIP = 400;

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private final FrameLayout mAbove;
	private final FrameLayout mBehind;

	private int mBehindOffset;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private int mTouchModeBehind = TOUCHMODE_MARGIN;
	private int mMarginThreshold;
	private final List<View> mIgnoredViews = new ArrayList<View>();

	private int mShadowWidth;
	private Drawable mShadowDrawable;
	private float mFadeDegree;
	private final Paint mFadePaint = new Paint();

	private OnOpenedListener mOpenedListener;
	private OnClosedListener mClosedListener;

	/** The settled state; while dragging or animating it still holds the previous state. */
	private boolean mMenuShowing = false;
	private ValueAnimator mAnimator;

	private final int mTouchSlop;
	private final int mMinFlingVelocity;
	private VelocityTracker mVelocityTracker;
	private float mDownX;
	private float mDownY;
	private float mDragStartOffset;
	private boolean mTrackingTouch;
	private boolean mDragging;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		addView(mBehind);
		addView(mAbove);
		mBehind.setVisibility(View.INVISIBLE);

		// The content gets the window background, so the menu does not show through it.
		TypedArray a = context.getTheme().obtainStyledAttributes(
				new int[] { android.R.attr.windowBackground });
		mAbove.setBackground(a.getDrawable(0));
		a.recycle();

		float density = getResources().getDisplayMetrics().density;
		mMarginThreshold = (int) (48 * density);
		mMinFlingVelocity = (int) (MIN_FLING_VELOCITY_DIP * density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mFadePaint.setColor(Color.BLACK);
	}

	/** Replaces the content with the given view. */
	public void setContent(View view) {
		mAbove.removeAllViews();
		mAbove.addView(view);
	}

	/** Replaces the content with the given layout. */
	public void setContent(int layoutResId) {
		mAbove.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, mAbove, true);
	}

	/** Replaces the menu with the given layout. */
	public void setMenu(int layoutResId) {
		mBehind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, mBehind, true);
	}

	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		requestLayout();
	}

	public void setShadowWidth(int width) {
		mShadowWidth = width;
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawable = getContext().getDrawable(resId);
		invalidate();
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
		invalidate();
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setTouchModeBehind(int mode) {
		mTouchModeBehind = mode;
	}

	public void setTouchmodeMarginThreshold(int threshold) {
		mMarginThreshold = threshold;
	}

	/** Touches that start inside this view are never taken for a swipe. */
	public void addIgnoredView(View view) {
		if (!mIgnoredViews.contains(view)) {
			mIgnoredViews.add(view);
		}
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		mOpenedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mClosedListener = listener;
	}

	public void toggle() {
		toggle(true);
	}

	/** Shows the menu when the content is showing and the content when the menu is showing. */
	public void toggle(boolean animate) {
		moveTo(!mMenuShowing, animate);
	}

	/** How far the content moves to show the whole menu. */
	private int getMenuWidth() {
		return Math.max(0, getWidth() - mBehindOffset);
	}

	private float getOffset() {
		return mAbove.getTranslationX();
	}

	private void setOffset(float offset) {
		mAbove.setTranslationX(offset);
		mBehind.setVisibility(offset > 0 ? View.VISIBLE : View.INVISIBLE);
		invalidate();
	}

	private void moveTo(final boolean showMenu, boolean animate) {
		if (mAnimator != null) {
			mAnimator.cancel();
			mAnimator = null;
		}
		float target = showMenu ? getMenuWidth() : 0;
		if (!animate || getOffset() == target) {
			setOffset(target);
			settle(showMenu);
			return;
		}
		mBehind.setVisibility(View.VISIBLE);
		final ValueAnimator animator = ValueAnimator.ofFloat(getOffset(), target);
		animator.setDuration(ANIMATION_DURATION);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOffset((Float) animation.getAnimatedValue());
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			private boolean mCancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				mCancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (mCancelled) {
					return;
				}
				mAnimator = null;
				// The width may have changed while moving.
				setOffset(showMenu ? getMenuWidth() : 0);
				settle(showMenu);
			}
		});
		mAnimator = animator;
		animator.start();
	}

	private void settle(boolean menuShowing) {
		boolean changed = mMenuShowing != menuShowing;
		mMenuShowing = menuShowing;
		if (!changed) {
			return;
		}
		if (menuShowing && mOpenedListener != null) {
			mOpenedListener.onOpened();
		} else if (!menuShowing && mClosedListener != null) {
			mClosedListener.onClosed();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		mAbove.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
		mBehind.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - mBehindOffset),
				MeasureSpec.EXACTLY), heightSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		mBehind.layout(0, 0, Math.max(0, width - mBehindOffset), height);
		mAbove.layout(0, 0, width, height);
		if (mAnimator == null && !mDragging) {
			setOffset(mMenuShowing ? getMenuWidth() : 0);
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		float offset = getOffset();
		if (child == mAbove && offset > 0) {
			// The menu darkens by the fade degree as the content covers it.
			int menuWidth = getMenuWidth();
			float closed = menuWidth > 0 ? 1f - Math.min(1f, offset / menuWidth) : 0f;
			int alpha = (int) (255 * mFadeDegree * closed);
			if (alpha > 0) {
				mFadePaint.setAlpha(alpha);
				canvas.drawRect(0, 0, offset, getHeight(), mFadePaint);
			}
			if (mShadowDrawable != null && mShadowWidth > 0) {
				mShadowDrawable.setBounds((int) offset - mShadowWidth, 0, (int) offset, getHeight());
				mShadowDrawable.draw(canvas);
			}
		}
		return super.drawChild(canvas, child, drawingTime);
	}

	/** Whether a swipe may start at this point of the view, given the state and touch modes. */
	private boolean canStartDrag(MotionEvent ev) {
		for (View ignored : mIgnoredViews) {
			if (ignored.isShown()) {
				int[] location = new int[2];
				ignored.getLocationOnScreen(location);
				Rect rect = new Rect(location[0], location[1],
						location[0] + ignored.getWidth(), location[1] + ignored.getHeight());
				if (rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
					return false;
				}
			}
		}
		if (mMenuShowing) {
			switch (mTouchModeBehind) {
			case TOUCHMODE_FULLSCREEN:
				return true;
			case TOUCHMODE_MARGIN:
				return ev.getX() >= getOffset();
			default:
				return false;
			}
		}
		switch (mTouchModeAbove) {
		case TOUCHMODE_FULLSCREEN:
			return true;
		case TOUCHMODE_MARGIN:
			return ev.getX() <= mMarginThreshold;
		default:
			return false;
		}
	}

	private void startTracking(MotionEvent ev) {
		mDownX = ev.getX();
		mDownY = ev.getY();
		mDragging = false;
		mTrackingTouch = mAnimator == null && canStartDrag(ev);
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
		if (mTrackingTouch) {
			mVelocityTracker = VelocityTracker.obtain();
			mVelocityTracker.addMovement(ev);
		}
	}

	/** Returns true once the finger has moved far enough sideways to drag the content. */
	private boolean checkStartDrag(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)
				&& (mMenuShowing ? dx < 0 : dx > 0)) {
			mDragging = true;
			mDragStartOffset = getOffset();
			mDownX = ev.getX();
			mBehind.setVisibility(View.VISIBLE);
			getParent().requestDisallowInterceptTouchEvent(true);
		} else if (Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(dx)) {
			mTrackingTouch = false;
		}
		return mDragging;
	}

	private void endTouch() {
		mTrackingTouch = false;
		mDragging = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startTracking(ev);
			// While the menu shows, the visible part of the content takes no touches of its own.
			return mMenuShowing && ev.getX() >= getOffset();
		case MotionEvent.ACTION_MOVE:
			if (!mTrackingTouch) {
				return false;
			}
			mVelocityTracker.addMovement(ev);
			return checkStartDrag(ev);
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			endTouch();
			return false;
		default:
			return mDragging;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startTracking(ev);
			return mTrackingTouch || (mMenuShowing && ev.getX() >= getOffset());
		case MotionEvent.ACTION_MOVE:
			if (mTrackingTouch) {
				mVelocityTracker.addMovement(ev);
				if (mDragging || checkStartDrag(ev)) {
					float offset = mDragStartOffset + ev.getX() - mDownX;
					setOffset(Math.max(0, Math.min(getMenuWidth(), offset)));
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				mVelocityTracker.addMovement(ev);
				mVelocityTracker.computeCurrentVelocity(1000);
				float velocity = mVelocityTracker.getXVelocity();
				boolean showMenu;
				if (Math.abs(velocity) > mMinFlingVelocity) {
					showMenu = velocity > 0;
				} else {
					showMenu = getOffset() > getMenuWidth() / 2f;
				}
				endTouch();
				moveTo(showMenu, true);
			} else {
				endTouch();
				// A tap on the visible part of the content closes the menu.
				if (mMenuShowing && ev.getX() >= getOffset()) {
					moveTo(false, true);
				}
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			boolean wasDragging = mDragging;
			endTouch();
			if (wasDragging) {
				moveTo(mMenuShowing, true);
			}
			return true;
		default:
			return true;
		}
	}
}
