/*
 * Measures one set of weights against itself. It loads a weights file, uses it for both control
 * and test, and plays batches of games with classic engines on the control seats, the other engine
 * on the test seats, fixed rules and Expert level. After each batch it prints running win counts
 * and a confidence interval for the test side's win share. At the end it prints the per-seat
 * trump-making rates that EuchreWeightsOptimizer gathered across all games.
 */
package com.ixdaria.cardgame.euchre;

import com.ixdaria.cardgame.AiLevel;
import com.ixdaria.cardgame.CardGameAIEngineWeights;
import com.ixdaria.cardgame.WeightsOptimizer;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.SequentialNotifyingNotificationCenter;

import java.util.Arrays;
import java.util.List;

public class EuchreWeightsTestRunner {

    public static void main(String[] args)
    {
        DependencyInjector.registerObject(new SequentialNotifyingNotificationCenter(), "NotificationCenter");

        List<Number> weightstest =
                CardGameAIEngineWeights.loadWeightsFromFile("/Users/someuser/Developer/Card Game AI Training/euchreweights.json");

        System.out.println("Use test weights from file: /Users/someuser/Developer/Card Game AI Training/euchreweights.json");

        System.out.println("Test weights: " + WeightsOptimizer.stringForWeights(weightstest));

        // Both sides share the same list, so any gap in wins comes from engine type, seating and
        // chance rather than from the weights.
        List<Number> weightscontrol = weightstest;

        System.out.println("Control weights: " + WeightsOptimizer.stringForWeights(weightstest));

        // Fixed rules replace the random stick-the-dealer and Canadian loner choices that
        // runEuchreGameWithOptions makes when options is null.
        EuchreGameOptions options = new EuchreGameOptions();
        options.setAiLevel(AiLevel.Expert);
        options.setStickTheDealer(false);
        options.setCanadianLoner(false);

        WeightsOptimizer.RunGameFunc runGameFunc = new WeightsOptimizer.RunGameFunc()
        {
            public boolean runGame(List<Number> controlWeights, List<Number> testWeights, int[] wins, double[] scores)
            {
                return EuchreWeightsOptimizer.runEuchreGameWithOptions(controlWeights, testWeights, wins, scores, options, EuchreWeightsOptimizer.AIType.ClassicControl, false, AiLevel.Expert, AiLevel.Expert,
                EuchreTrumpCallStrategy.Aggressive, EuchreTrumpCallStrategy.Aggressive);
            }
        };

        int[] wins = new int[2];

        // The wins array is never reset, so each of the six printouts covers every batch so far,
        // not just the latest one.
        for (int i = 0; i < 6; ++i)
        {
            WeightsOptimizer.runGames(runGameFunc, 20000, weightscontrol, weightstest, wins, null);
            System.out.println(("control " + wins[0] + " test " + wins[1] + " diff " + (wins[1] - wins[0])));
            // The interval is for test wins out of test plus control wins. For example, 10500 of
            // 20000 prints its bounds around a middle value of 0.525.
            WeightsOptimizer.ConfidenceInterval confidenceInterval = WeightsOptimizer.confidenceInterval(wins[1], wins[0] + wins[1], WeightsOptimizer.ConfidenceIntervalType.ConfidenceInterval999);
            System.out.println(String.format("test wins interval %f %f %f", confidenceInterval.lower, (double)wins[1]/(wins[1]+wins[0]), confidenceInterval.upper));
        }

        // handsTracked and the trump counters are static and shared by every game run here, so
        // each rate below is a share of all tracked hands across all six batches.
        double totalHands = (double)EuchreWeightsOptimizer.handsTracked;

        System.out.println(String.format("trump ordered up by position %f %f %f %f total %f", (double)EuchreWeightsOptimizer.trumpOrderedUpByPlayer[0] / totalHands, (double)EuchreWeightsOptimizer.trumpOrderedUpByPlayer[1] / totalHands, (double)EuchreWeightsOptimizer.trumpOrderedUpByPlayer[2] / totalHands, (double)EuchreWeightsOptimizer.trumpOrderedUpByPlayer[3] / totalHands, Arrays.stream(EuchreWeightsOptimizer.trumpOrderedUpByPlayer).sum() / totalHands));
        System.out.println(String.format("trump called by position %f %f %f %f", (double)EuchreWeightsOptimizer.trumpCalledByPlayer[0] / totalHands, (double)EuchreWeightsOptimizer.trumpCalledByPlayer[1] / totalHands, (double)EuchreWeightsOptimizer.trumpCalledByPlayer[2] / totalHands, (double)EuchreWeightsOptimizer.trumpCalledByPlayer[3] / totalHands));
        System.out.println(String.format("trump ordered up alone by position %f %f %f %f total %f", (double)EuchreWeightsOptimizer.trumpOrderedUpAloneByPlayer[0] / totalHands, (double)EuchreWeightsOptimizer.trumpOrderedUpAloneByPlayer[1] / totalHands, (double)EuchreWeightsOptimizer.trumpOrderedUpAloneByPlayer[2] / totalHands, (double)EuchreWeightsOptimizer.trumpOrderedUpAloneByPlayer[3] / totalHands, Arrays.stream(EuchreWeightsOptimizer.trumpOrderedUpAloneByPlayer).sum() / totalHands));
        System.out.println(String.format("trump called alone by position %f %f %f %f total %f", (double)EuchreWeightsOptimizer.trumpCalledAloneByPlayer[0] / totalHands, (double)EuchreWeightsOptimizer.trumpCalledAloneByPlayer[1] / totalHands, (double)EuchreWeightsOptimizer.trumpCalledAloneByPlayer[2] / totalHands, (double)EuchreWeightsOptimizer.trumpCalledAloneByPlayer[3] / totalHands, Arrays.stream(EuchreWeightsOptimizer.trumpCalledAloneByPlayer).sum() / totalHands));
        // allPasses is an int, but dividing it by the double totalHands gives a fractional rate.
        System.out.println(String.format("all passes %f", EuchreWeightsOptimizer.allPasses/totalHands));

        System.out.println(String.format("total hands %d", EuchreWeightsOptimizer.handsTracked));
    }
}
