/*
 * Runs a four-player euchre game from dealer selection to a winning score, with seats 0 and 2
 * scoring into score1 and seats 1 and 3 into score2. The constructor picks the first dealer from a
 * shuffled deck, and startGame announces that choice and opens a hand. Each playAction passes a
 * valid action to the current hand. Once a hand ends, it credits that hand's points, records the
 * lowest and highest score difference, then either rotates the deal and starts another hand or
 * ends the game. Events go out through the notification center, and the coder methods save and
 * restore the scores, the score-difference extremes and the dealer-selection deck.
 */
package com.ixdaria.cardgame.euchre;

import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.CardGameDebugConstants;
import com.ixdaria.cardgame.CardGameUtils;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.Rank;
import com.ixdaria.cardgame.SuitColor;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.coding.Coder;
import com.janoside.util.RandomUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EuchreGame extends CardGame<EuchreHand, EuchreGameOptions> {

    private static final Logger logger = LoggerFactory.getLogger("EuchreGame");

    /**
     * The score either team must reach to win; debug flags in isGameOver can replace it.
     */
    public static final int WinningScore = 10;

    private int score1;
    private int score2;

    /**
     * Lowest and highest values of score1 minus score2 seen after any hand. Both start at 0, so a
     * team that never trails leaves its extreme at 0.
     */
    private int minScoreDifference;
    private int maxScoreDifference;
    private List<Card> dealerSelectDeck;

    public EuchreGame(List<Player> players, EuchreGameOptions gameOptions) {
        super(players, gameOptions);

        // Runs at construction, so the dealer is already known when startGame posts it.
        selectInitialDealer();
    }

    public EuchreGame() {
        // Nothing to do
    }

    @Override
    public void initializeWithCoder(Coder coder) {
        super.initializeWithCoder(coder);

        this.score1 = coder.decodeInt("score1");
        this.score2 = coder.decodeInt("score2");
        // The difference keys are optional, and a missing key leaves its field at 0.
        if (coder.containsKey("maxScoreDifference")) {
            this.maxScoreDifference = coder.decodeInt("maxScoreDifference");
        }
        if (coder.containsKey("minScoreDifference")) {
            this.minScoreDifference = coder.decodeInt("minScoreDifference");
        }
        this.dealerSelectDeck = (List<Card>)coder.decodeObject("dealerSelectDeck");
    }

    @Override
    public void encodeWithCoder(Coder coder) {
        super.encodeWithCoder(coder);

        coder.encodeInt("score1", this.score1);
        coder.encodeInt("score2", this.score2);
        coder.encodeInt("maxScoreDifference", this.maxScoreDifference);
        coder.encodeInt("minScoreDifference", this.minScoreDifference);
        coder.encodeObject("dealerSelectDeck", this.dealerSelectDeck);
    }

    @Override
    public void startGame() {
        // The superclass start runs first, then the dealer-selection notifications, and a new hand
        // opens only if none is already set.
        super.startGame();

        startGameInternal();
        
        if (currentHand == null) {
            startNewHand();
        }
    }
    
    public void startGameInternal() {
        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put("UserInfoDealerSelectDeckKey", this.dealerSelectDeck);
        userInfo.put("UserInfoBlackJackDealerKey", this.players.get(0));
        userInfo.put("UserInfoInitialDealerKey", this.dealer);

        // Both notifications carry the same map and are posted one right after the other.
        notificationCenter.postNotification("SelectInitialDealerDidStartNotification", this, userInfo);
        notificationCenter.postNotification("SelectInitialDealerDidEndNotification", this, userInfo);
    }

    protected void selectInitialDealer() {
        List<Card> deck = EuchreUtils.euchreDeck();

        if (System.getProperty("DEBUG") != null) {
            if (CardGameDebugConstants.SeededDealerSelection) {
                int seed = CardGameDebugConstants.SeededDealerSelectionSeed;

                // A configured seed of 0 means a fresh random seed is drawn, and it is logged so
                // the selection can be repeated.
                if (seed == 0) {
                    seed = RandomUtil.randomInt();
                }

                CardGameUtils.shuffleDeck(deck, seed);

                logger.debug("ASDebugging: seeded dealer selection: on, seed={}", seed);
            } else {
                logger.debug("ASDebugging: seeded dealer selection: off");

                CardGameUtils.shuffleDeck(deck);
            }
        } else {
            CardGameUtils.shuffleDeck(deck);
        }

        this.dealerSelectDeck = deck;

        // The player after whoever gets the first black jack deals.
        for (int i = 0; i < this.dealerSelectDeck.size(); i++) {
            // With the first black jack at position 5, seat (5 + 1) % 4 = 2 deals. If the deck has
            // no black jack, the loop finishes and the dealer is left unchanged.
            Card card = this.dealerSelectDeck.get(i);

            if ((card.getColor() == SuitColor.Black) && (card.getRank() == Rank.Jack)) {
                this.dealer = this.players.get((i + 1) % 4);
                break;
            }
        }
    }

    @Override
    public void playAction(Player player, Action playerSelection) {
        // Actions that fail validation are dropped without any notification or error.
        if (validateAction(player, playerSelection)) {
            logger.debug("{} Selected Action: {}", player, playerSelection);

            currentHand.playAction(playerSelection);

            if (!currentHand.handOver()) {
                currentHand.continuePlay();
            } else {
                // Only the teams of seats 0 and 1 are checked. If the hand reports neither as the
                // winner, no points are added.
                if (currentHand.playerDidWinHand(this.players.get(0))) {
                    this.score1 += currentHand.getPointsForWinner();
                } else if (currentHand.playerDidWinHand(this.players.get(1))) {
                    this.score2 += currentHand.getPointsForWinner();
                }

                // Differences are tracked from score1's side, so a positive value means the team
                // in seats 0 and 2 leads.
                this.maxScoreDifference = Math.max(this.maxScoreDifference, this.score1 - this.score2);
                this.minScoreDifference = Math.min(this.minScoreDifference, this.score1 - this.score2);

                logger.debug("Score");
                logger.debug("{}/{}: {}", this.players.get(0).getName(), this.players.get(2).getName(), this.score1);
                logger.debug("{}/{}: {}", this.players.get(1).getName(), this.players.get(3).getName(), this.score2);

                Map<String, Object> userInfo = new HashMap<>();
                userInfo.put(CardGameNotifications.UserInfoHandKey, currentHand);
                notificationCenter.postNotification("HandDidEndNotification", this, userInfo);

                if (!isGameOver()) {
                    int dealerIndex = this.players.indexOf(this.dealer);

                    // The deal moves to the next seat in players order before the next hand
                    // starts.
                    dealer = this.players.get((dealerIndex + 1) % 4);

                    startNewHand();
                } else {
                    notificationCenter.postNotification("GameDidEndNotification", this, null);

                    for (Player winningPlayer : getWinningPlayers()) {
                        logger.debug("{} wins!!!", winningPlayer.getName());
                    }
                }
            }
        }
    }

    @Override
    public void startNewHandWithShuffledDeck(List<Card> deck) {
        // An unfinished current hand is only logged, and it is replaced anyway.
        if ((currentHand != null) && (!currentHand.handOver())) {
            logger.error("starting new hand before current one finished. not good.");
        }
        
        List<Player> initialPlayers = new ArrayList<>();

        int dealerIndex = this.players.indexOf(this.dealer);

        // The hand's players begin with the seat after the dealer and end with the dealer. For
        // example, a dealer at index 2 gives seats 3, 0, 1, 2.
        for (int i = 0; i < 4; i++) {
            initialPlayers.add(this.players.get((dealerIndex + i + 1) % 4));
        }

        currentHand = new EuchreHand(initialPlayers, this, deck);

        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put(CardGameNotifications.UserInfoHandKey, currentHand);
        notificationCenter.postNotification("HandDidStartNotification", this, userInfo);

        notificationCenter.postNotification("DealDidStartNotification", this, userInfo);
        notificationCenter.postNotification("DealDidEndNotification", this, userInfo);

        // When this flag is set, the game-end notification carries the hand map and the hand is
        // never started.
        if (CardGameDebugConstants.EndGameAfterDeal) {
            notificationCenter.postNotification("GameDidEndNotification", this, userInfo);
        } else {
            currentHand.startHand();
        }
    }

    @Override
    public Player partnerForPlayer(Player player) {
        // Partners sit two seats apart, so index 1 pairs with 3 and index 2 pairs with 0.
        return this.players.get((this.players.indexOf(player) + 2) % 4);
    }

    @Override
    public int scoreForPlayer(Player player) {
        // Even seats share score1 and odd seats share score2.
        if (this.players.indexOf(player) % 2 == 0) {
            return this.score1;
        }

        return this.score2;
    }

    public int scoreForOpponentsOfPlayer(Player player) {
        if (this.players.indexOf(player) % 2 == 0) {
            return this.score2;
        }

        return this.score1;
    }

    @Override
    public boolean isGameOver() {
        // Later debug flags take precedence: with both the one-hand and long-game flags set, the
        // target is 100, and EndGameNever overrides both. Example: at target 10, a score of 11 to
        // 10 ends the game.
        int targetScore = WinningScore;

        if (System.getProperty("DEBUG") != null) {
            if (CardGameDebugConstants.EndGameNever) {
                return false;
            }
            if (CardGameDebugConstants.EndGameAfterOneHand) {
                targetScore = 1;
            }
            if (CardGameDebugConstants.EndGameAfterALongTime) {
                targetScore = 100;
            }
        }

        // A tied score never ends the game.
        return (this.score1 >= targetScore || this.score2 >= targetScore) && (this.score1 != this.score2);
    }

    @Override
    public boolean playerDidWin(Player player) {
        if (!isGameOver()) {
            return false;
        }

        return getWinningPlayers().contains(player);
    }

    @Override
    public List<Card> createDeck() {
        return EuchreUtils.euchreDeck();
    }

    public List<Card> getDealerSelectDeck() {
        return dealerSelectDeck;
    }

    public int getScore1() {
        return score1;
    }

    public int getScore2() {
        return score2;
    }

    public List<Player> getWinningPlayers() {
        List<Player> winningPlayers = new ArrayList<>();

        if (!isGameOver()) {
            return winningPlayers;
        }

        // Reached only with unequal scores, since isGameOver excludes ties, so the else branch
        // means score2 leads.
        if (this.score1 > this.score2) {
            winningPlayers.add(this.players.get(0));
            winningPlayers.add(this.players.get(2));
        } else {
            winningPlayers.add(this.players.get(1));
            winningPlayers.add(this.players.get(3));
        }

        return winningPlayers;
    }

    @Override
    public void continueGame() {
        super.continueGame();

        // The restored hand is set up for continuation before play resumes.
        getCurrentHand().setupContinuedGame();
        getCurrentHand().continuePlay();
    }

    public boolean gameWasComeback() {
        if (isGameOver()) {
            // A comeback means the winner trailed by more than 6 after some hand. That is, score1
            // wins with a low of -7 or below, or score2 wins with a high of 7 or above.
            if (((this.score1 > this.score2) && (this.minScoreDifference < -6)) || ((this.score2 > this.score1) && (this.maxScoreDifference > 6))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the largest deficit the current leader ever had, whether or not the game is over;
     * tied scores give 0. Example: score1 leading after a low of -4 returns 4.
     */
    public int comebackPoints() {
        if (this.score1 > this.score2) {
            return Math.abs(this.minScoreDifference);
        } else if (this.score2 > this.score1) {
            return Math.abs(this.maxScoreDifference);
        } else {
            return 0;
        }
    }
}
