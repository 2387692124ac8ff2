/*
 * Coordinates the 3D card scene with a game's play. It builds a HandBase node under "pivotNode",
 * fans the local player's cards out on a node chain, moves played cards to trick positions, and
 * dims or lowers cards that can't be played. Methods share scene state through named groups
 * ("PlayerCards", "PlayerCardPitchNodes", "CardNodes:<position>", "TrickPlayedCards") rather than
 * held references, so whatever adds or drops a card from a group changes what later calls see.
 * Animated operations return a FinishableSet of the submitted animations and timed waits, for
 * callers to wait on. Subclasses supply sorting, fanning and reorganising, and
 * getCardCountInFullHand drives the fan radius and angle.
 */
package com.ixdaria.cardgame.ui.scenecontrollers;

import com.ixdaria.android.AndroidTimedFinishable;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppWindow;
import com.ixdaria.android.AppWindowChangeObserver;
import com.ixdaria.android.Durations;
import com.ixdaria.android.Resources;
import com.ixdaria.android.audio.SoundEffect;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.CardGameAsynchronousAIPlayer;
import com.ixdaria.cardgame.CardGameHand;
import com.ixdaria.cardgame.PlayCardAction;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.cardgame.ui.CardGameSceneController;
import com.ixdaria.cardgame.ui.CardGameUIHumanPlayer;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.sceneobjects.GraphicsCard;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.json.JsonArchiver;
import com.ixdaria.mobilestorm.animation.Animation;
import com.ixdaria.mobilestorm.animation.EndPropertyAnimationDesc;
import com.ixdaria.mobilestorm.scenegraph.SceneNode;
import com.ixdaria.mobilestorm.scenegraph.SceneObject;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationObserver;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is reponsible for coordinating the 3D scene with the play of a particular game.
 */
public abstract class HandController<CardGameType extends CardGame<?,?>> extends CardGameSceneController<CardGameType> implements AppWindowChangeObserver {
    //region Fields
    private static final Logger logger = LoggerFactory.getLogger("HandController");

    /**
     * Incremented at the start of each playCard and multiplied by 0.001 to stack trick cards in z,
     * so later cards sit above earlier ones; it changes otherwise only through
     * setCardsPlayedInCurrentTrick.
     */
    private int cardsPlayedInCurrentTrick;
    /**
     * When true, playCard halves its animation durations; change it through setAutoplaying so the
     * start and end notifications get posted.
     */
    private boolean autoplaying;

    /**
     * When true, hideUnplayableCards also lowers each dimmed card by 0.2 besides greying it; the
     * constructor sets it to true.
     */
    protected boolean moveUnplayableCardsDownward;
    private boolean canPlayCard = false;
    protected SoundEffect playCardSound;
    private boolean enableSwipeAndFlick = false;
    /**
     * Cleared by the constructor and by resetGraphics; otherwise only read and written through its
     * accessors here.
     */
    private boolean cardPlayingAllowed;
    //endregion

    //region Constructors
    public HandController() {
        // The key is built from HandController.class rather than getClass(), so a subclass
        // instance is registered under "HandController" too.
        DependencyInjector.registerObject(this, HandController.class.getSimpleName());
        DependencyInjector.registerObjectInList(this, AppWindowChangeObserver.class.getSimpleName() + "s");

        // Each of the three observers turns a scene-wide notification into one call on this
        // controller: reset, hide or show the graphics.
        notificationCenter.addObserver(new NotificationObserver() {
            @Override
            public void notificationPosted(Notification notification) {
                resetGraphics();
            }
        }, "ResetGraphicsNotification");

        notificationCenter.addObserver(new NotificationObserver() {
            @Override
            public void notificationPosted(Notification notification) {
                hidePlayerCards();
            }
        }, "HideGraphicsNotification");

        notificationCenter.addObserver(new NotificationObserver() {
            @Override
            public void notificationPosted(Notification notification) {
                showPlayerCards();
            }
        }, "ShowGraphicsNotification");

        // Loaded once and replayed by playCard for every card that reaches the trick.
        playCardSound = new SoundEffect(R.raw.play_card);
        cardPlayingAllowed = false;
        moveUnplayableCardsDownward = true;
    }
    //endregion

