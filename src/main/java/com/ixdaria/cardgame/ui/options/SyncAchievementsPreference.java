/*
 * Shows a button that starts a login-only multiplayer connection. Once the account service reports
 * a signed-in user, it replaces the summary with the account's display name and hides the button.
 * Every constructor injects the dependencies before registering the login-finished observer, and
 * both that notification and each bind refresh the status.
 */
package com.ixdaria.cardgame.ui.options;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.PreferenceViewHolder;

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.ui.MultiplayerConnectionController;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

/**
 * Simple preference item that kicks off the login flow so achievements are synced through
 * the account profile.
 */
public class SyncAchievementsPreference extends ButtonPreference {
    private NotificationCenter notificationCenter;
    private AccountService accountService;
    private MultiplayerConnectionController multiplayerConnectionController;

    public SyncAchievementsPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPreference(context);
    }

    public SyncAchievementsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPreference(context);
    }

    public SyncAchievementsPreference(Context context) {
        super(context);
        initPreference(context);
    }

    private void initPreference(Context context) {
        // notificationCenter must be filled before this method returns, since it is dereferenced
        // at the end of it; accountService and the controller are needed only once the row is
        // bound or a notification arrives.
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "AccountService", "accountService");
        DependencyInjector.requestInjection(this, "MultiplayerConnectionController", "multiplayerConnectionController");

        setButtonText("Sync Achievements");

        // The handler name string matches accountLoginFinished below, so renaming either one
        // requires changing the other.
        notificationCenter.addObserver(this, "accountLoginFinished", "AccountLoginFinishedNotification", null);
    }

    /**
     * Called when account login is finished so we can update the UI accordingly.
     */
    public void accountLoginFinished(Notification notification) {
        updateSyncAchievementsStatus();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Tapping asks the multiplayer controller for its LoginOnly connection mode.
        button.setOnClickListener( (View view) -> {
            multiplayerConnectionController.connectToMultiplayer(MultiplayerConnectionController.MultiplayerConnectionMode.LoginOnly);
        });

        updateSyncAchievementsStatus();
    }

    public void updateSyncAchievementsStatus() {
        // When no user is logged in nothing changes, so the existing summary and the visible
        // button remain. INVISIBLE hides the button but keeps its space in the row, and the null
        // check covers a notification that arrives before the row is bound.
        if (accountService.isLoggedIn()) {
            setSummary("Your achievements are being synced to other Android devices through your A-Star profile (" + accountService.getCurrentUserDisplayName() + ").");

            if (button != null) {
                button.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The setter names match the injected field names, and each dependency must be set before the
     * code that uses it runs.
     */
    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setAccountService(AccountService accountService) {
        this.accountService = accountService;
    }

    public void setMultiplayerConnectionController(MultiplayerConnectionController multiplayerConnectionController) {
        this.multiplayerConnectionController = multiplayerConnectionController;
    }
}
