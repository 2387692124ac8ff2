/*
 * Shows the local human player a choice of trump suit other than the turned-up card's suit, with a
 * pass button and a go-alone switch. The constructor wires each suit button through a small
 * per-suit handler into callSuit. Each time the dialog opens, prepareToShow sets which buttons are
 * enabled from the current hand and the player's available actions. A click turns the chosen suit
 * and the switch state into an action, plays it on the game for localPlayer, then closes the
 * dialog.
 */
package com.ixdaria.euchre.view;

import android.app.Activity;
import android.content.res.AssetManager;
import android.widget.Switch;

import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.Suit;
import com.ixdaria.cardgame.euchre.EuchreGame;
import com.ixdaria.cardgame.euchre.action.CallTrumpAction;
import com.ixdaria.cardgame.euchre.action.CallTrumpAndGoAloneAction;
import com.ixdaria.cardgame.euchre.action.PassAction;
import com.ixdaria.cardgame.ui.CardGameUIHumanPlayer;
import com.ixdaria.cardgame.ui.view.GameButton;
import com.ixdaria.cardgame.ui.view.GameButtonSize;
import com.ixdaria.cardgame.ui.view.GameButtonStyle;
import com.ixdaria.cardgame.ui.view.GameplayDialog;
import com.ixdaria.cardgame.ui.view.SuitButton;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.euchre.R;

import java.util.List;

public class CallTrumpDialog extends GameplayDialog<EuchreGame> {

    private GameButton passButton;
    private SuitButton heartsButton, spadesButton, clubsButton, diamondsButton;
    private Switch aloneSwitch;

    private AssetManager assetManager;
    private Player localPlayer;

    public CallTrumpDialog(Activity activity) {
        super(activity, R.layout.call_trump_dialog);

        canOverlapOnTableScores = true;
        // Vertical centering is turned on only when the app window is not a tablet.
        verticallyCenterInPermissableRect = !appWindow.isTablet();

        // valueOf throws IllegalArgumentException if this string resource does not exactly match a
        // GameButtonSize constant name, so the resource and the enum must stay in step.
        GameButtonSize gameButtonSize = GameButtonSize.valueOf(activity.getResources().getString(R.string.game_button_size));

        DependencyInjector.requestInjection(this, AssetManager.class);
        // localPlayer is read by prepareToShow and by every action handler, so it has to be set
        // before the dialog is first shown.
        DependencyInjector.requestInjection(this, "LocalPlayer", "localPlayer");

        passButton = dialogContentsView.findViewById(R.id.buttonPass);
        passButton.setStyle(GameButtonStyle.Blue);
        passButton.setSize(gameButtonSize);
        passButton.setOnClickListener((view) -> onPass());

        heartsButton = dialogContentsView.findViewById(R.id.buttonHearts);
        heartsButton.setSuit(Suit.Hearts);
        heartsButton.setOnClickListener((view) -> onSelectHearts());

        spadesButton = dialogContentsView.findViewById(R.id.buttonSpades);
        spadesButton.setSuit(Suit.Spades);
        spadesButton.setOnClickListener((view) -> onSelectSpades());

        clubsButton = dialogContentsView.findViewById(R.id.buttonClubs);
        clubsButton.setSuit(Suit.Clubs);
        clubsButton.setOnClickListener((view) -> onSelectClubs());

        diamondsButton = dialogContentsView.findViewById(R.id.buttonDiamonds);
        diamondsButton.setSuit(Suit.Diamonds);
        diamondsButton.setOnClickListener((view) -> onSelectDiamonds());

        aloneSwitch = dialogContentsView.findViewById(R.id.switchAlone);
    }

    @Override
    protected void prepareToShow() {
        super.prepareToShow();

        // The cast requires the local player to be a CardGameUIHumanPlayer; any other Player type
        // throws ClassCastException here.
        List<Action> availableActions = ((CardGameUIHumanPlayer)localPlayer).getAvailableActions();
        Suit upCardSuit = game.getCurrentHand().getTrumpCard().getSuit();

        // Disable the button for the turned-up card's suit
        clubsButton.setEnabled(upCardSuit != Suit.Clubs);
        // Example: with a Hearts card turned up, Hearts is disabled and only Clubs, Diamonds and
        // Spades stay clickable.
        diamondsButton.setEnabled(upCardSuit != Suit.Diamonds);
        heartsButton.setEnabled(upCardSuit != Suit.Hearts);
        spadesButton.setEnabled(upCardSuit != Suit.Spades);

        // List.contains matches by equals, so this needs a fresh PassAction to compare equal to
        // the one in the list; when passing is not offered, the button is disabled and the player
        // must call a suit.
        passButton.setEnabled(availableActions.contains(new PassAction()));

        // Reset on every show so that a go-alone choice from an earlier hand does not carry over.
        aloneSwitch.setChecked(false);
    }

    private void callSuit(Suit suit) {
        // When acceptInputAttempt returns false the click is ignored: nothing is played and the
        // dialog stays open.
        if (!acceptInputAttempt()) return;

        Action action;
        // The switch only picks between the two action types; the called suit is the same either
        // way.
        if (aloneSwitch.isChecked()) {
            action = new CallTrumpAndGoAloneAction(suit);
        } else {
            action = new CallTrumpAction(suit);
        }

        game.playAction(localPlayer, action);

        close();
    }

    private void onPass() {
        if (!acceptInputAttempt()) return;

        PassAction returnValue = new PassAction();

        game.playAction(localPlayer, returnValue);

        close();
    }

    private void onSelectHearts() {
        callSuit(Suit.Hearts);
    }

    private void onSelectSpades() {
        callSuit(Suit.Spades);
    }

    private void onSelectClubs() {
        callSuit(Suit.Clubs);
    }

    private void onSelectDiamonds() {
        callSuit(Suit.Diamonds);
    }

    @Override
    public void setLocalPlayer(Player localPlayer) {
        this.localPlayer = localPlayer;
    }

    public void setAssetManager(AssetManager assetManager) {
        this.assetManager = assetManager;
    }
}
