package com.ixdaria.mobilestorm.animation;

import com.ixdaria.callbacks.AbstractFinishable;

/**
 * Something that changes over a length of time, advanced by the Animator with each frame's elapsed
 * seconds. It finishes (runs its afterFinished callbacks) on the first update at or past its
 * length, or when stopped; a zero-length animation therefore finishes on the next frame, never
 * inside start(). A callback added after it finished runs at once.
 */
public abstract class Animation extends AbstractFinishable {
    private final Object finishLock = new Object();

    private final float length;
    private float endTime;
    private float pendingDelay;
    private float elapsedTime;
    private boolean started;
    private boolean finished;

    protected Animation(float length) {
        this.length = Math.max(length, 0.0f);
    }

    /**
     * Applies the state at the given fraction (0..1) of the length.
     */
    protected abstract void apply(float fractionComplete);

    /**
     * Called once, when the animation really starts (after any pending delay).
     */
    protected void onStart() {
    }

    public void start() {
        if (this.started || isFinished()) {
            return;
        }

        this.started = true;
        this.pendingDelay = 0.0f;
        onStart();
    }

    /**
     * An animation that has not been started first uses up its pending delay, then starts and
     * spends the rest of the time step.
     */
    public void update(float timeDeltaInSeconds) {
        if (isFinished()) {
            return;
        }

        try {
            float timeStep = timeDeltaInSeconds;

            if (!this.started) {
                this.pendingDelay -= timeStep;

                if (this.pendingDelay > 0.0f) {
                    return;
                }

                timeStep = -this.pendingDelay;
                start();
            }

            this.elapsedTime += timeStep;

            if (this.elapsedTime >= this.length) {
                apply(1.0f);
                finish();
            } else {
                apply(this.elapsedTime / this.length);
            }
        } catch (RuntimeException e) {
            // A broken animation must not stay in the Animator or keep its waiters waiting.
            finish();
            throw e;
        }
    }

    /**
     * Leaves the animated state where it is and finishes.
     */
    public void stop() {
        finish();
    }

    @Override
    public void afterFinished(Runnable runnable) {
        synchronized (this.finishLock) {
            if (!this.finished) {
                super.afterFinished(runnable);
                return;
            }
        }

        runnable.run();
    }

    public boolean isFinished() {
        synchronized (this.finishLock) {
            return this.finished;
        }
    }

    private void finish() {
        synchronized (this.finishLock) {
            if (this.finished) {
                return;
            }

            this.finished = true;
        }

        finished();
    }

    public float getLength() {
        return length;
    }

    /**
     * Animations play once.
     */
    public int getRepeatCount() {
        return 0;
    }

    /**
     * Only the Animator's ordering key; 0 means not yet set.
     */
    public float getEndTime() {
        return endTime;
    }

    public void setEndTime(float endTime) {
        this.endTime = endTime;
    }

    /**
     * Seconds to wait before starting by itself, for an animation that is scheduled rather than
     * started.
     */
    public void setPendingDelay(float pendingDelay) {
        this.pendingDelay = pendingDelay;
    }
}