    //region Scene Management
    @Override
    public void initializeSceneGraph() {
        // Builds pivotNode → HandBase → HumanHandBase; "pivotNode" must exist after the base
        // setup, because its child is created without a null check, and the fanning code looks up
        // "HumanHandBase" to hang its pitch nodes on.
        super.initializeSceneGraph();

        SceneNode pivotNode = scene.getSceneNodeByName("pivotNode");
        SceneNode handBase = pivotNode.createChild();
        handBase.addName("HandBase");

        handBase.createChild().addName("HumanHandBase");
    }

    public void resetGraphics() {
        // Detaching HandBase removes every fanned card chain beneath it in one step; card play is
        // then disallowed until setCardPlayingAllowed is called again.
        cleanupHandBase();

        cardPlayingAllowed = false;
    }

    public void cleanupHandBase() {
        SceneNode handBaseNode = scene.getSceneNodeByName("HandBase");
        // The null check lets this run when no node named "HandBase" is found.
        if (handBaseNode != null) {
            SceneNode pivotNode = handBaseNode.getParent();
            pivotNode.detach(handBaseNode);
        }
    }
    //endregion

    //region Rotation
    @Override
    public void onAppWindowChanged(AppWindow window) {
        //
        // If we have player cards in a fanned out state, we must update the variables users to fan them out
        // accordingly.
        //
        List<SceneNode> playerCards = scene.getSceneNodeGroupByName("PlayerCardPitchNodes");
        // Pitch nodes exist only while cards are fanned, and the radius depends on the tablet flag
        // and aspect ratio, so the fan is refitted only in that state.
        if (!playerCards.isEmpty()) {
            List<SceneNode> cards = scene.getSceneNodeGroupByName(("PlayerCards"));

            for (SceneNode card : cards) {
                // Walks up two levels from the card node to the node that the fan's yPos animation
                // moved together with the card.
                SceneNode translateNode = card.getParent().getParent();

                // These are the same end values the fan animation uses: the card sits radius units
                // out and its ancestor sits at -1.85 minus the radius, so the two always sum to
                // -1.85 (radius 3 gives 3 and -4.85).
                card.setyPos(getCardFanRadius());
                translateNode.setyPos(-1.85f - getCardFanRadius());
            }
        }
    }
    //endregion

