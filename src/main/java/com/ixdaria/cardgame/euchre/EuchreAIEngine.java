package com.ixdaria.cardgame.euchre;

import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.AiLevel;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGameAIEngine;
import com.ixdaria.cardgame.CardGameDebugConstants;
import com.ixdaria.cardgame.CardGameUtils;
import com.ixdaria.cardgame.PlayCardAction;
import com.ixdaria.cardgame.PlayerHand;
import com.ixdaria.cardgame.Rank;
import com.ixdaria.cardgame.Suit;
import com.ixdaria.cardgame.Trick;
import com.ixdaria.cardgame.euchre.action.CallTrumpAction;
import com.ixdaria.cardgame.euchre.action.CallTrumpAndGoAloneAction;
import com.ixdaria.cardgame.euchre.action.DiscardCardAction;
import com.ixdaria.cardgame.euchre.action.OrderUpTrumpAction;
import com.ixdaria.cardgame.euchre.action.OrderUpTrumpAndGoAloneAction;
import com.ixdaria.cardgame.euchre.action.PassAction;
import com.ixdaria.coding.Coder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Euchre AI that scores each valid action with weights loaded from a JSON resource. currentGame
 * and probsForCurrentTurn only hold values during one chooseBestActionInGame call.
 */
public class EuchreAIEngine extends CardGameAIEngine<EuchreGame> {
    private static final Logger logger = LoggerFactory.getLogger("EuchreAIEngine");

    protected enum EuchreAIGameSituation {
        DefendingNeedsOne, DefendingNeedsThree, PlayerCalledNeedsThree, PlayerCalledNeedsFive,
        PartnerCalledNeedsThree, PartnerCalledNeedsFive,
        OrderUpToSelf, OrderUpToPartner, OrderUpToOpponent,
        CallTrump,
        DiscardCard
    }

    EuchreTrumpCallStrategy trumpCallStrategy;

    // scratch variable
    EuchreGame currentGame;
    Action bestAction;

    // The computed probabilities of every player having a particular card
    EuchreAIPlayerCardProb probsForCurrentTurn;

    public EuchreAIEngine() {
        this.aiLevel = AiLevel.Hard;
    }

    @Override
    protected String getWeightsResourcePath() {
        return "/EuchreAIEngineWeights.json";
    }

    /**
     * Without the key the strategy stays null and getStrategy falls back to Conservative.
     */
    @Override
    public void initializeWithCoder(Coder aDecoder) {
        super.initializeWithCoder(aDecoder);
        if (aDecoder.containsKey("trumpCallStrategy")) {
            trumpCallStrategy = aDecoder.decodeEnum("trumpCallStrategy", EuchreTrumpCallStrategy.class);
        }
    }

    @Override
    public void encodeWithCoder(Coder anEncoder) {
        super.encodeWithCoder(anEncoder);
        // isHumanPartner is always written as false.
        anEncoder.encodeBoolean("isHumanPartner", false);

        if (trumpCallStrategy != null) {
            anEncoder.encodeEnum("trumpCallStrategy", trumpCallStrategy);
        }
    }

    /**
     * With no strategy set, Conservative is returned.
     */
    public EuchreTrumpCallStrategy getStrategy() {
        if (trumpCallStrategy != null) {
            return trumpCallStrategy;
        }

        if (currentGame != null && currentGame.isMultiplayer()) {
            return EuchreTrumpCallStrategy.Conservative;
        }
        return EuchreTrumpCallStrategy.Conservative;
    }

    /**
     * Reads currentGame, so it is only valid while chooseBestActionInGame has it set. Example with
     * weight 2 at 1.0, Conservative, in the call-trump stage: 2.65 + 0.15 + 0.50 = 3.30.
     * Aggressive gets nothing extra in that stage.
     */
    public float getPassThreshold() {
        float passThreshold = (float)getWeights().getMultiplicativeWeight(2) * 2.65f;
        switch (getStrategy()) {
            case VeryConservative:
                passThreshold += 0.3;
                break;
            case Conservative:
                passThreshold += .15;
                break;
            case Aggressive:
                passThreshold -= .15;
                break;
            default:
                break;
        }

        if (currentGame.getCurrentHand().getCurrentStage().equals(EuchreHandGameplayStage.CallTrumpStage)) {
            switch (getStrategy()) {
                case VeryConservative:
                    passThreshold += 0.6;
                    break;
                case Conservative:
                    passThreshold += 0.50;
                    break;
                case Normal:
                    passThreshold += 0.25;
                    break;
                default:
                    break;
            }
        }
        return passThreshold;
    }

    /**
     * Example with weight 3 at 1.0 and Normal: 3.9 + 0.2 = 4.1. Aggressive adds nothing.
     */
    public float getAloneThreshold() {
        float aloneThreshold = (float)getWeights().getMultiplicativeWeight(3) * 3.9f;
        switch (getStrategy()) {
            case VeryConservative:
                aloneThreshold += 0.6;
                break;
            case Conservative:
                aloneThreshold += 0.4;
                break;
            case Normal:
                aloneThreshold += 0.2; //fall through
            default:
                break;
        }
        return aloneThreshold;
    }

