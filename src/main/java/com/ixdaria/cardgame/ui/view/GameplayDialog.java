/*
 * Base for modal dialogs drawn over a card game, generic over the game type. A dialog starts
 * disabled. showInGame stores the game, enables the dialog and shows it. close clears the game,
 * disables, stamps lastClosedAt, hides and tells the delegate. acceptInputAttempt uses the enabled
 * flag to reject input after a close and records how long ago the close happened.
 * getPermissableDisplayRect uses the two overlap flags to decide how much of the screen the dialog
 * may cover.
 */
package com.ixdaria.cardgame.ui.view;

import android.app.Activity;
import android.graphics.RectF;
import android.util.SizeF;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.Resources;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.dialog.ModalDialog;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.ui.GameplayViewPriority;
import com.ixdaria.cardgame.ui.ObjectSpaceHelper;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;

import java.util.HashMap;

public class GameplayDialog<CardGameType extends CardGame<?, ?>> extends ModalDialog {
    private Analytics analytics;
    protected CardGameType game;
    protected ObjectSpaceHelper objectSpaceHelper;
    protected Player localPlayer;
    protected GameplayDialogDelegate<CardGameType> delegate;
    protected boolean canOverlapCards;
    protected boolean canOverlapOnTableScores;
    protected long lastClosedAt;

    public GameplayDialog(Activity activity, int layoutResource) {
        super(activity, layoutResource, R.id.gameplayContentContainer, true);

        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "ObjectSpaceHelper", "objectSpaceHelper");
        DependencyInjector.requestInjection(this, "LocalPlayer", "localPlayer");

        // Subclasses such as GameEndDialog change these flags after super() returns.
        this.canOverlapOnTableScores = false;
        this.canOverlapCards = false;
        this.containerPriority = GameplayViewPriority.GameplayDialog.getValue();

        // Disabled until showInGame, so acceptInputAttempt rejects input before the dialog has
        // been shown.
        this.setEnabled(false);
    }

    @Override
    protected RectF getPermissableDisplayRect(SizeF windowRect) {
        // Without table-score overlap, the gameplay UI safe rect from ObjectSpaceHelper is used.
        // Otherwise the rect is built from the safe-area insets. Its bottom sits at the window's
        // bottom inset when cards may be covered, or at the top of the card fan when they may not.
        if (!this.canOverlapOnTableScores) {
            return this.objectSpaceHelper.getGameplayUISafeRectDp();
        }

        float bottom;
        if (this.canOverlapCards) {
            bottom = windowRect.getHeight() - this.safeArea.getBottomInsetDp();
        } else {
            bottom = this.objectSpaceHelper.getCardFanTopYDp();
        }

        // The top edge is the larger of the banner ad tray height and the top safe inset; a 50 dp
        // tray and a 24 dp inset give 50 dp.
        float topAdBarHeight = Resources.dimenDp(R.dimen.banner_ad_tray_height);
        return new RectF(this.safeArea.getLeftInsetDp(), Math.max(topAdBarHeight, this.safeArea.getTopInsetDp()), windowRect.getWidth() - this.safeArea.getRightInsetDp(), bottom);
    }

    public void showInGame(CardGameType game) {
        this.game = game;
        this.setEnabled(true);

        if (this.activity.isFinishing()) {
            // Only logged; the dialog is still shown.
            analytics.trackError(String.format("GameplayDialog/%s/AttemptToShowOnDisposedActivity", this.getClass().getSimpleName()));
        }

        this.show();
    }

    public void close() {
        this.game = null;
        this.setEnabled(false);
        // acceptInputAttempt reads this to measure how soon after closing a stray input arrived.
        this.lastClosedAt = System.currentTimeMillis();
        this.hide();

        if (null != this.delegate) {
            this.delegate.onGameplayDialogClosed(this);
        }
    }

    public void resetGraphics(Notification notification) {
        // Unlike close, this updates neither lastClosedAt nor the delegate.
        this.game = null;
        this.setEnabled(false);
        this.hide();
    }

    protected boolean acceptInputAttempt() {
        if (!this.isEnabled()) {
            final long msSinceClosed = (System.currentTimeMillis() - this.lastClosedAt);

            String eventName = String.format("GameplayDialog/%s/DuplicateInputAttempt", this.getClass().getSimpleName());
            // The bucket size passed to groupingForValue depends on how long ago the close was:
            // 200 ms gives 25, 700 ms gives 100, and 1200 ms gives 1000.
            int groupValue = msSinceClosed >= 1000 ? 1000 : (msSinceClosed >= 500 ? 100 : 25);
            this.analytics.cacheEvent(eventName, new HashMap<String, Object>() {{
                put("LastClosedMillisAgo", AndroidUtils.groupingForValue(msSinceClosed, groupValue));
            }});
            // The event is only cached, and the input is rejected.
            return false;
        }

        return true;
    }

    public void setDelegate(GameplayDialogDelegate<CardGameType> delegate) {
        this.delegate = delegate;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    public void setObjectSpaceHelper(ObjectSpaceHelper objectSpaceHelper) {
        this.objectSpaceHelper = objectSpaceHelper;
    }

    public void setLocalPlayer(Player localPlayer) {
        this.localPlayer = localPlayer;
    }
}
