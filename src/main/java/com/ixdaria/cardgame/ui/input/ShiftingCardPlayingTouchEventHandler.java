/*
 * Turns touch gestures on the local player's hand into card plays. Down and move events hit-test
 * the hand and raise the touched card through selectCard, which lowers the card raised before it.
 * Move events also track the Y direction of the pick ray to spot a long upward swipe, and that
 * swipe plays the selected card. The two animation maps, selectedCard and enableSwipeAndFlick are
 * shared by these paths: a hover sets the flag, touch up clears it, and a swipe plays a card only
 * while the flag is set. Card plays reported through the notification center stop the played
 * card's pending animations.
 */
package com.ixdaria.cardgame.ui.input;

import android.view.MotionEvent;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.input.TouchEvent;
import com.ixdaria.android.input.TouchEventType;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.PlayCardAction;
import com.ixdaria.cardgame.ui.CardGameUIHumanPlayer;
import com.ixdaria.cardgame.ui.scenecontrollers.HandController;
import com.ixdaria.cardgame.ui.sceneobjects.GraphicsCard;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.animation.Animation;
import com.ixdaria.mobilestorm.animation.EndPropertyAnimationDesc;
import com.ixdaria.mobilestorm.rendering.Viewport;
import com.ixdaria.mobilestorm.scenegraph.Scene;
import com.ixdaria.mobilestorm.scenegraph.SceneNode;
import com.ixdaria.mobilestorm.scenegraph.SceneObject;
import com.ixdaria.mobilestorm.scenegraph.SceneObjectHit;
import com.ixdaria.mobilestorm.util.Float3;
import com.ixdaria.mobilestorm.util.Ray;
import com.ixdaria.notification.Notification;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Handle card playing through a swipe and shift action from the local player's hand.
 * <br>
 * When a player first touches a card in their hand, that card will rise up. Sliding along the top of
 * the hand will change which card is animated to the 'up' position. Once the desired card is up,
 * swiping or flicking the card upwards will play it.
 */
public class ShiftingCardPlayingTouchEventHandler<CardGameType extends CardGame<?, ?>> extends CardPlayingTouchEventHandler<CardGameType>
{
    /**
     * Supplies the card fan radius, which is the resting yPos target for lowered cards; the raise
     * target adds 0.3 to it.
     */
    private HandController<CardGameType> handController;

    // Currently selected and animated up card
    private Card selectedCard;
    private Float3 dragPosition;

    /**
     * Raise animation per card, kept from the moment selectCard raises the card until that
     * animation is stopped; every stop also removes the entry.
     */
    private Map<Card, Animation> upAnimationsByCard;
    /**
     * Lowering animation per card, started when a card loses the selection or on touch up; it is
     * stopped and removed before the card is raised again, so the two never run together.
     */
    private Map<Card, Animation> downAnimationsByCard;

    /**
     * Set when a down or move event lands on a selectable hand card and cleared on every touch up,
     * so a swipe only plays a card hovered within the same gesture.
     */
    private boolean enableSwipeAndFlick;

    /**
     * Ray direction Y of the previous move sample, and below it of the first sample in the current
     * upward run; 0 means no sample, so a ray whose Y is exactly 0 also reads as unset.
     */
    private float yLast;
    private float yStart;

    private boolean canPlayCard;

    public ShiftingCardPlayingTouchEventHandler()
    {
        DependencyInjector.requestInjection(this, "HandController", "handController");

        // Lets this handler stop the raise and lower animations of a card once it has been played
        // from a touch event.
        notificationCenter.addObserver(this, "handleUICardPlayed", "HumanPlayerDidPlayCardFromTouchEvent");

        upAnimationsByCard = new HashMap<>();
        downAnimationsByCard = new HashMap<>();

        yLast = 0f;
        yStart = 0f;
        canPlayCard = true;
        enableSwipeAndFlick = false;

        // These are the type of TouchEvents we will handle
        handledTouchEventTypes.add(TouchEventType.Down);
        handledTouchEventTypes.add(TouchEventType.Move);
        handledTouchEventTypes.add(TouchEventType.Up);
    }

