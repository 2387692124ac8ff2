/*
 * A GameDialog whose setup injects a token service and the UI delegate, inflates its layout, and
 * builds the message from the per-game token cost. It has two buttons: one closes the dialog, the
 * other closes it and asks the delegate for the add-tokens screen.
 */
package com.ixdaria.multiplayer.ui;

import android.content.Context;
import android.widget.TextView;

import com.ixdaria.accountclient.TokenService;
import com.ixdaria.android.dialog.GameDialog;
import com.ixdaria.cardgame.ui.view.GameButton;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;

/**
 * Shown after the player was taken from a table for want of a token: every game costs tokens,
 * which come back over time or can be bought. "Get Tokens" opens the add-tokens screen.
 */
public class MultiplayerOutOfTokensDialog extends GameDialog {

    private TokenService tokenService;
    private MultiplayerUiDelegate<?> multiplayerUIDelegate;

    public MultiplayerOutOfTokensDialog(Context context) {
        super(context);
    }

    public MultiplayerOutOfTokensDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void setup() {
        super.setup();

        // Injection is requested here in setup, not in a constructor, and must come before the
        // getTokenCostPerGame call below, which reads tokenService.
        DependencyInjector.requestInjection(this, "TokenService", "tokenService");
        DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");

        setContentView(R.layout.multiplayer_out_of_tokens_dialog);

        int tokenCost = tokenService.getTokenCostPerGame();
        TextView messageTextView = findViewById(R.id.textViewOutOfTokensMessage);
        // The plural suffix is empty only for a cost of exactly 1. A cost of 1 reads "1 token", a
        // cost of 2 reads "2 tokens", and a cost of 0 reads "0 tokens".
        messageTextView.setText(String.format("Each game costs %d token%s, and you have none left. Tokens come back over time, or you can get more now.",
                tokenCost, (tokenCost == 1) ? "" : "s"));

        ((GameButton) findViewById(R.id.buttonGetTokens)).setOnClickListener(view -> {
            // The dialog is dismissed first, and only then is the delegate asked for the
            // add-tokens screen.
            dismiss();
            multiplayerUIDelegate.showAddTokens();
        });
        ((GameButton) findViewById(R.id.buttonClose)).setOnClickListener(view -> dismiss());
    }

    public void setTokenService(TokenService tokenService) {
        this.tokenService = tokenService;
    }

    public void setMultiplayerUIDelegate(MultiplayerUiDelegate<?> multiplayerUIDelegate) {
        this.multiplayerUIDelegate = multiplayerUIDelegate;
    }
}
