package com.ixdaria.cardgame.euchre;

import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGameHand;
import com.ixdaria.cardgame.PlayCardAction;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.PlayerHand;
import com.ixdaria.cardgame.Suit;
import com.ixdaria.cardgame.Trick;
import com.ixdaria.cardgame.euchre.action.CallTrumpAction;
import com.ixdaria.cardgame.euchre.action.CallTrumpAndGoAloneAction;
import com.ixdaria.cardgame.euchre.action.DiscardCardAction;
import com.ixdaria.cardgame.euchre.action.OrderUpTrumpAction;
import com.ixdaria.cardgame.euchre.action.OrderUpTrumpAndGoAloneAction;
import com.ixdaria.cardgame.euchre.action.PassAction;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.coding.Coder;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.NotificationCenter;
import com.ixdaria.notification.NotificationCenterAware;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One Euchre deal. Players are listed from the dealer's left, so the dealer is index 3 and the
 * dealer's partner index 1; partners sit two apart. The hand runs the order-up round, the call
 * round, the dealer's discard and five tricks, and posts its events through the game's
 * notification center.
 */
public class EuchreHand extends CardGameHand<EuchreGame, PlayerHand> implements NotificationCenterAware {
    private static final Logger logger = LoggerFactory.getLogger(EuchreHand.class.getSimpleName());

    private static final int TricksPerHand = 5;

    // Cards dealt to each player in the first round, from the dealer's left; the second round
    // deals the rest of five.
    private static final int[] CardsPerHandFirstRound = { 3, 2, 3, 2 };

    private List<Card> dummyCards = new ArrayList<>();
    private Card trumpCard;
    private Suit trumpSuit = Suit.None;
    private Player trumpPlayer;
    private boolean solo;
    private Card discardedCard;
    private EuchreHandGameplayStage currentStage;
    private int passCount;
    private transient NotificationCenter notificationCenter;

    public EuchreHand() {
        // Injected like the game's, so a decoded hand posts through the same center.
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
    }