    @Override
    public boolean onTouchEventInternal(TouchEvent touchEvent)
    {
        // Each handled type is forwarded with the first motion event and reported as consumed; any
        // other type returns false.
        if (touchEvent.getType() == TouchEventType.Down) {
                onTouchDown(touchEvent.getMotionEvent1());
                return true;
        } else if (touchEvent.getType() == TouchEventType.Move) {
            onTouchMove(touchEvent.getMotionEvent1());
            return true;
        } else if (touchEvent.getType() == TouchEventType.Up) {
            onTouchUp(touchEvent.getMotionEvent1());
            return true;
        }

        return false;
    }

    /**
     * A touch down only raises the card under the finger; swipe tracking starts with the first
     * move sample.
     */
    private void onTouchDown(MotionEvent event)
    {
        animateCardHovers(event);
        return;
    }

    private void onTouchMove(MotionEvent event) {
        final Ray ray = mainViewport.rayFromPoint(event.getX(), event.getY());

        // Let's start animating some cards if the user slides along the top of their hand
        animateCardHovers(event);

        // Needs a previous sample to compare against. Each rising sample extends the run, and
        // yStart is taken at the first rising sample. Example: samples 0.10, 0.12, 0.20, 0.30 give
        // yStart 0.12 and a rise of 0.18 at the last one, which is over 0.17, so the selected card
        // is played.
        if (yLast != 0) {

            if (yLast < ray.getDirectionY()) {
                if (yStart == 0) {
                    yStart = ray.getDirectionY();
                }

                final float flickYDelta = 0.17f;

                // An upward swipe longer than this plays the selected card.
                if (ray.getDirectionY() - yStart > flickYDelta) {
                    // Without a hover in this gesture the long swipe plays nothing, but the
                    // markers below still reset, so a new run must start.
                    if (enableSwipeAndFlick) {
                        // Cancel the up animation to reset the card position.
                        finishUpDownAnimationsForCard(selectedCard);

                        // An empty playable list is treated as no restriction; otherwise the
                        // selected card must be in it.
                        if (localPlayer.getPlayableCards().size() == 0 || localPlayer.getPlayableCards().contains(selectedCard)) {
                            handlePlayOfCard(game, selectedCard, CardPlayType.FromHand);
                        }
                    }
                    yStart = 0;
                    yLast = 0;
                }
            } else {
                // A flat or falling sample ends the run, so the rise must be uninterrupted.
                yLast = 0;
                yStart = 0;
            }
        }

        // Recorded even right after a reset, so the next sample compares against this one and can
        // start a new run.
        yLast = ray.getDirectionY();
    }

    // Called by the notification center when the human player has played a card from a touch event.
    public void handleUICardPlayed(Notification notification)
    {
        // The notification object is cast to the Card that was played.
        final Card cardPlayed = (Card)notification.getObject();
        finishUpDownAnimationsForCard(cardPlayed);
    }

    /**
     * Stops whichever of the card's raise and lower animations are still recorded, inside one
     * scene transaction; a card with neither changes nothing.
     */
    private void finishUpDownAnimationsForCard(Card card) {
        scene.startTransaction();
        try {
            if (upAnimationsByCard.containsKey(card)) {
                final Animation upAnimation = upAnimationsByCard.get(card);
                scene.stopAnimations(Arrays.asList(upAnimation));
                upAnimationsByCard.remove(card);
            }

            if (downAnimationsByCard.containsKey(card)) {
                final Animation downAnimation = downAnimationsByCard.get(card);
                scene.stopAnimations(Arrays.asList(downAnimation));
                downAnimationsByCard.remove(card);
            }
        } finally {
            scene.commitTransaction();
        }
    }

