/*
 * Draws a single horizontal row of equal circles, filling the one at the current position with the
 * selected colour and the rest with the normal colour. Defaults are set in code first and then
 * overridden by any XML attributes. Each setter stores its value and calls invalidate so the next
 * draw shows it. The view's size is computed from radius, gap and count alone.
 */
package com.brivoto.totalguide.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.brivoto.totalguide.R;

public class CircleCounterStrip extends View {

  private Paint paint;
  private int normal;
  private int count;
  private int currentPosition;
  private int selected;
  private float radius;
  private float gap;

  private void initializeStrip() {
    paint = new Paint();
    paint.setAntiAlias(true);
    setRadius(10);
    setGap(5);
    setCount(8);
    setNormalColor(Color.GRAY);
    setSelectedColor(Color.CYAN);
    setCurrentPosition(0);
  }

  public CircleCounterStrip(Context context) {
    super(context);
    initializeStrip();
  }

  public CircleCounterStrip(Context context, AttributeSet attrs) {
    super(context, attrs);
    initializeStrip();

    TypedArray attributes = context.getTheme()
        .obtainStyledAttributes(attrs, R.styleable.CircleStripCounter, 0, 0);

    // indices follow the attribute order of the CircleStripCounter styleable
    try {
      setRadius(attributes.getDimension(0, getRadius()));
      setGap(attributes.getDimension(1, getGap()));
      // Count is applied before the position so that an XML position is checked against the XML
      // count; an out-of-range position is dropped and the earlier value kept.
      setCount(attributes.getInt(2, getCount()));
      setCurrentPosition(
          attributes.getInt(3, getCurrentPosition()));
      setNormalColor(attributes.getColor(4, getNormalColor()));
      setSelectedColor(attributes
          .getColor(5, getSelectedColor()));
    } finally {
      attributes.recycle();
    }
  }

  @Override
  public void onDraw(Canvas canvas) {
    for (int i = 0; i < count; i++) {
      if (i == currentPosition) {
        paint.setColor(selected);
      } else {
        paint.setColor(normal);
      }
      // Each centre skips i diameters and i gaps, plus one radius; with radius 10 and gap 5 the
      // centres sit at x = 10, 35, 60. Every centre's y equals the radius, so the circles touch
      // the top edge.
      canvas.drawCircle((i * 2 + 1) * radius + i * gap, radius, radius, paint);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Width is count diameters plus count - 1 gaps, rounded up, so the defaults give 8 * 20 + 7 *
    // 5 = 195 pixels wide and 20 high. The parent's measure specs are not consulted.
    int width = (int) Math.ceil(radius * 2 * count + (count - 1) * gap);
    int height = (int) Math.ceil(radius * 2);
    setMeasuredDimension(width, height);
  }

  public int getCurrentPosition() {
    return currentPosition;
  }

  public void setCurrentPosition(int currentPosition) {
    // A position outside 0..count-1 is ignored without error, and the current one stays.
    if (currentPosition >= 0 && currentPosition < count) {
      this.currentPosition = currentPosition;
      invalidate();
    }
  }

  public int getCount() {
    return count;
  }

  public void setCount(int count) {
    if (count > 0) {
      this.count = count;
      // Shrinking the count to the current position or below resets the position to the first
      // circle; a count of zero or less is ignored entirely.
      if (currentPosition >= count) {
        currentPosition = 0;
      }
      invalidate();
    }
  }

  public int getNormalColor() {
    return normal;
  }

  public void setNormalColor(int normalColor) {
    normal = normalColor;
    invalidate();
  }

  public int getSelectedColor() {
    return selected;
  }

  public void setSelectedColor(int selectedColor) {
    selected = selectedColor;
    invalidate();
  }

  public float getRadius() {
    return radius;
  }

  public void setRadius(float radius) {
    this.radius = radius;
    invalidate();
  }

  public float getGap() {
    return gap;
  }

  public void setGap(float gap) {
    this.gap = gap;
    invalidate();
  }

}
