/*
 * Extends the shared statistics screen by appending three Euchre sections after the base class's
 * custom sections: trump calls and loners, each a totalled won/lost pair, and a miscellaneous list
 * of single counters. Every entry reads its value from a key defined in EuchreStatisticsKeys.
 */
package com.ixdaria.euchre.statistics;

import com.ixdaria.cardgame.ui.statistics.StatisticsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EuchreStatisticsActivity extends StatisticsActivity
{
    protected List<StatisticsSection> createCustomSections()
    {
        List<StatisticsSection> sections = super.createCustomSections();

        sections.add(createTrumpCallsSection());
        sections.add(createLonersSection());
        sections.add(createMiscellaneousSection());

        return sections;
    }

    private StatisticsSection createTrumpCallsSection()
    {
        // Keys and labels are matched by position, so TrumpCalledWon is shown as "Won" and
        // TrumpCalledLost as "Lost".
        return createTotalledStatisticsSection("Trump Calls",
                Arrays.asList(EuchreStatisticsKeys.TrumpCalledWonStatsKey, EuchreStatisticsKeys.TrumpCalledLostStatsKey),
                Arrays.asList("Won", "Lost"),
                null);
    }

    private StatisticsSection createLonersSection()
    {
        // The notes list lines up with the labels as well, so only the Won row carries the
        // explanation and the Lost row gets null.
        return createTotalledStatisticsSection("Loners",
                Arrays.asList(EuchreStatisticsKeys.AloneWonStatsKey, EuchreStatisticsKeys.AloneLostStatsKey),
                Arrays.asList("Won", "Lost"),
                Arrays.asList("You are considered the winner of a loner hand if you take all five tricks.", null));
    }

    private StatisticsSection createMiscellaneousSection()
    {
        List values = new ArrayList<>();

        values.add(createStatisticsValue("Euchred/Set Opponents", EuchreStatisticsKeys.EuchredOpponentsStatsKey, null));
        values.add(createStatisticsValue("Took All 5 Tricks", EuchreStatisticsKeys.Took5StatsKey, null));
        values.add(createStatisticsValue("Lost All 5 Tricks", EuchreStatisticsKeys.Lost5StatsKey, null));
        values.add(createStatisticsValue("Over-Trumped Opponents", EuchreStatisticsKeys.OverTrumpedOpponentsStatsKey, null));
        values.add(createStatisticsValue("Got Over-Trumped", EuchreStatisticsKeys.WasOverTrumpedStatsKey, null));

        // The five counters appear in the order they were added above.
        return new StatisticsSection("Miscellaneous", values);
    }
}
