package com.ixdaria.euchre.cardgame.ui.notifications.handlers;

import com.ixdaria.android.AndroidTimedFinishable;
import com.ixdaria.android.Durations;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.Suit;
import com.ixdaria.cardgame.euchre.EuchreGame;
import com.ixdaria.cardgame.euchre.EuchreHand;
import com.ixdaria.cardgame.euchre.EuchreHandGameplayStage;
import com.ixdaria.cardgame.euchre.action.CallTrumpAction;
import com.ixdaria.cardgame.euchre.action.CallTrumpAndGoAloneAction;
import com.ixdaria.cardgame.euchre.action.DiscardCardAction;
import com.ixdaria.cardgame.euchre.action.OrderUpTrumpAction;
import com.ixdaria.cardgame.euchre.action.OrderUpTrumpAndGoAloneAction;
import com.ixdaria.cardgame.euchre.action.PassAction;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.cardgame.ui.CardGameUIHumanPlayer;
import com.ixdaria.cardgame.ui.MainActivity;
import com.ixdaria.cardgame.ui.notifications.handlers.PlayerDidTakeActionNotificationHandler;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.euchre.cardgame.ui.scenecontrollers.EuchreKittyController;
import com.ixdaria.notification.Notification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Animates the bidding and discard actions of a Euchre hand and returns one Finishable that
 * completes when every animation for the action, plus any cadence delay, has finished.
 */
public class EuchrePlayerDidTakeActionNotificationHandler extends PlayerDidTakeActionNotificationHandler<EuchreGame> {
    private static final Logger logger = LoggerFactory.getLogger("EuchrePlayerDidTakeActionNotificationHandler");

    private MainActivity mainActivity;
    private EuchreKittyController kittyController;

    public EuchrePlayerDidTakeActionNotificationHandler () {
        super();

        // The injector fills these two fields later, so they are not usable inside this
        // constructor.
        DependencyInjector.requestInjection(this, "KittyController", "kittyController");
        DependencyInjector.requestInjection(this, "MainActivity", "mainActivity");
    }

