package com.ixdaria.cardgame;

import com.ixdaria.coding.Codable;
import com.ixdaria.coding.Coder;

import java.util.ArrayList;
import java.util.List;

/**
 * One deal of a card game: the players in turn order starting left of the dealer (so the dealer
 * is last), their hands, and the tricks played so far.
 */
public abstract class CardGameHand<G extends CardGame<?, ?>, P extends PlayerHand> implements Codable {
    protected G game;
    protected List<Player> players = new ArrayList<>();
    protected List<P> playerHands = new ArrayList<>();
    protected List<Trick> completedTricks = new ArrayList<>();
    protected Trick currentTrick;
    protected Player currentPlayer;
    protected int turn;
    protected boolean allowsAutoplay;

    public abstract boolean handOver();

    public abstract int getTotalTricksCount();

    /**
     * The players who take part in the tricks, in turn order.
     */
    public List<Player> getActivePlayers() {
        return players;
    }

    public P getHandForPlayer(Player player) {
        for (P playerHand : playerHands) {
            if (playerHand.getPlayer() == player) {
                return playerHand;
            }
        }

        return null;
    }

    public int getTricksWonCountForPlayer(Player player) {
        int count = 0;

        for (Trick trick : completedTricks) {
            if (trick.getWinner() == player) {
                count++;
            }
        }

        return count;
    }

    /**
     * Whether the rest of the hand may be played out for the player. No hand allows it unless a
     * game says otherwise.
     */
    public boolean isAutoplayable() {
        return false;
    }

    public void setAllowsAutoplay(boolean allowsAutoplay) {
        this.allowsAutoplay = allowsAutoplay;
    }

    public G getGame() {
        return game;
    }

    public List<Player> getPlayers() {
        return players;
    }

    public List<P> getPlayerHands() {
        return playerHands;
    }

    public Player getDealer() {
        return players.get(players.size() - 1);
    }

    public Player getCurrentPlayer() {
        return currentPlayer;
    }

    public Trick getCurrentTrick() {
        return currentTrick;
    }

    public List<Trick> getCompletedTricks() {
        return completedTricks;
    }

    public int getTurn() {
        return turn;
    }

    @Override
    public void initializeWithCoder(Coder coder) {
        game = coder.decodeObject("game");
        players = new ArrayList<>(coder.<List<Player>>decodeObject("players"));
        playerHands = new ArrayList<>(coder.<List<P>>decodeObject("playerHands"));
        completedTricks = new ArrayList<>(coder.<List<Trick>>decodeObject("completedTricks"));
        currentTrick = coder.decodeObject("currentTrick");
        currentPlayer = coder.decodeObject("currentPlayer");
        turn = coder.decodeInt("turn");
    }

    @Override
    public void encodeWithCoder(Coder coder) {
        coder.encodeObject("game", game);
        coder.encodeObject("players", players);
        coder.encodeObject("playerHands", playerHands);
        coder.encodeObject("completedTricks", completedTricks);
        coder.encodeObject("currentTrick", currentTrick);
        coder.encodeObject("currentPlayer", currentPlayer);
        coder.encodeInt("turn", turn);
    }
}
