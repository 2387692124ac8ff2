package com.ixdaria.cardgame.euchre;

import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.PlayCardAction;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.Suit;
import com.ixdaria.cardgame.euchre.action.CallTrumpAction;
import com.ixdaria.cardgame.euchre.action.CallTrumpAndGoAloneAction;
import com.ixdaria.cardgame.euchre.action.DiscardCardAction;
import com.ixdaria.cardgame.euchre.action.OrderUpTrumpAction;
import com.ixdaria.cardgame.euchre.action.OrderUpTrumpAndGoAloneAction;
import com.ixdaria.cardgame.euchre.action.PassAction;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.SequentialNotifyingNotificationCenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The hand's rules, played with fixed decks: seat 3 deals, so seat 0 is first to act and leads.
 */
public class EuchreHandRulesTest {

    /** Keeps the actions it is offered; the test plays for it. */
    static class ScriptedPlayer extends Player {
        List<Action> offered = new ArrayList<>();

        @Override
        public void makePlayInGame(CardGame<?, ?> game, List<Action> actions) {
            offered = actions;
        }
    }

    // Seat 0 holds the five best hearts.
    static final String[] MarchDeck = {
            "JH JD AH KH QH", "AS KS QS JS 9S", "AC KC QC JC TC", "AD KD QD TD 9D", "9C 9H TH", "TS" };
    // Seat 0 makes three tricks with hearts trump and first cards played.
    static final String[] OnePointDeck = {
            "JH JD AH 9C 9S", "AS KS QS JS AC", "KC QC JC TC AD", "KD QD TD 9D 9H", "TH QH KH", "TS" };
    // Seat 1 holds the left bower and seat 2 the right.
    static final String[] BowerDeck = {
            "AH KH QH 9C 9S", "JD KD AS KS QS", "JH AC KC QC JC", "AD QD TD 9D TC", "9H TH JS", "TS" };
    // Seat 0 holds the left bower and three hearts under seat 2's right bower, and the ace of spades.
    static final String[] AutoplayDeck = {
            "JD AH KH QH AS", "KS QS JS TS TC", "JH AC KC QC JC", "AD KD QD TD 9D", "9C TH 9H", "9S" };

    List<ScriptedPlayer> players;
    EuchreGameOptions options;
    EuchreGame game;

