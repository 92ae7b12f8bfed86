/*
 * A looping slideshow built on a ViewPager with two more items than the adapter has pages. Each
 * item index maps to a page by modulo, so both end items are copies; when scrolling comes to rest
 * on one of them, the pager jumps without animation to the matching real item. Two secondary
 * containers, even and odd, slide with the pager offset and swap left and right roles on each page
 * turn, and the incoming one is refilled once per scroll. A java.util.Timer schedules ScrollTask
 * five seconds after each settle, and ScrollTask advances one item on the UI thread. Adapter
 * changes rebuild the show through refresh, and invalidation clears it.
 */
package com.brivoto.totalguide.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brivoto.totalguide.R;

import java.util.Timer;
import java.util.TimerTask;

public class SlideShowElement extends RelativeLayout {

	private ViewPagerCustomDuration mViewPager;

	private ViewGroup mViewOdd;
	private ViewGroup mViewEven;
	private CircleCounterStrip mCircleCounter;

	private ScrollTask mScrollTask;

	private Timer mTimer;

	private SlideShowBaseAdapter mAdapter;

	private SlideShowPagerAdapter mSlideShowPagerAdapter;

	private SlideShowPageChangeListener mSlideShowPageChangeListener;

	private AdapterObserver mObserver = new AdapterObserver();

	private GestureDetectorCompat mDetector;

	/**
	 * Same styleable entries 0 and 1 as the flipping slideshow, defaulting to 0; they offset the
	 * secondary containers and the dot strip.
	 */
	private float SecondaryTop;
	private float CircleCounterTop;

	public SlideShowElement(Context context) {
		super(context);
	}

	public SlideShowElement(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SlideShowElement, 0, 0);

