/*
 * Turns Euchre game, hand, trick and player-action notifications into optional chat lines for the
 * computer personalities. Each handler tests for particular game situations and builds a message
 * key from fragments such as "Alone", a seat description and "WithHuman". It then passes that key
 * to the inherited sendMessage with a substitution map, a probability and a delay range. The
 * player-action handler may return early after a match, and the game-end handler delegates only
 * when neither special case applies; the other handlers always finish with the inherited handler.
 * The only state kept here is the in-the-barn flag, which the game-start handler arms and the
 * hand-start handler consumes.
 */
package com.ixdaria.euchre.aipersonalities;

import android.util.Range;

import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.Rank;
import com.ixdaria.cardgame.Suit;
import com.ixdaria.cardgame.Trick;
import com.ixdaria.cardgame.euchre.EuchreGame;
import com.ixdaria.cardgame.euchre.EuchreHand;
import com.ixdaria.cardgame.euchre.EuchreUtils;
import com.ixdaria.cardgame.euchre.action.CallTrumpAndGoAloneAction;
import com.ixdaria.cardgame.euchre.action.OrderUpTrumpAndGoAloneAction;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.cardgame.ui.CardGameUIHumanPlayer;
import com.ixdaria.cardgame.ui.aipersonalities.AIPersonalityNotificationProcessor;
import com.ixdaria.cardgame.ui.aipersonalities.AIPersonalityPlayer;
import com.ixdaria.euchre.cardgame.ui.EuchreUIHumanPlayer;
import com.ixdaria.notification.Notification;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Euchre-specific processor; the type argument makes the inherited game field an EuchreGame, so
 * handlers can read hands, trump and team scores directly.
 */
public class EuchreAIPersonalityNotificationProcessor extends AIPersonalityNotificationProcessor<EuchreGame> {
    // Tracks whether the in-the-barn message has already been considered in this game.
    private boolean   alreadyInBarn  = true;

    @Override
    protected String fileNamePrefix() {
        // Prefix handed to the base class through this override, identifying this game's message
        // set.
        return "EuchreAIMessages";
    }

    @Override
    protected void handleGameDidEndNotification(Notification notification) {
        // Both special cases concern the trump caller of the last hand; either one replaces the
        // inherited game-end handling rather than adding to it.
        EuchreHand hand         = game.getCurrentHand();
        Player     trumpCaller  = hand.getTrumpPlayer();
        boolean    humanDidWin  = game.playerDidWin(humanPlayer());
        
        // One map is built and shared by every personality in the loops below.
        Map<String,String> substitutions = gameEndSubstitutions();
        addPlayerToSubstitutions(trumpCaller, substitutions, "trumpCaller");

        // A loner who swept all five tricks while the caller's team score is at most 11. Weight is
        // 0.3 if the personality's team won, else 0.2. When the human won it is scaled by 2.0 if
        // the caller is localPlayer, otherwise by 1.5. For example, a losing personality where the
        // human won and someone else called: 0.2 × 1.5 = 0.3.
        if (hand.isSolo() && hand.tricksForTeam(trumpCaller) == 5 && game.scoreForPlayer(trumpCaller) <= 11) {
            processForPersonalityPlayers( personalityPlayer -> {
                // True when the personality's partner is a CardGameUIHumanPlayer; it selects the
                // "WithHuman" variant of the key.
                boolean isInTeam = game.partnerForPlayer(personalityPlayer) instanceof CardGameUIHumanPlayer;
                double base = game.playerDidWin(personalityPlayer) ? 0.3 : 0.2;
                double value = humanDidWin ? base * (Objects.equals(trumpCaller, localPlayer) ? 2.0 : 1.5) : base;

                sendMessage(personalityPlayer, "GameEndedCalledAloneBy" + playerString(personalityPlayer,trumpCaller) + (isInTeam ? "WithHuman" : "") + "Took5", substitutions, value, GameEndDelayRange);
            });
        } else if (!hand.playerDidWinHand(trumpCaller) && game.scoreForOpponentsOfPlayer(trumpCaller) == EuchreGame.WinningScore && gameIsClose()) {
            processForPersonalityPlayers( personalityPlayer -> {
                boolean isInTeam = game.partnerForPlayer(personalityPlayer) instanceof CardGameUIHumanPlayer;
                double base = game.playerDidWin(personalityPlayer) ? 0.3 : 0.2;
                double value = humanDidWin ? base * 1.5 : base;

                sendMessage(personalityPlayer, "GameEndedCalledBy" + playerString(personalityPlayer,trumpCaller) + (isInTeam ? "WithHuman" : "") + "GotEuchred", substitutions, value, GameEndDelayRange);
            });
        } else {
            super.handleGameDidEndNotification(notification);
        }
    }

