package com.ixdaria.cardgame.ui.input;

import android.opengl.Matrix;
import android.view.MotionEvent;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.Durations;
import com.ixdaria.android.input.TouchEvent;
import com.ixdaria.android.input.TouchEventType;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.ui.ObjectSpaceHelper;
import com.ixdaria.cardgame.ui.sceneobjects.GraphicsCard;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.animation.Animation;
import com.ixdaria.mobilestorm.animation.EndPropertyAnimationDesc;
import com.ixdaria.mobilestorm.scenegraph.SceneNode;
import com.ixdaria.mobilestorm.util.Ray;
import com.ixdaria.notification.Notification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays a card that the player drags out of the hand. A press on a playable card picks it up;
 * once the finger has moved a little the card follows it (on its own plane, so it stays under
 * the finger), drawn above the other cards. Letting go above the top of the hand, or flicking the
 * card upwards, plays it; letting go anywhere else puts it back where it was.
 * <br>
 * A press that never moves is left to the tap handlers. The gesture ends on whichever of Up,
 * SingleTapUp, Fling, SwipeUp, SwipeDown or the up of a double tap arrives first, since the
 * surface sends the raw Up only when no gesture callback used it.
 */
public class DraggingCardPlayingTouchEventHandler<CardGameType extends CardGame<?, ?>> extends CardPlayingTouchEventHandler<CardGameType> {

    private static final Logger logger = LoggerFactory.getLogger("DraggingCardPlayingTouchEventHandler");

    /**
     * How far (dp) the finger must move before the card follows it.
     */
    private static final float DragStartDistanceDp = 8.0f;

    /**
     * How far the dragged card is lifted off the hand, in its own units, so it is drawn above
     * its neighbours.
     */
    private static final float DragLiftZ = 0.05f;

    private ObjectSpaceHelper objectSpaceHelper;

    // The card pressed in the current gesture, or null.
    private GraphicsCard pressedCard;
    private SceneNode pressedNode;
    private long pressDownTime;
    private float pressX;
    private float pressY;

    // Set once the card follows the finger.
    private boolean dragging;
    private float grabOffsetX;
    private float grabOffsetY;
    private float dragZ;

    // Where the card was when picked up.
    private float restX;
    private float restY;
    private float restZ;

    // The animations putting a card back, so picking it up again stops them.
    private SceneNode returningNode;
    private List<Animation> returnAnimations;
    // Where the returning card is being put back.
    private float returnX;
    private float returnY;
    private float returnZ;

    public DraggingCardPlayingTouchEventHandler() {
        DependencyInjector.requestInjection(this, ObjectSpaceHelper.class);

        // A card played another way (a tap, or a swipe handler) is no longer ours to put back.
        notificationCenter.addObserver(this, "cardPlayedFromTouchEvent", HumanPlayerDidPlayCardFromTouchEventNotification);
        // A reset removes the hand's nodes.
        notificationCenter.addObserver(this, "graphicsDidReset", "ResetGraphicsNotification");

        handledTouchEventTypes.add(TouchEventType.Down);
        handledTouchEventTypes.add(TouchEventType.Move);
        handledTouchEventTypes.add(TouchEventType.Scroll);
        handledTouchEventTypes.add(TouchEventType.Up);
        handledTouchEventTypes.add(TouchEventType.SingleTapUp);
        handledTouchEventTypes.add(TouchEventType.DoubleTap);
        handledTouchEventTypes.add(TouchEventType.Fling);
        handledTouchEventTypes.add(TouchEventType.SwipeUp);
        handledTouchEventTypes.add(TouchEventType.SwipeDown);
    }

    @Override
    protected boolean onTouchEventInternal(TouchEvent touchEvent) {
        switch (touchEvent.getType()) {
            case Down:
                return onPress(touchEvent.getMotionEvent1());

            case Move:
                return onDrag(touchEvent.getMotionEvent1());

            case Scroll:
                return onDrag(currentMotionEvent(touchEvent));

            case DoubleTap:
                // Only the up of the second tap ends the gesture; its down starts a new press
                // through the Down that follows.
                if (touchEvent.getMotionEvent1() != null && touchEvent.getMotionEvent1().getActionMasked() == MotionEvent.ACTION_UP) {
                    return onRelease(touchEvent.getMotionEvent1(), false);
                }
                return false;

            case SwipeUp:
                return onRelease(currentMotionEvent(touchEvent), true);

            case Up:
            case SingleTapUp:
            case Fling:
            case SwipeDown:
                return onRelease(currentMotionEvent(touchEvent), false);

            default:
                return false;
        }
    }

