/*
 * Static shortcuts for reading resource values through AndroidUtils contexts; the two dimension
 * methods read the raw TypedValue so they can convert between dp and px themselves, accepting only
 * those two units. Colors, drawables, bitmaps and dimensions use the UI context, while strings,
 * floats, integers and booleans use the application context.
 */
package com.ixdaria.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.annotation.DimenRes;
import androidx.annotation.FractionRes;
import androidx.core.content.ContextCompat;

public class Resources {

    // Density-based pixel value
    public static int dimenPx(@DimenRes int dimenId) {
        // resolveRefs is true, so a dimension that points at another resource yields the final
        // value. Example: 16dp goes through AndroidUtils.dpToPx and the cast truncates toward
        // zero; an sp or mm value, or a non-dimension resource, throws.
        final TypedValue typedValue = new TypedValue();
        getUIContext().getResources().getValue(dimenId, typedValue, true);

        if (typedValue.type == TypedValue.TYPE_DIMENSION) {
            final float value = TypedValue.complexToFloat(typedValue.data);
            // The low bits of data hold the unit; complexToFloat decodes the number without
            // applying it.
            int unit = (typedValue.data & TypedValue.COMPLEX_UNIT_MASK);

            if (unit == TypedValue.COMPLEX_UNIT_DIP) {
                return (int) AndroidUtils.dpToPx(value);
            } else if (unit == TypedValue.COMPLEX_UNIT_PX) {
                return (int)value;
            } else {
                throw new RuntimeException("Unsupported dimension unit: resourceId=" + dimenId + ", unit=" + unit);
            }
        }

        throw new RuntimeException("Not a dimension: resourceId=" + dimenId);
    }

    /**
     * Mirror of dimenPx: a dp value is returned as written, truncated to int, and a px value is
     * converted through AndroidUtils.pxToDp.
     */
    public static int dimenDp(@DimenRes int dimenId) {
        final TypedValue typedValue = new TypedValue();
        getUIContext().getResources().getValue(dimenId, typedValue, true);

        if (typedValue.type == TypedValue.TYPE_DIMENSION) {
            final float value = TypedValue.complexToFloat(typedValue.data);
            int unit = (typedValue.data & TypedValue.COMPLEX_UNIT_MASK);

            if (unit == TypedValue.COMPLEX_UNIT_DIP) {
                return (int)value;
            } else if (unit == TypedValue.COMPLEX_UNIT_PX) {
                return (int)AndroidUtils.pxToDp(value);
            } else {
                throw new RuntimeException("Unsupported dimension unit: resourceId=" + dimenId + ", unit=" + unit);
            }
        }

        throw new RuntimeException("Not a dimension: resourceId=" + dimenId);
    }

    public static String stringVal(int stringId) {
        return getAppContext().getResources().getString(stringId);
    }

    public static float floatVal(@FractionRes int floatId) {
        return getAppContext().getResources().getFloat(floatId);
    }

    public static int color(int colorId) {
        return ContextCompat.getColor(getUIContext(), colorId);
    }

    public static int intVal(int intId) {
        return getAppContext().getResources().getInteger(intId);
    }

    public static boolean boolVal(int boolId) {
        return getAppContext().getResources().getBoolean(boolId);
    }

    public static Drawable drawable(int drawableId) {
        return ContextCompat.getDrawable(getUIContext(), drawableId);
    }

    /**
     * Decodes a new Bitmap on each call; BitmapFactory returns null when the resource cannot be
     * decoded.
     */
    public static Bitmap bitmap(int bitmapId) {
        return BitmapFactory.decodeResource(getUIContext().getResources(), bitmapId);
    }


    private static Context getAppContext() {
        return AndroidUtils.getAppContext();
    }

    private static Context getUIContext() {
        return AndroidUtils.getUIContext();
    }
}
