/*
 * Draws a vertical linear gradient over its whole bounds, from a theme color to a darkened copy of
 * it; the constructor resolves the colors and the offset once, onBoundsChange rebuilds the shader
 * for each new size, and draw only fills the bounds with that paint.
 */
package com.ixdaria.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.ixdaria.android.R;

/**
 * Window background: the theme's background color (android:colorBackground) at the top, darkening
 * toward the bottom. With an action bar the gradient starts below the bar (the theme's
 * actionBarSize), so the area behind the bar is one flat color.
 */
public class BackgroundGradientDrawable extends Drawable {

    /**
     * Share of black mixed into the background color at the bottom edge.
     */
    private static final float BottomDarkening = 0.2f;

    /**
     * Carries the gradient shader, plus any alpha and color filter set from outside.
     */
    private final Paint paint = new Paint();
    private final int topColor;
    private final int bottomColor;
    /**
     * Height of the theme's action bar in pixels, or 0 without one; e.g. 56dp at density 3 gives
     * 168.
     */
    private final int gradientStartOffsetPx;

    public BackgroundGradientDrawable(Context context, boolean hasActionBar) {
        TypedValue value = new TypedValue();

        // resolveAttribute succeeds for any value type, so the type check lets data be used only
        // when it is a color int; anything else falls back to white.
        if (context.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            topColor = value.data;
        } else {
            topColor = Color.WHITE;
        }

        // Keeps topColor's alpha and scales each RGB channel by 0.8.
        bottomColor = darken(topColor, BottomDarkening);

        // The same TypedValue is reused; this call overwrites what the color lookup left in it.
        if (hasActionBar && context.getTheme().resolveAttribute(R.attr.actionBarSize, value, true)) {
            gradientStartOffsetPx = TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        } else {
            gradientStartOffsetPx = 0;
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // E.g. bounds 0..1000 with a 168px offset start the gradient at 168; min keeps the start
        // from falling below the bottom edge on short bounds.
        float gradientTop = Math.min(bounds.top + gradientStartOffsetPx, bounds.bottom);
        // CLAMP fills everything above gradientTop with topColor.
        paint.setShader(new LinearGradient(0, gradientTop, 0, bounds.bottom, topColor, bottomColor, Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // darken keeps alpha, so both colors share it; any paint alpha below 255 makes the result
        // translucent.
        boolean opaque = paint.getAlpha() == 255 && Color.alpha(topColor) == 255 && Color.alpha(bottomColor) == 255;

        return opaque ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }

    private static int darken(int color, float amount) {
        float keep = 1f - amount;

        // E.g. gray (128,128,128) with amount 0.2 gives 128 × 0.8 = 102.4, rounded to 102 in each
        // channel.
        return Color.argb(Color.alpha(color),
                Math.round(Color.red(color) * keep),
                Math.round(Color.green(color) * keep),
                Math.round(Color.blue(color) * keep));
    }
}