    private static MotionEvent currentMotionEvent(TouchEvent touchEvent) {
        return (touchEvent.getMotionEvent2() != null) ? touchEvent.getMotionEvent2() : touchEvent.getMotionEvent1();
    }

    private boolean onPress(MotionEvent event) {
        if (event == null) {
            return false;
        }

        // The surface may deliver the same press twice (gesture and raw event).
        if (pressedCard != null && pressDownTime == event.getDownTime()) {
            return true;
        }

        // A gesture that never ended (e.g. cancelled elsewhere) puts its card back first.
        if (pressedCard != null) {
            returnPressedCard();
        }

        if (!awaitingActionFromLocalPlayer(game)) {
            return false;
        }

        GraphicsCard graphicsCard = playableHandCardFromMotionEvent(event);
        if (graphicsCard == null || graphicsCard.getSceneNode() == null) {
            return false;
        }

        pressedCard = graphicsCard;
        pressedNode = graphicsCard.getSceneNode();
        pressDownTime = event.getDownTime();
        pressX = event.getX();
        pressY = event.getY();
        dragging = false;

        return true;
    }

    private boolean onDrag(MotionEvent event) {
        if (pressedCard == null || event == null) {
            return false;
        }

        scene.startTransaction();
        try {
            if (!dragging) {
                float distancePx = (float) Math.hypot(event.getX() - pressX, event.getY() - pressY);
                if (distancePx < AndroidUtils.dpToPx(DragStartDistanceDp)) {
                    return false;
                }

                if (!startDragging()) {
                    clearPress();
                    return false;
                }
            }

            float[] point = pointOnDragPlane(event.getX(), event.getY());
            if (point != null) {
                pressedNode.setxPos(point[0] + grabOffsetX);
                pressedNode.setyPos(point[1] + grabOffsetY);
            }
        } finally {
            scene.commitTransaction();
        }

        return true;
    }

    /**
     * Picks the card up: stops it returning from an earlier drag, keeps where it rests, lifts it
     * above its neighbours and keeps the offset between the press point and the card. Called
     * inside a scene transaction.
     */
    private boolean startDragging() {
        if (!awaitingActionFromLocalPlayer(game) || !isPlayableHandCard(pressedCard)) {
            return false;
        }

        boolean stillReturning = false;
        if (returningNode == pressedNode && returnAnimations != null) {
            for (Animation animation : returnAnimations) {
                stillReturning |= !animation.isFinished();
            }
            scene.stopAnimations(returnAnimations);
            returningNode = null;
            returnAnimations = null;
        }

        if (stillReturning) {
            restX = returnX;
            restY = returnY;
            restZ = returnZ;
        } else {
            restX = pressedNode.getxPos();
            restY = pressedNode.getyPos();
            restZ = pressedNode.getzPos();
        }

        dragZ = restZ + DragLiftZ;
        pressedNode.setzPos(dragZ);

        float[] pressPoint = pointOnDragPlane(pressX, pressY);
        if (pressPoint == null) {
            pressedNode.setzPos(restZ);
            return false;
        }

        grabOffsetX = pressedNode.getxPos() - pressPoint[0];
        grabOffsetY = pressedNode.getyPos() - pressPoint[1];
        dragging = true;

        logger.trace("Dragging {}", pressedCard);

        return true;
    }

    private boolean onRelease(MotionEvent event, boolean flickedUp) {
        if (pressedCard == null) {
            return false;
        }

        if (!dragging) {
            // A tap: the tap handlers decide.
            clearPress();
            return false;
        }

        boolean played = false;
        if (flickedUp || isAboveHand(event)) {
            played = playCardIfAllowed(pressedCard, CardPlayType.Drag);
        }

        if (played) {
            // The hand controller moves the card on from where it was dropped.
            clearPress();
        } else {
            returnPressedCard();
        }

        return true;
    }

