package com.ixdaria.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.ContentFrameLayout;

/**
 * Draw a vertical gradient filled rounded rectangle with an optional border and a pointer on one edge.
 *
 * The padding is extended on the pointer's edge so that content stays inside the bubble body.
 */
public class ChatBubbleLayout extends ContentFrameLayout
{
	public enum PointerPosition
	{
		TOP, BOTTOM, LEFT, RIGHT;
	}

	/**
	 * Converts dp to px using the screen density; for example, 12dp at density 2.0 gives 24px.
	 */
	private static float dp(Context context, float sizeInDp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeInDp, context.getResources().getDisplayMetrics());
	}

	private PointerPosition pointerPosition = PointerPosition.BOTTOM;
	private float pointerWidthPx;
	private float pointerHeightPx;
	private float cornerRadiusPx;

	private int gradientTopColor = Color.parseColor("#0A84FF"); // iOS-like blue
	private int gradientBottomColor = Color.parseColor("#BF5AF2"); // iOS-like purple

	private int borderColor = Color.TRANSPARENT;
	private float borderWidthPx = 0f;

	/**
	 * The caller's own padding. The pointer's extra padding is only added when values are pushed
	 * to super.setPadding, so these stay free of it.
	 */
	private int basePaddingLeft = 0;
	private int basePaddingTop = 0;
	private int basePaddingRight = 0;
	private int basePaddingBottom = 0;

	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path bubblePath = new Path();
	private final RectF roundRect = new RectF();

	{
		// An instance initializer runs after the superclass constructor, so getContext() is
		// already set here. The default sizes depend on the screen density.
		pointerWidthPx = dp(getContext(), 20f);
		pointerHeightPx = dp(getContext(), 12f);
		cornerRadiusPx = dp(getContext(), 12f);

		fillPaint.setStyle(Paint.Style.FILL);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public ChatBubbleLayout(Context context) {
		super(context);
		init(context);
	}

	public ChatBubbleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ChatBubbleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		// ViewGroups skip onDraw by default, so without this the bubble would never paint.
		setWillNotDraw(false);
		// Keep any padding already applied by the superclass constructor (for example from XML).
		basePaddingLeft = getPaddingLeft();
		basePaddingTop = getPaddingTop();
		basePaddingRight = getPaddingRight();
		basePaddingBottom = getPaddingBottom();
		applyInternalPadding();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updatePathAndGradient(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		if (w <= 0 || h <= 0) return;

		// Fill first, then stroke, so the border sits on top of the fill's edge.
		canvas.drawPath(bubblePath, fillPaint);
		// The border is drawn only when the width is positive and the color is not fully
		// transparent.
		if (borderWidthPx > 0f && borderColor != Color.TRANSPARENT) {
			canvas.drawPath(bubblePath, strokePaint);
		}
	}

	/**
	 * Every setter calls this. Before the first layout the size is zero and nothing happens;
	 * onSizeChanged rebuilds the shape once a real size is known.
	 */
	private void updatePathAndGradient(int w, int h) {
		if (w <= 0 || h <= 0) return;

		// Vertical gradient over the full view height
		fillPaint.setShader(new LinearGradient(0f, 0f, 0f, h, gradientTopColor, gradientBottomColor, Shader.TileMode.CLAMP));

		// Body area (after considering pointer and stroke inset)
		float strokeInset = borderWidthPx * 0.5f;
		// The stroke is centered on the path, so the body is inset by half its width to keep it
		// inside the view. For example, a 4px border gives a 2px inset on each side.
		float left = strokeInset;
		float top = strokeInset;
		float right = w - strokeInset;
		float bottom = h - strokeInset;

		// Reserve space for the pointer on its edge
		switch (pointerPosition) {
			// The pointer's height is taken from the body on its edge, so the triangle's tip lands
			// on the stroke inset line. For example, h=100, no border, a 12px pointer at the
			// BOTTOM: the body bottom is 88 and the tip is at 100.
			case TOP:
				top += pointerHeightPx;
				break;
			case BOTTOM:
				bottom -= pointerHeightPx;
				break;
			case LEFT:
				left += pointerHeightPx;
				break;
			case RIGHT:
				right -= pointerHeightPx;
				break;
		}

		// The radius is clamped to half the body's shorter side so that opposite arcs never cross.
		// For example, a 40px tall body with a 30px radius gets r=20.
		roundRect.set(left, top, right, bottom);

		// Corner radius, limited to half of the smaller body side
		float r = Math.min(cornerRadiusPx, Math.min(roundRect.width(), roundRect.height()) * 0.5f);

		// Start building the path at the top-left corner, going clockwise
		float cx = roundRect.centerX();
		float cy = roundRect.centerY();

		bubblePath.reset();

		// TOP LEFT CORNER
		bubblePath.moveTo(roundRect.left + r, roundRect.top);

		// TOP EDGE
		if (pointerPosition == PointerPosition.TOP) {
			// The pointer base is centered on the body. It stays on the straight part of the edge
			// only while pointerWidthPx is at most the side length minus 2r.
			bubblePath.lineTo(cx - pointerWidthPx * 0.5f, roundRect.top);
			bubblePath.lineTo(cx, roundRect.top - pointerHeightPx);
			bubblePath.lineTo(cx + pointerWidthPx * 0.5f, roundRect.top);
		}
		bubblePath.lineTo(roundRect.right - r, roundRect.top);

		// TOP RIGHT CORNER
		RectF arcRect = new RectF(roundRect.right - 2 * r, roundRect.top, roundRect.right, roundRect.top + 2 * r);
		// Angles are in degrees, with 0 pointing right and increasing clockwise because y points
		// down, so 270 is the top of the arc. arcTo joins the current point to the arc's start
		// with a line.
		bubblePath.arcTo(arcRect, 270, 90);

		// RIGHT EDGE
		if (pointerPosition == PointerPosition.RIGHT) {
			bubblePath.lineTo(roundRect.right, cy - pointerWidthPx * 0.5f);
			bubblePath.lineTo(roundRect.right + pointerHeightPx, cy);
			bubblePath.lineTo(roundRect.right, cy + pointerWidthPx * 0.5f);
		}
		bubblePath.lineTo(roundRect.right, roundRect.bottom - r);

		// BOTTOM RIGHT CORNER
		arcRect = new RectF(roundRect.right - 2 * r, roundRect.bottom - 2 * r, roundRect.right, roundRect.bottom);
		bubblePath.arcTo(arcRect, 0, 90);

		// BOTTOM EDGE
		if (pointerPosition == PointerPosition.BOTTOM) {
			bubblePath.lineTo(cx + pointerWidthPx * 0.5f, roundRect.bottom);
			bubblePath.lineTo(cx, roundRect.bottom + pointerHeightPx);
			bubblePath.lineTo(cx - pointerWidthPx * 0.5f, roundRect.bottom);
		}
		bubblePath.lineTo(roundRect.left + r, roundRect.bottom);

		// BOTTOM LEFT CORNER
		arcRect = new RectF(roundRect.left, roundRect.bottom - 2 * r, roundRect.left + 2 * r, roundRect.bottom);
		bubblePath.arcTo(arcRect, 90, 90);

		// LEFT EDGE
		if (pointerPosition == PointerPosition.LEFT) {
			bubblePath.lineTo(roundRect.left, cy + pointerWidthPx * 0.5f);
			bubblePath.lineTo(roundRect.left - pointerHeightPx, cy);
			bubblePath.lineTo(roundRect.left, cy - pointerWidthPx * 0.5f);
		}
		bubblePath.lineTo(roundRect.left, roundRect.top + r);

		// Close the last corner
		arcRect = new RectF(roundRect.left, roundRect.top, roundRect.left + 2 * r, roundRect.top + 2 * r);
		bubblePath.arcTo(arcRect, 180, 90);

		bubblePath.close();

		invalidate();
	}

	/**
	 * The pointer height is rounded up so content never reaches into the pointer; for example,
	 * 12.5px gives 13. This uses super.setPadding so the base values are not overwritten.
	 */
	private void applyInternalPadding() {
		int extraTop = 0, extraRight = 0, extraBottom = 0, extraLeft = 0;

		switch (pointerPosition) {
			case TOP:
				extraTop = (int) Math.ceil(pointerHeightPx);
				break;
			case BOTTOM:
				extraBottom = (int) Math.ceil(pointerHeightPx);
				break;
			case LEFT:
				extraLeft = (int) Math.ceil(pointerHeightPx);
				break;
			case RIGHT:
				extraRight = (int) Math.ceil(pointerHeightPx);
				break;
		}

		super.setPadding(
				basePaddingLeft + extraLeft,
				basePaddingTop + extraTop,
				basePaddingRight + extraRight,
				basePaddingBottom + extraBottom);
	}

	// Remember user padding so we can layer our pointer padding on top.
	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		basePaddingLeft = left;
		basePaddingTop = top;
		basePaddingRight = right;
		basePaddingBottom = bottom;
		applyInternalPadding();
	}

	/** Choose where the pointer appears. */
	public void setPointerPosition(PointerPosition position) {
		// Null is ignored and the same position is a no-op. Padding and path must both change,
		// because the pointer moves to a different edge.
		if (position != null && pointerPosition != position) {
			pointerPosition = position;
			applyInternalPadding();
			updatePathAndGradient(getWidth(), getHeight());
		}
	}

	public PointerPosition getPointerPosition() {
		return pointerPosition;
	}

	/** Pointer triangle dimensions in px. */
	public void setPointerSizePx(float widthPx, float heightPx) {
		// Negative sizes are clamped to 0.
		this.pointerWidthPx = Math.max(0, widthPx);
		this.pointerHeightPx = Math.max(0, heightPx);
		applyInternalPadding();
		updatePathAndGradient(getWidth(), getHeight());
	}

	/** Corner radius for the rounded rect, in px. */
	public void setCornerRadiusPx(float cornerRadiusPx) {
		this.cornerRadiusPx = Math.max(0, cornerRadiusPx);
		updatePathAndGradient(getWidth(), getHeight());
	}

	/** Set the top color of the vertical gradient. */
	public void setGradientTopColor(int topColor) {
		this.gradientTopColor = topColor;
		updatePathAndGradient(getWidth(), getHeight());
	}

	public void setGradientBottomColor(int bottomColor) {
		this.gradientBottomColor = bottomColor;
		updatePathAndGradient(getWidth(), getHeight());
	}

	/** Optional stroke around the bubble. */
	public void setBorder(int colorAndroid, float widthPx) {
		// The border width changes the stroke inset, so the path is rebuilt, not just redrawn.
		this.borderColor = colorAndroid;
		this.borderWidthPx = Math.max(0, widthPx);
		strokePaint.setColor(borderColor);
		strokePaint.setStrokeWidth(borderWidthPx);
		updatePathAndGradient(getWidth(), getHeight());
	}
}
