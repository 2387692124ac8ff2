/*
 * Drives the Euchre table's card layout and animation in the 3D scene. dealCards builds one node
 * per card for the twenty dealt cards, the kitty and the turned-up card. It flies them to the four
 * seats in batches of 3-2-3-2, then 2-3-2-3, and flips the turned-up card.
 * dealCardsForDealerSelection deals cards one per seat until the first black jack, then gathers
 * them in front of the next player. continueSavedGame places a restored hand's cards directly,
 * with no animation. The animating methods return a FinishableSet holding every animation they
 * submit, and cleanupAfterDealerSelection removes the group that the dealer-selection deal
 * creates.
 */
package com.ixdaria.euchre.cardgame.ui.scenecontrollers;

import com.ixdaria.android.Resources;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.PlayerHand;
import com.ixdaria.cardgame.Rank;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.cardgame.SuitColor;
import com.ixdaria.cardgame.Trick;
import com.ixdaria.cardgame.euchre.EuchreGame;
import com.ixdaria.cardgame.euchre.EuchreHand;
import com.ixdaria.cardgame.euchre.EuchreHandGameplayStage;
import com.ixdaria.cardgame.ui.CardGameUIUtils;
import com.ixdaria.cardgame.ui.GameSpeedUtil;
import com.ixdaria.cardgame.ui.scenecontrollers.DeckController;
import com.ixdaria.euchre.R;
import com.ixdaria.mobilestorm.animation.Animation;
import com.ixdaria.mobilestorm.animation.EndPropertyAnimationDesc;
import com.ixdaria.mobilestorm.animation.PropertyAnimationDesc;
import com.ixdaria.mobilestorm.animation.StartEndPropertyAnimationDesc;
import com.ixdaria.mobilestorm.scenegraph.SceneNode;
import com.ixdaria.mobilestorm.sceneobjects.TexturedQuad;
import com.janoside.util.RandomUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Specializes DeckController for EuchreGame using the inherited scene, localPlayer, appWindow,
 * sounds and createCardNode; it keeps no state of its own apart from the logger.
 */
public class EuchreDeckController extends DeckController<EuchreGame> {
    private static final Logger logger = LoggerFactory.getLogger(EuchreDeckController.class.getSimpleName());

