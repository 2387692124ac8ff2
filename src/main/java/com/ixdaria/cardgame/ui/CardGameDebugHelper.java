/*
 * Debug tools for a card game screen. The helper registers itself with the injector and listens
 * for "DebugButtonTapped" notifications; button ids 1 and 3 open test UI for achievement reveals
 * and the Expert-unlocked notice. The private helpers act on shared objects looked up by global
 * id. They can toggle the graphics notifications or show a chat message from a random player with
 * random text. They can also restart single-player games on a timer, or fill a multiplayer
 * end-of-game dialog with canned player results. In this class createNewGame returns null, so
 * showGameEndDialog stops after hiding the menu.
 */
package com.ixdaria.cardgame.ui;

import android.app.Activity;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.ui.aipersonalities.AIPersonalityPlayer;
import com.ixdaria.cardgame.ui.scenecontrollers.HandController;
import com.ixdaria.cardgame.ui.usermessages.PlayerMessageController;
import com.ixdaria.cardgame.ui.util.UITesting;
import com.ixdaria.cardgame.ui.view.GameEndDialog;
import com.ixdaria.cardgame.ui.view.GameEndDialogDelegate;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.scenegraph.Scene;
import com.ixdaria.multiplayer.ChatMessage;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.state.PlayerResultInfo;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.janoside.json.JsonObject;
import com.janoside.util.RandomUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardGameDebugHelper {
	private static final Logger logger = LoggerFactory.getLogger(CardGameDebugHelper.class.getSimpleName());

    private Activity mainActivity;
    private NotificationCenter notificationCenter;
    private boolean autoplayUIVisible;

    public CardGameDebugHelper() {
    	// Registered first so it can be found as "CardGameDebugHelper"; notificationCenter must be
    	// filled by the request below before it is used at the end of the constructor.
    	DependencyInjector.registerObject(this, "CardGameDebugHelper");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "MainActivity", "mainActivity");

        this.autoplayUIVisible = false;

        // The handler is named as a string, which must match the public debugButtonTapped method.
        this.notificationCenter.addObserver(this, "debugButtonTapped", "DebugButtonTapped");
    }

    /**
     * ButtonId is read only when user data exists. A missing id, or any id other than 1 or 3, does
     * nothing.
     */
    public void debugButtonTapped(Notification notification) {
        Integer buttonId = null;
        if (notification.getUserData() != null) {
            buttonId = (Integer)notification.getUserInfoKey("ButtonId");
        }

        if (buttonId != null) {
            Scene scene = (Scene)DependencyInjector.getObjectWithGlobalId("Scene");

            if (buttonId == 1) {
                UITesting.showOneOfEachAchievementReveal();
            }

            if (buttonId == 3) {
                UITesting.showExpertUnlockedNotice();
            }
        }
    }

    private void toggleGraphicsNotifications() {
        // Posted hide then show, so graphics end up shown again.
        this.notificationCenter.postNotification("HideGraphicsNotification", null);
        this.notificationCenter.postNotification("ShowGraphicsNotification", null);
    }

    /**
     * Does nothing without a registered game. Otherwise it picks a player by a random index and
     * builds a sentence of 2 plus a random number of words. The picture label is "AI" plus the
     * seat, such as "AI2", and the position is given relative to the local player.
     */
    private void showFakeChatMessage() {

        CardGame game = (CardGame)DependencyInjector.getObjectWithGlobalId("Game");
        Player localPlayer = (Player) DependencyInjector.getObjectWithGlobalId("LocalPlayer");

        if (game == null) {
            return;
        }

        int playerNumber = RandomUtil.randomInt(3);
        Player player = (Player) game.getPlayers().get(playerNumber);
        String text = RandomUtil.randomSentence(2 + RandomUtil.randomInt(12));

        String pictureLabel = "AI" + player.getPosition();

        String playerName = player.getName();

        ChatMessage message = new ChatMessage(playerName, text, pictureLabel, player.getPositionRelativeToPlayer(localPlayer));

        if (player instanceof AIPersonalityPlayer) {
            AIPersonalityPlayer aipp = (AIPersonalityPlayer)player;
        }

        PlayerMessageController pmc = (PlayerMessageController)DependencyInjector.getObjectWithGlobalId("PlayerMessageController");
        pmc.showChatMessage(message);
    }

    /**
     * Timer callbacks run off the main thread, so each restart is posted to the main looper and
     * wrapped in a scene transaction. The first restart comes after 5000 ms and then one follows
     * every 5000 ms.
     */
    private void dealForever() {
        final CardGameLifecycleManager<?> cardGameLifecycleManager =
                (CardGameLifecycleManager<?>) DependencyInjector.getObjectWithGlobalId("CardGameLifecycleManager");

        final HandController handController = (HandController)DependencyInjector.getObjectWithClass(HandController.class);
        final Scene scene = (Scene)DependencyInjector.getObjectWithGlobalId("Scene");

        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                AndroidUtils.runOnMainLooper(() -> {
                    scene.runInTransaction(() -> {
                        // The old hand is cleaned up before the new game starts, inside the same
                        // transaction.
                        handController.cleanupHandBase();
                        cardGameLifecycleManager.startNewSinglePlayerGame();
                    });
                });
            }
        }, 5000, 5000); // Set delay and period for the task
    }

    private void showGameEndDialog() {
        MainActivity activity = (MainActivity) DependencyInjector.getObjectWithGlobalId("MainActivity");
        activity.hideMenu();

        CardGame game = createNewGame();
        if (game == null) {
            return;
        }

        // Flagged as multiplayer and registered as "Game" so other objects resolving that id see
        // this game.
        game.setMultiplayer(true);

        DependencyInjector.registerObject(game, "Game");

        MultiplayerState multiplayerState = (MultiplayerState)DependencyInjector.getObjectWithClass(MultiplayerState.class);
        multiplayerState.setMatchmaking(true);

        List<PlayerResultInfo> playerResults = new ArrayList<>();
        // Canned results are parsed from the debug constants into PlayerResultInfo objects.
        for (JsonObject object: CardGameUIDebugConstants.MatchmakingPlayerResults) {
            playerResults.add(PlayerResultInfo.fromJson(object));
        }

        // After a 3-second delay the results are stored and announced, so they arrive while the
        // dialog is already showing.
        AndroidUtils.runOnMainLooperAfterDelay(() -> {
            multiplayerState.setPlayerResults(playerResults);
            notificationCenter.postNotification("PlayerResultsUpdatedNotification", Map.of("PlayerResultsUpdatedKey", playerResults));
        }, 3.0f);

        // Both dialog choices only close the dialog.
        GameEndDialog dialog = new GameEndDialog(mainActivity, new GameEndDialogDelegate() {
            @Override
            public void gameEndDialogDidSelectStopPlaying(GameEndDialog dialog, boolean disableAutomatch) {
                dialog.close();
            }

            @Override
            public void gameEndDialogDidSelectPlayAgain(GameEndDialog dialog) {
                dialog.close();
            }
        });
        dialog.setupForMultiplayer(0);
        dialog.showInGame(game);
    }

    /**
     * Returns null here; showGameEndDialog treats null as no game and returns.
     */
    public CardGame createNewGame() {
        return null;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }
    public void setMainActivity(Activity activity) {
        this.mainActivity = activity;
    }
}
