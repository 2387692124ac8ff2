package com.ixdaria.euchre.achievements;

import com.ixdaria.achievements.AchievementManager;
import com.ixdaria.achievements.AchievementType;
import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.AiLevel;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.PlayerHand;
import com.ixdaria.cardgame.Rank;
import com.ixdaria.cardgame.Suit;
import com.ixdaria.cardgame.Trick;
import com.ixdaria.cardgame.euchre.EuchreGame;
import com.ixdaria.cardgame.euchre.EuchreHand;
import com.ixdaria.cardgame.euchre.EuchreUtils;
import com.ixdaria.cardgame.euchre.action.OrderUpTrumpAction;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.euchre.statistics.EuchreStatisticsTracker;
import com.ixdaria.notification.Notification;

/**
 * The Euchre achievements. Each rule is worked out from the notification that completes it, for
 * the local player ("you"); "your team" is you and your partner. Targets are the counts in
 * EuchreAchievementUtil's descriptions.
 *
 * Per-game facts (euchred, opponents in the barn) are only known for games whose start was seen,
 * so a game continued from a save cannot earn professional or inthebarn.
 */
public class EuchreAchievementManager extends AchievementManager {

    private boolean gameStartSeen;
    private boolean localTeamWasEuchred;
    private boolean opponentsReachedBarn;
    private boolean localPlayerOrderedUpCanadianLoner;

    public EuchreAchievementManager() {
        defineAchievement("grandmaster", AchievementType.Elite, 10);
        defineAchievement("unstoppable", AchievementType.Elite, 10);
        defineAchievement("professional", AchievementType.Elite, 1);
        defineAchievement("perfection", AchievementType.Elite, 1);
        defineAchievement("mountaineer", AchievementType.Elite, 1);

        defineAchievement("trickster", AchievementType.Mastery, 100, 500, 2000);
        defineAchievement("champion", AchievementType.Mastery, 10, 50, 200);
        defineAchievement("worldchampion", AchievementType.Mastery, 5, 25, 100);
        defineAchievement("skilled", AchievementType.Mastery, 10, 50, 200);
        defineAchievement("obsessed", AchievementType.Mastery, 25, 100, 500);
        defineAchievement("risktaker", AchievementType.Mastery, 25, 100, 500);
        defineAchievement("loner", AchievementType.Mastery, 5, 25, 100);

        defineAchievement("outonalimb", AchievementType.Extra, 1);
        defineAchievement("sidekick", AchievementType.Extra, 1);
        defineAchievement("smackdown", AchievementType.Extra, 1);
        defineAchievement("ouch", AchievementType.Extra, 1);
        defineAchievement("disgusting", AchievementType.Extra, 1);
        defineAchievement("ohcanada", AchievementType.Extra, 1);
        defineAchievement("loafer", AchievementType.Extra, 1);
        defineAchievement("inthebarn", AchievementType.Extra, 1);
        defineAchievement("overtrumper", AchievementType.Extra, 10);
    }

    @Override
    protected void processGameNotification(Notification notification, CardGame<?, ?> cardGame) {
        if (!(cardGame instanceof EuchreGame)) {
            return;
        }

        EuchreGame game = (EuchreGame) cardGame;
        EuchreHand hand = (EuchreHand) notification.getUserInfoKey(CardGameNotifications.UserInfoHandKey);

        switch (notification.getName()) {
            case "GameDidStartNotification":
                resetGameState();
                gameStartSeen = true;
                break;

            case "HandDidStartNotification":
                localPlayerOrderedUpCanadianLoner = false;
                handDidStart(hand);
                break;

            case "PlayerDidTakeActionNotification":
                playerDidTakeAction(game, hand,
                        (Player) notification.getUserInfoKey(CardGameNotifications.UserInfoPlayerKey),
                        (Action) notification.getUserInfoKey(CardGameNotifications.UserInfoPlayerActionKey));
                break;

            case "TrickDidEndNotification":
                trickDidEnd(game, hand, (Trick) notification.getUserInfoKey(CardGameNotifications.UserInfoTrickKey));
                break;

            case "HandDidEndNotification":
                handDidEnd(game, hand);
                break;

            case "GameDidEndNotification":
                // Also posted by a debug switch for a game that is not over; that is no result.
                if (game.isGameOver()) {
                    gameDidEnd(game);
                }
                gameStartSeen = false;
                break;

            default:
                break;
        }
    }

    @Override
    protected void resetGameState() {
        gameStartSeen = false;
        localTeamWasEuchred = false;
        opponentsReachedBarn = false;
        localPlayerOrderedUpCanadianLoner = false;
    }

    /**
     * disgusting: your five dealt cards are all nines and tens.
     */
    private void handDidStart(EuchreHand hand) {
        PlayerHand playerHand = (hand != null) ? hand.getHandForPlayer(localPlayer) : null;
        if ((playerHand == null) || (playerHand.getInitialCards().size() != 5)) {
            return;
        }

        for (Card card : playerHand.getInitialCards()) {
            if ((card.getRank() != Rank.Nine) && (card.getRank() != Rank.Ten)) {
                return;
            }
        }

        complete("disgusting");
    }