    private void onTouchUp(MotionEvent event)
    {
        final Ray ray = mainViewport.rayFromPoint(event.getX(), event.getY());

        final SceneObjectHit objectHit = scene.getFirstHitSceneObject(ray);

        if (objectHit != null && objectHit.getSceneObject() instanceof GraphicsCard) {
            final GraphicsCard graphicsCard = (GraphicsCard)objectHit.getSceneObject();

            if (graphicsCard.getGroupNames().contains("PlayerCards")) {
                if (!graphicsCard.getGroupNames().contains("TemporaryIgnore")) {
                    final Card previousCard = selectedCard;

                    selectedCard = graphicsCard.getCard();
                    // A touch up on a card other than the current selection only records it as
                    // selected and disables swiping; no animation starts.
                    if (!(previousCard != null && previousCard.equals(selectedCard))) {
                        enableSwipeAndFlick = false;
                        return;
                    }

                    // A touch up on the already selected card lowers it to the fan radius only
                    // when it has no recorded raise animation, for example after a swipe has
                    // stopped it.
                    if (!upAnimationsByCard.containsKey(selectedCard)) {
                        scene.runInTransaction(() -> {
                                final SceneNode animatedNode = graphicsCard.getSceneNode();
                                final Animation downAnimation = scene.submitAnimation(new EndPropertyAnimationDesc(animatedNode, "yPos", handController.getCardFanRadius(), 0.3f, 0.0f));

                                downAnimationsByCard.put(selectedCard, downAnimation);
                        });
                    }
                }
            }
        }

        // Reached on every path except the early return above, which clears the flag itself.
        enableSwipeAndFlick = false;
        return;
    }

