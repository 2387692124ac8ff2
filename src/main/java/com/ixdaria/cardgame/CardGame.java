/*
 * Base class that holds a card game's shared state (current hand, options, players, dealer) and
 * drives the request, validate and play cycle. requestPlayInGame records the offered actions with
 * the optional validator and asks the player, the player answers through playAction, and
 * subclasses call validateAction before applying it. It also picks how a new hand's deck is
 * prepared and saves or restores its state through a Coder.
 */
package com.ixdaria.cardgame;

import com.ixdaria.coding.Codable;
import com.ixdaria.coding.Coder;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.notification.NotificationCenter;
import com.ixdaria.notification.NotificationCenterAware;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for all card games. Handles various conventions and
 * assumptions of how card games work, as well as various common
 * needs like delegate callbacks and storing shared things like
 * players and game options.
 */
public abstract class CardGame<HandType extends CardGameHand, OptionsType extends CardGameOptions>
        implements NotificationCenterAware, Codable {
    private static final Logger logger = LoggerFactory.getLogger(CardGame.class.getSimpleName());

    protected HandType currentHand;
    protected OptionsType options;
    protected List<Player> players;
    protected Player dealer;
    protected NotificationCenter notificationCenter;
    protected CardGameDelegate cardGameDelegate;
    protected boolean multiplayer;
    /**
     * Transient and not encoded, so a restored game has no validator until setActionValidator is
     * called again.
     */
    protected transient ActionValidator actionValidator;

    public CardGame(List<Player> players, OptionsType options) {
        // Runs the no-arg constructor first so the notification center injection is requested
        // before the fields are set.
        this();

        this.players = players;
        this.options = options;
    }

    public CardGame() {
        // The notification center arrives by injection into the named field rather than through
        // the constructor; startGame uses it, so it must be set by then.
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
    }

    public void continueGame() {
        // Nothing by default
    }

    public void startGame() {
        logger.trace(this.getClass().getSimpleName() + ".Started");

        notificationCenter.postNotification("GameDidStartNotification", this, null);
    }

    protected void startNewHand() {
        // A delegate, when set, takes over deck preparation entirely and the local
        // create-and-shuffle path is skipped.
        if (this.cardGameDelegate != null) {
            this.cardGameDelegate.prepareDeckForNewHandInGame(this);
        } else {
            List<Card> deck = createDeck();

            CardGameUtils.shuffleDeck(deck);

            startNewHandWithShuffledDeck(deck);
        }
    }

    public boolean isMultiplayer() {
        // A debug constant can make every game report itself as multiplayer regardless of the
        // stored flag.
        return multiplayer || CardGameDebugConstants.FakeMultiplayerInSinglePlayer;
    }

    // Subclasses provide the deck used for a new hand.
    //
    public abstract List<Card> createDeck();

    public abstract void startNewHandWithShuffledDeck(List<Card> deck);

    public abstract boolean isGameOver();

    public void requestPlayInGame(Player player, List<Action> actions) {
        // The validator records the offered actions before the player is asked, because a player
        // may answer at once; CardGameAIPlayer calls playAction from inside makePlayInGame, so
        // validation would otherwise find no pending play.
        if (actionValidator != null) {
            actionValidator.playerHasAvailableActions(this, player, actions);
        }

        player.makePlayInGame(this, actions);
    }

    protected boolean validateAction(Player player, Action action) {
        // With no validator every action counts as valid; a rejected one is logged, and false
        // tells the caller to skip it.
        if (actionValidator != null && !actionValidator.validateAction(this, player, action)) {
            logger.error("{}: attempt to play invalid action, ignoring\nPlayer: {}\nAction: {}", this.getClass().getSimpleName(), player, action);
            return false;
        }

        return true;
    }

    public abstract void playAction(Player player, Action action);

    public Player playerWithPosition(PlayerPosition position) {
        // Returns the first player at the position, or null when none matches.
        for (Player player : players) {
            if (player.getPosition() == position) {
                return player;
            }
        }

        return null;
    }

    public Player partnerForPlayer(Player player) {
        // Some games partner up players, default of null means no partnerships
        return null;
    }

    public abstract boolean playerDidWin(Player player);
    public abstract int scoreForPlayer(Player player);

    public HandType getCurrentHand() {
        return currentHand;
    }

    public void setCurrentHand(HandType currentHand) {
        this.currentHand = currentHand;
    }

    public void setCardGameDelegate(CardGameDelegate delegate) {
        this.cardGameDelegate = delegate;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public OptionsType getOptions() {
        return options;
    }

    public void setOptions(OptionsType options) {
        this.options = options;
    }

    public List<Player> getPlayers() {
        return players;
    }

    public void setPlayers(List<Player> players) {
        this.players = players;
    }

    public Player getDealer() {
        return dealer;
    }

    public void setDealer(Player dealer) {
        this.dealer = dealer;
    }

    public void setMultiplayer(boolean multiplayer) {
        this.multiplayer = multiplayer;
    }

    public ActionValidator getActionValidator() {
        return actionValidator;
    }

    public void setActionValidator(ActionValidator validator) {
        this.actionValidator = validator;
    }

    @Override
    public void initializeWithCoder(Coder coder) {
        // Keys must match those written in encodeWithCoder; the casts are unchecked, so a
        // mismatched stored type surfaces later as a ClassCastException where the field is used.
        currentHand = (HandType) coder.decodeObject("currentHand");
        options = (OptionsType) coder.decodeObject("options");
        multiplayer = coder.decodeBoolean("multiplayer");
        players = (List) coder.decodeObject("players");
        dealer = (Player) coder.decodeObject("dealer");
    }

    @Override
    public void encodeWithCoder(Coder coder) {
        // The delegate, notification center and validator are not encoded.
        coder.encodeObject("currentHand", currentHand);
        coder.encodeObject("options", options);
        coder.encodeBoolean("multiplayer", multiplayer);
        coder.encodeObject("players", players);
        coder.encodeObject("dealer", dealer);
    }
}
