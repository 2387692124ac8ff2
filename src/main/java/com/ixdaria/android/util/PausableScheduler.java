/*
 * Runs one-shot tasks on a single background thread and remembers each task's absolute due time.
 * All pending tasks can then be cancelled and later rescheduled for whatever time remains. The
 * task map and the future list share one lock, and each task's wrapper removes its own entries
 * when it finishes.
 */
package com.ixdaria.android.util;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.dependencies.DependencyInjector;
import com.janoside.exception.ExceptionHandler;
import com.janoside.util.DateUtil;
import com.janoside.util.Tuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PausableScheduler {
    private static final Logger logger = LoggerFactory.getLogger("PausableScheduler");

    private ScheduledExecutorService executorService;
    /**
     * Maps task id to (runnable, due time in epoch ms). Scheduling again under an existing id
     * replaces the entry.
     */
    private Map<String, Tuple<Runnable, Long>> dataByTaskId;
    private List<ScheduledFuture> futures;
    private Object collectionsLockObject;
    private ExceptionHandler exceptionHandler;

    public PausableScheduler() {
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
        
        this.executorService = Executors.newScheduledThreadPool(1);
        this.collectionsLockObject = new Object();
        this.dataByTaskId = new HashMap<>();
        this.futures = new ArrayList<>();
    }

    /**
     * A negative delay runs the task at once. Cleanup happens on every path: normal return, a
     * handled exception, or a failing exception handler, whose throwable is rethrown afterwards.
     */
    public ScheduledFuture scheduleTask(String taskId, Runnable runnable, long delayMs) {
        logger.trace("Scheduler: Scheduling '{}'", taskId);

        // Filled after the wrapper exists. The wrapper's cleanup takes the lock that scheduling
        // holds until the future is added, so it always finds its own future.
        ArrayList<ScheduledFuture> newFutures = new ArrayList<>();
        Runnable wrapperRunnable = () -> {
            try {
                logger.trace("Scheduler: Firing '{}'", taskId);
                runnable.run();
            } catch (Throwable t) {
                try {
                    exceptionHandler.handleException(t);
                } catch (Throwable t2) {
                    synchronized (collectionsLockObject)
                    {
                        dataByTaskId.remove(taskId);
                        futures.removeAll(newFutures);
                    }

                    throw t2;
                }

                synchronized (collectionsLockObject)
                {
                    dataByTaskId.remove(taskId);
                    futures.removeAll(newFutures);
                }

                return;
            }

            synchronized (collectionsLockObject)
            {
                dataByTaskId.remove(taskId);
                futures.removeAll(newFutures);
            }
        };

        synchronized (collectionsLockObject)
        {
            // Stores the absolute due time: scheduled at 1000 with delay 5000, the task is due at
            // 6000.
            dataByTaskId.put(taskId, new Tuple<>(runnable, System.currentTimeMillis() + delayMs));
            ScheduledFuture scheduledFuture = executorService.schedule(wrapperRunnable, delayMs, TimeUnit.MILLISECONDS);
            newFutures.add(scheduledFuture);
            futures.add(scheduledFuture);

            return scheduledFuture;
        }
    }

    /**
     * Cancels without interrupting, so a running task finishes. Task data is kept for resumeAll.
     */
    public void pauseAll() {
        final String describedActiveTasks = describeActiveTasks();
        logger.trace("Scheduler: Pausing {}", describedActiveTasks);

        synchronized (collectionsLockObject) {
            for (ScheduledFuture future : futures) {
                future.cancel(false);
            }

            futures.clear();
        }
    }

    /**
     * Expects pauseAll first, since any futures still listed are not cancelled. The new delay is
     * due time minus now: due at 6000 and resumed at 4000, it gets 2000 ms; resumed at 10000, it
     * gets -4000 and runs at once. Re-putting existing keys is not a structural change, so
     * iteration continues.
     */
    public void resumeAll() {
        final String describedActiveTasks = describeActiveTasks();
        logger.trace("Scheduler: Resuming {}", describedActiveTasks);

        synchronized (collectionsLockObject)
        {
            for (Map.Entry<String, Tuple<Runnable, Long>> entry : dataByTaskId.entrySet())
            {
                scheduleTask(entry.getKey(), entry.getValue().getItem1(), entry.getValue().getItem2() - System.currentTimeMillis());
            }
        }
    }

    /**
     * Unlike pauseAll, this also forgets task data, leaving resumeAll nothing to restart.
     */
    public void cancelAll() {
        synchronized (collectionsLockObject) {
            for (ScheduledFuture future : futures) {
                future.cancel(false);
            }

            this.futures.clear();
            this.dataByTaskId.clear();
        }
    }

    /**
     * Returns null outside debug builds, skipping the formatting; callers only log the result.
     */
    private String describeActiveTasks() {
        if (!AndroidUtils.isDebugBuild()) {
            return null;
        }

        List<String> targets = new ArrayList<>();
        synchronized (collectionsLockObject) {
            for (Map.Entry<String, Tuple<Runnable, Long>> entry : dataByTaskId.entrySet()) {
                final String duration = DateUtil.formatDuration(entry.getValue().getItem2() - System.currentTimeMillis());
                targets.add(String.format("('%s', %s)", entry.getKey(), duration));
            }
        }

        return targets.toString();
    }

    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }
}
