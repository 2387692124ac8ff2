package com.ixdaria.cardgame.ui.input;

import android.view.MotionEvent;

import com.ixdaria.android.input.TouchEvent;
import com.ixdaria.android.input.TouchEventType;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.ui.sceneobjects.GraphicsCard;

/**
 * Plays a playable card of the hand when the player taps it twice (the default "tap to play"
 * option). The first tap's lift (SingleTapUp) notes the card under it; the card is played when
 * the second tap comes down on the same card. The surface also sends DoubleTap for the moves and
 * the up of the second tap; only its down acts, so a double tap plays at most one card.
 */
public class DoubleTapCardPlayingTouchEventHandler<CardGameType extends CardGame<?, ?>> extends CardPlayingTouchEventHandler<CardGameType> {

    // The card under the last single tap (the first tap of a double tap).
    private GraphicsCard firstTapCard;

    public DoubleTapCardPlayingTouchEventHandler() {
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
            // Only remembered; a lone tap does nothing.
            firstTapCard = graphicsCardFromMotionEvent(event);
            return false;
        }

        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return false;
        }

        GraphicsCard firstCard = firstTapCard;
        firstTapCard = null;

        GraphicsCard secondCard = graphicsCardFromMotionEvent(event);
        if (secondCard == null || secondCard != firstCard) {
            return false;
        }

        return playCardIfAllowed(secondCard, CardPlayType.DoubleTap);
    }
}
