package com.ixdaria.multiplayer.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ixdaria.accountclient.AccountLoginError;
import com.ixdaria.accountclient.AccountService;
import com.ixdaria.accountclient.authenticator.FacebookController;
import com.ixdaria.accountclient.authenticator.GoogleController;
import com.ixdaria.accountclient.authenticator.ServiceAccountProperties;
import com.ixdaria.accountclient.authenticator.ServiceLoginCompletionHandler;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.util.CompletionHandler;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerController;
import com.ixdaria.multiplayer.MultiplayerDialogType;
import com.ixdaria.multiplayer.MultiplayerLoginController;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;
import com.ixdaria.multiplayer.ui.invite.MultiplayerInvitedToGameHandler;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The way into multiplayer, one step after the other: the GDPR consent (for users in the EEA who
 * have not given it), the login (the login dialog, then Facebook or Google and the account
 * server; a new account sets up its profile first) and, except for LoginOnly, the connection to
 * the room server, after which the multiplayer main menu shows. A step the user turns down ends
 * the attempt. It also takes game invitations, from a push opened in the background or from the
 * room server while the app is in use. Registered as "MultiplayerConnectionController".
 */
public class MultiplayerConnectionController {
    private static final Logger logger = LoggerFactory.getLogger(MultiplayerConnectionController.class.getSimpleName());

    /**
     * Why the connection is made: to show the multiplayer menu, only to log in to the account
     * (achievements sync, friend links), or to join the table of a game invitation.
     */
    public enum MultiplayerConnectionMode {
        MultiplayerMenu,
        LoginOnly,
        GameInvite
    }

    /**
     * How long the room server has to connect and accept the login.
     */
    private static final long ConnectTimeoutMillis = 20000;

    private static final String GDPRConsentKey = "GDPRAccountConsentKey";

    private NotificationCenter notificationCenter;
    private AppKeyValueStore appKeyValueStore;
    private AccountService accountService;
    private FacebookController facebookController;
    private GoogleController googleController;
    private MultiplayerLoginController multiplayerLoginController;
    private MultiplayerController<?> multiplayerController;
    private MultiplayerState multiplayerState;
    private MultiplayerUiDelegate<?> multiplayerUIDelegate;
    private MultiplayerNavController multiplayerNavController;
    private Activity mainActivity;
    private Activity currentActivity;

    /**
     * The attempt under way: its mode (null when none) and what runs when it ends.
     */
    private MultiplayerConnectionMode pendingMode;
    private CompletionHandler pendingCompletionHandler;
    private boolean connecting;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable connectTimeout = this::connectTimedOut;

    /**
     * The invitation being asked about or joined.
     */
    private MultiplayerInvitedToGameHandler invitationHandler;

    public MultiplayerConnectionController() {
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "AccountService", "accountService");
        DependencyInjector.requestInjection(this, "FacebookController", "facebookController");
        DependencyInjector.requestInjection(this, "GoogleController", "googleController");
        DependencyInjector.requestInjection(this, "MultiplayerLoginController", "multiplayerLoginController");
        DependencyInjector.requestInjection(this, "MultiplayerController", "multiplayerController");
        DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
        DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");
        DependencyInjector.requestInjection(this, "MultiplayerNavController", "multiplayerNavController");
        DependencyInjector.requestInjection(this, "MainActivity", "mainActivity");
        DependencyInjector.requestInjection(this, "CurrentActivity", "currentActivity");
        DependencyInjector.registerObject(this, "MultiplayerConnectionController");

