/*
 * Declares everything online play asks of the app's screens, grouped as game and table, chat,
 * dialogs, navigation, and pushes and the rest. Because it extends AccountUIDelegate, one app
 * object serves both the account screens and the online-play screens. MultiplayerLoginController
 * uses getMainActivity to start provider sign-ins, and the game's CreateTableMenuFragment uses
 * displayAlert for its errors.
 */
package com.ixdaria.multiplayer;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.ixdaria.accountclient.AccountUIDelegate;
import com.ixdaria.android.util.CompletionHandler;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.Player;
import com.ixdaria.multiplayer.state.PlayerInfo;

import java.util.List;
import java.util.Map;

/**
 * What online play asks of the app's screens. The app registers its implementation as
 * "MultiplayerUIDelegate" (and as "AccountUIDelegate").
 */
public interface MultiplayerUiDelegate<G extends CardGame<?, ?>> extends AccountUIDelegate {

    // Game and table

    void startNewGame(G game);

    void joinMultiplayerTable();

    void leaveMultiplayerTable();

    void leaveMultiplayerTableAndRejoinPool(Map<String, Object> pool);

    void leaveMultiplayerTableFromUI();

    void playerDisconnected(Player disconnectedPlayer);

    void playersJoinedGame(List<PlayerInfo> playersInfo);

    // Chat

    void updateSenderUserImageForChatMessage(ChatMessage chatMessage, CompletionHandler completionHandler);

    void receivedChatMessage(ChatMessage chatMessage);

    void hideChatButton();

    // Dialogs

    void displayDialog(MultiplayerDialogType dialogType);

    void displayModalProgress(String message);

    void hideModalProgress();

    /**
     * The three displayAlert overloads differ only in whether a completion Runnable and an
     * afterTransition flag are passed. The interface has no defaults, so an implementation must
     * provide all three.
     */
    void displayAlert(String title, String message, boolean afterTransition);

    void displayAlert(String title, String message, Runnable completionHandler);

    void displayAlert(String title, String message, Runnable completionHandler, boolean afterTransition);

    /**
     * Takes a title and a handler for each of the two buttons, plus the same afterTransition flag
     * as displayAlert.
     */
    void displayConfirmDialog(String title, String message, String cancelTitle, Runnable cancelHandler, String confirmTitle, Runnable confirmHandler, boolean afterTransition);

    // Navigation

    Activity getMainActivity();

    void enterMultiplayer();

    void exitMultiplayer();

    void terminateMultiplayerConnections();

    void navigateMultiplayerToMainMenu();

    void showAddTokens();

    void showInviteFriends();

    void hideMultiplayerGameOptions();

    // Pushes and the rest

    void handlePushNotificationUserInfo(Map<String, Object> userInfo);

    void handleExternalPushNotificationUserInfo(Map<String, Object> userInfo);

    void showAppInAppStore();

    boolean isAppInBackground();

    Drawable getRandomAvatarImage();

    void showCommunityPolicy();
}
