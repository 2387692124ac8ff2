/*
 * Holds values an AI decision shares between steps: the trump and lead suits, the cards of each,
 * and four probability totals. It also builds a comparator that orders cards by which beats which
 * under a hand's trump.
 */
package com.ixdaria.cardgame.euchre;

import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.Suit;

import java.util.Comparator;
import java.util.List;

public class EuchreAIPlayerHelperVals {
    Suit trumpSuit;
    Suit leadSuit;
    
    List<Card> trumpSuitCards;
    List<Card> leadSuitCards;
    
    /**
     * Fixed at four entries, and getTotalProbs hands out this same array, so callers fill it in
     * place.
     */
    double[] totalProbs = new double[4];
    
    public EuchreAIPlayerHelperVals() {
    }
    
    /**
     * The hand's trump is read at each comparison, so later trump changes apply. Equal cards give
     * 0; otherwise the result is 1 if card1 beats card2 and -1 if not, so an ascending sort puts
     * weaker cards first.
     */
    public Comparator<Card> euchreCardComparator(EuchreHand hand) {
        return new Comparator<Card>() {

            @Override
            public int compare(Card card1, Card card2) {
                if (card1.equals(card2)) {
                    return 0;
                } else {
                    boolean isGreater = EuchreUtils.cardBeatsCard(card1, card2, hand.getTrumpSuit());

                    if (isGreater) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            }
        };
    }

    public Suit getTrumpSuit() {
        return trumpSuit;
    }

    public void setTrumpSuit(Suit trumpSuit) {
        this.trumpSuit = trumpSuit;
    }

    public Suit getLeadSuit() {
        return leadSuit;
    }

    public void setLeadSuit(Suit leadSuit) {
        this.leadSuit = leadSuit;
    }

    public List<Card> getLeadSuitCards() {
        return leadSuitCards;
    }

    public void setLeadSuitCards(List<Card> leadSuitCards) {
        this.leadSuitCards = leadSuitCards;
    }

    public List<Card> getTrumpSuitCards() {
        return trumpSuitCards;
    }

    public void setTrumpSuitCards(List<Card> trumpSuitCards) {
        this.trumpSuitCards = trumpSuitCards;
    }

    public double[] getTotalProbs() {
        return totalProbs;
    }
}
