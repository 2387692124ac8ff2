/*
 * Draws text with an outline whose color and width come from XML attributes or the setters. When
 * the width is not positive or the color is fully transparent it draws normally; otherwise onDraw
 * reuses the view's own paint for a stroke pass in the stroke color and a fill pass in the
 * original colors. The drawing flag stops the setTextColor calls inside onDraw from requesting
 * another redraw.
 */
package com.ixdaria.android.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixdaria.android.R;

// Draws the text twice: first as a stroked outline, then filled on top.
public class OutlineTextView extends TextView
{
	private int strokeColor;
	private float strokeWidth;
	/**
	 * True only inside the two-pass onDraw, where invalidate is ignored.
	 */
	private boolean drawing;

	public OutlineTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttrs(context, attrs);
	}

	public OutlineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttrs(context, attrs);
	}

	/**
	 * Reads no attributes, so color and width stay 0 and text draws plainly until the setters are
	 * called.
	 */
	public OutlineTextView(Context context) {
		super(context);
	}

	private void readAttrs(Context context, AttributeSet attr) {
		TypedArray ta = context.obtainStyledAttributes(attr, R.styleable.OutlineTextView, 0, 0);
		strokeColor = ta.getColor(R.styleable.OutlineTextView_strokeColor, 0);
		strokeWidth = ta.getDimensionPixelOffset(R.styleable.OutlineTextView_strokeWidth, 0);
		ta.recycle();
	}

	public void setStrokeColor(int color) {
		strokeColor = color;
		invalidate();
	}

	public void setStrokeWidth(float width) {
		strokeWidth = width;
		invalidate();
	}

	// Ignore invalidations caused by the color changes made while drawing
	@Override
	public void invalidate() {
		if (drawing) return;
		super.invalidate();
	}

	@Override
	public boolean hasOverlappingRendering() {
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (strokeWidth <= 0 || Color.alpha(strokeColor) == 0) {
			super.onDraw(canvas);
			return;
		}

		drawing = true;
		// The whole ColorStateList is kept so the fill pass restores state-dependent colors, not
		// just the current one.
		ColorStateList textColor = getTextColors();

		Paint paint = getPaint();

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setStrokeJoin(Paint.Join.ROUND);
		setTextColor(strokeColor);
		super.onDraw(canvas);

		// Resetting to FILL matters because the paint is shared with later plain draws.
		paint.setStyle(Paint.Style.FILL);
		setTextColor(textColor);
		super.onDraw(canvas);

		drawing = false;
	}
}
