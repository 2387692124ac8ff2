/*
 * Stages of one deal in the order EuchreHand moves through them; four passes move order-up to
 * calling, and only a dealer who picks up reaches the discard.
 */
package com.ixdaria.cardgame.euchre;

public enum EuchreHandGameplayStage {
    OrderUpTrumpStage,
    CallTrumpStage,
    DiscardStage,
    PlayCardsStage
}
