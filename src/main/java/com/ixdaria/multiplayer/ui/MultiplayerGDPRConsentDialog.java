/*
 * Shows account-data consent text from the gdpr_consent.txt asset with agree and cancel buttons,
 * recording the choice under GDPRAccountConsentKey in the key-value store. Agreeing dismisses the
 * dialog and then tells the connection controller that consent is done; cancelling only stores
 * false and dismisses, so the controller gets no callback.
 */
package com.ixdaria.multiplayer.ui;

import android.content.Context;
import android.widget.TextView;

import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.dialog.GameDialog;
import com.ixdaria.cardgame.ui.view.GameButton;
import com.ixdaria.dependencies.DependencyInjector;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class MultiplayerGDPRConsentDialog extends GameDialog {
    private AppKeyValueStore appKeyValueStore;
    private MultiplayerConnectionController multiplayerConnectionController;

    public MultiplayerGDPRConsentDialog(Context context) {
        super(context);
    }

    public MultiplayerGDPRConsentDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void setup() {
        super.setup();

        // Injection is requested inside setup, so both collaborators must be assigned before
        // either button handler runs.
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "MultiplayerConnectionController", "multiplayerConnectionController");

        this.setContentView(R.layout.multiplayer_gdpr_consent_dialog);

        try (InputStream consentStream = this.getContext().getAssets().open("gdpr_consent.txt")) {
            String consentText = IOUtils.toString(consentStream, "UTF-8");

            TextView tv = (TextView) this.findViewById(R.id.textViewGDPRConsent);
            tv.setText(consentText);
        } catch (IOException e) {
            // A missing or unreadable asset is rethrown unchecked, so setup fails rather than
            // showing an empty dialog.
            throw new RuntimeException(e);
        }

        GameButton button = this.findViewById(R.id.buttonAgree);
        button.setOnClickListener((v) -> {
            this.appKeyValueStore.setBoolean("GDPRAccountConsentKey", true);

            // Dismissed before the callback, so the controller continues with this dialog already
            // closed.
            this.dismiss();

            this.multiplayerConnectionController.onGDPRConsentDialogCompleted();
        });

        button = this.findViewById(R.id.buttonCancel);
        button.setOnClickListener((v) -> {
            this.appKeyValueStore.setBoolean("GDPRAccountConsentKey", false);

            this.dismiss();
        });
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    public void setMultiplayerConnectionController(MultiplayerConnectionController multiplayerConnectionController) {
        this.multiplayerConnectionController = multiplayerConnectionController;
    }
}
