/*
 * Progress and color setters change only the stored value or the two anti-aliased paints, then
 * request a redraw. onDraw works out the square from the current size and padding on every pass,
 * so it needs no size-change hook. Drawing runs in a fixed order: the filled wedge first, then the
 * 1dp outline on top.
 */
package com.ixdaria.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Progress shown as a pie: a circle outline filled clockwise from 12 o'clock by the progress
 * (0..1), both in the pie color. The circle is the largest that fits inside the padding.
 */
public class PieProgressView extends View {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF pieRect = new RectF();

    private float progress;

    public PieProgressView(Context context) {
        this(context, null);
    }

    public PieProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        fillPaint.setStyle(Paint.Style.FILL);

        outlinePaint.setStyle(Paint.Style.STROKE);
        // 1dp is converted to pixels for this screen. onDraw shrinks the circle by half this width
        // on each side so the stroke is not cut off at the content edge.
        outlinePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));

        setPieColor(Color.WHITE);
    }

    /**
     * Clamped to 0..1.
     */
    public void setProgress(float progress) {
        float clamped = Math.max(0f, Math.min(1f, progress));

        // Clamping comes before the comparison, so values outside the range that clamp the same
        // way cause no redraw. For example, setProgress(1.5) followed by setProgress(2) stores 1
        // once and invalidates once.
        if (clamped != this.progress) {
            this.progress = clamped;
            invalidate();
        }
    }

    public void setPieColor(int color) {
        fillPaint.setColor(color);
        outlinePaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float inset = outlinePaint.getStrokeWidth() / 2f;
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Example: content of 100x60 with a 3px stroke gives an inset of 1.5 and a diameter of 60
        // - 3 = 57. Zero or negative content skips drawing entirely.
        float diameter = Math.min(contentWidth, contentHeight) - 2f * inset;

        if (diameter <= 0) {
            return;
        }

        // Centers the square along both axes: left = paddingLeft + (100 - 57) / 2 = paddingLeft +
        // 21.5 and top = paddingTop + 1.5, which leaves room for half the stroke.
        float left = getPaddingLeft() + (contentWidth - diameter) / 2f;
        float top = getPaddingTop() + (contentHeight - diameter) / 2f;
        pieRect.set(left, top, left + diameter, top + diameter);

        if (progress > 0f) {
            // -90 degrees is 12 o'clock, and a positive sweep runs clockwise. useCenter=true
            // closes the arc into a wedge, so progress 0.25 fills a 90-degree quarter.
            canvas.drawArc(pieRect, -90f, 360f * progress, true, fillPaint);
        }

        // Drawn after the fill so the outline stays visible over the wedge's edge.
        canvas.drawOval(pieRect, outlinePaint);
    }
}
