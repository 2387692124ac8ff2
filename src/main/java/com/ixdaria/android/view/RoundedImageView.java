package com.ixdaria.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose image is clipped to a rounded rectangle. With setRoundBackground(true) the
 * background is clipped the same way. Clipping is done on the canvas, so it also applies when the
 * view is drawn into a bitmap (ViewUtils.bitmapFromView).
 */
public class RoundedImageView extends ImageView {

    private final Path clipPath = new Path();
    private final RectF clipRect = new RectF();

    private float cornerRadius;
    private boolean roundBackground;

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Radius in pixels; 0 draws square corners.
     */
    public void setCornerRadius(int cornerRadiusPx) {
        if (cornerRadius != cornerRadiusPx) {
            cornerRadius = cornerRadiusPx;
            updateClipPath(getWidth(), getHeight());
            invalidate();
        }
    }

    public void setRoundBackground(boolean roundBackground) {
        if (this.roundBackground != roundBackground) {
            this.roundBackground = roundBackground;
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        updateClipPath(w, h);
    }

    @Override
    public void draw(Canvas canvas) {
        // draw() paints the background and then calls onDraw, so clipping here covers both.
        if (roundBackground && cornerRadius > 0) {
            int saveCount = canvas.save();
            canvas.clipPath(clipPath);
            super.draw(canvas);
            canvas.restoreToCount(saveCount);
        } else {
            super.draw(canvas);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cornerRadius > 0) {
            int saveCount = canvas.save();
            canvas.clipPath(clipPath);
            super.onDraw(canvas);
            canvas.restoreToCount(saveCount);
        } else {
            super.onDraw(canvas);
        }
    }

    private void updateClipPath(int width, int height) {
        clipPath.reset();
        clipRect.set(0, 0, width, height);
        clipPath.addRoundRect(clipRect, cornerRadius, cornerRadius, Path.Direction.CW);
    }
}
