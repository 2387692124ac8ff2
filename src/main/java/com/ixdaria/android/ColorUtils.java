/*
 * Static helpers that turn normalized 0–1 components into packed ARGB ints and map a 0–1 fraction
 * onto a six-stop color ramp.
 */
package com.ixdaria.android;

import android.graphics.Color;

public class ColorUtils {
    public static int getAndroidColor(float[] color) {
        // Always fully opaque and reads only the first three array elements; components are
        // rounded, so 0.5 becomes 128.
        return Color.argb(255, Math.round(color[0] * 255), Math.round(color[1] * 255), Math.round(color[2] * 255));
    }

    /**
     * Take the normalized argb components and make them a color int
     * @param a alpha float 0-1
     * @param r red
     * @param g green
     * @param b blue
     * @return the color int
     */
    public static int colorFromNormalizedArgb(double a, double r, double g, double b) {
        // Components are truncated rather than rounded, so 0.5 becomes 127, unlike
        // getAndroidColor.
        return Color.argb((int) (a * 255), (int) (r * 255), (int) (g * 255), (int) (b * 255));
    }

    public static int rainbowColor(float pct) {
        pct = Math.max(0f, Math.min(1f, pct));

        int[] colorMapping = new int[] {
                    0xFFFF0000,
                    0xFFFFA500,
                    0xFFFFFF00,
                    0xFF00FF00,
                    0xFF0000FF,
                    0xFFFF00FF
        };
        // For example, pct 0.5 gives scaledValue 2.5, so lowIndex is 2 and delta is 0.5, and each
        // channel lands halfway between stops 2 and 3.
        float scaledValue = pct * (colorMapping.length-1);
        int lowIndex = (int) Math.floor(scaledValue);
        float delta = scaledValue - lowIndex;
        int bottomColor = colorMapping[lowIndex];
        // At pct 1, lowIndex is 5 and delta is 0; the clamp keeps the upper index at 5 instead of
        // running past the array.
        int topColor = colorMapping[Math.min(colorMapping.length-1, lowIndex + 1)];

        return Color.argb(
                (int) (Color.alpha(bottomColor) + (Color.alpha(topColor) - Color.alpha(bottomColor)) * delta),
                (int) (Color.red(bottomColor) + (Color.red(topColor) - Color.red(bottomColor)) * delta),
                (int) (Color.green(bottomColor) + (Color.green(topColor) - Color.green(bottomColor)) * delta),
                (int) (Color.blue(bottomColor) + (Color.blue(topColor) - Color.blue(bottomColor)) * delta));
    }
}
