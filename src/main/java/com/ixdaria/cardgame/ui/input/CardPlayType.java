package com.ixdaria.cardgame.ui.input;

/**
 * How the local player played a card from the touch screen.
 */
public enum CardPlayType {
    /**
     * Picked out of the hand by sliding along it and flicking the raised card up.
     */
    FromHand,

    /**
     * Dragged out of the hand and let go above it.
     */
    Drag,

    /**
     * Swiped upwards from the card.
     */
    SwipeUp,

    /**
     * Tapped once.
     */
    SingleTap,

    /**
     * Tapped twice.
     */
    DoubleTap
}
