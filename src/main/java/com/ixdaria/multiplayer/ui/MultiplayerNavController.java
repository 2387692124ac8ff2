package com.ixdaria.multiplayer.ui;

import android.app.Activity;
import android.os.Bundle;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerController;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Navigation between the multiplayer menu screens. Every screen is a MultiplayerMenuFragment in
 * the one MultiplayerMenuActivity, which showMenuActivity starts with CLEAR_TOP, so each new
 * screen replaces the activity of the last one; the way back is kept here instead, as the
 * screens shown with addToBackstack (registerOnBackstack), from the multiplayer main menu on.
 * Back and up go to the screen before, and from the main menu out of the menu activity.
 * Screens shown from the game (invite friends, add tokens) stand alone, on top of the game, and
 * back simply closes them. Registered as "MultiplayerNavController".
 */
public class MultiplayerNavController {
    private static final Logger logger = LoggerFactory.getLogger(MultiplayerNavController.class.getSimpleName());

    private static final class BackstackEntry {
        final Class<? extends MultiplayerMenuFragment> fragmentClass;
        final Bundle data;

        BackstackEntry(Class<? extends MultiplayerMenuFragment> fragmentClass, Bundle data) {
            this.fragmentClass = fragmentClass;
            this.data = data;
        }
    }

    private final List<BackstackEntry> backstack = new ArrayList<>();

    private MultiplayerMenuActivity currentMenuActivity;
    private Activity mainActivity;
    private Activity currentActivity;
    private NotificationCenter notificationCenter;
    private MultiplayerController<?> multiplayerController;
    private MultiplayerUiDelegate<?> multiplayerUIDelegate;
    private MultiplayerMenuFragmentFactory fragmentFactory;
    private MultiplayerConnectionController multiplayerConnectionController;

    /**
     * Set while a new account's profile is being set up (initial EditProfileMenuFragment), before
     * the room server is connected; setupCompleted runs setupCompletion.
     */
    private boolean setupInProgress;
    private Runnable setupCompletion;

    public MultiplayerNavController() {
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "MainActivity", "mainActivity");
        DependencyInjector.requestInjection(this, "CurrentActivity", "currentActivity");
        DependencyInjector.requestInjection(this, "MultiplayerController", "multiplayerController");
        DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");
        DependencyInjector.requestInjection(this, "MultiplayerMenuFragmentFactory", "fragmentFactory");
        DependencyInjector.requestInjection(this, "MultiplayerConnectionController", "multiplayerConnectionController");
        DependencyInjector.registerObject(this, "MultiplayerNavController");

