/*
 * A step slider: a row of equal-width titles above a row of circles drawn by CustomStepSlider,
 * configured from XML attributes. The attribute constructor reads titles, sizes and colors. It
 * splits the total width evenly across the steps to find the circle gap, and adds one weighted
 * TextView per title. Touches are turned into a step index and passed to the listener. The
 * context-only constructor inflates the layout but reads no attributes, so titles, count and sizes
 * stay unset.
 */
package com.brivoto.totalguide.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.services.ThemeService;

public class CustomSliderBar extends LinearLayout {

	private CharSequence[] stepTitles;
	private CustomStepSlider slider;
	private LinearLayout textContainer;
	/**
	 * Notified on every touch event with the current step index.
	 */
	private onSliderSelectListener sListener;
	private float textWidth = 0;

	// X threshold up to which a touch selects the first step
	private float defaultSelected;
	/**
	 * Number of steps, taken from the number of titles.
	 */
	private int Count;
	private float titleSize;
	private int titleColor;

	public interface onSliderSelectListener {
		public void onSliderSelected(View view, int index);
	}

	public CustomSliderBar(Context context) {
		super(context);

		this.setOrientation(VERTICAL);
		// Inflate the content with our custom slider
		LayoutInflater.from(context).inflate(R.layout.custom_slider_bar, this);

		textContainer = (LinearLayout) findViewById(R.id.stepTitlesContainer);
		slider = (CustomStepSlider) findViewById(R.id.customStepSlider);
	}

	public CustomSliderBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.setOrientation(VERTICAL);
		LayoutInflater inflater;
		// Initialize inflater
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflate the content with our custom slider
		inflater.inflate(R.layout.custom_slider_bar, this);

		textContainer = (LinearLayout) findViewById(R.id.stepTitlesContainer);
		slider = (CustomStepSlider) findViewById(R.id.customStepSlider);

		// Get the properties
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomSliderBar,
				0, 0);

		try {
			// Attributes are read by styleable index: 0 titles, 1 radius, 2 total gap, 3 normal
			// color, 5 title size, 6 title color, 7 gap stroke width.
			this.stepTitles = a.getTextArray(0);
			this.setCount(this.stepTitles.length);
			this.slider.setRadius(a.getDimension(1,
					this.slider.getRadius()));
			this.slider.setNormalColor(a.getColor(3,
					this.slider.getNormalColor()));
			// The selected color comes from the theme, not from the attributes.
			this.slider.setSelectedColor(ThemeService.getColor(R.color.navy_blue));
			this.setTitleSize(a.getDimension(5,
					this.getTitleSize()));
			this.setTitleColor(a.getInt(6, this.getTitleColor()));

			float totalGap = a.getDimension(2,
					this.slider.getGap());
			// Example: a total of 300 px over 5 steps gives textWidth 60; with radius 10 the gap
			// becomes 60 - 20 = 40, so each circle plus its gap takes the same 60 px as each
			// title.
			this.textWidth = totalGap / this.getCount();

			float gap = this.textWidth - (2 * this.slider.getRadius());

			this.slider.setGap(gap);
			this.slider.setCount(this.getCount());
			this.slider.setGapStrokeWidth(a.getDimension(7,
					this.slider.getGapStrokeWidth()));
			this.slider.setActiveCount(0); // default to zero
			// With radius 10 and gap 40, the threshold is 20 + 20 = 40 px.
			this.defaultSelected = (2f * this.slider.getRadius()) + (this.slider.getGap() / 2f);

			// Equal weights give every title one step's share of the width.
			float weight = 1.0f / this.getCount();
			for (CharSequence title : this.stepTitles) {
				TextView titleText = new TextView(context);
				titleText.setGravity(Gravity.CENTER);
				titleText.setLineSpacing(-3f, 1f);
				// define text's layout parameters
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// convert dp to pixels
				int myMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
						context.getResources().getDisplayMetrics());
				lp.setMargins(0, 0, 0, myMarginPx); // left, top, right, bottom
				lp.weight = weight;
				titleText.setText(title);
				titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.titleSize);
				titleText.setTextColor(this.titleColor);
				this.textContainer.addView(titleText, lp);
			}
		} finally {
			a.recycle();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:

			// Shifting left by half a step maps a title's area onto its circle: with textWidth 60,
			// x = 70 gives 40, which selects step 0, and x = 90 gives 60, so ceil((60 - 20 - 20) /
			// 60) = 1.
			float touchX = event.getX() - (this.textWidth / 2f);
			if (touchX <= this.defaultSelected) {
				this.slider.setActiveCount(0);
			} else {
				this.slider.setActiveCountByX(touchX);
			}
			break;

		case MotionEvent.ACTION_CANCEL:
		default:
			break;
		}

		// The listener is called for every event, including cancel, even when the index is
		// unchanged, and returning true keeps the rest of the gesture coming here.
		if (this.sListener != null) {
			this.sListener.onSliderSelected(this, this.slider.getActiveCount());
		}
		return true;
	}

	public int getActiveCount() {
		return this.slider.getActiveCount();
	}

	public void setActiveCount(int count) {
		this.slider.setActiveCount(count);
	}

	public int getCount() {
		return Count;
	}

	public void setCount(int count) {
		Count = count;
	}

	public float getTitleSize() {
		return titleSize;
	}

	public void setTitleSize(float titleSize) {
		this.titleSize = titleSize;
	}

	public int getTitleColor() {
		return titleColor;
	}

	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}
}
