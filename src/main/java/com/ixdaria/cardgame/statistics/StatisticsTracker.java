package com.ixdaria.cardgame.statistics;

import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.CardGameHand;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

/**
 * Counts the local player's tricks, hands and games won and lost, separately for single-player
 * and multiplayer games, from the game's notifications. Subclasses say what winning means and
 * add their own counts in onGameNotification after calling this one.
 *
 * The tracker wires itself: it observes TrickDidEnd, HandDidEnd and GameDidEnd on the
 * "NotificationCenter", and gets "Game", "LocalPlayer" and the "StatisticsStore" injected.
 * Notifications of another game than the current one, or without a local player, are ignored.
 */
public abstract class StatisticsTracker<G extends CardGame<?, ?>, H extends CardGameHand<?, ?>>
{
    /**
     * Where the counts are kept; each key has a single-player and a multiplayer count.
     */
    public interface StatisticsStore
    {
        void incrementValue(String key, boolean multiplayer);

        int getValue(String key, boolean multiplayer);
    }

    protected NotificationCenter notificationCenter;
    protected StatisticsStore statisticsStore;
    protected Player localPlayer;
    protected G game;

    public StatisticsTracker()
    {
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "StatisticsStore", "statisticsStore");
        DependencyInjector.requestInjection(this, "Game", "game");
        DependencyInjector.requestInjection(this, "LocalPlayer", "localPlayer");

        notificationCenter.addObserver(this, "handleGameNotification", "TrickDidEndNotification");
        notificationCenter.addObserver(this, "handleGameNotification", "HandDidEndNotification");
        notificationCenter.addObserver(this, "handleGameNotification", "GameDidEndNotification");
    }

    /**
     * Observer method: passes the current game's notifications on to onGameNotification.
     */
    public void handleGameNotification(Notification notification)
    {
        if ((game == null) || (localPlayer == null) || (statisticsStore == null) || (notification.getObject() != game))
            return;

        onGameNotification(notification);
    }

    @SuppressWarnings("unchecked")
    public void onGameNotification(Notification notification)
    {
        boolean isMultiplayer = game.isMultiplayer();

        switch (notification.getName())
        {
            case "TrickDidEndNotification":
            {
                Player winner = (Player)notification.getUserInfoKey(CardGameNotifications.UserInfoTrickWinnerKey);
                if (winner == null)
                    return;

                statisticsStore.incrementValue(localPlayerDidWinTrick(winner) ? CardGameStatisticsKeys.TricksWonStatsKey : CardGameStatisticsKeys.TricksLostStatsKey, isMultiplayer);
                break;
            }

            case "HandDidEndNotification":
            {
                H hand = (H)notification.getUserInfoKey(CardGameNotifications.UserInfoHandKey);
                if (hand == null)
                    return;

                if (localPlayerDidWinHand(hand))
                    statisticsStore.incrementValue(CardGameStatisticsKeys.HandsWonStatsKey, isMultiplayer);
                else if (localPlayerDidLoseHand(hand))
                    statisticsStore.incrementValue(CardGameStatisticsKeys.HandsLostStatsKey, isMultiplayer);
                break;
            }

            case "GameDidEndNotification":
            {
                // A game that is not over (e.g. ended by a debug switch) counts neither way.
                if (!game.isGameOver())
                    return;

                statisticsStore.incrementValue(game.playerDidWin(localPlayer) ? CardGameStatisticsKeys.GamesWonStatsKey : CardGameStatisticsKeys.GamesLostStatsKey, isMultiplayer);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Whether a trick taken by this player counts as won by the local player (e.g. by the team).
     */
    protected abstract boolean localPlayerDidWinTrick(Player player);

    protected abstract boolean localPlayerDidWinHand(H hand);

    /**
     * Not simply "did not win": a hand may count neither way.
     */
    protected abstract boolean localPlayerDidLoseHand(H hand);

    public void setNotificationCenter(NotificationCenter notificationCenter)
    {
        this.notificationCenter = notificationCenter;
    }

    public void setStatisticsStore(StatisticsStore statisticsStore)
    {
        this.statisticsStore = statisticsStore;
    }

    public void setLocalPlayer(Player localPlayer)
    {
        this.localPlayer = localPlayer;
    }

    public void setGame(G game)
    {
        this.game = game;
    }
}
