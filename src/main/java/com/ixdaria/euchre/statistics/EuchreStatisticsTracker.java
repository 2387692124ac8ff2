package com.ixdaria.euchre.statistics;

import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.Trick;
import com.ixdaria.cardgame.euchre.EuchreGame;
import com.ixdaria.cardgame.euchre.EuchreHand;
import com.ixdaria.cardgame.euchre.EuchreUtils;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.cardgame.statistics.StatisticsTracker;
import com.ixdaria.notification.Notification;

/**
 * Counts Euchre-specific outcomes for the local player from game notifications. Each count is kept
 * separately for multiplayer and single-player games.
 */
public class EuchreStatisticsTracker extends StatisticsTracker<EuchreGame,EuchreHand>
{
    protected boolean localPlayerDidWinTrick(Player player)
    {
        // A trick taken by the partner counts as won by the local team.
        return player.equals(localPlayer) ||
               player.equals(game.partnerForPlayer(localPlayer));
    }

    protected boolean localPlayerDidWinHand(EuchreHand hand)
    {
        return hand.playerDidWinHand(localPlayer);
    }

    protected boolean localPlayerDidLoseHand(EuchreHand hand)
    {
        //
        //  Hands that end before any trick is completed are not counted as losing hands for
        //  statistics keeping purposes.
        //
        return (hand.getCompletedTricks().size() > 0) &&
               !localPlayerDidWinHand(hand);
    }

    public void onGameNotification(Notification notification)
    {
        // Base statistics are recorded first, then the Euchre counts.
        super.onGameNotification(notification);

        //
        //  Get the multiplayer variable for our stats calculation.
        //
        boolean isMultiplayer = game.isMultiplayer();

        //
        //  When a trick ends, check it for over-trumps.
        //
        if (notification.getName().equals("TrickDidEndNotification"))
        {
            //
            //  Let's check the trick to see if an over-trump happened and if we got over-trumped.
            //
            OverTrumpResult result = evaluateForOverTrumps((EuchreGame)notification.getObject(),
                                                           (EuchreHand)notification.getUserInfoKey(CardGameNotifications.UserInfoHandKey),
                                                           (Trick)notification.getUserInfoKey(CardGameNotifications.UserInfoTrickKey));

            // Most tricks have no over-trump, so both fields may be null.
            if ((result.overTrumper != null) && result.overTrumper.equals(localPlayer))
                statisticsStore.incrementValue(EuchreStatisticsKeys.OverTrumpedOpponentsStatsKey, isMultiplayer);
            
            if ((result.overTrumped != null) && result.overTrumped.equals(localPlayer))
                statisticsStore.incrementValue(EuchreStatisticsKeys.WasOverTrumpedStatsKey, isMultiplayer);
        }
        else if (notification.getName().equals("HandDidEndNotification"))
        {
            // Hands without a completed trick return below before anything is recorded.
            EuchreHand hand = (EuchreHand)notification.getUserInfoKey(CardGameNotifications.UserInfoHandKey);

            boolean didWin = localPlayerDidWinHand(hand);

            //
            //  If this is an empty hand without any tricks, do nothing.
            //
            if (hand.getCompletedTricks().size() == 0)
                return;

            //
            //  Record the taking and losing of all five tricks.
            //
            if (hand.tricksForTeam(localPlayer) == 5)
                statisticsStore.incrementValue(EuchreStatisticsKeys.Took5StatsKey, isMultiplayer);
            else if (hand.tricksForTeam(localPlayer) == 0)
                statisticsStore.incrementValue(EuchreStatisticsKeys.Lost5StatsKey, isMultiplayer);

            //
            //  If the local player called trump, record the call and, for a loner, whether all five
            //  tricks were taken.
            //
            if (hand.getTrumpPlayer().equals(localPlayer))
            {
                // Won plus lost equals the number of times the local player called trump.
                if (didWin)
                    statisticsStore.incrementValue(EuchreStatisticsKeys.TrumpCalledWonStatsKey, isMultiplayer);
                else
                    statisticsStore.incrementValue(EuchreStatisticsKeys.TrumpCalledLostStatsKey, isMultiplayer);

                if (hand.isSolo())
                {
                    // A loner counts as won only with all five tricks. A loner that wins with
                    // three or four tricks is recorded under AloneLost, as the screen's note
                    // explains.
                    if (didWin && (hand.tricksForTeam(localPlayer) == 5))
                        statisticsStore.incrementValue(EuchreStatisticsKeys.AloneWonStatsKey, isMultiplayer);
                    else
                        statisticsStore.incrementValue(EuchreStatisticsKeys.AloneLostStatsKey, isMultiplayer);
                }
            }
            else if (!hand.getTrumpPlayer().equals(game.partnerForPlayer(localPlayer)) && didWin)
            {
                //
                //  A player from the other team called trump and we won the hand, so we euchred them.
                //
                statisticsStore.incrementValue(EuchreStatisticsKeys.EuchredOpponentsStatsKey, isMultiplayer);
            }
        }
    }

