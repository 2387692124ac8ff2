package com.ixdaria.android.util;

import android.animation.Animator;

/**
 * Runs the runnable when the animation ends. Animator.cancel() also calls onAnimationEnd, so a
 * cancelled animation runs it too, once. See EndCancelAnimatorListener for the variant that also
 * runs on cancel.
 */
public class EndAnimatorListener implements Animator.AnimatorListener {

    private final Runnable endRunnable;

    public EndAnimatorListener(Runnable endRunnable) {
        this.endRunnable = endRunnable;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        endRunnable.run();
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
