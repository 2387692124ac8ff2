/*
 * Base for handlers that each apply one game notification to the card game UI. The constructor
 * requests injection of the shared scene controllers, message controllers, the game, the local
 * player and the scene. handle then runs three steps in order: a pre hook, the subclass's required
 * step inside a scene transaction, and a post hook. Subclasses name the notification they handle
 * and may override either hook, and showAchievementsEarnedForNotification gives them a shared way
 * to display achievements earned from a notification.
 */
package com.ixdaria.cardgame.ui.notifications;

import com.ixdaria.achievements.AchievementManager;
import com.ixdaria.achievements.ui.AchievementDisplayDelegate;
import com.ixdaria.achievements.ui.AchievementNotificationDisplayController;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.ui.CardGameLifecycleManager;
import com.ixdaria.cardgame.ui.CardGameUIDelegate;
import com.ixdaria.cardgame.ui.ObjectSpaceHelper;
import com.ixdaria.cardgame.ui.scenecontrollers.DealerChipController;
import com.ixdaria.cardgame.ui.scenecontrollers.DeckController;
import com.ixdaria.cardgame.ui.scenecontrollers.GameEndSceneController;
import com.ixdaria.cardgame.ui.scenecontrollers.HandController;
import com.ixdaria.cardgame.ui.scenecontrollers.ScoreDisplayController;
import com.ixdaria.cardgame.ui.scenecontrollers.TrickController;
import com.ixdaria.cardgame.ui.usermessages.PlayerMessageController;
import com.ixdaria.cardgame.ui.usermessages.UserMessageController;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.scenegraph.Scene;
import com.ixdaria.notification.Notification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Notification handling skeleton for the card game UI.
 *
 * When a notification is received from the game, it is handled by a
 * GameNotificationHandler, which makes the changes needed for that
 * notification.
 *
 * Each sub-class is responsible for implementing the state change
 * necessary for a given notification.
 *
 * Base class provides some common injection necessary for interaction with many
 * scene controllers and then provides helper methods so that each notification
 * can be handled.
 */
public abstract class GameNotificationHandler<CardGameType extends CardGame<?, ?>>
{
    /**
     * Traces the name of every notification passed to handle.
     */
    private static final Logger logger = LoggerFactory.getLogger("GameNotificationHandler");

    protected CardGameLifecycleManager<CardGameType> cardGameLifecycleManager;
    protected CardGameUIDelegate<CardGameType> cardGameUIDelegate;

    /**
     * Requested by class rather than by registration name, unlike most fields here.
     */
    protected GameNotificationProcessor gameNotificationProcessor;
    protected DealerChipController<CardGameType> dealerChipController;
    protected DeckController<CardGameType> deckController;
    protected GameEndSceneController<CardGameType> gameEndSceneController;
    protected HandController<CardGameType> handController;

    protected Player localPlayer;

    protected PlayerMessageController playerMessageController;
    protected ScoreDisplayController<CardGameType> scoreDisplayController;
    protected TrickController<CardGameType> trickController;
    protected UserMessageController userMessageController;
    protected ObjectSpaceHelper objectSpaceHelper;

    protected Analytics analytics;
    protected AppKeyValueStore appKeyValueStore;

    // Model of current game state
    protected CardGameType game;

    // Scene of current game
    protected Scene scene;

    protected AchievementManager achievementManager;
    protected AchievementDisplayDelegate achievementDisplayDelegate;

    protected AchievementNotificationDisplayController achievementNotificationDisplayController;

    /**
     * Most fields are requested by a registration name plus the field name;
     * GameNotificationProcessor and Scene are requested by class. handle opens a transaction on
     * scene, so scene must be injected or set before the first notification arrives.
     */
    public GameNotificationHandler()
    {
        // Injection
        DependencyInjector.requestInjection(this, GameNotificationProcessor.class);
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "CardGameLifecycleManager", "cardGameLifecycleManager");
        DependencyInjector.requestInjection(this, "DealerChipController", "dealerChipController");
        DependencyInjector.requestInjection(this, "DeckController", "deckController");
        DependencyInjector.requestInjection(this, "ObjectSpaceHelper", "objectSpaceHelper");
        DependencyInjector.requestInjection(this, "Game", "game");
        DependencyInjector.requestInjection(this, "GameEndSceneController", "gameEndSceneController");
        DependencyInjector.requestInjection(this, "HandController", "handController");
        DependencyInjector.requestInjection(this, "LocalPlayer", "localPlayer");
        DependencyInjector.requestInjection(this, "PlayerMessageController", "playerMessageController");
        DependencyInjector.requestInjection(this, "ScoreDisplayController", "scoreDisplayController");
        DependencyInjector.requestInjection(this, "TrickController", "trickController");
        DependencyInjector.requestInjection(this, "UserMessageController", "userMessageController");