    /**
     * Animates a full deal. Nodes are first created in deal order: each seat's first batch, each
     * seat's second batch, then the dummy cards and the trump card. The animation loop then
     * consumes them strictly in that order through roundNum, so both loops must visit players in
     * the same order. Only the local player's (Bottom) cards stay visible; other seats' cards are
     * hidden once the whole set finishes.
     */
    @Override
    public Finishable dealCards(EuchreGame game) {

        // The shuffle sound starts at once; every animation delay below starts from a base of one
        // second.
        shuffleSound.play();

        EuchreHand hand = game.getCurrentHand();

        List<Card> dummyCards = hand.dummyCards();

        // Every node in this deal is created relative to the dealer's seat as seen from the local
        // player.
        RelativePlayerPosition dealerPosition = hand.getDealer().getPositionRelativeToPlayer(localPlayer);

        FinishableSet finishableSet = new FinishableSet();
        finishableSet.setName("EuchreDeckController.dealCards");

        // cards dealt to each player in the first round; the second round deals the rest of five
        int[] cardsPerHand = { 3, 2, 3, 2 };

        // Holds nodes in deal order; the index passed to createCardNode is each node's position in
        // this list.
        List<SceneNode> cardNodes = new ArrayList<>();

        // Round 0 takes initial cards [0, cardsPerHand[idx]) and round 1 takes the rest up to
        // five. For idx 0, round 0 deals cards 0-2; round 1 has cardCount 5-3=2 and cardsDealt 3,
        // so it deals cards 3 and 4. Idx 1 gets cards 0-1, then 2-4. After both rounds the list
        // holds 20 player cards.
        for (int i = 0; i < 2; i++) {
            for (int idx = 0; idx < 4; idx++) {
                PlayerHand playerHand = hand.getPlayerHands().get(idx);

                int cardCount = cardsPerHand[idx];

                int cardsDealt = 0;
                if (i == 0) {
                    cardCount = cardsPerHand[idx];
                    cardsDealt = 0;
                } else {
                    cardCount = 5 - cardsPerHand[idx];
                    cardsDealt = 5 - cardCount;
                }

                for (int j = 0; j < cardCount; j++) {
                    cardNodes.add(createCardNode(playerHand.getInitialCards().get(cardsDealt + j), cardNodes.size(), dealerPosition));
                }
            }
        }

        // Dummy cards follow the 20 dealt cards and the trump card goes last; the kitty loop below
        // runs to index 23, so the trump card is node 23 when there are three dummy cards.
        for (int i = 0; i < dummyCards.size(); i++) {
            cardNodes.add(createCardNode(dummyCards.get(i), cardNodes.size(), dealerPosition));
        }

        cardNodes.add(createCardNode(hand.getTrumpCard(), cardNodes.size(), dealerPosition));

        // Durations scale with the chosen game speed; with a modifier of 1, a card move lasts 0.5
        // s and each player's turn starts 0.2 s after the previous one.
        float animationTime = 0.5f * GameSpeedUtil.getSpeedModifier(game.getOptions().getGameSpeed());
        float staggerTime = 0.2f * GameSpeedUtil.getSpeedModifier(game.getOptions().getGameSpeed());

        float distX = CardGameUIUtils.dealCircleWidth(appWindow);
        float distY = CardGameUIUtils.dealCircleHeight(appWindow);
        // totalCardNum counts player turns, not cards. It is read modulo 4 for the batch size,
        // matching the hand position used in the first loop, and then incremented. The incremented
        // value (1-8) sets the turn's start delay, so with staggerTime 0.2 the turns start at 1.2
        // s, 1.4 s ... 2.6 s. roundNum is the running index into cardNodes.
        int totalCardNum = 0;
        int roundNum = 0;
        for (int i = 0; i < 2; i++) {
            for (Player player : hand.getPlayers()) {
                int cardCount = cardsPerHand[totalCardNum % 4];
                totalCardNum++;

                if (i == 1) {
                    cardCount = 5 - cardCount;
                }

                // A random roll offset for the whole batch and a per-card spread step, each
                // bounded by its modulo.
                int rollAngleOffset = RandomUtil.randomInt() % 25;
                int sceneObjectAngle = RandomUtil.randomInt() % 10;

                RelativePlayerPosition relativePosition = player.getPositionRelativeToPlayer(localPlayer);

                // After the increment this holds on turns 2, 4, 6 and 8, so one card sound plays
                // for every two players, timed with that turn's cards.
                if (totalCardNum % 2 == 0) {
                    playCardSound.playAfterDelay(1 + (totalCardNum * staggerTime));
                }

                for (int j = 0; j < cardCount; j++) {

                    // Fans the batch: with cardCount 3, sceneObjectAngle 4 and rollAngleOffset 10,
                    // cards j=0,1,2 get 16, 12 and 8 degrees.
                    float currentAngle = (float) rollAngleOffset + ((float) sceneObjectAngle * ((float) cardCount / 2.0f - (float) j));

                    // Start of the second phase, shared by every card at every seat: 1 + 10
                    // stagger slots, e.g. 3.0 s at staggerTime 0.2. In this phase the fanned
                    // batches straighten and move to each seat's final spot.
                    float delayOffset = 1 + (10 * staggerTime);
                    SceneNode target = cardNodes.get(roundNum);
                    roundNum++;

                    // Every dealt card sinks 0.5 in z at the start of its turn, whatever the seat.
                    finishableSet.add(scene.submitAnimation(new EndPropertyAnimationDesc(target, "zPos", target.getzPos() - 0.5f, animationTime, 1 + (totalCardNum * staggerTime))));

                    // Left seat: the card flies to -distX/2 with a fanned roll and a y offset
                    // centred on zero (-0.5, 0, 0.5 for cardCount 3; -0.25, 0.25 for 2). In the
                    // second phase it straightens to roll 270, collapses to y 0, turns edge-on
                    // with pitch 90 and slides out to -distX.
                    if (relativePosition == RelativePlayerPosition.Left) {
                        target.addToGroup("CardNodes:Left");

                        List<PropertyAnimationDesc> descList = Arrays.asList(
                                new EndPropertyAnimationDesc(target, "xPos", -distX / 2, animationTime, 1 + (totalCardNum * staggerTime)),
                                new EndPropertyAnimationDesc(target, "rollAngle", 270 + currentAngle, animationTime, 1 + (totalCardNum * staggerTime)),
                                new StartEndPropertyAnimationDesc(target, "rollAngle", 270 + currentAngle, 270, animationTime, delayOffset),
                                new EndPropertyAnimationDesc(target, "yPos", ((float)j * (0.5f)) + ((cardCount - 1) * (-0.5f)) / 2, animationTime, 1 + (totalCardNum * staggerTime)),
                                new StartEndPropertyAnimationDesc(target, "yPos", ((float)j * (0.5f)) + ((cardCount - 1) * (-0.5f)) / 2, 0, animationTime, delayOffset),
                                new EndPropertyAnimationDesc(target, "pitchAngle", 90, animationTime, delayOffset),
                                new StartEndPropertyAnimationDesc(target, "xPos", -distX / 2, -1 * distX, animationTime, delayOffset)
                        );

                        for (Animation animation : scene.submitAnimations(descList)) {
                            finishableSet.add(animation);
                        }

                        // Copies roundNum because the lambda needs an effectively final value;
                        // finalRoundNum - 1 is this card's index. The hide runs only after every
                        // animation in the set has finished.
                        int finalRoundNum = roundNum;
                        finishableSet.afterFinished(() -> { cardNodes.get(finalRoundNum - 1).setVisible(false); });

                    } else if (relativePosition == RelativePlayerPosition.Top) {
                        target.addToGroup("CardNodes:Top");

                        List<PropertyAnimationDesc> descList = Arrays.asList(
                                new EndPropertyAnimationDesc(target, "yPos", distY / 2, animationTime, 1 + (totalCardNum * staggerTime)),
                                new EndPropertyAnimationDesc(target, "rollAngle", 180 + currentAngle, animationTime, 1 + (totalCardNum * staggerTime)),
                                new StartEndPropertyAnimationDesc(target, "rollAngle", 180 + currentAngle, 180, animationTime, delayOffset),
                                new EndPropertyAnimationDesc(target, "xPos", ((float)j * (0.5f)) + ((cardCount - 1) * (-0.5f)) / 2, animationTime, 1 + (totalCardNum * staggerTime)),
                                new StartEndPropertyAnimationDesc(target, "xPos", ((float)j * (0.5f)) + ((cardCount - 1) * (-0.5f)) / 2, 0, animationTime, delayOffset),
                                new EndPropertyAnimationDesc(target, "pitchAngle", 90, animationTime, delayOffset),
                                new StartEndPropertyAnimationDesc(target, "yPos", distY / 2, distY, animationTime, delayOffset),
                                new EndPropertyAnimationDesc(target, "zPos", 3, animationTime, delayOffset)
                        );

                        for (Animation animation : scene.submitAnimations(descList)) {
                            finishableSet.add(animation);
                        }

                        int finalRoundNum = roundNum;
                        finishableSet.afterFinished(() -> { cardNodes.get(finalRoundNum - 1).setVisible(false); });

                    } else if (relativePosition == RelativePlayerPosition.Right) {
                        target.addToGroup("CardNodes:Right");

                        List<PropertyAnimationDesc> descList = Arrays.asList(
                                new EndPropertyAnimationDesc(target, "xPos", distX / 2, animationTime, 1 + (totalCardNum * staggerTime)),
                                new EndPropertyAnimationDesc(target, "rollAngle", 270 + currentAngle, animationTime, 1 + (totalCardNum * staggerTime)),
                                new StartEndPropertyAnimationDesc(target, "rollAngle", 270 + currentAngle, 270, animationTime, delayOffset),
                                new EndPropertyAnimationDesc(target, "yPos", (((float)cardCount - 1) * (0.5f)) / 2 - ((float)j * (0.5f)), animationTime, 1 + (totalCardNum * staggerTime)),
                                new StartEndPropertyAnimationDesc(target, "yPos", (((float)cardCount - 1) * (0.5f)) / 2 - ((float)j * (0.5f)), 0, animationTime, delayOffset),
                                new EndPropertyAnimationDesc(target, "pitchAngle", 90 + target.getPitchAngle(), animationTime, delayOffset),
                                new StartEndPropertyAnimationDesc(target, "xPos", distX / 2, 1 * distX, animationTime, delayOffset)
                        );

                        for (Animation animation : scene.submitAnimations(descList)) {
                            finishableSet.add(animation);
                        }

                        int finalRoundNum = roundNum;
                        finishableSet.afterFinished(() -> { cardNodes.get(finalRoundNum - 1).setVisible(false); });

                    } else if (relativePosition == RelativePlayerPosition.Bottom) {
                        target.addToGroup("CardNodes:Bottom");

                        List<PropertyAnimationDesc> descList = Arrays.asList(
                                new EndPropertyAnimationDesc(target, "yPos", -distY / 2, animationTime, 1 + (totalCardNum * staggerTime)),
                                new EndPropertyAnimationDesc(target, "rollAngle", 180 + currentAngle, animationTime, 1 + (totalCardNum * staggerTime)),
                                new StartEndPropertyAnimationDesc(target, "rollAngle", 180 + currentAngle, 180, animationTime, delayOffset),
                                new EndPropertyAnimationDesc(target, "xPos", (((float)cardCount - 1) * (0.5f)) / 2 - ((float)j * (0.5f)), animationTime, 1 + (totalCardNum * staggerTime)),
                                new EndPropertyAnimationDesc(target, "pitchAngle", 180 + target.getPitchAngle(), animationTime, delayOffset),
                                new StartEndPropertyAnimationDesc(target, "yPos", -distY / 2, -1.5f * distY / 2, animationTime, delayOffset)
                        );

                        for (Animation animation : scene.submitAnimations(descList)) {
                            finishableSet.add(animation);
                        }

                        cardNodes.get(roundNum - 1).addToGroup("PlayerCards");
                        cardNodes.get(roundNum - 1).getSceneObject(0).addToGroup("PlayerCards");
                    }
                }
            }
        }

        // the remaining cards form the kitty, the last of them is the turned-up card
        int currentCard = roundNum;
        // roundNum is 20 here, so this covers nodes 20-23. The y slot is (i - 20) increments from
        // the kitty start, so node 20 sits at the start and node 23 three increments away. Kitty
        // cards cannot be hit by intersection tests, and all of them move at 1 + 8 stagger slots.
        for (int i = currentCard; i < 24; i++) {
            SceneNode target = cardNodes.get(i);

            target.addToGroup("Kitty");
            target.getSceneObject(0).setIntersectable(false);

            float delayOffset = 1 + (8 * staggerTime);
            float kittyYPos = Resources.floatVal(R.fraction.euchre_kitty_cards_y_start) + (i - 20) * Resources.floatVal(R.fraction.euchre_kitty_cards_y_increment);

            List<PropertyAnimationDesc> descList = new ArrayList<>(Arrays.asList(
                new EndPropertyAnimationDesc(target, "xPos", 0, animationTime, delayOffset),
                new EndPropertyAnimationDesc(target, "yPos", kittyYPos, animationTime, delayOffset)
            ));

            // Node 23, the turned-up card, skips this sink; its own z moves below lower it by the
            // same 0.5.
            if (i < 23) {
                descList.add(new EndPropertyAnimationDesc(cardNodes.get(i), "zPos", cardNodes.get(i).getzPos() - 0.5f, animationTime, delayOffset));
            }

            for (Animation animation : scene.submitAnimations(descList)) {
                finishableSet.add(animation);
            }

            currentCard++;
        }

        // The loop left currentCard one past the last kitty index (24), so stepping back selects
        // the turned-up card.
        currentCard--;

        cardNodes.get(currentCard).addName("TurnedUpCard");
        ((TexturedQuad) cardNodes.get(currentCard).getSceneObjects().get(0)).setAlphaTestOn(true);

        SceneNode target = cardNodes.get(currentCard);

        // Flips the turned-up card: yaw goes to 180 over two animationTimes while z rises 0.5 in
        // the first half and drops in the second. Both z targets come from the z read now, so the
        // card ends 0.5 below its start, the same sink as the other kitty cards. For example, z 1
        // rises to 1.5, then settles at 0.5.
        float delayOffset = 1 + (8 * staggerTime);
        List<PropertyAnimationDesc> descList = Arrays.asList(
                new EndPropertyAnimationDesc(target, "zPos", target.getzPos() + 0.5f, animationTime, delayOffset),
                new EndPropertyAnimationDesc(target, "yawAngle", 180, 2 * animationTime, delayOffset),
                new EndPropertyAnimationDesc(target, "zPos", target.getzPos() - 0.5f, animationTime, animationTime + 1 + (8 * staggerTime))
        );

        for (Animation animation : scene.submitAnimations(descList)) {
            finishableSet.add(animation);
        }

        return finishableSet;
    }

