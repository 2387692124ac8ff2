/*
 * Turns window insets into the padding the UI should keep clear of system bars, display cutouts
 * and rounded screen corners. build takes the per-side maximum of bar and cutout insets, raises
 * the left and right sides to at least the corner radius, then either keeps the result, equalizes
 * the two sides, or pads the wider side further, recording which via the centering flags. The
 * other methods turn the final insets into rectangles in px or dp and into offsets that use the
 * raw system insets to re-center content.
 */
package com.ixdaria.android;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.WindowInsets;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import com.ixdaria.android.util.LayoutUtils;
import com.janoside.json.JsonObject;

public class SafeArea {

    /**
     * Final insets chosen by build; every rectangle, inset getter and equals reads these.
     */
    private Insets insetsPx;
    /**
     * Per-side maximum of system bar and cutout insets, before any corner adjustment.
     */
    private Insets systemInsetsPx;
    private Insets imeInsetsPx;
    private int leftCornerRadiusPx;
    private int rightCornerRadiusPx;
    private boolean centeredNaturally = false;
    private boolean centeredArtificially = false;


    public static SafeArea build(AppWindow appWindow, WindowInsetsCompat windowInsets) {
        SafeArea safeArea = new SafeArea();

        Insets systemInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets displayCutoutInsets = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
        Insets imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime());

        final Insets systemInsetPx = Insets.max(systemInsets, displayCutoutInsets);

        safeArea.setSystemInsetsPx(systemInsetPx);
        safeArea.setImeInsetsPx(imeInsets);

        // Used as the corner radius below API 31 or when no platform insets are available, and as
        // extra padding in the uneven case below.
        final int simulatedRadius = Resources.dimenPx(R.dimen.old_device_rounded_corner_simulated_radius);

        int leftCornerRadius = simulatedRadius;
        int rightCornerRadius = simulatedRadius;

        // Rounded-corner radii are read from the platform only on API 31 and up; only the top
        // corners are used for both sides.
        if (Build.VERSION.SDK_INT >= 31) {
            WindowInsets formalWindowInsets = windowInsets.toWindowInsets();
            if (formalWindowInsets != null) {
                leftCornerRadius = LayoutUtils.getTopLeftRoundedCornerRadius(formalWindowInsets);
                rightCornerRadius = LayoutUtils.getTopRightRoundedCornerRadius(formalWindowInsets);
            }
        }

        final int finalLeftCornerRadiusPx = leftCornerRadius;
        final int finalRightCornerRadiusPx = rightCornerRadius;

        safeArea.setLeftCornerRadiusPx(finalLeftCornerRadiusPx);
        safeArea.setRightCornerRadiusPx(finalRightCornerRadiusPx);

        // Each side must clear both its corner radius and its system inset.
        final int left = Math.max(finalLeftCornerRadiusPx, systemInsetPx.left);
        final int right = Math.max(finalRightCornerRadiusPx, systemInsetPx.right);

        final int leftRightDiffPx = Math.abs(left - right);
        // A zero window width makes this infinite whenever the sides differ, so the last branch
        // runs.
        final float leftRightDiffScreenPortion = leftRightDiffPx / (float)appWindow.getWidthPx();

        final float diffCutoff = Resources.floatVal(R.fraction.centered_ui_left_right_diff_screen_portion_cutoff);

        // Example with width 1080 and both radii 40: system left 0 and right 100 give left 40,
        // right 100 and a 60 px difference, about 0.056 of the width. Below the cutoff both sides
        // become 100 and the area is artificially centered; otherwise left stays 40 and right
        // becomes 100 plus the simulated radius.
        if (leftRightDiffPx == 0) {
            safeArea.setInsetsPx(Insets.of(left, systemInsetPx.top, right, systemInsetPx.bottom));
            safeArea.setCenteredNaturally(true);
        } else if (leftRightDiffScreenPortion < diffCutoff) {
            final int equalizedPointPx = Math.max(left, right);
            safeArea.setInsetsPx(Insets.of(equalizedPointPx, systemInsetPx.top, equalizedPointPx, systemInsetPx.bottom));
            safeArea.setCenteredArtificially(true);
        } else {
            // A side whose value came from the system inset rather than the corner radius gets the
            // simulated radius on top; a tie with the radius counts as coming from the radius.
            int actualLeft = (left != finalLeftCornerRadiusPx) ? (left + simulatedRadius) : left;
            int actualRight = (right != finalRightCornerRadiusPx) ? (right + simulatedRadius) : right;
            safeArea.setInsetsPx(Insets.of(actualLeft, systemInsetPx.top, actualRight, systemInsetPx.bottom));
        }

