/*
 * Adapts the shared UI human player to Euchre by sorting the game's valid moves into cards the
 * player may tap and all other actions. makePlayInGame must run before getHighestPlayableCard,
 * which reads the playable cards and the game that makePlayInGame records. Autoplay is not
 * supported and throws.
 */
package com.ixdaria.euchre.cardgame.ui;

import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.PlayCardAction;
import com.ixdaria.cardgame.euchre.EuchreGame;
import com.ixdaria.cardgame.euchre.EuchreUtils;
import com.ixdaria.cardgame.euchre.action.DiscardCardAction;
import com.ixdaria.cardgame.ui.CardGameUIHumanPlayer;

import java.util.List;

public class EuchreUIHumanPlayer extends CardGameUIHumanPlayer<EuchreGame> {

    public EuchreUIHumanPlayer() { }

    @Override
    public void makeAutoplay() {
        throw new UnsupportedOperationException("Euchre doesn't have autoplay...yet.");
    }

    @Override
    public void makePlayInGame(CardGame<?, ?> game, List<Action> validMoves) {
        // Clears the previous turn's lists so that only this call's moves remain.
        availableActions.clear();
        playableCards.clear();
        unplayableCards.clear();

        for (Action move : validMoves) {
            if (move instanceof PlayCardAction) {
                playableCards.add(((PlayCardAction) move).getCard());
            } else if (move instanceof DiscardCardAction) {
                // Discards count as playable cards, so the same card selection serves both the
                // discard stage and trick play.
                playableCards.add(((DiscardCardAction) move).getCard());
            } else {
                availableActions.add(move);
            }
        }

        // All cards that are not playable are unplayable
        for (Card card : game.getCurrentHand().getHandForPlayer(this).getCards()) {
            // Any card in the player's hand that no play or discard move names is marked
            // unplayable.
            if (!playableCards.contains(card))
                unplayableCards.add(card);
        }

        currentGame = (EuchreGame) game;
    }

    @Override
    public Card getHighestPlayableCard() {
        // Throws IndexOutOfBoundsException when no card is playable. Each candidate is compared
        // with the current best under the hand's trump suit, and the earlier card is kept unless
        // the later one beats it.
        Card highestCard = playableCards.get(0);
        for (int i=1; i < playableCards.size(); i++) {
            Card candidateCard = playableCards.get(i);
            if (EuchreUtils.cardBeatsCard(candidateCard, highestCard, currentGame.getCurrentHand().getTrumpSuit())) {
                highestCard = playableCards.get(i);
            }
        }

        return highestCard;
    }
}
