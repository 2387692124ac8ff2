/*
 * Plays four-AI euchre games between a control and a test set of weights, counts which side won,
 * and records how trump was made in each hand. runEuchreGameWithOptions builds four engines and
 * asynchronous players from the AI type and swap flag, seats them in one of two rotations, and
 * drives the game until it is over. It then adds to the caller's wins and scores arrays under
 * winsLock. trackTrumpCalls runs once per finished hand and bumps static per-seat counters under
 * trumpLock. getRunGameFunc wraps the runner in the callback form WeightsOptimizer takes, and main
 * hands that callback to the optimizer.
 */
package com.ixdaria.cardgame.euchre;

import com.ixdaria.cardgame.AiLevel;
import com.ixdaria.cardgame.CardGameAIEngine;
import com.ixdaria.cardgame.CardGameAIPlayer;
import com.ixdaria.cardgame.CardGameAsynchronousAIPlayer;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.WeightsOptimizer;

import java.util.Arrays;
import java.util.List;

public class EuchreWeightsOptimizer
{
	/**
	 * Serializes updates to the caller-supplied wins and scores arrays, which can receive results
	 * from games on more than one thread.
	 */
	public static Object winsLock = new Object();

	/**
	 * Guards the per-seat trump counters below and handsTracked. Each array has one slot per seat
	 * index in a hand's player list, and counts build up across every game in the process because
	 * nothing resets them.
	 */
	public static Object trumpLock = new Object();
	public static int[] trumpOrderedUpByPlayer = new int[] {0, 0, 0, 0};
	public static int[] trumpOrderedUpAloneByPlayer = new int[] {0, 0, 0 , 0};
	public static int[] trumpCalledByPlayer = new int[] {0, 0, 0, 0};
	public static int[] trumpCalledAloneByPlayer = new int[] {0, 0, 0, 0};
	public static int allPasses = 0;

	public static int handsTracked = 0;

	/**
	 * Chooses which seats get the classic engine. NoneClassic gives it to no seat, and AllClassic
	 * to every seat. ClassicControl gives it to the control seats: players 1 and 3, plus player 4
	 * when positions are swapped. OneClassicOneExpert gives it only to player 1 and forces player
	 * 3 to Expert level.
	 */
	public enum AIType
	{
		NoneClassic,
		ClassicControl,
		AllClassic,
		OneClassicOneExpert
	}

	public static void main(String[] args)
	{
		// Puts the single value 7 in WeightsToExclude before optimization starts with the default
		// game callback.
		WeightsOptimizer.WeightsToExclude = Arrays.asList(7);
		WeightsOptimizer.optimizeWeights("/Users/someuser/Developer/euchreweights", getRunGameFunc());
	}

	/**
	 * Each game passes no options, so its rules are randomized. All four engines are non-classic,
	 * positions are not swapped, and both sides use Expert level and the Aggressive trump
	 * strategy.
	 */
	public static WeightsOptimizer.RunGameFunc getRunGameFunc()
	{
		return new WeightsOptimizer.RunGameFunc()
		{
			public boolean runGame(List<Number> controlWeights, List<Number> testWeights, int[] wins,
					double[] scores)
			{
				return runEuchreGameWithOptions(controlWeights, testWeights, wins, scores, null,
						AIType.NoneClassic, false, AiLevel.Expert, AiLevel.Expert,
						EuchreTrumpCallStrategy.Aggressive, EuchreTrumpCallStrategy.Aggressive);
			}
		};
	}