    @Override
    public void handleGameDidStartNotification(Notification notification) {
        super.handleGameDidStartNotification(notification);
        // Arms the one-shot barn check for the game that just started.
        alreadyInBarn = false;
    }

    @Override
    public void handleHandDidStartNotification(Notification notification) {
        // Team scores are read from the side of the player at index 0; either team may trigger the
        // check.
        Player human = game.getPlayers().get(0);
        int    humanTeamScore = game.scoreForPlayer(human);
        int    cpuTeamScore   = game.scoreForOpponentsOfPlayer(human);


        // The flag is set before messaging, so later hands of the same game skip this block even
        // while a team stays on 9.
        if ((humanTeamScore == 9 || cpuTeamScore == 9) && !alreadyInBarn) {
            alreadyInBarn = true;

            processForPersonalityPlayers(personalityPlayer -> {

                boolean isInTeam = game.partnerForPlayer(personalityPlayer) instanceof CardGameUIHumanPlayer;
                // selfInBarn is true whenever the personality's own team is on 9, so with both
                // teams on 9 every personality uses the "Self" key. Weight is 0.2 for its own team
                // and 0.1 otherwise, halved when not partnered with the human. Example: the
                // opposing team on 9, seen by a personality not partnered with the human, gives
                // 0.1 / 2 = 0.05.
                boolean selfInBarn = game.scoreForPlayer(personalityPlayer) == 9;
                double  value      = selfInBarn ? 0.2 : 0.1;

                if (!isInTeam) {
                    value /= 2.0;
                }

                // No substitutions; the delay range is built here as 2.0 to 5.0 instead of using a
                // shared constant.
                sendMessage(personalityPlayer, "InTheBarn" + (selfInBarn ? "Self" : "Opponent") + (isInTeam ? "WithHuman" : ""), null, value, Range.create(2.0,5.0));
            });
        }

        // Runs after any barn message, so the inherited hand-start handling happens on every hand.
        super.handleHandDidStartNotification(notification);
    }

