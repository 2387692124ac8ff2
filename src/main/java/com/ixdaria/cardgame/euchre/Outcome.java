/*
 * Holds a win probability and two trump-drawn figures, one for the partner and one for the
 * opponents.
 */
package com.ixdaria.cardgame.euchre;

public class Outcome
{
    public double winProb;
    public double partnerTrumpDrawn;
    public double opponentTrumpDrawn;
}