    /**
     * Scores every action, keeps all ties for the highest value and picks one at random.
     * validActions must not be empty. Actions scoring 0 still tie after the random scaling.
     */
    @Override
    public Action chooseBestActionInGame(EuchreGame aGame, List<Action> validActions) {
        double bestEV;
        List<Action> decisions;

        this.currentGame = aGame;

        PlayerHand hand = aGame.getCurrentHand().getHandForPlayer(this.player);
        if (logger.isTraceEnabled()) {
            logger.trace("\n\nPlayer {}", this.player.getName());
            StringBuilder sb = new StringBuilder();
            for (Card c : hand.getCards()) {
                sb.append(c);
                sb.append(" ");
            }
            logger.trace("Hand: {}\n",sb);

            for (int i1=0; i1<validActions.size(); ++i1) {
                logger.trace("{}. {}\n", i1 + 1, validActions.get(i1));
            }
        }

        long ts = System.currentTimeMillis();

        decisions = new ArrayList<>();
        decisions.add(validActions.get(0));
        bestEV = valueOfAction(validActions.get(0), aGame, validActions);
        logger.trace("{}, Value: {}", validActions.get(0), bestEV);

        for (int i=1; i<validActions.size(); ++i) {
            double EVi = valueOfAction(validActions.get(i), aGame, validActions);
            logger.trace("{}, Value: {}", validActions.get(i), EVi);
            if (EVi > bestEV) {
                decisions.clear();
                decisions.add(validActions.get(i));
                bestEV = EVi;
            } else {
                if (EVi == bestEV) {
                    decisions.add(validActions.get(i));
                }
            }
        }
        Action retval = null;
        // With the DEBUG property and ForceNonRandomAI, the first tied action is always taken,
        // which makes runs repeatable.
        if (System.getProperty("DEBUG") != null && CardGameDebugConstants.ForceNonRandomAI) {
            retval = decisions.get(0);
        }

        if (retval == null) {
            retval = decisions.size() == 1 ? decisions.get(0) : decisions.get(CardGameUtils.randomInt(decisions.size()));
        }

        long te = System.currentTimeMillis();

        logger.trace("think time: {} millis", te - ts);

        // Make sure everything is cleared after we search
        probsForCurrentTurn = null;
        this.currentGame = null;

        return retval;
    }

    /**
     * Scales the value by a fresh random factor on every call: randomInt(100) / 100 plus 1.25, 2.6
     * or 8.7 for Easy, Medium and Hard. The random part has the same width at every level, so it
     * matters most at Easy. A draw of 40 gives 9.1 at Hard. Negative values grow more negative,
     * and a value of 0 stays 0. Other levels return the value unscaled.
     */
    protected double valueOfAction(Action actionToEvaluate, EuchreGame game, List<Action> possActions) {
        double value;
        // Every action then scores 1, so all of them tie.
        if (System.getProperty("DEBUG") != null && CardGameDebugConstants.Euchre_FastAI) {
            return 1;
        }

        value = actualValueOfAction(actionToEvaluate, game, possActions);

        double coef = 0;
        if (aiLevel == AiLevel.Easy ) {
            coef = CardGameUtils.randomInt(100) / (double)100 + 1.25;
        } else if (aiLevel == AiLevel.Medium) {
            coef =  CardGameUtils.randomInt(100) / (double)100 + 2.6;
        } else if (aiLevel == AiLevel.Hard) {
            coef =  CardGameUtils.randomInt(100) / (double)100 + 8.7;
        } else {
            return value;
        }

        value *= coef;
        return value;
    }

    /**
     * Picks a per-situation entry, wrapping by the array length. The six-entry arrays used for
     * card play line up with ordinals 0 to 5, the only situations chosen there. DiscardCard
     * (ordinal 10) would wrap to entry 4.
     */
    protected int getWeight(int[] weights, EuchreAIGameSituation situation) {
        return weights[situation.ordinal() % weights.length];
    }