    @Override
    public void handleHandDidEndNotification(Notification notification) {
        // The hand is taken from the notification payload, not from game.getCurrentHand().
        EuchreHand hand = (EuchreHand)notification.getUserInfoKey(CardGameNotifications.UserInfoHandKey);

        // No completed tricks means nobody named trump and the hand was thrown in, so only the
        // pass message is tried.
        if (hand.getCompletedTricks().isEmpty()) {
            processForPersonalityPlayers(personalityPlayer -> {
                if (game.partnerForPlayer(personalityPlayer) instanceof CardGameUIHumanPlayer) {
                    sendMessage(personalityPlayer, "EveryonePassedWithHuman", null, 0.2, HandEndDelayRange);
                } else {
                    sendMessage(personalityPlayer, "EveryonePassed", null, 0.15, HandEndDelayRange);
                }
            });
        } else if (game.getOptions().isStickTheDealer() && !hand.isSolo() && hand.getTrumpSuit() != hand.getTrumpCard().getSuit() && Objects.equals(hand.getTrumpPlayer(), hand.getDealer()) && hand.tricksForTeam(hand.getDealer()) <= 2) {
            processForPersonalityPlayers(personalityPlayer -> {
                boolean isInTeam = game.partnerForPlayer(personalityPlayer) instanceof CardGameUIHumanPlayer;
                Player dealer = hand.getDealer();

                Map<String,String> substitutions = new HashMap<>();

                substitutions.put("trumpSuit", hand.getTrumpSuit().name());
                substitutions.put("trumpSuitSymbol", hand.getTrumpSuit().symbolString());

                addPlayerToSubstitutions(dealer, substitutions, "dealer");

                sendMessage(personalityPlayer, "DealerStuck" + dealerString(hand,personalityPlayer) + (isInTeam ? "WithHuman" : ""), substitutions, 0.2, HandEndDelayRange);
            });
        } else {
            // Otherwise three independent passes run over all personalities: a better-suit
            // complaint, a bad-hand complaint and a hand summary. One personality may therefore be
            // offered several messages, each gated by its own probability.
            processForPersonalityPlayers(personalityPlayer -> {
                List<Player> players = hand.getPlayers();

                // Requires that the personality lost the hand and did not call trump. It must not
                // be a dealer who picked up the first-round card, nor the sitting-out partner of a
                // loner. Also, either trump was the turned card's suit, or the caller comes
                // earlier in the hand's player list than the personality.
                if (!hand.playerDidWinHand(personalityPlayer) &&
                    !hand.getCompletedTricks().isEmpty() &&
                    !Objects.equals(hand.getTrumpPlayer(), personalityPlayer) &&
                    (!Objects.equals(hand.getDealer(), personalityPlayer) || hand.getTrumpSuit() != hand.getTrumpCard().getSuit()) &&
                    (!hand.isSolo() || !Objects.equals(hand.getTrumpPlayer(), game.partnerForPlayer(personalityPlayer))) &&
                    (hand.getTrumpSuit() == hand.getTrumpCard().getSuit() || (players.indexOf(hand.getTrumpPlayer()) < players.indexOf(personalityPlayer)))) {
                    // Judged on the dealt cards, not on what remains at the end of the hand.
                    BadTrumpSuitHandResult isBadTrumpSuitHand = isBadTrumpSuitHand(hand.getHandForPlayer(personalityPlayer).getInitialCards(), hand);

                    if (isBadTrumpSuitHand.isBad()) {
                        boolean isInTeam      = game.partnerForPlayer(personalityPlayer) instanceof CardGameUIHumanPlayer;
                        Player  trumpCaller   = hand.getTrumpPlayer();
                        Map<String,String> substitutions = new HashMap<>();

                        substitutions.put("trumpSuit", hand.getTrumpSuit().name());
                        substitutions.put("trumpSuitSymbol", hand.getTrumpSuit().symbolString());
                        substitutions.put("senderPreferredSuit", isBadTrumpSuitHand.preferredSuit().name());
                        substitutions.put("senderPreferredSuitSymbol", isBadTrumpSuitHand.preferredSuit().symbolString());
                        substitutions.put("senderPreferredSuitColor", isBadTrumpSuitHand.preferredSuit().getColor().name());



                        addPlayerToSubstitutions(trumpCaller, substitutions, "trumpCaller");

                        // Weight is 0.2 when the personality's partner called and 0.1 otherwise,
                        // doubled for a second-round call. Example: a partner naming a
                        // second-round suit gives 0.2 × 2 = 0.4.
                        double value = Objects.equals(trumpCaller, game.partnerForPlayer(personalityPlayer)) ? 0.2 : 0.1;

                        if (hand.getTrumpSuit() != hand.getTrumpCard().getSuit()) {
                            value *= 2;
                        }

                        sendMessage(personalityPlayer, "BadTrumpSuitHand" + trumpCallerString(hand, personalityPlayer) + "Called" + (isInTeam ? "WithHuman" : ""), substitutions, value, HandEndDelayRange);
                    }
                }
            });

            processForPersonalityPlayers(personalityPlayer -> {
                // Uses the same loss, first-round-dealer and loner-partner gates as the pass
                // above, but does not exclude the trump caller; the dealt cards must also pass
                // isBadHand.
                if (!hand.playerDidWinHand(personalityPlayer) && !hand.getCompletedTricks().isEmpty() &&
                    (!Objects.equals(hand.getDealer(), personalityPlayer) || hand.getTrumpSuit() != hand.getTrumpCard().getSuit()) &&
                    (!hand.isSolo() || !Objects.equals(hand.getTrumpPlayer(), game.partnerForPlayer(personalityPlayer))) && isBadHand(hand.getHandForPlayer(personalityPlayer).getInitialCards(), hand)) {
                    boolean isInTeam = game.partnerForPlayer(personalityPlayer) instanceof CardGameUIHumanPlayer;
                    Player dealer = hand.getDealer();

                    Map<String,String> substitutions = new HashMap<>();
                    // The dealer is added only when someone else dealt, so the message can refer
                    // to them.
                    if (!Objects.equals(dealer, personalityPlayer)) {
                        addPlayerToSubstitutions(dealer, substitutions, "dealer");
                    }

                    sendMessage(personalityPlayer, "BadHand" + (isInTeam ? "WithHuman" : ""), substitutions, 0.2, HandEndDelayRange);
                }
            });

            processForPersonalityPlayers(personalityPlayer -> {
                boolean isInTeam      = game.partnerForPlayer(personalityPlayer) instanceof CardGameUIHumanPlayer;
                Player  trumpCaller   = hand.getTrumpPlayer();

                Map<String,String> substitutions = new HashMap<>();
                addPlayerToSubstitutions(hand.getTrumpPlayer(), substitutions, "trumpCaller");

                String scenario;
                // "Alone" is dropped only for a Canadian loner that fell short of five tricks. A
                // Canadian loner sweeping all five, and every other loner, keeps it.
                boolean hasAlone = hand.isSolo() && !(isCanadianLonerTrumpCall(hand) && hand.tricksForTeam(trumpCaller) != 5);
                String isAlone = hasAlone ? "Alone" : "";
                // Winning with five gives Took5, any other winning result gives Took3, and losing
                // gives GotEuchred.
                if (hand.playerDidWinHand( trumpCaller)) {
                    if (hand.tricksForTeam( trumpCaller) == 5) {
                        scenario = "Took5";
                    } else {
                        scenario = "Took3";

                    }
                } else {
                    scenario = "GotEuchred";
                }

                // By default, play some message
                double playProbability = hand.playerDidWinHand(personalityPlayer) ? 0.2 : 0.15;

                // Lower the chance when the trump caller took only 3.
                if ("Took3".equals(scenario)) {
                    // Example: a personality that won, with the caller taking three, gets 0.2 ×
                    // 0.25 = 0.05. A loner sweep seen by a losing personality gets 0.15 × 2 = 0.3.
                    // The doubling tests isSolo, not hasAlone, so a short Canadian loner is still
                    // doubled.
                    playProbability *= 0.25;
                } else if (hand.isSolo()) {     // Do this a bit more often if they went alone.
                    playProbability *= 2;
                }

                sendMessage(personalityPlayer, "HandEndedCalled" + isAlone + "By" + trumpCallerString(hand, personalityPlayer) +
                                               (isInTeam ? "WithHuman" : "") + scenario, substitutions, playProbability, HandEndDelayRange);
            });
        }

        // Always reached, whichever branch above ran.
        super.handleHandDidEndNotification(notification);
    }

