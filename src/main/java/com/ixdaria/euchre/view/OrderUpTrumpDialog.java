/*
 * Offers the player a choice about the turned-up card: pass, or order it up as trump, optionally
 * going alone. The constructor wires the pass and order-up buttons. getPermissableDisplayRect
 * keeps the dialog to the left of the turned-up card. Each time the dialog opens, prepareToShow
 * adjusts the loner controls from the game options and the seating. The click handlers build the
 * matching action, play it for localPlayer and close the dialog.
 */
package com.ixdaria.euchre.view;

import android.app.Activity;
import android.graphics.RectF;
import android.util.SizeF;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.euchre.EuchreGame;
import com.ixdaria.cardgame.euchre.EuchreHand;
import com.ixdaria.cardgame.euchre.action.OrderUpTrumpAction;
import com.ixdaria.cardgame.euchre.action.OrderUpTrumpAndGoAloneAction;
import com.ixdaria.cardgame.euchre.action.PassAction;
import com.ixdaria.cardgame.ui.view.GameButton;
import com.ixdaria.cardgame.ui.view.GameButtonSize;
import com.ixdaria.cardgame.ui.view.GameButtonStyle;
import com.ixdaria.cardgame.ui.view.GameplayDialog;
import com.ixdaria.euchre.R;

public class OrderUpTrumpDialog extends GameplayDialog<EuchreGame> {

    private Switch aloneSwitch;
    private TextView canadianLonerLabel;
    private GameButton orderUpTrumpButton;

    public OrderUpTrumpDialog(Activity activity) {
        super(activity, R.layout.order_up_trump_dialog);

        canOverlapOnTableScores = true;
        verticallyCenterInPermissableRect = !appWindow.isTablet();

        // valueOf throws IllegalArgumentException unless the resource string is exactly a
        // GameButtonSize constant name.
        GameButtonSize gameButtonSize = GameButtonSize.valueOf(activity.getResources().getString(R.string.game_button_size));

        aloneSwitch = dialogContentsView.findViewById(R.id.switchAlone);
        canadianLonerLabel = dialogContentsView.findViewById(R.id.textViewCanadianLoner);

        GameButton passButton = dialogContentsView.findViewById(R.id.buttonPass);
        passButton.setStyle(GameButtonStyle.Blue);
        passButton.setSize(gameButtonSize);
        passButton.setOnClickListener((view) -> onPass());

        orderUpTrumpButton = dialogContentsView.findViewById(R.id.buttonOrderUpTrump);
        orderUpTrumpButton.setStyle(GameButtonStyle.White);
        orderUpTrumpButton.setSize(gameButtonSize);
        orderUpTrumpButton.setOnClickListener((view) -> onOrderUpTrump());
    }

    @Override
    protected RectF getPermissableDisplayRect(SizeF objectSpaceSize) {
        // The base rect is taken first and only its right edge is replaced, so the other three
        // bounds still come from the superclass.
        RectF canvasRect = super.getPermissableDisplayRect(objectSpaceSize);

        // Move the rightmost edge of the bounds so the dialog stays left of
        // the turned-up card
        canvasRect.right = objectSpaceHelper.getEuchreTurnedUpCardLeftXDp();

        return canvasRect;
    }

    @Override
    protected void prepareToShow() {
        super.prepareToShow();

        EuchreHand euchreHand = game.getCurrentHand();
        boolean isCanadianLoner = game.getOptions().isCanadianLoner();
        // The == compares the current player's partner with the dealer by reference, not by
        // equals.
        boolean isPlayerDealersPartner = (game.partnerForPlayer(euchreHand.getCurrentPlayer()) == euchreHand.getDealer());
        // Example: with the Canadian loner option on and the current player seated as the dealer's
        // partner, the switch is hidden, the loner label shows and the button gets the
        // Canadian-loner text. If either condition is false, the switch shows and the label hides.
        boolean lonerAppropriate = (isCanadianLoner && isPlayerDealersPartner);
        // Unchecked before it may be hidden, so in the Canadian case the hidden switch stays off
        // and onOrderUpTrump plays a plain OrderUpTrumpAction.
        aloneSwitch.setChecked(false);
        aloneSwitch.setVisibility(lonerAppropriate ? View.GONE : View.VISIBLE);
        canadianLonerLabel.setVisibility((lonerAppropriate ? View.VISIBLE : View.GONE));
        orderUpTrumpButton.setText(lonerAppropriate ? R.string.order_up_trump_canadian_loner : R.string.order_up_trump);
    }

    private void onPass() {
        // When acceptInputAttempt returns false, nothing is played and the dialog stays open.
        if (!acceptInputAttempt()) return;

        PassAction returnValue = new PassAction();
        game.playAction(localPlayer, returnValue);

        close();
    }

    private void onOrderUpTrump() {
        if (!acceptInputAttempt()) return;

        // Same id as the field, so this reads the same switch view that prepareToShow reset and
        // possibly hid.
        Switch aloneSwitch = dialogContentsView.findViewById(R.id.switchAlone);

        Action action;
        if (aloneSwitch.isChecked()) {
            action = new OrderUpTrumpAndGoAloneAction();
        } else {
            action = new OrderUpTrumpAction();
        }

        game.playAction(localPlayer, action);

        close();
    }
}
