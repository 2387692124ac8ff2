/*
 * Drives the on-screen animations for the euchre kitty and its turned-up card during bidding and
 * the dealer's pickup. Each public animation method looks up scene nodes by name or group in the
 * inherited scene, builds property animation descriptors, submits them, and collects the resulting
 * animations in a named FinishableSet that the caller can wait on. Three methods slide every node
 * in the "Kitty" group toward the dealer and, from the set's afterFinished callback, detach those
 * nodes inside runInTransaction via removeKittyFromScene. The turned-up card is found by the node
 * name "TurnedUpCard", which several methods remove. giveTopCardToDealer also adds the card to the
 * dealer's "CardNodes:<position>" group, which is the group the discard method searches.
 */
package com.ixdaria.euchre.cardgame.ui.scenecontrollers;

import com.ixdaria.android.Resources;
import com.ixdaria.android.audio.SoundEffect;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.cardgame.euchre.EuchreGame;
import com.ixdaria.cardgame.euchre.EuchreHand;
import com.ixdaria.cardgame.ui.CardGameSceneController;
import com.ixdaria.cardgame.ui.CardGameUIUtils;
import com.ixdaria.cardgame.ui.sceneobjects.GraphicsCard;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.euchre.R;
import com.ixdaria.mobilestorm.animation.Animation;
import com.ixdaria.mobilestorm.animation.EndPropertyAnimationDesc;
import com.ixdaria.mobilestorm.animation.PropertyAnimationDesc;
import com.ixdaria.mobilestorm.animation.StartEndPropertyAnimationDesc;
import com.ixdaria.mobilestorm.scenegraph.SceneNode;
import com.ixdaria.mobilestorm.scenegraph.SceneObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EuchreKittyController extends CardGameSceneController<EuchreGame> {

    /**
     * Created once in the constructor and played only in the Bottom branch of
     * discardCardAndRemoveKittyTowardsDealer.
     */
    private SoundEffect playCardSound;

    public EuchreKittyController() {
        super();

        // Registers this instance with the dependency injector under the name "KittyController" at
        // construction, before any animation method can run.
        DependencyInjector.registerObject(this, "KittyController");

        playCardSound = new SoundEffect(R.raw.play_card);
    }

    /**
     * Lifts the turned-up card by the resource offsets and tilts it 13 degrees over 0.25 seconds.
     * returnTopCard and returnBillboardedTopCardForPlayerAndHand subtract the same dx, dy and dz
     * to move it back.
     */
    public Finishable showTopCardToUIPlayer() {
        final FinishableSet finishableSet = new FinishableSet();

        finishableSet.setName("EuchreKittyController.showTopCardToUIPlayer");

        // Needs a node that still carries the name TurnedUpCard. flipOverTopCard,
        // flipOverTopCardAndRemoveKittyTowardsDealer and giveTopCardToDealer remove that name, so
        // this must run before any of them.
        SceneNode turnedUpCard = scene.getSceneNodeByName("TurnedUpCard");

        // Get the offsets from the resources here and apply them
        float dx = Resources.floatVal(R.fraction.euchre_turned_up_card_dx);
        float dy = Resources.floatVal(R.fraction.euchre_turned_up_card_dy);
        float dz = Resources.floatVal(R.fraction.euchre_turned_up_card_dz);

        float animationDuration = 0.25f;

        // Each end value is computed from the node's position when the descriptor is built, so two
        // calls without a return in between move the card twice as far. The pitch target subtracts
        // -13, which adds 13: a card at pitch 0 ends at 13, and the + -13 in
        // returnBillboardedTopCardForPlayerAndHand brings it back to 0.
        List<EndPropertyAnimationDesc> animationDescs =
                Arrays.asList(new EndPropertyAnimationDesc(turnedUpCard, "zPos", turnedUpCard.getzPos() + dz, animationDuration, -1.0f),
                        new EndPropertyAnimationDesc(turnedUpCard, "xPos", turnedUpCard.getxPos() + dx, animationDuration, -1.0f),
                        new EndPropertyAnimationDesc(turnedUpCard, "yPos", turnedUpCard.getyPos() + dy, animationDuration, -1.0f),

                        // Tilt the turned up card
                        new EndPropertyAnimationDesc(turnedUpCard, "pitchAngle", turnedUpCard.getPitchAngle() - -13.0f, animationDuration, -1.0f));

        // Every submitted track joins the set, so the returned Finishable covers all four of them.
        List<Animation> animations = scene.submitAnimations(animationDescs);
        for (Animation animation : animations) {
            finishableSet.add(animation);
        }

        return finishableSet;
    }

    /**
     * Moves the dealer's discard onto kitty slot 3 and slides the whole kitty, discard included,
     * toward the dealer. The card must be in the dealer's "CardNodes:<position>" group. Every node
     * the search reaches must hold a GraphicsCard as its first scene object, because each one is
     * cast before the cards are compared.
     */
    public Finishable discardCardAndRemoveKittyTowardsDealer(Card card, Player player) {
        final FinishableSet finishableSet = new FinishableSet();

        finishableSet.setName("EuchreKittyController.discardCardAndRemoveKittyTowardsDealer");

        // What direction to animate the move.  All kitty cards plus the discard are animated
        float destCoordValue = 0.0f;
        // Defaults to yPos; the switch changes it to xPos for Left, Right and any other position.
        // The same table appears in removeKittyTowardsDealer and
        // flipOverTopCardAndRemoveKittyTowardsDealer, and all three must agree for the kitty to
        // leave in the same direction.
        String coord = "yPos";

        RelativePlayerPosition position = player.getPositionRelativeToPlayer(localPlayer);

        List<SceneNode> sceneNodes = scene.getSceneNodeGroupByName(String.format("CardNodes:%s", position));

        SceneNode cardNode = null;

        // Example: a dealer at Left gives xPos and -10, so every kitty node slides to x = -10. Top
        // sends the nodes to y = 12 and Bottom sends them to y = -10.
        switch (position) {
            case Top: {
                destCoordValue = 12.0f;
                break;
            }
            case Left: {
                destCoordValue = -10.0f;
                coord = "xPos";
                break;
            }
            case Right: {
                destCoordValue = 10.0f;
                coord = "xPos";

                break;
            }
            case Bottom: {
                destCoordValue = -10.0f;
                break;
            }
            default: {
                destCoordValue = 0.0f;
                coord = "xPos";
                break;
            }
        }

        // find the card node for the discarded card
        for (SceneNode node : sceneNodes) {
            // A node whose first scene object is not a GraphicsCard throws ClassCastException
            // here. The loop stops at the first card equal to the discard.
            GraphicsCard topCard = (GraphicsCard) node.getSceneObjects().get(0);
            if (topCard.getCard().equals(card)) {
                cardNode = node;
                break;
            }
        }
        // If no node matches, cardNode stays null. This assert only fires when assertions are
        // enabled; otherwise the next line throws NullPointerException.
        assert (cardNode != null);

        // The node must join Kitty before the slide loop below reads that group. That is what
        // makes the discard travel with the kitty and get detached by removeKittyFromScene.
        cardNode.addToGroup("Kitty");

        if (position != RelativePlayerPosition.Bottom) {
            // Clears whatever rotation the card had in the opponent's hand before turning it 180
            // degrees about pitch, so the result does not depend on its previous angle.
            cardNode.resetRotation();

            cardNode.pitch(180.0f);

            // Move the discarded card onto the kitty cards
            float kittyStart = Resources.floatVal(R.fraction.euchre_kitty_cards_y_start);
            float kittyIncrement = Resources.floatVal(R.fraction.euchre_kitty_cards_y_increment);

            float kittyStartZ = Resources.floatVal(R.fraction.euchre_kitty_cards_z_start);
            float kittyIncrementZ = Resources.floatVal(R.fraction.euchre_kitty_cards_z_increment);

            // The same 0.5 is passed as the last argument of the kitty slide below.
            float animationDuration = 0.5f;

            // Target slot is index 3, the same position flipOverTopCardAndRemoveKittyTowardsDealer
            // uses for the turned-up card, so the discard takes that card's place. All three
            // tracks pass -1.0 as their last argument.
            List<EndPropertyAnimationDesc> animationDescs =
                    Arrays.asList(new EndPropertyAnimationDesc(cardNode, "xPos", 0.0f, animationDuration, -1.0f),
                            new EndPropertyAnimationDesc(cardNode, "yPos", kittyStart + kittyIncrement * 3, animationDuration, -1.0f),
                            new EndPropertyAnimationDesc(cardNode, "zPos", kittyStartZ + kittyIncrementZ * 3, animationDuration, -1.0f));

            List<Animation> animations = scene.submitAnimations(animationDescs);
            for (Animation animation : animations) {
                finishableSet.add(animation);
            }
        } else {
            // For the bottom player, slide the card up out of the hand, flip it and move it onto the kitty

            SceneObject cardObject = cardNode.getSceneObject(0);

            // Walks up the chain a Bottom hand card sits in: the card node, then the pitch node,
            // roll node and pivot node above it. giveTopCardToDealer builds this same chain when
            // the turned-up card joins the Bottom hand. Each level is animated separately below.
            SceneNode pitchNode = cardNode.getParent();
            SceneNode rollNode = pitchNode.getParent();
            SceneNode pivotNode = rollNode.getParent();

            // Move the discarded card onto the kitty cards
            float kittyStart = Resources.floatVal(R.fraction.euchre_kitty_cards_y_start);
            float kittyIncrement = Resources.floatVal(R.fraction.euchre_kitty_cards_y_increment);

            float kittyStartZ = Resources.floatVal(R.fraction.euchre_kitty_cards_z_start);
            float kittyIncrementZ = Resources.floatVal(R.fraction.euchre_kitty_cards_z_increment);

            // rollEnd lifts the card above the fan in the first 0.0833-second track. With an
            // example ratio of 5.0, the card's yPos goes to 6.5.
            float coverAllFansRatio = Resources.floatVal(R.fraction.card_fan_radius_5card_hand);
            float rollAngle = 0.0f;
            float rollEnd =  coverAllFansRatio + 1.5f;

            float zHotAirBalloonHeightThenPlayerCard = 0.1f;
            float timeScale = 0.0833f;

            // Zeroing the pivot's pitch, the roll node's y and z, and the pitch node's roll lets
            // the card node's own x and y place it at kitty slot 3. The two later zPos tracks
            // split the move: one rises 0.1 above the current z over 0.27775 seconds while the
            // card yaws 180 degrees, and the other lowers it to the slot's z over 0.13885 seconds.
            // Together they last 0.4166, close to the 0.4167 of the other tracks.
            List<EndPropertyAnimationDesc> animationDescs =
                    Arrays.asList(new EndPropertyAnimationDesc(cardNode, "yPos", rollEnd, timeScale, 0.0f),     // move it up out of the way
                            new EndPropertyAnimationDesc(pitchNode, "rollAngle", rollAngle, 0.4167f, timeScale),
                            new EndPropertyAnimationDesc(rollNode, "yPos", 0.0f, 0.4167f, timeScale),
                            new EndPropertyAnimationDesc(pivotNode, "pitchAngle", 0.0f, 0.4167f, timeScale),
                            new EndPropertyAnimationDesc(rollNode, "zPos", 0.0f, 0.4167f, timeScale),
                            new EndPropertyAnimationDesc(cardNode, "xPos", 0.0f, 0.4167f, timeScale),
                            new EndPropertyAnimationDesc(cardNode, "yPos", kittyStart + kittyIncrement * 3, 0.4167f, timeScale),
                            new EndPropertyAnimationDesc(cardNode, "yawAngle", 180.0f, 0.27775f, timeScale),     // rotate mid air
                            new EndPropertyAnimationDesc(cardNode, "zPos", cardNode.getzPos() + zHotAirBalloonHeightThenPlayerCard, 0.27775f, timeScale),
                            new EndPropertyAnimationDesc(cardNode, "zPos", kittyStartZ + kittyIncrementZ * 3, 0.13885f, 0.36115f));    // get down to z after rotate

            List<Animation> animations = scene.submitAnimations(animationDescs);

            for (Animation animation : animations) {
                finishableSet.add(animation);
            }

            // Play the card "play" sound
            playCardSound.play();

            // Removing the card from PlayerCards, CardNodes:Bottom and PlayerCardPitchNodes, and
            // making it non-intersectable, takes it out of the hand's groups. Its node stays in
            // Kitty from above, so it is still slid and detached with the kitty.
            cardObject.removeFromGroup("PlayerCards");
            cardObject.getSceneNode().removeFromGroup("PlayerCards");
            cardObject.getSceneNode().removeFromGroup("CardNodes:Bottom");
            pivotNode.removeFromGroup("PlayerCardPitchNodes");

            cardObject.setIntersectable(false);

        }

        // Reads Kitty after the discard has joined it. Each node slides along coord to
        // destCoordValue over 1.0 second. Its 0.5 last argument equals the non-Bottom discard
        // duration and also 0.0833 + 0.4167 in the Bottom branch.
        List<SceneNode> discardSceneNodes = scene.getSceneNodeGroupByName("Kitty");
        for (SceneNode node : discardSceneNodes) {
            finishableSet.add(node.animate(coord, destCoordValue, 1.0f, 0.5f));
        }

        // Detaching waits until every animation in the set, the discard's and the slides', has
        // finished, and it runs inside runInTransaction.
        finishableSet.afterFinished(() -> {
            scene.runInTransaction((() -> {            // and remove the kitty from the screen after the animation is finished
                removeKittyFromScene();
            }));
        });

        return finishableSet;
    }

    /**
     * Slides every Kitty node toward the dealer with no discard step, using the same direction
     * table and the same 1.0 duration and 0.5 last argument as the discard version. The kitty is
     * detached once all slides finish.
     */
    public Finishable removeKittyTowardsDealer(Player player) {
        final FinishableSet finishableSet = new FinishableSet();

        finishableSet.setName("EuchreKittyController.removeKittyTowardsDealer");

        RelativePlayerPosition position = player.getPositionRelativeToPlayer(localPlayer);

        float destCoordValue = 0.0f;
        String coord = "yPos";

        switch (position) {
            case Top: {
                destCoordValue = 12.0f;
                break;
            }
            case Left: {
                destCoordValue = -10.0f;
                coord = "xPos";
                break;
            }
            case Right: {
                destCoordValue = 10.0f;
                coord = "xPos";
                break;
            }
            case Bottom: {
                destCoordValue = -10.0f;
                break;
            }
            default: {
                destCoordValue = 0.0f;
                coord = "xPos";
                break;
            }
        }

        List<SceneNode> sceneNodes = scene.getSceneNodeGroupByName("Kitty");

        for (SceneNode node : sceneNodes) {
            Animation animation = scene.submitAnimation(new EndPropertyAnimationDesc(node, coord, destCoordValue, 1.0f, 0.5f));

            finishableSet.add(animation);
        }

        finishableSet.afterFinished(() -> {
            scene.runInTransaction((() -> {            // and remove the kitty from the screen after the animation is finished
                removeKittyFromScene();
            }));
        });

        return finishableSet;
    }

    /**
     * Turns the turned-up card over in place. It rises 1.0 over 0.25 seconds while yaw animates to
     * 0 over 0.5 seconds, and a second zPos track with a 0.25 last argument brings it back down.
     */
    public Finishable flipOverTopCard() {
        final FinishableSet finishableSet = new FinishableSet();

        finishableSet.setName("EuchreKittyController.flipOverTopCard");

        SceneNode turnedUpCard = scene.getSceneNodeByName("TurnedUpCard");

        float liftAmount = 1.0f;
        float timeToLift = 0.25f;

        // Both zPos ends are read before any animation runs, so the second track targets the
        // starting height: a card at z 2.0 rises to 3.0 and returns to 2.0.
        List<EndPropertyAnimationDesc> animationDescs =
                Arrays.asList(
                        new EndPropertyAnimationDesc(turnedUpCard, "zPos", turnedUpCard.getzPos() + liftAmount, timeToLift, -1.0f),
                        new EndPropertyAnimationDesc(turnedUpCard, "yawAngle", 0f, timeToLift * 2, -1.0f),
                        new EndPropertyAnimationDesc(turnedUpCard, "zPos", turnedUpCard.getzPos(), timeToLift, timeToLift));

        List<Animation> animations = scene.submitAnimations(animationDescs);
        for (Animation animation : animations) {
            finishableSet.add(animation);
        }

        // After this, getSceneNodeByName("TurnedUpCard") no longer returns this card, so
        // showTopCardToUIPlayer, returnTopCard and giveTopCardToDealer cannot find it.
        turnedUpCard.removeName("TurnedUpCard");

        return finishableSet;

    }

    /**
     * Turns the turned-up card over onto kitty slot 3, then slides the whole kitty toward the
     * dealer and detaches it once every animation finishes.
     */
    public Finishable flipOverTopCardAndRemoveKittyTowardsDealer(Player player) {
        final FinishableSet finishableSet = new FinishableSet();

        finishableSet.setName("EuchreKittyController.flipOverTopCardAndRemoveKittyTowardsDealer");

        SceneNode turnedUpCard = scene.getSceneNodeByName("TurnedUpCard");

        // The node reference is already held, so removing the name here does not affect the
        // animations built below.
        turnedUpCard.removeName("TurnedUpCard");

        // Lower the top card to be with the kitty cards
        float kittyStart = Resources.floatVal(R.fraction.euchre_kitty_cards_y_start);
        float kittyIncrement = Resources.floatVal(R.fraction.euchre_kitty_cards_y_increment);
        float kittyStartZ = Resources.floatVal(R.fraction.euchre_kitty_cards_z_start);
        float kittyIncrementZ = Resources.floatVal(R.fraction.euchre_kitty_cards_z_increment);

        // restZ is the z of kitty slot 3, the same slot the discard uses. z lifts the card 1.0
        // above it while it turns, and the StartEndPropertyAnimationDesc then lowers it from z to
        // restZ over 0.30 with a 0.30 last argument.
        float restZ = kittyStartZ + kittyIncrementZ * 3;
        float z = restZ + 1.0f;

        // Typed as PropertyAnimationDesc because the list mixes End and StartEnd descriptors.
        List<PropertyAnimationDesc> animationDescs =
                Arrays.asList(
                        new EndPropertyAnimationDesc(turnedUpCard, "zPos", z, 0.30f, -1.0f),
                        new EndPropertyAnimationDesc(turnedUpCard, "yawAngle", 0.0f, 0.30f, -1.0f),
                        new EndPropertyAnimationDesc(turnedUpCard, "pitchAngle", 180.0f, 0.30f, -1.0f),
                        new EndPropertyAnimationDesc(turnedUpCard, "xPos", 0.0f, 0.60f, -1.0f),
                        new EndPropertyAnimationDesc(turnedUpCard, "yPos", kittyStart + (kittyIncrement * 3), 0.60f, -1.0f),
                        new StartEndPropertyAnimationDesc(turnedUpCard, "zPos", z, restZ, 0.30f, 0.30f));

        List<Animation> animations = scene.submitAnimations(animationDescs);
        for (Animation animation : animations) {
            finishableSet.add(animation);
        }

        // Then move the kitty towards the dealer

        float destCoordValue = 0.0f;
        String coord = "yPos";

        RelativePlayerPosition position = player.getPositionRelativeToPlayer(localPlayer);

        switch (position) {
            case Top: {
                destCoordValue = 12.0f;
                break;
            }
            case Left: {
                destCoordValue = -10.0f;
                coord = "xPos";
                break;
            }
            case Right: {
                destCoordValue = 10.0f;
                coord = "xPos";

                break;
            }
            case Bottom: {
                destCoordValue = -10.0f;
                break;
            }
            default: {
                destCoordValue = 0.0f;
                coord = "xPos";
                break;
            }
        }

        List<SceneNode> sceneNodes = scene.getSceneNodeGroupByName("Kitty");

        for (SceneNode node : sceneNodes) {
            // The 0.60 last argument on each slide matches the 0.60 duration of the x and y tracks
            // above.
            Animation animation = scene.submitAnimation(new EndPropertyAnimationDesc(node, coord, destCoordValue, 1.0f, 0.60f));
            finishableSet.add(animation);
        }

        finishableSet.afterFinished(() -> {
            scene.runInTransaction((() -> {            // and remove the kitty from the screen after the animation is finished
                removeKittyFromScene();
            }));
        });

        return finishableSet;
    }

    /**
     * Hands the turned-up card to the dealer. For Top, Left and Right, it mirrors the card's
     * angles, turns the card toward that seat, moves it just above the highest card in that
     * player's group, and hides it when done. For Bottom, it gives the card the pivot, roll and
     * pitch chain of a hand card and moves it toward the local hand.
     */
    public Finishable giveTopCardToDealer(Player dealer) {
        // Top replaces this with the height, and Left negates it, so the card ends on that side of
        // the deal circle.
        float cardFanRadius = CardGameUIUtils.dealCircleWidth(appWindow);
        float cardFanHeight = CardGameUIUtils.dealCircleHeight(appWindow);

        final FinishableSet finishableSet = new FinishableSet();

        finishableSet.setName("EuchreKittyController.giveTopCardToDealer");

        SceneNode turnedUpCard = scene.getSceneNodeByName("TurnedUpCard");

        // Leaving Kitty keeps the card from being slid away and detached with the kitty by
        // removeKittyFromScene.
        turnedUpCard.removeFromGroup("Kitty");
        turnedUpCard.removeName("TurnedUpCard");

        RelativePlayerPosition position = dealer.getPositionRelativeToPlayer(localPlayer);
        String groupName = String.format("CardNodes:%s", position);

        float animationDuration = 0.5f;
        String groupCoordinate = "xPos";

        switch (position) {
            case Top: {
                // Each angle is mirrored as 180 minus its current value before animating toward
                // the facing angles. These rotation animations are not added to the set, but they
                // last the same 0.5 seconds as the tracked move below.
                turnedUpCard.setYawAngle(-turnedUpCard.getYawAngle() + 180.0f);
                turnedUpCard.setPitchAngle(-turnedUpCard.getPitchAngle() + 180.0f);
                turnedUpCard.setRollAngle(-turnedUpCard.getRollAngle() + 180.0f);

                List<EndPropertyAnimationDesc> animationDescs =
                        Arrays.asList(new EndPropertyAnimationDesc(turnedUpCard, "yawAngle", 0.0f, animationDuration, -1.0f),
                                new EndPropertyAnimationDesc(turnedUpCard, "pitchAngle", 90.0f, animationDuration, -1.0f),
                                new EndPropertyAnimationDesc(turnedUpCard, "rollAngle", 180.0f, animationDuration, -1.0f));

                scene.submitAnimations(animationDescs);

                groupCoordinate = "yPos";
                // height * 2 / 2 equals the height, so a Top dealer's card moves along y to the
                // deal-circle height.
                cardFanRadius = cardFanHeight * 2.0f / 2.0f;

                break;
            }
            case Left: {
                turnedUpCard.setYawAngle(-turnedUpCard.getYawAngle() + 180.0f);
                turnedUpCard.setPitchAngle(-turnedUpCard.getPitchAngle() + 180.0f);
                turnedUpCard.setRollAngle(-turnedUpCard.getRollAngle() + 180.0f);

                List<EndPropertyAnimationDesc> animationDescs =
                        Arrays.asList(new EndPropertyAnimationDesc(turnedUpCard, "yawAngle", 0.0f, animationDuration, -1.0f),
                                new EndPropertyAnimationDesc(turnedUpCard, "pitchAngle", 90.0f, animationDuration, -1.0f),
                                new EndPropertyAnimationDesc(turnedUpCard, "rollAngle", 270.0f, animationDuration, -1.0f));

                scene.submitAnimations(animationDescs);

                // Left moves the card along x to the negated deal-circle width; Right keeps the
                // positive width.
                cardFanRadius = -cardFanRadius;
                break;
            }
            case Right: {
                turnedUpCard.setYawAngle(-turnedUpCard.getYawAngle() + 180.0f);
                // 540 is 180 plus a full turn, so the pitch starts one whole turn further around
                // than in the other cases before animating to 270.
                turnedUpCard.setPitchAngle(-turnedUpCard.getPitchAngle() + 540.0f);
                turnedUpCard.setRollAngle(-turnedUpCard.getRollAngle() + 180.0f);

                List<EndPropertyAnimationDesc> animationDescs =
                        Arrays.asList(new EndPropertyAnimationDesc(turnedUpCard, "yawAngle", 0.0f, animationDuration, -1.0f),
                                new EndPropertyAnimationDesc(turnedUpCard, "pitchAngle", 270.0f, animationDuration, -1.0f),
                                new EndPropertyAnimationDesc(turnedUpCard, "rollAngle", 270.0f, animationDuration, -1.0f));

                scene.submitAnimations(animationDescs);

                break;
            }
            case Bottom: {
                groupCoordinate = "xPos";

                // Make the turned up card one of the player's cards, with its own node hierarchy like the cards in the hand
                turnedUpCard.addToGroup("PlayerCards");
                turnedUpCard.getSceneObject(0).addToGroup("PlayerCards");

                // The pivot is created under the card's current parent, and the card is attached
                // to the pivot, roll and pitch nodes in turn, ending under pitchNode.
                // discardCardAndRemoveKittyTowardsDealer walks back up this chain with getParent.
                SceneNode parentNode = turnedUpCard.getParent();
                SceneNode pivotNode = parentNode.createChild();
                // Uses the same 13-degree pitch that showTopCardToUIPlayer tilts the turned-up
                // card by.
                pivotNode.setPitchAngle(13.0f);
                pivotNode.attach(turnedUpCard);
                pivotNode.addToGroup("PlayerCardPitchNodes");
                SceneNode rollNode = pivotNode.createChild();
                rollNode.attach(turnedUpCard);
                SceneNode pitchNode = rollNode.createChild();
                pitchNode.attach(turnedUpCard);

                turnedUpCard.resetRotation();

                pitchNode.resetRotation();

                float offscreenZPos = 0.75f;

                // For Bottom these are the only animations added to the set, because the final
                // move below is skipped for that position.
                List<EndPropertyAnimationDesc> zoomAnimationDescs =
                        Arrays.asList(
                                new EndPropertyAnimationDesc(turnedUpCard, "xPos", 0.0f, 0.25f, -1.0f),
                                new EndPropertyAnimationDesc(turnedUpCard, "yPos", 7.0f, 0.25f, -1.0f),
                                new EndPropertyAnimationDesc(rollNode, "yPos", -8.85f, 0.25f, -1.0f),
                                new EndPropertyAnimationDesc(rollNode, "zPos", offscreenZPos, 0.25f, -1.0f));

                for (Animation animation : scene.submitAnimations(zoomAnimationDescs)) {
                    finishableSet.add(animation);
                }

                animationDuration = 0.25f;
                cardFanRadius = 0.0f;       // Center of the screen

                break;
            }
            default: {
                groupCoordinate = "xPos";
                cardFanRadius = 0.0f;
                break;
            }
        }

        // Every position joins the dealer's CardNodes group. A Bottom card can therefore be found
        // later by the discard search, which casts its first scene object to GraphicsCard.
        turnedUpCard.addToGroup(groupName);

        if (position != RelativePlayerPosition.Bottom) {
            List<SceneNode> nodes = scene.getSceneNodeGroupByName(groupName);

            // Starts at -100 and skips the turned-up card itself. If the group has no other nodes,
            // the card heads to z -99.999. Example: other nodes at z 0.2 and 0.5 send it to 0.501,
            // just above the top card.
            float maxZ = -100.0f;
            for (SceneNode node : nodes) {
                if (node == turnedUpCard) {
                    continue;
                }

                if (node.getzPos() > maxZ)
                    maxZ = node.getzPos();
            }

            // Now move the card to the discard card position
            List<EndPropertyAnimationDesc> animationDescs =
                    Arrays.asList(
                            new EndPropertyAnimationDesc(turnedUpCard, "zPos", maxZ + 0.001f, animationDuration, -1.0f),
                            new EndPropertyAnimationDesc(turnedUpCard, groupCoordinate, cardFanRadius, animationDuration, -1.0f));

            List<Animation> finalAnimations = scene.submitAnimations(animationDescs);
            for (Animation animation : finalAnimations) {
                finishableSet.add(animation);
            }

            // Once its moves finish, the card is hidden rather than detached, and it stays in the
            // dealer's group.
            finishableSet.afterFinished(() -> {
                turnedUpCard.setVisible(false);
            });
        }

        return finishableSet;
    }

    /**
     * Reverses only the position offsets of showTopCardToUIPlayer, over 0.5 seconds, so the
     * 13-degree tilt remains.
     */
    public Finishable returnTopCard() {
        final FinishableSet finishableSet = new FinishableSet();

        finishableSet.setName("EuchreKittyController.returnTopCard");

        SceneNode turnedUpCard = scene.getSceneNodeByName("TurnedUpCard");

        float dx = Resources.floatVal(R.fraction.euchre_turned_up_card_dx);
        float dy = Resources.floatVal(R.fraction.euchre_turned_up_card_dy);
        float dz = Resources.floatVal(R.fraction.euchre_turned_up_card_dz);

        float animationDuration = 0.5f;

        List<EndPropertyAnimationDesc> animationDescs =
                Arrays.asList(new EndPropertyAnimationDesc(turnedUpCard, "zPos", turnedUpCard.getzPos() - dz, animationDuration, -1.0f),
                        new EndPropertyAnimationDesc(turnedUpCard, "xPos", turnedUpCard.getxPos() - dx, animationDuration, -1.0f),
                        new EndPropertyAnimationDesc(turnedUpCard, "yPos", turnedUpCard.getyPos() - dy, animationDuration, -1.0f));

        List<Animation> animations = scene.submitAnimations(animationDescs);

        for (Animation animation : animations) {
            finishableSet.add(animation);
        }

        return finishableSet;
    }

    /**
     * Fully undoes showTopCardToUIPlayer, position and tilt, over 0.25 seconds. The list is copied
     * into an ArrayList because Arrays.asList returns a fixed-size list, and the add below would
     * throw UnsupportedOperationException.
     */
    public Finishable returnBillboardedTopCardForPlayerAndHand(Player player, EuchreHand hand) {
        final FinishableSet finishableSet = new FinishableSet();

        finishableSet.setName("EuchreKittyController.returnBillboardedTopCardForPlayerAndHand");

        SceneNode turnedUpCard = scene.getSceneNodeByName("TurnedUpCard");

        float dx = Resources.floatVal(R.fraction.euchre_turned_up_card_dx);
        float dy = Resources.floatVal(R.fraction.euchre_turned_up_card_dy);
        float dz = Resources.floatVal(R.fraction.euchre_turned_up_card_dz);

        float animationDuration = 0.25f;

        List<EndPropertyAnimationDesc> animationDescs = new ArrayList<>(Arrays.asList(new EndPropertyAnimationDesc(turnedUpCard, "xPos", turnedUpCard.getxPos() - dx, animationDuration, -1.0f),
                new EndPropertyAnimationDesc(turnedUpCard, "yPos", turnedUpCard.getyPos() - dy, animationDuration, -1.0f),
                new EndPropertyAnimationDesc(turnedUpCard, "pitchAngle", turnedUpCard.getPitchAngle() + -13.0f, animationDuration, -1.0f)));

        // Only the zPos track depends on the dealer. A player other than the hand's dealer gets
        // 0.25 seconds like the other tracks; for the dealer, the track lasts 0.025 seconds with a
        // last argument of 1.0 instead of -1.0.
        if (!player.equals(hand.getDealer())) {
            animationDescs.add(new EndPropertyAnimationDesc(turnedUpCard, "zPos", turnedUpCard.getzPos() - dz, 0.25f, -1.0f));
        } else {
            animationDescs.add(new EndPropertyAnimationDesc(turnedUpCard, "zPos", turnedUpCard.getzPos() - dz, 0.025f, 1.0f));
        }

        List<Animation> animations = scene.submitAnimations(animationDescs);
        for (Animation animation : animations) {
            finishableSet.add(animation);
        }

        return finishableSet;
    }


    /**
     * Called from the afterFinished callbacks of the three kitty-removal methods inside
     * runInTransaction, and public so other code can clear the kitty directly. Each node is both
     * detached from its parent and unregistered from the scene.
     */
    public void removeKittyFromScene() {
        // Detach and unregister all kitty card nodes
        List<SceneNode> sceneNodes = scene.getSceneNodeGroupByName("Kitty");

        for (SceneNode node : sceneNodes) {
            node.detachFromParent();
            scene.unregisterSceneNode(node);
        }
    }
}
