/*
 * Names the Euchre-specific counters in the statistics store on top of the shared card game keys;
 * the tracker increments them and the statistics screen reads them, so a renamed value would no
 * longer match counts already stored.
 */
package com.ixdaria.euchre.statistics;

import com.ixdaria.cardgame.statistics.CardGameStatisticsKeys;

public class EuchreStatisticsKeys extends CardGameStatisticsKeys
{
    public final static String TrumpCalledWonStatsKey = "TrumpCalledWon";
    public final static String TrumpCalledLostStatsKey = "TrumpCalledLost";
    public final static String AloneWonStatsKey = "AloneWon";
    public final static String AloneLostStatsKey = "AloneLost";
    public final static String EuchredOpponentsStatsKey = "EuchredOpponents";
    public final static String OverTrumpedOpponentsStatsKey = "OverTrumpedOpponents";
    public final static String WasOverTrumpedStatsKey = "WasOverTrumped";
    public final static String Took5StatsKey = "Took5";
    public final static String Lost5StatsKey = "Lost5";
}
