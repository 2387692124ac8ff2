/*
 * Marker for a rating chart that keeps the highlighted entry's x as a millisecond timestamp and
 * its y as an integer rating. It draws a white filled dot of 3 dp radius centred on the
 * highlighted point, with a zero offset.
 */
package com.ixdaria.multiplayer.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.ixdaria.android.AndroidUtils;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.Date;

public class RatingChartMarker implements IMarker {

  Date date;
  int rating;
  Paint paint;

  public RatingChartMarker() {
    paint = new Paint();
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(Color.WHITE);
  }

  @Override
  public MPPointF getOffset() {
    return new MPPointF(0, 0);
  }

  @Override
  public MPPointF getOffsetForDrawingAtPoint(float posX, float posY) {
    return getOffset();
  }

  @Override
  public void refreshContent(Entry e, Highlight highlight) {
    // x is cast to long and used as epoch milliseconds. y is truncated toward zero, so 1523.8
    // becomes 1523.
    date = new Date((long)e.getX());
    rating = (int)e.getY();
  }

  @Override
  public void draw(Canvas canvas, float posX, float posY) {
    // date stays null until the first refreshContent call, so nothing is drawn before a highlight
    // exists.
    if (date == null) {
      return;
    }

    // Draw a dot at the highlighted point
    canvas.drawCircle(posX, posY, AndroidUtils.dpToPx(3.0f), paint);
  }
}
