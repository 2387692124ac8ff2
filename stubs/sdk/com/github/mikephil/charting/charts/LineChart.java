// Stand-in for MPAndroidChart's line chart: a plain View that draws its data sets' lines on a Canvas, scaled to fit, with the lowest and highest y labelled and the marker at the highlighted entry (a tap highlights the nearest entry).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * Unlike MPAndroidChart, whose chart is a ViewGroup with x and y axes, a legend, a description,
 * pinch zoom and a circle at every entry, this View draws only the lines, the lowest and highest y
 * labels with their grid lines, and the marker; a data set with one entry is the only one drawn
 * with a dot.
 */
public class LineChart extends View {

    private LineData data;
    private IMarker marker;
    private Highlight highlight;
    private String noDataText = "No chart data available.";

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // The data's bounds and the area they are drawn in, as of the last draw.
    private float xMin, xMax, yMin, yMax;
    private float contentLeft, contentTop, contentRight, contentBottom;

    public LineChart(Context context) {
        super(context);
        setup();
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);

        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setColor(Color.GRAY);
        axisPaint.setStrokeWidth(dp(1f));

        textPaint.setColor(Color.LTGRAY);
        textPaint.setTextSize(dp(12f));
    }

    /**
     * Replaces the data and any highlight; the chart is redrawn.
     */
    public void setData(LineData data) {
        this.data = data;
        this.highlight = null;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public void setMarker(IMarker marker) {
        this.marker = marker;
        invalidate();
    }

    public void setNoDataText(String noDataText) {
        this.noDataText = noDataText;
        invalidate();
    }

    /**
     * Highlights the data set's entry nearest to x; a data set index out of range clears the
     * highlight.
     */
    public void highlightValue(float x, int dataSetIndex) {
        highlight = null;

        if (data != null && dataSetIndex >= 0 && dataSetIndex < data.getDataSetCount()) {
            Entry entry = nearestEntry(data.getDataSetByIndex(dataSetIndex), x);
            if (entry != null) {
                highlight = new Highlight(entry.getX(), entry.getY(), dataSetIndex);
            }
        }

        invalidate();
    }

    public Highlight getHighlight() {
        return highlight;
    }

    private boolean hasEntries() {
        return data != null && data.getEntryCount() > 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!hasEntries()) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }

        calculateBounds();

        String lowLabel = formatValue(yMin);
        String highLabel = formatValue(yMax);
        float labelWidth = Math.max(textPaint.measureText(lowLabel), textPaint.measureText(highLabel));
        float margin = dp(8f);

        contentLeft = getPaddingLeft() + labelWidth + margin;
        contentRight = getWidth() - getPaddingRight() - margin;
        contentTop = getPaddingTop() + margin;
        contentBottom = getHeight() - getPaddingBottom() - margin;
        if (contentRight <= contentLeft || contentBottom <= contentTop) {
            return;
        }

        // The lowest and highest values, labelled at the left, with their grid lines.
        textPaint.setTextAlign(Paint.Align.RIGHT);
        float textCenter = (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(highLabel, contentLeft - margin / 2f, contentTop - textCenter, textPaint);
        canvas.drawText(lowLabel, contentLeft - margin / 2f, contentBottom - textCenter, textPaint);
        canvas.drawLine(contentLeft, contentTop, contentRight, contentTop, axisPaint);
        canvas.drawLine(contentLeft, contentBottom, contentRight, contentBottom, axisPaint);

        for (int i = 0; i < data.getDataSetCount(); i++) {
            LineDataSet dataSet = data.getDataSetByIndex(i);
            linePaint.setColor(dataSet.getColor());
            linePaint.setStrokeWidth(dp(dataSet.getLineWidth()));

            if (dataSet.getEntryCount() == 1) {
                Entry entry = dataSet.getEntryForIndex(0);
                linePaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(pixelX(entry.getX()), pixelY(entry.getY()), dp(dataSet.getLineWidth()) * 2f, linePaint);
                linePaint.setStyle(Paint.Style.STROKE);
                continue;
            }

            Path path = new Path();
            for (int j = 0; j < dataSet.getEntryCount(); j++) {
                Entry entry = dataSet.getEntryForIndex(j);
                if (j == 0) {
                    path.moveTo(pixelX(entry.getX()), pixelY(entry.getY()));
                } else {
                    path.lineTo(pixelX(entry.getX()), pixelY(entry.getY()));
                }
            }
            canvas.drawPath(path, linePaint);
        }

        if (marker != null && highlight != null && highlight.getDataSetIndex() < data.getDataSetCount()) {
            Entry entry = nearestEntry(data.getDataSetByIndex(highlight.getDataSetIndex()), highlight.getX());
            if (entry != null) {
                marker.refreshContent(entry, highlight);
                marker.draw(canvas, pixelX(entry.getX()), pixelY(entry.getY()));
            }
        }
    }

    /**
     * A touch highlights the entry whose x is nearest to it, over all data sets.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!hasEntries() || contentRight <= contentLeft) {
            return super.onTouchEvent(event);
        }

        int action = event.getActionMasked();
        // Unlike MPAndroidChart, which picks the point nearest to the touch in pixels with y
        // included, the pick here goes by x alone across all data sets, and a drag only moves the
        // highlight, never panning or zooming.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            float x = xMin + (event.getX() - contentLeft) / (contentRight - contentLeft) * (xMax - xMin);

            Entry nearest = null;
            int nearestDataSetIndex = -1;
            for (int i = 0; i < data.getDataSetCount(); i++) {
                Entry entry = nearestEntry(data.getDataSetByIndex(i), x);
                if (entry != null && (nearest == null || Math.abs(entry.getX() - x) < Math.abs(nearest.getX() - x))) {
                    nearest = entry;
                    nearestDataSetIndex = i;
                }
            }

            if (nearest != null) {
                highlight = new Highlight(nearest.getX(), nearest.getY(), nearestDataSetIndex);
                invalidate();
            }
            return true;
        } else if (action == MotionEvent.ACTION_UP) {
            performClick();
            return true;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void calculateBounds() {
        xMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        yMin = Float.MAX_VALUE;
        yMax = -Float.MAX_VALUE;

        for (int i = 0; i < data.getDataSetCount(); i++) {
            LineDataSet dataSet = data.getDataSetByIndex(i);
            for (int j = 0; j < dataSet.getEntryCount(); j++) {
                Entry entry = dataSet.getEntryForIndex(j);
                xMin = Math.min(xMin, entry.getX());
                xMax = Math.max(xMax, entry.getX());
                yMin = Math.min(yMin, entry.getY());
                yMax = Math.max(yMax, entry.getY());
            }
        }

        // A single x or y value is drawn in the middle of the range.
        if (xMax == xMin) {
            xMin -= 1f;
            xMax += 1f;
        }
        if (yMax == yMin) {
            yMin -= 1f;
            yMax += 1f;
        }
    }

    private float pixelX(float x) {
        return contentLeft + (x - xMin) / (xMax - xMin) * (contentRight - contentLeft);
    }

    private float pixelY(float y) {
        return contentBottom - (y - yMin) / (yMax - yMin) * (contentBottom - contentTop);
    }

    private static Entry nearestEntry(LineDataSet dataSet, float x) {
        Entry nearest = null;
        for (int i = 0; i < dataSet.getEntryCount(); i++) {
            Entry entry = dataSet.getEntryForIndex(i);
            if (nearest == null || Math.abs(entry.getX() - x) < Math.abs(nearest.getX() - x)) {
                nearest = entry;
            }
        }
        return nearest;
    }

    private static String formatValue(float value) {
        return (value == Math.rint(value)) ? Long.toString((long) value) : String.format("%.1f", value);
    }

    private float dp(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }
}
