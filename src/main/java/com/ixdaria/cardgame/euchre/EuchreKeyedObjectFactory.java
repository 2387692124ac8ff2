/*
 * Turns an archive tag into a new, empty instance of the matching class through its no-argument
 * constructor, so that each object's own decoding can then restore its fields.
 */
package com.ixdaria.cardgame.euchre;

import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGameAIPlayer;
import com.ixdaria.cardgame.CardGameAsynchronousAIPlayer;
import com.ixdaria.cardgame.PlayerHand;
import com.ixdaria.cardgame.Trick;
import com.janoside.factory.KeyedObjectFactory;

/**
 * Creates the game's archived classes from their tags, the simple class names that JsonArchiver
 * writes. Returns null for any other tag.
 */
public class EuchreKeyedObjectFactory implements KeyedObjectFactory {

    /**
     * The unchecked cast trusts the type the caller expects; a mismatch only shows up as a
     * ClassCastException where the result is assigned.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T createObject(String objectTag) {
        // A switch on a String compares with equals, so a tag must match the simple class name
        // exactly, case included, and a null tag throws NullPointerException.
        switch (objectTag) {
            case "EuchreGame":
                return (T) new EuchreGame();
            case "EuchreHand":
                // The no-argument constructor only requests the notification center's injection;
                // the deal, trump and stage are restored afterwards by initializeWithCoder.
                return (T) new EuchreHand();
            case "EuchreGameOptions":
                return (T) new EuchreGameOptions();
            case "CardGameAIPlayer":
                return (T) new CardGameAIPlayer();
            case "CardGameAsynchronousAIPlayer":
                return (T) new CardGameAsynchronousAIPlayer();
            case "EuchreAIEngine":
                return (T) new EuchreAIEngine();
            case "ClassicEuchreAIEngine":
                return (T) new ClassicEuchreAIEngine();
            case "PlayerHand":
                return (T) new PlayerHand();
            case "Trick":
                return (T) new Trick();
            case "Card":
                return (T) new Card();
            default:
                return null;
        }
    }
}