    @Override
    public void handlePlayerDidTakeActionNotification(Notification notification) {
        Player      player = (Player)    notification.getUserInfoKey(CardGameNotifications.UserInfoPlayerKey);
        Action      action = (Action)     notification.getUserInfoKey(CardGameNotifications.UserInfoPlayerActionKey);
        EuchreHand  hand   = (EuchreHand)notification.getUserInfoKey(CardGameNotifications.UserInfoHandKey);

        if (player instanceof EuchreUIHumanPlayer && action instanceof OrderUpTrumpAndGoAloneAction) {
            // Human ordered up a Jack alone while the dealer is on the other team.
            Player dealer  = hand.getDealer();
            // If the card is not a Jack or the dealer is on the human's own team, control falls
            // through to the generic going-alone handling below.
            Player partner =   game.partnerForPlayer(player);

            if (hand.getTrumpCard().getRank() == Rank.Jack && !Objects.equals(dealer, player) && !Objects.equals(dealer, partner)) {
                Map<String,String> substitutions = new HashMap<>();
                substitutions.put("trumpSuit", hand.getTrumpSuit().name());
                substitutions.put("trumpSuitSymbol", hand.getTrumpSuit().symbolString());

                processForPersonalityPlayers(personalityPlayer -> {
                    if (game.partnerForPlayer(personalityPlayer) instanceof CardGameUIHumanPlayer) {
                        sendMessage(personalityPlayer, "HumanOrderJackAloneWithHuman", substitutions, 0.3, PlayerActionDelayRange);
                    } else {
                        sendMessage(personalityPlayer, "HumanOrderJackAlone", substitutions, 0.2, PlayerActionDelayRange);
                    }
                });

                // Returning here skips both the partner's going-alone message and the inherited
                // handler.
                return;
            }
        }

        // Any loner call, whether ordered up or named, lets the caller's partner react if that
        // partner is a personality.
        if (action instanceof CallTrumpAndGoAloneAction || action instanceof OrderUpTrumpAndGoAloneAction) {
            Player partner = game.partnerForPlayer(player);

            if (partner instanceof AIPersonalityPlayer) {
                AIPersonalityPlayer aiPersonalityPlayer = (AIPersonalityPlayer) partner;

                Map<String,String> substitutions = new HashMap<>();
                substitutions.put("trumpSuit", hand.getTrumpSuit().name());
                substitutions.put("trumpSuitSymbol", hand.getTrumpSuit().symbolString());

                addPlayerToSubstitutions(hand.getDealer(), substitutions, "dealer");

                if (player instanceof CardGameUIHumanPlayer) {
                    // sendMessage's result decides what happens next. A sent message ends the
                    // handling; an unsent one falls through to the inherited handler, so generic
                    // action messages still get a chance.
                    if (sendMessage(aiPersonalityPlayer, "PartnerGoingAloneWithHuman", substitutions, 0.2, PlayerActionDelayRange)) {
                        return;
                    }
                } else {
                    if (sendMessage(aiPersonalityPlayer, "PartnerGoingAlone", substitutions, 0.1, PlayerActionDelayRange)) {
                        return;
                    }
                }
            }
        }


        // Reached whenever no special message above was sent.
        super.handlePlayerDidTakeActionNotification(notification);
    }

