/*
 * Starts the dealer-selection sequence, in which the deal goes to whoever gets the first black
 * jack. It reads the deck, the initial dealer and the blackjack player from the notification's
 * user data, builds the hand scene graph, shows a positioned message and has the Euchre deck
 * controller deal the selection cards. The message, the deal and a pause scaled by game speed run
 * as one FinishableSet, whose completion tells the notification processor the notification is
 * handled.
 */
package com.ixdaria.euchre.cardgame.ui.notifications.handlers;

import android.graphics.PointF;
import android.util.Size;

import com.ixdaria.android.AndroidTimedFinishable;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppWindow;
import com.ixdaria.android.Durations;
import com.ixdaria.android.SafeArea;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.Suit;
import com.ixdaria.cardgame.ui.ViewPosition;
import com.ixdaria.cardgame.ui.ViewPositioner;
import com.ixdaria.cardgame.ui.notifications.GameNotificationHandler;
import com.ixdaria.cardgame.ui.usermessages.UserMessageStyle;
import com.ixdaria.euchre.cardgame.ui.scenecontrollers.EuchreDeckController;
import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.notification.Notification;

import java.util.List;

public class SelectInitialDealerDidStartNotificationHandler<CardGameType extends CardGame<?, ?>>
        extends GameNotificationHandler<CardGameType> {

    @Override
    protected void handleInternalInsideSceneTransaction(Notification notification) {
        // All three values are passed straight to dealCardsForDealerSelection below.
        List deck = (List)notification.getUserData().get("UserInfoDealerSelectDeckKey");
        Player initialDealer = (Player)notification.getUserData().get("UserInfoInitialDealerKey");
        Player blackjackPlayer = (Player)notification.getUserData().get("UserInfoBlackJackDealerKey");

        @SuppressWarnings("unchecked")
        CardGame<?, ?> game = (CardGame<?, ?>)notification.getObject();

        handController.initializeSceneGraph();

        final FinishableSet finishables = new FinishableSet();
        finishables.setName("SelectInitialDealerDidStartNotificationHandler.handleInternalInsideSceneTransaction");

        // Show the blackjack deal message.
        finishables.add(userMessageController.showMessage(
                "BlackJackDealMessage",
                "Deal goes to\nfirst black jack",
                UserMessageStyle.euchreBlackjackDealMessage(),
                new ViewPositioner() {
                    @Override
                    public ViewPosition getViewPosition(AppWindow window, SafeArea area, Size messageSize) {
                        // On tablets, the anchor (0.5, 1.0) pins the centre of the message's
                        // bottom edge to the dealer chip's initial top point, so the message sits
                        // just above the deck; the point is converted from dp to pixels.
                        if (window.isTablet()) {
                            // Position at the top of the deck, anchored at the bottom of the message
                            PointF yOffsetDp = objectSpaceHelper.getEuchreDealerChipInitialTopDp();
                            PointF anchorPoint = new PointF(0.5f, 1.0f); // at the bottom
                            return new ViewPosition(AndroidUtils.dpToPx(yOffsetDp), anchorPoint);
                        }

                        // Position relative to the center of the table
                        objectSpaceHelper.getTableCenterDp();
                        // On other devices, the message is centred horizontally on the table
                        // centre. Its anchor at 0.528 of its height lands on the centre point, so
                        // most of the message lies slightly above it.
                        PointF adjustedTableCenterYDp = objectSpaceHelper.getTableCenterDp();
                        PointF anchorPoint = new PointF(0.5f, 0.528f);
                        return new ViewPosition(AndroidUtils.dpToPx(adjustedTableCenterYDp), anchorPoint);
                    }
        }));

        // The deal's Finishable joins the set, so the handler waits for the dealing animation
        // before releasing the notification.
        finishables.add(((EuchreDeckController)deckController).dealCardsForDealerSelection(deck, blackjackPlayer, initialDealer, game));

        // The callback is registered before the pause is added and runIfEmpty is called, so the
        // processor hears back once the message, the deal and the pause have finished.
        finishables.afterFinished(() -> {
            gameNotificationProcessor.finishedHandlingCurrentNotification(this);
        });

        // The pause length comes from the game's speed option through Durations.gameplayCadence.
        finishables.add(AndroidTimedFinishable.withTime(Durations.gameplayCadence(game.getOptions().getGameSpeed())));

        finishables.runIfEmpty();
    }

    /**
     * Shows fixed action messages for the East, North and West seats and returns a timed
     * Finishable of 2000. That Finishable does not track the messages themselves.
     */
    private Finishable showTestPlayerMessages() {
        playerMessageController.showGameActionMessage(
                "Pick it up\nI'm goin' alone", game.playerWithPosition(PlayerPosition.East));

        playerMessageController.showGameActionMessage(
                Suit.Diamonds.symbolString() + " Diamonds\nI'm goin' alone",
                game.playerWithPosition(PlayerPosition.North));

        playerMessageController.showGameActionMessage(
                Suit.Clubs.symbolString() + " Clubs", game.playerWithPosition(PlayerPosition.West));

        return AndroidTimedFinishable.withTime(2000.0f);
    }

    @Override
    public String getHandledNotificationName() {
        return "SelectInitialDealerDidStartNotification";
    }
}