    //region Card Fanning
    protected FinishableSet fanOutLocalPlayerCardsInternal(CardGameHand hand, boolean cardsUnselectable) {
        // Sorts the hand's card nodes, gives each a pitch → translate → roll chain under
        // HumanHandBase, and animates them into a fan centred on roll angle zero, returning every
        // animation in one set.
        FinishableSet finishable = new FinishableSet();
        finishable.setName("HandController.fanOutLocalPlayerCards");

        List<SceneNode> playerCards = scene.getSceneNodeGroupByName("PlayerCards");
        sortLocalPlayerCardNodes(playerCards, hand);

        int numCards = playerCards.size();
        float angle = getCardFanAngle();
        float initialAngle;

        //
        // If the player only has 1 card, it needs to be placed in the center.
        //
        if (numCards != 1) {
            // Centres the spread: 13 cards at 1.5 start at 12 × 1.5 / 2 = 9 and step down to -9,
            // and 5 cards at 7 go 14, 7, 0, -7, -14.
            initialAngle = ((numCards - 1) * angle) / 2.0f;
        } else {
            // Angle is zeroed too, so the single card stays at 0 after the step at the end of the
            // loop.
            initialAngle = angle = 0;
        }

        SceneNode handBaseNode = scene.getSceneNodeByName("HumanHandBase");
        // Taken after sorting, so the flag marks the last card in sorted order; an empty hand
        // gives null and no card is flagged.
        SceneNode lastNode = playerCards.isEmpty() ? null : playerCards.get(playerCards.size() - 1);

        //
        // Build up scene graph for the card.
        //
        int index = 0;
        for (SceneNode node : playerCards) {
            GraphicsCard card = (GraphicsCard) node.getSceneObject(0);
            boolean lastCard = lastNode == node;

            card.setLastCard(lastCard);
            card.setAlphaTestOn(true);

            SceneNode pitchNode = handBaseNode.createChild();
            // Every pitch node is tilted 13 degrees; hidePlayerCards, showPlayerCards and
            // onAppWindowChanged later find these nodes through "PlayerCardPitchNodes".
            pitchNode.setPitchAngle(13.0f);
            pitchNode.addName(String.format("CardPitchNode-%s", card.getCard().toString()));
            pitchNode.addToGroup("PlayerCardPitchNodes");

            SceneNode translateNode = pitchNode.createChild();
            translateNode.attach(node);
            translateNode.addName(String.format("CardTranslateNode-%s", card.getCard().toString()));

            SceneNode rollNode = translateNode.createChild();
            rollNode.attach(node);
            rollNode.addName(String.format("CardRollNode-%s", card.getCard().toString()));

            // Rotations are cleared before new end values are animated, so a card re-fanned from
            // an old pose starts from a known orientation.
            node.resetRotation();

            final float cardFanTranslateNodeX = Resources.floatVal(R.fraction.card_fan_translate_node_x);
            final float cardFanTranslateNodeY = Resources.floatVal(R.fraction.card_fan_translate_node_y);
            final float cardFanTranslateNodeZ = Resources.floatVal(R.fraction.card_fan_translate_node_z);

            rollNode.resetRotation();

            // Each card is 0.001 deeper in z than the one before it, so overlapping cards don't
            // share a depth.
            node.translateTo(0, 0, index *0.001f);

            translateNode.translate(cardFanTranslateNodeX, cardFanTranslateNodeY, cardFanTranslateNodeZ);

            // Staged by duration and delay: the card rises to yPos 4 over 0.25, rolls to its fan
            // angle over 0.5 after 0.25, then card and ancestor settle to the radius positions
            // over 0.25 after 0.5.
            EndPropertyAnimationDesc[] animations = {
                    new EndPropertyAnimationDesc(node, "yPos", 4.0f, 0.25f, -1.0f),
                    new EndPropertyAnimationDesc(rollNode, "rollAngle", initialAngle, 0.5f, 0.25f),
                    new EndPropertyAnimationDesc(node, "yPos", getCardFanRadius(), 0.25f, 0.5f),
                    new EndPropertyAnimationDesc(translateNode, "yPos", -1.85f - getCardFanRadius(), 0.25f, 0.5f)
            };
            List<Animation> localAnimations = scene.submitAnimations(Arrays.asList(animations));
            for (Animation animation : localAnimations) {
                finishable.add(animation);
            }

            // The next card rolls one step less, so the fan runs from +initialAngle down to
            // -initialAngle.
            initialAngle -= angle;
            ++index;
        }

        // This covers every object in "PlayerCards", not only the nodes fanned in this call.
        if (cardsUnselectable) {
            for (GraphicsCard card : scene.<GraphicsCard>getSceneObjectGroupByName("PlayerCards")) {
                card.setIntersectable(false);
            }
        }

        // With no cards, no animation was added, and this lets the empty set finish instead of
        // leaving a caller waiting.
        finishable.runIfEmpty();

        return finishable;
    }

    public GraphicsCard graphicsCardForCard(Card card) {
        // Linear search over all graphics cards by Card equality; returns the first match, or null
        // when none matches.
        for (GraphicsCard graphicsCard : scene.<GraphicsCard>getSceneObjectGroupByName("AllGraphicsCards")) {
            if (graphicsCard.getCard().equals(card)) {
                return graphicsCard;
            }
        }

        return null;
    }
    /**
     * Only switches cards on: each card found in the local player's playable list becomes
     * intersectable, and other cards keep their current state, so clear them first with
     * makeCardsUnselectable. Assumes localPlayer is a CardGameUIHumanPlayer, and compares every
     * card against every playable card.
     */
    public void setHumanCardsPlayability() {
        //
        // Mark all the human player's cards that can be played as selectable.
        //
        for (SceneObject card : scene.getSceneObjectGroupByName("PlayerCards")) {
            GraphicsCard graphicsCard = (GraphicsCard)card;
            for (Card playableCard : (List<Card>) ((CardGameUIHumanPlayer) localPlayer).getPlayableCards()) {
                if (graphicsCard.getCard().equals(playableCard)) {
                    card.setIntersectable(true);
                }
            }
        }
    }
    public void setCardsPlayedInCurrentTrick(int n) {
        // Sets the stack count that playCard increments before using it, so 0 puts the next played
        // card at z 0.001.
        cardsPlayedInCurrentTrick = n;
    }