    @Override
    protected Finishable handleNonPlayCardAction(Notification notification, EuchreGame game, Player player, Action action) {
        EuchreHand hand = game.getCurrentHand();
        // Read from the notification, not the hand; if the key is absent this is null, and the
        // order-up-stage check below is simply false.
        EuchreHandGameplayStage stage = (EuchreHandGameplayStage)
                notification.getUserData().get(CardGameNotifications.UserInfoHandStageKey);
        // Reference comparison against the inherited localPlayer.
        boolean isLocalPlayer = (player == localPlayer);

        // Everything started for this action goes in this set, and the caller waits on the whole
        // set.
        final FinishableSet finishables = new FinishableSet();
        finishables.setName("EuchrePlayerDidTakeActionNotificationHandler.handleNonPlayCardAction");

        float gameSpeed = game.getOptions().getGameSpeed();

        if (action instanceof PassAction) {
            if (stage == EuchreHandGameplayStage.OrderUpTrumpStage) {
                // Method to flip over and remove top card do a no-op if there
                // isn't anything to do...
                if (player == hand.getDealer()) {
                    // A dealer pass with trump still None means the whole table passed the
                    // up-card, so it is turned over and the kitty goes to the dealer.
                    if (hand.getTrumpSuit() == Suit.None) {
                        finishables.add(kittyController.flipOverTopCardAndRemoveKittyTowardsDealer(hand.getDealer()));
                    }
                }
                else {
                    if (isLocalPlayer) {
                        // Need the player who passed and used the order up trump button to remove the top card that was flipped
                        // up (technically it's 'returned' but the effect is the same).
                        finishables.add(kittyController.returnBillboardedTopCardForPlayerAndHand(player, hand));
                    }
                }
            }

            // A message bubble appears for every pass except the local player's own.
            if (!isLocalPlayer) {
                // only for non-local player - for local players, pass indicates to the user to play a card
                finishables.add(playerMessageController.showGameActionMessage(action.toString(), player));
            }
        }
        else if (action instanceof DiscardCardAction) {
            DiscardCardAction discardAction = (DiscardCardAction)action;

            // We need to animate the kitty and remove it
            finishables.add(kittyController.discardCardAndRemoveKittyTowardsDealer(discardAction.getCard(), hand.getDealer()));

            // If it's for the local player, dismiss the 'discard me' alert
            if (isLocalPlayer) {
                // The id must match the one used when the discard prompt was shown.
                userMessageController.dismissMessage("DiscardCardMessage");

                // Turn off the ability to play cards until hand starts
                handController.setCardPlayingAllowed(false);

                handController.makeCardsUnselectable();
                handController.organizeBottomPlayersCards(hand);

                handController.resetAllowableCards();
            }
        }
        else if (action instanceof OrderUpTrumpAction && !(hand.isSolo())) {
            // A plain order-up in a hand already marked solo is left to the go-alone branch below,
            // because isSolo() excludes it here.
            if (!isLocalPlayer) {
                finishables.add(playerMessageController.showGameActionMessage(action.toString(), player));
            }
            else if (player instanceof CardGameUIHumanPlayer) {
                if (player != hand.getDealer()) {
                    // if the local player is ordering up and not the dealer, we need to return the top card
                    // to the kitty and re-organize player's hand.
                    finishables.add(kittyController.returnTopCard());
                }
            }

            // Without going alone, the dealer always picks up the up-card, even when the local
            // player is the dealer.
            finishables.add(kittyController.giveTopCardToDealer(hand.getDealer()));

            // need to reorganize the cards because the hand is now larger!
            handController.organizeBottomPlayersCards(hand);

            // Note the call to updateTricksWonCountsForHand needs to happen after sending off the return top card
            // and dealer action! The return top card and give top card functions set the trump card and need that
            // card set before scores can be updated...
            scoreDisplayController.updateTricksWonCountsForHand(hand);
        }
        else if (action instanceof OrderUpTrumpAndGoAloneAction || (action instanceof OrderUpTrumpAction && hand.isSolo())) {
            // Reached for an explicit go-alone order-up and for a plain order-up in a hand already
            // marked solo.
            if (!isLocalPlayer) {
                finishables.add(playerMessageController.showGameActionMessage(action.toString(), player));
            }

            // If the partner sitting out is the dealer, just remove the kitty towards the dealer.
            Player partner = game.partnerForPlayer(player);
            // If the dealer is the partner sitting out, nobody picks up the up-card, so the kitty
            // just leaves toward the dealer.
            if (partner == hand.getDealer()) {
                finishables.add(kittyController.removeKittyTowardsDealer(hand.getDealer()));
            }
            else {
                finishables.add(kittyController.giveTopCardToDealer(hand.getDealer()));
            }

            // Cleanup player's hands since teammate needs to be cleaned up.
            if (game.partnerForPlayer(player) instanceof CardGameUIHumanPlayer) {
                // A human partner means the bottom hand belongs to the player sitting out, so its
                // cards are cleared instead of reorganized.
                finishables.add(handController.cleanupBottomPlayersCards());
            }
            else {
                // need to reorganize the cards because the hand is now larger!
                handController.organizeBottomPlayersCards(hand);
            }

            // This needs to happen after the call to giveTopCard
            scoreDisplayController.updateTricksWonCountsForHand(hand);
        }
        else if (action instanceof CallTrumpAction) {
            if (!isLocalPlayer) {
                finishables.add(playerMessageController.showGameActionMessage(action.toString(), player));
            } else {
                if (player instanceof CardGameUIHumanPlayer) {
                }
            }

            // Calling trump changes the card order, so the bottom hand is re-sorted even though
            // its size is unchanged.
            handController.organizeBottomPlayersCards(hand);
            scoreDisplayController.updateTricksWonCountsForHand(hand);
        }
        else if (action instanceof CallTrumpAndGoAloneAction) {
            if (!isLocalPlayer) {
                finishables.add(playerMessageController.showGameActionMessage(action.toString(), player));
            }

            // Cleanup player's hands since teammate needs to be cleaned up
            if (game.partnerForPlayer(player) instanceof CardGameUIHumanPlayer) {
                finishables.add(handController.cleanupBottomPlayersCards());
            }
            else {
                // need to reorganize the cards because the hand is now larger!
                handController.organizeBottomPlayersCards(hand);
            }

            scoreDisplayController.updateTricksWonCountsForHand(hand);
        }
        else {
            // Unknown action types still get a message so the player sees something.
            logger.debug("Unexpected action type '{}'", action);
            finishables.add(playerMessageController.showGameActionMessage(action.toString(), player));
        }

        // The cadence pause is left out while autoplaying so automatic play is not slowed down.
        if (!handController.isAutoplaying()) {
            finishables.add(AndroidTimedFinishable.withTime(Durations.gameplayCadence(gameSpeed)));
        }

        // While autoplaying, some branches add nothing, so the set must be able to finish with no
        // members.
        finishables.runIfEmpty();

        return finishables;
    }

    public void setKittyController(EuchreKittyController kittyController) {
        this.kittyController = kittyController;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
