package com.ixdaria.cardgame.statistics;

/**
 * Statistics store keys of the counts every card game keeps (written by StatisticsTracker, shown
 * by the statistics screen). Games extend this class with their own keys.
 */
public class CardGameStatisticsKeys
{
    public final static String GamesWonStatsKey = "GamesWon";
    public final static String GamesLostStatsKey = "GamesLost";
    public final static String HandsWonStatsKey = "HandsWon";
    public final static String HandsLostStatsKey = "HandsLost";
    public final static String TricksWonStatsKey = "TricksWon";
    public final static String TricksLostStatsKey = "TricksLost";
}