    public boolean isCardPlayingAllowed() {
        return cardPlayingAllowed;
    }

    public void setCardPlayingAllowed(boolean allowed) {
        cardPlayingAllowed = allowed;
    }

    public boolean isAutoplaying() {
        return autoplaying;
    }

    public void setAutoplaying(CardGameHand currentHand, boolean value) {
        // Notifications go out only on an actual change; setting the same value again posts
        // nothing.
        boolean oldAutoplaying = autoplaying;
        autoplaying = value;

        if (autoplaying != oldAutoplaying) {
            if (autoplaying) {
                logger.debug("Autoplay stared.");
                // The hand is passed under CardGameNotifications.UserInfoHandKey for observers of
                // "AutoplayStarted" and "AutoplayEnded".
                notificationCenter.postNotification("AutoplayStarted", new HashMap<String, Object>() {{
                    put(CardGameNotifications.UserInfoHandKey, currentHand);
                }});
            } else {
                logger.debug("Autoplay ended.");
                notificationCenter.postNotification("AutoplayEnded", new HashMap<String, Object>() {{
                    put(CardGameNotifications.UserInfoHandKey, currentHand);
                }});
            }
        }
    }

    /**
     * Animates the given player's card to the trick.
     * @param action
     */
    public Finishable playCard(CardGameType cardGame, PlayCardAction action, Player player) {
        // Incremented before use, so the first card of a trick gets z 0.001, the second 0.002, and
        // so on.
        ++cardsPlayedInCurrentTrick;
        FinishableSet finishable = new FinishableSet();
        finishable.setName("HandController.playCard");

        // Searches the group named for the player's position relative to the local player and
        // removes the matching node, so hide/show layout and later searches no longer treat it as
        // a hand card.
        String nodeGroupName = String.format("CardNodes:%s", player.getPositionStringRelativeToPlayer(localPlayer));
        SceneNode cardNode = null;
        for (SceneNode node : scene.getSceneNodeGroupByName(nodeGroupName)) {
            GraphicsCard gCard = (GraphicsCard)node.getSceneObject(0);
            if (gCard.getCard().equals(action.getCard())) {
                cardNode = node;
                cardNode.removeFromGroup(nodeGroupName);
                break;
            }
        }

        //
        // Log diagnostic info if the played card's node can't be found.  This shouldn't occur :(
        //
        if (cardNode == null) {
            JsonArchiver archiver = new JsonArchiver();

            archiver.encodeRootObject(cardGame);

            final String gameJson = archiver.toString();

            if (AndroidUtils.isCrashlyticsActive()) {
                FirebaseCrashlytics.getInstance().log(String.format("HandControllerPlayCardError player: %s\naction card: %s\ngame json: %s", player.getPosition(), action.getCard(), gameJson));
            } else {
                logger.debug("HandControllerPlayCardError: player={}, action.card={}, game.json={}", player.getPosition(), action.getCard(), gameJson);
            }
        }

        boolean humanPlayer = player instanceof CardGameUIHumanPlayer;

        // Opponent card nodes are hidden by showPlayerCards, so they are made visible before
        // flying to the trick.
        if (!humanPlayer) {
            cardNode.setVisible(true);
        }

        GraphicsCard card = (GraphicsCard)cardNode.getSceneObjects().get(0);

        card.setPlayed(true);

        // Players of other types get only the visibility and played flag above, with no animation
        // and an empty set.
        if (player instanceof CardGameAsynchronousAIPlayer) {
            //
            // Move the card from the opponent's position to the trick; autoplay uses a shorter duration.
            //
            float duration = isAutoplaying() ? 0.125f : 0.25f;

            cardNode.setzPos(cardsPlayedInCurrentTrick * 0.001f);
            cardNode.resetRotation();

            // Read right after resetRotation and before the 180-degree flip: the roll target is
            // the reset angle plus 360, or plus 270 for a side player, so side cards land a
            // quarter turn round.
            float rollAngle = cardNode.getRollAngle() + 360.0f;

            switch (player.getPositionRelativeToPlayer(localPlayer)) {
                case Left:
                case Right:
                    rollAngle -= 90.0f;
                    break;
            }

            cardNode.roll(180.0f);
            EndPropertyAnimationDesc[] animations = {
                    new EndPropertyAnimationDesc(cardNode, "xPos", trickCardXPos(player.getPositionRelativeToPlayer(localPlayer)), duration, -1f),
                    new EndPropertyAnimationDesc(cardNode, "rollAngle", rollAngle, duration, -1f),
                    new EndPropertyAnimationDesc(cardNode, "yPos", trickCardYPos(player.getPositionRelativeToPlayer(localPlayer)), duration, -1f),
            };
            List<Animation> localAnimations = scene.submitAnimations(Arrays.asList(animations));
            for (Animation animation : localAnimations) {
                finishable.add(animation);
            }

            playCardSound.play();
            cardNode.getSceneObjects().get(0).addToGroup("TrickPlayedCards");
            cardNode.getSceneObjects().get(0).setIntersectable(false);

            //
            // Wait for the card animation + our minimum delay to complete...
            //
            finishable.add(AndroidTimedFinishable.withTime(duration + Durations.gameplayCadence(cardGame.getOptions().getGameSpeed())));
        } else if (humanPlayer) {
            SceneObject sceneObject = cardNode.getSceneObjects().get(0);
            SceneNode cardTranslateNode = cardNode.getParent();
            SceneNode cardRollNode = cardTranslateNode.getParent();
            SceneNode cardPitchNode = cardRollNode.getParent();

            // The zPos step runs two-thirds as long: 0.1 normally, 0.05 in autoplay.
            float duration = isAutoplaying() ? 0.075f : 0.15f;
            // Unwinds the fanned chain, with the card and its ancestors returned to zero positions
            // and angles and the card node rolled to 180, so the card lands at the trick centre
            // stacked by cardsPlayedInCurrentTrick.
            EndPropertyAnimationDesc[] animations = {
                    new EndPropertyAnimationDesc(cardNode, "xPos", 0, duration, -1f),
                    new EndPropertyAnimationDesc(cardTranslateNode, "rollAngle", 0, duration, -1f),
                    new EndPropertyAnimationDesc(cardNode, "yPos", 0, duration, -1f),
                    new EndPropertyAnimationDesc(cardRollNode, "yPos", -0.5f, duration, -1f),
                    new EndPropertyAnimationDesc(cardNode, "rollAngle", 180, duration, -1f),
                    new EndPropertyAnimationDesc(cardPitchNode, "pitchAngle", 0f, duration, -1f),
                    new EndPropertyAnimationDesc(cardNode, "zPos", cardsPlayedInCurrentTrick * 0.001f, duration * 2.0f / 3.0f, -1f),
                    new EndPropertyAnimationDesc(cardRollNode, "zPos", 0f, duration, -1f),
            };

            List<Animation> localAnimations = scene.submitAnimations(Arrays.asList(animations));
            for (Animation animation : localAnimations) {
                finishable.add(animation);
            }

            playCardSound.play();

            // Removal from every hand group keeps later fanning, layout, selection and
            // window-change code from moving this card back into the hand.
            sceneObject.removeFromGroup("PlayerCards");
            sceneObject.getSceneNode().removeFromGroup("PlayerCards");
            sceneObject.getSceneNode().removeFromGroup("CardNodes:Bottom");
            cardPitchNode.removeFromGroup("PlayerCardPitchNodes");
            sceneObject.addToGroup("TrickPlayedCards");
            sceneObject.setIntersectable(false);

            for (SceneObject handCard : scene.getSceneObjectGroupByName("PlayerCards")) {
                handCard.setIntersectable(false);
            }

            //
            // Restore the color of any dimmed cards.
            //
            finishable.add(resetAllowableCards());

            //
            // Make all remaining cards in the hand unselectable.
            //
            makeCardsUnselectable();

            //
            // Rearrange the remaining cards in the bottom player's hand.
            //
            finishable.add(organizeBottomPlayersCards(cardGame.getCurrentHand()));

            //
            // Wait for the card animation + our minimum delay to complete...
            //
            finishable.add(AndroidTimedFinishable.withTime(duration + Durations.gameplayCadence(cardGame.getOptions().getGameSpeed())));
        }

        return finishable;
    }

