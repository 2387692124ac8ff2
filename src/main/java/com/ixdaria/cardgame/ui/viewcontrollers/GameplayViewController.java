/*
 * Base for overlay controllers on the gameplay activity: it builds a root view when that activity
 * starts and discards it when the activity stops. It also forwards show, hide and reset
 * notifications, and safe-area changes, to hooks that subclasses override. Its dependencies arrive
 * by global id through the injector calling the setters. initializeView is the only place that
 * creates the view. It calls the subclass's setupRootViewAndContainer, applies the safe area, then
 * calls onViewInitialized. rootView and container are set together there and cleared together on
 * stop.
 */
package com.ixdaria.cardgame.ui.viewcontrollers;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixdaria.android.SafeArea;
import com.ixdaria.android.SafeAreaChangeObserver;
import com.ixdaria.android.view.GameplayViewProvider;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.janoside.util.Tuple;

public abstract class GameplayViewController implements SafeAreaChangeObserver {

    protected NotificationCenter notificationCenter;

    protected GameplayViewProvider gameplayViewProvider;

    protected Activity gameplayActivity;

    protected ViewGroup container;

    protected View rootView;

    protected SafeArea safeArea;

    public GameplayViewController() {
        super();

        // Each request calls its setter at once if the id is already registered. The notification
        // center must therefore be registered before any controller is constructed, because the
        // lines below use it immediately.
        DependencyInjector.requestInjection(this, NotificationCenter.class.getSimpleName(), "notificationCenter");
        DependencyInjector.requestInjection(this, "GameplayActivity", "gameplayActivity");
        DependencyInjector.requestInjection(this, "GameplayViewProvider", "gameplayViewProvider");
        DependencyInjector.requestInjection(this, "SafeArea", "safeArea");

        // Observers are named by method string; each target is the public overload taking a
        // Notification.
        notificationCenter.addObserver(this, "onActivityStarted", "ActivityDidStartNotification");
        notificationCenter.addObserver(this, "onActivityStopped", "ActivityDidStopNotification");

        notificationCenter.addObserver(this, "showGraphics", "ShowGraphicsNotification");
        notificationCenter.addObserver(this, "hideGraphics", "HideGraphicsNotification");
        notificationCenter.addObserver(this, "resetGraphics", "ResetGraphicsNotification");
    }

    public void onActivityStarted(Notification n) {
        // Start and stop notifications arrive for every activity, so only the injected gameplay
        // activity, compared by identity, builds the view.
        if (n.getObject() == gameplayActivity) {
            if (rootView == null) {
                initializeView();
            }
        }
    }

    public void onActivityStopped(Notification n) {
        if (n.getObject() == gameplayActivity) {
            if (rootView != null) {
                // The running fade is cancelled before the view is detached and both references
                // are dropped; the next start then builds a fresh view.
                rootView.animate().cancel();

                if (container != null) {
                    container.removeView(rootView);
                }

                rootView = null;
                container = null;
            }
        }
    }

    @Override
    public void onSafeAreaChanged(SafeArea safeArea) {
        // Changes are skipped while no view exists, and the argument is not stored here;
        // initializeView applies the safeArea field set through setSafeArea.
        if (rootView != null) {
            applySafeArea(safeArea);
        }
    }

    protected void applySafeArea(SafeArea safeArea) {
        // No-op by default
    }

    /**
     * The public Notification overloads are the notification targets; subclasses override the
     * protected no-argument versions.
     */
    public void showGraphics(Notification n) {
        showGraphics();
    }

    protected void showGraphics() {
        // No-op
    }

    public void hideGraphics(Notification n) {
        hideGraphics();
    }

    protected void hideGraphics() {
        // No-op
    }

    public void resetGraphics(Notification n) {
        resetGraphics();
    }

    protected void resetGraphics() {
        // No-op
    }

    protected void initializeView() {
        // Requires gameplayActivity to be injected, since the inflater comes from it.
        LayoutInflater inflater = (LayoutInflater) gameplayActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Tuple<ViewGroup, View> resultTuple = setupRootViewAndContainer(gameplayActivity, inflater, gameplayViewProvider);
        container = resultTuple.getItem1();
        rootView = resultTuple.getItem2();

        // The safe area may not be injected yet; setSafeArea applies it whenever it arrives.
        if (safeArea != null) {
            applySafeArea(safeArea);
        }

        // Runs last, so subclasses see rootView, container and padding already in place.
        onViewInitialized();
    }

    protected void onViewInitialized() {
        // No-op
    }

    protected abstract Tuple<ViewGroup, View> setupRootViewAndContainer(Activity activity, LayoutInflater layoutInflater, GameplayViewProvider gameplayViewProvider);

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setGameplayActivity(Activity gameplayActivity) {
        this.gameplayActivity = gameplayActivity;
    }

    public void setGameplayViewProvider(GameplayViewProvider gameplayViewProvider) {
        this.gameplayViewProvider = gameplayViewProvider;
    }

    /**
     * Applies even when there is no view, so each applySafeArea override must handle views that
     * are still null.
     */
    public void setSafeArea(SafeArea safeArea) {
        this.safeArea = safeArea;
        applySafeArea(safeArea);
    }
}
