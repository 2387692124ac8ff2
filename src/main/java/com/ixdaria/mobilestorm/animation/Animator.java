/*
 * Drives a set of animations from an injected millisecond clock. Each updateAnimations call
 * measures the time since the previous call and passes that delta in seconds to every registered
 * animation. Animations are added by startAnimation or scheduleAnimation, kept sorted by end time,
 * and removed through the afterFinished callback they are given. Adding one while the list is
 * empty makes the next update reset the clock, so idle time is not counted. Each addition asks the
 * injected render controller for a frame, and the list is guarded by its own monitor.
 */
package com.ixdaria.mobilestorm.animation;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.RenderController;
import com.janoside.util.TimeSource;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Animator {
    private final static Logger logger = LoggerFactory.getLogger("Animator");

    /**
     * Clock reading in milliseconds at the last update, and the base for computing end times.
     */
    private long currentTime;
    private final List<Animation> animations;
    private TimeSource timeSource;
    private volatile boolean resetClockOnNextUpdate;
    private RenderController renderController;

    public Animator() {
        DependencyInjector.requestInjection(this, "AnimationTimeSource", "timeSource");
        DependencyInjector.requestInjection(this, RenderController.class.getSimpleName(), "renderController");

        this.animations = new ArrayList<Animation>();
        // The time source must already be injected at this point, because it is read immediately.
        this.currentTime = this.timeSource.getCurrentTime();
    }

    public void updateAnimations() {
        final long now = this.timeSource.getCurrentTime();

        // An animation was added while idle, so no time has elapsed for it yet
        if (this.resetClockOnNextUpdate) {
            this.resetClockOnNextUpdate = false;
            this.currentTime = now;
        }

        // Readings of 1000 and 1016 ms give a delta of 0.016 s; right after a reset the delta is
        // 0.
        float timeDeltaInSeconds = (now - this.currentTime) / 1000f;

        this.currentTime = now;

        synchronized (this.animations) {
            // Animations are updated from a copy, so a finish callback that removes one through
            // onAnimationCompleted does not disturb the iteration.
            List<Animation> animationsToUpdate = new ArrayList<Animation>(this.animations);

            for (Animation animation : animationsToUpdate) {
                animation.update(timeDeltaInSeconds);
            }
        }
    }

    public void startAnimation(final Animation animation) {
        markClockForResetIfIdle();

        updateEndTimeForAnimation(animation, 0);

        synchronized (this.animations) {
            this.animations.add(animation);
            this.animations.sort((a1, a2) -> Float.compare(a1.getEndTime(), a2.getEndTime()));

            animation.afterFinished(() -> onAnimationCompleted(animation));

            animation.start();
        }

        requestRender();
    }

    public void scheduleAnimation(Animation animation, float secondsUntilStarting) {
        markClockForResetIfIdle();

        // A positive delay is handed to the animation; zero or a negative value starts it at once.
        if (secondsUntilStarting > 0) {
            animation.setPendingDelay(secondsUntilStarting);
        } else {
            animation.start();
        }

        updateEndTimeForAnimation(animation, secondsUntilStarting);

        synchronized (this.animations) {
            this.animations.add(animation);
            this.animations.sort((a1, a2) -> Float.compare(a1.getEndTime(), a2.getEndTime()));

            animation.afterFinished(() -> onAnimationCompleted(animation));
        }

        requestRender();
    }

    public void onAnimationCompleted(final Animation animation) {
        synchronized (this.animations) {
            this.animations.remove(animation);
        }
    }

    private void updateEndTimeForAnimation(final Animation animation, final float secondsUntilStarting) {
        if (animation.getEndTime() != 0) {
            return;
        }

        // A repeat count of 0 counts as one run, and a nonzero end time is left unchanged. At 2000
        // ms, with a 0.5 s delay, a length of 1.5 s and 2 repeats, the end time is 2 + 0.5 + 3 =
        // 5.5 s.
        int repeatCount = animation.getRepeatCount() == 0 ? 1 : animation.getRepeatCount();
        animation.setEndTime(this.currentTime / 1000f + secondsUntilStarting + (animation.getLength() * repeatCount));
    }

    public void stopAnimation(Animation animation) {
        animation.stop();
    }

    public boolean hasActiveAnimations() {
        synchronized (this.animations) {
            return !this.animations.isEmpty();
        }
    }

    public int getActiveAnimationCount() {
        synchronized (this.animations) {
            return this.animations.size();
        }
    }

    private void markClockForResetIfIdle() {
        synchronized (this.animations) {
            // Only an empty list triggers the reset; while animations are running, the deltas stay
            // continuous.
            if (this.animations.isEmpty()) {
                this.resetClockOnNextUpdate = true;
            }
        }
    }

    private void requestRender() {
        // Read once into a local, so a concurrent setRenderController cannot change it between the
        // null check and the call.
        RenderController localRenderController = this.renderController;

        if (localRenderController != null) {
            localRenderController.requestRender();
        }
    }

    public void setTimeSource(final TimeSource timeSource) {
        this.timeSource = timeSource;
    }

    public void setRenderController(final RenderController renderController) {
        this.renderController = renderController;
    }
}
