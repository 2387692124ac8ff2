package com.ixdaria.android.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Helpers for recoloring images.
 */
public class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * A new (mutated) copy of the drawable whose pixels are multiplied by the color, so a white
     * image takes the color and its shading and transparency are kept. Other users of the same
     * drawable resource are not affected. Null if the resource has no drawable.
     */
    public static Drawable getColorizedDrawable(Context context, int drawableId, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);

        if (drawable == null) {
            return null;
        }

        Drawable colorized = drawable.mutate();
        colorized.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));

        return colorized;
    }
}