    protected double actualValueOfAction(Action actionToEvaluate, EuchreGame game, List<Action> possActions) {
        EuchreHand hand = game.getCurrentHand();
        PlayerHand playerHand = hand.getHandForPlayer(player);

        if (actionToEvaluate instanceof PassAction) {
            // The pass action has no real value returned from this function
            // The higher the value, the more likely the AI is to pass
            double passScore = getPassThreshold();
            if (hand.getCurrentStage().equals(EuchreHandGameplayStage.OrderUpTrumpStage)
                    && hand.getPlayers().indexOf(player) == 2) {
                passScore += 0.2 * getWeights().getMultiplicativeWeight(4); // I'm in the dealer position
            }

            if (game.getOptions().isCanadianLoner()
                    && hand.getCurrentStage().equals(EuchreHandGameplayStage.OrderUpTrumpStage)
                    && hand.getPlayers().indexOf(player) == 1) {
                passScore += 0.2 * getWeights().getMultiplicativeWeight(5); // Don't want to order up my partner if they might be going alone
            }

            if (game.getOptions().isStickTheDealer()
                    && hand.getCurrentStage().equals(EuchreHandGameplayStage.CallTrumpStage)
                    && hand.getPlayers().indexOf(player) == 2) {
                passScore += 0.2 * getWeights().getMultiplicativeWeight(6); // Again, don't want to leave the dealer with no winning options
            }

            if (game.scoreForOpponentsOfPlayer(player) == 9) {
                // I should take any shot I can to end the game
                passScore -= 0.4 * getWeights().getMultiplicativeWeight(7);
            }

            return passScore;
        }

        if (actionToEvaluate instanceof OrderUpTrumpAction || actionToEvaluate instanceof OrderUpTrumpAndGoAloneAction) {
            if (System.getProperty("DEBUG") != null && CardGameDebugConstants.Euchre_DontOrderUpTrump) {
                return -1000;
            }
            double orderUpValue;
            // As dealer we would hold our cards plus the turned card, so each one is tried as the
            // discard and the best resulting hand is kept. The tried discard counts as seen.
            if (hand.getDealer().equals(player)) {
                // We're ordering up ourselves as the dealer, so we need to test our hand, minus the card we would discard, plus the trump card we would pick up
                List<Card> testCards = new ArrayList<>(playerHand.getCards());
                testCards.add(hand.getTrumpCard());

                // Starting floor, so the first candidate discard sets the best value.
                double bestHandValue = -1000;
                // Find the card we'd discard afterward to compute the value of the hand
                for (int i=0; i<testCards.size(); i++) {
                    List<Card> discardTestCards = new ArrayList<>(testCards);
                    Card discardCard = discardTestCards.get(i); // Evaluate the hand with the best potential card discarded
                    discardTestCards.remove(i);
                    double handValue = valueOfHand(discardTestCards, hand.getTrumpCard().getSuit(),
                            Collections.singletonList(discardCard),
                            EuchreAIGameSituation.OrderUpToSelf) * getWeights().getMultiplicativeWeight(8);
                    if (handValue > bestHandValue) {
                        bestHandValue = handValue;
                    }
                }
                orderUpValue = bestHandValue;
            } else if (hand.getDealer().equals(game.partnerForPlayer(player))) {
                // With a Canadian loner, or when going alone, the turned card is passed as seen,
                // so it drops out of the cards ours must beat. Otherwise 70% of its value is added
                // for the partner picking it up.
                if (game.getOptions().isCanadianLoner() || actionToEvaluate instanceof OrderUpTrumpAndGoAloneAction) {
                    // Test our hand with the trump card added
                    orderUpValue = valueOfHand(playerHand.getCards(), hand.getTrumpCard().getSuit(),
                            Collections.singletonList(hand.getTrumpCard()),
                            EuchreAIGameSituation.OrderUpToPartner) * getWeights().getMultiplicativeWeight(11);
                } else {
                    orderUpValue = valueOfHand(playerHand.getCards(), hand.getTrumpCard().getSuit(),
                            new ArrayList<>(),
                            EuchreAIGameSituation.OrderUpToPartner)*getWeights().getMultiplicativeWeight(9) +
                            valueOfCard(hand.getTrumpCard(),
                                    playerHand.getCards(),
                                    hand.getTrumpCard().getSuit(), new ArrayList<Card>(), EuchreAIGameSituation.OrderUpToPartner)*.7 * getWeights().getMultiplicativeWeight(10);
                }
            } else {
                // Value the hand without the card, which goes to the opposing dealer
                double handValue = valueOfHand(playerHand.getCards(), hand.getTrumpCard().getSuit(),
                        new ArrayList<>(),
                        EuchreAIGameSituation.OrderUpToOpponent) * getWeights().getMultiplicativeWeight(12);
                // The turned card is valued against an empty hand, so every other card in the deck
                // counts as unseen.
                handValue -= valueOfCard(hand.getTrumpCard(), new ArrayList<>(),
                        hand.getTrumpCard().getSuit(), new ArrayList<Card>(),
                        EuchreAIGameSituation.OrderUpToOpponent) * getWeights().getMultiplicativeWeight(13);
                // However, we should be wary about passing to our partner if they are in the 'lead position'
                // because we wouldn't get a chance to call trump instead
                if (hand.getPlayers().get(0).equals(player)) {
                    // Find one of the other suits that we should have called instead
                    boolean foundBetterAlternate = false;
                    for (Suit altTrump : Suit.realSuits()) {
                        if (altTrump == hand.getTrumpCard().getSuit()) {
                            continue;
                        }
                        double alternateValue = valueOfHand(playerHand.getCards(), altTrump,
                                Collections.singletonList(hand.getTrumpCard()),
                                EuchreAIGameSituation.CallTrump) * getWeights().getMultiplicativeWeight(14);
                        if (alternateValue > handValue) {
                            foundBetterAlternate = true;
                            break;
                        }
                    }
                    if (foundBetterAlternate) {
                        handValue = 0;
                    }
                }
                orderUpValue = handValue;
            }

            // Strategies declared up to and including Conservative skip this alone unless they
            // hold the trump Jack, or the Jack is the turned card and the dealer is us or our
            // partner. compareTo depends on the enum's declaration order.
            if (actionToEvaluate instanceof OrderUpTrumpAndGoAloneAction) {
                Suit trump = hand.getTrumpCard().getSuit();
                // Conservative players skip going alone without the jack of trump, unless
                // that jack is the turned-up card and our team picks it up
                if (getStrategy().compareTo(EuchreTrumpCallStrategy.Conservative) <= 0
                        && !playerHand.getCards().contains(new Card(trump, Rank.Jack))
                        && (!hand.getTrumpCard().equals(new Card(trump, Rank.Jack))
                        || (!hand.getDealer().equals(player) && !game.partnerForPlayer(hand.getDealer()).equals(player)))) {
                    return 0;
                }
                // The +1 lets the alone beat a plain order-up with the same hand value. At or
                // below the threshold, or at a score of 8 or more, the alone scores 0.
                if (orderUpValue > getAloneThreshold() && game.scoreForPlayer(player) < 8) {
                    return orderUpValue + 1;
                }
                return 0;
            }
            return orderUpValue;
        }

        if (actionToEvaluate instanceof CallTrumpAction) {
            if (System.getProperty("DEBUG") != null && CardGameDebugConstants.Euchre_DontCallTrump) {
                return -1000;
            }

            // Test the action hand with an extra card as if we were picking up
            CallTrumpAction calltrumpAction = (CallTrumpAction)actionToEvaluate;
            // The turned card is passed as seen while the chosen suit is valued.
            return valueOfHand(playerHand.getCards(),
                    calltrumpAction.getSuit(), Collections.singletonList(hand.getTrumpCard()), EuchreAIGameSituation.CallTrump) * getWeights().getMultiplicativeWeight(15);
        }

        if (actionToEvaluate instanceof CallTrumpAndGoAloneAction) {
            if (System.getProperty("DEBUG") != null && CardGameDebugConstants.Euchre_DontCallTrump) {
                return -1000;
            }

            // Test the action hand with an extra card as if we were picking up
            CallTrumpAndGoAloneAction calltrumpAction = (CallTrumpAndGoAloneAction)actionToEvaluate;
            Suit trump = calltrumpAction.getSuit();
            double value = valueOfHand(playerHand.getCards(),
                    trump, Collections.singletonList(hand.getTrumpCard()), EuchreAIGameSituation.CallTrump) * getWeights().getMultiplicativeWeight(16);

            // Special-case here.  If a player is in the conservative strategy mode then we tend to
            // care about how many points are being protected and risked when we're going alone.
            // If we don't hold the jack of trump then we should just skip the alone.
            if (getStrategy().compareTo(EuchreTrumpCallStrategy.Conservative) <= 0) {
                if (!playerHand.getCards().contains(new Card(trump, Rank.Jack))) {
                    value = 0; // Might as well pass
                }
            }

            if (value > getAloneThreshold() && game.scoreForPlayer(player) < 8) {
                return value + 1; // Want to always prefer going alone if we can - it gives us a chance to net one extra point.
            }
            return 0;
        }

        if (actionToEvaluate instanceof DiscardCardAction) {
            Card targetDiscard = ((DiscardCardAction)actionToEvaluate).getCard();
            List<Card> testingHand = new ArrayList<>(playerHand.getCards());
            // remove(Object) drops the first equal card only.
            testingHand.remove(targetDiscard);

            return valueOfHand(testingHand, hand.getTrumpSuit(), Collections.singletonList(targetDiscard), EuchreAIGameSituation.DiscardCard);
        }

        if (actionToEvaluate instanceof PlayCardAction) {
            long ts = System.currentTimeMillis();

            // Card probabilities are built once per decision and shared by every PlayCardAction
            // scored in it. chooseBestActionInGame clears this cache, so the next turn recomputes.
            EuchreAIPlayerCardProb probs = probsForCurrentTurn;
            if (probs == null) {
                probs = new EuchreAIPlayerCardProb();
                probs.computeIntialProbsForHand(hand, player, getWeights());
                probsForCurrentTurn = probs;
            }
            long ts1 = System.currentTimeMillis();
            // We need the expected outcome given all possible hands that the opponents might have
            List<Card> testingTrick = new ArrayList<>(hand.getCurrentTrick().getCards());
            Card discard = ((PlayCardAction)actionToEvaluate).getCard();
            testingTrick.add(discard);

            EuchreAIPlayerHelperVals auxVals = new EuchreAIPlayerHelperVals();
            Suit trump = hand.getTrumpSuit();
            auxVals.setTrumpSuit(trump);
            // The lead suit is the effective suit of the first trick card, which is ours when we
            // lead. A led left bower therefore leads trump.
            auxVals.setLeadSuit(EuchreUtils.effectiveSuit(testingTrick.get(0), trump));
            auxVals.setLeadSuitCards(EuchreUtils.euchreCardsWithEffectiveSuit(auxVals.getLeadSuit(), trump));
            // The recursion walks lead-suit cards from the end of this list and trump cards from
            // the start, so the comparator order decides which card is tried first.
            Collections.sort(auxVals.getLeadSuitCards(), auxVals.euchreCardComparator(hand));
            auxVals.setTrumpSuitCards(EuchreUtils.euchreCardsWithEffectiveSuit(auxVals.getTrumpSuit(), trump));
            Collections.sort(auxVals.getTrumpSuitCards(),auxVals.euchreCardComparator(hand));
            EuchreAIGameSituation situation;
            // Players are compared by reference.
            if (hand.getTrumpPlayer() == getPlayer()) {
                situation = (hand.tricksForTeam(player) < 3) ? EuchreAIGameSituation.PlayerCalledNeedsThree : EuchreAIGameSituation.PlayerCalledNeedsFive;
            } else if (hand.getTrumpPlayer() == game.partnerForPlayer(player)) {
                situation = (hand.tricksForTeam(player) < 3) ? EuchreAIGameSituation.PartnerCalledNeedsThree : EuchreAIGameSituation.PartnerCalledNeedsFive;
            } else {
                situation = (hand.tricksForTeam(player) < 1) ? EuchreAIGameSituation.DefendingNeedsOne : EuchreAIGameSituation.DefendingNeedsThree;
            }

            // Compute the total probs for each player having a card
            for (int i=0; i<4; ++i) {
                double prob = 0;
                for (int j=0; j<24; ++j) {
                    prob += probs.probForCardId(j, i);
                }
                auxVals.getTotalProbs()[i] = prob;
            }
            // Starts with the active player after us, since our card is already last in
            // testingTrick.
            Outcome result = expectedOutcomeOfTrick(testingTrick, hand,
                    (hand.getActivePlayers().indexOf(player)+1) % hand.getActivePlayers().size(),
                    hand.getActivePlayers().indexOf(player),
                    probs,
                    auxVals);
            long ts2 = System.currentTimeMillis();
            // Value of the hand left after playing this card
            List<Card> handTest = new ArrayList<>(playerHand.getCards());
            handTest.remove(discard);

            List<Card> playedCards = new ArrayList<>();
            for (Trick completedTrick : hand.getCompletedTricks()) {
                playedCards.addAll(completedTrick.getCards());
            }
            playedCards.addAll(hand.getCurrentTrick().getCards());
            // A turned card whose suit did not become trump was turned down and is out of play.
            // Only the dealer knows its own discard.
            if (hand.getTrumpCard().getSuit() != hand.getTrumpSuit()) {
                playedCards.add(hand.getTrumpCard());
            }
            if (hand.getDealer().equals(player) && hand.getDiscardedCard() != null) {
                playedCards.add(hand.getDiscardedCard());
            }
            playedCards.add(discard);

            // The situation picks both the coef weight (34 to 39) and the multiplier (17, 40 to
            // 44).
            double handValue = valueOfHand(handTest, hand.getTrumpSuit(), playedCards,
                    getWeights().getWeight(getWeight(new int[]{34,35,36,37,38,39}, situation)),
                    situation) * getWeights().getMultiplicativeWeight(getWeight(new int[]{17,40,41,42,43,44}, situation));
            long ts3 = System.currentTimeMillis();
            logger.debug("action time {} {} {}",(ts1-ts),(ts2-ts1), (ts3-ts2));

            // A solo weights winning the trick 5 instead of 2.
            double winTrickBonus = hand.isSolo() ? 5 * getWeights().getMultiplicativeWeight(18) : 2 * getWeights().getMultiplicativeWeight(19);

            // The sum of:
            // probability of winning the trick times the bonus for winning it (larger when solo)
            // Value of remaining in hand
            // Lead, next card, trump lead and trump draw adjustments
            logger.debug("winTrickBonus: {}\nwinTricksProb: {}\nhandValue: {}", winTrickBonus, result.winProb, handValue);

            // Special handling of leading a card other than the trump card
            double nonTrumpLeadPenalty = 0.0;
            // Leading any card other than the turned card adds 1% of its standalone value, so
            // higher leads score slightly higher.
            if (hand.getCurrentTrick().getLeadPlayer().equals(player) && !discard.equals(hand.getTrumpCard())) {
                List<Card> none = new ArrayList<>();
                double discardValue = valueOfCard(discard, none, hand.getTrumpSuit(), none, situation );
                // We care basically about whether this is a high card or not
                nonTrumpLeadPenalty += .01  * discardValue;
            }

            // If we expect to have a winner, but we are playing a higher card as the second in the trick we should dump it instead
            if (testingTrick.size()==1 || (testingTrick.size() == 2 && EuchreUtils.cardBeatsCard(discard, testingTrick.get(0), trump))) {
                Card nextCardDown = null;
                if (EuchreUtils.isTrumpCard(discard, trump)) {
                    if (discard.getRank().equals(Rank.Ace)) {
                        nextCardDown = new Card(discard.getSuit().suitWithSameColor(), Rank.Jack);
                    } else if (discard.getRank().equals(Rank.Ten)) {
                        nextCardDown = new Card(trump, Rank.Queen);
                    } else if (discard.getRank().equals(Rank.Jack) && !discard.getSuit().equals(trump)) {
                        nextCardDown = new Card(trump, Rank.Jack);
                    } else if (!discard.getRank().equals(Rank.Jack)) {
                        nextCardDown = new Card(discard.getSuit(), Rank.values()[discard.getRank().ordinal() + 1]);
                    }
                } else {
                    if (discard.equals(new Card(trump.suitWithSameColor(), Rank.Ten))) {
                        // The jack of this suit is the left bower, so skip past it
                        nextCardDown = new Card(discard.getSuit(), Rank.values()[discard.getRank().ordinal() + 2]);
                    } else if (!discard.getRank().equals(Rank.Ace)) {
                        // Ace is easy, same suit and everything after (subject to trump changes) will win
                        nextCardDown = new Card(discard.getSuit(), Rank.values()[discard.getRank().ordinal() + 1]);
                    }
                }
                if (nextCardDown != null && handTest.contains(nextCardDown)) {
                    nonTrumpLeadPenalty -= 10;
                }
            }

            // Small penalty for leading trump on the first trick when neither we nor our partner called trump
            double callTrumpPenalty = 0;
            if (!game.partnerForPlayer(player).equals(hand.getTrumpPlayer())
                    && !player.equals(hand.getTrumpPlayer())
                    && hand.getCompletedTricks().size() == 0
                    && hand.getCurrentTrick().getCards().size() == 0
                    && EuchreUtils.isTrumpCard(discard, hand.getTrumpSuit())) {
                callTrumpPenalty = -2 * getWeights().getMultiplicativeWeight(20);
            }

            double trumpDrawValue = 0;
            // Only when we lead a trump: trumps pulled from opponents add value and trumps pulled
            // from our partner subtract it.
            if (hand.getCurrentTrick().getCards().size() == 0 && EuchreUtils.isTrumpCard(discard, hand.getTrumpSuit())) {
                trumpDrawValue = result.opponentTrumpDrawn * getWeights().getWeight(getWeight(new int[]{175,176,177,178,179,180}, situation));
                trumpDrawValue -= result.partnerTrumpDrawn * getWeights().getWeight(getWeight(new int[]{181,182,183,184,185,186}, situation));
            }

            return  winTrickBonus * result.winProb + handValue + nonTrumpLeadPenalty + callTrumpPenalty + trumpDrawValue;
        }

        // Everything else has a neutral value of doing nothing
        return 0;
    }