    private void onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (velocityY > 5) {
            playCardToTrick(e2);
        }
        return;
    }

    private void onDoubleTap(MotionEvent e) {
        playCardToTrick(e);
        return;
    }

    /**
     * Does nothing unless the game is waiting for the local player; the hit test and any selection
     * change share one scene transaction.
     */
    private void animateCardHovers(MotionEvent event)
    {
        if (!awaitingActionFromLocalPlayer(game)) {
            return;
        }

        scene.startTransaction();
        try {
            final GraphicsCard graphicsCard = graphicsCardFromMotionEvent(event);
            if (graphicsCard != null) {
                // Only cards in the PlayerCards group that are not marked TemporaryIgnore can be
                // raised or arm a swipe.
                if (graphicsCard.getGroupNames().contains("PlayerCards")) {
                    if (!graphicsCard.getGroupNames().contains("TemporaryIgnore")) {
                        enableSwipeAndFlick = true;
                        selectCard(graphicsCard.getCard());
                    }
                }
            }
        } finally {
            scene.commitTransaction();
        }
    }

    /**
     * Moves the raise from the previous selection to newCard; reselecting the same card does
     * nothing. With no previous selection, equals(null) is false and no raise is recorded for it,
     * so the new card is simply raised.
     */
    private void selectCard(Card newCard)
    {
        final Card previousCard = selectedCard;

        // Get GraphicsCards for both the previous and the new card
        final GraphicsCard previousCardGraphicsCard = getHumanGraphicsCard(previousCard);

        // Update the selected card
        selectedCard = newCard;
        final GraphicsCard newCardGraphicsCard = getHumanGraphicsCard(newCard);

        if (!newCard.equals(previousCard)) {
            // Reset the previous card
            if (upAnimationsByCard.containsKey(previousCard)) {
                final Animation upAnimation = upAnimationsByCard.get(previousCard);
                scene.stopAnimations(Arrays.asList(upAnimation));
                upAnimationsByCard.remove(previousCard);

                // The previous card is lowered only if it was raised through the map and can still
                // be found in the hand group.
                if (previousCardGraphicsCard != null) {
                    final Animation downAnimation = scene.submitAnimation(new EndPropertyAnimationDesc(previousCardGraphicsCard.getSceneNode(), "yPos", handController.getCardFanRadius(), 0.3f, -1.0f));

                    downAnimationsByCard.put(previousCard, downAnimation);
                    // After a 0.3 delay the raised flag is cleared, unless the card was selected
                    // again in the meantime, so a quick slide back keeps it raised.
                    AndroidUtils.runOnMainLooperAfterDelay(() -> {
                        if (!previousCard.equals(selectedCard)) {
                            previousCardGraphicsCard.setRaised(false);
                        }
                    }, 0.3f);
                }
            }

            // A lowering still running on the new card is stopped first so it cannot pull the card
            // down while it rises.
            if (downAnimationsByCard.containsKey(selectedCard)) {
                final Animation downAnimation = downAnimationsByCard.get(selectedCard);
                scene.stopAnimations(Arrays.asList(downAnimation));
                downAnimationsByCard.remove(selectedCard);
            }

            // Animate the newly selected card
            final Animation upAnimation = scene.submitAnimation(new EndPropertyAnimationDesc(newCardGraphicsCard.getSceneNode(), "yPos", handController.getCardFanRadius() + 0.3f, 0.1f, -1.0f));

            upAnimationsByCard.put(selectedCard, upAnimation);
            newCardGraphicsCard.setRaised(true);
        }
        return;
    }

    /**
     * Linear search of the PlayerCards group by card equality; returns null when the card is no
     * longer in that group. Every group member is cast to GraphicsCard.
     */
    private GraphicsCard getHumanGraphicsCard(Card card)
    {
        // Iterate over local player's cards until we find the desired card
        for (SceneObject sceneObject : scene.getSceneObjectGroupByName("PlayerCards")) {
            final GraphicsCard graphicsCard = (GraphicsCard) sceneObject;
            if (graphicsCard.getCard().equals(card)) {
                return graphicsCard;
            }
        }

        return null;
    }

    /**
     * Plays only when the hit card equals the current selection; a miss or any other card does
     * nothing.
     */
    private void playCardToTrick(MotionEvent event)
    {
        final Ray ray = mainViewport.rayFromPoint(event.getX(), event.getY());

        final SceneObjectHit objectHit = scene.getFirstHitSceneObject(ray);

        // If we hit a card that is the selected card, play it into the trick.
        if (objectHit != null && objectHit.getSceneObject() instanceof GraphicsCard) {
            final GraphicsCard graphicsCard = (GraphicsCard)objectHit.getSceneObject();
            final Card card = graphicsCard.getCard();

            if (card.equals(selectedCard)) {
                playSelectedCardToTrick();
            }
        }
    }

    /**
     * Plays the selection only if it is still in the hand group and listed as playable: the card
     * leaves both hand groups, its animations stop, and the playable list is emptied before the
     * action is sent.
     */
    private void playSelectedCardToTrick() {

        scene.startTransaction();
        try {
            final GraphicsCard graphicsCard = getHumanGraphicsCard(selectedCard);

            // finish this player's turn here.
            if (graphicsCard.getGroupNames().contains("PlayerCards")) {
                if (localPlayer.getPlayableCards().contains(selectedCard)) {
                    graphicsCard.removeFromGroup("PlayerCards");
                    graphicsCard.getSceneNode().removeFromGroup("PlayerCards");

                    if (upAnimationsByCard.containsKey(selectedCard)) {
                        Animation upAnimation = upAnimationsByCard.get(selectedCard);
                        scene.stopAnimations(Arrays.asList(upAnimation));
                        upAnimationsByCard.remove(selectedCard);
                    }

                    if (downAnimationsByCard.containsKey(selectedCard)) {
                        Animation downAnimation = downAnimationsByCard.get(selectedCard);
                        scene.stopAnimations(Arrays.asList(downAnimation));
                        downAnimationsByCard.remove(selectedCard);
                    }

                    // Can't play more cards until we get a message from the game
                    localPlayer.getPlayableCards().clear();

                    game.playAction(localPlayer, new PlayCardAction(selectedCard));
                }
            }
        } finally {
            scene.commitTransaction();
        }
    }

    /**
     * The controller set here supplies the fan radius used for every raise and lower target.
     */
    public void setHandController(HandController<CardGameType> handController) {
        this.handController = handController;
    }

    @Override
    public void setGame(CardGameType game) {
        this.game = game;
    }

    @Override
    public void setScene(Scene scene) {
        this.scene = scene;
    }

    @Override
    public void setMainViewport(Viewport mainViewport) {
        this.mainViewport = mainViewport;
    }

    @Override
    public void setLocalPlayer(CardGameUIHumanPlayer localPlayer) {
        this.localPlayer = localPlayer;
    }
}
