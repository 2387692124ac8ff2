/*
 * Tests that run the console programs' jobs with only a few games each, all on Expert AI. Before
 * each test, setUp gives the injector a fresh notification center, and aiPlayer builds the Expert
 * players with the Aggressive trump strategy. The tests cover four jobs: whole AI games, a counted
 * batch of games for the weights test runner, an optimizer run that is stopped by throwing from
 * its game function, and a game saved to JSON part-way and then played on. The optimizer test
 * changes static WeightsOptimizer fields and System.out, and sets both back before it ends.
 */
package com.ixdaria.cardgame.euchre;

import com.ixdaria.cardgame.AiLevel;
import com.ixdaria.cardgame.CardGameAIEngineWeights;
import com.ixdaria.cardgame.CardGameAIPlayer;
import com.ixdaria.cardgame.CardGameAsynchronousAIPlayer;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.WeightsOptimizer;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.json.JsonArchiver;
import com.ixdaria.json.JsonUnarchiver;
import com.ixdaria.notification.SequentialNotifyingNotificationCenter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The console programs' jobs, each with few games.
 */
public class EuchreConsoleJobsTest {

    @Before
    public void setUp() {
        // The injector is shared across tests, so each test clears it and registers a new
        // notification center under "NotificationCenter".
        DependencyInjector.reset();
        DependencyInjector.registerObject(new SequentialNotifyingNotificationCenter(), "NotificationCenter");
    }

    static Player aiPlayer(String name) {
        EuchreAIEngine engine = new EuchreAIEngine();
        engine.setTrumpCallStrategy(EuchreTrumpCallStrategy.Aggressive);
        engine.setAiLevel(AiLevel.Expert);

        Player player = new CardGameAIPlayer(engine);
        player.setName(name);
        return player;
    }

    /** C1: ConsoleEuchre's games, in both of its seatings. */
    @Test
    public void aiGamesPlayToAWinner() {
        Player p1 = aiPlayer("Player 1");
        Player p2 = aiPlayer("Player 2");
        Player p3 = aiPlayer("Player 3");
        Player p4 = aiPlayer("Player 4");

        // The second seating moves every player one seat along, so p1 and p3 still sit opposite
        // each other and remain partners in both games.
        for (List<Player> players : Arrays.asList(Arrays.asList(p1, p2, p3, p4), Arrays.asList(p2, p3, p4, p1))) {
            EuchreGame game = new EuchreGame(players, new EuchreGameOptions());
            // With only AI players, startGame plays the whole game before it returns, which is why
            // the game is already over on the next line.
            game.startGame();

            assertTrue(game.isGameOver());
            assertNotEquals(game.playerDidWin(p1), game.playerDidWin(p2));
            assertEquals(game.playerDidWin(p1), game.playerDidWin(p3));
            assertTrue(Math.max(game.getScore1(), game.getScore2()) >= EuchreGame.WinningScore);
        }
    }

    /** C2: the test runner's games, classic AI at the control seats and no house rules. */
    @Test
    public void weightsTestRunnerBatchCountsEveryGame() {
        List<Number> weights = CardGameAIEngineWeights.loadWeightsFromFile("src/main/resources/EuchreAIEngineWeights.json");
        EuchreGameOptions options = new EuchreGameOptions();
        int handsBefore = EuchreWeightsOptimizer.handsTracked;

        int[] wins = new int[2];
        // The lambda turns the options-taking runner into runGames' four-argument game function
        // and fixes the classic control, the Expert levels and the Aggressive strategies; runGames
        // plays 8 games into wins.
        WeightsOptimizer.runGames((control, test, w, s) -> EuchreWeightsOptimizer.runEuchreGameWithOptions(control, test, w, s, options,
                EuchreWeightsOptimizer.AIType.ClassicControl, false, AiLevel.Expert, AiLevel.Expert,
                EuchreTrumpCallStrategy.Aggressive, EuchreTrumpCallStrategy.Aggressive), 8, weights, weights, wins, null);

        assertEquals(8, wins[0] + wins[1]);
        // handsTracked is a static counter that only grows, so the check is made against its value
        // before the batch: at least 3 hands for each of the 8 games, 24 in all.
        assertTrue(EuchreWeightsOptimizer.handsTracked >= handsBefore + 8 * 3);
    }