    @Override
    public void handleTrickDidEndNotification(Notification notification) {
        Trick       trick = (Trick)      notification.getUserInfoKey(CardGameNotifications.UserInfoTrickKey);
        EuchreHand  hand  = (EuchreHand) notification.getUserInfoKey(CardGameNotifications.UserInfoHandKey);

        // Applies to a non-loner hand where a defender's team has just taken its first trick after
        // the makers already have at least three, while the caller's team is below 9 points.
        if (!hand.isSolo() && !Objects.equals(trick.getWinner(), hand.getTrumpPlayer()) && !Objects.equals(trick.getWinner(), game.partnerForPlayer(hand.getTrumpPlayer())) &&
             hand.tricksForTeam(trick.getWinner()) == 1 && hand.tricksForOpposingTeam(trick.getWinner()) >= 3 && game.scoreForPlayer(hand.getTrumpPlayer()) < 9) {
            Player winner = trick.getWinner();
            Card stopperCard = trick.getCardForPlayer(winner, hand);
            Card leadCard = trick.getCards().get(0);
            // Uses the effective suit, so the lead is classified under the trump rules of this
            // hand.
            Suit leadCardSuit          = EuchreUtils.effectiveSuit(leadCard, hand.getTrumpSuit());
            // Counts as a trump stop only when a non-trump lead was beaten by trump; a trump lead
            // won by trump does not qualify.
            boolean stopperWasTrump = !EuchreUtils.isTrumpCard(leadCard, hand.getTrumpSuit()) && EuchreUtils.isTrumpCard(stopperCard, hand.getTrumpSuit());

            Map<String,String> substitutions = new HashMap<>();
            substitutions.put("stopperCardName", stopperCard.getLongDescription());
            substitutions.put("stopperCardShortName", stopperCard.getDescription());
            substitutions.put("leadSuit", leadCardSuit.name());
            substitutions.put("leadSuitSymbol", leadCardSuit.symbolString());

            addPlayerToSubstitutions(winner, substitutions, "stopperPlayer");


            processForPersonalityPlayers(personalityPlayer -> {
                boolean isInTeam = game.partnerForPlayer(personalityPlayer) instanceof CardGameUIHumanPlayer;
                // Weight is 0.08 for the winner or its partner and 0.04 otherwise. It doubles when
                // the makers hold four tricks, so the winner's partner then gets 0.16.
                double  value    = Objects.equals(personalityPlayer, winner) ||
                                   Objects.equals(personalityPlayer, game.partnerForPlayer(winner)) ? 0.08 : 0.04;

                // Double the chance when the trump caller's team has 4 tricks
                if (hand.tricksForTeam(hand.getTrumpPlayer()) == 4) {
                    value *= 2;
                }

                sendMessage(personalityPlayer, (stopperWasTrump ? "Trump" : "") + "StopperFrom" + playerString(personalityPlayer, winner) + (isInTeam ? "WithHuman" : ""), substitutions, value, TrickEndDelayRange);
            });
        }

        // The loner counterpart: the first trick a defender takes against a loner that is not a
        // Canadian loner, while the caller's team is below 9. The isSolo tests keep this block and
        // the one above from both running on one trick.
        if (hand.isSolo() && !Objects.equals(trick.getWinner(), hand.getTrumpPlayer()) && hand.tricksForTeam(trick.getWinner()) == 1 && !isCanadianLonerTrumpCall(hand) && game.scoreForPlayer(hand.getTrumpPlayer()) < 9) {
            Player winner = trick.getWinner();
            Card stopperCard = trick.getCardForPlayer(winner, hand);
            List<Card> cards     = trick.getCards();
            Suit       leadSuit  = EuchreUtils.effectiveSuit(cards.get(0), hand.getTrumpSuit());

            // Built once and shared across the loop; the non-trump branch adds lead-card entries
            // to it, and those entries stay for later personalities in the same loop.
            Map<String,String> substitutions = new HashMap<>();
            substitutions.put("stopperCardName", stopperCard.getLongDescription());
            substitutions.put("stopperCardShortName", stopperCard.getDescription());
            substitutions.put("trumpSuit", hand.getTrumpSuit().name());
            substitutions.put("trumpSuitSymbol", hand.getTrumpSuit().symbolString());
            substitutions.put("leadSuit", leadSuit.name());
            substitutions.put("leadSuitSymbol", leadSuit.symbolString());

            addPlayerToSubstitutions(winner, substitutions, "stopperPlayer");
            addPlayerToSubstitutions(hand.getTrumpPlayer(), substitutions, "trumpCallPlayer");

            processForPersonalityPlayers(personalityPlayer -> {
                // The loner's sitting-out partner gets no message.
                if (Objects.equals(game.partnerForPlayer(personalityPlayer), hand.getTrumpPlayer())) {
                    // I'm the partner of the trump caller, so nothing to say here.
                    return;
                }

                boolean isInTeam = game.partnerForPlayer(personalityPlayer) instanceof CardGameUIHumanPlayer;

                // Weight is 0.2 for the winner or its partner and 0.1 otherwise.
                double value = Objects.equals(personalityPlayer, winner) || Objects.equals(personalityPlayer, game.partnerForPlayer(winner)) ? 0.2 : 0.1;
                // Counts trump in the winner's dealt cards and in the cards it still holds after
                // this trick.
                int    trumpCountFirstHand  = trumpCount(hand.getHandForPlayer(winner).getInitialCards(), hand);
                int    trumpCountCurrentHand  = trumpCount(hand.getHandForPlayer(winner).getCards(), hand);
                Card   leadCard = trick.getCards().get(0);

                // Trump was led and the winner stopped it with the left bower, having held at least one other trump.
                if (EuchreUtils.isTrumpCard(leadCard, hand.getTrumpSuit()) &&
                        stopperCard.getRank() == Rank.Jack && Objects.equals(stopperCard.getSuit(), hand.getTrumpSuit().suitWithSameColor()) &&
                        trumpCountFirstHand >= 2 && trumpCountFirstHand >= (trumpCountCurrentHand + 2)) {
                    // Also needs at least two trump dealt and at least two fewer trump now than
                    // dealt. For example, three dealt with one left passes, but two dealt with one
                    // left fails.
                    sendMessage(personalityPlayer, "ProtectedLeftBowerLonerStopperFrom" + playerString(personalityPlayer, winner) + (isInTeam ? "WithHuman" : ""), substitutions, value, TrickEndDelayRange);
                } else if (hand.tricksForOpposingTeam(winner) >= 3 &&
                        !EuchreUtils.isTrumpCard(leadCard, hand.getTrumpSuit()) && !EuchreUtils.isTrumpCard(stopperCard, hand.getTrumpSuit()) && Objects.equals(trick.getLeadPlayer(), hand.getTrumpPlayer())) {
                    // Neither the lead card nor the stopper is trump, and the trump caller led.


                    leadCard = trick.getCards().get(0);
                    // Lead-card names are added only in this branch.
                    substitutions.put("leadCardName",leadCard.getLongDescription());
                    substitutions.put("leadCardShortName",leadCard.getDescription());

                    // This branch needs the loner's team to already hold at least three tricks, a
                    // non-trump lead by the loner, and a non-trump winning card.
                    sendMessage(personalityPlayer, "NonTrumpLonerStopperFrom" + playerString(personalityPlayer, winner) + (isInTeam ? "WithHuman" : ""), substitutions, value, TrickEndDelayRange);
                } else {
                    // Every remaining loner stop lands here, including a left-bower stop that
                    // misses the trump-count test.
                    sendMessage(personalityPlayer, "OtherLonerStopperFrom" + playerString(personalityPlayer, winner) + (isInTeam ? "WithHuman" : ""), substitutions, value, TrickEndDelayRange);                }
            });
        }

        // Always reached after the stopper checks.
        super.handleTrickDidEndNotification(notification);
    }

