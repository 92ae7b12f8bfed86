/*
 * Swaps the image from the layout's src attribute for the drawable that ThemeService returns for
 * the same resource id. This runs once, at construction, and both constructors require attrs.
 */
package com.brivoto.totalguide.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brivoto.totalguide.services.ThemeService;

public class ExtendedImageView extends ImageView {

    public ExtendedImageView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize(attrs);
    }

    public ExtendedImageView (Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize(attrs);
    }

    /**
     * Reads the src attribute and replaces the image with the themed drawable.
     */
    private void initialize (AttributeSet attrs) {
    	TypedArray a = getContext().obtainStyledAttributes(attrs, new int[] { android.R.attr.src });
    	Integer resId;
    	    	
    	try {
    		resId = a.getResourceId(0,0);
    	}
    	finally {
    		// The array is recycled in finally so it goes back to the pool even if reading fails,
    		// and resId is read before that because the array may not be used afterwards.
    		a.recycle();
    	}
    	
		if (resId != null) {
            setImageDrawable (ThemeService.getDrawable (resId));
		}

    }
}