    // Expected outcome of the current trick for the target player's team, recursing over the cards
    // the remaining players may play, weighted by the estimated card probabilities
    protected Outcome expectedOutcomeOfTrick(List<Card> trick,
                                             EuchreHand hand,
                                             int currentPlayerIndex,
                                             int targetPlayerIndex,
                                             EuchreAIPlayerCardProb probs,
                                             EuchreAIPlayerHelperVals auxVals) {
        // The winner so far is recomputed starting from the lead player's seat. Card k of the
        // trick belongs to active seat (lead + k) modulo the active count.
        int startingPlayerIndex = hand.getActivePlayers().indexOf(hand.getCurrentTrick().getLeadPlayer());
        Card winningCard = trick.get(0);
        int winningPlayerIndex = startingPlayerIndex;
        for (int leadIndex=1; leadIndex < trick.size(); ++leadIndex) {
            Card discard = trick.get(leadIndex);
            if (EuchreUtils.cardBeatsCard(discard, winningCard, hand.getTrumpSuit())) {
                winningCard = discard;
                winningPlayerIndex = (leadIndex + startingPlayerIndex) % hand.getActivePlayers().size();
            }
        }

        // && binds tighter than ||. The trick ends here when it is full, or when only the current
        // player is left to play and the card winning so far belongs to that player's team.
        if (trick.size() == hand.getActivePlayers().size() || trick.size() == hand.getActivePlayers().size() - 1 && hand.isPlayerOnTeamWithPlayer(hand.getActivePlayers().get(winningPlayerIndex), hand.getActivePlayers().get(currentPlayerIndex))) {
            Outcome winnerOutcome = new Outcome();
            // Scores 1 when the winning seat is on the target player's team, else 0. Trump draws
            // are only counted when trump was led, and the teams decide whether a draw counts as
            // partner or opponent.
            winnerOutcome.winProb = hand.isPlayerOnTeamWithPlayer(hand.getActivePlayers().get(winningPlayerIndex), hand.getActivePlayers().get(targetPlayerIndex)) ? 1 : 0;
            if (auxVals.leadSuit == hand.getTrumpSuit()) {
                for (int trumpIndex=1; trumpIndex < trick.size(); trumpIndex++) {
                    if (EuchreUtils.isTrumpCard(trick.get(trumpIndex), hand.getTrumpSuit())) {
                        int trickPlayerIndex = (trumpIndex + startingPlayerIndex) % hand.getActivePlayers().size();
                        if (hand.isPlayerOnTeamWithPlayer(hand.getActivePlayers().get(trickPlayerIndex), hand.getActivePlayers().get(targetPlayerIndex))) {
                            winnerOutcome.partnerTrumpDrawn += 1;
                        } else {
                            winnerOutcome.opponentTrumpDrawn += 1;
                        }
                    }
                }
            }
            return winnerOutcome;
        }

        // Probabilities and totals are indexed by position in getPlayers(), while the recursion
        // steps through getActivePlayers(), which may hold fewer players.
        int realPlayerIndex = hand.getPlayers().indexOf(hand.getActivePlayers().get(currentPlayerIndex));
        double remainingCards = auxVals.getTotalProbs()[realPlayerIndex];

        // Remove the probability of the cards already played in this trick
        for (Card followCard : trick) {
            // Cards already in the trick cannot be in this player's hand, so their probability is
            // removed and adj rescales the rest back to the original total. Example: a total of
            // 4.0 with 0.5 on trick cards gives remainingCards 3.5 and adj about 1.14. If nothing
            // remains, adj stays 1.
            remainingCards -= probs.probForCardId(probs.euchreCardId(followCard), realPlayerIndex);
        }

        // Adjust the probs of every card after playing this trick to account that this opponent does not have the
        // card that was played.  adj will represent how much extra probability to assign to any of his remaining
        // cards for right now
        double adj = 1;
        if (remainingCards > 0) {
            adj = auxVals.getTotalProbs()[realPlayerIndex] / remainingCards;
        }

        // partialWinProb is the chance the player holds none of the cards tried so far, and each
        // card only counts within that share. Example: two cards at 0.5 each get weights 0.5 and
        // 0.25, and the remaining 0.25 goes to the off-suit fallback below.
        Outcome winOutcome = new Outcome();

        // Try the lead suit cards from highest to lowest.  Only the first card that doesn't beat the
        // current winner is recursed; later losing cards reuse its outcome.
        // Once the remaining probability reaches zero there is no need to try more cards.
        double partialWinProb = 1;
        boolean bAlreadyHigherCard = false;
        int cardIndex = auxVals.getLeadSuitCards().size()-1;
        Outcome noWinOutcome = new Outcome();
        while ((cardIndex >= 0)) {
            Card currentCard = auxVals.getLeadSuitCards().get(cardIndex);
            if (!trick.contains(currentCard)) {
                double cardProb = adj * probs.probForCard(currentCard, realPlayerIndex);
                if (cardProb > 0) {
                    boolean beatsWinningCard = EuchreUtils.cardBeatsCard(currentCard, winningCard, hand.getTrumpSuit());
                    Outcome outcome = null;
                    // Every card that does not beat the current winner leads to the same outcome,
                    // so only the first one is recursed and kept in noWinOutcome. The trump loop
                    // below keeps using the flag and outcome set here.
                    if (beatsWinningCard || !bAlreadyHigherCard) {
                        // Add this card to a copy of the trick and recurse
                        List<Card> testCards = new ArrayList<>(trick);
                        testCards.add(currentCard);

                        outcome = expectedOutcomeOfTrick(testCards, hand,
                                (currentPlayerIndex + 1) % hand.getActivePlayers().size(), targetPlayerIndex, probs, auxVals);
                        if (!beatsWinningCard) {
                            bAlreadyHigherCard = true;
                            noWinOutcome = outcome;
                        }
                    } else {
                        outcome = noWinOutcome;
                    }
                    // Accumulate, weighted by the chance that no earlier card was played
                    winOutcome.winProb += partialWinProb * cardProb * outcome.winProb;
                    // Trump-drawn counts are only accumulated in this lead-suit loop. The trump-in
                    // loop adds win probability only.
                    winOutcome.opponentTrumpDrawn += partialWinProb * cardProb * outcome.opponentTrumpDrawn;
                    winOutcome.partnerTrumpDrawn += partialWinProb * cardProb * outcome.partnerTrumpDrawn;
                    partialWinProb *= 1-cardProb;
                }
            }
            if (partialWinProb == 0) {
                // There are no longer any playable cards that can be winners so lets shortcut this
                break;
            }
            cardIndex--;
        }
        // If the lead suit isn't trump, the player may trump in
        if (auxVals.getLeadSuit() != hand.getTrumpSuit() && partialWinProb > 0) {
            cardIndex = 0;
            while (cardIndex < auxVals.getTrumpSuitCards().size()) {
                Card currentCard = auxVals.getTrumpSuitCards().get(cardIndex);
                if (!trick.contains(currentCard)) {
                    double cardProb = adj * probs.probForCard(currentCard, realPlayerIndex);
                    if (cardProb > 0) {
                        boolean beatsWinningCard = EuchreUtils.cardBeatsCard(currentCard, winningCard, hand.getTrumpSuit());
                        Outcome outcome = new Outcome();
                        if (beatsWinningCard || !bAlreadyHigherCard) {
                            // Add this card to a copy of the trick and recurse
                            List<Card> testCards = new ArrayList<>(trick);
                            testCards.add(currentCard);

                            outcome = expectedOutcomeOfTrick(testCards, hand,
                                    (currentPlayerIndex + 1) % hand.getActivePlayers().size(),
                                    targetPlayerIndex, probs, auxVals);
                            if (!beatsWinningCard) {
                                bAlreadyHigherCard = true;
                                noWinOutcome = outcome;
                            }
                        } else {
                            outcome = noWinOutcome;
                        }
                        // Accumulate, weighted by the chance that no earlier card was played
                        winOutcome.winProb += partialWinProb * cardProb * outcome.winProb;
                        partialWinProb *= 1-cardProb;
                    }
                }
                if (partialWinProb == 0) {
                    // There are no longer any playable cards that can be winners so lets shortcut this
                    break;
                }
                cardIndex++;
            }
        }
        // Take care of the combined possibility of the opponent not following suit or the opponent making
        // a bad probability assesment on the suit of cards that he does have.
        // For simplicity just pick a suit
        Suit offSuit = Suit.None;
        for (Suit testSuit : Suit.realSuits()) {
            if ((testSuit != auxVals.trumpSuit) && (testSuit != auxVals.leadSuit)) {
                offSuit = testSuit;
                break;
            }
        }

        List<Card> testCards = new ArrayList<>(trick);
        testCards.add(new Card(offSuit, Rank.Nine));

        Outcome outcome = expectedOutcomeOfTrick(testCards, hand,
                (currentPlayerIndex + 1 ) % hand.getActivePlayers().size(),
                targetPlayerIndex, probs, auxVals);

        winOutcome.winProb += partialWinProb * outcome.winProb;
        // No trump draws counted since a trump was not played

        return winOutcome;
    }

