package com.ixdaria.android.input;

import android.view.MotionEvent;

/**
 * A touch or gesture. motionEvent1 is the (first) event; motionEvent2 is the current event of a
 * two-event gesture (Scroll, Fling, SwipeUp/Down), else null. x and y are the gesture's velocity
 * in px/s (Fling, SwipeUp/Down) or scroll distance in px since the last Scroll, else 0.
 */
public class TouchEvent {
    private final TouchEventType type;
    private final MotionEvent motionEvent1;
    private final MotionEvent motionEvent2;
    private final float x;
    private final float y;

    public TouchEvent(TouchEventType type, MotionEvent motionEvent1, MotionEvent motionEvent2, float x, float y) {
        this.type = type;
        this.motionEvent1 = motionEvent1;
        this.motionEvent2 = motionEvent2;
        this.x = x;
        this.y = y;
    }

    public TouchEventType getType() {
        return type;
    }

    public MotionEvent getMotionEvent1() {
        return motionEvent1;
    }

    public MotionEvent getMotionEvent2() {
        return motionEvent2;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @Override
    public String toString() {
        return "TouchEvent(" + type + ", x=" + x + ", y=" + y + ")";
    }
}
