package com.ixdaria.cardgame.ui;

import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.PlayCardAction;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.PlayerHand;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The person holding the device. Asked to play, it only records what it may do: the playable
 * cards (which the card touch handlers and the hand controller read), the cards it may not play
 * and the other actions (which the gameplay dialogs offer). The choice comes back later from the
 * UI through game.playAction(localPlayer, action), on the main thread.
 * <br>
 * The lists are filled on the thread that asks for the play and read on the main thread, so they
 * are copy-on-write lists: a reader iterating one never fails, and callers may clear them (a touch
 * handler clears the playable cards once a card is played).
 * <br>
 * It is coded like any Player (name, position, ai); the lists are per turn and the table-name flag
 * is set again whenever a game starts or continues, so neither is archived.
 */
public abstract class CardGameUIHumanPlayer<CardGameType extends CardGame<?, ?>> extends Player {

    private static final Logger logger = LoggerFactory.getLogger("CardGameUIHumanPlayer");

    protected List<Action> availableActions;
    protected List<Card> playableCards;
    protected List<Card> unplayableCards;

    /**
     * The game of the last request to play.
     */
    protected CardGameType currentGame;

    private boolean showNameOnTable;

    public CardGameUIHumanPlayer() {
        super();

        setAi(false);

        this.availableActions = new CopyOnWriteArrayList<>();
        this.playableCards = new CopyOnWriteArrayList<>();
        this.unplayableCards = new CopyOnWriteArrayList<>();

        // A name given by the player is shown; the single-player setup turns this off when it
        // falls back to a placeholder name.
        this.showNameOnTable = true;
    }

    /**
     * Plays the turn without the player, as the autoplay option asks. Games without autoplay
     * throw.
     */
    public abstract void makeAutoplay();

    /**
     * The strongest of the playable cards under the current game's rules, used by autoplay. Needs
     * at least one playable card.
     */
    public abstract Card getHighestPlayableCard();

    /**
     * Sorts the offered actions: each card play makes its card playable, every other action is
     * available to the dialogs, and the cards left in this player's hand are unplayable. Nothing
     * is played here; the UI answers through game.playAction.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void makePlayInGame(CardGame<?, ?> game, List<Action> actions) {
        availableActions.clear();
        playableCards.clear();
        unplayableCards.clear();

        for (Action action : actions) {
            if (action instanceof PlayCardAction) {
                playableCards.add(((PlayCardAction) action).getCard());
            } else {
                availableActions.add(action);
            }
        }

        if (game.getCurrentHand() != null) {
            PlayerHand hand = game.getCurrentHand().getHandForPlayer(this);
            if (hand != null) {
                for (Card card : hand.getCards()) {
                    if (!playableCards.contains(card)) {
                        unplayableCards.add(card);
                    }
                }
            }
        }

        currentGame = (CardGameType) game;

        logger.trace("{} asked to play: playable={}, actions={}", getName(), playableCards, availableActions);
    }

    /**
     * The actions other than card plays offered in the current turn (bids, passes, calls).
     * Mutable: the list itself is the player's.
     */
    public List<Action> getAvailableActions() {
        return availableActions;
    }

    /**
     * The cards that may be played (or discarded) in the current turn. Mutable: a touch handler
     * clears it once a card is played, so no second card can be played before the game asks
     * again.
     */
    public List<Card> getPlayableCards() {
        return playableCards;
    }

    /**
     * The cards in hand that may not be played in the current turn.
     */
    public List<Card> getUnplayableCards() {
        return unplayableCards;
    }

    public CardGameType getCurrentGame() {
        return currentGame;
    }

    /**
     * False when the player's name is a placeholder, so the table shows no name for this seat.
     */
    public boolean isShowNameOnTable() {
        return showNameOnTable;
    }

    public void setShowNameOnTable(boolean showNameOnTable) {
        this.showNameOnTable = showNameOnTable;
    }
}