    /**
     * Lowers the fanned hand to y -2 and lays the opponents' cards out face-flipped in rows 0.25
     * apart, each card 0.001 deeper than the last. Left runs up from y -1, Top runs right from x
     * -1, and Right runs down from y 1 with a 270 roll, so the fifth card (index 4) sits at 0 in
     * each row.
     */
    public void hidePlayerCards() {
        List<SceneNode> nodes = scene.getSceneNodeGroupByName("PlayerCardPitchNodes");

        for (SceneNode node : nodes) {
            node.setyPos(-2.0f);
        }

        nodes = scene.getSceneNodeGroupByName("CardNodes:Left");
        int index = 0;
        for (SceneNode node : nodes) {
            node.setVisible(true);
            node.setPitchAngle(180f);
            node.setyPos(-1.0f + 0.25f * index);
            node.setzPos(index *0.001f);

            ++index;
        }

        nodes = scene.getSceneNodeGroupByName("CardNodes:Top");
        index = 0;
        for (SceneNode node : nodes) {
            node.setVisible(true);
            node.setPitchAngle(180f);
            node.setYawAngle(0.0f);
            node.setxPos(-1.0f + 0.25f * index);
            node.setzPos(index *0.001f);

            ++index;
        }

        nodes = scene.getSceneNodeGroupByName("CardNodes:Right");
        index = 0;
        for (SceneNode node : nodes) {
            node.setVisible(true);
            node.setRollAngle(270f);
            node.setPitchAngle(180f);
            node.setyPos(1.0f - 0.25f * index);
            node.setzPos(index *0.001f);

            ++index;
        }

        nodes = scene.getSceneNodeGroupByName("CardNodes:Bottom");
        for (SceneNode node : nodes) {
            node.setVisible(true);

            // Only bottom cards with zero yaw are flipped; all bottom cards lose hit-testing.
            if (node.getYawAngle() == 0.0f) {
                node.setPitchAngle(180f);
            }

            SceneObject sceneObject = node.getSceneObjects().get(0);
            sceneObject.setIntersectable(false);
        }
    }

