/*
 * Keeps, for each of the 24 euchre cards, an estimated chance that it sits with each of four
 * players or among the undealt cards, and updates those estimates from what a hand reveals. Cards
 * map to rows through euchreCardId, columns 0-3 follow hand.getPlayers() order, and column 4 holds
 * undealt cards. Every update multiplies entries by a weight and then rescales. The nonNormalize
 * methods restore the card's row total, while the other public updates also restore each column's
 * total over the cards they left untouched. computeIntialProbsForHand replays a hand's known facts
 * through these updates in a fixed order.
 */
package com.ixdaria.cardgame.euchre;

import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGameAIEngineWeights;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.PlayerHand;
import com.ixdaria.cardgame.Rank;
import com.ixdaria.cardgame.Suit;
import com.ixdaria.cardgame.Trick;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EuchreAIPlayerCardProb {

    /**
     * Rows are card ids 0-23 and columns are seats 0-3 plus column 4 for undealt cards. Rescaling
     * can push entries above 1, and probForCardId clamps values when they are read.
     */
    double[][] probsMatrix;
    
    public EuchreAIPlayerCardProb() {
        probsMatrix = new double[24][5];
        
        for (int c = 0; c < 24; c++) {
            for (int i = 0; i < 5; i++) {
                probsMatrix[c][i] = 0.0;
            }
        }
        
        List<Card> deck = EuchreUtils.euchreDeck();
        
        // Each row gets 5/24 per player and 4/24 for undealt cards. Every row therefore sums to 1,
        // each player column sums to 5, and the undealt column sums to 4.
        for (Card card : deck) {
            int cardId = euchreCardId(card);
            
            for (int i = 0; i < 4; i++) {
                probsMatrix[cardId][i] = 0.20833333333333334;
            }
            
            // Set extra player to account for dealing.
            
            probsMatrix[cardId][4] = 0.16666666666666666;
        }
    }
    
    /**
     * This packing stays inside 0-23 only if suit values run 0-3 and the six ranks have
     * consecutive values starting at Nine's. With those values, the Jack of suit value 2 gets
     * 2*6+2 = 14.
     */
    public int euchreCardId(Card card) {
        // euchre has 6 cards per suit - 9, 10, J, Q, K, A
        // suit * 6 + rank
        
        return (card.getSuit().intValue() * 6) + (card.getRank().intValue() - Rank.Nine.intValue());
    }
    
    /**
     * Same computation with no engine weights, so the trump-suit update uses 1.0 as its base
     * weight.
     */
    public void computeIntialProbsForHand(EuchreHand hand, Player player) {
        computeIntialProbsForHand(hand, player, null);
    }

    /**
     * Builds the estimate from this player's view: the player's own cards, the turned card, who
     * called trump, and every card seen in finished and current tricks. It starts from the
     * matrix's present values without resetting them, so a repeated call builds on the previous
     * results.
     */
    public void computeIntialProbsForHand(EuchreHand hand, Player player, CardGameAIEngineWeights weights) {
        int playerIndex = hand.getPlayers().indexOf(player);

        PlayerHand playerHand = hand.getHandForPlayer(player);

        // Column totals are captured before the per-card loop so that the loop's changes can be
        // rescaled back to them afterward.
        double[] totalValues = new double[5];
        populatePlayerTotalValues(totalValues);

        List<Card> deck = EuchreUtils.euchreDeck();

        // With weight 0.0, an increase clears the card's other columns and gives its whole row
        // total to one column. A decrease clears only this player's entry and spreads that amount
        // over the rest of the row.
        for (Card card : deck) {
            if (playerHand.getInitialCards().contains(card)) {
                // If the dealer's discarded card is this one, the card now lies with the undealt
                // cards, so it goes to column 4 instead of the dealer's own column.
                if (player.equals(hand.getDealer()) && (hand.getDiscardedCard() != null) && (hand.getDiscardedCard().equals(card))) {
                    nonNormalizeIncreaseProbForCard(card, 4, 0.0);
                } else {
                    nonNormalizeIncreaseProbForCard(card, playerIndex, 0.0);
                }
            } else if ((hand.getTrumpCard().equals(card)) && (hand.getTrumpSuit() == hand.getTrumpCard().getSuit()) && (playerIndex == 3)) {
                // That card could have been picked up by the dealer.

                nonNormalizeIncreaseProbForCard(card, playerIndex, 0.0);
            } else {
                // A card the player never held is ruled out of the player's column. Example:
                // starting from 5/24 each and 4/24 undealt, the player's entry becomes 0 and the
                // rest scale by 24/19, giving 5/19 per other player and 4/19 undealt.
                nonNormalizeDecreaseProbForCard(card, playerIndex, 0.0);
            }
        }

        // No card is excluded here, so every column is rescaled back to the totals captured before
        // the loop. After this step, rows need not sum to 1 any more.
        normalizePlayersWithTotalValues(totalValues, new HashSet<Integer>());

        // Adjust value of the extra turned up card.
        if ((hand.getTrumpSuit() == hand.getTrumpCard().getSuit()) && (playerIndex != 3)) {
            // EuchreGame passes EuchreHand its players starting after the dealer and ending with
            // the dealer, which is why index 3 is treated as the dealer when the turned card was
            // ordered up.
            increaseProbForCard(hand.getTrumpCard(), 3, 0.0);
        } else if (hand.getTrumpSuit() != hand.getTrumpCard().getSuit()) {
            // The turned card was turned down, so it stays with the undealt cards in column 4.
            increaseProbForCard(hand.getTrumpCard(), 4, 0.0);
        }

        // Shifts weight toward the trump caller for every card whose effective suit is trump.
        increaseProbForTrumpSuit(hand.getTrumpSuit(), hand.getPlayers().indexOf(hand.getTrumpPlayer()), hand.isSolo(), weights);
        
        for (Trick trick : hand.getCompletedTricks()) {
            // Suits are compared through effectiveSuit with the hand's trump, so following suit is
            // judged by the suit a card plays as rather than its printed suit.
            Suit leadSuit = EuchreUtils.effectiveSuit(trick.getCards().get(0), hand.getTrumpSuit());
            
            int startingPlayerIndex = hand.getActivePlayers().indexOf(trick.getLeadPlayer());
            
            int j = 0;
            for (Card trickCard : trick.getCards()) {
                // Seats are walked from the lead player around getActivePlayers(), wrapping by
                // that list's size. Each seat is then mapped back to its hand.getPlayers() index,
                // which selects the matrix column.
                Player p = hand.getActivePlayers().get((startingPlayerIndex + j) % hand.getActivePlayers().size());
                int pIndex = hand.getPlayers().indexOf(p);
                
                playCard(trickCard, pIndex);

                // Not following the led suit shows the player holds none of it, so every card of
                // that effective suit is cleared from the player's column.
                if (EuchreUtils.effectiveSuit(trickCard, hand.getTrumpSuit()) != leadSuit) {
                    decreaseProbForSuit(leadSuit, hand.getTrumpSuit(), pIndex, 0.0);
                }
                
                j++;
            }
        }
        
        Trick currentTrick = hand.getCurrentTrick();
        
        // The trick in progress is replayed the same way; an empty trick is skipped because it has
        // no lead card to read.
        if (currentTrick.getCards().size() > 0) {
            Suit leadSuit = EuchreUtils.effectiveSuit(currentTrick.getCards().get(0), hand.getTrumpSuit());

            int startingPlayerIndex = hand.getActivePlayers().indexOf(currentTrick.getLeadPlayer());

            int j = 0;
            for (Card trickCard : currentTrick.getCards()) {
                Player p = hand.getActivePlayers().get((startingPlayerIndex + j) % hand.getActivePlayers().size());
                int pIndex = hand.getPlayers().indexOf(p);

                playCard(trickCard, pIndex);

                if (EuchreUtils.effectiveSuit(trickCard, hand.getTrumpSuit()) != leadSuit) {
                    decreaseProbForSuit(leadSuit, hand.getTrumpSuit(), pIndex, 0.0);
                }

                j++;
            }
        }
    }

    public double probForCard(Card card, int pIndex) {
        int cardId = euchreCardId(card);

        return probForCardId(cardId, pIndex);
    }

    /**
     * Stored values are clamped into 0..1 on read, because column rescaling can leave entries
     * above 1.
     */
    public double probForCardId(int cardId, int pIndex) {
        double value = probsMatrix[cardId][pIndex];

        if (value < 0.0) {
            return 0.0;
        } else if (value > 1.0) {
            return 1.0;
        } else {
            return value;
        }
    }

    /**
     * After the weight-0.0 increase, the player's entry holds the card's whole row total and the
     * other columns have been rescaled around it. Zeroing that entry then leaves the card's row at
     * 0, since the card is out of every hand.
     */
    public void playCard(Card card, int playerIndex) {
        increaseProbForCard(card, playerIndex, 0.0);
        
        int cardId = euchreCardId(card);
        
        probsMatrix[cardId][playerIndex] = 0.0;
    }
    
    /**
     * Column totals are taken first. Afterwards, every column is rescaled over all cards except
     * this one to keep its earlier total.
     */
    public void decreaseProbForCard(Card card, int playerIndex, double qualificationWeight) {
        double[] totalValues = new double[5];
        populatePlayerTotalValues(totalValues);
        
        nonNormalizeDecreaseProbForCard(card, playerIndex, qualificationWeight);
        
        normalizePlayersWithTotalValues(totalValues, Collections.singleton(euchreCardId(card)));
    }
    
    /**
     * Decreases the player's entry for every card of the given effective suit under the given
     * trump, then rescales the columns over all other cards.
     */
    public void decreaseProbForSuit(Suit suit, Suit trumpSuit, int playerIndex, double qualificationWeight) {
        double[] totalValues = new double[5];
        populatePlayerTotalValues(totalValues);
        
        Set<Integer> normalizationExclusions = new HashSet<>();

        List<Card> exlusiveSuitCards = EuchreUtils.euchreCardsWithEffectiveSuit(suit, trumpSuit);
        
        for (Card card : exlusiveSuitCards) {
            nonNormalizeDecreaseProbForCard(card, playerIndex, qualificationWeight);

            normalizationExclusions.add(euchreCardId(card));
        }
        
        normalizePlayersWithTotalValues(totalValues, normalizationExclusions);
    }
    
    /**
     * Scales only this player's entry by the weight, then rescales the row back to its old total.
     * A weight of 0.0 rules the card out for the player, and 1.0 changes nothing.
     */
    public void nonNormalizeDecreaseProbForCard(Card card, int playerIndex, double qualificationWeight) {
        double originalTotalValue = totalValueForCard(card);
        
        probsMatrix[euchreCardId(card)][playerIndex] = probsMatrix[euchreCardId(card)][playerIndex] * qualificationWeight;
        
        normalizeCardWithTotalValue(card, originalTotalValue);
    }
    
    public void increaseProbForCard(Card card, int playerIndex, double qualificationWeight) {
        double[] totalValues = new double[5];
        populatePlayerTotalValues(totalValues);
        
        nonNormalizeIncreaseProbForCard(card, playerIndex, qualificationWeight);
        
        normalizePlayersWithTotalValues(totalValues, Collections.singleton(euchreCardId(card)));
    }
    
    /**
     * Trump cards get weight 0.5, times the first engine weight when weights are given. A solo
     * call replaces this with 0.25 times the second engine weight, so the first weight is unused
     * then. Example: from 5/24 each and 4/24 undealt, weight 0.5 halves the other columns to 19/48
     * while the caller keeps 10/48; rescaling by 48/29 gives the caller 10/29, about 0.34.
     */
    public void increaseProbForTrumpSuit(Suit trumpSuit, int playerIndex, boolean isSolo, CardGameAIEngineWeights weights) {
        double[] totalValues = new double[5];
        populatePlayerTotalValues(totalValues);
        
        Set<Integer> normalizationExclusions = new HashSet<>();

        List<Card> trumpSuitCards = EuchreUtils.euchreCardsWithEffectiveSuit(trumpSuit, trumpSuit);
        
        for (Card card : trumpSuitCards) {
            double qualificationWeight = (weights != null) ? weights.getMultiplicativeWeight(0) : 1.0;
            qualificationWeight *= 0.5;

            if (isSolo) {
                qualificationWeight = (weights != null) ? weights.getMultiplicativeWeight(1) : 1.0;
                qualificationWeight *= 0.25;
            }
            
            nonNormalizeIncreaseProbForCard(card, playerIndex, qualificationWeight);

            normalizationExclusions.add(euchreCardId(card));
        }
        
        normalizePlayersWithTotalValues(totalValues, normalizationExclusions);
    }

    /**
     * Scales every column except the player's by the weight and then restores the row total.
     * Weights below 1 move the card toward the player, and 0.0 gives the player the whole row.
     */
    public void nonNormalizeIncreaseProbForCard(Card card, int playerIndex, double qualificationWeight) {
        double originalTotalValue = totalValueForCard(card);
        
        for (int i = 0; i < 5; i++) {
            if (i != playerIndex) {
                probsMatrix[euchreCardId(card)][i] = probsMatrix[euchreCardId(card)][i] * qualificationWeight;
            }
        }
        
        normalizeCardWithTotalValue(card, originalTotalValue);
    }
    
    public double totalValueForPlayer(int playerIndex) {
        double total = 0.0;
        
        for (int c = 0; c < 24; c++) {
            total += probsMatrix[c][playerIndex];
        }
        
        return total;
    }
    
    /**
     * Sums the player's column over the cards not flagged as changed.
     */
    public double totalValueForPlayer(int playerIndex, boolean[] cardValueDidChange) {
        double total = 0.0;
        
        for (int c = 0; c < 24; c++) {
            if (!cardValueDidChange[c]) {
                total += probsMatrix[c][playerIndex];
            }
        }
        
        return total;
    }

    /**
     * Sums the player's column over only the given card ids, the opposite subset from the boolean
     * overload.
     */
    public double totalValueForPlayer(int playerIndex, Set<Integer> normalizationExclusionIds) {
        double total = 0.0;
        
        for (Integer cardId : normalizationExclusionIds) {
            total += probsMatrix[cardId][playerIndex];
        }
        
        return total;
    }

    public void populatePlayerTotalValues(double[] totalValues) {
        for (int i = 0; i < 5; i++) {
            totalValues[i] = totalValueForPlayer(i);
        }
    }
    
    /**
     * Rescales the unflagged cards so they sum to originalTotalValue. If they sum to 0, nothing
     * can be scaled and the column is left as is.
     */
    public void normalizePlayerWithTotalValue(int playerIndex, double originalTotalValue, boolean[] cardValueDidChange) {
        double newTotalValue = totalValueForPlayer(playerIndex, cardValueDidChange);
        
        if (newTotalValue > 0.0) {
            double ratio = originalTotalValue / newTotalValue;
            
            for (int c = 0; c < 24; c++) {
                if (!cardValueDidChange[c]) {
                    probsMatrix[c][playerIndex] = probsMatrix[c][playerIndex] * ratio;
                }
            }
        }
    }
    
    /**
     * Each column's target is its earlier total minus what the excluded cards now hold, so the
     * untouched cards absorb exactly the change made to the excluded ones. Example: if a column
     * totaled 5 and the excluded cards rose from 1 to 1.5, the other cards are scaled from 4 down
     * to 3.5.
     */
    public void normalizePlayersWithTotalValues(double[] totalValues, Set<Integer> normalizationExclusions) {
        boolean[] cardIdExclusions = new boolean[24];
        for (Integer excluded : normalizationExclusions) {
            cardIdExclusions[excluded.intValue()] = true;
        }
        
        for (int i = 0; i < 5; i++) {
            normalizePlayerWithTotalValue(i, totalValues[i] - totalValueForPlayer(i, normalizationExclusions), cardIdExclusions);
        }
    }

    public double totalValueForCard(Card card) {
        int cardId = euchreCardId(card);
        
        double total = 0.0;
        
        for (int i = 0; i < 5; i++) {
            total += probsMatrix[cardId][i];
        }
        
        return total;
    }
    
    /**
     * Scales the whole row so it again sums to originalTotalValue; a row that sums to 0 is left
     * untouched.
     */
    public void normalizeCardWithTotalValue(Card card, double originalTotalValue) {
        double newTotalValue = totalValueForCard(card);
        
        if (newTotalValue > 0.0) {
            int cardId = euchreCardId(card);
            double ratio = originalTotalValue / newTotalValue;
            
            for (int i = 0; i < 5; i++) {
                probsMatrix[cardId][i] = probsMatrix[cardId][i] * ratio;
            }
        }
    }
}
