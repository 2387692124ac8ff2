/*
 * Drives the scene controllers through their lifecycle: when "OpenGLInitialized" is posted, every
 * controller in the "SceneControllers" global list builds its scene graph, and later show, hide
 * and reset requests go out as notifications for the controllers to act on. Each phase runs
 * between scene.startTransaction and scene.commitTransaction, so its changes are committed
 * together. All collaborators arrive through the injector's setters.
 */
package com.ixdaria.cardgame.ui;

import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.ui.scenecontrollers.DealerChipController;
import com.ixdaria.cardgame.ui.scenecontrollers.DebugSceneController;
import com.ixdaria.cardgame.ui.scenecontrollers.DeckController;
import com.ixdaria.cardgame.ui.scenecontrollers.HandController;
import com.ixdaria.cardgame.ui.scenecontrollers.ScoreDisplayController;
import com.ixdaria.cardgame.ui.scenecontrollers.TableController;
import com.ixdaria.cardgame.ui.scenecontrollers.UISceneController;
import com.ixdaria.cardgame.ui.viewcontrollers.AutoplayMessageViewController;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.scenegraph.Scene;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.ixdaria.notification.NotificationObserver;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the lifecycle of the SceneControllers - initialize, hideGraphics, showGraphics, reset.
 */
public class SceneControllerLifecycleManager<CardGameType extends CardGame<?, ?>> {

    private static final Logger logger = LoggerFactory.getLogger("SceneControllerLifecycleManager");

    private AutoplayMessageViewController autoplayMessageViewController;
    private DealerChipController<CardGameType> dealerChipController;
    private DebugSceneController debugSceneController;
    private DeckController<CardGameType> deckController;
    private HandController<CardGameType> handController;
    private NotificationCenter notificationCenter;
    private Scene scene;
    private ScoreDisplayController<CardGameType> scoreDisplayController;
    private TableController tableController;
    private UISceneController uiSceneController;

    // Set once initializeSceneControllers has run to completion.
    private volatile boolean sceneGraphInitialized;

    /**
     * Registers with the injector and asks it to fill each field through the matching setter;
     * notificationCenter is dereferenced right after, so it must already be set when these
     * requests return.
     */
    public SceneControllerLifecycleManager() {
        DependencyInjector.registerObject(this);
        DependencyInjector.requestInjection(this, "AutoplayMessageViewController", "autoplayMessageViewController");
        DependencyInjector.requestInjection(this, "DealerChipController", "dealerChipController");
        DependencyInjector.requestInjection(this, "DebugSceneController", "debugSceneController");
        DependencyInjector.requestInjection(this, "DeckController", "deckController");
        DependencyInjector.requestInjection(this, "HandController", "handController");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "Scene", "scene");
        DependencyInjector.requestInjection(this, "ScoreDisplayController", "scoreDisplayController");
        DependencyInjector.requestInjection(this, "TableController", "tableController");
        DependencyInjector.requestInjection(this, "UISceneController", "uiSceneController");

        // The observer ignores the notification's contents, and each posting of
        // "OpenGLInitialized" calls initializeSceneGraph on every controller again.
        notificationCenter.addObserver(new NotificationObserver() {
            @Override
            public void notificationPosted(final Notification notification) {
                initializeSceneControllers();
            }
        }, "OpenGLInitialized");
    }

    /**
     * Run the initialization code for each SceneController inside a single scene transaction.
     */
    public void initializeSceneControllers() {
        logger.debug("Initializing all SceneControllers...");
        scene.startTransaction();
        try {
            // Controllers initialize in the order of this shared list.
            final List<SceneController> sceneControllers = (List<SceneController>) DependencyInjector.getObjectWithGlobalId("SceneControllers");

            for (final SceneController sceneController : sceneControllers) {
                try {
                    sceneController.initializeSceneGraph();
                } catch (final Throwable t) {
                    // Logs which controller failed and rethrows, which stops the loop before later
                    // controllers and leaves sceneGraphInitialized false.
                    logger.error("Error initializing SceneController: " + sceneController, t);
                    throw t;
                }
            }
        } finally {
            // Closes the transaction on both the normal and the failing path.
            scene.commitTransaction();
        }

        // Reached only when every controller succeeded; the volatile write lets
        // isSceneGraphInitialized on another thread see it.
        sceneGraphInitialized = true;
    }

    public boolean isSceneGraphInitialized() {
        return sceneGraphInitialized;
    }

    /**
     * Observers of "ShowGraphicsNotification" make their scene changes inside one transaction,
     * committed in finally even if an observer throws.
     */
    public void showGraphics() {
        scene.startTransaction();
        try {
            notificationCenter.postNotification("ShowGraphicsNotification", this, null);
        } finally {
            scene.commitTransaction();
        }
    }

    /**
     * Same pattern as showGraphics for "HideGraphicsNotification"; the sender is this manager and
     * no user info is passed.
     */
    public void hideGraphics() {
        scene.startTransaction();
        try {
            notificationCenter.postNotification("HideGraphicsNotification", this, null);
        } finally {
            scene.commitTransaction();
        }
    }

    /**
     * Broadcasts "ResetGraphicsNotification" between a start and a commit of a scene transaction.
     */
    public void resetGraphics() {
        scene.startTransaction();
        notificationCenter.postNotification("ResetGraphicsNotification", this, null);
        scene.commitTransaction();
    }

    /**
     * These setters are the targets the injector fills for the requestInjection calls in the
     * constructor.
     */
    public void setAutoplayMessageViewController(AutoplayMessageViewController autoplayMessageViewController) {
        this.autoplayMessageViewController = autoplayMessageViewController;
    }

    public void setDealerChipController(DealerChipController<CardGameType> dealerChipController) {
        this.dealerChipController = dealerChipController;
    }

    public void setDebugSceneController(DebugSceneController debugSceneController) {
        this.debugSceneController = debugSceneController;
    }

    public void setDeckController(DeckController<CardGameType> deckController) {
        this.deckController = deckController;
    }

    public void setHandController(HandController<CardGameType> handController) {
        this.handController = handController;
    }

    public void setScoreDisplayController(ScoreDisplayController<CardGameType> scoreDisplayController) {
        this.scoreDisplayController = scoreDisplayController;
    }

    public void setTableController(TableController tableController) {
        this.tableController = tableController;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setUiSceneController(UISceneController uiSceneController) {
        this.uiSceneController = uiSceneController;
    }

    public void setScene(Scene scene) {
        this.scene = scene;
    }
}
