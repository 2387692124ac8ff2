/*
 * Adapts a single Runnable to Animator.AnimatorListener, running it when an animation ends and
 * when it is cancelled; start and repeat events do nothing.
 */
package com.ixdaria.android.util;

import android.animation.Animator;

public class EndCancelAnimatorListener implements Animator.AnimatorListener {

    private final Runnable endCancelRunnable;

    public EndCancelAnimatorListener(Runnable endCancelRunnable) {
        this.endCancelRunnable = endCancelRunnable;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        endCancelRunnable.run();
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        endCancelRunnable.run();
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