        return safeArea;
    }


    /**
     * Needs all three inset fields set, as build does; the insets are written as their toString
     * text.
     */
    public JsonObject toJson() {
        JsonObject jsonObject = new JsonObject();

        jsonObject.put("insetsPx", insetsPx.toString());
        jsonObject.put("systemInsetsPx", systemInsetsPx.toString());
        jsonObject.put("imeInsetsPx", imeInsetsPx.toString());
        jsonObject.put("leftCornerRadiusPx", leftCornerRadiusPx);
        jsonObject.put("rightCornerRadiusPx", rightCornerRadiusPx);
        jsonObject.put("centeredNaturally", centeredNaturally);
        jsonObject.put("centeredArtificially", centeredArtificially);

        return jsonObject;
    }


    public Rect createInsetRectPx(int viewOrScreenWidthPx, int viewOrScreenHeightPx) {
        return new Rect(getLeftInsetPx(),
                getTopInsetPx(),
                viewOrScreenWidthPx - getRightInsetPx(),
                viewOrScreenHeightPx - getBottomInsetPx());
    }

    public Rect createInsetRectPx(AppWindow window) {
        return new Rect(getLeftInsetPx(),
                getTopInsetPx(),
                window.getWidthPx() - getRightInsetPx(),
                window.getHeightPx() - getBottomInsetPx());
    }

    /**
     * Each px inset is converted to dp and subtracted from the given dp size.
     */
    public RectF createInsetRectDp(float maxWidthDp, float maxHeightDp) {
        return new RectF(AndroidUtils.pxToDp(getLeftInsetPx()),
                AndroidUtils.pxToDp(getTopInsetPx()),
                maxWidthDp - AndroidUtils.pxToDp(getRightInsetPx()),
                maxHeightDp - AndroidUtils.pxToDp(getBottomInsetPx()));
    }

    public RectF createInsetRectDp(AppWindow window) {
        return new RectF(AndroidUtils.pxToDp(getLeftInsetPx()),
                AndroidUtils.pxToDp(getTopInsetPx()),
                window.getWidthDp() - AndroidUtils.pxToDp(getRightInsetPx()),
                window.getHeightDp() - AndroidUtils.pxToDp(getBottomInsetPx()));
    }


    /**
     * Equality looks only at the final insets, not at corner radii, system or IME insets or the
     * centering flags.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof SafeArea) {
            return insetsPx.equals(((SafeArea) other).getInsetsPx());
        }

        return false;
    }

    public Insets getInsetsPx() {
        return insetsPx;
    }

    public void setInsetsPx(Insets insetsPx) {
        this.insetsPx = insetsPx;
    }

    public void setSystemInsetsPx(Insets systemInsetsPx) {
        this.systemInsetsPx = systemInsetsPx;
    }

    public Insets getImeInsetsPx() {
        return imeInsetsPx;
    }

    public void setImeInsetsPx(Insets imeInsetsPx) {
        this.imeInsetsPx = imeInsetsPx;
    }

    public void setLeftCornerRadiusPx(int leftCornerRadiusPx) {
        this.leftCornerRadiusPx = leftCornerRadiusPx;
    }

    public void setRightCornerRadiusPx(int rightCornerRadiusPx) {
        this.rightCornerRadiusPx = rightCornerRadiusPx;
    }

    public int getLeftInsetPx() {
        return insetsPx.left;
    }

    public int getLeftInsetDp() {
        return (int) AndroidUtils.pxToDp(getLeftInsetPx());
    }

    public int getRightInsetPx() {
        return insetsPx.right;
    }

    public int getRightInsetDp() {
        return (int) AndroidUtils.pxToDp(getRightInsetPx());
    }

    public int getTopInsetPx() {
        return insetsPx.top;
    }

    public int getTopInsetDp() {
        return (int) AndroidUtils.pxToDp(getTopInsetPx());
    }

    public int getBottomInsetPx() {
        return insetsPx.bottom;
    }

    public int getBottomInsetDp() {
        return (int) AndroidUtils.pxToDp(getBottomInsetPx());
    }

    /**
     * Nonzero only when the left inset is the larger one: half the difference of the raw system
     * insets. Example: system left 100 and right 0 give 50.
     */
    public int getReCenteringLeftMargin() {
        int reCenteringLeftMargin = 0;

        if (getLeftInsetPx() > getRightInsetPx()) {
            reCenteringLeftMargin = (systemInsetsPx.left - systemInsetsPx.right) / 2;
        }

        return reCenteringLeftMargin;
    }

    public int getReCenteringRightMargin() {
        int reCenteringRightMargin = 0;

        if (getRightInsetPx() > getLeftInsetPx()) {
            reCenteringRightMargin = (systemInsetsPx.right - systemInsetsPx.left) / 2;
        }

        return reCenteringRightMargin;
    }

    /**
     * Half of right minus left system inset, only when artificially centered; the sign follows
     * which side is larger, so left 0 and right 100 give 50.
     */
    public int getArtificialXOffsetPx() {
        int artificialOffsetXPx = 0;

        if (isCenteredArtificially()) {
            artificialOffsetXPx = (systemInsetsPx.right - systemInsetsPx.left) / 2;
        }

        return artificialOffsetXPx;
    }

    public boolean isCentered() {
        return isCenteredNaturally() || isCenteredArtificially();
    }

    public void setCenteredNaturally(boolean centeredNaturally) {
        this.centeredNaturally = centeredNaturally;
    }

    public boolean isCenteredNaturally() {
        return this.centeredNaturally;
    }

    public void setCenteredArtificially(boolean centeredArtificially) {
        this.centeredArtificially = centeredArtificially;
    }

    public boolean isCenteredArtificially() {
        return this.centeredArtificially;
    }
}
