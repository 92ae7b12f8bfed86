/*
 * A ListView that claims mostly-horizontal drags longer than a dimension-resource threshold as
 * page swipes and reports each one to a PagingAdapter when the finger lifts. It also maps single
 * taps to a row position, which it hands to an OptionsAdapter together with the tap's x.
 * onTouchEvent passes every event to the gesture detector first and then to detectSwipeEvent; only
 * events not claimed as a swipe reach normal ListView scrolling. detectSwipeEvent keeps the
 * touch-down coordinates in fields between calls, so it needs ACTION_DOWN before any move or lift.
 */
package com.brivoto.totalguide.ui;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.services.LogService;

public class FlippingListView extends ListView {

	/**
	 * Read once, when the class is loaded, from the application context's resources and truncated
	 * to whole pixels, so MainApplication's context must exist before this class is first used.
	 */
	private static final int MAJOR_MOVE_X = (int) (((MainApplication.getContext().getResources()
	        .getDimension(R.dimen.grid_swipe_detector_x_limit))));
	/**
	 * Written on ACTION_DOWN and read by later MOVE and UP events to measure how far the finger
	 * has travelled.
	 */
	private float	         downX	              = 0;
	private float	         downY	              = 0;

	private PagingAdapter    pagingAdapter;
	private OptionsAdapter   optionsAdapter;

	private GestureDetectorCompat mDetector;

	public FlippingListView(Context context, AttributeSet ats, int defStyle) {
		super(context, ats, defStyle);
		initialize(context);
	}

	public FlippingListView(Context context, AttributeSet ats) {
		super(context, ats);
		initialize(context);
	}

	public FlippingListView(Context context) {
		super(context);
		initialize(context);
	}

	/**
	 * Receives completed horizontal swipes; nextPage is true for a right-to-left drag.
	 */
	public static interface PagingAdapter {
		public void horizontalSwipe(AdapterView<?> adapterView, boolean nextPage);
	}

	/**
	 * Receives the adapter position of a tapped row and the tap's x coordinate.
	 */
	public static interface OptionsAdapter {
		public void showOptionsView(int index, float x);
	}

	private void initialize(Context context){
		mDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener () {
			public boolean onSingleTapConfirmed(MotionEvent e) {
				float y = e.getY();
				int i = 0;
				// The loop stops at the first child whose top is at or below the tap, so i is one
				// past the tapped child. Example: tops at 0, 100 and 200 with a tap at y=150 stop
				// at i=2, giving the first visible position plus 1. A tap below every top leaves i
				// at getChildCount(), which gives the last visible row.
				for(i = 0; i < FlippingListView.this.getChildCount(); i++) {
					View IV = FlippingListView.this.getChildAt(i);
					if(y <= IV.getY()) {
						break;
					}
				}
				int position = FlippingListView.this.getFirstVisiblePosition() + i - 1;
				if(optionsAdapter != null) {
					optionsAdapter.showOptionsView(position, e.getX());
				}
				return true;
			}
		});
	}

	/**
	 * Extend or override these methods to alter or add the functionality of swipe
	 * 
	 * @param event The drag/swipe/scroll motion event
	 * @return Return true if the event was actually a swipe, false otherwise
	 */
	public boolean detectSwipeEvent(MotionEvent event) {
		// Starts true, so a mostly-horizontal move or up beyond MAJOR_MOVE_X counts as a
		// swipe.
		boolean swipe = true;
		// Secondary-pointer actions carry pointer-index bits in getAction(), so they match no case
		// and fall to default.
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			swipe = false;
			break;

		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:

			// Get the motion event x/y coords
			float eventX = event.getX();
			float eventY = event.getY();

			boolean isNext = false;
			// A negative dx means the finger moved left, which counts as next page. Example: down
			// at x=300 and now at x=120 gives dx=-180, so isNext is true.
			int dx = (int) (eventX - downX);
			int dy = (int) (eventY - downY);

			if (dx < 0) {
				isNext = true;
			}

			// First, check if we have gone the horizontal or the vertical route
			if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > MAJOR_MOVE_X) {
				LogService.d("CUSTOMUI", "Going for horizontal swipe.");
				if (Math.abs(dx) > MAJOR_MOVE_X && pagingAdapter != null) {
					// MOVE events past the threshold are still claimed as swipes and kept from the
					// list, but the adapter is called only on UP, so one gesture turns one page.
					// With no adapter set, the event is still claimed.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						LogService.d("CUSTOMUI", "Horizontal swipe detected.");
						pagingAdapter.horizontalSwipe(this, isNext);
					}

				}
			} else {
				swipe = false;
			}
			break;
		default:
			swipe = false;
		}
		return swipe;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event, including swipe events, so tap detection does not depend
		// on whether the list got the event.
		this.mDetector.onTouchEvent(event);
		boolean listViewResponse = !detectSwipeEvent(event);
		boolean retval = false;
		if (listViewResponse) {
			// Claimed swipe events never reach ListView, and false is returned for them.
			retval = super.onTouchEvent(event);
		}
		// Both handlers have already read the event, so only later readers of this same
		// MotionEvent object see x moved right by the view's width.
		float newX = event.getX()+this.getWidth();
		float newY = event.getY();
		event.setLocation(newX, newY);

		return retval;
	}


	public PagingAdapter getPagingAdapter(){
		return pagingAdapter;
	}

	public void setPagingAdapter(PagingAdapter pagingAdapter){
		this.pagingAdapter = pagingAdapter;
	}

	public OptionsAdapter getOptionsAdapter() {
		return optionsAdapter;
	}

	public void setOptionsAdapter(OptionsAdapter optionsAdapter) {
		this.optionsAdapter = optionsAdapter;
	}
}
