/*
 * chooseBestActionInGame picks a branch from the kind of the first available action: card play,
 * discard, the order-up stage, or otherwise the call round. Both bidding branches score the hand
 * with trumpPoints and pass the score to choose, which compares it with a threshold set by the
 * trump-call strategy. Card play and discards rank cards with strength. The strategy is the only
 * state of its own, and it is saved and restored through the Coder.
 */
package com.ixdaria.cardgame.euchre;

import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGameAIEngine;
import com.ixdaria.cardgame.PlayCardAction;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.Rank;
import com.ixdaria.cardgame.Suit;
import com.ixdaria.cardgame.euchre.action.CallTrumpAction;
import com.ixdaria.cardgame.euchre.action.CallTrumpAndGoAloneAction;
import com.ixdaria.cardgame.euchre.action.DiscardCardAction;
import com.ixdaria.cardgame.euchre.action.OrderUpTrumpAction;
import com.ixdaria.cardgame.euchre.action.OrderUpTrumpAndGoAloneAction;
import com.ixdaria.cardgame.euchre.action.PassAction;
import com.ixdaria.coding.Coder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The classic rule-based Euchre AI, the control side of the weights tests: it counts trump points
 * to make trump, throws off its weakest card, and follows the usual card play of taking a trick
 * cheaply unless the partner already holds it. It loads no weights.
 */
public class ClassicEuchreAIEngine extends CardGameAIEngine<EuchreGame> {

    /**
     * Conservative is the default, and it is kept when decoded data has no "trumpCallStrategy"
     * key.
     */
    private EuchreTrumpCallStrategy trumpCallStrategy = EuchreTrumpCallStrategy.Conservative;

    public void setTrumpCallStrategy(EuchreTrumpCallStrategy strategy) {
        trumpCallStrategy = strategy;
    }

    @Override
    public Action chooseBestActionInGame(EuchreGame game, List<Action> availableActions) {
        EuchreHand hand = game.getCurrentHand();
        List<Card> cards = hand.getHandForPlayer(player).getCards();
        // Assumes every available action is of one kind, since only the first decides the branch.
        // An empty list throws here.
        Action first = availableActions.get(0);

        if (first instanceof PlayCardAction) {
            return new PlayCardAction(chooseCardToPlay(hand, cardsOfActions(availableActions)));
        }

        if (first instanceof DiscardCardAction) {
            return new DiscardCardAction(weakest(cardsOfActions(availableActions), hand.getTrumpSuit()));
        }

        if (hand.getCurrentStage() == EuchreHandGameplayStage.OrderUpTrumpStage) {
            Suit suit = hand.getTrumpCard().getSuit();
            double points = trumpPoints(cards, suit);
            // Scores the turned card on its own. For example, a turned jack of the trump suit is
            // worth 3.
            double turnedCardPoints = trumpPoints(List.of(hand.getTrumpCard()), suit);

            // The turned card goes to the dealer: it helps the dealer's team and hurts the others.
            if (hand.getDealer() == player) {
                // Example with 5 points in hand and a turned right bower worth 3: the dealer
                // scores 8, the dealer's partner 6.5, and an opponent 3.5.
                points += turnedCardPoints;
            } else if (hand.isPlayerOnTeamWithPlayer(hand.getDealer(), player)) {
                points += turnedCardPoints / 2;
            } else {
                points -= turnedCardPoints / 2;
            }

            return choose(availableActions, points, new OrderUpTrumpAction(), new OrderUpTrumpAndGoAloneAction(), cards, suit);
        }

        Suit bestSuit = null;
        // -1 is below any score, since trumpPoints never goes negative, so the first
        // CallTrumpAction always becomes best. Ties keep the earlier suit.
        double bestPoints = -1;
        for (Action action : availableActions) {
            if (action instanceof CallTrumpAction) {
                Suit suit = ((CallTrumpAction) action).getSuit();
                double points = trumpPoints(cards, suit);

                if (points > bestPoints) {
                    bestPoints = points;
                    bestSuit = suit;
                }
            }
        }

        return choose(availableActions, bestPoints, new CallTrumpAction(bestSuit), new CallTrumpAndGoAloneAction(bestSuit), cards, bestSuit);
    }

    private Action choose(List<Action> availableActions, double points, Action make, Action makeAlone, List<Card> cards, Suit suit) {
        // Each step of the strategy's intValue lowers the bar by 0.5. For example, intValue 1
        // gives 6.0 to make trump and 10.0 to go alone.
        double threshold = 6.5 - trumpCallStrategy.intValue() * 0.5;
        boolean holdsRightBower = cards.contains(new Card(suit, Rank.Jack));

        // Going alone needs 4 points over the threshold and either the right bower in hand or a
        // strategy declared after Conservative.
        if (points >= threshold + 4 && availableActions.contains(makeAlone)
                && (holdsRightBower || trumpCallStrategy.compareTo(EuchreTrumpCallStrategy.Conservative) > 0)) {
            return makeAlone;
        }

        // contains finds a match because Action equality compares the class and the suit or card.
        if (points >= threshold && availableActions.contains(make)) {
            return make;
        }

        // A dealer who may not pass names its best suit anyway.
        return availableActions.contains(new PassAction()) ? new PassAction() : make;
    }