    /**
     * Remembers a Canadian loner: with the option on, you (the dealer's partner) order up the
     * dealer's card and so must play alone.
     */
    private void playerDidTakeAction(EuchreGame game, EuchreHand hand, Player player, Action action) {
        if ((player == localPlayer) && (action instanceof OrderUpTrumpAction) && (hand != null)
                && game.getOptions().isCanadianLoner() && (game.partnerForPlayer(hand.getDealer()) == localPlayer)) {
            localPlayerOrderedUpCanadianLoner = true;
        }
    }

    /**
     * trickster: you take the trick. overtrumper: you over-trump an opponent (as counted in the
     * statistics).
     */
    private void trickDidEnd(EuchreGame game, EuchreHand hand, Trick trick) {
        if ((trick == null) || (hand == null)) {
            return;
        }

        if (trick.getWinner() == localPlayer) {
            incrementCount("trickster");
        }

        EuchreStatisticsTracker.OverTrumpResult result = EuchreStatisticsTracker.evaluateForOverTrumps(game, hand, trick);
        if (result.overTrumper == localPlayer) {
            incrementCount("overtrumper");
        }
    }

    /**
     * skilled: your team euchres the makers. smackdown: ... a maker who went alone.
     * risktaker: you call trump and win. loner: you go alone and win. ouch: you go alone and are
     * euchred. outonalimb: you call and win holding at most one trump (the dealer's picked-up card
     * counts). ohcanada: you win the Canadian loner you ordered. sidekick: your partner goes alone
     * and takes all 5 tricks. loafer: your team wins a hand you played without taking a trick.
     */
    private void handDidEnd(EuchreGame game, EuchreHand hand) {
        if (hand == null) {
            return;
        }

        Player partner = game.partnerForPlayer(localPlayer);
        Player maker = hand.getTrumpPlayer();

        // The barn is 9 points; the score already includes this hand.
        if (game.scoreForOpponentsOfPlayer(localPlayer) == 9) {
            opponentsReachedBarn = true;
        }

        if ((maker == null) || hand.getCompletedTricks().isEmpty()) {
            return;
        }

        boolean won = hand.playerDidWinHand(localPlayer);
        boolean localTeamMade = (maker == localPlayer) || (maker == partner);

        if (localTeamMade && !won) {
            localTeamWasEuchred = true;
        }

        if (!localTeamMade && won) {
            incrementCount("skilled");

            if (hand.isSolo()) {
                complete("smackdown");
            }
        }

        if (maker == localPlayer) {
            if (won) {
                incrementCount("risktaker");

                if (hand.isSolo()) {
                    incrementCount("loner");
                }

                if (trumpCountWhenCalled(hand) <= 1) {
                    complete("outonalimb");
                }

                if (localPlayerOrderedUpCanadianLoner && hand.isSolo()) {
                    complete("ohcanada");
                }
            } else if (hand.isSolo()) {
                complete("ouch");
            }
        }

        if ((maker == partner) && hand.isSolo() && (hand.tricksForTeam(partner) == hand.getTotalTricksCount())) {
            complete("sidekick");
        }

        boolean localPlayerSatOut = hand.isSolo() && (maker == partner);
        if (won && !localPlayerSatOut && (hand.getTricksWonCountForPlayer(localPlayer) == 0)) {
            complete("loafer");
        }
    }

    /**
     * champion, obsessed: win / finish games. worldchampion: win an online game. grandmaster: win
     * a single-player game at Expert. unstoppable: 10 wins in a row (a loss starts over).
     * professional: win without your team being euchred. perfection: win with the opponents at 0.
     * mountaineer: win after trailing by 7 or more. inthebarn: win after the opponents had 9.
     */
    private void gameDidEnd(EuchreGame game) {
        incrementCount("obsessed");

        if (!game.playerDidWin(localPlayer)) {
            setCount("unstoppable", 0);
            return;
        }

        incrementCount("champion");
        incrementCount("unstoppable");

        if (game.isMultiplayer()) {
            incrementCount("worldchampion");
        } else if (game.getOptions().getAiLevel() == AiLevel.Expert) {
            incrementCount("grandmaster");
        }

        if (gameStartSeen && !localTeamWasEuchred) {
            complete("professional");
        }

        if (game.scoreForOpponentsOfPlayer(localPlayer) == 0) {
            complete("perfection");
        }

        if (game.gameWasComeback()) {
            complete("mountaineer");
        }

        if (gameStartSeen && opponentsReachedBarn) {
            complete("inthebarn");
        }
    }

    /**
     * Trumps among your dealt cards, plus the turned-up card if you are the dealer and it was
     * ordered up (trump is then its suit, which only the first round can make).
     */
    private int trumpCountWhenCalled(EuchreHand hand) {
        Suit trumpSuit = hand.getTrumpSuit();
        int count = 0;

        for (Card card : hand.getHandForPlayer(localPlayer).getInitialCards()) {
            if (EuchreUtils.isTrumpCard(card, trumpSuit)) {
                count++;
            }
        }

        if ((hand.getDealer() == localPlayer) && (hand.getTrumpCard() != null) && (hand.getTrumpCard().getSuit() == trumpSuit)) {
            count++;
        }

        return count;
    }
}