    /**
     * Deals the given cards one per seat to pick a dealer, starting with the player after
     * currentPlayer, then gathers every dealt card in front of nextPlayer. Each card travels on an
     * arc through a chain of pivot nodes. All nodes join DealerSelectionCards, which
     * cleanupAfterDealerSelection removes.
     */
    public Finishable dealCardsForDealerSelection(List<Card> cards, Player currentPlayer, Player nextPlayer, CardGame game) {
        RelativePlayerPosition position = currentPlayer.getPositionRelativeToPlayer(localPlayer);
        RelativePlayerPosition nextPosition = nextPlayer.getPositionRelativeToPlayer(localPlayer);

        FinishableSet finishableSet = new FinishableSet();
        finishableSet.setName("EuchreDeckController.dealCardsForDealerSelection");

        List<SceneNode> cardNodes = new ArrayList<>();

        // Creates nodes up to and including the first black jack; the break comes after the add,
        // so that jack is dealt. If no black jack is present, every card is dealt.
        for (int i = 0; i < cards.size(); i++) {
            Card card = cards.get(i);

            SceneNode node = createCardNode(card, i, position);
            cardNodes.add(node);
            node.addToGroup("DealerSelectionCards");

            if (card.getColor() == SuitColor.Black && card.getRank() == Rank.Jack) {
                break;
            }
        }

        float animationTime = 0.4f * GameSpeedUtil.getSpeedModifier(game.getOptions().getGameSpeed());
        float staggerTime = 0.1f * GameSpeedUtil.getSpeedModifier(game.getOptions().getGameSpeed());

        float distX = CardGameUIUtils.dealCircleWidth(appWindow, 6.0f);
        float distY = CardGameUIUtils.dealCircleHeight(appWindow, 6.0f);

        // where all dealt cards are gathered at the end, in front of the next player
        float nextPlayerX = 0;
        float nextPlayerY = 0;
        float nextPlayerRollAngle = 0;

        // The gathering spots sit 1.5 deal-circle sizes out, three times farther than the seat
        // spots at half the size used below.
        if (nextPosition == RelativePlayerPosition.Left) {
            nextPlayerX = -distX * 1.5f;
            nextPlayerY = 0;
            nextPlayerRollAngle = 270;
        }
        else if (nextPosition == RelativePlayerPosition.Top) {
            nextPlayerY = distY * 1.5f;
            nextPlayerX = 0;
            nextPlayerRollAngle = 180;
        }
        else if (nextPosition == RelativePlayerPosition.Right) {
            nextPlayerX = distX * 1.5f;
            nextPlayerY = 0;
            nextPlayerRollAngle = 270;
        }
        else if (nextPosition == RelativePlayerPosition.Bottom) {
            nextPlayerY = -distY * 1.5f;
            nextPlayerX = 0;
            nextPlayerRollAngle = 180;
        }

        List<PropertyAnimationDesc> descList = new ArrayList<>();

        for (int i = 0; i < cardNodes.size(); i++) {
            float finalPropX = 0;
            float finalPropY = 0;
            float finalRollAngle = 0;

            // Card i goes to the player i + 1 seats after currentPlayer in game order, wrapping
            // over four players. With currentPlayer at index 2, cards 0-3 go to indices 3, 0, 1
            // and 2, so the fourth card reaches currentPlayer.
            Player targetPlayer = (Player) game.getPlayers().get(((game.getPlayers().indexOf(currentPlayer) + i + 1) % 4));

            RelativePlayerPosition targetPosition = targetPlayer.getPositionRelativeToPlayer(localPlayer);

            if (targetPosition == RelativePlayerPosition.Left) {
                finalPropX = -distX / 2;
                finalRollAngle = 270;
            }
            else if (targetPosition == RelativePlayerPosition.Top) {
                finalPropY = distY / 2;
                finalRollAngle = 180;
            }
            else if (targetPosition == RelativePlayerPosition.Right) {
                finalPropX = distX / 2;
                finalRollAngle = 270;
            }
            else if (targetPosition == RelativePlayerPosition.Bottom) {
                finalPropY = -distY / 2;
                finalRollAngle = 180;
            }

            SceneNode origParentNode = cardNodes.get(i);

            // three pivot nodes let the card fly in an arc from the deck to the target player
            SceneNode parent = origParentNode.getParent().createChild();
            SceneNode grandparent = parent.getParent().createChild();

            SceneNode greatGrandparent = grandparent.getParent().createChild();

            // The arc's pivot sits at the midpoint between the card's current spot and the target
            // seat, at z -25.
            parent.setxPos((finalPropX + origParentNode.getxPos()) / 2);
            parent.setyPos((finalPropY + origParentNode.getyPos()) / 2);
            parent.setzPos(-25);

            // Chains the new nodes so that parent holds grandparent, grandparent holds
            // greatGrandparent and greatGrandparent holds the card; both extra nodes start as
            // children of the card's original parent.
            parent.attach(grandparent);
            grandparent.attach(greatGrandparent);

            greatGrandparent.attach(origParentNode);

            // Rolls the pivot so its pitch axis lies across the travel direction: the
            // start-to-target heading from atan2, in degrees, plus 90.
            parent.setRollAngle((float) Math.atan2(finalPropY - origParentNode.getyPos(), finalPropX - origParentNode.getxPos()) * 180.0f / 3.14159f + 90);

            // The card now sits at the end of the chain, so its own position is reset; the step
            // 0.01 * (i + 1) gives each card a distinct depth in deal order.
            origParentNode.setxPos(0);
            origParentNode.setyPos(0);
            origParentNode.setzPos(0.01f * (i + 1));

            // maxDist is the distance from the midpoint to the target, half the card's travel.
            float maxDist = (float) Math.sqrt(Math.pow(parent.getxPos() - finalPropX, 2.0) + Math.pow(parent.getyPos() - finalPropY, 2.0));

            // The arc radius is the hypotenuse of the 25-unit z offset and maxDist; yPitch is 90
            // minus atan2(25, maxDist) in degrees. For example, maxDist 25 gives 45 degrees, so
            // yPitch is 45, xPitch -45 and the radius about 35.36. The animations below swap the
            // two pitch values between parent and grandparent, swinging the card from one end of
            // the arc to the other.
            float yPitch = (float) (90 - Math.atan2(25, maxDist) * 180.0 / 3.14159);
            float xPitch = -yPitch;
            float zPitch = (float) Math.sqrt(Math.pow(25, 2) + Math.pow(maxDist, 2));

            grandparent.setzPos(zPitch);

            parent.setPitchAngle(xPitch);
            grandparent.setPitchAngle(yPitch);

            // Cancels the pivot's roll so the card's own roll is not turned by the travel
            // direction.
            greatGrandparent.setRollAngle(-parent.getRollAngle());

            // A card sound plays for every third card (i = 0, 3, 6 ...), timed for the end of that
            // card's flight.
            if (i % 3 == 0) {
                playCardSound.playAfterDelay(1 + (i * staggerTime) + animationTime);
            }

            // Integer arithmetic: for a non-negative draw, the remainder 0-1000 divided by 100
            // gives a whole number 0-10, so the seat roll gets a jitter of -5 to 5 whole degrees.
            float actualRollAngle = finalRollAngle + RandomUtil.randomInt() % 1001 / 100 - 5;
            float actualZVal = origParentNode.getzPos() + 0.2f;

            // Card i flies at 1 + i stagger slots, and all cards gather together at
            // finalDelayOffset, half a second after the last slot. Five cards with staggerTime 0.1
            // fly at 1.0-1.4 s and gather at 2.0 s.
            float delayOffset = 1 + (i * staggerTime);
            float finalDelayOffset = 1 + (cardNodes.size() * staggerTime) + 0.5f;

            // The gathering x and y are written as offsets from the seat spot finalProp, and the z
            // target is 0.2 above the card's stacked depth.
            List<EndPropertyAnimationDesc> localDescList = Arrays.asList(
                    new EndPropertyAnimationDesc(parent, "pitchAngle", yPitch, animationTime, delayOffset),
                    new EndPropertyAnimationDesc(grandparent, "pitchAngle", xPitch, animationTime, delayOffset),
                    new EndPropertyAnimationDesc(origParentNode, "pitchAngle", 0, animationTime, delayOffset),
                    new EndPropertyAnimationDesc(origParentNode, "rollAngle", actualRollAngle, animationTime, delayOffset),
                    new EndPropertyAnimationDesc(origParentNode, "xPos", nextPlayerX - finalPropX, animationTime, finalDelayOffset),
                    new EndPropertyAnimationDesc(origParentNode, "rollAngle", nextPlayerRollAngle, animationTime, finalDelayOffset),
                    new EndPropertyAnimationDesc(origParentNode, "yPos", nextPlayerY - finalPropY, animationTime, finalDelayOffset),
                    new EndPropertyAnimationDesc(origParentNode, "zPos", actualZVal, animationTime, finalDelayOffset)
            );

            descList.addAll(localDescList);
        }

        // The descriptors for all cards go to the scene in one submission.
        for (Animation animation : scene.submitAnimations(descList)) {
            finishableSet.add(animation);
        }

        return finishableSet;
    }

