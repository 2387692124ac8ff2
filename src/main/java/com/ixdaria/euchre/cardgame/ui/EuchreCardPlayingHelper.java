/*
 * Decides whether the local human may play a card now, and turns a chosen card into the matching
 * game action. Play is open only when three things hold: the current hand's current player is a UI
 * human player, the hand is in the discard or play-cards stage, and the injected hand controller
 * allows card play. handlePlayOfCard closes that gate before acting, so no second play is accepted
 * until card playing is allowed again. In the discard stage the card becomes a DiscardCardAction,
 * otherwise a PlayCardAction, and either one is sent as the injected local player.
 */
package com.ixdaria.euchre.cardgame.ui;

import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.PlayCardAction;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.euchre.EuchreGame;
import com.ixdaria.cardgame.euchre.EuchreHand;
import com.ixdaria.cardgame.euchre.EuchreHandGameplayStage;
import com.ixdaria.cardgame.euchre.action.DiscardCardAction;
import com.ixdaria.cardgame.ui.CardGameUIHumanPlayer;
import com.ixdaria.cardgame.ui.input.CardPlayType;
import com.ixdaria.cardgame.ui.input.CardPlayingHelper;
import com.ixdaria.cardgame.ui.scenecontrollers.HandController;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.HashSet;
import java.util.Set;

public class EuchreCardPlayingHelper implements CardPlayingHelper<EuchreGame> {

    // Stages where cards can be played
    private static final Set<EuchreHandGameplayStage> CardPlayingStages = new HashSet<EuchreHandGameplayStage>() {{
        add(EuchreHandGameplayStage.DiscardStage);
        add(EuchreHandGameplayStage.PlayCardsStage);
    }};

    private HandController<EuchreGame> handController;
    private Player localPlayer;

    public EuchreCardPlayingHelper() {
        DependencyInjector.requestInjection(this, "HandController", "handController");
        DependencyInjector.requestInjection(this, "LocalPlayer", "localPlayer");
    }

    @Override
    public boolean awaitingActionFromLocalPlayer(EuchreGame game) {
        if (game == null) return false;

        EuchreHand hand = game.getCurrentHand();
        if (hand == null || hand.getCurrentPlayer() == null) {
            return false;
        }
        // Checks the current player's type, not whether it is localPlayer, so any UI human player
        // passes.
        if (!(hand.getCurrentPlayer() instanceof CardGameUIHumanPlayer)){
            return false;
        }
        if (!CardPlayingStages.contains(hand.getCurrentStage())) {
            return false;
        }

        return handController.isCardPlayingAllowed();
    }

    @Override
    public boolean handlePlayOfCard(EuchreGame game, Card card, CardPlayType playType) {
        // Prevents another card play from occurring before we get a chance to refresh the UI
        handController.setCardPlayingAllowed(false);

        // Unlike awaitingActionFromLocalPlayer, this assumes a non-null game and a non-null
        // current hand.
        if (game .getCurrentHand() .getCurrentStage() == EuchreHandGameplayStage.DiscardStage) {
            game .playAction(localPlayer, new DiscardCardAction(card));
        } else {
            game.playAction(localPlayer, new PlayCardAction(card));
        }

        // Indicates action was handled
        return true;
    }

    // Dependency setters

    public void setHandController(HandController<EuchreGame> handController) { this.handController = handController; }

    public void setLocalPlayer(Player localPlayer) { this.localPlayer = localPlayer; }
}
