/*
 * Captures an activity window's size in pixels and density-independent pixels, along with the
 * display density, a derived UI scale and the aspect ratio, and answers form-factor questions from
 * them. fromActivity is the only code that fills the density, dp, scale and ratio fields: it takes
 * the pixel size from the laid-out content view, the window metrics API or the real display
 * metrics, then derives dp and the ratio from that size. Every query reads only these stored
 * values, so an instance is a snapshot that changes only through fromActivity or the pixel
 * setters.
 */
package com.ixdaria.android;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.View;

import com.janoside.json.JsonObject;

import java.util.Objects;

/**
 * Contains information about the Activity window size, and aggregate information
 **/
public class AppWindow {
    /**
     * Smallest-side threshold in dp; isTablet is true at or above it.
     */
    public static final int TabletSmallestWidthDp = 600;

    private int widthPx = 0;
    private int heightPx = 0;
    private float widthDp = 0;
    private float heightDp = 0;
    private float density = 0;
    private int densityDpi = 0;
    private float uiScale = 1.0f;
    /**
     * Width divided by height in pixels; it stays 0 unless fromActivity sets it.
     */
    private float aspectRatio;

    public static AppWindow fromActivity(Activity activity) {
        AppWindow appWindow = new AppWindow();
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();

        View contentView = activity.findViewById(android.R.id.content);
        // The content view has a size only after layout; before that its width or height is 0 and
        // the code falls through to the window or display metrics.
        if (contentView != null && contentView.getWidth() > 0 && contentView.getHeight() > 0) {
            appWindow.widthPx = contentView.getWidth();
            appWindow.heightPx = contentView.getHeight();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Reached on API 30 (R) and later when the content view has no size yet.
            Rect bounds = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
            Rect maxBounds = activity.getWindowManager().getMaximumWindowMetrics().getBounds();

            // take the smaller of the current and the maximum window bounds
            appWindow.widthPx = Math.min(bounds.width(), maxBounds.width());
            appWindow.heightPx = Math.min(bounds.height(), maxBounds.height());
        } else {
            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            // Before API 30, getRealMetrics reports the full display size, including areas taken
            // by system bars.
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(realDisplayMetrics);
            appWindow.widthPx = realDisplayMetrics.widthPixels;
            appWindow.heightPx = realDisplayMetrics.heightPixels;
        }

        appWindow.density = displayMetrics.density;
        appWindow.densityDpi = displayMetrics.densityDpi;
        // Uses the same resource display metrics as density and densityDpi.
        appWindow.uiScale = getUiScale(displayMetrics);

        // For example, 1080 px at density 2.625 gives about 411.4 dp.
        appWindow.widthDp = appWindow.widthPx / appWindow.density;
        appWindow.heightDp = appWindow.heightPx / appWindow.density;

        // The cast makes this a float division, so 1080 / 2340 gives about 0.46 instead of 0, and
        // a zero height gives Infinity or NaN rather than an exception.
        appWindow.aspectRatio = (float) appWindow.widthPx / appWindow.heightPx;

        return appWindow;
    }

    // Derive a UI scale from the physical pixels-per-inch values (xdpi/ydpi) compared to the
    // logical densityDpi. Falls back to the display density when the physical values are unusable.
    public static float getUiScale(DisplayMetrics displayMetrics) {
        float xdpi = displayMetrics.xdpi;
        float ydpi = displayMetrics.ydpi;
        // Non-positive physical values make the ratio meaningless, so the logical density factor
        // is returned instead.
        if (xdpi <= 0.0f || ydpi <= 0.0f)
            return displayMetrics.density;

        // geometric mean of the horizontal and vertical physical densities
        float uiScale = (float) Math.sqrt(xdpi * ydpi);

        // compare the logical density (densityDpi) to the physical pixel density
        if (uiScale <= 0.0f)
            return displayMetrics.density;

        // For example, xdpi 400 and ydpi 410 give sqrt(164000) ≈ 405, and with densityDpi 420 the
        // scale is about 1.04.
        return displayMetrics.densityDpi / uiScale;
    }

    /**
     * Serializes the measured and derived fields except uiScale, which is not written.
     */
    public JsonObject toJson() {
        JsonObject jobj = new JsonObject();

        jobj.put("widthPx", widthPx);
        jobj.put("heightPx", heightPx);
        jobj.put("widthDp", widthDp);
        jobj.put("heightDp", heightDp);
        jobj.put("density", density);
        jobj.put("densityDpi", densityDpi);
        jobj.put("aspectRatio", aspectRatio);

        return jobj;
    }

    public Size getSizePx() {
        return new Size(widthPx, heightPx);
    }

    public int getWidthPx() {
        return widthPx;
    }

    /**
     * Changes only the pixel field, so dp values and aspectRatio keep their earlier values;
     * isTablet, isSquareish and isTall still use them, while isPortrait, isLandscape and equals
     * see the new size.
     */
    public void setWidthPx(int widthPx) {
        this.widthPx = widthPx;
    }

    public int getHeightPx() {
        return heightPx;
    }

    public void setHeightPx(int heightPx) {
        this.heightPx = heightPx;
    }

    public float getWidthDp() {
        return widthDp;
    }

    public float getHeightDp() {
        return heightDp;
    }

    /**
     * window display density, i.e., 1.5 means 'hdpi'
     **/
    public float getDensity() {
        return density;
    }

    /**
     * Window density in dpi, i.e., 240 means 'hdpi'
     **/
    public int getDensityDpi() {
        return densityDpi;
    }

    /**
     * Synthesized UI drawing scale, see getUiScale(DisplayMetrics).
     **/
    public float getUiScale() {
        return uiScale;
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public float getSmallerDimensionDp() {
        return Math.min(widthDp, heightDp);
    }

    public int getSmallerDimensionPx() {
        return Math.min(widthPx, heightPx);
    }

    public float getLargerDimensionDp() {
        return Math.max(widthDp, heightDp);
    }

    public int getLargerDimensionPx() {
        return Math.max(widthPx, heightPx);
    }

    public boolean isTablet() {
        // For example, 800 x 1280 px at density 2 is 400 x 640 dp, so the smaller side is 400 and
        // the result is false.
        return getSmallerDimensionDp() >= TabletSmallestWidthDp;
    }

    public float getLandscapeAspectRatio() {
        // Larger over smaller, so the result is at least 1 and the same in either orientation:
        // 1080 x 2340 gives about 2.17.
        return getLargerDimensionDp() / getSmallerDimensionDp();
    }

    public float getPortraitAspectRatio() {
        return 1.0f / getLandscapeAspectRatio();
    }

    public boolean isPortrait() {
        // A window with equal sides is neither portrait nor landscape.
        return widthPx < heightPx;
    }

    public boolean isLandscape() {
        return heightPx < widthPx;
    }

    public boolean isSquareish() {
        // Both bounds are exclusive; 1000 x 900 gives about 1.11, which counts as squareish.
        return aspectRatio < 1.25f && aspectRatio > .8f;
    }

    public boolean isTall() {
        // Uses width over height, so a landscape window never counts as tall; 1080 x 2340 gives
        // about 0.46, which does.
        return aspectRatio < .55f;
    }

    // windows are equal when their pixel sizes match
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AppWindow))
            return false;

        AppWindow obj = (AppWindow) o;
        // Density, dp and uiScale are ignored, so windows with the same pixel size at different
        // densities compare equal; hashCode uses the same two fields to stay consistent.
        return widthPx == obj.widthPx && heightPx == obj.heightPx;
    }

    @Override
    public int hashCode() {
        return Objects.hash(widthPx, heightPx);
    }
}
