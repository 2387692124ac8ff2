/*
 * Coordinates the lifecycle of a four-seat card game on Android: starting a new single-player
 * game, resuming one from memory or from a JSON save file, joining and leaving multiplayer tables,
 * returning to the menu, and showing scores with an optional fullscreen ad afterwards.
 * Collaborators arrive through DependencyInjector, and the class listens on the
 * NotificationCenter, turning activity pause and resume into gameplay pause and start while a game
 * is active. The current game, the gameplayActive and atMultiplayerTable flags and
 * showAdAfterScores are the state most methods read or change. Unfinished single-player games are
 * saved to a private file tagged with the app version and are reloaded only while that version
 * still matches. Subclasses supply the game type, AI engine, action validator, human player and
 * JSON unarchiver.
 */
package com.ixdaria.cardgame.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.WindowManager;

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.FileUtils;
import com.ixdaria.android.ads.controllers.FullscreenAdController;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.api.ApiClient;
import com.ixdaria.cardgame.ActionValidator;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.CardGameAIEngine;
import com.ixdaria.cardgame.CardGameDebugConstants;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.cardgame.ui.ads.AdHelper;
import com.ixdaria.cardgame.ui.aipersonalities.AIPersonalityDatabase;
import com.ixdaria.cardgame.ui.aipersonalities.AIPersonalityPlayer;
import com.ixdaria.cardgame.ui.aipersonalities.AIPersonalityType;
import com.ixdaria.cardgame.ui.notifications.GameNotificationProcessor;
import com.ixdaria.cardgame.ui.notifications.GameNotificationQueue;
import com.ixdaria.cardgame.ui.notifications.handlers.GameDidEndNotificationHandler;
import com.ixdaria.cardgame.ui.scenecontrollers.HandController;
import com.ixdaria.cardgame.ui.scenecontrollers.TableController;
import com.ixdaria.cardgame.ui.usermessages.PlayerMessageController;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.json.JsonArchiver;
import com.ixdaria.json.JsonUnarchiver;
import com.ixdaria.mobilestorm.scenegraph.Scene;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;
import com.ixdaria.multiplayer.ui.MultiplayerNavController;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.janoside.exception.ExceptionHandler;
import com.janoside.util.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CardGameLifecycleManager<CardGameType extends CardGame<?, ?>>
{
    protected static Logger logger = LoggerFactory.getLogger("CardGameLifecycleManager");

    /**
     * Key in appKeyValueStore under which saveGame records the app version string that wrote the
     * save file; a save is only loadable while this equals the running version.
     */
    private static final String SavedGameVersionKey = "SavedGameVersionKey";

    /**
     * The game being shown, or null when there is none; clearCurrentGameGraphics nulls it, so
     * every caller that replaces it must assign the new game after clearing.
     */
    private CardGameType game;

    private AccountService accountService;
    private AdHelper adHelper;
    private Analytics analytics;
    private ApiClient apiClient;
    private Context appContext;
    protected AppKeyValueStore appKeyValueStore;
    private ExceptionHandler exceptionHandler;
    private FullscreenAdController fullscreenAdController;
    protected MainActivity mainActivity;
    private NotificationCenter notificationCenter;
    private AIPersonalityDatabase aiPersonalityDatabase;
    private GameDidEndNotificationHandler<CardGameType> gameDidEndNotificationHandler;
    private GameNotificationProcessor gameNotificationProcessor;
    private HandController<CardGameType> handController;
    private MultiplayerNavController multiplayerNavController;
    private MultiplayerState multiplayerState;
    private MultiplayerUiDelegate<?> multiplayerUIDelegate;
    private PlayerMessageController playerMessageController;
    protected Scene scene;
    private SceneControllerLifecycleManager<CardGameType> sceneControllerLifecycleManager;
    private TableController tableController;

    /**
     * True from setupGame or continueCurrentlyActiveGame until backToMenu; it gates the activity
     * pause and resume translation, back-button handling and the deferred graphics hide.
     */
    private boolean gameplayActive;
    /**
     * True between joinMultiplayerTable and leaveMultiplayerTable or backToMenu, even before a
     * multiplayer game exists.
     */
    private boolean atMultiplayerTable;
    /**
     * Set by showScores and consumed once by hideScores, so at most one ad follows each scores
     * screen.
     */
    protected boolean showAdAfterScores;

    public CardGameLifecycleManager()
    {
        // Registering before the injection requests lets other objects resolve this manager by
        // name while they are being wired.
        DependencyInjector.registerObject(this, "CardGameLifecycleManager");

        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "AndroidAppContext", "appContext");
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
        DependencyInjector.requestInjection(this, "Game", "game");
        DependencyInjector.requestInjection(this, "HandController", "handController");
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "MainActivity", "mainActivity");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "Scene", "scene");
        DependencyInjector.requestInjection(this, "TableController", "tableController");
        DependencyInjector.requestInjection(this, "MultiplayerNavController", "multiplayerNavController");
        DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");
        DependencyInjector.requestInjection(this, "MultiplayerState", "MultiplayerState");
        DependencyInjector.requestInjection(this, "PlayerMessageController", "playerMessageController");
        DependencyInjector.requestInjection(this, "AccountService", "accountService");
        DependencyInjector.requestInjection(this, "AIPersonalityDatabase", "aiPersonalityDatabase");

        DependencyInjector.requestInjection(this, AdHelper.class);
        DependencyInjector.requestInjection(this, FullscreenAdController.class);
        DependencyInjector.requestInjection(this, ApiClient.class);
        DependencyInjector.requestInjection(this, SceneControllerLifecycleManager.class);
        DependencyInjector.requestInjection(this, GameNotificationProcessor.class);
        DependencyInjector.requestInjection(this, GameDidEndNotificationHandler.class);

        // These registrations use notificationCenter straight away, so the NotificationCenter
        // injection must already be filled when the constructor gets here; otherwise this line
        // throws. The two Gameplay notifications observed here are also posted by this class
        // itself.
        this.notificationCenter.addObserver(this, "onActivityDidPause", "ActivityDidPauseNotification");
        this.notificationCenter.addObserver(this, "onActivityDidResume", "ActivityDidResumeNotification");
        this.notificationCenter.addObserver(this, "gameplayDidStart", "GameplayDidStart");
        this.notificationCenter.addObserver(this, "gameplayDidPause", "GameplayDidPause");

        this.gameplayActive = false;
        this.atMultiplayerTable = false;
        this.showAdAfterScores = false;
    }

    public void startSinglePlayerGame()
    {
        // With a resumable game the player chooses between resumeGame and
        // startNewSinglePlayerGame; with none, a new game starts without asking.
        if (canResumeGame()) {
            AlertDialog dialog = new AlertDialog.Builder(mainActivity).create();
            dialog.setTitle("Single Player");
            dialog.setMessage("You have a game in progress.\n\nWould you like to continue or to start a new game?");
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Continue", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface di, int b)
                {
                    resumeGame();
                }
            });
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "New Game", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface di, int b)
                {
                    startNewSinglePlayerGame();
                }
            });
            dialog.show();
        } else {
            startNewSinglePlayerGame();
        }
    }

    public void onSinglePlayerButtonPressed()
    {
        startSinglePlayerGame();
    }

    public void onActivityDidPause(Notification notification)
    {
        // Only pauses coming from this app's main activity count, and only while a game is being
        // played; the result is rebroadcast as GameplayDidPause so every gameplay observer,
        // including this object, reacts.
        if ((notification.getObject() == this.mainActivity) && this.gameplayActive) {
            notificationCenter.postNotification("GameplayDidPause", null);
        }
    }

    public void onActivityDidResume(Notification notification)
    {
        if ((notification.getObject() == this.mainActivity) && this.gameplayActive) {
            notificationCenter.postNotification("GameplayDidStart", null);
        }
    }

    public void gameplayDidStart(Notification notification)
    {
        // If the activity is not yet ready, the processor is not started and the screen-on flag is
        // not set; nothing here retries, so a later GameplayDidStart must arrive.
        if (this.mainActivity.isReadyForGameplay()) {
            gameNotificationProcessor.start();
            this.mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            logger.debug("Gameplay: Started");

            if (this.fullscreenAdController != null) {
                this.fullscreenAdController.hideContinueButton();
            }
        }
    }

    public void gameplayDidPause(Notification notification)
    {
        // Runs unconditionally, unlike the start path, so pausing an already paused processor is
        // expected; clearing the flag lets the screen sleep again.
        gameNotificationProcessor.pause();
        this.mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        logger.debug("Gameplay: Paused");
    }

    private boolean doesSavedGameExist()
    {
        // Both conditions are needed: a file left by an older app version is treated as absent, so
        // canResumeGame will not offer it.
        boolean exists = (appContext.getFileStreamPath(getGameInProgressFile()).exists() && doesSavedGameMatchCurrentAppVersion());
        logger.debug("Saved game exists: {}", exists);
        return exists;
    }

    /**
     * The warning suppression covers the anonymous HashMap subclass built for the analytics event
     * below.
     */
    @SuppressWarnings("serial")
    void startNewSinglePlayerGame()
    {
        // Any save file is erased before the new game is built. The abandoned game in memory is
        // dropped first, so that it is not saved again when its graphics are cleared.
        this.game = null;
        eraseSavedGame();

        List<Player> players = new ArrayList<Player>(4);

        // Each AI seat asks getAIEngine for its engine separately. Seats are filled left, top,
        // right, then the human at South, so the list passed to getCardGame is ordered West,
        // North, East, South.
        Player leftOpponent = this.aiPersonalityDatabase.aiPlayerWithEngine(this.getAIEngine(), RelativePlayerPosition.Left);
        leftOpponent.setPosition(PlayerPosition.West);
        players.add(leftOpponent);

        Player topOpponent = this.aiPersonalityDatabase.aiPlayerWithEngine(this.getAIEngine(), RelativePlayerPosition.Top);
        topOpponent.setPosition(PlayerPosition.North);
        players.add(topOpponent);

        Player rightOpponent = this.aiPersonalityDatabase.aiPlayerWithEngine(this.getAIEngine(), RelativePlayerPosition.Right);
        rightOpponent.setPosition(PlayerPosition.East);
        players.add(rightOpponent);

        Player humanPlayer = getUIHumanPlayer();
        humanPlayer.setPosition(PlayerPosition.South);
        players.add(humanPlayer);

        CardGameType game = getCardGame(players);
        // Needs the human player at South, since updatePlayerNamesForSinglePlayerGame casts that
        // seat to CardGameUIHumanPlayer.
        updatePlayerNamesForSinglePlayerGame(game);

        startNewGame(game);

        // Built after startNewGame, so currentGameSupportsChat answers for the new game, not the
        // one replaced.
        analytics.cacheEvent("Gameplay/NewGameStarted", new HashMap<String, Object>() {{
            put("Context", "SinglePlayer");
            put("ChatEnabled", currentGameSupportsChat());
        }});
    }

    private void updatePlayerNamesForSinglePlayerGame(CardGameType game)
    {
        // The cast throws ClassCastException if the South seat does not hold a
        // CardGameUIHumanPlayer.
        CardGameUIHumanPlayer humanPlayer = (CardGameUIHumanPlayer)game.playerWithPosition(PlayerPosition.South);
        humanPlayer.setShowNameOnTable(true);

        // Name is chosen in order: the stored name, then the account display name, then "Me". Only
        // the last fallback hides the name on the table; an empty string counts as missing in both
        // checks.
        String playerName = appKeyValueStore.getString("ASHumanNameKey");

        if ((playerName == null) || (playerName.length() == 0)) {
            playerName = accountService.getCurrentUserDisplayName();
        }

        if ((playerName == null) || (playerName.length() == 0)) {
            humanPlayer.setShowNameOnTable(false);
            playerName = "Me";
        }

        humanPlayer.setName(playerName);
    }

    public void startNewGame(CardGameType game)
    {
        // Clearing first saves any unfinished single-player game still held in this.game and
        // resets the scene; it also nulls this.game, so the assignment below must come after it.
        clearCurrentGameGraphics();

        this.game = game;
        setupActionValidator(game);

        logger.debug("Starting new {} player game: options={}", (this.game.isMultiplayer() ? "multi" : "single"), this.game.getOptions().toJson());

        setupGame(false);

        // Debug-only path that shows a test ad as soon as the game has been set up.
        if (CardGameDebugConstants.StartGameWithFullscreenAd) {
            debugShowFullscreenAdAtStartOfGame();
        }
    }

    /**
     * Used for a game already in memory whose scene objects still exist; unlike setupGame it
     * neither re-registers the game nor starts or continues it.
     */
    private void continueCurrentlyActiveGame()
    {
        this.scene.startTransaction();
        this.tableController.tiltToGameplayAngle();
        this.scene.commitTransaction();

        mainActivity.hideMenu();
        this.gameplayActive = true;
        this.mainActivity.updateBackPressedCallbackEnabled();

        notificationCenter.postNotification("GameplayDidStart", null);

        analytics.cacheEvent("Pageview", new HashMap<String, Object>() {{
            put("Page", "Gameplay");
            put("Context", "Singleplayer");
        }});
    }

    public boolean isReadyToStartGame()
    {
        return this.sceneControllerLifecycleManager.isSceneGraphInitialized();
    }

    public boolean canResumeGame()
    {
        // Example: with no game in memory but a save file written by the same app version, this
        // returns true and resumeGame takes the disk path. A finished or multiplayer game in
        // memory does not count.
        return (((this.game != null) && !this.game.isGameOver() && !this.game.isMultiplayer()) || doesSavedGameExist());
    }

    public boolean canResumeMultiplayerGame()
    {
        // Identity check: the in-memory game must be the very object the multiplayer state tracks,
        // not just any unfinished multiplayer game.
        return ((this.game != null) && !this.game.isGameOver() && this.game.isMultiplayer() && (this.multiplayerState.getGame() == this.game));
    }

    public void resumeGame()
    {
        logger.trace("Resuming game...");

        if (this.game == null) {
            logger.trace("Game object is null, loading from disk to resume");

            this.analytics.cacheEvent("Gameplay/GameResumedFromDisk", new HashMap<String, Object>());

            try {
                // loadSavedGame returns null on a version mismatch and throws on unparsable JSON;
                // both cases, and a game with no current hand, end in the catch below.
                this.game = loadSavedGame();

                if ((this.game == null) || (this.game.getCurrentHand() == null)) {
                    // Cleared again so a half-loaded game is never kept as the current game.
                    this.game = null;
                    throw new RuntimeException("Saved game has no current hand; cannot resume");
                }
            } catch (RuntimeException e) {
                exceptionHandler.handleException(e);

                AlertDialog dialog = new AlertDialog.Builder(mainActivity).create();
                dialog.setTitle("Error");
                dialog.setMessage("There was an error loading your game in progress and a new game will now be started.\n\nWe're sorry for the inconvenience.");
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface di, int b)
                    {
                        // The replacement game starts only after the player taps Ok; until then no
                        // game is set up.
                        startNewSinglePlayerGame();
                    }
                });
                dialog.show();

                return;
            }

            // Names, speed and validator are not restored from the save, so they are reapplied
            // from current settings before the game is set up.
            updatePlayerNamesForSinglePlayerGame(this.game);
            updatePresentationOptions(this.game);
            setupActionValidator(this.game);

            // The disk path rebuilds the scene through setupGame(true), which posts
            // SavedGameDidContinueNotification instead of starting a new game.
            continueGameFromSavedState();
        } else {
            logger.trace("Game object exists, resuming from memory");

            this.analytics.cacheEvent("Gameplay/ActiveGameResumed", new HashMap<String, Object>());

            if (!this.game.isMultiplayer()) {
                updatePlayerNamesForSinglePlayerGame(this.game);
            }

            // Graphics hidden by backToMenu are shown again before the table tilts back and cards
            // become selectable.
            this.sceneControllerLifecycleManager.showGraphics();
            updatePresentationOptions(this.game);

            continueCurrentlyActiveGame();
            this.scene.startTransaction();
            this.handController.makeCardsSelectable();
            this.scene.commitTransaction();

            showGameButtons(this.game.isMultiplayer());

            if (!this.game.isMultiplayer()) {
                this.mainActivity.setPlayingSinglePlayerGame(true);
            }
        }
    }

    public void resumeMultiplayerGame()
    {
        resumeGame();
    }

    protected void updatePresentationOptions(CardGameType game)
    {
        if (!game.isMultiplayer()) {
            // The speed is stored as an integer percentage; for example, 150 becomes a speed of
            // 1.5. Multiplayer games keep their own speed.
            this.game.getOptions().setGameSpeed(this.appKeyValueStore.getInt("ASGameSpeedKey") / 100.0f);
        }
    }

    private void continueGameFromSavedState()
    {
        setupGame(true);
    }

    private void setupActionValidator(CardGameType game)
    {
        // createActionValidator is called each time, so every game gets a fresh validator wrapped
        // for Android.
        game.setActionValidator(new AndroidCardGameActionValidator<CardGameType>(createActionValidator()));
    }

    private void setupGame(final boolean continueSavedGame)
    {
        // A fresh queue is registered for each game setup, so notifications queued for an earlier
        // game are not reused.
        DependencyInjector.registerObject(new GameNotificationQueue(), "GameNotificationQueue");

        // gameplayActive is set before GameplayDidStart is posted, so an activity pause arriving
        // after that is already forwarded as a gameplay pause.
        this.gameplayActive = true;
        this.mainActivity.updateBackPressedCallbackEnabled();
        this.notificationCenter.postNotification("GameplayDidStart", null);

        Player humanPlayer = null;

        // The first CardGameUIHumanPlayer becomes the local player; if none is seated, null is
        // registered as LocalPlayer.
        for (Player player : game.getPlayers()) {
            if (player instanceof CardGameUIHumanPlayer) {
                humanPlayer = player;
                break;
            }
        }

        DependencyInjector.registerObject(game, "Game");
        DependencyInjector.registerObject(humanPlayer, "LocalPlayer");

        // The delayed work reads the game field when it runs, not when it is scheduled. A saved
        // game is resumed by notification; a new game is started with startGame.
        AndroidUtils.runOnMainLooperAfterDelay(() -> {
            if (continueSavedGame) {
                notificationCenter.postNotification("SavedGameDidContinueNotification", game, null);
            } else {
                game.startGame();
            }
        }, 1.0f);

        mainActivity.hideMenu();

        if (!game.isMultiplayer()) {
            this.mainActivity.setPlayingSinglePlayerGame(true);
        }

        this.scene.startTransaction();
        this.tableController.tiltToGameplayAngle();
        this.scene.commitTransaction();

        analytics.cacheEvent("Pageview", new HashMap<String, Object>() {{
            put("Page", "Gameplay");
            put("Context", "Singleplayer");
        }});
    }

    private void clearCurrentGameGraphics()
    {
        // Only unfinished single-player games are saved here; multiplayer games and finished games
        // are dropped without writing.
        if ((game != null) && !game.isMultiplayer() && !game.isGameOver()) {
            this.saveGame(game);
        }

        // Reset before hideScores so that hiding the scores never triggers an ad; with the flag
        // false, hideScores runs its continue step straight away, making cards selectable and
        // posting GameplayDidStart.
        this.showAdAfterScores = false;
        this.hideScores();

        this.sceneControllerLifecycleManager.resetGraphics();
        this.sceneControllerLifecycleManager.hideGraphics();

        game = null;

        if (this.fullscreenAdController != null) {
            this.fullscreenAdController.hideContinueButton();
        }
    }

    private CardGameType loadSavedGame()
    {
        // Returns null rather than throwing on a version mismatch; resumeGame treats a null result
        // as a failed load.
        if (!doesSavedGameMatchCurrentAppVersion()) {
            logger.error("No system version match. (CurrentVersion={}, SavedVersion={})",
                    AndroidUtils.getAppVersion().toString(), appKeyValueStore.getString("SavedGameVersionKey"));

            return null;
        }

        String savedGameJson = FileUtils.readFileToString(getGameInProgressFile(), appContext);

        logger.debug("loadSavedGame JSON: {}", savedGameJson);

        try {
            JsonUnarchiver unarchiver = getJsonUnarchiver();
            unarchiver.parseJson(savedGameJson);

            // The cast is unchecked; a root object of another type would only fail where it is
            // later used as CardGameType.
            return (CardGameType)unarchiver.decodeRootObject();
        } catch (RuntimeException e) {
            // The raw JSON is sent through apiClient before the wrapped exception is thrown, so
            // the failing save can be inspected.
            apiClient.log("DebugData/ErrorParsingSavedGameJson", "Error parsing saved-game JSON, JSON=" + savedGameJson);
            throw new RuntimeException("Error parsing saved-game JSON", e);
        }
    }

    public void hideGameButtons()
    {
        mainActivity.hideHomeButton(true);
        mainActivity.hideMultiplayerGameOptionsButton(true);
        mainActivity.hideChatButton(true);
    }

    public void showGameButtons(boolean multiplayer)
    {
        // Multiplayer replaces the home button with the game options and always offers chat;
        // single-player shows home and shows chat only when currentGameSupportsChat allows it.
        if (multiplayer) {
            mainActivity.hideHomeButton(true);
            mainActivity.showMultiplayerGameOptionsButton(true);
            mainActivity.showChatButton(true);
        } else {
            mainActivity.showHomeButton(true);

            if (currentGameSupportsChat()) {
                mainActivity.showChatButton(true);
            }
        }
    }

    private boolean doesSavedGameMatchCurrentAppVersion()
    {
        String currentVersion = AndroidUtils.getAppVersion().toString();
        String savedGameVersion = appKeyValueStore.getString(SavedGameVersionKey);

        // Example: a save written under one version and read after the app has been updated
        // compares two different strings, so the save is ignored; a missing stored version also
        // gives false.
        return ((savedGameVersion != null) && currentVersion.equals(savedGameVersion));
    }

    public void saveGame(CardGameType game)
    {
        // A finished game removes its save instead of writing one, so it cannot be offered for
        // resuming.
        if (game.isGameOver()) {
            eraseSavedGame();
        } else {
            // Returning here leaves any earlier save file on disk untouched.
            if (game.getCurrentHand() == null) {
                logger.debug("Not saving game with no current hand");
                return;
            }

            JsonArchiver archiver = new JsonArchiver();
            archiver.encodeRootObject(game);

            // The file is written before the version key, so the key always names the version of
            // the most recent successful write.
            FileUtils.writeStringToFile(archiver.toString(), getGameInProgressFile(), appContext);

            appKeyValueStore.setString(SavedGameVersionKey, AndroidUtils.getAppVersion().toString());
        }
    }

    public void eraseSavedGame()
    {
        // Only the file is removed; the version key stays, which is harmless because
        // doesSavedGameExist also requires the file.
        appContext.deleteFile(getGameInProgressFile());
    }

    private String getGameInProgressFile()
    {
        // A fixed name in the app's private files directory, read through getFileStreamPath and
        // removed through deleteFile, so only one saved game exists at a time.
        return "gameInProgress.json";
    }

    public boolean currentGameSupportsChat()
    {
        if (this.game == null) {
            return false;
        }

        if (this.game.isMultiplayer()) {
            return true;
        }

        // Single-player chat needs the setting on and at least one AI player whose personality
        // type is not None; with the setting off, personalities are not checked.
        if (!appKeyValueStore.getBoolean("AIChatEnabledKey")) {
            return false;
        }

        for (Player player : this.game.getPlayers()) {
            if (player instanceof AIPersonalityPlayer) {
                if (((AIPersonalityPlayer)player).getPersonality().getType() != AIPersonalityType.None) {
                    return true;
                }
            }
        }

        return false;
    }

    public void backToMenu()
    {
        // Graphics are hidden only once queued game notifications have finished;
        // performDeferredHideGraphics checks the flags again when it runs.
        hideGraphicsWhenNotificationsIdle();
        multiplayerNavController.closeMultiplayerMenu();
        mainActivity.showMenu();
        mainActivity.hideMultiplayerGameOptions();
        mainActivity.hideChat();
        mainActivity.setPlayingSinglePlayerGame(false);

        hideGameButtons();

        if (this.fullscreenAdController != null) {
            this.fullscreenAdController.hideContinueButton();
        }

        tiltToMenuAngle();

        // The flags are cleared before GameplayDidPause is posted, so the deferred hide sees the
        // game as inactive.
        this.gameplayActive = false;
        this.atMultiplayerTable = false;
        this.mainActivity.updateBackPressedCallbackEnabled();
        notificationCenter.postNotification("GameplayDidPause", null);
    }

    public void tiltToMenuAngle()
    {
        this.scene.startTransaction();
        this.tableController.tiltToMenuAngle();
        this.scene.commitTransaction();
    }

    public boolean handleBackButton()
    {
        // Priority order: close the scores, let the game-end handler consume the press, leave a
        // multiplayer table, else return to the menu. Every path returns true.
        if (this.mainActivity.isScoresVisible()) {
            this.hideScores();
            return true;
        }

        if (this.gameDidEndNotificationHandler != null) {
            if (this.gameDidEndNotificationHandler.handleBackButton()) {
                return true;
            }
        }

        if (this.atMultiplayerTable) {
            this.multiplayerUIDelegate.leaveMultiplayerTableFromUI();
            return true;
        }

        this.backToMenu();
        return true;
    }

    private void hideGraphicsWhenNotificationsIdle()
    {
        // When deferUntilIdle returns false, the hide happens immediately instead of waiting.
        if (!gameNotificationProcessor.deferUntilIdle(this::performDeferredHideGraphics)) {
            sceneControllerLifecycleManager.hideGraphics();
        }
    }

    private void performDeferredHideGraphics()
    {
        // If a game or table became active again before the processor went idle, the graphics are
        // left visible.
        if (!this.gameplayActive && !this.atMultiplayerTable) {
            this.sceneControllerLifecycleManager.hideGraphics();
        }
    }

    public boolean shouldHandleBackButton()
    {
        // Matches the branches of handleBackButton, which handles every press this allows through.
        return (this.gameplayActive || this.atMultiplayerTable || mainActivity.isScoresVisible());
    }

    public void joinMultiplayerTable()
    {
        this.mainActivity.setPlayingSinglePlayerGame(false);
        this.atMultiplayerTable = true;
        this.mainActivity.updateBackPressedCallbackEnabled();

        showGameButtons(true);
        this.mainActivity.hideMenu();

        // With no multiplayer game yet, the table is cleared now (saving any unfinished
        // single-player game first), and the game options are shown below.
        if (this.multiplayerState.getGame() == null) {
            this.clearCurrentGameGraphics();
        }

        this.multiplayerNavController.closeMultiplayerMenu();

        // Starts an intent for the main activity's own class with these flags, so that activity is
        // brought forward instead of leaving other activities above it.
        Intent intent = new Intent(mainActivity, mainActivity.getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        this.mainActivity.startActivity(intent);

        this.scene.startTransaction();
        this.tableController.tiltToGameplayAngle();
        this.scene.commitTransaction();

        if (this.multiplayerState.getGame() == null) {
            this.mainActivity.showMultiplayerGameOptions(true);
        }
    }

    public void leaveMultiplayerTable(boolean returnToMenu)
    {
        // Multiplayer games are never saved by clearCurrentGameGraphics, so leaving drops the game
        // from memory.
        this.clearCurrentGameGraphics();
        this.hideGameButtons();

        this.atMultiplayerTable = false;
        this.mainActivity.updateBackPressedCallbackEnabled();

        if (returnToMenu) {
            this.multiplayerNavController.returnToMultiplayerMenu();
        }

        this.mainActivity.hideMultiplayerGameOptions();
        this.mainActivity.hideChat();
    }

    public void playerDisconnected(Player player)
    {
        // With no current game there is no table to show the message on, so the event is ignored.
        if (this.game != null) {
            this.scene.startTransaction();
            this.playerMessageController.showGameActionMessage("Left Game", player);
            this.scene.commitTransaction();
        }
    }

    public void showScores(boolean allowAd)
    {
        if (this.game == null) {
            logger.debug("showScores called with no current game; ignoring");
            return;
        }

        // Example: allowAd true, advertising active and an unfinished game sets the flag; if the
        // game is over, or ads are off, no ad follows the scores.
        this.showAdAfterScores = (allowAd && this.adHelper.isAdvertisingActive() && !this.game.isGameOver());

        this.scene.runInTransaction(() -> handController.makeCardsUnselectable());

        // The processor is paused directly, and again by the GameplayDidPause observer, which also
        // lets the screen sleep.
        this.gameNotificationProcessor.pause();
        this.notificationCenter.postNotification("GameplayDidPause", null);

        this.mainActivity.showScores();
    }

    public void hideScores()
    {
        this.mainActivity.hideScores();

        // Shared continuation: re-enables card selection and posts GameplayDidStart, which
        // restarts the processor if the activity is ready.
        final Runnable continueGameCallback = () -> {
            scene.runInTransaction(() -> handController.makeCardsSelectable());
            notificationCenter.postNotification("GameplayDidStart", null);
        };

        if (this.showAdAfterScores) {
            // Cleared before the ad is tried, so a second hideScores call will not try to show
            // another ad.
            this.showAdAfterScores = false;

            Function adCallback = new Function<Boolean>() {
                public void run(Boolean shown)
                {
                    // When an ad was shown, this callback does not resume play; only the not-shown
                    // and no-ad outcomes run the continuation, on the main looper.
                    if (!shown) {
                        AndroidUtils.runOnMainLooper(continueGameCallback);
                    }
                }
            };

            Runnable noAdCallback = () -> AndroidUtils.runOnMainLooper(continueGameCallback);

            HashMap<String, Object> adData = new HashMap<String, Object>();
            adData.put("AdContext", "EndOfHand");
            // Reads the game field, which can be null here when hideScores is reached from
            // clearCurrentGameGraphics.
            adData.put("Multiplayer", ((game != null) && game.isMultiplayer()));

            fullscreenAdController.tryShowFullscreenAd(adData, adCallback, noAdCallback);
        } else {
            continueGameCallback.run();
        }
    }

    private void debugShowFullscreenAdAtStartOfGame()
    {
        // Play stays paused until the test ad path ends in the continuation, unless an ad is
        // shown, which leaves resuming to whatever runs after the ad.
        gameNotificationProcessor.pause();

        HashMap<String, Object> adData = new HashMap<String, Object>();
        adData.put("RequestType", "EndOfTrick");
        adData.put("TricksLeft", 3);
        adData.put("AdContext", "AdTester");
        adData.put("Multiplayer", this.game.isMultiplayer());

        final Runnable continueGameCallback = () -> {
            scene.runInTransaction(() -> handController.makeCardsSelectable());
            notificationCenter.postNotification("GameplayDidStart", null);
        };

        final Function adDisplayCallback = new Function<Boolean>() {
            public void run(Boolean shown)
            {
                if (!shown) {
                    AndroidUtils.runOnMainLooper(continueGameCallback);
                }
            }
        };

        final Runnable noAdCallback = () -> AndroidUtils.runOnMainLooper(continueGameCallback);

        // The show is tried whether or not the request reports an ad as available; adData goes
        // with the request, while the show call gets only the AdTester context.
        fullscreenAdController.requestFullscreenAd(adData, new Function<Boolean>() {
            public void run(Boolean adAvailable)
            {
                HashMap<String, Object> adTesterData = new HashMap<String, Object>() {{
                    put("AdContext", "AdTester");
                }};
                
                fullscreenAdController.tryShowFullscreenAd(adTesterData, adDisplayCallback, noAdCallback);
            }
        });
    }

    /** Initialization methods. */

    public void setAppContext(Context context)
    {
        // These setters match the property names passed to requestInjection in the constructor and
        // simply store the values.
        this.appContext = context;
    }

    public void setMainActivity(MainActivity mainActivity)
    {
        this.mainActivity = mainActivity;
    }

    public void setSceneControllerLifecycleManager(SceneControllerLifecycleManager lifecycleManager)
    {
        this.sceneControllerLifecycleManager = lifecycleManager;
    }

    public void setTableController(TableController controller)
    {
        this.tableController = controller;
    }

    public void setHandController(HandController<CardGameType> handController)
    {
        this.handController = handController;
    }

    public void setNotificationCenter(NotificationCenter center)
    {
        this.notificationCenter = center;
    }
    
    public void setGameNotificationProcessor(GameNotificationProcessor gameNotificationProcessor)
    {
        this.gameNotificationProcessor = gameNotificationProcessor;
    }

    public void setApiClient(ApiClient apiClient)
    {
        this.apiClient = apiClient;
    }

    public void setAnalytics(Analytics analytics)
    {
        this.analytics = analytics;
    }

    public void setAdHelper(AdHelper adHelper)
    {
    	this.adHelper = adHelper;
    }

    public void setFullscreenAdController(FullscreenAdController adController)
    {
    	this.fullscreenAdController = adController;
    }

    public void setAppKeyValueStore(AppKeyValueStore store)
    {
        this.appKeyValueStore = store;
    }

    public void setExceptionHandler(ExceptionHandler exceptionHandler)
    {
        this.exceptionHandler = exceptionHandler;
    }

    public void setScene(Scene scene)
    {
        this.scene = scene;
    }

    /**
     * Assigns the game directly, without saving or clearing the one it replaces.
     */
    public void setGame(CardGameType game)
    {
        this.game = game;
    }

    public void setGameDidEndNotificationHandler(GameDidEndNotificationHandler<CardGameType> handler)
    {
        this.gameDidEndNotificationHandler = handler;
    }

    public void setMultiplayerNavController(MultiplayerNavController controller)
    {
        this.multiplayerNavController = controller;
    }

    public void setMultiplayerUIDelegate(MultiplayerUiDelegate<?> delegate)
    {
        this.multiplayerUIDelegate = delegate;
    }

    public void setMultiplayerState(MultiplayerState state)
    {
        this.multiplayerState = state;
    }

    public void setPlayerMessageController(PlayerMessageController controller)
    {
        playerMessageController = controller;
    }

    public void setAccountService(AccountService accountService)
    {
        this.accountService = accountService;
    }

    public void setAiPersonalityDatabase(AIPersonalityDatabase aiPersonalityDatabase)
    {
        this.aiPersonalityDatabase = aiPersonalityDatabase;
    }

    protected abstract Class<CardGameType> getCardGameClass();

    /**
     * Called once for each of the three AI seats in startNewSinglePlayerGame.
     */
    protected abstract CardGameAIEngine<CardGameType> getAIEngine();

    protected abstract ActionValidator<CardGameType> createActionValidator();

    /**
     * The returned player is seated at South and is later cast to CardGameUIHumanPlayer by
     * updatePlayerNamesForSinglePlayerGame.
     */
    protected abstract CardGameUIHumanPlayer<CardGameType> getUIHumanPlayer();
    
    /**
     * Receives the players ordered West, North, East, South, with the human last.
     */
    protected abstract CardGameType getCardGame(List<Player> players);
    
    /**
     * Used by loadSavedGame; its decoded root object is cast to the game type, so it must be able
     * to rebuild what saveGame archived.
     */
    public abstract JsonUnarchiver getJsonUnarchiver();
}
