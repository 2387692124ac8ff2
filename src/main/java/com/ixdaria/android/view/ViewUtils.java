package com.ixdaria.android.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * View helpers.
 */
public class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of its measured size. The view must have been
     * measured; it need not be attached. A view changed since it was measured (isLayoutRequested)
     * is measured again at the same size, then laid out at (0, 0), so its children reflect the
     * change. Must run on the main thread.
     */
    public static Bitmap bitmapFromView(View view) {
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();

        if (view.isLayoutRequested()) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        }

        view.layout(0, 0, width, height);

        // Bitmap.createBitmap rejects a zero size, so an unmeasured view gives a 1x1 empty bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }
}