    /**
     * Both fields stay null when the trick had no over-trump.
     */
    public static class OverTrumpResult
    {
        public Player overTrumper;
        public Player overTrumped;
    }

    /**
     * Walks the active players in play order from the leader, comparing each card with the best
     * card played so far.
     */
    public static OverTrumpResult evaluateForOverTrumps(EuchreGame game, EuchreHand hand, Trick trick)
    {
        OverTrumpResult result = new OverTrumpResult();

        //
        //  We need the player who won the trick as well as all the cards thrown by all players
        //  in the trick.
        //
        Player trickWinner = trick.getWinner();

        //
        //  Our organizing principle here is that we find each trumping card played.  If it is from
        //  one player and then another plays a higher trump card on it, then we have an over-trump
        //  when the over-trumping side wins the trick.
        //
        int leadIndex  = hand.getActivePlayers().indexOf(trick.getLeadPlayer());

        //
        //  Store the highest card played so far and the player who played it.
        //
        Card lastCard = null;
        // Kept in step with lastCard, so it is non-null whenever lastCard is.
        Player lastPlayer = null;

        for (int loop = 0; loop < hand.getActivePlayers().size(); loop++)
        {
            // The modulo wraps past the end of the list. With three active players (a loner) and
            // lead index 2, the order is 2, 0, 1.
            Player currentPlayer = hand.getActivePlayers().get((leadIndex + loop) % hand.getActivePlayers().size());

            Card currentCard = trick.getCardForPlayer(currentPlayer, hand);

            //
            //  At least one player has to play before we can compare the current card against
            //  the previous one(s).
            //
            if (lastCard != null)
            {
                //
                //  A card that doesn't beat the highest card so far changes nothing.
                //
                if (!EuchreUtils.cardBeatsCard(currentCard, lastCard, hand.getTrumpSuit()))
                    continue;

                //
                //  Only beating a trump card can be an over-trump.
                //
                if (EuchreUtils.isTrumpCard(lastCard, hand.getTrumpSuit()))
                {
                    //
                    //  Even if you trump a trump card, you're not over-trumping if your partner played the other
                    //  trump card.
                    //
                    if ((currentPlayer.equals(trickWinner) || game.partnerForPlayer(currentPlayer).equals(trickWinner)) &&
                        !lastPlayer.equals(game.partnerForPlayer(currentPlayer)))
                        result.overTrumped = lastPlayer;

                    //
                    //  If this player won the trick over an over-trumped player, they are the over-trumper.
                    //
                    if (trickWinner.equals(currentPlayer) && (result.overTrumped != null))
                        result.overTrumper = currentPlayer;
                }
            }

            // Reached only for the first card or for a card that beat the previous best. So these
            // always hold the current winning card and its player.
            lastCard = currentCard;
            lastPlayer = currentPlayer;
        }

        // When a trick has more than one trump beating trump, later ones overwrite overTrumped.
        // overTrumper is set only for the trick winner.
        return result;
    }
}
