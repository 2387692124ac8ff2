package com.ixdaria.android.input;

public interface TouchEventHandler {
    /**
     * @return true if the handler consumed the event
     */
    boolean onTouchEvent(TouchEvent touchEvent);
}