        // In this class the achievement collaborators are read only by
        // showAchievementsEarnedForNotification.
        DependencyInjector.requestInjection(this, "AchievementManager", "achievementManager");
        DependencyInjector.requestInjection(this, "AchievementDisplayDelegate", "achievementDisplayDelegate");
        DependencyInjector.requestInjection(this, "AchievementNotificationDisplayController", "achievementNotificationDisplayController");
        DependencyInjector.requestInjection(this, Scene.class);
    }

    /**
     * The transaction is committed in finally, so a failing inside step still leaves the scene
     * committed; the exception then propagates and the post step is skipped. If the pre step
     * fails, no transaction is opened at all.
     */
    public void handle(Notification notification)
    {
        logger.trace("Handling {}", notification.getName());

        handleInternalPreSceneTransaction(notification);

        scene.startTransaction();
        try {
            handleInternalInsideSceneTransaction(notification);
        } finally {
            scene.commitTransaction();
        }

        handleInternalPostSceneTransaction(notification);
    }

    /**
     * Name of the notification this handler applies; each subclass returns its own name.
     */
    public abstract String getHandledNotificationName();

    /**
     * Does nothing by default. It runs before the scene transaction opens, so any scene changes
     * made here are not part of that transaction.
     */
    protected void handleInternalPreSceneTransaction(Notification notification) {
    }

    /**
     * Does nothing by default. It runs only after the transaction has committed and the inside
     * step has returned normally.
     */
    protected void handleInternalPostSceneTransaction(Notification notification) {
    }

    /**
     * The one step each subclass must provide; all of its scene changes are batched into the
     * transaction that handle opens around it.
     */
    protected abstract void handleInternalInsideSceneTransaction(Notification notification);

    /**
     * Collects completed achievements, then completed tier achievements, from the manager's result
     * map. The display delegate then reorders the combined list, and the method returns the
     * Finishable produced by the display controller for that list.
     */
    protected Finishable showAchievementsEarnedForNotification(Notification notification) {
        Map<String, Object> achievementsEarned = achievementManager.achievementsEarnedFromNotification(notification);

        // Raw List because the map values are plain Objects; both entries are cast to List before
        // being appended.
        final List sortedAchievements = new ArrayList<>();
        sortedAchievements.addAll((List)achievementsEarned.get("UserInfoCompletedAchievementsArrayKey"));
        sortedAchievements.addAll((List)achievementsEarned.get("UserInfoCompletedTierAchievementsArrayKey"));

        achievementDisplayDelegate.sortEarnedAchievementsForDisplay(sortedAchievements);

        return achievementNotificationDisplayController.displayNotificationsForAchievements(sortedAchievements);
    }

    /**
     * Setters for each of the injected variables
     */
    public void setCardGameLifecycleManager(CardGameLifecycleManager<CardGameType> cardGameLifecycleManager) {
        this.cardGameLifecycleManager = cardGameLifecycleManager;
    }

    public void setGameNotificationProcessor(GameNotificationProcessor gameNotificationProcessor) {
        this.gameNotificationProcessor = gameNotificationProcessor;
    }

    public void setDealerChipController(DealerChipController<CardGameType> dealerChipController) {
        this.dealerChipController = dealerChipController;
    }

    public void setDeckController(DeckController<CardGameType> deckController) {
        this.deckController = deckController;
    }

    public void setGameEndSceneController(GameEndSceneController<CardGameType> gameEndSceneController) {
        this.gameEndSceneController = gameEndSceneController;
    }

    public void setHandController(HandController<CardGameType> handController) {
        this.handController = handController;
    }

    /**
     * Typed as the plain Player, unlike the game and controllers, which share the CardGameType
     * parameter.
     */
    public void setLocalPlayer(Player localPlayer) {
        this.localPlayer = localPlayer;
    }

    public void setPlayerMessageController(PlayerMessageController playerMessageController) {
        this.playerMessageController = playerMessageController;
    }

    public void setScoreDisplayController(ScoreDisplayController<CardGameType> scoreDisplayController) {
        this.scoreDisplayController = scoreDisplayController;
    }

    public void setTrickController(TrickController<CardGameType> trickController) {
        this.trickController = trickController;
    }

    public void setUserMessageController(UserMessageController userMessageController) {
        this.userMessageController = userMessageController;
    }

    public void setObjectSpaceHelper(ObjectSpaceHelper objectSpaceHelper) {
        this.objectSpaceHelper = objectSpaceHelper;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    public void setGame(CardGameType game) {
        this.game = game;
    }

    /**
     * The scene that handle transacts on; replacing it sends later notifications' changes to the
     * new scene.
     */
    public void setScene(Scene scene) {
        this.scene = scene;
    }

    public void setAchievementManager(AchievementManager achievementManager) {
        this.achievementManager = achievementManager;
    }

    public void setAchievementDisplayDelegate(AchievementDisplayDelegate achievementDisplayDelegate) {
        this.achievementDisplayDelegate = achievementDisplayDelegate;
    }
    public void setAchievementNotificationDisplayController(AchievementNotificationDisplayController achievementNotificationDisplayController) {
        this.achievementNotificationDisplayController = achievementNotificationDisplayController;
    }

}
