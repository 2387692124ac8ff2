/*
 * Runs an endless hill-climbing search over AI engine weights, played against the current control
 * weights. Each round nudges randomly chosen weights of a test copy by a fixed step, keeping only
 * nudges that win a short trial. It then plays growing batches of games between control and test
 * until confidence-interval checks settle. If the acceptance interval's lower bound reaches 0.5,
 * the test weights are saved over the weights file and to a timestamped copy, and become the
 * control. A promising but unproven set is kept as the starting point for later rounds. Games run
 * through a caller-supplied RunGameFunc, spread over a thread pool by runGames, which either
 * counts wins or collects the test side's per-game scores.
 */
package com.ixdaria.cardgame;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.SequentialNotifyingNotificationCenter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

public final class WeightsOptimizer {
    /**
     * Margin above 0.5 used by the stop rule; batches continue only while the 95% upper bound
     * exceeds 0.5 plus this, which is 0.502 by default.
     */
    public static double WinRateThreshold = 0.002;
    /**
     * The test weights become the likely improvement candidate only when their win rate exceeds
     * 0.5 plus this, which is 0.5015 by default.
     */
    public static double LikelyImprovementThreshold = 0.0015;
    public static double TestWeightAdjustment = 0.2;
    /**
     * Games in the quick trial of a single adjustment; zero or less skips the trial, so every
     * adjustment counts as a success.
     */
    public static int TestsPerAdjustment = 101;
    /**
     * Games added per evaluation batch; results accumulate across batches within a round.
     */
    public static int PlayGamesBatchSize = 4_000;
    public static int AdjustmentsPerBatch = 2;
    public static int AdjustmentsPerBatchWithLikelyImprovementWeights = 2;
    public static int MinGamesForApproval = 32_000;
    public static int LikelyImprovementWeightsTriesLimit = 10;
    /**
     * Indices never adjusted; the selection loop redraws until it hits one not listed here, so at
     * least one candidate index must remain.
     */
    public static List<Integer> WeightsToExclude;
    /**
     * When non-empty, adjustments are drawn only from these indices; otherwise any index of
     * testWeights can be drawn.
     */
    public static List<Integer> WeightsToOptimize;
    /**
     * A quick trial succeeds only when the test win rate, or the average score, is strictly
     * greater than this.
     */
    public static double AdjustmentSuccessThreshold = 0.5;
    /**
     * Switches every trial and evaluation from counting wins to averaging the test side's per-game
     * score.
     */
    public static boolean UsePercentageScoring = false;

    private WeightsOptimizer() {}