    /** C3: the optimizer reads the control weights file and plays its rounds; the test stops it. */
    @Test(timeout = 120000)
    public void optimizerPlaysRoundsAgainstTheWeightsFile() throws Exception {
        Path dir = Files.createTempDirectory("weights");
        Files.copy(Path.of("src/main/resources/EuchreAIEngineWeights.json"), dir.resolve("euchreweights.json"));
        // Adjustments are kept without trial games; each round then plays batches of 4.
        WeightsOptimizer.TestsPerAdjustment = 0;
        WeightsOptimizer.PlayGamesBatchSize = 4;

        WeightsOptimizer.RunGameFunc games = EuchreWeightsOptimizer.getRunGameFunc();
        AtomicInteger gamesPlayed = new AtomicInteger();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // The copy is named "euchreweights.json", but the optimizer is given the path without
            // ".json"; the printed "Control weights read from file" confirms that it found the
            // file.
            WeightsOptimizer.optimizeWeights(dir.resolve("euchreweights").toString(), (control, test, wins, scores) -> {
                // The 31st call throws, and the exception is what ends the optimizer's otherwise
                // open-ended run.
                if (gamesPlayed.incrementAndGet() > 30) {
                    throw new IllegalStateException("stopped");
                }
                return games.runGame(control, test, wins, scores);
            });
        } catch (RuntimeException e) {
            // The games run on the optimizer's threads, which hand the stop on wrapped.
            assertEquals("stopped", (e.getCause() != null ? e.getCause() : e).getMessage());
        } finally {
            System.setOut(out);
            // These fields are static and outlive this test, so they are set back to 101 and 4000
            // even when the stop exception escapes.
            WeightsOptimizer.TestsPerAdjustment = 101;
            WeightsOptimizer.PlayGamesBatchSize = 4_000;
        }

        String output = printed.toString();
        assertTrue(output.contains("Control weights read from file"));
        assertTrue(output.contains("interval "));
    }

    /** C4: a game saved part-way continues from its JSON and plays to its end. */
    @Test
    public void savedGameContinuesToItsEnd() {
        List<Player> players = Arrays.asList(new CardGameAsynchronousAIPlayer(new EuchreAIEngine()), new CardGameAsynchronousAIPlayer(new ClassicEuchreAIEngine()),
                new CardGameAsynchronousAIPlayer(new EuchreAIEngine()), new CardGameAsynchronousAIPlayer(new ClassicEuchreAIEngine()));
        EuchreGameOptions options = new EuchreGameOptions();
        options.setStickTheDealer(true);
        EuchreGame game = new EuchreGame(players, options);
        game.startGame();
        // Forty rounds of asynchronous plays take the game part-way through before it is saved.
        for (int i = 0; i < 40; i++) {
            for (Player player : players) {
                ((CardGameAsynchronousAIPlayer) player).makeAsynchronousPlay();
            }
        }

        JsonArchiver archiver = new JsonArchiver();
        archiver.encodeRootObject(game);
        JsonUnarchiver unarchiver = new JsonUnarchiver();
        // The factory makes the unarchiver build Euchre types from the JSON, so decodeRootObject
        // can return an EuchreGame.
        unarchiver.setObjectFactory(new EuchreKeyedObjectFactory());
        unarchiver.parseJson(archiver.toString());
        EuchreGame restored = unarchiver.decodeRootObject();

        assertEquals(game.getScore1(), restored.getScore1());
        assertEquals(game.getScore2(), restored.getScore2());
        assertTrue(restored.getOptions().isStickTheDealer());
        EuchreHand hand = restored.getCurrentHand();
        assertEquals(game.getCurrentHand().getCurrentStage(), hand.getCurrentStage());
        assertEquals(game.getCurrentHand().getTrumpCard(), hand.getTrumpCard());
        // The restored game holds new player objects, so the current player is compared by seat
        // index, not by identity.
        assertEquals(players.indexOf(game.getCurrentHand().getCurrentPlayer()), restored.getPlayers().indexOf(hand.getCurrentPlayer()));
        assertEquals(game.getCurrentHand().getHandForPlayer(players.get(0)).getCards(), hand.getHandForPlayer(restored.getPlayers().get(0)).getCards());

        // continueGame has to run before the asynchronous plays can take the restored game on to
        // its end.
        restored.continueGame();
        while (!restored.isGameOver()) {
            for (Player player : restored.getPlayers()) {
                ((CardGameAsynchronousAIPlayer) player).makeAsynchronousPlay();
            }
        }
        assertTrue(restored.getScore1() >= game.getScore1() && restored.getScore2() >= game.getScore2());
    }
}
