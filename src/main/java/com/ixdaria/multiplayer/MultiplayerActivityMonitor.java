package com.ixdaria.multiplayer;

import android.os.Handler;
import android.os.Looper;

import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.state.TableInfo;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

/**
 * Offers to boot another human player of the multiplayer game who has not acted on an action
 * request within BootWaitMillis: the delegate shows that seat's Boot button, unless the local
 * player owes a play, and hides it once the player acts or leaves, or the game ends or is reset.
 * The wait runs on the main looper. Registered as "MultiplayerActivityMonitor".
 */
public class MultiplayerActivityMonitor {

    /** How long another player may hold an action request before the Boot button shows. */
    public static final long BootWaitMillis = 30000;

    private NotificationCenter notificationCenter;
    private MultiplayerState multiplayerState;
    private MultiplayerActivityMonitorDelegate multiplayerActivityMonitorDelegate;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Player awaitedPlayer;

    public MultiplayerActivityMonitor() {
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
        DependencyInjector.requestInjection(this, "MultiplayerActivityMonitorDelegate", "multiplayerActivityMonitorDelegate");
        DependencyInjector.registerObject(this, "MultiplayerActivityMonitor");

        notificationCenter.addObserver(this, "playerDidReceiveActionRequest", "PlayerDidReceiveActionRequestNotification");
        notificationCenter.addObserver(this, "playerDidTakeAction", "PlayerDidTakeActionNotification");
        notificationCenter.addObserver(this, "currentTableUpdated", "MultiplayerCurrentTableUpdatedNotification");
        notificationCenter.addObserver(this, "stopWaiting", "GameDidEndNotification");
        notificationCenter.addObserver(this, "stopWaiting", "ResetGraphicsNotification");
    }

    /**
     * A request to another human player of the current game starts the wait.
     */
    public void playerDidReceiveActionRequest(Notification notification) {
        Player player = (Player) notification.getUserInfoKey(CardGameNotifications.UserInfoPlayerKey);

        if (notification.getObject() == multiplayerState.getGame() && player.getPosition() != multiplayerState.getSelfPlayerPosition() && !player.isAi()) {
            stopWaiting(notification);
            awaitedPlayer = player;
            handler.postDelayed(this::offerBoot, BootWaitMillis);
        }
    }

    private void offerBoot() {
        if (!multiplayerActivityMonitorDelegate.isAwaitingHumanPlayer()) {
            multiplayerActivityMonitorDelegate.showBootButtonForPlayer(awaitedPlayer);
        }
    }

    public void playerDidTakeAction(Notification notification) {
        if (notification.getUserInfoKey(CardGameNotifications.UserInfoPlayerKey) == awaitedPlayer) {
            stopWaiting(notification);
        }
    }

    /**
     * The awaited player has left when the seat is empty or the table is gone.
     */
    public void currentTableUpdated(Notification notification) {
        TableInfo table = multiplayerState.getCurrentTable();

        if (awaitedPlayer != null && (table == null || table.getPlayerForPosition(awaitedPlayer.getPosition()) == null)) {
            stopWaiting(notification);
        }
    }

    public void stopWaiting(Notification notification) {
        handler.removeCallbacksAndMessages(null);

        if (awaitedPlayer != null) {
            multiplayerActivityMonitorDelegate.hideBootButtonForPlayer(awaitedPlayer);
            awaitedPlayer = null;
        }
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setMultiplayerState(MultiplayerState multiplayerState) {
        this.multiplayerState = multiplayerState;
    }

    public void setMultiplayerActivityMonitorDelegate(MultiplayerActivityMonitorDelegate multiplayerActivityMonitorDelegate) {
        this.multiplayerActivityMonitorDelegate = multiplayerActivityMonitorDelegate;
    }
}
