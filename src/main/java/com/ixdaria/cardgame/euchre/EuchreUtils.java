package com.ixdaria.cardgame.euchre;

import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.Rank;
import com.ixdaria.cardgame.Suit;

import java.util.ArrayList;

public class EuchreUtils
{
    /**
     * Builds a new list suit by suit from Suit.realSuits(), six cards per suit; only the ranks
     * listed below are ever included.
     */
    public static ArrayList<Card> euchreDeck()
    {
        ArrayList<Card> cards = new ArrayList<Card>();

        Rank[] euchreRanks = new Rank[] { Rank.Ace, Rank.Nine, Rank.Ten, Rank.Jack, Rank.Queen, Rank.King };

        for (Suit suit : Suit.realSuits())
        {
            // The bound 6 must match the length of euchreRanks; adding a rank without changing it
            // leaves that rank out.
            for (int i = 0; i < 6; ++i)
            {
                Rank rank = euchreRanks[i];
                Card card = new Card(suit, rank);
                cards.add(card);
            }
        }

        return cards;
    }

    /**
     * Scans a fresh deck on each call. The result keeps deck order and is empty only if no card
     * maps to the desired suit.
     */
    public static ArrayList<Card> euchreCardsWithEffectiveSuit(Suit desiredEffectiveSuit, Suit trumpSuit)
    {
        ArrayList<Card> returnCards = new ArrayList<Card>();

        ArrayList<Card> allCards = euchreDeck();

        for (Card card : allCards)
        {
            Suit effectiveSuit = effectiveSuit(card, trumpSuit);
            if (desiredEffectiveSuit == effectiveSuit)
                returnCards.add(card);
        }

        return returnCards;
    }

    /**
     * Only jacks can change suit: the jack of trump and the jack of the same-colored suit both
     * become trump, and every other card keeps its printed suit.
     */
    public static Suit effectiveSuit(Card card, Suit trumpSuit)
    {
        Suit returnSuit = card.getSuit();

        if (card.getRank() == Rank.Jack)
        {
            if (card.getColor() == trumpSuit.getColor())
            {
                returnSuit = trumpSuit;
            }
        }

        return returnSuit;
    }

    /**
     * Returns true if first card beats second card
     * 
     * @param firstCard <code>Card</code> object
     * @param secondCard <code>Card</code> object
     * @param trumpSuit <code>Suit</code> trumpSuit
     * @return <code>boolean</code>
     */
    public static boolean cardBeatsCard(Card firstCard, Card secondCard, Suit trumpSuit)
    {
        boolean winsBool = false;

        // 1. if second card is a trump card
        // 2.     if first card is a trump card
        // 3.         if second card is a left bower
        // 4.             return true if the first card is the right bower
        // 5.         else if second card is a right bower
        // 6.             return false
        // 7.         else
        // 8.             return true if first card is a bower or first card rank > second card rank
        // 9.     else
        //10.         return false;
        //11. else
        //12.     if first card is a trump card
        //14.         return true;
        //15. else
        //16.     return true if first card suit == second card suit and first card rank > second card rank
        
        if (isTrumpCard(secondCard, trumpSuit))
        {
        	if (isTrumpCard(firstCard, trumpSuit))
        	{
        		if (secondCard.getRank() == Rank.Jack)
        		{
        			// The second card is a trump jack, so it is a bower. Only the trump-suit jack
        			// beats it, and only when the second card is the left bower.
        			winsBool = secondCard.getSuit() != trumpSuit && firstCard.getRank() == Rank.Jack && firstCard.getSuit() == trumpSuit;
        		}
        		else
        		{
        		    // A trump jack here is a bower and outranks every non-jack trump; otherwise
        		    // rank values decide, so equal ranks return false.
        		    winsBool = firstCard.getRank() == Rank.Jack || firstCard.getRank().intValue() > secondCard.getRank().intValue();
        		}
        	}
        	else
        	{
        		winsBool = false;
        	}
        }
        else
        {
        	if (isTrumpCard(firstCard, trumpSuit))
        	{
        		winsBool = true;
        	}
        	else
        	{
        	    // Neither card is trump: the first wins only by matching the second card's suit
        	    // with a higher rank, and an off-suit card never wins.
        	    winsBool = firstCard.getSuit() == secondCard.getSuit() && firstCard.getRank().intValue() > secondCard.getRank().intValue();
        	}
        }
        
        return winsBool;
    }

    /**
     * Returns <code>true</code> if the <code>Card</code> is a trump card
     * 
     * @param card <code>Card</code>
     * @param trumpSuit <code>Suit</code> for the trump suit
     * @return <code>boolean</code>
     */
    public static boolean isTrumpCard(Card card, Suit trumpSuit)
    {
        // Goes through effectiveSuit, so the left bower counts as trump.
        return effectiveSuit(card, trumpSuit) == trumpSuit;
    }
}