    /**
     * Never returns normally; every round reloads the control weights, adjusts, evaluates and then
     * updates the state kept in the locals below.
     */
    public static void optimizeWeights(String weightsFilePathPrefix, RunGameFunc runGame) {
        DependencyInjector.registerObject(new SequentialNotifyingNotificationCenter(), "NotificationCenter");
        Objects.requireNonNull(weightsFilePathPrefix, "weightsFilePathPrefix");
        Objects.requireNonNull(runGame, "runGame");

        // Control weights stay null until this file exists; it is re-read at the start of every
        // round, so edits made between rounds are picked up.
        final String weightsFilePath = weightsFilePathPrefix + ".json";

        List<Number> controlWeights = null;
        List<Number> testWeights = null;
        List<Number> likelyImprovementWeights = null;
        double likelyImprovementWeightsWinRate = 0.0;
        // Counts rounds that started from the likely improvement weights and ended below a 0.5 win
        // rate.
        int likelyImprovementWeightsTries = 0;

        while (true) {
            if (Files.exists(Path.of(weightsFilePath))) {
                controlWeights = CardGameAIEngineWeights.loadWeightsFromFile(weightsFilePath);
                System.out.println("Control weights read from file");
            }
            System.out.println("Control weights: " + stringForWeights(controlWeights));
            // testWeights carries over between rounds unless it was reset, so an inconclusive
            // round keeps building on the same test weights.
            if (testWeights == null) {
                if (likelyImprovementWeights == null) {
                    // A copy is needed because adjustments are written in place and must not alter
                    // the control list.
                    testWeights = controlWeights == null ? null : new ArrayList<>(controlWeights);
                } else {
                    System.out.printf(Locale.ROOT,
                            "Likely improvement weights (tries %d, min win rate %f): %s%n",
                            likelyImprovementWeightsTries,
                            likelyImprovementWeightsWinRate,
                            stringForWeights(likelyImprovementWeights));
                    testWeights = new ArrayList<>(likelyImprovementWeights);
                }
            }

            // A new round starting from likely improvement weights can use a different number of
            // adjustments than a round starting from control weights.
            int adjustments = (likelyImprovementWeights != null) ? AdjustmentsPerBatchWithLikelyImprovementWeights : AdjustmentsPerBatch;
            int adjustmentsRemaining = adjustments;
            // Only successful adjustments decrement the counter; failed ones are undone and
            // another random weight is tried.
            while (adjustmentsRemaining > 0) {
                // Pick a random weight to adjust by +/- TestWeightAdjustment.
                List<Integer> toOptimize = WeightsToOptimize;
                List<Integer> toExclude = WeightsToExclude;
                int i;
                do {
                    if (toOptimize != null && !toOptimize.isEmpty()) {
                        int idx = ThreadLocalRandom.current().nextInt(toOptimize.size());
                        i = toOptimize.get(idx);
                    } else {
                        if (testWeights == null || testWeights.isEmpty()) {
                            throw new IllegalStateException("testWeights not initialized; controlWeights missing?");
                        }
                        i = ThreadLocalRandom.current().nextInt(testWeights.size());
                    }
                } while (containsInt(toExclude, i));

                // A coin flip picks the sign, so with the default step a weight of 1.0 becomes
                // either 1.2 or 0.8.
                double delta = (ThreadLocalRandom.current().nextInt(2) == 0) ? TestWeightAdjustment : -TestWeightAdjustment;

                double testWeight = testWeights.get(i).doubleValue();
                testWeights.set(i, testWeight + delta);

                double winRate = 0.0;
                boolean success = true;
                if (TestsPerAdjustment > 0) {
                    if (UsePercentageScoring) {
                        // Synchronized because worker threads in runGames append to the same list.
                        List<Double> scores = Collections.synchronizedList(new ArrayList<>());
                        runGames(runGame, TestsPerAdjustment, controlWeights, testWeights, null, scores);
                        double total = 0.0;
                        for (Double value : scores) {
                            total += value;
                        }
                        // Percentage scoring's "winRate" variable is actually the average score.
                        winRate = total / Math.max(1, scores.size());
                        success = winRate > AdjustmentSuccessThreshold;
                    } else {
                        // wins[1] is read as the test side's count and wins[0] as the control
                        // side's.
                        int[] wins = new int[2];
                        runGames(runGame, TestsPerAdjustment, controlWeights, testWeights, wins, null);
                        int total = wins[0] + wins[1];
                        if (total > 0) {
                            // For example, 56 test wins out of 101 decided games gives 0.554,
                            // above 0.5, so the adjustment is kept.
                            winRate = (double) wins[1] / (double) total;
                        }
                        success = winRate > AdjustmentSuccessThreshold;
                    }
                }

                if (!success) {
                    // If the test was not successful, undo the adjustment.
                    testWeights.set(i, testWeights.get(i).doubleValue() - delta);
                } else {
                    --adjustmentsRemaining;
                }

                if (success) {
                    System.out.printf(Locale.ROOT,
                            "Test weight adjustment %f weight %d winRate %f, success %b%n",
                            delta,
                            i,
                            winRate,
                            success);
                }
            }

            System.out.println("Current Time: " + new Date());
            System.out.println("Testing weights: " + stringForWeights(testWeights));

            int totalGames;
            ConfidenceInterval acceptance;
            ConfidenceInterval reporting95;
            double winRate;
            if (UsePercentageScoring) {
                // One list is reused across batches, so each interval covers every game of the
                // round so far.
                List<Double> scores = Collections.synchronizedList(new ArrayList<>());
                while (true) {
                    runGames(runGame, PlayGamesBatchSize, controlWeights, testWeights, null, scores);
                    totalGames = scores.size();
                    acceptance = confidenceIntervalForSample(scores, AcceptanceConfidenceInterval);
                    reporting95 = confidenceIntervalForSample(scores, ConfidenceIntervalType.ConfidenceInterval95);

                    // Percentage scoring's "winRate" variable is actually the middle of the acceptance interval.
                    winRate = (acceptance.lower + acceptance.upper) / 2.0;
                    System.out.printf(Locale.ROOT,
                            "interval %d %f %f %f (%f)%n",
                            totalGames,
                            acceptance.lower,
                            winRate,
                            acceptance.upper,
                            reporting95.upper);
                    // Keep playing batches until the result is conclusive.
                    if (!(reporting95.upper > 0.5 + WinRateThreshold
                            && (acceptance.lower < 0.5 || totalGames < MinGamesForApproval)
                            && (totalGames < MinGamesForApproval || (winRate > 0.5 + WinRateThreshold && acceptance.lower < 0.5))
                            && (totalGames < (MinGamesForApproval / 2) || winRate > 0.5))) {
                        // Playing continues only while all four conditions hold. For example, at
                        // 4,000 games with a 0.49 win rate, the 95% upper bound is about 0.5055,
                        // so play continues. At 16,000 games the last condition fails because the
                        // rate is not above 0.5, so the round stops.
                        break;
                    }
                }
            } else {
                int[] wins = new int[2];
                do {
                    // The same wins array is passed to every batch, so counts accumulate across
                    // the round.
                    runGames(runGame, PlayGamesBatchSize, controlWeights, testWeights, wins, null);
                    totalGames = wins[0] + wins[1];
                    acceptance = confidenceInterval(wins[1], totalGames, AcceptanceConfidenceInterval);
                    reporting95 = confidenceInterval(wins[1], totalGames, ConfidenceIntervalType.ConfidenceInterval95);
                    // A zero total would give NaN from confidenceInterval; here it is forced to
                    // 0.0.
                    winRate = (totalGames > 0) ? ((double) wins[1] / (double) totalGames) : 0.0;
                    System.out.printf(Locale.ROOT,
                            "interval %d %f %f %f (%f)%n",
                            totalGames,
                            acceptance.lower,
                            winRate,
                            acceptance.upper,
                            reporting95.upper);
                    // Keep playing batches until the result is conclusive.
                    if (!(reporting95.upper > 0.5 + WinRateThreshold
                            && (acceptance.lower < 0.5 || totalGames < MinGamesForApproval)
                            && (totalGames < MinGamesForApproval || (winRate > 0.5 + WinRateThreshold && acceptance.lower < 0.5))
                            && (totalGames < (MinGamesForApproval / 2) || winRate > 0.5))) {
                        break;
                    }
                } while (true);
            }

            // With the default 99.9% acceptance and 32,000 games, a 0.51 win rate gives a lower
            // bound near 0.5008. That stops the loop and passes this check.
            if (acceptance.lower >= 0.5) {
                // Testing weights are at least as good as the control weights.
                var weights = new ArrayList<>(testWeights);
                System.out.println("Updating control weights: " + stringForWeights(weights));
                CardGameAIEngineWeights.saveWeights(weights, weightsFilePath);
                // The stamp has minute resolution, so two acceptances in the same minute write to
                // the same archive file.
                var postfixTimestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmm"));
                CardGameAIEngineWeights.saveWeights(weights, weightsFilePathPrefix + postfixTimestamp + ".json");

                // Replace the control weights.
                controlWeights = weights;

                likelyImprovementWeights = null;
                likelyImprovementWeightsWinRate = 0.0;
                likelyImprovementWeightsTries = 0;
            } else if (winRate > 0.5 + LikelyImprovementThreshold && reporting95.lower > likelyImprovementWeightsWinRate) {
                System.out.println("updating likely improvement weights");
                likelyImprovementWeights = new ArrayList<>(testWeights);
                likelyImprovementWeightsWinRate = reporting95.lower;
                likelyImprovementWeightsTries = 0;
            } else if (winRate < 0.5) {
                System.out.println("Resetting test weights");
                // The next round copies fresh test weights from the likely improvement weights, or
                // from the control weights if there are none.
                testWeights = null;
                // Do this so we don't keep using the likelyImprovementWeights stuck in a non optimal local critical point once
                // the in progress testing has failed often enough with that starting point.
                if (likelyImprovementWeights != null) {
                    ++likelyImprovementWeightsTries;
                    // With the default limit of 10, the eleventh failing round from the same
                    // candidate clears it.
                    if (likelyImprovementWeightsTries > LikelyImprovementWeightsTriesLimit) {
                        System.out.println("Resetting likely improvement weights");
                        likelyImprovementWeights = null;
                        likelyImprovementWeightsWinRate = 0.0;
                        likelyImprovementWeightsTries = 0;
                    }
                }
            }
        }
    }

