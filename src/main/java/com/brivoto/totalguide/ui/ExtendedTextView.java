/*
 * Reads a font asset name, a color resource and a highlight type from the CustomFont attributes
 * when inflated from a layout. The font is loaded as a Typeface from assets. The color is passed
 * through one ThemeService color function, chosen by the highlight type. The one-argument
 * constructor reads no attributes, so it keeps the default font and color.
 */
package com.brivoto.totalguide.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.services.ThemeService;

public class ExtendedTextView extends TextView {

	private String fontname;
	private Integer fontcolor;
	
	public ExtendedTextView(Context context) {
		super(context);
	}
	
	public ExtendedTextView(Context context, AttributeSet attrs){
		super(context, attrs);
		initialize(attrs);
	}
	
	public ExtendedTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize(attrs);
	}
	
	private void initialize(AttributeSet attrs)
	{
		TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.CustomFont, 0, 0);
		
		try {
			// Attribute indices: 0 = font name, 1 = font color, 2 = highlight type
			setFontname(a.getString(0));
			// With no highlight type set, this defaults to options_highlight, so setFontColor uses
			// getOptionsColorHighlight.
			int highlightType = a.getInteger(2, this.getContext().getResources().getInteger(R.integer.options_highlight));
			// With no color attribute, the id is 0 and setFontColor leaves the text color
			// untouched.
			setFontColor(a.getResourceId(1, 0),highlightType);
		}
		finally {
			a.recycle();
		}
	}
	
	public String getFontname() {
		return fontname;
	}
	
	public void setFontname(String fontname) {
		this.fontname = fontname;
		if(getFontname() != null)
		{
			Typeface tf = null;
			
			try
			{
				// If the asset cannot be opened, the exception is printed and tf stays null, so
				// the default typeface is applied.
				tf = Typeface.createFromAsset(getContext().getAssets(), fontname);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			setTypeface(tf);
		}
	}
	
	public Integer getFontColor() {
		return fontcolor;
	}
	
	public void setFontColor(Integer fontColor, Integer highlightType){
		fontcolor = fontColor;
		
		if(fontcolor != 0)
		{
			// A highlight type that matches none of the four integer resources leaves the text
			// color unchanged.
			if(highlightType == this.getContext().getResources().getInteger(R.integer.options_highlight)){
				setTextColor(ThemeService.getOptionsColorHighlight(fontcolor));
			}
			else if(highlightType == this.getContext().getResources().getInteger(R.integer.button_highlight)){
				setTextColor(ThemeService.getButtonColorHighlight(fontcolor));
			}
			else if(highlightType == this.getContext().getResources().getInteger(R.integer.theme_textcolor)){
				setTextColor(ThemeService.getColor(fontcolor));
			}
			else if(highlightType == this.getContext().getResources().getInteger(R.integer.button_highlight_with_disable)){
				// The second argument is the color used for the disabled state.
				setTextColor(ThemeService.getButtonColorHighlightWithDisable(fontcolor,R.color.grey_shade1));
			}
		}		
	}
}
