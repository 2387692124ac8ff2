package com.ixdaria.cardgame.ui.input;

import com.ixdaria.android.input.TouchEvent;
import com.ixdaria.android.input.TouchEventType;
import com.ixdaria.cardgame.CardGame;

/**
 * Plays a playable card of the hand when the player swipes upwards starting on it. The surface
 * reports a near-vertical upward fling as SwipeUp once, at the lift, with the press that started
 * it; the card under that press is played.
 */
public class SwipeUpCardPlayingTouchEventHandler<CardGameType extends CardGame<?, ?>> extends CardPlayingTouchEventHandler<CardGameType> {

    public SwipeUpCardPlayingTouchEventHandler() {
        handledTouchEventTypes.add(TouchEventType.SwipeUp);
    }

    @Override
    protected boolean onTouchEventInternal(TouchEvent touchEvent) {
        if (touchEvent.getMotionEvent1() == null) {
            return false;
        }

        return playCardIfAllowed(graphicsCardFromMotionEvent(touchEvent.getMotionEvent1()), CardPlayType.SwipeUp);
    }
}
