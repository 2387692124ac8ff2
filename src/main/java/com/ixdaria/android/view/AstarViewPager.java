/*
 * Adds animated one-page navigation to a ViewPager. A fake drag is started, the scroll offset is
 * animated by one page width, and the pager then switches to the neighbouring item without its own
 * animation. That final switch is queued through AndroidUtils with zero delay rather than run
 * inside the animator's end callback.
 */
package com.ixdaria.android.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.viewpager.widget.ViewPager;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.util.EndAnimatorListener;

/**
 * A ViewPager subclass that can smoothly scroll one page to the left or right.
 */
public class AstarViewPager extends ViewPager {

    public AstarViewPager(Context context) {
        super(context);
    }

    public AstarViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Animates the scroll by one page in the given direction during a fake drag,
     * then snaps to the new item.
     */
    public boolean smoothScrollWithDirection(int direction) {
        // The method refuses while a fake drag is already running or when there is no adapter, and
        // returns false so callers know nothing moved.
        if(isFakeDragging() || getAdapter() == null) {
            return false;
        }

        int startScrollX = getScrollX();

        int targetScrollX;
        int itemIndex;

        if(direction == View.FOCUS_LEFT) {
            itemIndex = getCurrentItem() - 1;
            if(itemIndex < 0) {
                return false;
            }

            // For example, at scrollX 3240 on a 1080-pixel-wide pager, the animation runs to 2160.
            targetScrollX = startScrollX - getWidth();
        }
        else if(direction == View.FOCUS_RIGHT) {
            itemIndex = getCurrentItem() + 1;
            if(itemIndex >= getAdapter().getCount()) {
                return false;
            }

            targetScrollX = startScrollX + getWidth();
        }
        else {
            // Any other direction constant throws instead of returning false.
            throw new RuntimeException("Direction must be View.FOCUS_LEFT or View.FOCUS_RIGHT");
        }

        ValueAnimator animator = ValueAnimator.ofInt(startScrollX, targetScrollX);
        animator.setDuration(250);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo((Integer)animation.getAnimatedValue(), getScrollY());
            }
        });
        animator.addListener(new EndAnimatorListener(() -> AndroidUtils.runOnMainLooperAfterDelay(() -> {
            if(isFakeDragging()) {
                endFakeDrag();
            }

            // The view is already at the target offset, so the switch without animation only
            // updates the current item.
            setCurrentItem(itemIndex, false);
        }, 0)));

        // The fake drag begins just before the animation starts, and isFakeDragging then makes
        // further calls return false until it ends.
        beginFakeDrag();
        animator.start();

        return true;
    }

}
