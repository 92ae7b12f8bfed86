package com.brivoto.totalguide.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CustomStepSlider extends View {

	public CustomStepSlider(Context context) {
		super(context);
		initializeStrip();
	}

	public CustomStepSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeStrip();
	}

	private Paint paint;
	private int Count;
	private int normalColor, selectedColor;
	private float radius, gap, gapStrokeWidth;
	/**
	 * -1 means no step is selected, so every circle uses the normal color.
	 */
	private int activeCount = -1; // [0 - (Count-1)]

	/**
	 * Initialize the member variables to the default values
	 */
	private void initializeStrip() {
		this.paint = new Paint();
		this.paint.setAntiAlias(true);

		this.setRadius(10f);
		this.setGap(5f);
		this.setCount(8);
		this.setNormalColor(Color.GRAY);
		this.setSelectedColor(Color.CYAN);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Draw the indicators (circles)
		for (int i = 0; i < this.Count; i++) {
			if (i <= this.activeCount) {
				this.paint.setColor(this.selectedColor);
			} else {
				this.paint.setColor(this.normalColor);
			}

			// The centre of circle i is at i*gap + (2i+1)*radius. With radius 10 and gap 5, the
			// centres fall at 10, 35 and 60.
			canvas.drawCircle((i * this.gap) + ((1 + (2 * i)) * this.radius), // X
					this.radius, // Y
					this.radius, // Radius
					this.paint); // Paint
		}

		// Draw pre-selected range (draw line)
		float originalStrokeWidth = this.paint.getStrokeWidth();
		this.paint.setStrokeWidth(this.getGapStrokeWidth());
		this.paint.setColor(this.selectedColor);
		canvas.drawLine(0f, // Start X
				this.radius, // Start Y
				(this.activeCount * this.gap) + ((this.activeCount + 1) * (2f * this.radius)), // Stop
																								// X
				this.radius, // Stop Y
				this.paint); // Paint

		// Set gap line color
		this.paint.setColor(this.normalColor);
		// Draw the gap part
		canvas.drawLine(
				(this.activeCount * this.gap) + ((this.activeCount + 1) * (2f * this.radius)),// Start X
				this.radius, // Start Y
				(this.Count * this.gap) + (this.Count * (2f * this.radius)), // End X
				this.radius, // End Y
				this.paint); // Paint
		this.paint.setStrokeWidth(originalStrokeWidth);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width is Count diameters plus Count-1 gaps, rounded up. The defaults give 160 + 35 =
		// 195. The height is one diameter.
		int measuredWidth = (int) (Math.ceil((2f * this.radius * this.Count) + // Width for indicators
		(this.gap * (this.Count - 1)))); // Width for gaps

		int measuredHeight = (int) Math.ceil(2f * this.radius);

		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	/* Getters and Setters */
	public int getCount() {
		return Count;
	}

	public void setCount(int count) {
		// Zero or negative counts are ignored.
		if (count > 0) {
			this.Count = count;
			this.invalidate();
		}
	}

	public int getNormalColor() {
		return normalColor;
	}

	public void setNormalColor(int normalColor) {
		this.normalColor = normalColor;
		this.invalidate();
	}

	public int getSelectedColor() {
		return selectedColor;
	}

	public void setSelectedColor(int selectedColor) {
		this.selectedColor = selectedColor;
		this.invalidate();
	}

	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
		this.invalidate();
	}

	public float getGap() {
		return gap;
	}

	public void setGap(float gap) {
		this.gap = gap;
		this.invalidate();
	}

	public void setActiveCount(int activeCount) {
		this.activeCount = activeCount;
		this.invalidate();
	}

	public int getActiveCount() {
		return activeCount;
	}

	public void setActiveCountByX(float X) {
		// This inverts the circle layout. With radius 10 and gap 5, X = 40 gives ceil(12.5/25) =
		// 1. The result is clamped to Count-1.
		this.setActiveCount(Math.min(this.Count - 1, (int) Math.ceil(((X - (this.radius * 2f)) - (this.gap / 2f))
				/ (this.gap + (2f * this.radius)))));
	}

	public float getGapStrokeWidth() {
		return gapStrokeWidth;
	}

	public void setGapStrokeWidth(float gapStrokeWidth) {
		// This setter does not invalidate, so the new width shows at the next draw.
		this.gapStrokeWidth = gapStrokeWidth;
	}
}
