package com.ixdaria.mobilestorm.util;

import android.graphics.Bitmap;

/**
 * The pixels read back from a viewport, and whether they were all one colour.
 */
public class ViewportScreenshot {
    private Bitmap bitmap;
    private boolean blank;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public boolean isBlank() {
        return blank;
    }

    public void setBlank(boolean blank) {
        this.blank = blank;
    }
}
