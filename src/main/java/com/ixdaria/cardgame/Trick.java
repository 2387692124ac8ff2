package com.ixdaria.cardgame;

import com.ixdaria.coding.Codable;
import com.ixdaria.coding.Coder;

import java.util.ArrayList;
import java.util.List;

/**
 * The cards played to one trick, in play order, starting with the lead player's.
 */
public class Trick implements Codable {
    private Player leadPlayer;
    private Player winner;
    private List<Card> cards = new ArrayList<>();

    public Trick() {
    }

    public Trick(Player leadPlayer) {
        this.leadPlayer = leadPlayer;
    }

    /**
     * The card the player put on this trick, or null if they have not played to it yet.
     */
    public Card getCardForPlayer(Player player, CardGameHand hand) {
        List<Player> activePlayers = hand.getActivePlayers();
        int index = (activePlayers.indexOf(player) - activePlayers.indexOf(leadPlayer) + activePlayers.size()) % activePlayers.size();

        return (index < cards.size()) ? cards.get(index) : null;
    }

    public List<Card> getCards() {
        return cards;
    }

    public Player getLeadPlayer() {
        return leadPlayer;
    }

    public Player getWinner() {
        return winner;
    }

    public void setWinner(Player winner) {
        this.winner = winner;
    }

    @Override
    public void initializeWithCoder(Coder coder) {
        leadPlayer = coder.decodeObject("leadPlayer");
        winner = coder.decodeObject("winner");
        cards = new ArrayList<>(coder.<List<Card>>decodeObject("cards"));
    }

    @Override
    public void encodeWithCoder(Coder coder) {
        coder.encodeObject("leadPlayer", leadPlayer);
        coder.encodeObject("winner", winner);
        coder.encodeObject("cards", cards);
    }
}
