/*
 * Shows the multiplayer login choice. Any dismissal terminates pending multiplayer connections
 * through the dismiss listener. Choosing Facebook or Google first drops that listener, dismisses,
 * and then reports the chosen provider to the connection controller. onStart reinstalls the
 * listener, so each showing starts with dismissal cancelling connections again.
 */
package com.ixdaria.multiplayer.ui.login;

import android.content.Context;

import com.ixdaria.android.dialog.GameDialog;
import com.ixdaria.cardgame.ui.view.GameButton;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.ui.MultiplayerConnectionController;
import com.ixdaria.multiplayer.ui.R;

public class MultiplayerLoginDialog extends GameDialog
{
    MultiplayerConnectionController multiplayerConnectionController;

    public MultiplayerLoginDialog(Context context)
    {
        super(context);
    }

    public MultiplayerLoginDialog(Context context, int themeResId)
    {
        super(context, themeResId);
    }

    @Override
    protected void setup()
    {
        super.setup();

        // Injection is requested before the listeners below are installed, since each of them
        // calls into multiplayerConnectionController.
        DependencyInjector.requestInjection(this, "MultiplayerConnectionController", "multiplayerConnectionController");

        setContentView(R.layout.multiplayer_login_dialog);

        // any dismissal, unless an explicit Facebook/Google is chosen, will cancel any multiplayer requests
        setOnDismissListener(dialogInterface -> multiplayerConnectionController.terminateMultiplayerConnections());

        // set button handlers
        ((GameButton)findViewById(R.id.buttonFacebook)).setOnClickListener(view -> {
            // Dismissing first, with the listener removed, keeps the connections alive; dismissing
            // with the listener still set would terminate them before the provider is reported.
            dismissWithoutTerminatingConnections();
            multiplayerConnectionController.onLoginDialogCompleted("facebook");
        });
        ((GameButton)findViewById(R.id.buttonGoogle)).setOnClickListener(view -> {
            dismissWithoutTerminatingConnections();
            multiplayerConnectionController.onLoginDialogCompleted("google");
        });
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Needed because dismissWithoutTerminatingConnections clears the listener; without this, a
        // dialog shown again after a provider choice would not terminate connections when
        // dismissed.
        setOnDismissListener(dialogInterface -> multiplayerConnectionController.terminateMultiplayerConnections());
    }

    public void dismissWithoutTerminatingConnections()
    {
        // removing the OnDismissListener will keep the connections alive and in-process when the dialog is dismissed
        setOnDismissListener(null);

        dismiss();
    }

    public void setMultiplayerConnectionController(MultiplayerConnectionController multiplayerConnectionController)
    {
        this.multiplayerConnectionController = multiplayerConnectionController;
    }
}