    /**
     * Reverses hidePlayerCards: the fan returns to y 0, bottom cards face up, and opponent nodes
     * are hidden and turned edge-on at pitch 90 or 270, with positions reset and Top moved to z 3.
     */
    public void showPlayerCards() {
        List<SceneNode> nodes = scene.getSceneNodeGroupByName("PlayerCardPitchNodes");

        for (SceneNode node : nodes) {
            node.setyPos(0.0f);
        }

        nodes = scene.getSceneNodeGroupByName("CardNodes:Bottom");
        for (SceneNode node : nodes) {
            node.setPitchAngle(0f);
            GraphicsCard sceneObject = (GraphicsCard)node.getSceneObjects().get(0);
            // Only cards at more than 0.98 opacity become selectable again, so faded cards stay
            // inert.
            if (sceneObject.getOpacity() > 0.98f) {
                sceneObject.setIntersectable(true);
            }
        }

        nodes = scene.getSceneNodeGroupByName("CardNodes:Left");
        for (SceneNode node : nodes) {
            node.setVisible(false);
            node.setPitchAngle(90f);
            node.setyPos(0.0f);
        }

        nodes = scene.getSceneNodeGroupByName("CardNodes:Top");
        for (SceneNode node : nodes) {
            node.setVisible(false);
            node.setPitchAngle(90f);
            node.setxPos(0.0f);
            node.setzPos(3.0f);
        }

        nodes = scene.getSceneNodeGroupByName("CardNodes:Right");
        for (SceneNode node : nodes) {
            node.setVisible(false);
            node.setPitchAngle(270f);
            node.setyPos(0.0f);
        }
    }

