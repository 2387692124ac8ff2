package com.ixdaria.mobilestorm;

import android.os.SystemClock;

import com.janoside.util.TimeSource;

/**
 * The clock of all animations, in milliseconds: SystemClock.elapsedRealtime (monotonic) with each
 * elapsed interval scaled by MobileStormDebugConstants.AnimationTimeScale, so changing the scale
 * changes the speed from then on without a jump.
 */
public class AnimationTimeSource implements TimeSource {
    private long lastRealTime = SystemClock.elapsedRealtime();
    private double scaledTime = lastRealTime;

    @Override
    public synchronized long getCurrentTime() {
        long realTime = SystemClock.elapsedRealtime();

        this.scaledTime += (realTime - this.lastRealTime) * (double) MobileStormDebugConstants.AnimationTimeScale;
        this.lastRealTime = realTime;

        return (long) this.scaledTime;
    }
}
