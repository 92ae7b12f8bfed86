package com.brivoto.totalguide.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.services.ThemeService;

/**
 * Radio button whose check indicator is built in code from themed layers.
 */
public class ExtendedRadioButton extends RadioButton {

	public ExtendedRadioButton(Context context) {
		super(context);
		
		initialize();
	}
	
	public ExtendedRadioButton(Context context, AttributeSet attrs){
		super(context, attrs);
		
		initialize();
	}
	
	public ExtendedRadioButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		initialize();
	}
	
	void initialize()
	{
		// Defining assets for the outer and inner drawable
		Drawable outerDrawable 	= getResources().getDrawable(R.drawable.radio_button_outer);
		Drawable innerDrawable 	= getResources().getDrawable(R.drawable.radio_button_inner);
		
		// Casting inner drawable to a temporary gradient drawable so we can set the color of the inner circle
		GradientDrawable gradient = ((GradientDrawable)innerDrawable);
		gradient.setColor(ThemeService.getColor(R.color.navy_blue));
		
		LayerDrawable offDrawable 	= new LayerDrawable(new Drawable[] { outerDrawable });
		LayerDrawable onDrawable 	= new LayerDrawable(new Drawable[] { outerDrawable , innerDrawable});
		
		/* Defining selected states for the drawable
    	 * Checked means that the button is on and should be used
    	 */
    	StateListDrawable dStates = new StateListDrawable();
    	
    	// A StateListDrawable uses the first matching state. The empty set matches everything, so
    	// it must stay last.
    	dStates.addState(new int[] {android.R.attr.state_checked}, onDrawable);
    	dStates.addState(new int[] { }, offDrawable);
    	
    	setButtonDrawable(dStates);
	}
}
