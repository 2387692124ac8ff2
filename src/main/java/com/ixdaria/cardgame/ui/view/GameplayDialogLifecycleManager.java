/*
 * Keeps one gameplay dialog, created on first show by the factory, plus a dialogVisible flag
 * recording whether it should be on screen. Graphics notifications hide and re-show the dialog
 * according to that flag, and a reset clears the flag. When the main activity is destroyed, the
 * dialog is dropped so the next show builds a new one. The dialog reports its own close through
 * onGameplayDialogClosed, which is how closeDialog ends up clearing dialogVisible.
 */
package com.ixdaria.cardgame.ui.view;

import android.app.Activity;
import android.os.Looper;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.janoside.util.Factory;

public class GameplayDialogLifecycleManager<CardGameType extends CardGame<?, ?>> implements GameplayDialogDelegate<CardGameType> {
    protected CardGameType game;
    protected NotificationCenter notificationCenter;
    protected Activity mainActivity;
    protected GameplayDialog<CardGameType> dialog;
    protected Factory<? extends GameplayDialog<CardGameType>> dialogFactory;
    protected boolean dialogVisible;

    public GameplayDialogLifecycleManager(Factory<? extends GameplayDialog<CardGameType>> dialogFactory) {
        this.dialogFactory = dialogFactory;

        DependencyInjector.requestInjection(this, "Game", "game");
        DependencyInjector.requestInjection(this, "MainActivity", "mainActivity");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");

        // These registrations dereference notificationCenter, so the injection request above must
        // have supplied it by this line.
        this.notificationCenter.addObserver(this, "showGraphics", "ShowGraphicsNotification");
        this.notificationCenter.addObserver(this, "hideGraphics", "HideGraphicsNotification");
        this.notificationCenter.addObserver(this, "resetGraphics", "ResetGraphicsNotification");
        this.notificationCenter.addObserver(this, "onActivityIsBeingDestroyed", "ActivityIsBeingDestroyedNotification");
    }

    public void showDialog() {
        // showDialogOnMainThread throws when it runs off the main thread, so showing goes through
        // runOnMainLooper.
        AndroidUtils.runOnMainLooper(this::showDialogOnMainThread);
    }

    public void closeDialog(boolean releaseDialog) {
        if (null != this.dialog) {
            // close() calls back onGameplayDialogClosed on this manager, which clears
            // dialogVisible. Releasing then makes the factory build a new dialog on the next show.
            this.dialog.close();

            if (releaseDialog) {
                this.releaseDialog();
            }
        }
    }

    public void showGraphics(Notification notification) {
        // Re-shows only a dialog that was visible when graphics were hidden; hideGraphics leaves
        // dialogVisible set for this purpose.
        if (this.dialogVisible) {
            this.showDialog();
        }
    }

    public void hideGraphics(Notification notification) {
        if (null != this.dialog) {
            this.dialog.hide();
        }
    }

    public void resetGraphics(Notification notification) {
        if (null != this.dialog) {
            this.dialog.resetGraphics(notification);
        }

        this.dialogVisible = false;
    }

    public void onActivityIsBeingDestroyed(Notification notification) {
        // Only the injected main activity counts. The dialog is hidden and dropped but
        // dialogVisible stays set, so a later showGraphics creates a fresh dialog through the
        // factory.
        if (notification.getObject() == this.mainActivity) {
            if (null != this.dialog) {
                this.dialog.hide();
            }

            this.dialog = null;
        }
    }

    @Override
    public void onGameplayDialogClosed(GameplayDialog<CardGameType> dialog) {
        // Callbacks from a dialog that has since been released or replaced are ignored.
        if (dialog == this.dialog) {
            this.dialogVisible = false;
        }
    }

    protected void createDialog() {
        this.dialog = dialogFactory.create();
        // Setting this manager as delegate is what makes the dialog's close report back here.
        this.dialog.setDelegate(this);
    }

    protected void releaseDialog() {
        this.dialog = null;
    }

    protected void showDialogOnMainThread() {
        if (!Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            throw new RuntimeException("Attempt to interact with UI in non-main thread.");
        }

        if (null == this.dialog) {
            this.createDialog();
        }

        this.dialog.showInGame(this.game);

        this.dialogVisible = true;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setMainActivity(Activity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setGame(CardGameType game) {
        this.game = game;
    }

    /**
     * Unchecked cast: a wrong T fails with ClassCastException only where the caller uses the
     * result.
     */
    public <T extends GameplayDialog<CardGameType>> T getDialog() {
        return (T) this.dialog;
    }
}
