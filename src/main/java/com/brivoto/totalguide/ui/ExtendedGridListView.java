package com.brivoto.totalguide.ui;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * ListView that forwards every touch to a synchronized list and reports single taps as a row index
 * through OptionsAdapter.
 */
public class ExtendedGridListView extends ListView {
	
	// The internal listview to synchronize with.
	private ListView synchronizedList; 
	
	// Adapter responsible for creating the overlay options view.
	private OptionsAdapter optionsAdapter;

	private GestureDetectorCompat mDetector;
	
	// (!!!!!!!!!!!!IMPORTANT!!!!!!!!!!!)
	// Just implement the given method in your activity and add the flow from this class
	// in order to get the overlay for the clicks on this view
	public interface OptionsAdapter
	{
		public void showOptionsView(int viewindex, float positionXY);
	}
	
	/* ########################################
	 * 
	 *  Constructors
	 * ########################################
	 */
	
	public ExtendedGridListView(Context context) {
		super(context);
		initialize(context);
	};
	
	public ExtendedGridListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	};
	
	public ExtendedGridListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	};
	
	/* ########################################
	 * 
	 *  Implementation
	 * ########################################
	 */
	private void initialize(Context context)
	{
		mDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener(){
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				
				int i=0;
				float eventY = e.getY();
				
				// Finding the first child that starts below the tap
				while (i < getChildCount()) {
					View eachChild = getChildAt(i);
				
					if(eventY <= eachChild.getY())
						break;
				
					i++;
				}
			
				// For example, first visible 10, child tops 0, 100, 200 and a tap at y 150 give i
				// = 2 and row 11. A tap at or above the first top gives first visible minus one.
				int viewindex = getFirstVisiblePosition() + i - 1;
			
				if(optionsAdapter!=null)
					optionsAdapter.showOptionsView(viewindex,e.getX());
				
				return true;
			}
			
		});
	}

    @Override
	public boolean onTouchEvent(MotionEvent event) { 
    	boolean retval = super.onTouchEvent(event);
        
        // Every event reaches the detector. A single tap is reported only after the double-tap
        // timeout.
        mDetector.onTouchEvent(event);

        // Below is uber hack for getting the scroll to synched with the 
        // other listview
        float newX = event.getX() + getWidth();
        float newY = event.getY();
        
        event.setLocation(newX,newY);
        
        if(synchronizedList!=null)
        	synchronizedList.dispatchTouchEvent(event);
            
        // Only this list's own result is returned; the synchronized list's result is ignored.
        return retval;
        
	}
    
    	
	public ListView getSynchronizedList() {
		return synchronizedList;
	}
	
	// (!!!!!!!!!!!!IMPORTANT!!!!!!!!!!!)
	// Set this to whatever list you want this list to be synchronized to
	public void setSynchronizedList(ListView synchronizedList) {
		this.synchronizedList = synchronizedList;
	}


	public OptionsAdapter getOptionsAdapter() {
		return optionsAdapter;
	}

	public void setOptionsAdapter(OptionsAdapter optionsAdapter) {
		this.optionsAdapter = optionsAdapter;
	}
}