    @Override
    protected Map<String, String> gameEndSubstitutions() {
        // Scores are sorted into larger and smaller, so the keys read the same whichever team won.
        // Example: 10 to 7 gives winningScore 10, losingScore 7 and scoreDifference 3.
        Player  human = game.getPlayers().get(0);
        int     humanTeamScore = game.scoreForPlayer(human);
        int     cpuTeamScore   = game.scoreForOpponentsOfPlayer(human);
        int     largerScore    = Math.max(humanTeamScore, cpuTeamScore);
        int     smallerScore   = Math.min(humanTeamScore, cpuTeamScore);

        Map<String,String> substitutions = new HashMap<>();
        substitutions.put("winningScore", Integer.toString(largerScore));
        substitutions.put("losingScore", Integer.toString(smallerScore));
        substitutions.put("scoreDifference", Integer.toString(largerScore - smallerScore));
        substitutions.put("comebackPoints", Integer.toString(game.comebackPoints()));

        return substitutions;
    }

    @Override
    protected boolean gameWasComeback() {
        // Delegates the comeback decision to the game itself.
        return game.gameWasComeback();
    }

    @Override
    protected boolean gameIsClose() {
        Player  human         = game.getPlayers().get(0);
        // A finished game counts as close within 2 points, so 10–8 qualifies. A running game needs
        // a gap of at most 1 and a leader on 6 or more, so 7–6 is close but 5–4 is not.
        int     pointDiff = Math.abs(game.scoreForPlayer(human) - game.scoreForOpponentsOfPlayer(human));

        if (game.isGameOver()) {
            return pointDiff <= 2;
        } else {
            int     maxScore    = Math.max(game.scoreForPlayer(human), game.scoreForOpponentsOfPlayer(human));

            return pointDiff <= 1 && maxScore >= 6;
        }
    }

