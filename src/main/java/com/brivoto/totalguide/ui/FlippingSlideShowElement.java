/*
 * A slideshow built from two ViewFlippers, main and secondary, filled page by page from a
 * SlideShowBaseAdapter and kept on the same index, with a CircleCounterStrip showing the current
 * page. refresh rebuilds everything from an inflated layout, both from setAdapter and whenever the
 * adapter reports a change. A Handler posts showNext five seconds after the last step, and every
 * step restarts that countdown, so the show keeps advancing. Flings step forward or back, and
 * confirmed taps pass the displayed index to the adapter's onClick.
 */
package com.brivoto.totalguide.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.services.LogService;

public class FlippingSlideShowElement extends RelativeLayout{

	private ViewFlipper mMainFlipper;
	private ViewFlipper mSecondaryFlipper;
	private SlideShowBaseAdapter mAdapter;
	private AdapterObserver mObserver = new AdapterObserver();
	private GestureDetectorCompat mDetector;

	private CircleCounterStrip mCircleCounter;

	/**
	 * Vertical offsets for the secondary flipper and the dot strip. Only the attribute constructor
	 * sets them; otherwise they stay 0.
	 */
	private float SecondaryTop;
	private float CircleCounterTop;

	public FlippingSlideShowElement(Context context) {
		super(context);
	}

	public FlippingSlideShowElement(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Entries 0 and 1 of the SlideShowElement styleable, each defaulting to 0; the finally
		// block recycles the TypedArray even if reading fails.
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
		// Once registered, a later data change on the adapter rebuilds the show through
		// AdapterObserver.onChanged. With zero pages nothing is built until such a change arrives.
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
		// Old children are removed before the page count is checked, so an empty adapter leaves
		// the element blank.
		this.removeAllViews();

		if(pages != null && pages > 0) {
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.ui_flipping_slideshow_default, this, true);
			mMainFlipper  = (ViewFlipper)this.findViewById(R.id.main_view_flipper);
			mSecondaryFlipper = (ViewFlipper)this.findViewById(R.id.secondary_view_flipper);

			mCircleCounter = (CircleCounterStrip)this.findViewById(R.id.circleCounter);
			mCircleCounter.setCount(pages);
			
			ViewGroup mCircleCounterContainer = (ViewGroup)this.findViewById(R.id.circleCounterContainer);
			mCircleCounterContainer.setY(CircleCounterTop);
			
			mSecondaryFlipper.setY(SecondaryTop);

			mDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener () {
			    public boolean onSingleTapConfirmed(MotionEvent e) {
			    	if(mAdapter != null){
						mAdapter.onClick(getCurrentIndex());
					}
					return true;
			    }
			    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			    	// The direction comes only from the start and end x of the fling. Example: e1
			    	// at x=400 and e2 at x=100 is a leftward fling, so showNext runs.
			    	if(e1.getX() > e2.getX()) {
			    		showNext();
			    	} else {
			    		showPrevious();
			    	}
			        return true;
			    }
			});


			// Each page adds one child to both flippers at the same index, so the main flipper's
			// displayed index also identifies the secondary page.
			for(int i = 0; i<pages;i++){
				mMainFlipper.addView(mAdapter.getView(i, mMainFlipper), i);
				mSecondaryFlipper.addView(mAdapter.getSecondaryView(i, mSecondaryFlipper), i);
			}

			this.setOnTouchListener(new OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
		        	mDetector.onTouchEvent(event);
		        	// Asks the parent not to intercept, so a scrolling container does not take the
		        	// gesture; returning true consumes every touch on the element.
		        	v.getParent().requestDisallowInterceptTouchEvent(true);
		            return true;
		        }
		    });
			startShow();
		}
	}

	private int getCurrentIndex(){
		// Returns 0 before refresh has created the flippers.
		return mMainFlipper == null ? 0 : mMainFlipper.getDisplayedChild();
	}

	public void showNext(){
		if(mMainFlipper != null && mSecondaryFlipper != null){
			// The secondary flipper always slides opposite to the main one: here main leaves to
			// the left while secondary leaves to the right.
			mMainFlipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_left_options));
			mMainFlipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right_options));
			
			mSecondaryFlipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right_options));
			mSecondaryFlipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_left_options));
			
			// ViewFlipper wraps from the last child to the first, so forward stepping loops
			// through the pages.
			mMainFlipper.showNext();
			mSecondaryFlipper.showNext();
			
			mCircleCounter.setCurrentPosition(getCurrentIndex());
			// This restart is what keeps the show running: the runnable calls showNext, which
			// posts the runnable again for five seconds later.
			resetTimer();
		}
	}

	public void showPrevious() {
		if(mMainFlipper != null && mSecondaryFlipper != null){
			mMainFlipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right_options));
			mMainFlipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_left_options));
			
			mSecondaryFlipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_left_options));
			mSecondaryFlipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right_options));
			
			mMainFlipper.showPrevious();
			mSecondaryFlipper.showPrevious();
			
			mCircleCounter.setCurrentPosition(getCurrentIndex());
			resetTimer();
		}
	}

	/**
	 * Only a change rebuilds the views; invalidation leaves the current ones in place.
	 */
	private class AdapterObserver extends DataSetObserver{
		@Override
		public void onChanged() {
			refresh();
		}
		@Override
		public void onInvalidated() {
		}
	}

	private Runnable runnable = new Runnable()
	{
		public void run() 
		{
			showNext();
		}
	};

	/**
	 * Created on the thread that constructs the view, so the runnable runs on that thread's
	 * looper.
	 */
	private Handler handler = new Handler();

	public void startShow(){
		LogService.d("CUSTOMUI", "Starting slideshow.");
		// Any exception while posting is swallowed, and the call then does nothing.
		try{
			startTimer();
		} catch (Exception e){}
	}

	public void stopShow(){
		LogService.d("CUSTOMUI", "Stopping slideshow.");
		try{
			clearTimer();
		} catch (Exception e){}
	}

	private void startTimer(){
		// A single delayed post of 5000 ms; repetition comes from resetTimer in showNext.
		handler.postDelayed(runnable, 5000);
	}
	private void clearTimer(){
		handler.removeCallbacks(runnable);
	}
	private void resetTimer(){
		clearTimer();
		startTimer();
	}
}
