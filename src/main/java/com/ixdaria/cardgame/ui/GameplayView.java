/*
 * Describes one view shown over gameplay: where it sits, an optional position it slides from or
 * to, its enter and exit timing, and how the view is created. The view is held only weakly and
 * rebuilt on demand from viewCreator, so each animator works on whatever instance getView returns.
 * fadeInAnimator and fadeOutAnimator both build a ViewPropertyAnimator that fades alpha and, when
 * prePostPositioner is set, also translates between the two positions.
 */
package com.ixdaria.cardgame.ui;

import android.graphics.PointF;
import android.util.Size;
import android.util.SizeF;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import com.ixdaria.android.AppWindow;
import com.ixdaria.android.EnterHoldExitAnimationDurations;
import com.ixdaria.android.SafeArea;
import com.ixdaria.android.util.EndCancelAnimatorListener;

import java.lang.ref.WeakReference;
import java.util.function.Supplier;

public class GameplayView {
    public int gameplayContainerPriority;
    public ViewPositioner positioner;
    public WeakReference<View> viewReference;
    //May be used for an optional post-incoming or pre-outgoing animation
    //The view will be animated with this positioner and then instantly switched to `positioner`
    public ViewPositioner prePostPositioner;
    public EnterHoldExitAnimationDurations animationDurations;
    public float autodismissGameplayDuration;
    public boolean autodismiss;
    /**
     * Must be set before the first getView call, and before any call after the weak reference is
     * cleared, because getView calls it without a null check.
     */
    public Supplier<View> viewCreator;
    /**
     * Defaults to 1. The fade methods use their own gameSpeedEffectScale argument, not this field.
     */
    public float gameSpeedEffectScale;

    public GameplayView() {
        positioner = ViewPositioners.centerScreenPositioner();
        animationDurations = new EnterHoldExitAnimationDurations(0.25f, 1.0f, 0.25f);
        gameSpeedEffectScale = 1.0f;
        autodismissGameplayDuration = 0.0f;
        autodismiss = true;
    }

    public View getView() {
        // A view that has been collected or cleared is rebuilt, so any state set on the old
        // instance is lost.
        if (viewReference == null || viewReference.get() == null ) {
            View view = viewCreator.get();
            viewReference = new WeakReference<>(view);
        }

        return viewReference.get();
    }

    public void clearView() {
        if (viewReference != null) {
            viewReference.clear();
        }
    }

    public ViewPropertyAnimator fadeInAnimator(AppWindow appWindow, SafeArea safeArea, float gameSpeedEffectScale) {
        return fadeAnimator(appWindow, safeArea, null, gameSpeedEffectScale, true);
    }

    public ViewPropertyAnimator fadeOutAnimator(AppWindow appWindow, SafeArea safeArea, Runnable endAction, float gameSpeedEffectScale) {
        return fadeAnimator(appWindow, safeArea, endAction, gameSpeedEffectScale, false);
    }

    private ViewPropertyAnimator fadeAnimator(AppWindow appWindow, SafeArea safeArea, Runnable endAction, float gameSpeedEffectScale, boolean isFadeIn) {
        // Uses the measured size, so the view should already have been measured. Otherwise both
        // values are zero and the positions are computed for a zero-size view.
        Size size = new Size(getView().getMeasuredWidth(), getView().getMeasuredHeight());
        SizeF endSizeF = new SizeF(0.0f, 0.0f);

        PointF endPointF = ViewPosition.getViewTopLeftCorner(appWindow, safeArea, size, positioner);

        float alpha = isFadeIn ? 1.0f : 0.0f;
        // Durations scale linearly: an enter time of 400 ms with a scale of 0.5 gives a 200 ms
        // fade.
        long duration = isFadeIn ? (long) (animationDurations.getEnterMs() * gameSpeedEffectScale) : (long) (animationDurations.getExitMs() * gameSpeedEffectScale);

        final ViewPropertyAnimator animator = getView().animate()
                .alpha(alpha)
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(duration);

        if (prePostPositioner != null) {
            PointF p = ViewPosition.getViewTopLeftCorner(appWindow, safeArea, size, prePostPositioner);
            PointF startPoint = isFadeIn ? p : endPointF;
            PointF endPoint = isFadeIn ? endPointF: p;
            // The translation is the offset between the two corners. For example, fading in from
            // (100, 50) to a target of (100, 200) moves by (0, 150), and fading out moves by (0,
            // -150).
            SizeF offsetF = new SizeF(endPoint.x - startPoint.x, endPoint.y - startPoint.y);

            animator
                    .translationX(offsetF.getWidth())
                    .translationY(offsetF.getHeight())
                    .setListener(new EndCancelAnimatorListener(() -> {
                        // After a fade-in, the offset is moved into the FrameLayout margins and
                        // the translation is reset to zero, so the view rests at its positioner's
                        // corner. The cast requires the view's layout params to be
                        // FrameLayout.LayoutParams.
                        if (isFadeIn) {
                            //set the view at its positioner location and reset translation values
                            FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) getView().getLayoutParams();
                            frameLayoutParams.leftMargin = Math.round(endPoint.x);
                            frameLayoutParams.topMargin = Math.round(endPoint.y);
                            getView().setLayoutParams(frameLayoutParams);

                            getView().setTranslationX(0);
                            getView().setTranslationY(0);
                        }

                        if (endAction != null) {
                            endAction.run();
                        }

                        // animate() returns the same animator for a view each time, so the
                        // listener is removed to keep it from firing on later animations of this
                        // view.
                        animator.setListener(null);
                    }));
        } else  if (endAction != null) {
            animator.setListener(new EndCancelAnimatorListener(() -> {
                endAction.run();
                animator.setListener(null);
            }));
        }

        return animator;
    }
}
