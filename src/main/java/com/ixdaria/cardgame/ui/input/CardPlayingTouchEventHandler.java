package com.ixdaria.cardgame.ui.input;

import android.view.MotionEvent;

import com.ixdaria.android.input.TouchEvent;
import com.ixdaria.android.input.TouchEventHandler;
import com.ixdaria.android.input.TouchEventType;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.ui.CardGameUIHumanPlayer;
import com.ixdaria.cardgame.ui.sceneobjects.GraphicsCard;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.rendering.Viewport;
import com.ixdaria.mobilestorm.scenegraph.Scene;
import com.ixdaria.mobilestorm.scenegraph.SceneObjectHit;
import com.ixdaria.mobilestorm.util.Ray;
import com.ixdaria.notification.NotificationCenter;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for the handlers that let the local player play a card by touching the table. Each
 * subclass names the touch event types it handles (handledTouchEventTypes) and gets only those in
 * onTouchEventInternal. The game rules come from the injected CardPlayingHelper: a card is played
 * only while it says the game awaits the local player, and it turns the card into the game's
 * action.
 * <br>
 * Every handler registers itself under its class's simple name (the options screen finds the tap
 * handlers that way). The game, the local player and the scene follow their registrations, so a
 * handler built once serves every game.
 */
public abstract class CardPlayingTouchEventHandler<CardGameType extends CardGame<?, ?>> implements TouchEventHandler {

    private static final Logger logger = LoggerFactory.getLogger("CardPlayingTouchEventHandler");

    /**
     * Posted after a touch handler played a card; the object is the Card, the user data holds the
     * CardPlayType under CardPlayTypeKey.
     */
    public static final String HumanPlayerDidPlayCardFromTouchEventNotification = "HumanPlayerDidPlayCardFromTouchEvent";
    public static final String CardPlayTypeKey = "CardPlayType";

    /**
     * Scene group of the local player's cards in hand.
     */
    protected static final String PlayerCardsGroup = "PlayerCards";

    /**
     * Scene group of hand cards that the touch handlers must leave alone for the moment.
     */
    protected static final String TemporaryIgnoreGroup = "TemporaryIgnore";

    protected NotificationCenter notificationCenter;
    protected Collection<TouchEventType> handledTouchEventTypes;
    protected Viewport mainViewport;
    protected Scene scene;
    protected CardGameUIHumanPlayer localPlayer;
    protected CardGameType game;
    protected CardPlayingHelper<CardGameType> cardPlayingHelper;

    public CardPlayingTouchEventHandler() {
        // Subclasses add to this in their constructors.
        handledTouchEventTypes = EnumSet.noneOf(TouchEventType.class);

        DependencyInjector.registerObject(this);

        // The notification center comes first: subclass constructors observe through it.
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "Game", "game");
        DependencyInjector.requestInjection(this, Scene.class);
        DependencyInjector.requestInjection(this, "MainViewport", "mainViewport");
        DependencyInjector.requestInjection(this, "LocalPlayer", "localPlayer");
        DependencyInjector.requestInjection(this, "CardPlayingHelper", "cardPlayingHelper");
    }

    @Override
    public boolean onTouchEvent(TouchEvent touchEvent) {
        if (touchEvent == null || !handledTouchEventTypes.contains(touchEvent.getType())) {
            return false;
        }

        return onTouchEventInternal(touchEvent);
    }

    /**
     * Gets only the handled types. Returns true when the event was used.
     */
    protected abstract boolean onTouchEventInternal(TouchEvent touchEvent);

    /**
     * False without a game or a helper.
     */
    protected boolean awaitingActionFromLocalPlayer(CardGameType game) {
        if (game == null || cardPlayingHelper == null) {
            return false;
        }

        return cardPlayingHelper.awaitingActionFromLocalPlayer(game);
    }

    /**
     * Plays the card through the helper and, when it was played, posts
     * HumanPlayerDidPlayCardFromTouchEvent with the card as its object.
     */
    protected boolean handlePlayOfCard(CardGameType game, Card card, CardPlayType playType) {
        if (game == null || card == null || cardPlayingHelper == null) {
            return false;
        }

        logger.debug("Playing {} ({})", card, playType);

        boolean handled = cardPlayingHelper.handlePlayOfCard(game, card, playType);

        if (handled && notificationCenter != null) {
            Map<String, Object> userData = new HashMap<>();
            userData.put(CardPlayTypeKey, playType);

            notificationCenter.postNotification(HumanPlayerDidPlayCardFromTouchEventNotification, card, userData);
        }

        return handled;
    }

    /**
     * The card the touch point lies on, or null (nothing hit, not a card, or no viewport yet).
     */
    protected GraphicsCard graphicsCardFromMotionEvent(MotionEvent event) {
        if (event == null || scene == null || mainViewport == null || mainViewport.getFrustum() == null) {
            return null;
        }

        Ray ray = mainViewport.rayFromPoint(event.getX(), event.getY());
        SceneObjectHit hit = scene.getFirstHitSceneObject(ray);

        if (hit != null && hit.getSceneObject() instanceof GraphicsCard) {
            return (GraphicsCard) hit.getSceneObject();
        }

        return null;
    }

    /**
     * A card of the local player's hand (not set aside) that the player may play now.
     */
    protected boolean isPlayableHandCard(GraphicsCard graphicsCard) {
        if (graphicsCard == null || localPlayer == null) {
            return false;
        }

        if (!graphicsCard.getGroupNames().contains(PlayerCardsGroup) || graphicsCard.getGroupNames().contains(TemporaryIgnoreGroup)) {
            return false;
        }

        return localPlayer.getPlayableCards().contains(graphicsCard.getCard());
    }

    /**
     * The playable hand card under the touch point, or null.
     */
    protected GraphicsCard playableHandCardFromMotionEvent(MotionEvent event) {
        GraphicsCard graphicsCard = graphicsCardFromMotionEvent(event);

        return isPlayableHandCard(graphicsCard) ? graphicsCard : null;
    }

    /**
     * Plays the card when the game awaits the local player and the card is playable. Returns true
     * when it was played.
     */
    protected boolean playCardIfAllowed(GraphicsCard graphicsCard, CardPlayType playType) {
        if (!awaitingActionFromLocalPlayer(game) || !isPlayableHandCard(graphicsCard)) {
            return false;
        }

        return handlePlayOfCard(game, graphicsCard.getCard(), playType);
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // Dependency Injection Set Methods
    //
    //////////////////////////////////////////////////////////////////////////////

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setGame(CardGameType game) {
        this.game = game;
    }

    public void setScene(Scene scene) {
        this.scene = scene;
    }

    public void setMainViewport(Viewport mainViewport) {
        this.mainViewport = mainViewport;
    }

    public void setLocalPlayer(CardGameUIHumanPlayer localPlayer) {
        this.localPlayer = localPlayer;
    }

    public void setCardPlayingHelper(CardPlayingHelper<CardGameType> cardPlayingHelper) {
        this.cardPlayingHelper = cardPlayingHelper;
    }
}
