/*
 * Handles one game-invitation push notification, from the prompt through to a finished join. The
 * constructor reads the inviting user, room and table from the "invite" map and registers for
 * table-join and server-connection notifications. handleInvitation then shows a Join/Ignore
 * dialog. Joining either starts at once when the room server is connected, or first connects and
 * waits, with a 60-second timeout, for connectedToServer to continue. The completion handler runs
 * on decline, on timeout, or when a join result for the invited table arrives.
 */
package com.ixdaria.multiplayer.ui.invite;

import android.os.Handler;
import android.os.Looper;

import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.util.CompletionHandler;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerController;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;
import com.ixdaria.multiplayer.ui.MultiplayerConnectionController;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiplayerInvitedToGameHandler
{
    private static final Logger logger = LoggerFactory.getLogger("MultiplayerInvitedToGameHandler");

    private Map<String,Object> userInfo;                                    // notification user info

    private boolean waitingToConnect;                                       // true when waiting to connect to server
    private Handler connectTimeoutTimer;                                    // times out waiting to connect to server
    private int invitationUserId;                                           // invitation from this user
    private String invitationRoomUniqueId;                                  // invitation was for this room
    private String invitationTableUuid;                                     // invitation was for this table

    private NotificationCenter notificationCenter;
    private Analytics analytics;
    private MultiplayerController<?> multiplayerController;
    private MultiplayerUiDelegate<?> multiplayerUIDelegate;
    private MultiplayerConnectionController multiplayerConnectionController;
    private CompletionHandler completionHandler;                            // once done with this event, execute the completion handler, if any

    /**
     * C'tor
     *
     * @param userInfo notification user info containing the invitation
     */
    public MultiplayerInvitedToGameHandler(Map<String,Object> userInfo)
    {
        // The observers registered at the end of the constructor use notificationCenter, so it
        // must be set before they are added; these requests name the same properties the setters
        // below assign.
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "MultiplayerController", "multiplayerController");
        DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");
        DependencyInjector.requestInjection(this, "MultiplayerConnectionController", "multiplayerConnectionController");

        this.userInfo = userInfo;

        // get invitation details (room and table)
        //noinspection unchecked
        Map<String,Object> invitationUserInfo = (Map<String,Object>)this.userInfo.get("invite");
        // Casting to Number accepts any numeric type the payload decoded to, such as Integer, Long
        // or Double; a missing "invite" map or "uid" entry throws NullPointerException here.
        invitationUserId = ((Number)invitationUserInfo.get("uid")).intValue();
        invitationRoomUniqueId = (String)invitationUserInfo.get("rid");
        invitationTableUuid = (String)invitationUserInfo.get("tid");

        // listen for table join results and server connection
        notificationCenter.addObserver(this, "tableJoinAttemptCompleted", "MultiplayerCurrentTableUpdatedNotification");
        notificationCenter.addObserver(this, "tableJoinAttemptCompleted", "MultiplayerTableJoinFailedNotification");
        notificationCenter.addObserver(this, "connectedToServer", "ConnectedToServerNotification");
    }

    public void handleInvitation()
    {
        // The dialog text comes from the "alert" string of the "aps" map; if either is absent, no
        // dialog is shown, only an error is logged, and the completion handler is not called.
        Map<String,Object> apnsUserInfo = (Map<String,Object>)userInfo.get("aps");
        String message = null;
        if (apnsUserInfo != null)
            message = (String)apnsUserInfo.get("alert");
        if (message != null)
        {
            // For example, an alert of "You are invited to a table." becomes "You are invited to a
            // table. Would you like to join?".
            message += " Would you like to join?";
            multiplayerUIDelegate.displayConfirmDialog("Game Invitation", message, "Ignore", this::declinedGameInvitation, "Join", this::acceptInvitation);
        }
        else
            logger.error("No base message for notification: {}", userInfo);
    }

    /**
     * User accepted the invitation
     */
    public void acceptInvitation()
    {
        analytics.trackEvent("Social/GameInvitations/InvitationAccepted", new HashMap<String,Object>());

        acceptedGameInvitation();
    }

    /**
     * User declined the invitation
     */
    public void declinedGameInvitation()
    {
        analytics.trackEvent("Social/GameInvitations/InvitationDeclined", new HashMap<String,Object>());

        handlingCompleted();
    }

    private void handlingCompleted()
    {
        if (completionHandler != null)
            completionHandler.onCompleted();
    }

    private void acceptedGameInvitation()
    {
        // When not connected, the join is deferred: waitingToConnect tells connectedToServer to
        // join, and the main-looper timer gives up after 60000 ms if no connection notification
        // arrives first.
        if (!multiplayerConnectionController.isConnectedToRoomServer())
        {
            waitingToConnect = true;
            connectTimeoutTimer = new Handler(Looper.getMainLooper());
            connectTimeoutTimer.postDelayed(this::connectTimeout, 60000);
            multiplayerConnectionController.connectToMultiplayer(MultiplayerConnectionController.MultiplayerConnectionMode.GameInvite);
        }
        else
            joinGame();
    }

    private void connectTimeout()
    {
        // Clearing the flag means a connection that arrives after the timeout will not start a
        // join for an invitation already reported complete.
        waitingToConnect = false;
        invalidateConnectTimeoutTimer();
        handlingCompleted();
    }

    private void invalidateConnectTimeoutTimer()
    {
        if (connectTimeoutTimer != null)
        {
            connectTimeoutTimer.removeCallbacksAndMessages(null);
            connectTimeoutTimer = null;
        }
    }

    public void connectedToServer(Notification notification)
    {
        // The timer is cancelled on any connection notification, but a join starts only if this
        // handler began waiting; the flag is cleared before joining, so a repeated connection
        // notification cannot join twice.
        invalidateConnectTimeoutTimer();
        if (waitingToConnect)
        {
            waitingToConnect = false;
            joinGame();
        }
    }

    // join the room/table in the notification user info
    private void joinGame()
    {
        multiplayerUIDelegate.displayModalProgress("Joining Game");
        // Both requests are issued back to back without waiting; the outcome arrives later as a
        // table notification handled by tableJoinAttemptCompleted.
        multiplayerController.joinRoom(invitationRoomUniqueId);
        multiplayerController.joinTable(invitationTableUuid);
    }

    // a table join attempt finished; complete handling if it was for the invited table
    public void tableJoinAttemptCompleted(Notification notification)
    {
        // Progress is hidden for every table notification received, but completion needs a
        // non-null table UUID equal to the invited one; results for other tables leave this
        // handler waiting.
        multiplayerUIDelegate.hideModalProgress();

        String tableUuid = (String)notification.getUserInfoKey("MultiplayerTableUuidUserInfoKey");
        if (tableUuid != null)
        {
            if ((invitationTableUuid != null) && tableUuid.equals(invitationTableUuid))
                handlingCompleted();
        }
    }

     public Date getInvitationDate()
    {
        // Falls back to the current time when the creation date key is missing, so callers always
        // get a non-null Date.
        Date date = (Date)userInfo.get("PushNotificationCreationDateKey");
        return (date == null) ? new Date() : date;
    }

    /**
     * The setters below take the values for the properties named in the constructor's
     * DependencyInjector requests; the completion handler is set by the caller and may stay null,
     * in which case completion does nothing.
     */
    public void setNotificationCenter(NotificationCenter notificationCenter)
    {
        this.notificationCenter = notificationCenter;
    }

    public void setAnalytics(Analytics analytics)
    {
        this.analytics = analytics;
    }

    public void setMultiplayerController(MultiplayerController<?> multiplayerController)
    {
        this.multiplayerController = multiplayerController;
    }

    public void setMultiplayerUIDelegate(MultiplayerUiDelegate<?> multiplayerUIDelegate)
    {
        this.multiplayerUIDelegate = multiplayerUIDelegate;
    }

    public void setMultiplayerConnectionController(MultiplayerConnectionController multiplayerConnectionController)
    {
        this.multiplayerConnectionController = multiplayerConnectionController;
    }

    public void setCompletionHandler(CompletionHandler completionHandler)
    {
        this.completionHandler = completionHandler;
    }
}
