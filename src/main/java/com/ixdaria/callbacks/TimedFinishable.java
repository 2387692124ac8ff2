/*
 * Finishes itself after a delay on one shared single-thread scheduler; seconds become whole
 * milliseconds by truncation, so 1.5 gives 1500 and 0.0004 gives 0.
 */
package com.ixdaria.callbacks;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TimedFinishable extends AbstractFinishable {
    private static final ScheduledExecutorService ScheduledExecutorService = Executors.newScheduledThreadPool(1);

    public TimedFinishable(float timeInSeconds) {
        ScheduledExecutorService.schedule(this::finished, (long) (timeInSeconds * 1000), TimeUnit.MILLISECONDS);
    }
}
