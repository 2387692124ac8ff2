package com.ixdaria.cardgame.ui.input;

import android.view.MotionEvent;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.input.TouchEvent;
import com.ixdaria.android.input.TouchEventType;
import com.ixdaria.cardgame.CardGame;

/**
 * Plays a playable card of the hand when the player taps it once (the "tap to play" option). The
 * card is played as the tap lifts (SingleTapUp), without waiting to see whether a second tap
 * follows. A second tap that comes quickly enough to count as a double tap is still a tap here:
 * its lift plays the card under it, if it stayed where it went down.
 */
public class SingleTapCardPlayingTouchEventHandler<CardGameType extends CardGame<?, ?>> extends CardPlayingTouchEventHandler<CardGameType> {

    /**
     * How far (dp) a second tap may move between its down and its up and still be a tap.
     */
    private static final float TapSlopDp = 16.0f;

    // The down of the second tap of a double tap.
    private long secondTapDownTime;
    private float secondTapDownX;
    private float secondTapDownY;

    public SingleTapCardPlayingTouchEventHandler() {
        handledTouchEventTypes.add(TouchEventType.SingleTapUp);
        handledTouchEventTypes.add(TouchEventType.DoubleTap);
    }

    @Override
    protected boolean onTouchEventInternal(TouchEvent touchEvent) {
        MotionEvent event = touchEvent.getMotionEvent1();
        if (event == null) {
            return false;
        }

        if (touchEvent.getType() == TouchEventType.SingleTapUp) {
            return playCardIfAllowed(graphicsCardFromMotionEvent(event), CardPlayType.SingleTap);
        }

        // DoubleTap comes for the down, the moves and the up of the second tap.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                secondTapDownTime = event.getDownTime();
                secondTapDownX = event.getX();
                secondTapDownY = event.getY();
                return false;

            case MotionEvent.ACTION_UP:
                boolean sameTap = (event.getDownTime() == secondTapDownTime)
                        && Math.hypot(event.getX() - secondTapDownX, event.getY() - secondTapDownY) <= AndroidUtils.dpToPx(TapSlopDp);
                secondTapDownTime = 0;

                if (!sameTap) {
                    return false;
                }

                return playCardIfAllowed(graphicsCardFromMotionEvent(event), CardPlayType.SingleTap);

            default:
                return false;
        }
    }
}