    /**
     * Deals the 24-card deck in packets of 3-2-3-2 then 2-3-2-3; of the last four cards, three
     * stay face down and the last is turned up.
     */
    public EuchreHand(List<Player> playersFromLeftOfDealer, EuchreGame game, List<Card> deck) {
        this();

        this.game = game;
        this.players = new ArrayList<>(playersFromLeftOfDealer);

        for (Player player : players) {
            playerHands.add(new PlayerHand(player));
        }

        int deckIndex = 0;
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < players.size(); i++) {
                int count = (round == 0) ? CardsPerHandFirstRound[i] : 5 - CardsPerHandFirstRound[i];

                for (int j = 0; j < count; j++) {
                    Card card = deck.get(deckIndex++);
                    playerHands.get(i).getCards().add(card);
                    playerHands.get(i).getInitialCards().add(card);
                }
            }
        }

        dummyCards.addAll(deck.subList(deckIndex, deckIndex + 3));
        trumpCard = deck.get(deckIndex + 3);
    }

    public void startHand() {
        currentStage = EuchreHandGameplayStage.OrderUpTrumpStage;
        currentPlayer = players.get(0);
        currentTrick = new Trick(currentPlayer);

        continuePlay();
    }

    /**
     * Nothing is rebuilt after a load: the coder restores the whole hand, and continuePlay asks the
     * current player again.
     */
    public void setupContinuedGame() {
        logger.debug("Continuing hand at stage {} with {}", currentStage, currentPlayer);
    }

    public void continuePlay() {
        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put(CardGameNotifications.UserInfoPlayerKey, currentPlayer);
        userInfo.put(CardGameNotifications.UserInfoHandKey, this);

        notificationCenter.postNotification("PlayerTurnDidStartNotification", game, userInfo);
        notificationCenter.postNotification("PlayerDidReceiveActionRequestNotification", game, userInfo);

        game.requestPlayInGame(currentPlayer, validActions());
    }

    private List<Action> validActions() {
        List<Action> actions = new ArrayList<>();

        switch (currentStage) {
            case OrderUpTrumpStage:
                actions.add(new PassAction());
                actions.add(new OrderUpTrumpAction());
                // A Canadian loner's order-up is alone already.
                if (!(game.getOptions().isCanadianLoner() && currentPlayer == partnerOf(getDealer()))) {
                    actions.add(new OrderUpTrumpAndGoAloneAction());
                }
                break;
            case CallTrumpStage:
                if (!(game.getOptions().isStickTheDealer() && currentPlayer == getDealer())) {
                    actions.add(new PassAction());
                }
                for (Suit suit : Suit.realSuits()) {
                    if (suit != trumpCard.getSuit()) {
                        actions.add(new CallTrumpAction(suit));
                        actions.add(new CallTrumpAndGoAloneAction(suit));
                    }
                }
                break;
            case DiscardStage:
                for (Card card : getHandForPlayer(currentPlayer).getCards()) {
                    actions.add(new DiscardCardAction(card));
                }
                break;
            case PlayCardsStage:
                List<Card> cards = getHandForPlayer(currentPlayer).getCards();
                List<Card> playable = new ArrayList<>();

                // A player must follow the led suit if able; the left bower belongs to trump.
                if (!currentTrick.getCards().isEmpty()) {
                    Suit ledSuit = EuchreUtils.effectiveSuit(currentTrick.getCards().get(0), trumpSuit);

                    for (Card card : cards) {
                        if (EuchreUtils.effectiveSuit(card, trumpSuit) == ledSuit) {
                            playable.add(card);
                        }
                    }
                }

                for (Card card : (playable.isEmpty() ? cards : playable)) {
                    actions.add(new PlayCardAction(card));
                }
                break;
        }

        return actions;
    }

    /**
     * Applies the current player's action, moves play on, then posts what happened.
     */
    public void playAction(Action action) {
        Player player = currentPlayer;
        EuchreHandGameplayStage stage = currentStage;
        Trick trickBefore = currentTrick;
        Trick endedTrick = null;

        turn++;

        if (action instanceof PassAction) {
            passCount++;

            if (passCount < 4) {
                currentPlayer = nextPlayer(player, players);
            } else if (currentStage == EuchreHandGameplayStage.OrderUpTrumpStage) {
                // Everyone passed the turned card: it is turned down and the call round starts.
                passCount = 0;
                currentStage = EuchreHandGameplayStage.CallTrumpStage;
                currentPlayer = players.get(0);
            } else {
                // Everyone passed twice: nobody makes trump and the hand is over.
                currentPlayer = null;
            }
        } else if (action instanceof OrderUpTrumpAction || action instanceof OrderUpTrumpAndGoAloneAction) {
            boolean canadianLoner = game.getOptions().isCanadianLoner() && player == partnerOf(getDealer());

            setTrump(player, trumpCard.getSuit(), action instanceof OrderUpTrumpAndGoAloneAction || canadianLoner);

            if (getActivePlayers().contains(getDealer())) {
                // The dealer takes the turned card and discards one.
                getHandForPlayer(getDealer()).getCards().add(trumpCard);
                currentStage = EuchreHandGameplayStage.DiscardStage;
                currentPlayer = getDealer();
            } else {
                startPlayingCards();
            }
        } else if (action instanceof CallTrumpAction) {
            setTrump(player, ((CallTrumpAction) action).getSuit(), false);
            startPlayingCards();
        } else if (action instanceof CallTrumpAndGoAloneAction) {
            setTrump(player, ((CallTrumpAndGoAloneAction) action).getSuit(), true);
            startPlayingCards();
        } else if (action instanceof DiscardCardAction) {
            discardedCard = ((DiscardCardAction) action).getCard();
            getHandForPlayer(player).getCards().remove(discardedCard);
            startPlayingCards();
        } else if (action instanceof PlayCardAction) {
            Card card = ((PlayCardAction) action).getCard();
            getHandForPlayer(player).getCards().remove(card);
            currentTrick.getCards().add(card);

            if (currentTrick.getCards().size() < getActivePlayers().size()) {
                currentPlayer = nextPlayer(player, getActivePlayers());
            } else {
                endedTrick = currentTrick;
                endedTrick.setWinner(winnerOfTrick(endedTrick));
                completedTricks.add(endedTrick);

                if (completedTricks.size() < TricksPerHand) {
                    // The trick's winner leads the next one.
                    currentPlayer = endedTrick.getWinner();
                    currentTrick = new Trick(currentPlayer);
                } else {
                    currentPlayer = null;
                }
            }
        } else {
            logger.error("Unknown action {}", action);
        }

        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put(CardGameNotifications.UserInfoPlayerKey, player);
        userInfo.put(CardGameNotifications.UserInfoPlayerActionKey, action);
        userInfo.put(CardGameNotifications.UserInfoHandKey, this);
        userInfo.put(CardGameNotifications.UserInfoHandStageKey, stage);
        notificationCenter.postNotification("PlayerDidTakeActionNotification", game, userInfo);

        Map<String, Object> turnUserInfo = new HashMap<>();
        turnUserInfo.put(CardGameNotifications.UserInfoPlayerKey, player);
        turnUserInfo.put(CardGameNotifications.UserInfoHandKey, this);
        notificationCenter.postNotification("PlayerTurnDidEndNotification", game, turnUserInfo);

        if (endedTrick != null) {
            Map<String, Object> trickUserInfo = new HashMap<>();
            trickUserInfo.put(CardGameNotifications.UserInfoHandKey, this);
            trickUserInfo.put(CardGameNotifications.UserInfoTrickKey, endedTrick);
            trickUserInfo.put(CardGameNotifications.UserInfoTrickWinnerKey, endedTrick.getWinner());
            trickUserInfo.put(CardGameNotifications.UserInfoTricksLeftInHandKey, Integer.valueOf(TricksPerHand - completedTricks.size()));
            notificationCenter.postNotification("TrickDidEndNotification", game, trickUserInfo);
        }

        if (currentTrick != trickBefore) {
            Map<String, Object> trickUserInfo = new HashMap<>();
            trickUserInfo.put(CardGameNotifications.UserInfoHandKey, this);
            notificationCenter.postNotification("TrickDidStartNotification", game, trickUserInfo);
        }
    }

    private void setTrump(Player player, Suit suit, boolean alone) {
        trumpPlayer = player;
        trumpSuit = suit;
        solo = alone;
    }

    private void startPlayingCards() {
        // The first active player left of the dealer leads.
        currentStage = EuchreHandGameplayStage.PlayCardsStage;
        currentPlayer = getActivePlayers().get(0);
        currentTrick = new Trick(currentPlayer);
    }

    private Player nextPlayer(Player player, List<Player> order) {
        return order.get((order.indexOf(player) + 1) % order.size());
    }

    private Player partnerOf(Player player) {
        return players.get((players.indexOf(player) + 2) % players.size());
    }

    private Player winnerOfTrick(Trick trick) {
        List<Player> activePlayers = getActivePlayers();
        int leadIndex = activePlayers.indexOf(trick.getLeadPlayer());
        int winningIndex = 0;
        Card winningCard = trick.getCards().get(0);

        for (int i = 1; i < trick.getCards().size(); i++) {
            if (EuchreUtils.cardBeatsCard(trick.getCards().get(i), winningCard, trumpSuit)) {
                winningCard = trick.getCards().get(i);
                winningIndex = i;
            }
        }

        return activePlayers.get((leadIndex + winningIndex) % activePlayers.size());
    }

    @Override
    public boolean handOver() {
        return currentPlayer == null;
    }

    @Override
    public int getTotalTricksCount() {
        return TricksPerHand;
    }

    /**
     * With autoplay allowed, playing the highest playable card can't do worse than any other play
     * once the player to act holds one card, or once an active player holds only trumps higher than
     * every trump the other active players hold: that player takes every trick after the one under
     * way, whatever is played. Once true it stays true for the rest of the hand, so autoplay, asked
     * again at every action request, runs to the hand's end.
     */
    @Override
    public boolean isAutoplayable() {
        if (!allowsAutoplay) {
            return false;
        }

        if (getHandForPlayer(currentPlayer).getCards().size() == 1) {
            return true;
        }

        for (Player player : getActivePlayers()) {
            if (holdsOnlyUnbeatenTrumps(player)) {
                return true;
            }
        }

        return false;
    }

    private boolean holdsOnlyUnbeatenTrumps(Player player) {
        for (Card card : getHandForPlayer(player).getCards()) {
            if (!EuchreUtils.isTrumpCard(card, trumpSuit)) {
                return false;
            }

            // Only a higher trump beats a trump; the left bower is a trump through effectiveSuit.
            for (Player other : getActivePlayers()) {
                for (Card otherCard : getHandForPlayer(other).getCards()) {
                    if (other != player && EuchreUtils.cardBeatsCard(otherCard, card, trumpSuit)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Leaves out the lone maker's partner.
     */
    @Override
    public List<Player> getActivePlayers() {
        if (!solo) {
            return players;
        }

        List<Player> activePlayers = new ArrayList<>(players);
        activePlayers.remove(partnerOf(trumpPlayer));
        return activePlayers;
    }

    public boolean isPlayerOnTeamWithPlayer(Player player, Player otherPlayer) {
        return players.indexOf(player) % 2 == players.indexOf(otherPlayer) % 2;
    }

    /**
     * Tricks won so far by the player and their partner.
     */
    public int tricksForTeam(Player player) {
        int count = 0;

        for (Trick trick : completedTricks) {
            if (isPlayerOnTeamWithPlayer(trick.getWinner(), player)) {
                count++;
            }
        }

        return count;
    }

    public int tricksForOpposingTeam(Player player) {
        return completedTricks.size() - tricksForTeam(player);
    }

    /**
     * The makers win with three tricks or more, otherwise the defenders win. Nobody wins a hand
     * that everyone passed.
     */
    public boolean playerDidWinHand(Player player) {
        if (trumpPlayer == null) {
            return false;
        }

        boolean makersWon = tricksForTeam(trumpPlayer) >= 3;

        return isPlayerOnTeamWithPlayer(player, trumpPlayer) == makersWon;
    }

    /**
     * 1 for the makers' three or four tricks, 2 for all five (4 alone), 2 to the defenders for a
     * euchre.
     */
    public int getPointsForWinner() {
        if (trumpPlayer == null) {
            return 0;
        }

        int makerTricks = tricksForTeam(trumpPlayer);

        if (makerTricks < 3) {
            return 2;
        } else if (makerTricks < TricksPerHand) {
            return 1;
        }

        return solo ? 4 : 2;
    }

    public List<Card> dummyCards() {
        return dummyCards;
    }

    public Card getTrumpCard() {
        return trumpCard;
    }

    /**
     * Suit.None until trump is made.
     */
    public Suit getTrumpSuit() {
        return trumpSuit;
    }

    /**
     * The maker, or null while nobody has made trump.
     */
    public Player getTrumpPlayer() {
        return trumpPlayer;
    }

    public boolean isSolo() {
        return solo;
    }

    public Card getDiscardedCard() {
        return discardedCard;
    }

    public EuchreHandGameplayStage getCurrentStage() {
        return currentStage;
    }

    @Override
    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    @Override
    public void initializeWithCoder(Coder coder) {
        super.initializeWithCoder(coder);

        dummyCards = new ArrayList<>(coder.<List<Card>>decodeObject("dummyCards"));
        trumpCard = coder.decodeObject("trumpCard");
        trumpSuit = coder.decodeEnum("trumpSuit", Suit.class);
        trumpPlayer = coder.decodeObject("trumpPlayer");
        solo = coder.decodeBoolean("solo");
        discardedCard = coder.decodeObject("discardedCard");
        currentStage = coder.decodeEnum("currentStage", EuchreHandGameplayStage.class);
        passCount = coder.decodeInt("passCount");
    }

    @Override
    public void encodeWithCoder(Coder coder) {
        super.encodeWithCoder(coder);

        coder.encodeObject("dummyCards", dummyCards);
        coder.encodeObject("trumpCard", trumpCard);
        coder.encodeEnum("trumpSuit", trumpSuit);
        coder.encodeObject("trumpPlayer", trumpPlayer);
        coder.encodeBoolean("solo", solo);
        coder.encodeObject("discardedCard", discardedCard);
        coder.encodeEnum("currentStage", currentStage);
        coder.encodeInt("passCount", passCount);
    }
}