    /**
     * Whether the finger is above the top of the hand. Until the screen position of the hand is
     * known, the card must have been lifted by more than its height instead.
     */
    private boolean isAboveHand(MotionEvent event) {
        float cardFanTopYDp = (objectSpaceHelper != null) ? objectSpaceHelper.getCardFanTopYDp() : -1f;

        if (event != null && cardFanTopYDp > 0f && cardFanTopYDp < Float.MAX_VALUE) {
            return AndroidUtils.pxToDp(event.getY()) < cardFanTopYDp;
        }

        return (pressedNode.getyPos() - restY) > GraphicsCard.DefaultHeight;
    }

    /**
     * Animates the picked-up card back to where it rested and forgets the press.
     */
    private void returnPressedCard() {
        if (pressedNode != null && dragging) {
            final SceneNode node = pressedNode;
            final float duration = Durations.returnCardAfterIncompleteDrag;

            scene.runInTransaction(() -> {
                List<EndPropertyAnimationDesc> animations = Arrays.asList(
                        new EndPropertyAnimationDesc(node, "xPos", restX, duration, -1.0f),
                        new EndPropertyAnimationDesc(node, "yPos", restY, duration, -1.0f),
                        new EndPropertyAnimationDesc(node, "zPos", restZ, duration, -1.0f));

                returningNode = node;
                returnX = restX;
                returnY = restY;
                returnZ = restZ;
                returnAnimations = new ArrayList<>(scene.submitAnimations(animations));
            });
        }

        clearPress();
    }

    private void clearPress() {
        pressedCard = null;
        pressedNode = null;
        pressDownTime = 0;
        dragging = false;
    }

    /**
     * Where the touch ray meets the plane the card is dragged on, in the coordinates of the card
     * node's parent (so in the card's xPos and yPos). Null when the ray misses it.
     */
    private float[] pointOnDragPlane(float xPx, float yPx) {
        SceneNode parent = pressedNode.getParent();
        if (parent == null || mainViewport == null || mainViewport.getFrustum() == null) {
            return null;
        }

        // Eye space to the parent's space: the camera's view matrix times the parent's model
        // matrix, inverted by the Ray constructor.
        float[] parentModelView = new float[16];
        Matrix.multiplyMM(parentModelView, 0, scene.getMatrixStack().getViewMatrix(), 0, parent.getModelViewMatrix(), 0);

        Ray ray = new Ray(mainViewport.rayFromPoint(xPx, yPx), parentModelView);

        // Node positions are scaled by the node's own scale (scale is applied before the
        // translation).
        float xScale = (pressedNode.getxScale() != 0f) ? pressedNode.getxScale() : 1f;
        float yScale = (pressedNode.getyScale() != 0f) ? pressedNode.getyScale() : 1f;
        float zScale = (pressedNode.getzScale() != 0f) ? pressedNode.getzScale() : 1f;

        float planeZ = dragZ * zScale;
        if (ray.getDirectionZ() == 0f) {
            return null;
        }

        float t = (planeZ - ray.getOriginZ()) / ray.getDirectionZ();
        if (t < 0f) {
            return null;
        }

        float x = ray.getOriginX() + t * ray.getDirectionX();
        float y = ray.getOriginY() + t * ray.getDirectionY();

        return new float[] { x / xScale, y / yScale };
    }

    /**
     * Called by the notification center when a touch handler has played a card.
     */
    public void cardPlayedFromTouchEvent(Notification notification) {
        Object playedCard = notification.getObject();

        if (pressedCard != null && playedCard instanceof Card && pressedCard.getCard().equals(playedCard)) {
            clearPress();
        }
    }

    /**
     * Called by the notification center when the scene graphics are reset.
     */
    public void graphicsDidReset(Notification notification) {
        clearPress();
        returningNode = null;
        returnAnimations = null;
    }

    public void setObjectSpaceHelper(ObjectSpaceHelper objectSpaceHelper) {
        this.objectSpaceHelper = objectSpaceHelper;
    }
}
