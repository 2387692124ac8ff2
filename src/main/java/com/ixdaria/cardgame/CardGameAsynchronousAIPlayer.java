/*
 * AI player that defers its move: makePlayInGame only stores the game and offered actions. The
 * move happens later through makeAsynchronousPlay, which lets the engine choose, or through
 * playAction, which plays a given action. Both clear the stored request before playing.
 */
package com.ixdaria.cardgame;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardGameAsynchronousAIPlayer extends CardGameAIPlayer {
    private static final Logger logger = LoggerFactory.getLogger(CardGameAsynchronousAIPlayer.class.getSimpleName());

    private CardGame<?, ?> gameToActUpon;
    private List<? extends Action> availableActions;
    private boolean networked;

    public CardGameAsynchronousAIPlayer(CardGameAIEngine<?> aiEngine) {
        super(aiEngine);

    }

    public CardGameAsynchronousAIPlayer() {
        super();

    }

    @Override
    public void makePlayInGame(CardGame<?, ?> game, List<Action> actions) {
        gameToActUpon = game;
        availableActions = actions;
    }

    // Plays the AI's chosen action later, when asked. Returns null without playing
    // when networked or not awaiting a play.
    //
    public Action makeAsynchronousPlay() {
        // When networked this returns null and leaves the request pending, so the move can arrive
        // through playAction instead.
        if (networked) {
            return null;
        }

        if (gameToActUpon == null || availableActions == null) {
            return null;
        }

        Action action = aiEngine.chooseBestActionInGame(gameToActUpon, (List)availableActions);

        CardGame<?, ?> game = gameToActUpon;

        // State is cleared before game.playAction because that call may request this player's next
        // play, which sets these fields again; clearing afterwards would wipe the new request.
        gameToActUpon = null;
        availableActions = null;

        game.playAction(this, action);

        return action;
    }

    // Plays the given action, if awaiting a play. Otherwise, logs an error.
    //
    public void playAction(Action action) {
        if (gameToActUpon == null || availableActions == null) {
            logger.error("tried to play action when player is not awaiting play");
            return;
        }

        CardGame<?, ?> game = gameToActUpon;

        gameToActUpon = null;
        availableActions = null;

        game.playAction(this, action);
    }

    public boolean isAwaitingPlay() {
        // Only the game is checked; availableActions is set and cleared together with it.
        return (gameToActUpon != null);
    }

    public List<? extends Action> getAvailableActions() {
        return availableActions;
    }

    public boolean isNetworked() {
        return networked;
    }

    public void setNetworked(boolean networked) {
        this.networked = networked;
    }
}