    /**
     * Greys each hand card not in the player's playable list to 0.5 over 0.2 and, if
     * moveUnplayableCardsDownward is set, lowers it 0.2 from its current y, so each call lowers
     * again (3.0 → 2.8 → 2.6).
     */
    public Finishable hideUnplayableCards(CardGameUIHumanPlayer player) {
        FinishableSet finishable = new FinishableSet();
        finishable.setName("HandController.hideUnplayableCards");

        outerLoop:
        for (SceneObject card : scene.getSceneObjectGroupByName("PlayerCards")) {
            GraphicsCard graphicsCard = (GraphicsCard)card;
            for (Card playableCard : (List<Card>) player.getPlayableCards()) {
                if (graphicsCard.getCard().equals(playableCard)) {
                    // The labelled continue skips a card as soon as one playable card matches it.
                    continue outerLoop;
                }
            }

            SceneNode node = graphicsCard.getSceneNode();

            float duration = 0.2f;
            float delay = -1.0f;

            List<EndPropertyAnimationDesc> animations = new ArrayList<>(Arrays.asList(
                    new EndPropertyAnimationDesc(card, "colorR", 0.5f, duration, delay),
                    new EndPropertyAnimationDesc(card, "colorG", 0.5f, duration, delay),
                    new EndPropertyAnimationDesc(card, "colorB", 0.5f, duration, delay)
            ));

            if (moveUnplayableCardsDownward) {
                animations.add(new EndPropertyAnimationDesc(node, "yPos", node.getyPos() - 0.2f, duration, delay));
            }

            List<Animation> localAnimations = scene.submitAnimations(animations);

            for (Animation animation : localAnimations) {
                finishable.add(animation);
            }
        }

        return finishable;
    }

    /**
     * Left maps to -1 and Right to 1; Top, Bottom and any other position map to 0.
     */
    public float trickCardXPos(RelativePlayerPosition position) {
        float xPos;

        switch (position) {
            case Left: {
                xPos = -1;
                break;
            }
            case Right: {
                xPos = 1;
                break;
            }
            default: {
                xPos = 0;
                break;
            }
        }

        return xPos;
    }

    /**
     * Top maps to 1 and Bottom to -1; Left, Right and any other position map to 0.
     */
    public float trickCardYPos(RelativePlayerPosition position) {
        float yPos;

        switch (position) {
            case Top: {
                yPos = 1;
                break;
            }
            case Bottom: {
                yPos = -1;
                break;
            }
            default: {
                yPos = 0;
                break;
            }
        }

        return yPos;
    }

    public void makeCardsSelectable() {
        // Unlike setHumanCardsPlayability, this enables every card in the hand whether it is
        // playable or not.
        for (SceneObject graphicsCard : scene.getSceneObjectGroupByName("PlayerCards")) {
            graphicsCard.setIntersectable(true);
        }
    }

    public void makeCardsUnselectable() {
        for (SceneObject graphicsCard : scene.getSceneObjectGroupByName("PlayerCards")) {
            graphicsCard.setIntersectable(false);
        }
    }