        notificationCenter.addObserver(this, "exitMultiplayer", "ExitMultiplayerNotification");
    }

    // The backstack

    /**
     * Records a screen shown with addToBackstack. A screen already on the stack is returned to,
     * as CLEAR_TOP returns to an activity: the screens after it are dropped and its data
     * replaced.
     */
    public void registerOnBackstack(Class<? extends MultiplayerMenuFragment> menuFragmentClass, Bundle data) {
        for (int i = 0; i < backstack.size(); i++) {
            if (backstack.get(i).fragmentClass == menuFragmentClass) {
                truncateBackstack(i);
                backstack.remove(i);
                break;
            }
        }

        backstack.add(new BackstackEntry(menuFragmentClass, data));
    }

    /**
     * Back from a menu screen: the screen before it, shown as a closing transition. False (the
     * activity finishes) from the first screen, and from a screen off the backstack (a standalone
     * one).
     */
    public boolean handleBackPressed(Activity activity) {
        if (!isOnBackstackTop(activity)) {
            return false;
        }

        if (backstack.size() <= 1) {
            backstack.clear();
            return false;
        }

        backstack.remove(backstack.size() - 1);
        BackstackEntry previous = backstack.get(backstack.size() - 1);
        MultiplayerMenuActivity.showMenuActivity(activity, MultiplayerMenuActivity.class, previous.fragmentClass, previous.data, false, true);
        return true;
    }

    /**
     * Up goes where back goes.
     */
    public boolean handleUpPressed(Activity activity) {
        return handleBackPressed(activity);
    }

    /**
     * True, for the menu activity to finish, when there is no multiplayer session to show: not
     * connected to the room server, nor connecting, nor setting up a new account.
     */
    public boolean exitMultiplayerIfDisconnected() {
        if (multiplayerController.isMultiplayerActive() || setupInProgress || multiplayerConnectionController.isConnecting()) {
            return false;
        }

        logger.debug("Not connected: leaving the multiplayer menu");
        backstack.clear();
        return true;
    }

    // Screens

    /**
     * The multiplayer main menu, as the first screen of a new backstack.
     */
    public void showMultiplayerMainMenu() {
        backstack.clear();
        showMenuActivity(fragmentFactory.getMainMenuClass(), null, true, false);
    }

    /**
     * Back to the first screen of the backstack, the multiplayer main menu.
     */
    public void navigateMultiplayerToMainMenu() {
        if (backstack.isEmpty()) {
            showMultiplayerMainMenu();
            return;
        }

        truncateBackstack(0);
        BackstackEntry first = backstack.get(0);
        showMenuActivity(first.fragmentClass, first.data, false, true);
    }

    /**
     * After leaving a table: the menu screen that was shown before it, or the main menu; out of
     * multiplayer when no longer connected.
     */
    public void returnToMultiplayerMenu() {
        if (!multiplayerController.isMultiplayerActive()) {
            multiplayerUIDelegate.exitMultiplayer();
            return;
        }

        if (backstack.isEmpty()) {
            showMultiplayerMainMenu();
            return;
        }

        BackstackEntry top = backstack.get(backstack.size() - 1);
        showMenuActivity(top.fragmentClass, top.data, false, true);
    }

    /**
     * After leaving a table to join its pool again: the pool waiting screen.
     */
    public void returnToMultiplayerMenuWithPoolAwaiting() {
        if (!multiplayerController.isMultiplayerActive()) {
            multiplayerUIDelegate.exitMultiplayer();
            return;
        }

        Class<? extends MultiplayerMenuFragment> poolWaitingClass = fragmentFactory.getPoolWaitingClass();
        if (!backstack.isEmpty() && backstack.get(backstack.size() - 1).fragmentClass == poolWaitingClass) {
            showMenuActivity(poolWaitingClass, null, false, true);
        } else {
            showMenuActivity(poolWaitingClass, null, true, false);
        }
    }

    /**
     * Finishes the menu activity, keeping the backstack for returnToMultiplayerMenu.
     */
    public void closeMultiplayerMenu() {
        if (currentMenuActivity != null) {
            currentMenuActivity.finish();
            currentMenuActivity = null;
        }
    }

    /**
     * Closes a standalone screen shown over the game.
     */
    public void hideStandaloneActivities() {
        if (currentMenuActivity != null && !isOnBackstackTop(currentMenuActivity)) {
            currentMenuActivity.finish();
            currentMenuActivity = null;
        }
    }

    /**
     * From the menu, the next screen; from the game, a standalone screen.
     */
    public void showAddTokens() {
        boolean inMenu = currentMenuActivity != null && isOnBackstackTop(currentMenuActivity);
        showMenuActivity(fragmentFactory.getAddTokensClass(), null, inMenu, false);
    }

    /**
     * A standalone screen over the game, which closes itself once the invitations are sent.
     */
    public void showInviteFriends() {
        showMenuActivity(fragmentFactory.getInviteFriendsClass(), null, false, false);
    }

    /**
     * A new account's profile setup; setupCompleted (Save or back there) runs onCompleted.
     */
    public void showAccountSetup(Runnable onCompleted) {
        setupInProgress = true;
        setupCompletion = onCompleted;

        Bundle data = new Bundle();
        data.putBoolean("usingForInitialAccountSetup", true);

        backstack.clear();
        showMenuActivity(fragmentFactory.getEditProfileClass(), data, true, false);
    }

    public boolean isSetupInProgress() {
        return setupInProgress;
    }

    /**
     * The new account's profile is set up: what was to follow runs, or without that the setup
     * screen closes.
     */
    public void setupCompleted() {
        setupInProgress = false;
        Runnable completion = setupCompletion;
        setupCompletion = null;

        if (completion != null) {
            completion.run();
        } else {
            backstack.clear();
            closeMultiplayerMenu();
        }
    }

    public void exitMultiplayer(Notification notification) {
        backstack.clear();
    }

    // The activities

    public void setCurrentMenuActivity(MultiplayerMenuActivity currentMenuActivity) {
        this.currentMenuActivity = currentMenuActivity;
    }

    public MultiplayerMenuActivity getCurrentMenuActivity() {
        return currentMenuActivity;
    }

    /**
     * The activity new screens are started from: the menu's, else the current one, else the main
     * activity.
     */
    protected Activity getFrontmostActivity() {
        if (currentMenuActivity != null && !currentMenuActivity.isFinishing()) {
            return currentMenuActivity;
        }
        if (currentActivity != null && !currentActivity.isFinishing()) {
            return currentActivity;
        }
        return mainActivity;
    }

    private void showMenuActivity(Class<? extends MultiplayerMenuFragment> fragmentClass, Bundle data, boolean addToBackstack, boolean isClosing) {
        Activity activity = getFrontmostActivity();
        if (activity == null) {
            logger.warn("No activity to show {} from", fragmentClass.getSimpleName());
            return;
        }

        if (addToBackstack) {
            registerOnBackstack(fragmentClass, data);
        }
        MultiplayerMenuActivity.showMenuActivity(activity, MultiplayerMenuActivity.class, fragmentClass, data, false, isClosing);
    }

    private boolean isOnBackstackTop(Activity activity) {
        if (!(activity instanceof MultiplayerMenuActivity) || backstack.isEmpty()) {
            return false;
        }

        MultiplayerMenuFragment fragment = ((MultiplayerMenuActivity) activity).getFragment();
        return fragment != null && fragment.getClass() == backstack.get(backstack.size() - 1).fragmentClass;
    }

    /**
     * Drops the entries after the index.
     */
    private void truncateBackstack(int index) {
        while (backstack.size() > index + 1) {
            backstack.remove(backstack.size() - 1);
        }
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setMainActivity(Activity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    public void setMultiplayerController(MultiplayerController<?> multiplayerController) {
        this.multiplayerController = multiplayerController;
    }

    public void setMultiplayerUIDelegate(MultiplayerUiDelegate<?> multiplayerUIDelegate) {
        this.multiplayerUIDelegate = multiplayerUIDelegate;
    }

    public void setFragmentFactory(MultiplayerMenuFragmentFactory fragmentFactory) {
        this.fragmentFactory = fragmentFactory;
    }

    public void setMultiplayerConnectionController(MultiplayerConnectionController multiplayerConnectionController) {
        this.multiplayerConnectionController = multiplayerConnectionController;
    }
}
