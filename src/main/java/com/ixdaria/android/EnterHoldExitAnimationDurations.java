/*
 * Seconds for the enter, hold and exit phases of an animation, stored unscaled; the Ms getters
 * truncate after multiplying by 1000, and total sums the phases, so (0.5, 1.75, 1.0) gives 3.25 s,
 * or 3250 ms.
 */
package com.ixdaria.android;

public class EnterHoldExitAnimationDurations {
    public float enter;
    public float hold;
    public float exit;

    public EnterHoldExitAnimationDurations(float enter, float hold, float exit) {
        this.enter = enter;
        this.hold = hold;
        this.exit = exit;
    }

    public long getEnterMs() {
        return (long) (1000f * enter);
    }
    public long getHoldMs() {
        return (long) (1000f * hold);
    }
    public long getExitMs() {
        return (long) (1000f * exit);
    }
    public float total() {
        return enter + hold + exit;
    }
    public long totalMs() {
        return (long) (1000f * total());
    }
}
