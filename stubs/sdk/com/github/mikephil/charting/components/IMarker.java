// Stand-in for MPAndroidChart's marker interface: what a chart draws at its highlighted entry.
package com.github.mikephil.charting.components;

import android.graphics.Canvas;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

public interface IMarker {

    /**
     * Where the marker is drawn relative to the highlighted point, in pixels.
     */
    MPPointF getOffset();

    MPPointF getOffsetForDrawingAtPoint(float posX, float posY);

    /**
     * Called with the highlighted entry before each draw.
     */
    void refreshContent(Entry e, Highlight highlight);

    /**
     * Draws the marker for the highlighted point at (posX, posY), applying its own offset.
     */
    void draw(Canvas canvas, float posX, float posY);
}