    public enum ConfidenceIntervalType {
        ConfidenceInterval999,
        ConfidenceInterval99,
        ConfidenceInterval95
    }

    /**
     * Used for the acceptance decision and the stop rule; the 95% interval is used for reporting,
     * the stop rule and candidate ranking.
     */
    public static ConfidenceIntervalType AcceptanceConfidenceInterval = ConfidenceIntervalType.ConfidenceInterval999;

    public static final class ConfidenceInterval {
        public final double lower;
        public final double upper;

        public ConfidenceInterval(double lower, double upper) {
            this.lower = lower;
            this.upper = upper;
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT, "[%.6f, %.6f]", lower, upper);
        }
    }

    /**
     * Wilson score interval for x successes in N trials. For x=52, N=100 at 95%, the center is
     * 0.5392 and the margin 0.0998. Dividing both by 1.0384 gives about [0.423, 0.615]. N=0 yields
     * NaN, which passes both clamps unchanged because NaN comparisons are false.
     */
    public static ConfidenceInterval confidenceInterval(int x, int N, ConfidenceIntervalType type) {
        double z = zValueForType(type);
        double pHat = (double) x / N;

        double z2 = z * z;
        double denom = 1.0 + z2 / N;
        double center = pHat + z2 / (2.0 * N);
        double margin = z * Math.sqrt(pHat * (1.0 - pHat) / N + z2 / (4.0 * N * N));

        double lower = (center - margin) / denom;
        double upper = (center + margin) / denom;

        if (lower < 0.0) {
            lower = 0.0;
        }
        if (upper > 1.0) {
            upper = 1.0;
        }

        return new ConfidenceInterval(lower, upper);
    }

    /**
     * Normal-approximation interval around the sample mean. Unlike confidenceInterval, it is not
     * clamped to [0, 1].
     */
    public static ConfidenceInterval confidenceIntervalForSample(List<Double> samples, ConfidenceIntervalType type) {
        int count = samples == null ? 0 : samples.size();
        if (count < 2) {
            // The variance below divides by count minus one, so fewer than two samples get NaN
            // bounds.
            return new ConfidenceInterval(Double.NaN, Double.NaN);
        }

        // Sample mean
        double sum = 0.0;
        for (double value : samples) {
            sum += value;
        }
        double mean = sum / count;

        // Sample variance (unbiased estimator)
        double squaredDiffSum = 0.0;
        for (double value : samples) {
            double diff = value - mean;
            squaredDiffSum += diff * diff;
        }
        // Dividing by count minus one gives the unbiased sample variance.
        double variance = squaredDiffSum / (count - 1);
        double stdErr = Math.sqrt(variance) / Math.sqrt(count);

        double z = zValueForType(type);
        double margin = z * stdErr;
        return new ConfidenceInterval(mean - margin, mean + margin);
    }

    /**
     * Returns x distinct values from 0 to N-1 in ascending order, by shuffling the full range and
     * sorting the first x. For example, x=3 and N=10 could give [1, 4, 7].
     */
    public static List<Integer> randomDistinctIntegers(int x, int N) {
        if (x < 0 || N < 0) {
            throw new IllegalArgumentException("x and N must be non-negative");
        }
        if (x > N) {
            throw new IllegalArgumentException("x cannot be greater than N");
        }

        List<Integer> numbers = new ArrayList<>(N);
        for (int i = 0; i < N; ++i) {
            numbers.add(i);
        }
        Collections.shuffle(numbers, ThreadLocalRandom.current());
        List<Integer> result = new ArrayList<>(numbers.subList(0, x));
        result.sort(Integer::compareTo);
        return result;
    }

    /**
     * Upper bound on worker threads for each runGames call.
     */
    public static int NumThreads = 16;

    private static double zValueForType(ConfidenceIntervalType type) {
        return switch (type) {
            case ConfidenceInterval95 -> 1.96;
            case ConfidenceInterval99 -> 2.575;
            // The default branch covers ConfidenceInterval999 and any constant added later.
            default -> 3.291;
        };
    }

    private static boolean containsInt(List<Integer> list, int value) {
        // A null list means nothing is excluded.
        return list != null && list.contains(value);
    }

    public static String stringForWeights(List<?> weights) {
        if (weights == null) {
            // A null list prints "@[]", telling it apart from an empty list's "[]".
            return "@[]";
        }
        return "[" + weights.stream().map(Object::toString).collect(Collectors.joining(", ")) + "]";
    }

    @FunctionalInterface
    public interface RunGameFunc {
        /**
         * weights1 receives the control weights and weights2 the test weights; index 1 of wins and
         * scores is read as the test side. runGames ignores the boolean result.
         */
        boolean runGame(List<Number> weights1, List<Number> weights2, int[] wins, double[] scores);
    }

    public static void runGames(RunGameFunc runGame, int games, List<Number> controlWeights, List<Number> testWeights, int[] wins, List<Double> scores) {
        // Fewer games than NumThreads means one thread per game; zero or one game runs inline on
        // the caller's thread.
        int numThreads = Math.min(games, NumThreads);
        if (numThreads <= 1) {
            double[] playerScores = new double[2];
            for (int g = 0; g < games; ++g) {
                // Clearing before each game keeps a previous game's score from leaking in if
                // runGame leaves an entry unwritten.
                Arrays.fill(playerScores, 0.0);
                runGame.runGame(controlWeights, testWeights, wins, playerScores);
                if (scores != null) {
                    scores.add(playerScores[1]);
                }
            }
            return;
        }

        var executor = Executors.newFixedThreadPool(numThreads);
        final var lock = new Object();
        List<Future<?>> results = new ArrayList<>(numThreads);
        for (int k = 0; k < numThreads; ++k) {
            // Dividing the remaining games by the remaining threads spreads the remainder over the
            // last threads. For example, 4,003 games on 16 threads gives thirteen threads 250
            // games and three threads 251, exactly 4,003 in total.
            int gamesForThread = games / (numThreads - k);
            games -= gamesForThread;
            results.add(executor.submit(() -> {
                // Per-thread counters avoid contention during play; they are merged into the
                // shared array under the lock once the thread finishes.
                int[] winsByThread = (wins != null) ? new int[2] : null;
                double[] playerScores = new double[2];
                for (int g = 0; g < gamesForThread; ++g) {
                    Arrays.fill(playerScores, 0.0);
                    runGame.runGame(controlWeights, testWeights, winsByThread, playerScores);
                    if (scores != null) {
                        // Threads append concurrently, so the caller must pass a thread-safe list,
                        // as optimizeWeights does with a synchronized list.
                        scores.add(playerScores[1]);
                    }
                }
                if (wins != null && winsByThread != null) {
                    synchronized (lock) {
                        wins[0] += winsByThread[0];
                        wins[1] += winsByThread[1];
                    }
                }
            }));
        }
        for (Future<?> future : results) {
            try {
                future.get();
            } catch (InterruptedException e) {
                // Restoring the interrupt flag lets later calls see it; the loop moves on without
                // that task's result.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                // shutdown stops queued tasks from starting but does not stop running ones. The
                // game's own exception is rethrown, wrapped in RuntimeException.
                executor.shutdown();
                throw new RuntimeException(e.getCause());
            }
        }
        executor.shutdown();
    }
}
