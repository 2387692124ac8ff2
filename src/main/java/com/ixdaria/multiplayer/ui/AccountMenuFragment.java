/*
 * Account menu screen whose child buttons open the tokens, rating and edit-profile screens, log
 * out, or delete the account after confirmation. Dependencies are requested from the
 * DependencyInjector in the constructor and delivered through the setters below. On each resume,
 * the tokens button is hidden when server token data reports unlimited tokens. A GDPR revoke text
 * is shown to European Economic Area users. Logout ends the login session and then disconnects
 * multiplayer, and a successful deletion reuses it.
 */
package com.ixdaria.multiplayer.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixdaria.accountclient.TokenService;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.location.GeoLocationService;
import com.ixdaria.android.util.SuccessCompletionHandler;
import com.ixdaria.android.view.GameMenuButtonFragment;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerController;
import com.ixdaria.multiplayer.MultiplayerLoginController;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

public class AccountMenuFragment extends MultiplayerMenuFragment {

    protected MultiplayerController<?> multiplayerController;
    protected MultiplayerLoginController multiplayerLoginController;
    protected NotificationCenter notificationCenter;
    protected MultiplayerUiDelegate<?> multiplayerUIDelegate;
    protected AppKeyValueStore appKeyValueStore;
    protected GeoLocationService geoLocationService;
    protected TokenService tokenService;

    /**
     * In each string request, the first string names the registered dependency and the second the
     * property it fills. The last two requests are keyed by class instead.
     */
    public AccountMenuFragment() {
        DependencyInjector.requestInjection(this, "MultiplayerController", "multiplayerController");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "TokenService", "tokenService");
        DependencyInjector.requestInjection(this, MultiplayerLoginController.class);
        DependencyInjector.requestInjection(this, GeoLocationService.class);
    }

    @Override
    public int getLayoutId() {
        return R.layout.account_fragment;
    }

    @Override
    public String getTitle() {
        return "Account";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each child is looked up by layout id and cast, so the layout must hold a
        // GameMenuButtonFragment under every id used here.
        GameMenuButtonFragment tokens = (GameMenuButtonFragment)findChildFragmentById(R.id.fragmentTokens);
        tokens.setTitle("Tokens");
        tokens.setOnClickListener((v) -> {
            showMenuActivity(this.fragmentFactory.getAddTokensClass(), null);
        });

        GameMenuButtonFragment rating = (GameMenuButtonFragment)findChildFragmentById(R.id.fragmentRating);
        rating.setTitle("Your Rating");
        rating.setOnClickListener((v) -> {
            showMenuActivity(this.fragmentFactory.getRatingClass(), null);
        });

        GameMenuButtonFragment editProfile = (GameMenuButtonFragment)findChildFragmentById(R.id.fragmentEditProfile);
        editProfile.setTitle("Edit Profile");
        editProfile.setOnClickListener((v) -> {
            showMenuActivity(this.fragmentFactory.getEditProfileClass(), null);
        });

        GameMenuButtonFragment logout = (GameMenuButtonFragment)findChildFragmentById(R.id.fragmentLogout);
        logout.setTitle("Logout");
        // Logout and delete act in place rather than opening a screen, so their arrow is hidden.
        logout.setHasArrow(false);
        logout.setOnClickListener((v) -> {
            logout();
        });

        GameMenuButtonFragment deleteAccount = (GameMenuButtonFragment)findChildFragmentById(R.id.fragmentDeleteAccount);
        deleteAccount.setTitle("Delete Account");
        deleteAccount.setHasArrow(false);
        deleteAccount.setOnClickListener((v) -> {
            deleteAccount();
        });

        // The text is only ever made visible here; otherwise it keeps the visibility set by the
        // layout.
        if (this.geoLocationService.isEuropeanEconomicAreaUser()) {

            TextView gdprTextView = view.findViewById(R.id.textViewGDPRRevoke);
            gdprTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        GameMenuButtonFragment tokens = (GameMenuButtonFragment)findChildFragmentById(R.id.fragmentTokens);
        // Checked on every resume rather than once, so changes to token data made while away are
        // reflected.
        tokens.getView().setVisibility(this.tokenService.getServerTokenData().isUnlimitedTokens() ? View.GONE : View.VISIBLE);
    }

    /**
     * Ends the login session first, then drops the multiplayer connection.
     */
    protected void logout() {
        this.multiplayerLoginController.logout();
        this.multiplayerController.disconnectMultiplayer();
    }

    protected void deleteAccount() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

        builder.setTitle("Delete Account");
        builder.setMessage("Are you sure you want to delete your account for all Sample Studio multiplayer games?");

        builder.setPositiveButton("Delete Account", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // The consent flag is cleared before the delete request, so it stays cleared even
                // if deletion fails.
                appKeyValueStore.setBoolean("GDPRAccountConsentKey", false);

                // On success the user is logged out; on failure an alert is shown and the session
                // is kept.
                multiplayerLoginController.deleteUser(new SuccessCompletionHandler() {

                    @Override
                    public void onCompleted(boolean success) {

                        if (success) {

                            logout();

                        } else {

                            multiplayerUIDelegate.displayAlert("Account Deletion Failed", "Sorry, there was an error deleting your account. Please notify us at support@example.com of this error.");
                        }
                    }
                });
            }
        });

        // Cancel does nothing beyond the dialog's own dismissal.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Gives the same outcome as the dialog callback, driven by a notification instead. A missing
     * "success" entry counts as failure, which avoids unboxing null.
     */
    public void deleteUserCompleted(Notification n) {

        if ((n.getUserInfoKey("success") != null) && ((boolean)n.getUserInfoKey("success"))) {

            logout();
        } else {

            this.multiplayerUIDelegate.displayAlert("Account Deletion Failed", "Sorry, there was an error deleting your account. Please notify us at contact@example.com of this error.");
        }
    }

    public void setMultiplayerController(final MultiplayerController<?> multiplayerController) {
        this.multiplayerController = multiplayerController;
    }

    public void setMultiplayerLoginController(final MultiplayerLoginController multiplayerLoginController) {
        this.multiplayerLoginController = multiplayerLoginController;
    }

    public void setNotificationCenter(final NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setMultiplayerUIDelegate(final MultiplayerUiDelegate<?> multiplayerUIDelegate) {
        this.multiplayerUIDelegate = multiplayerUIDelegate;
    }

    public void setAppKeyValueStore(final AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    public void setGeoLocationService(final GeoLocationService geoLocationService) {
        this.geoLocationService = geoLocationService;
    }

    public void setTokenService(final TokenService tokenService) {
        this.tokenService = tokenService;
    }
}