    protected double valueOfHand(List<Card> fullHand, Suit trumpSuit, List<Card> knownPlayedCards, EuchreAIGameSituation situation ) {
        return valueOfHand(fullHand, trumpSuit, knownPlayedCards, 1.0, situation);
    }

    // score the hand with the chosen trump currently if it were your turn.  Held cards and knownPlayedCards
    // should help refine the value assessment.  This is used to determine how likely it is for a hand
    // to take trump or to decide which action to take.
    protected double valueOfHand(List<Card> fullHand, Suit trumpSuit, List<Card> knownPlayedCards, double coef, EuchreAIGameSituation situation ) {
        // Offsets in the block: +0 scales each card's value and +1 to +4 shape the trump count
        // bonus. valueOfCard uses +5 to +8 for trumps and +9 to +12 for other suits.
        double value = 0.0;
        double trumpCoef;

        // Each situation has its own block of 13 weights
        int firstIndex;
        if (situation.ordinal() == 0) {
            firstIndex = 21;
        } else {
            firstIndex = 45 + (situation.ordinal() - 1) * 13;
        }

        Set<Suit> realSuits = new HashSet<>();
        int trumpCount = 0;
        for (Card card : fullHand) {
            value += valueOfCard(card, fullHand, trumpSuit, knownPlayedCards, situation) * getWeights().getMultiplicativeWeight(firstIndex);
            Suit effSuit = EuchreUtils.effectiveSuit(card, trumpSuit);
            realSuits.add(effSuit);
            if (effSuit == trumpSuit) {
                trumpCount++;
            }
        }
        // Bonus for the trump count, scaled by the number of suits held
        trumpCoef = coef * 1.5;
        // The number of effective suits held, plus 2, goes through a linear function clamped at 0
        // and raised to a weighted power. The trump bonus is divided by the result, so the suit
        // count changes the bonus. A base of 0 with a positive exponent makes the divisor 0,
        // giving an infinite bonus, or NaN with no trumps.
        double weight = Math.pow(Math.max(0, getWeights().applyLinearFunction((double) (realSuits.size() + 2), firstIndex + 3, firstIndex + 4)), getWeights().getMultiplicativeWeight(firstIndex + 2) * 1.5);
        value += trumpCoef * trumpCount / weight * getWeights().getMultiplicativeWeight(firstIndex + 1);

        return value;
    }