	public static boolean runEuchreGameWithOptions(List<Number> controlWeights,
			List<Number> testWeights, int[] wins, double[] scores, EuchreGameOptions options,
			AIType aiType, boolean swapPositions, AiLevel initialControlAiLevel, AiLevel initialTestAiLevel,
			EuchreTrumpCallStrategy initialControlTrumpCallStrategy, EuchreTrumpCallStrategy initialTestTrumpCallStrategy)
	{
		// The defaults pick stick-the-dealer half the time and the Canadian loner one time in ten.
		// A non-null options argument replaces this object outright, so none of these random
		// settings survive.
		EuchreGameOptions options_ = new EuchreGameOptions();
		options_.setStickTheDealer(Math.random() < 0.5);
		options_.setCanadianLoner(Math.random() < 0.1);
		options_.setAiLevel(AiLevel.Expert);

		if (options != null)
			options_ = options;

		boolean allClassic = aiType.equals(AIType.AllClassic);
		boolean positionClassic = aiType.equals(AIType.ClassicControl) || allClassic;

		CardGameAIEngine<EuchreGame> engine;
		if (positionClassic || aiType.equals(AIType.OneClassicOneExpert))
		    engine = new ClassicEuchreAIEngine();
		else
			engine = new EuchreAIEngine();
		// The control and test sides differ only in the engine type, weights, strategy and level
		// each engine gets. The cast picks the engine class because setTrumpCallStrategy is called
		// on the concrete type.
		engine.getWeights().setWeights(controlWeights);
		if (engine instanceof EuchreAIEngine)
		    ((EuchreAIEngine)engine).setTrumpCallStrategy(initialControlTrumpCallStrategy);
		else
			((ClassicEuchreAIEngine)engine).setTrumpCallStrategy(initialControlTrumpCallStrategy);
		CardGameAIPlayer player1 = new CardGameAsynchronousAIPlayer(engine);
		player1.setName("Player 1 (Control)");

		CardGameAIEngine<EuchreGame> engine2;
		if (allClassic)
			engine2 = new ClassicEuchreAIEngine();
		else
			engine2 = new EuchreAIEngine();
		engine2.getWeights().setWeights(testWeights);
		if (engine2 instanceof EuchreAIEngine)
		    ((EuchreAIEngine)engine2).setTrumpCallStrategy(initialTestTrumpCallStrategy);
		else
			((ClassicEuchreAIEngine)engine2).setTrumpCallStrategy(initialTestTrumpCallStrategy);
		CardGameAIPlayer player2 = new CardGameAsynchronousAIPlayer(engine2);
		player2.setName("Player 2 (Test)");

		CardGameAIEngine<EuchreGame> engine3;
		if (positionClassic)
			engine3 = new ClassicEuchreAIEngine();
		else
			engine3 = new EuchreAIEngine();
		engine3.getWeights().setWeights(controlWeights);
		if (engine3 instanceof EuchreAIEngine)
			((EuchreAIEngine)engine3).setTrumpCallStrategy(initialControlTrumpCallStrategy);
		else
			((ClassicEuchreAIEngine)engine3).setTrumpCallStrategy(initialControlTrumpCallStrategy);

		CardGameAIPlayer player3 = new CardGameAsynchronousAIPlayer(engine3);
		player3.setName("Player 3 (Control)");

		CardGameAIEngine<EuchreGame> engine4;
		// With swapPositions, player 4 joins the control side and gets the control engine type,
		// weights, strategy and level. Otherwise it gets the test ones.
		if ( !swapPositions ? allClassic : positionClassic )
			engine4 = new ClassicEuchreAIEngine();
		else
			engine4 = new EuchreAIEngine();
		engine4.getWeights().setWeights(swapPositions ? controlWeights : testWeights);
		if ( engine4 instanceof EuchreAIEngine)
		    ((EuchreAIEngine)engine4).setTrumpCallStrategy(!swapPositions ? initialTestTrumpCallStrategy : initialControlTrumpCallStrategy);
		else
			((ClassicEuchreAIEngine)engine4).setTrumpCallStrategy(!swapPositions ? initialTestTrumpCallStrategy : initialControlTrumpCallStrategy);

		CardGameAIPlayer player4 = new CardGameAsynchronousAIPlayer(engine4);
		player4.setName(swapPositions ? "Player 4 (Control)" : "Player 4 (Test)");

		List<Player> players = null;

		// Either order keeps players 1 and 3 two seats apart, and players 2 and 4 likewise. The
		// rotation only changes which of them takes the first seat.
		if (Math.random() < 0.5)
			players = Arrays.asList(player1, player2, player3, player4);
		else
			players = Arrays.asList(player2, player3, player4, player1);

		EuchreGame euchreGame = new EuchreGame(players, options_);

		AiLevel aiLevel = initialControlAiLevel;
		engine.setAiLevel(aiLevel);
		engine2.setAiLevel(initialTestAiLevel);
		engine3.setAiLevel(aiType.equals(AIType.OneClassicOneExpert) ? AiLevel.Expert : aiLevel);
		engine4.setAiLevel(!swapPositions ? initialTestAiLevel : aiLevel);

		euchreGame.startGame();

		EuchreHand currentHand = null;

		while (!euchreGame.isGameOver())
		{
			for (Player player : euchreGame.getPlayers())
			{
				((CardGameAsynchronousAIPlayer)player).makeAsynchronousPlay();

				// A current hand that differs by reference from the last one seen means the
				// previous hand is over, so that hand is tracked at this point.
				if (euchreGame.getCurrentHand() != currentHand)
				{
					if (currentHand != null)
						trackTrumpCalls(currentHand);

					currentHand = euchreGame.getCurrentHand();
				}
			}
		}
		// The hand that is still current when the game ends was never replaced, so it is tracked
		// here.
		if (currentHand != null)
			trackTrumpCalls(currentHand);

		synchronized (winsLock)
		{
			// Only players 1 and 2 are counted: index 0 for control and index 1 for test.
			if (wins != null)
			{
				if (euchreGame.playerDidWin(player1))
					wins[0]++;

				if (euchreGame.playerDidWin(player2))
					wins[1]++;
			}

			if (scores != null)
			{
				// Each score is capped at WinningScore and turned into a share of the pair's
				// total. For example, scores of 8 and 2 add 0.8 and 0.2.
				double player1Score = Math.min(EuchreGame.WinningScore, euchreGame.scoreForPlayer(player1));
				double player2Score = Math.min(EuchreGame.WinningScore, euchreGame.scoreForPlayer(player2));
				double total = player1Score + player2Score;
				scores[0] += player1Score/total;
				scores[1] += player2Score/total;
			}
		}

		// Returns true when the test player won, which is the result the optimizer callback
		// reports.
		return euchreGame.playerDidWin(player2);
	}

	private static void trackTrumpCalls(EuchreHand hand)
	{
	  synchronized (trumpLock)
	  {
		  ++handsTracked;

		  if (hand.getTrumpPlayer() == null)
		  {
			  ++EuchreWeightsOptimizer.allPasses;
		  }
		  else
		  {
			  // The index is the seat in this hand's player list, not a fixed player, so with the
			  // rotated seating the same counter slot can belong to different players.
			  int trumpCaller = hand.getPlayers().indexOf(hand.getTrumpPlayer());
			  // A trump suit equal to the turned card's suit counts as ordered up. Any other trump
			  // suit counts as called.
			  if (hand.getTrumpSuit().equals(hand.getTrumpCard().getSuit()))
			  {
				  // ordered up
				  ++trumpOrderedUpByPlayer[trumpCaller];
				  if (hand.isSolo())
					  ++trumpOrderedUpAloneByPlayer[trumpCaller];
			  }
			  else
			  {
				  // called
				  ++trumpCalledByPlayer[trumpCaller];
				  if (hand.isSolo())
					  ++trumpCalledAloneByPlayer[trumpCaller];
			  }
	      }
	  }
	}
}