    /**
     * Rebuilds the table for a restored game without animation. Each hand's remaining cards are
     * placed at their seat's resting pose: the other three seats are hidden, as in dealCards,
     * while the local player's cards stay visible in PlayerCards. Kitty and turned-up card appear
     * only in the stages that use them, and the current trick's cards are laid at their players'
     * trick spots.
     */
    @Override
    public void continueSavedGame(EuchreGame game) {
        float distX = CardGameUIUtils.dealCircleWidth(appWindow);
        float distY = CardGameUIUtils.dealCircleHeight(appWindow);

        // Gives every hand card a distinct node index across all hands.
        int globalCardNum = 0;

        for (PlayerHand hand : game.getCurrentHand().getPlayerHands()) {
            RelativePlayerPosition position = hand.getPlayer().getPositionRelativeToPlayer(localPlayer);

            for (Card card : hand.getCards()) {
                SceneNode cardNode = createCardNode(card, globalCardNum++, RelativePlayerPosition.Top);

                if (position == RelativePlayerPosition.Left) {
                    cardNode.addToGroup("CardNodes:Left");
                    cardNode.setRollAngle(270);
                    cardNode.setyPos(0);
                    cardNode.setPitchAngle(90);
                    cardNode.setxPos(-1.5f * distX / 2);
                    cardNode.setVisible(false);
                }
                else if (position == RelativePlayerPosition.Top) {
                    cardNode.addToGroup("CardNodes:Top");
                    cardNode.setRollAngle(180);
                    cardNode.setxPos(0);
                    cardNode.setPitchAngle(90);
                    cardNode.setyPos(distY);
                    cardNode.setzPos(3);
                    cardNode.setVisible(false);
                }
                else if (position == RelativePlayerPosition.Right) {
                    cardNode.addToGroup("CardNodes:Right");
                    cardNode.setRollAngle(90);
                    cardNode.setyPos(0);
                    cardNode.setPitchAngle(90);
                    cardNode.setxPos(1.5f * distX / 2);
                    cardNode.setVisible(false);
                }
                else if (position == RelativePlayerPosition.Bottom) {
                    cardNode.addToGroup("CardNodes:Bottom");
                    cardNode.setRollAngle(180);
                    cardNode.setyPos(-1.5f * distY / 2);
                    cardNode.setPitchAngle(180);
                    cardNode.setxPos(0);
                    cardNode.addToGroup("PlayerCards");
                    cardNode.getSceneObject(0).addToGroup("PlayerCards");
                }
            }
        }

        // The kitty is rebuilt only in OrderUpTrumpStage and DiscardStage; dummy cards take slots
        // 0, 1, 2 ... counted from the resource start values for y and z.
        if (game.getCurrentHand().getCurrentStage() == EuchreHandGameplayStage.OrderUpTrumpStage ||
                game.getCurrentHand().getCurrentStage() == EuchreHandGameplayStage.DiscardStage) {
            float kittyYStart = Resources.floatVal(R.fraction.euchre_kitty_cards_y_start);
            float kittyYIncrement = Resources.floatVal(R.fraction.euchre_kitty_cards_y_increment);

            float kittyZStart = Resources.floatVal(R.fraction.euchre_kitty_cards_z_start);
            float kittyZIncrement = Resources.floatVal(R.fraction.euchre_kitty_cards_z_increment);

            List<Card> dummyCards = game.getCurrentHand().dummyCards();

            int currentNode = 0;

            for (int i = 0; i < dummyCards.size(); i++) {
                SceneNode node = createCardNode(dummyCards.get(i), currentNode++, RelativePlayerPosition.Top);
                node.addToGroup("Kitty");
                node.setxPos(0);
                node.setyPos(kittyYStart + i * kittyYIncrement);
                node.setzPos(kittyZStart + i * kittyZIncrement);
            }

            // The turned-up card is recreated only in OrderUpTrumpStage, in the slot after the
            // dummy cards (currentNode equals their count), already at yaw 180 as at the end of
            // the flip in dealCards.
            if (game.getCurrentHand().getCurrentStage() == EuchreHandGameplayStage.OrderUpTrumpStage) {
                SceneNode node = createCardNode(game.getCurrentHand().getTrumpCard(), currentNode, RelativePlayerPosition.Top);
                node.addToGroup("Kitty");
                node.getSceneObject(0).setIntersectable(false);
                node.addName("TurnedUpCard");
                node.setxPos(0);
                node.setyPos(kittyYStart + currentNode * kittyYIncrement);
                node.setzPos(kittyZStart + currentNode * kittyZIncrement);
                node.setYawAngle(180);
                ((TexturedQuad) node.getSceneObjects().get(0)).setAlphaTestOn(true);
            }
        }

        List<Player> activePlayers = game.getCurrentHand().getActivePlayers();

        Trick trick = game.getCurrentHand().getCurrentTrick();

        int currentTrickCardNum = 0;

        for (Card card : trick.getCards()) {
            // Card k of the trick belongs to the player k places after the lead in activePlayers,
            // wrapping at its size. With three active players and the lead at index 2, the cards
            // go to indices 2, 0 and 1.
            Player player = activePlayers.get(((activePlayers.indexOf(trick.getLeadPlayer()) + currentTrickCardNum) % activePlayers.size()));

            SceneNode cardNode = createCardNode(card, currentTrickCardNum++, RelativePlayerPosition.Top);
            // currentTrickCardNum was just post-incremented, so this is k: the cards get depths
            // 0.001, 0.002 ... in play order.
            cardNode.setzPos(0.001f + 0.001f * (currentTrickCardNum - 1));
            // Clears the orientation createCardNode applied, so only the trick roll set below
            // remains.
            cardNode.resetRotation();
            cardNode.setxPos(trickCardXPos(player.getPositionRelativeToPlayer(localPlayer)));
            cardNode.setyPos(trickCardYPos(player.getPositionRelativeToPlayer(localPlayer)));
            cardNode.setRollAngle(trickCardRollAngle(player.getPositionRelativeToPlayer(localPlayer)));

            // Trick cards join TrickPlayedCards and cannot be hit by intersection tests.
            cardNode.getSceneObject(0).addToGroup("TrickPlayedCards");
            cardNode.getSceneObject(0).setIntersectable(false);
        }
    }

    /**
     * Detaches each dealer-selection card from its current parent, which after
     * dealCardsForDealerSelection is its innermost pivot node, then drops the group; the group is
     * read before it is removed.
     */
    public void cleanupAfterDealerSelection() {
        for (SceneNode node : scene.getSceneNodeGroupByName("DealerSelectionCards")) {
            node.getParent().detach(node);
        }

        scene.removeSceneNodeGroup("DealerSelectionCards");
    }
}