		try {
			SecondaryTop = a.getDimension(0, 0);
			CircleCounterTop = a.getDimension(1, 0);
		} finally {
			a.recycle();
		}
	}

	public void setAdapter(SlideShowBaseAdapter sAdapter) {
		mAdapter = sAdapter;
		mAdapter.registerDataSetObserver(mObserver);
		if (mAdapter.getCount() > 0){
			refresh();
		}
	}

	public void clear(){
		this.removeAllViews();
	}

	public void refresh(){
		Integer pages  = mAdapter.getCount();

		if(pages != null && pages > 0) {
			this.removeAllViews();
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.ui_slideshow, this, true);
			mViewPager = (ViewPagerCustomDuration)this.findViewById(R.id.main_view_pager);
			mViewEven = (ViewGroup)this.findViewById(R.id.secondary_view_0);
			mViewOdd = (ViewGroup)this.findViewById(R.id.secondary_view_1);


			mCircleCounter = (CircleCounterStrip)this.findViewById(R.id.circleCounter);
			mCircleCounter.setCount(pages);
			
			ViewGroup mCircleCounterContainer = (ViewGroup)this.findViewById(R.id.circleCounterContainer);
			mCircleCounterContainer.setY(CircleCounterTop);

			mViewEven.setY(SecondaryTop);
			mViewOdd.setY(SecondaryTop);
			
			// The order matters here: the listener's constructor sets the pager's current item and
			// fills mViewEven and mViewOdd, so the pager adapter and both containers must be in
			// place first.
			mSlideShowPagerAdapter = new SlideShowPagerAdapter(pages);
			mViewPager.setAdapter(mSlideShowPagerAdapter);
			mSlideShowPageChangeListener = new SlideShowPageChangeListener(pages);
			mDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener () {
			    public boolean onSingleTapConfirmed(MotionEvent e) {
			    	if(mAdapter != null){
						// getCount()-2 is the page count. Example with 3 pages: items 1, 3 and 4
						// give pages 1, 0 and 1.
						mAdapter.onClick(mViewPager.getCurrentItem() % (mSlideShowPagerAdapter.getCount()-2));
					}
					return true;
			    }
			});

			mViewPager.setOnPageChangeListener(mSlideShowPageChangeListener);
			mViewPager.setOnTouchListener(new OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
		        	mDetector.onTouchEvent(event);
		        	v.getParent().requestDisallowInterceptTouchEvent(true);
		            // Returning false lets the ViewPager still handle the drag after the detector
		            // has seen it.
		            return false;
		        }
		    });
			
			// Each refresh creates a new Timer, so the previous timer is cancelled first.
			if (mTimer != null) {
				mTimer.cancel();
			}
			mTimer = new Timer();
			startShow();
		}  else {
			this.removeAllViews();
		}
	}

	public void startShow(){
		try{
			this.mSlideShowPageChangeListener.startTimer();
		} catch (Exception e){}
	}

	public void stopShow(){
		try{
			this.mSlideShowPageChangeListener.clearTimer();
		} catch (Exception e){}
	}

	public int getCurrentItem(){
		// Returns -1 before the first refresh. Otherwise it returns the raw pager item, which can
		// be an end copy, not the adapter page.
		return mViewPager != null ? mViewPager.getCurrentItem() : -1;
	}

	/**
	 * Runs on the Timer's background thread, so the pager changes are posted to the UI thread; the
	 * context must be an Activity for that cast.
	 */
	private class ScrollTask extends TimerTask{
		public void run() {
			((Activity)getContext()).runOnUiThread(new Runnable() {			

				public void run() {
					// Unlocking lets the next onPageScrolled fill the incoming secondary container
					// for this automatic step.
					SlideShowElement.this.mSlideShowPageChangeListener.clearRenderFlag();
					// The factor is 5 only for the automatic step and is set back to 1 right
					// after, so user drags keep their normal pace.
					SlideShowElement.this.mViewPager.setScrollDurationFactor(5); 
					SlideShowElement.this.mViewPager.setCurrentItem(SlideShowElement.this.mViewPager.getCurrentItem()+1, true);
					SlideShowElement.this.mViewPager.setScrollDurationFactor(1); 
				}
			});
		}
	}

	private class SlideShowPagerAdapter extends PagerAdapter{

		private int pagerCount;

		public SlideShowPagerAdapter(int pages){
			// Two extra items wrap around the real pages. Example with 3 pages: items 0 to 4 show
			// pages 0, 1, 2, 0 and 1, so item 0 copies item 3 and item 4 copies item 1.
			pagerCount = pages+2; 
		}

		public int getCount() {
			return pagerCount;
		}
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}

		public Object instantiateItem(ViewGroup container, int position) {
 			int count = pagerCount;
			int page = position % (count-2);

			View view = mAdapter.getView(page, container);

			((ViewPager) container).addView(view, 0);

			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
	}

	private class SlideShowPageChangeListener implements ViewPager.OnPageChangeListener{
		private Integer currentPosition = 0;
		private Integer lastPosition;
		private Integer pageCount;
		/**
		 * Chooses which container is on the left: false puts even on the left. It flips on each
		 * completed page change and on each change of scroll direction.
		 */
		private Boolean statePosition = false;
		private Boolean scrollForward = true;
		/**
		 * Once set, it stops onPageScrolled from refilling a container again until a drag, a
		 * direction change or ScrollTask clears it.
		 */
		private Boolean renderLock = false;
		/**
		 * Pixel margin within which the left container's x snaps to 0 or to the full pager width.
		 */
		int offsetMargin = 10;

		public SlideShowPageChangeListener(int pages){
			pageCount = pages;
			// Starting at item pageCount shows page 0 and leaves one item on each side. Example
			// with 3 pages: item 3, with item 2 (page 2) to its left and item 4 (page 1) to its
			// right.
			mViewPager.setCurrentItem(pageCount, false);
			lastPosition = mViewPager.getCurrentItem();
			// The even container gets the current page and the odd one gets the next page. The odd
			// container is then parked one measured width to the left, which is where the
			// right-role container sits at zero offset in onPageScrolled.
			View inView = mAdapter.getSecondaryView(lastPosition%pageCount, mViewEven);
			mViewEven.addView(inView, 0);
			inView = mAdapter.getSecondaryView((lastPosition+1)%pageCount, mViewOdd);
			mViewOdd.addView(inView, 0);
			inView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			mViewOdd.setX(-inView.getMeasuredWidth());
		}

		public void clearRenderFlag(){
			renderLock = false;
		}

		public void onPageScrollStateChanged(int state) {
			//0,1,2 -> idle,dragging,settling

			if(state == 0){
				// Settling on an end copy jumps to its real twin without animation. Example with 3
				// pages: item 0 goes to 3 and item 4 goes to 1.
				if(currentPosition == 0){
					mViewPager.setCurrentItem(pageCount, false);
				} else if (currentPosition == pageCount+1){
					mViewPager.setCurrentItem(1, false);
				}

				// Roles swap only when the item actually changed, so the container that slid in
				// becomes the left one.
				if(lastPosition != mViewPager.getCurrentItem()){
					statePosition = !statePosition;
				}
				lastPosition = mViewPager.getCurrentItem();
				mCircleCounter.setCurrentPosition(lastPosition % pageCount);

				clearTimer();
				startTimer();
				
				// Swiping is enabled again only when idle; the settling state below turns it off.
				mViewPager.setSwipeable();
			} else {
				if(state == 1){
					// State 1 is a user drag: it stops auto-advance until the next settle and
					// unlocks refilling.
					renderLock = false;
					clearTimer();
				} else {
					mViewPager.clearSwipeable();
				}
			}
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if(positionOffset != 0.0f){//if anything has happened

				ViewGroup leftView;
				ViewGroup rightView;

				Boolean lastScrollForward = scrollForward;
				// onPageScrolled reports the left item of the visible pair, so a position equal to
				// lastPosition means the pager is moving toward the next item.
				if(lastPosition == position){
					scrollForward = true;
				} else {
					scrollForward = false;
				}

				if(lastScrollForward != scrollForward){
					statePosition = !statePosition;
					renderLock = false;
				}

				if(statePosition == false){
					leftView = mViewEven;
					rightView = mViewOdd;
				} else {
					leftView = mViewOdd;
					rightView = mViewEven;
				}

				// Example with a width of 1080: an offset of 5 px snaps to 0, and 1075 px snaps to
				// 1080.
				if(positionOffsetPixels < offsetMargin){
					positionOffsetPixels = 0;
				} else if (positionOffsetPixels > mViewPager.getWidth()-offsetMargin ){
					positionOffsetPixels = mViewPager.getWidth();
				}
				leftView.setX(positionOffsetPixels);
				// The right-role container moves from one width to the left at offset 0 to x=0 at
				// offset 1. Example: width 1080 at offset 0.25 gives x=-810.
				rightView.setX(rightView.getWidth()*positionOffset-rightView.getWidth());

				if(renderLock == false){

					View inView;
					if(scrollForward == true){
						//redraw right view (next position)
						inView = mAdapter.getSecondaryView((lastPosition+1)%pageCount, rightView);
						rightView.removeAllViews();
						rightView.addView(inView, 0);
					} else {
						//redraw left view (previous position)
						inView = mAdapter.getSecondaryView((lastPosition-1)%pageCount, leftView);
						leftView.removeAllViews();
						leftView.addView(inView, 0);
					}
					renderLock = true;
				}
			}
		}

		public void onPageSelected(int position) {
			// Only records the selection; the wraparound jump waits for the idle state.
			currentPosition = position;
		}

		public void clearTimer(){
			// Needs a task from startTimer, but startShow and stopShow swallow any exception.
			// purge drops the cancelled task from the timer's queue.
			mScrollTask.cancel();
			mTimer.purge();
		}

		public void startTimer(){
			if (mScrollTask != null) {
				mScrollTask.cancel();
			}
			mScrollTask = new ScrollTask();
			// A one-shot task. The next one is scheduled when the automatic scroll settles to
			// idle.
			mTimer.schedule(mScrollTask, 5000);
		}
	}

	private class AdapterObserver extends DataSetObserver{
		@Override
		public void onChanged() {
			refresh();
		}
		@Override
		public void onInvalidated() {
			// Removes every child view; refresh rebuilds them on the next change.
			clear();
		}
	}
}
