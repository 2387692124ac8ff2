/*
 * Action for playing one card. It equals any other PlayCardAction holding an equal card, and
 * prints as that card.
 */
package com.ixdaria.cardgame;

public class PlayCardAction extends Action {
    private final Card card;

    public PlayCardAction(Card card) {
        this.card = card;
    }

    public Card getCard() {
        return card;
    }

    @Override
    protected Object getValue() {
        return card;
    }

    @Override
    public String toString() {
        return card.toString();
    }
}