    protected double valueOfCard(Card card, List<Card> hand, Suit trump, List<Card> playedCards, EuchreAIGameSituation situation) {
        double value = 0.0;
        int firstIndex;

        if (situation.ordinal() == 0) {
            firstIndex = 21;
        } else {
            firstIndex = 45 + (situation.ordinal() - 1) * 13;
        }

        List<Card> remainingCards = new ArrayList<>(EuchreUtils.euchreDeck());
        int cardsBeaten = 0;
        int beatenSuitCards = 0;
        int notYetSeen = 0;
        for (Card checkCard : remainingCards) {
            // Unseen means not held, not played, and not this card.
            if (!hand.contains(checkCard) && !playedCards.contains(checkCard) && !card.equals(checkCard)) {
                boolean beatCard = EuchreUtils.cardBeatsCard( card, checkCard, trump);
                notYetSeen++;
                if (beatCard) {
                    cardsBeaten++;
                }
                // Count the beaten cards of the same effective suit
                if (EuchreUtils.effectiveSuit(checkCard, trump) == EuchreUtils.effectiveSuit(card, trump)) {
                    if (beatCard) {
                        beatenSuitCards++;
                    }
                }
            }
        }

        // Trumps are scored by the share of all unseen cards they beat. Other suits are scored by
        // how many unseen cards of their own effective suit they beat, out of 5. An off-suit Ace
        // with none of its suit seen beats 5, giving 1.0.
        if (EuchreUtils.effectiveSuit(card, trump) == trump) {
            value += Math.pow(Math.max(0, getWeights().applyLinearFunction(cardsBeaten / (double)notYetSeen, firstIndex + 7, firstIndex + 8)), getWeights().getMultiplicativeWeight(firstIndex + 6) * 3) * 1.2;
            value *= getWeights().getMultiplicativeWeight(firstIndex + 5);
        } else {
            value += Math.pow(Math.max(0, getWeights().applyLinearFunction(beatenSuitCards / (double)5, firstIndex + 11, firstIndex + 12)), getWeights().getMultiplicativeWeight(firstIndex + 10) * 2.0) * .4;
            value *= getWeights().getMultiplicativeWeight(firstIndex + 9);
        }

        return value;
    }

    public void setTrumpCallStrategy(EuchreTrumpCallStrategy strategy) {
        trumpCallStrategy = strategy;
    }

}
