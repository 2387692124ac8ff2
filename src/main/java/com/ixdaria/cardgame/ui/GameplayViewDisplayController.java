/*
 * Keeps a registry of gameplay overlay views keyed by id, adds them to the gameplay activity's
 * container, places them against the app window and safe area, and fades them in and out with
 * durations scaled by game speed. The constructor wires dependencies and notifications, and those
 * notifications drive the lifecycle. When the gameplay activity is destroyed, each view is
 * detached and its holder's clearView is called, but the entry stays in the map. When the activity
 * starts again, every entry is re-added to the fresh container and repositioned. Window changes
 * reposition every entry on a later frame. showGameplayView and dismissGameplayView return
 * Finishables timed to their animations so callers can wait for them.
 */
package com.ixdaria.cardgame.ui;

import android.app.Activity;
import android.graphics.PointF;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.ixdaria.android.AndroidTimedFinishable;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppWindow;
import com.ixdaria.android.AppWindowChangeObserver;
import com.ixdaria.android.Durations;
import com.ixdaria.android.SafeArea;
import com.ixdaria.android.view.GameplayViewProvider;
import com.ixdaria.android.view.PriorityContainerLayout;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class GameplayViewDisplayController implements AppWindowChangeObserver
{
    /**
     * Keyed by the caller's id, or by a random UUID for one-shot views. In the shown code, entries
     * leave only when a fade-out completes or when removeAllGameplayViews clears the map.
     */
    private final Map<String, GameplayView> visibleGameplayViews = Collections.synchronizedMap(new HashMap<>());
    private NotificationCenter notificationCenter;
    private Activity gameplayActivity;
    private PriorityContainerLayout gameplayContainer;
    private GameplayViewProvider gameplayViewProvider;
    private AppWindow appWindow;
    private SafeArea safeArea;
    private CardGame game;

    /**
     * Set by the destroy notification and cleared on start; it tells onActivityStarted whether
     * registered views must be re-added to the new container.
     */
    private boolean activityWasDestroyed;

    /**
     * The addObserver calls below use notificationCenter straight after requestInjection, so they
     * expect injection to have set it through setNotificationCenter by then.
     */
    public GameplayViewDisplayController()
    {
        DependencyInjector.registerObject(this);
        DependencyInjector.registerObjectInList(this, "AppWindowChangeObservers");

        DependencyInjector.requestInjection(this, "AppWindow", "appWindow");
        DependencyInjector.requestInjection(this, "SafeArea", "safeArea");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "GameplayActivity", "gameplayActivity");
        DependencyInjector.requestInjection(this, "GameplayViewProvider", "gameplayViewProvider");
        DependencyInjector.requestInjection(this, "Game", "game");

        notificationCenter.addObserver(this, "onActivityStarted", "ActivityDidStartNotification");
        notificationCenter.addObserver(this, "onActivityIsBeingDestroyed", "ActivityIsBeingDestroyedNotification");
        notificationCenter.addObserver(this, "resetGraphics", "ResetGraphicsNotification");
        notificationCenter.addObserver(this, "hideGraphics", "HideGraphicsNotification");
        notificationCenter.addObserver(this, "showGraphics", "ShowGraphicsNotification");

        activityWasDestroyed = false;
    }

    // AppWindowChangeObserver
    @Override
    public void onAppWindowChanged(AppWindow appWindow)
    {
        // Once the gameplayContainer has updated its layout, re-position all gameplay views on the next frame
        synchronized(visibleGameplayViews)
        {
            // The snapshot is taken inside the posted runnable, so it covers the views registered
            // when it runs rather than when the window changed; the lock only guards the post call
            // itself.
            gameplayContainer.post(() -> {
                for (Map.Entry<String, GameplayView> entry : getVisibleGameplayViewsEntrySetCopy())
                {
                    entry.getValue().getView().post(() -> {
                        positionGameplayView(entry.getValue().getView(), entry.getValue().positioner);
                    });
                }
            });
        }
    }

    public void onActivityStarted(Notification notification)
    {
        // Start and destroy notifications from other activities are ignored by an identity check
        // against the injected gameplay activity.
        if (notification.getObject() == gameplayActivity)
        {
            // The container is fetched again on every start so that later add, remove and position
            // calls target the current activity's layout.
            gameplayContainer = gameplayViewProvider.getGameplayContentContainer();

            // If the activity was destroyed, the visible views were removed from it. Re-add and re-position them.
            if (activityWasDestroyed)
            {
                for (Map.Entry<String, GameplayView> entry : getVisibleGameplayViewsEntrySetCopy())
                {
                    // Positioning is posted after addView so that measurement runs once the view
                    // is attached to the new container.
                    gameplayContainer.addView(entry.getValue().getView());
                    entry.getValue().getView().post(() -> {
                        positionGameplayView(entry.getValue().getView(), entry.getValue().positioner);
                    });
                }
            }

            activityWasDestroyed = false;
        }
    }

    public void onActivityIsBeingDestroyed(Notification notification)
    {
        if (notification.getObject() == gameplayActivity)
        {
            // The flag is set before detaching so the next start knows to restore these views.
            activityWasDestroyed = true;

            synchronized(visibleGameplayViews)
            {
                for (Map.Entry<String, GameplayView> entry : getVisibleGameplayViewsEntrySetCopy())
                {
                    // Running alpha animations are cancelled before detaching; the map entries are
                    // kept so onActivityStarted can re-add them.
                    entry.getValue().getView().animate().cancel();
                    gameplayContainer.removeView(entry.getValue().getView());
                    entry.getValue().clearView();
                }
            }
        }
    }

    public void resetGraphics(Notification notification)
    {
        removeAllGameplayViews();
    }

    public void showGraphics(Notification notification)
    {
        // showGraphics and hideGraphics fade every registered view to alpha 1 or 0 over
        // Durations.gameplayElementFade, which is treated as seconds and converted to milliseconds
        // in animateAllToAlpha.
        animateAllToAlpha(1, Durations.gameplayElementFade);
    }

    public void hideGraphics(Notification notification)
    {
        animateAllToAlpha(0, Durations.gameplayElementFade);
    }

    /**
     * Returns a Finishable of length 0 and leaves the existing view untouched when the id is
     * already registered. A null id always gets a fresh UUID, so it never collides. Otherwise the
     * Finishable lasts for the scaled enter time, or for the whole autodismiss span if the view
     * has autodismiss set.
     */
    public Finishable showGameplayView(String id, GameplayView gameplayView)
    {
        // GameplayViews can be marked "one shot" if you don't set the id param.
        if (id == null || !visibleGameplayViews.containsKey(id))
        {
            CardGame game = this.game;
            // With no game available the speed falls back to 1. The scale is computed once and
            // captured by every callback below, so a later speed change does not alter this view's
            // timing.
            float gameSpeedScale = Durations.gameSpeedScale(game != null ? game.getOptions().getGameSpeed() : 1, gameplayView.gameSpeedEffectScale);

            // Kept invisible until it has been positioned and faded in
            gameplayView.getView().setAlpha(0);

            gameplayContainer.addView(gameplayView.getView());
            gameplayContainer.setPriority(gameplayView.gameplayContainerPriority, gameplayView.getView());

            final String viewId;
            if (id == null)
            {
                viewId = UUID.randomUUID().toString();
            }
            else
            {
                viewId = id;
            }
            // The view is registered before positioning is posted, so a window change or activity
            // destroy in between already includes it.
            visibleGameplayViews.put(viewId, gameplayView);

            gameplayView.getView().post(() -> {
                // prePostPositioner applies only to this first placement; later repositioning
                // after a window change or restart always uses positioner.
                if (gameplayView.prePostPositioner != null)
                {
                    positionGameplayView(gameplayView.getView(), gameplayView.prePostPositioner);
                }
                else
                {
                    positionGameplayView(gameplayView.getView(), gameplayView.positioner);
                }
                gameplayView.fadeInAnimator(appWindow, safeArea, gameSpeedScale).start();
            });

            if (gameplayView.autodismiss)
            {
                // The fade-out starts after the scaled enter plus hold time; the exit time is not
                // part of this delay. Example: enter 0.3, hold 2 and scale 0.5 give (0.3 + 2) *
                // 0.5 = 1.15.
                float gameSpeedSensitiveAutodismissMs = (gameplayView.animationDurations.enter + gameplayView.animationDurations.hold) * gameSpeedScale;

                AndroidUtils.runOnMainLooperAfterDelay(() -> {
                    gameplayView.fadeOutAnimator(appWindow, safeArea, () -> {
                        gameplayContainer.removeView(gameplayView.getView());
                        visibleGameplayViews.remove(viewId);
                    }, gameSpeedScale).start();
                }, gameSpeedSensitiveAutodismissMs);

                // A positive autodismissGameplayDuration overrides the animation total as the time
                // the caller waits. Example: 4 at scale 0.5 gives 2, whatever the animation
                // lengths are.
                if (gameplayView.autodismissGameplayDuration > 0)
                {
                    return AndroidTimedFinishable.withTime(gameplayView.autodismissGameplayDuration * gameSpeedScale);
                }
                else
                {
                    return AndroidTimedFinishable.withTime(gameplayView.animationDurations.total() * gameSpeedScale);
                }
            }
            else
            {
                // Without autodismiss the caller waits only for the scaled enter animation, and
                // the view stays until dismissGameplayView is called.
                return AndroidTimedFinishable.withTime(gameSpeedScale * gameplayView.animationDurations.enter);
            }
        }

        return AndroidTimedFinishable.withTime(0);
    }

    // Fades out the view registered under the given id and removes it once the animation ends.
    public Finishable dismissGameplayView(String id)
    {
        if (visibleGameplayViews.containsKey(id))
        {
            GameplayView gameplayView = visibleGameplayViews.get(id);

            CardGame game = this.game;
            // The scale is recomputed from the current game speed, so it can differ from the one
            // used when the view was shown.
            float gameSpeedScale = Durations.gameSpeedScale(game != null ? game.getOptions().getGameSpeed() : 1, gameplayView.gameSpeedEffectScale);

            gameplayView.fadeOutAnimator(appWindow, safeArea, new Runnable()
            {
                @Override
                public void run()
                {
                    gameplayContainer.removeView(gameplayView.getView());
                    visibleGameplayViews.remove(id);
                }
            }, gameSpeedScale).start();

            // An unknown id falls through to a Finishable of length 0 with nothing animated.
            return AndroidTimedFinishable.withTime(gameSpeedScale * gameplayView.animationDurations.exit);
        }

        return AndroidTimedFinishable.withTime(0);
    }

    public void removeAllGameplayViews()
    {
        synchronized(visibleGameplayViews)
        {
            for (Map.Entry<String, GameplayView> entry : getVisibleGameplayViewsEntrySetCopy())
            {
                gameplayContainer.removeView(entry.getValue().getView());
            }

            // Views are removed at once with no fade, and all ids are forgotten.
            visibleGameplayViews.clear();
        }
    }

    private void animateAllToAlpha(float alpha, float duration)
    {
        synchronized(visibleGameplayViews)
        {
            for (Map.Entry<String, GameplayView> entry : getVisibleGameplayViewsEntrySetCopy())
            {
                entry.getValue().getView().animate()
                    .alpha(alpha)
                    .setDuration((long)(duration * 1000))
                    .start();
            }
        }
    }

    private void positionGameplayView(View view, ViewPositioner positioner)
    {
        // Both specs are UNSPECIFIED so the view reports its own desired size regardless of the
        // container's bounds; ViewPosition then uses that size to compute the top-left corner.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        Size viewSize = new Size(view.getMeasuredWidth(), view.getMeasuredHeight());
        PointF topLeftCorner = ViewPosition.getViewTopLeftCorner(appWindow, safeArea, viewSize, positioner);

        final PriorityContainerLayout.LayoutParams layoutParams = new PriorityContainerLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Corner coordinates are rounded to whole pixels, so 12.6 becomes a 13 margin. TOP | START
        // gravity makes the margins count from the container's top-left corner.
        layoutParams.leftMargin = Math.round(topLeftCorner.x);
        layoutParams.topMargin = Math.round(topLeftCorner.y);
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        view.setLayoutParams(layoutParams);
        view.requestLayout();
    }

    private Set<Map.Entry<String, GameplayView>> getVisibleGameplayViewsEntrySetCopy()
    {
        // A snapshot, so loops can run while fade-out callbacks remove entries from the live map.
        return new HashSet<>(visibleGameplayViews.entrySet());
    }

    /**
     * These setters match the field names passed to requestInjection in the constructor.
     */
    public void setGameplayActivity(Activity gameplayActivity)
    {
        this.gameplayActivity = gameplayActivity;
    }

    public void setGameplayViewProvider(GameplayViewProvider gameplayViewProvider)
    {
        this.gameplayViewProvider = gameplayViewProvider;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter)
    {
        this.notificationCenter = notificationCenter;
    }

    public void setAppWindow(AppWindow appWindow)
    {
        this.appWindow = appWindow;
    }

    public void setSafeArea(SafeArea safeArea)
    {
        this.safeArea = safeArea;
    }

    public void setGame(CardGame game)
    {
        this.game = game;
    }
}