    /**
     * Right bower 3, left bower 2.5, other trumps by rank from 2 (ace) down to 1 (nine), and 1
     * for each off-suit ace.
     */
    private double trumpPoints(List<Card> cards, Suit trump) {
        double points = 0;

        for (Card card : cards) {
            if (EuchreUtils.isTrumpCard(card, trump)) {
                // The left bower is a jack of another suit that isTrumpCard counts as trump, so it
                // scores 2.5. Other trumps score (intValue - 4) * 0.2, so a king scores (13 - 4) *
                // 0.2 = 1.8.
                points += (card.getRank() == Rank.Jack) ? (card.getSuit() == trump ? 3 : 2.5) : (card.getRank().intValue() - 4) * 0.2;
            } else if (card.getRank() == Rank.Ace) {
                points += 1;
            }
        }

        return points;
    }

    private Card chooseCardToPlay(EuchreHand hand, List<Card> playable) {
        Suit trump = hand.getTrumpSuit();
        List<Card> trickCards = hand.getCurrentTrick().getCards();

        if (trickCards.isEmpty()) {
            // Lead an off-suit ace, else the strongest card.
            for (Card card : playable) {
                if (card.getRank() == Rank.Ace && !EuchreUtils.isTrumpCard(card, trump)) {
                    return card;
                }
            }

            return strongest(playable, trump);
        }

        // Scans in play order, and a later card replaces the current winner only when
        // cardBeatsCard says it beats it.
        Card winningCard = trickCards.get(0);
        int winningIndex = 0;
        for (int i = 1; i < trickCards.size(); i++) {
            if (EuchreUtils.cardBeatsCard(trickCards.get(i), winningCard, trump)) {
                winningCard = trickCards.get(i);
                winningIndex = i;
            }
        }

        List<Player> activePlayers = hand.getActivePlayers();
        // The card at index i was played by the player i seats after the leader. With 4 players,
        // leader at index 3 and winningIndex 2, the winner is at (3 + 2) % 4 = 1.
        Player winningPlayer = activePlayers.get((activePlayers.indexOf(hand.getCurrentTrick().getLeadPlayer()) + winningIndex) % activePlayers.size());

        List<Card> winners = new ArrayList<>();
        for (Card card : playable) {
            if (EuchreUtils.cardBeatsCard(card, winningCard, trump)) {
                winners.add(card);
            }
        }

        // Take the trick as cheaply as possible, unless the partner already has it.
        if (winners.isEmpty() || hand.isPlayerOnTeamWithPlayer(winningPlayer, player)) {
            // When the trick cannot be won, or the partner is already winning it, the lowest card
            // is thrown away.
            return weakest(playable, trump);
        }

        // Otherwise plays the cheapest card that still takes the trick.
        return weakest(winners, trump);
    }

    private static int strength(Card card, Suit trump) {
        if (EuchreUtils.isTrumpCard(card, trump)) {
            // Off-suit cards score 2..14, other trumps 22..34, the left bower 39 and the right
            // bower 40. Any trump therefore outranks any off-suit card, and off-suit cards are
            // compared by rank alone, whatever suit was led.
            return (card.getRank() == Rank.Jack) ? (card.getSuit() == trump ? 40 : 39) : 20 + card.getRank().intValue();
        }

        return card.getRank().intValue();
    }

    private static Card weakest(List<Card> cards, Suit trump) {
        // get() throws on an empty list. The callers pass either the available cards or the
        // winners list, which is checked for emptiness first.
        return cards.stream().min(Comparator.comparingInt(card -> strength(card, trump))).get();
    }

    private static Card strongest(List<Card> cards, Suit trump) {
        return cards.stream().max(Comparator.comparingInt(card -> strength(card, trump))).get();
    }

    private static List<Card> cardsOfActions(List<Action> actions) {
        List<Card> cards = new ArrayList<>();

        for (Action action : actions) {
            // Any action that is not a PlayCardAction is cast to DiscardCardAction, so the list
            // must hold only these two kinds.
            cards.add((action instanceof PlayCardAction) ? ((PlayCardAction) action).getCard() : ((DiscardCardAction) action).getCard());
        }

        return cards;
    }

    @Override
    public void initializeWithCoder(Coder coder) {
        super.initializeWithCoder(coder);

        // Saved data without the key keeps the current strategy.
        if (coder.containsKey("trumpCallStrategy")) {
            trumpCallStrategy = coder.decodeEnum("trumpCallStrategy", EuchreTrumpCallStrategy.class);
        }
    }

    @Override
    public void encodeWithCoder(Coder coder) {
        super.encodeWithCoder(coder);

        coder.encodeEnum("trumpCallStrategy", trumpCallStrategy);
    }
}