        notificationCenter.addObserver(this, "connectedToServer", "ConnectedToServerNotification");
        notificationCenter.addObserver(this, "enteredMultiplayer", "EnterMultiplayerNotification");
        notificationCenter.addObserver(this, "exitedMultiplayer", "ExitMultiplayerNotification");
        notificationCenter.addObserver(this, "remoteNotification", "RemoteNotification");
        notificationCenter.addObserver(this, "remoteNotification", "ExternalRemoteNotification");
    }

    // Connecting

    public void connectToMultiplayer(MultiplayerConnectionMode mode) {
        connectToMultiplayer(mode, null);
    }

    /**
     * Starts an attempt in the mode, replacing one under way. The completion handler runs once when
     * the attempt ends, however it ends (logged in or not).
     */
    public void connectToMultiplayer(MultiplayerConnectionMode mode, CompletionHandler completionHandler) {
        logger.debug("Connect to multiplayer: {}", mode);

        CompletionHandler replaced = pendingCompletionHandler;
        pendingMode = mode;
        pendingCompletionHandler = completionHandler;
        if (replaced != null) {
            replaced.onCompleted();
        }

        // A connection being made goes on, now for this mode.
        if (connecting) {
            return;
        }

        if (AndroidUtils.isGDPRUser() && !appKeyValueStore.getBoolean(GDPRConsentKey, false)) {
            multiplayerUIDelegate.displayDialog(MultiplayerDialogType.GDPRConsent);
            return;
        }

        continueWithLogin();
    }

    /**
     * The user agreed: the attempt goes on. (Declining leaves it waiting until the next one.)
     */
    public void onGDPRConsentDialogCompleted() {
        if (pendingMode != null) {
            continueWithLogin();
        }
    }

    private void continueWithLogin() {
        if (multiplayerLoginController.isLoggedIn()) {
            continueLoggedIn();
        } else {
            multiplayerUIDelegate.displayDialog(MultiplayerDialogType.Login);
        }
    }

    /**
     * The user chose the service ("facebook" or "google") in the login dialog: signs in there,
     * then logs in (or creates the account) at the account server.
     */
    public void onLoginDialogCompleted(String serviceName) {
        if (pendingMode == null) {
            return;
        }

        Activity activity = getFrontmostActivity();
        if (activity == null) {
            terminateMultiplayerConnections();
            return;
        }

        ServiceLoginCompletionHandler signedIn = (properties, serviceAuthentication, error) -> {
            if (pendingMode == null) {
                return;
            }

            if (error != null) {
                multiplayerUIDelegate.hideModalProgress();
                if (error != AccountLoginError.Cancelled) {
                    multiplayerUIDelegate.displayAlert("Login Failed", String.format("Signing in with %s did not succeed. Please try again later.", AccountService.displayNameForServiceName(serviceName)));
                }
                endAttempt();
                return;
            }

            loginUser(serviceName, properties, serviceAuthentication);
        };

        multiplayerUIDelegate.displayModalProgress("Logging In…");

        if (FacebookController.ServiceName.equals(serviceName)) {
            facebookController.login(activity, signedIn);
        } else {
            googleController.login(activity, signedIn);
        }
    }

    private void loginUser(String serviceName, ServiceAccountProperties properties, Map<String, String> serviceAuthentication) {
        accountService.loginUser(serviceName, properties, true, serviceAuthentication, new AccountService.LoginUserCompletionHandler() {
            @Override
            public void onSuccess(boolean newUser) {
                multiplayerUIDelegate.hideModalProgress();

                if (pendingMode == null) {
                    return;
                }

                if (newUser) {
                    // The new account's name and image first; the attempt goes on after them.
                    multiplayerNavController.showAccountSetup(() -> {
                        // Only the multiplayer menu takes the setup screen's place.
                        if (pendingMode != MultiplayerConnectionMode.MultiplayerMenu) {
                            multiplayerNavController.closeMultiplayerMenu();
                        }
                        if (pendingMode != null) {
                            continueLoggedIn();
                        }
                    });
                } else {
                    continueLoggedIn();
                }
            }

            @Override
            public void onFailure(AccountLoginError error) {
                multiplayerUIDelegate.hideModalProgress();

                if (pendingMode == null) {
                    return;
                }

                switch (error) {
                    case Cancelled:
                        break;
                    case Connection:
                        multiplayerUIDelegate.displayAlert("Connection Error", "The account server could not be reached. Please check your connection and try again.");
                        break;
                    default:
                        multiplayerUIDelegate.displayAlert("Login Failed", "Your login was not accepted. Please try again later.");
                        break;
                }
                endAttempt();
            }

            @Override
            public void onWarning() {
                // The account service asks the user whether to go on; the progress would hide it.
                multiplayerUIDelegate.hideModalProgress();
            }
        });
    }

    /**
     * Logged in: LoginOnly is done; the other modes need the room server.
     */
    private void continueLoggedIn() {
        MultiplayerConnectionMode mode = pendingMode;

        if (mode == MultiplayerConnectionMode.LoginOnly) {
            endAttempt();
            return;
        }

        if (multiplayerController.isMultiplayerActive()) {
            // Already there: just the menu.
            if (mode == MultiplayerConnectionMode.MultiplayerMenu) {
                multiplayerNavController.showMultiplayerMainMenu();
            }
            endAttempt();
            return;
        }

        connecting = true;
        multiplayerUIDelegate.displayModalProgress("Connecting…");
        handler.removeCallbacks(connectTimeout);
        handler.postDelayed(connectTimeout, ConnectTimeoutMillis);
        multiplayerController.connectMultiplayer();
    }

    public void connectedToServer(Notification notification) {
        handler.removeCallbacks(connectTimeout);

        if (connecting) {
            connecting = false;
            multiplayerUIDelegate.hideModalProgress();
        }
    }

    /**
     * In multiplayer: the main screen's menu gives way to the multiplayer main menu. For an
     * invitation the table is joined instead (MultiplayerInvitedToGameHandler), from the main
     * screen.
     */
    public void enteredMultiplayer(Notification notification) {
        MultiplayerConnectionMode mode = pendingMode;

        multiplayerUIDelegate.enterMultiplayer();
        if (mode != MultiplayerConnectionMode.GameInvite) {
            multiplayerNavController.showMultiplayerMainMenu();
        }
        endAttempt();
    }

    /**
     * Out of multiplayer: back to the main screen's menu, unless a table or game is still being
     * shown after the connection was lost; the player leaves it when ready.
     */
    public void exitedMultiplayer(Notification notification) {
        boolean connectionLost = multiplayerState.isPlayerDisconnected();

        if (connectionLost && (multiplayerState.getGame() != null || multiplayerState.getCurrentTable() != null)) {
            multiplayerNavController.closeMultiplayerMenu();
        } else {
            multiplayerUIDelegate.exitMultiplayer();
        }

        if (connectionLost) {
            multiplayerUIDelegate.displayAlert("Disconnected", "The connection to the multiplayer server was lost.");
        }
    }

    private void connectTimedOut() {
        if (!connecting) {
            return;
        }

        logger.warn("The room server did not accept the connection in time");
        connecting = false;
        multiplayerUIDelegate.hideModalProgress();
        multiplayerController.disconnectMultiplayer();
        multiplayerUIDelegate.displayAlert("Connection Error", "Unable to connect to the multiplayer server. Please try again later.");
        endAttempt();
    }

    public boolean isConnectedToRoomServer() {
        return multiplayerController.isMultiplayerActive();
    }

    public boolean isConnecting() {
        return connecting;
    }

    /**
     * Ends the attempt under way: the login is given up and a connection being made is closed.
     * A session already in multiplayer is kept.
     */
    public void terminateMultiplayerConnections() {
        logger.debug("Terminate multiplayer connections");

        handler.removeCallbacks(connectTimeout);
        if (connecting) {
            connecting = false;
            multiplayerUIDelegate.hideModalProgress();
            multiplayerController.disconnectMultiplayer();
        }

        endAttempt();
    }

    private void endAttempt() {
        CompletionHandler completionHandler = pendingCompletionHandler;
        pendingMode = null;
        pendingCompletionHandler = null;

        if (completionHandler != null) {
            completionHandler.onCompleted();
        }
    }

    // Game invitations

    /**
     * A push with an invitation ({invite: {uid, rid, tid}, aps: {alert}}): the user is asked
     * whether to join.
     */
    public void remoteNotification(Notification notification) {
        Map<String, Object> userInfo = notification.getUserData();
        if (userInfo == null || !(userInfo.get("invite") instanceof Map)) {
            return;
        }

        // A later invitation replaces one still being handled, which may be waiting on a
        // connection that never came.
        if (invitationHandler != null) {
            notificationCenter.removeObserver(invitationHandler);
            invitationHandler = null;
        }

        MultiplayerInvitedToGameHandler invitation = new MultiplayerInvitedToGameHandler(userInfo);
        invitation.setCompletionHandler(() -> {
            notificationCenter.removeObserver(invitation);
            if (invitationHandler == invitation) {
                invitationHandler = null;
            }
        });
        invitationHandler = invitation;
        invitation.handleInvitation();
    }

    protected Activity getFrontmostActivity() {
        return (currentActivity != null && !currentActivity.isFinishing()) ? currentActivity : mainActivity;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    public void setAccountService(AccountService accountService) {
        this.accountService = accountService;
    }

    public void setFacebookController(FacebookController facebookController) {
        this.facebookController = facebookController;
    }

    public void setGoogleController(GoogleController googleController) {
        this.googleController = googleController;
    }

    public void setMultiplayerLoginController(MultiplayerLoginController multiplayerLoginController) {
        this.multiplayerLoginController = multiplayerLoginController;
    }

    public void setMultiplayerController(MultiplayerController<?> multiplayerController) {
        this.multiplayerController = multiplayerController;
    }

    public void setMultiplayerState(MultiplayerState multiplayerState) {
        this.multiplayerState = multiplayerState;
    }

    public void setMultiplayerUIDelegate(MultiplayerUiDelegate<?> multiplayerUIDelegate) {
        this.multiplayerUIDelegate = multiplayerUIDelegate;
    }

    public void setMultiplayerNavController(MultiplayerNavController multiplayerNavController) {
        this.multiplayerNavController = multiplayerNavController;
    }

    public void setMainActivity(Activity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }
}