    public Finishable cleanupBottomPlayersCards() {
        // Sends the whole remaining hand away: an ancestor's pitch goes to 0 and z to 0.3 over
        // 0.8, while each card drops 2 in y over 1.0.
        FinishableSet finishable = new FinishableSet();
        finishable.setName("HandController.cleanupBottomPlayersCards");

        for (SceneObject card : scene.getSceneObjectGroupByName("PlayerCards")) {
            GraphicsCard gameCard = (GraphicsCard)card;
            SceneNode node = gameCard.getSceneNode();
            SceneNode rollNode = node.getParent().getParent();
            SceneNode pitchNode = rollNode.getParent();

            EndPropertyAnimationDesc[] animations = {
                    new EndPropertyAnimationDesc(pitchNode, "pitchAngle", 0.0f, 0.8f, -1f),
                    new EndPropertyAnimationDesc(node, "yPos", node.getyPos() - 2, 1.0f, -1f),
                    new EndPropertyAnimationDesc(rollNode, "zPos", 0.3f, 0.8f, -1f)
            };
            List<Animation> localAnimations = scene.submitAnimations(Arrays.asList(animations));
            for (Animation animation : localAnimations) {
                finishable.add(animation);
            }

            // Group removal happens at once, not when the animation ends, so selection and fanning
            // calls made meanwhile already skip these cards; their pitch nodes stay in
            // "PlayerCardPitchNodes".
            gameCard.removeFromGroup("PlayerCards");
            gameCard.getSceneNode().removeFromGroup("PlayerCards");
        }

        return finishable;
    }

    public Finishable resetAllowableCards() {
        FinishableSet finishable = new FinishableSet();
        finishable.setName("HandController.resetAllowableCards");

        for (SceneObject card : scene.getSceneObjectGroupByName("PlayerCards")) {
            GraphicsCard gCard = (GraphicsCard)card;
            // A red channel below 0.98 marks a card dimmed by hideUnplayableCards; only those
            // cards animate back to full colour over 0.2, and with none the set is empty.
            if (gCard.getColorR() < 0.98f) {
                float duration = 0.2f;
                float delay = -1f;

                EndPropertyAnimationDesc[] animations = {
                        new EndPropertyAnimationDesc(card, "colorR", 1.0f, duration, delay),
                        new EndPropertyAnimationDesc(card, "colorG", 1.0f, duration, delay),
                        new EndPropertyAnimationDesc(card, "colorB", 1.0f, duration, delay)
                };
                List<Animation> localAnimations = scene.submitAnimations(Arrays.asList(animations));

                for (Animation animation : localAnimations) {
                    finishable.add(animation);
                }
            }
        }

        return finishable;
    }

    public float getCardFanRadius() {
        // A 13-card hand uses the default radius on tablets and on windows with aspect ratio below
        // 2, and the 16x9 radius on longer phones; a 5-card hand has its own radius and any other
        // count uses the default.
        if (getCardCountInFullHand() == 13) {
            if (appWindow.isTablet()) {
                return Resources.floatVal(R.fraction.card_fan_radius_default);
            }

            if (appWindow.getAspectRatio() < 2.0f) {
                return Resources.floatVal(R.fraction.card_fan_radius_default);
            } else {
                return Resources.floatVal(R.fraction.card_fan_radius_16x9);
            }
        } else if (getCardCountInFullHand() == 5) {
            return Resources.floatVal(R.fraction.card_fan_radius_5card_hand);
        } else {
            return Resources.floatVal(R.fraction.card_fan_radius_default);
        }
    }

    public float getCardFanAngle() {
        // Degrees between neighbouring cards: 13 cards get 1.2 on tablets and 1.5 otherwise, 5
        // cards get 7 and any other count 14, so smaller hands spread wider.
        if (getCardCountInFullHand() == 13) {
            if (appWindow.isTablet()) {
                return 1.2f;
            } else {
                return 1.5f;
            }
        } else if (getCardCountInFullHand() == 5) {
            return 7.0f;
        } else {
            return 14.0f;
        }
    }
    //endregion

    public int getCardCountInFullHand() {
        // Fixed at 13 here; since it picks the branches in getCardFanRadius and getCardFanAngle, a
        // subclass with another hand size changes the fan by overriding it.
        return 13;
    }

    //region Abstract Methods
    public abstract FinishableSet fanOutLocalPlayerCards(CardGameHand hand);
    /**
     * playCard calls this with the current hand after a human card leaves and adds the returned
     * Finishable to its set.
     */
    public abstract Finishable organizeBottomPlayersCards(CardGameHand hand);
    /**
     * The fanning helper iterates the same list afterwards, so its order after this call sets each
     * card's roll angle, z depth and which card gets the last-card flag.
     */
    protected abstract void sortLocalPlayerCardNodes(List<SceneNode> nodes, CardGameHand hand);
    //endregion

}