    @Override
    protected boolean gameIsLopsided() {
        Player  human         = game.getPlayers().get(0);
        int     humanScore    = game.scoreForPlayer(human);
        int     cpuScore      = game.scoreForOpponentsOfPlayer(human);
        int     minScore      = Math.min(humanScore, cpuScore);
        int     maxScore      = Math.max(humanScore, cpuScore);

        // The trailing team must have 2 or fewer points and the leader 7 or more. For example, 8–2
        // is lopsided but 7–3 is not.
        return minScore <= 2 && maxScore >= 7;
    }

    /**
     * Any Jack or Ace returns false at once, whatever else the hand holds. Otherwise the hand is
     * bad with at least four nines or tens and at most one trump. Example: 9♠ 10♠ 9♥ 10♦ K♣ with
     * clubs trump has four nines or tens and one trump, so it is bad.
     */
    private boolean isBadHand(List<Card> cards, EuchreHand hand) {
        int   terminalCardCount = 0;
        int   trumpCount        = 0;

        for (Card card : cards) {
            if (card.getRank() == Rank.Nine || card.getRank() == Rank.Ten) {
                terminalCardCount++;
            }

            if (EuchreUtils.isTrumpCard(card, hand.getTrumpSuit())) {
                trumpCount++;
            }

            if (card.getRank() == Rank.Jack || card.getRank() == Rank.Ace ) {
                return false;
            }
        }

        return terminalCardCount >= 4 && trumpCount <= 1;
    }

