/*
 * Draws coloured rectangles, lines and squares as plain Views on top of the main activity's
 * content frame, for checking positions by eye. Every public drawing method ends in
 * debugOverlayView, or in line's rotated copy of it. These turn dp coordinates into pixels, centre
 * a new View on the given point, add it to the android.R.id.content FrameLayout and file it under
 * a caller-chosen group name. The static overlayGroups map is the only shared state: toggleGroup
 * and deleteGroup look views up there to hide, show or remove them. Every call creates or touches
 * Views, so it belongs on the main thread.
 */
package com.ixdaria.android.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SizeF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility to draw debug overlay items to find issues with layout and position.
 */

public class DebugOverlay {
    /**
     * Group name to the views drawn under it, kept in drawing order; a group exists from its first
     * successful draw until deleteGroup.
     */
    private static final Map<String, List<View>> overlayGroups = new HashMap<>();

    // Draw a square with sides of 8 centered at the specified position.
    public static void square(String group, float x, float y) {
        square(group, x, y, Color.RED);
    }

    public static void square(String group, float x, float y, int color) {
        debugOverlayView(group, new PointF(x, y), new SizeF(8, 8), color);
    }

    // Draw a vertical line at the given x position from top to bottom of screen.
    public static void verticalLine(String group, float x) {
        verticalLine(group, x, Color.RED);
    }

    public static void verticalLine(String group, float x, int color) {
        // The point is the view's centre, so the 5000 dp strip is centred on y = 0 rather than
        // starting there.
        debugOverlayView(group, new PointF(x, 0), new SizeF(1, 5000), color);
    }

    // Draw a horizontal line at the given y position from left to right of the screen.
    public static void horizontalLine(String group, float y) {
        horizontalLine(group, y, Color.RED);
    }

    public static void horizontalLine(String group, float y, int color) {
        debugOverlayView(group, new PointF(0, y), new SizeF(5000, 1), color);
    }

    public static void rect(String group, RectF rect, int color) {
        // Each edge is a one-dp strip centred on the middle of its side, because debugOverlayView
        // centres views on the given point; the four calls give the outline, not a filled rect.
        debugOverlayView(group, new PointF(rect.centerX(), rect.top), new SizeF(rect.width(), 1), color);
        debugOverlayView(group, new PointF(rect.centerX(), rect.bottom), new SizeF(rect.width(), 1), color);
        debugOverlayView(group, new PointF(rect.left, rect.centerY()), new SizeF(1, rect.height()), color);
        debugOverlayView(group, new PointF(rect.right, rect.centerY()), new SizeF(1, rect.height()), color);
    }

    /**
     * Builds a length-by-1 dp strip centred on the segment's midpoint and rotates it about its own
     * centre, which is the default pivot, so its ends meet from and to. For example, from (0,0) to
     * (3,4) gives length 5, centre (1.5,2) and an angle of about 53.13 degrees.
     */
    public static void line(String group, PointF from, PointF to, int color) {
        float dx = to.x - from.x;
        float dy = to.y - from.y;
        float length = (float) Math.sqrt(dx * dx + dy * dy);

        // A zero-length segment draws nothing, and it also does not create the group entry.
        if (length == 0) {
            return;
        }

        float angleRadians = (float) Math.atan2(dy, dx);
        float angleDegrees = (float) Math.toDegrees(angleRadians);

        float centerX = (from.x + to.x) / 2f;
        float centerY = (from.y + to.y) / 2f;

        SizeF rectSize = new SizeF(length, 1);

        Activity activity = (Activity) DependencyInjector.getObjectWithGlobalId("MainActivity");
        float x = AndroidUtils.dpToPx(centerX);
        float y = AndroidUtils.dpToPx(centerY);
        float w = AndroidUtils.dpToPx(rectSize.getWidth());
        float h = AndroidUtils.dpToPx(rectSize.getHeight());

        FrameLayout rootContainer = activity.findViewById(android.R.id.content);  // The root FrameLayout

        View rectView = new View(activity);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) w, (int) h);
        rectView.setLayoutParams(layoutParams);
        // setX and setY place the top-left corner, so half the pixel size is subtracted to centre
        // the strip before rotation.
        rectView.setX(x - (w / 2f));
        rectView.setY(y - (h / 2f));
        rectView.setBackgroundColor(color);
        rectView.setRotation(angleDegrees);
        // Maximum elevation puts the overlay above any sibling in the content frame that has a
        // lower elevation.
        rectView.setElevation(Float.MAX_VALUE);

        rootContainer.addView(rectView);

        List<View> list = overlayGroups.get(group);

        if (list == null) {
            list = new ArrayList<>();
            overlayGroups.put(group, list);
        }

        list.add(rectView);

    }

    public static void toggleGroup(String group) {
        List<View> list = overlayGroups.get(group);

        if (list != null) {
            for (View view : list) {
                float alpha = view.getAlpha();
                // Flips between fully shown and hidden; any alpha other than exactly 1 becomes 1,
                // and an unknown group is ignored.
                view.setAlpha(alpha == 1f ? 0f : 1f);
            }
        }
    }

    public static void deleteGroup(String group) {
        List<View> list = overlayGroups.get(group);

        if (list != null) {
            for (View view : list) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }

        overlayGroups.remove(group);
    }

    /**
     * Shared path for the axis-aligned shapes: the dp inputs go through AndroidUtils.dpToPx and
     * sizes are truncated to whole pixels for the layout params. If dpToPx gives x = 200 and w =
     * 16, the view's left edge lands at 192.
     */
    private static void debugOverlayView(String group, PointF at, SizeF size, int color) {
        Activity activity = (Activity) DependencyInjector.getObjectWithGlobalId("MainActivity");

        float x = AndroidUtils.dpToPx(at.x);
        float y = AndroidUtils.dpToPx(at.y);
        float w = AndroidUtils.dpToPx(size.getWidth());
        float h = AndroidUtils.dpToPx(size.getHeight());

        FrameLayout rootContainer = activity.findViewById(android.R.id.content);  // The root FrameLayout

        View rectView = new View(activity);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) w, (int) h);
        rectView.setLayoutParams(layoutParams);
        rectView.setX(x - (w / 2f));
        rectView.setY(y - (h / 2f));
        rectView.setBackgroundColor(color);
        rectView.setElevation(Float.MAX_VALUE);

        rootContainer.addView(rectView);

        List<View> list = overlayGroups.get(group);

        if (list == null) {
            list = new ArrayList<>();
            overlayGroups.put(group, list);
        }

        list.add(rectView);
    }
}