    @Before
    public void setUp() {
        DependencyInjector.reset();
        DependencyInjector.registerObject(new SequentialNotifyingNotificationCenter(), "NotificationCenter");

        players = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            players.add(new ScriptedPlayer());
        }
        options = new EuchreGameOptions();
    }

    /** Deals the deck the way EuchreHand does: 3-2-3-2, then 2-3-2-3, kitty, turned card. */
    static List<Card> deck(String[] hands) {
        List<List<Card>> cards = new ArrayList<>();
        for (String hand : hands) {
            List<Card> list = new ArrayList<>();
            for (String code : hand.split(" ")) {
                list.add(new Card(code));
            }
            cards.add(list);
        }

        int[] firstRound = { 3, 2, 3, 2 };
        List<Card> deck = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            deck.addAll(cards.get(i).subList(0, firstRound[i]));
        }
        for (int i = 0; i < 4; i++) {
            deck.addAll(cards.get(i).subList(firstRound[i], 5));
        }
        deck.addAll(cards.get(4));
        deck.addAll(cards.get(5));
        return deck;
    }

    /** Every hand is dealt from the deck with seat 3 dealing. */
    void startGame(String[] hands) {
        game = new EuchreGame(new ArrayList<>(players), options);
        game.setCardGameDelegate(g -> {
            g.setDealer(players.get(3));
            g.startNewHandWithShuffledDeck(deck(hands));
        });
        game.startGame();
    }

    EuchreHand hand() {
        return game.getCurrentHand();
    }

    void play(Action action) {
        game.playAction(hand().getCurrentPlayer(), action);
    }

    void passAround(int count) {
        for (int i = 0; i < count; i++) {
            play(new PassAction());
        }
    }

    /** Each player plays the first card offered until the hand ends. */
    void playFirstCards() {
        EuchreHand hand = hand();
        while (!hand.handOver()) {
            play(((ScriptedPlayer) hand.getCurrentPlayer()).offered.get(0));
        }
    }

    ScriptedPlayer current() {
        return (ScriptedPlayer) hand().getCurrentPlayer();
    }

    @Test
    public void trumpMustBeFollowedWithTheLeftBowerAndTheRightBowerWins() {
        startGame(BowerDeck);
        passAround(4);
        play(new CallTrumpAction(Suit.Hearts));

        play(new PlayCardAction(new Card("AH")));
        // The jack of diamonds is a heart now: the only card that follows.
        assertEquals(Arrays.asList(new PlayCardAction(new Card("JD"))), current().offered);
        play(new PlayCardAction(new Card("JD")));
        assertEquals(Arrays.asList(new PlayCardAction(new Card("JH"))), current().offered);
        play(new PlayCardAction(new Card("JH")));
        // Seat 3 has no hearts and may play anything.
        assertEquals(5, current().offered.size());
        play(new PlayCardAction(new Card("TC")));

        assertSame(players.get(2), hand().getCompletedTricks().get(0).getWinner());
        assertSame(players.get(2), hand().getCurrentPlayer());
        assertEquals(1, hand().tricksForTeam(players.get(0)));
        assertEquals(0, hand().tricksForOpposingTeam(players.get(0)));
    }

    @Test
    public void pointsForMakersAndDefenders() {
        startGame(MarchDeck);
        passAround(4);
        play(new CallTrumpAction(Suit.Hearts));
        playFirstCards();
        // All five tricks: 2
        assertEquals(2, game.getScore1());

        passAround(4);
        play(new CallTrumpAndGoAloneAction(Suit.Hearts));
        assertEquals(3, hand().getActivePlayers().size());
        playFirstCards();
        // All five alone: 4
        assertEquals(6, game.getScore1());

        passAround(7);
        // The dealer calls hearts against seat 0's hearts and is euchred: 2 to the defenders.
        play(new CallTrumpAction(Suit.Hearts));
        EuchreHand euchredHand = hand();
        playFirstCards();
        assertTrue(euchredHand.playerDidWinHand(players.get(0)));
        assertFalse(euchredHand.playerDidWinHand(players.get(3)));
        assertEquals(8, game.getScore1());
        assertEquals(0, game.getScore2());
        assertFalse(game.isGameOver());

        passAround(4);
        play(new CallTrumpAndGoAloneAction(Suit.Hearts));
        playFirstCards();
        // 12 to 0 ends the game.
        assertTrue(game.isGameOver());
        assertEquals(Arrays.asList(players.get(0), players.get(2)), game.getWinningPlayers());
    }

    @Test
    public void threeTricksMakeOnePoint() {
        startGame(OnePointDeck);
        passAround(4);
        play(new CallTrumpAction(Suit.Hearts));
        playFirstCards();

        assertEquals(1, game.getScore1());
        assertEquals(0, game.getScore2());
    }

    @Test
    public void orderingUpGivesTheDealerTheTurnedCardToDiscard() {
        startGame(MarchDeck);
        play(new PassAction());
        assertTrue(current().offered.contains(new OrderUpTrumpAndGoAloneAction()));
        play(new OrderUpTrumpAction());

        assertEquals(EuchreHandGameplayStage.DiscardStage, hand().getCurrentStage());
        assertSame(players.get(3), hand().getCurrentPlayer());
        assertEquals(6, current().offered.size());
        play(new DiscardCardAction(new Card("TS")));

        assertEquals(Suit.Spades, hand().getTrumpSuit());
        assertEquals(new Card("TS"), hand().getDiscardedCard());
        assertEquals(5, hand().getHandForPlayer(players.get(3)).getCards().size());
        assertSame(players.get(0), hand().getCurrentPlayer());
    }

    @Test
    public void canadianLonerPlaysAloneWithoutThePickup() {
        options.setCanadianLoner(true);
        startGame(MarchDeck);
        play(new PassAction());
        // The dealer's partner is offered no separate alone.
        assertFalse(current().offered.contains(new OrderUpTrumpAndGoAloneAction()));
        play(new OrderUpTrumpAction());

        assertTrue(hand().isSolo());
        assertSame(players.get(1), hand().getTrumpPlayer());
        assertFalse(hand().getActivePlayers().contains(players.get(3)));
        assertEquals(EuchreHandGameplayStage.PlayCardsStage, hand().getCurrentStage());
        assertEquals(5, hand().getHandForPlayer(players.get(3)).getCards().size());
    }

    @Test
    public void allPassingEndsTheHandUnlessTheDealerIsStuck() {
        startGame(MarchDeck);
        passAround(7);
        assertTrue(current().offered.contains(new PassAction()));
        EuchreHand passedHand = hand();
        play(new PassAction());

        assertTrue(passedHand.handOver());
        assertNull(passedHand.getTrumpPlayer());
        assertEquals(0, game.getScore1() + game.getScore2());
        assertTrue(hand() != passedHand);

        options.setStickTheDealer(true);
        startGame(MarchDeck);
        passAround(7);
        assertSame(players.get(3), hand().getCurrentPlayer());
        assertFalse(current().offered.contains(new PassAction()));
        assertEquals(6, current().offered.size());
    }

    @Test
    public void aiCountsTrumpDrawnFromTheLoneMakersOpponents() {
        startGame(MarchDeck);
        passAround(4);
        play(new CallTrumpAndGoAloneAction(Suit.Hearts));

        EuchreAIPlayerHelperVals auxVals = new EuchreAIPlayerHelperVals();
        auxVals.setTrumpSuit(Suit.Hearts);
        auxVals.setLeadSuit(Suit.Hearts);
        // Seat 0 leads trump alone; both opponents, seats 1 and 3, follow with trump.
        List<Card> trick = Arrays.asList(new Card("JH"), new Card("9H"), new Card("TH"));
        Outcome outcome = new EuchreAIEngine().expectedOutcomeOfTrick(trick, hand(), 0, 0, null, auxVals);

        assertEquals(2.0, outcome.opponentTrumpDrawn, 0);
        assertEquals(0.0, outcome.partnerTrumpDrawn, 0);
    }

    @Test
    public void autoplayableOnceTheRestOfTheHandIsDecided() {
        startGame(AutoplayDeck);
        passAround(4);
        play(new CallTrumpAction(Suit.Hearts));
        hand().setAllowsAutoplay(true);
        for (String card : new String[]{"AS", "KS", "AC", "AD"}) {
            play(new PlayCardAction(new Card(card)));
        }
        // Seat 0 holds only trumps, but seat 2's right bower beats them.
        assertFalse(hand().isAutoplayable());
        for (String card : new String[]{"QH", "QS", "JH", "KD"}) {
            play(new PlayCardAction(new Card(card)));
        }
        // Seat 2 leads; seat 0's trumps, the left bower among them, are the only ones left.
        assertTrue(hand().isAutoplayable());
        hand().setAllowsAutoplay(false);
        assertFalse(hand().isAutoplayable());
        playFirstCards();

        // The same deal again: the right bower falls at once; seat 0's ace of spades is unbeaten but no trump.
        passAround(4);
        play(new CallTrumpAction(Suit.Hearts));
        hand().setAllowsAutoplay(true);
        play(new PlayCardAction(new Card("QH")));
        for (int i = 0; i < 3; i++) {
            play(current().offered.get(0));
        }
        assertFalse(hand().isAutoplayable());
        while (hand().getCompletedTricks().size() < 4) {
            play(current().offered.get(0));
        }
        // One card each, none of them trump.
        assertTrue(hand().isAutoplayable());
    }
}