    /**
     * Only suits of the other colour from trump are tried. A suit qualifies when both jacks of its
     * colour are held and at least three cards count as trump under it. Because the comparison is
     * strict, a tie keeps the first qualifying suit in realSuits order. The result is bad exactly
     * when some suit qualifies.
     */
    private BadTrumpSuitHandResult isBadTrumpSuitHand(List<Card> cards, EuchreHand hand) {
        int trumpCount = 0;
        Suit preferredSuit = null;

        for (Suit suit : Suit.realSuits()) {
            if (suit.getColor().equals(hand.getTrumpSuit().getColor())) continue;

            if (cards.contains(new Card(suit, Rank.Jack))) {
                Suit lower = suit.suitWithSameColor();

                // A suit with no same-colour partner is skipped by the null check.
                if (lower != null && cards.contains(new Card(lower, Rank.Jack))) {
                    int count = 0;
                    for (Card card : cards) {
                        if (EuchreUtils.isTrumpCard(card, suit)) {
                            count += 1;
                        }
                    }

                    if (count >= 3 && count > trumpCount) {
                        preferredSuit = suit;
                        trumpCount = count;
                    }
                }
            }
        }

        if (preferredSuit != null) {
            return new BadTrumpSuitHandResult(true, preferredSuit);
        }

        return new BadTrumpSuitHandResult(false, null);
    }

    private String trumpCallerString(EuchreHand hand, Player samplePlayer) {
        // Seat description of the trump caller relative to the given personality, delegated to
        // playerString.
        return playerString(samplePlayer, hand.getTrumpPlayer());
    }

    /**
     * Counts cards that are trump under the hand's trump suit; the loner stopper test calls it on
     * both dealt and current cards.
     */
    private int trumpCount(List<Card> cards, EuchreHand hand) {
        int count = 0;

        for (Card card : cards) {
            if (EuchreUtils.isTrumpCard(card, hand.getTrumpSuit())) {
                count++;
            }
        }

        return count;
    }

    private boolean isCanadianLonerTrumpCall(EuchreHand hand) {
        // True when the Canadian loner option is on, trump is the turned card's suit, and the
        // dealer is the caller's partner, meaning the caller ordered up their own partner.
        return game.getOptions().isCanadianLoner() && hand.getTrumpSuit() == hand.getTrumpCard().getSuit() && Objects.equals(hand.getDealer(), game.partnerForPlayer(hand.getTrumpPlayer()));
    }

    /**
     * preferredSuit is null exactly when isBad is false.
     */
    private record BadTrumpSuitHandResult(boolean isBad, Suit preferredSuit) {}
}
