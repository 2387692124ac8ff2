/*
 * Handles a request for the local player to act, according to the hand's stage. The order-up and
 * call-trump stages show a dialog built through a lifecycle manager and finish the notification
 * when the set's finishables end. The discard stage shows a message and then falls through to card
 * play. Card play either happens automatically with the highest playable card, or enables the
 * human's hand, hides unplayable cards and finishes the notification once that completes.
 */
package com.ixdaria.euchre.cardgame.ui.notifications.handlers;

import android.graphics.PointF;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGameDebugConstants;
import com.ixdaria.cardgame.PlayCardAction;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.euchre.EuchreGame;
import com.ixdaria.cardgame.euchre.EuchreHand;
import com.ixdaria.cardgame.euchre.EuchreHandGameplayStage;
import com.ixdaria.cardgame.euchre.action.DiscardCardAction;
import com.ixdaria.cardgame.euchre.action.OrderUpTrumpAction;
import com.ixdaria.cardgame.ui.CardGameUIHumanPlayer;
import com.ixdaria.cardgame.ui.MainActivity;
import com.ixdaria.cardgame.ui.ViewPosition;
import com.ixdaria.cardgame.ui.notifications.handlers.PlayerDidReceiveActionRequestNotificationHandler;
import com.ixdaria.cardgame.ui.usermessages.UserMessageStyle;
import com.ixdaria.cardgame.ui.view.GameplayDialog;
import com.ixdaria.cardgame.ui.view.GameplayDialogLifecycleManager;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.euchre.cardgame.ui.EuchreUIHumanPlayer;
import com.ixdaria.euchre.cardgame.ui.scenecontrollers.EuchreKittyController;
import com.ixdaria.euchre.view.CallTrumpDialog;
import com.ixdaria.euchre.view.OrderUpTrumpDialog;
import com.janoside.util.Factory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EuchrePlayerDidReceiveActionRequestNotificationHandler extends PlayerDidReceiveActionRequestNotificationHandler<EuchreGame, EuchreHand> {
    private static final Logger logger = LoggerFactory.getLogger("EuchrePlayerDidReceiveActionRequestNotificationHandler");

    private EuchreKittyController kittyController;
    private MainActivity mainActivity;

    /**
     * Each manager gets a factory, so a dialog is built only when its create() runs, and
     * mainActivity is read at that moment.
     */
    private GameplayDialogLifecycleManager<EuchreGame> orderUpTrumpDialogLifecycleManager;
    private GameplayDialogLifecycleManager<EuchreGame> callTrumpDialogLifecycleManager;

    public EuchrePlayerDidReceiveActionRequestNotificationHandler() {
        DependencyInjector.requestInjection(this, "KittyController", "kittyController");
        DependencyInjector.requestInjection(this, "MainActivity", "mainActivity");

        this.orderUpTrumpDialogLifecycleManager = new GameplayDialogLifecycleManager<EuchreGame>(new Factory<GameplayDialog<EuchreGame>>() {
            @Override
            public GameplayDialog<EuchreGame> create() {
                return createOrderUpTrumpDialog();
            }
        });

        this.callTrumpDialogLifecycleManager = new GameplayDialogLifecycleManager<EuchreGame>(new Factory<GameplayDialog<EuchreGame>>() {
            @Override
            public GameplayDialog<EuchreGame> create() {
                return createCallTrumpDialog();
            }
        });
    }

    @Override
    protected void handleLocalPlayerRequest(FinishableSet finishableSet, Player player, EuchreGame game, EuchreHand euchreHand) {
        if (euchreHand.getCurrentStage() == EuchreHandGameplayStage.OrderUpTrumpStage) {
            // Forced autoplay always orders up and finishes at once, with no dialog and no kitty
            // card shown.
            if (CardGameDebugConstants.ForceAutoplay) {
                game.playAction(player, new OrderUpTrumpAction());
                this.gameNotificationProcessor.finishedHandlingCurrentNotification(this);
                return;
            }

            this.orderUpTrumpDialogLifecycleManager.showDialog();

            // The notification finishes only after the kitty's top card has been shown to the
            // player.
            finishableSet.add(this.kittyController.showTopCardToUIPlayer());

            finishableSet.afterFinished(() -> {
                this.gameNotificationProcessor.finishedHandlingCurrentNotification(this);
            });

            return;
        } else if (euchreHand.getCurrentStage() == EuchreHandGameplayStage.CallTrumpStage) {
            // Unlike the order-up stage, nothing is added to the set here; the notification
            // finishes after whatever the set already holds.
            this.callTrumpDialogLifecycleManager.showDialog();

            finishableSet.afterFinished(() -> {
                this.gameNotificationProcessor.finishedHandlingCurrentNotification(this);
            });

            return;
        } else if (euchreHand.getCurrentStage() == EuchreHandGameplayStage.DiscardStage) {
            // The discard stage only adds a message placed at the kitty's top card, then continues
            // to the card-play code below, where autoplay discards instead of plays.
            this.userMessageController.showMessage("DiscardCardMessage", "Discard one", UserMessageStyle.euchreDiscardMessage(), (window, area, size) -> {
                PointF topCardCenterDp = objectSpaceHelper.getEuchreKittyTopCardTopCenterDp();

                // The helper gives the point in dp, so both coordinates are converted to px before
                // building the ViewPosition.
                return new ViewPosition(new PointF(AndroidUtils.dpToPx(topCardCenterDp.x), AndroidUtils.dpToPx(topCardCenterDp.y)), new PointF(0.5f, 1.0f));
            });
        }

        // Autoplay comes from the hand controller unless the debug flag forces it on.
        boolean autoPlay = this.handController.isAutoplaying();

        if (CardGameDebugConstants.ForceAutoplay) {
            autoPlay = true;
        }

        if (autoPlay) {
            EuchreUIHumanPlayer localPlayer = (EuchreUIHumanPlayer)player;

            // With no playable cards, autoplay falls through to the manual path below.
            if (!localPlayer.getPlayableCards().isEmpty()) {
                // The finish callback is registered on the set before the action is played.
                finishableSet.afterFinished(() -> {
                    this.gameNotificationProcessor.finishedHandlingCurrentNotification(this);
                });

                Card cardToPlay = localPlayer.getHighestPlayableCard();

                // The same highest-card choice serves both stages; in the discard stage it becomes
                // a DiscardCardAction.
                if (game.getCurrentHand().getCurrentStage() == EuchreHandGameplayStage.DiscardStage) {
                    game.playAction(player, new DiscardCardAction(cardToPlay));
                } else {
                    game.playAction(player, new PlayCardAction(cardToPlay));
                }

                return;
            }
        }

        // Manual play: allow card taps and hide the unplayable cards. Once that finishes, each
        // card's playability is set in a scene transaction before the notification is marked
        // handled.
        this.handController.setCardPlayingAllowed(true);

        finishableSet.add(this.handController.hideUnplayableCards((CardGameUIHumanPlayer)player));
        finishableSet.afterFinished(() -> {
            this.scene.runInTransaction(() -> {
                this.handController.setHumanCardsPlayability();
            });

            this.gameNotificationProcessor.finishedHandlingCurrentNotification(this);
        });
    }

    /**
     * Called from the order-up manager's factory; the dialog is built with mainActivity.
     */
    private OrderUpTrumpDialog createOrderUpTrumpDialog() {
        logger.debug("Presenting OrderUpTrumpDialog");

        return new OrderUpTrumpDialog(this.mainActivity);
    }

    /**
     * Called from the call-trump manager's factory; the dialog is built with mainActivity.
     */
    private CallTrumpDialog createCallTrumpDialog() {
        logger.debug("Presenting CallTrumpDialog");

        return new CallTrumpDialog(this.mainActivity);
    }

    public void setKittyController(EuchreKittyController kittyController) {
        this.kittyController = kittyController;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
