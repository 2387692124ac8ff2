package com.janoside.scheduling;

import com.janoside.exception.ExceptionHandler;
import com.janoside.exception.ExceptionHandlerAware;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on one daemon thread of a ScheduledExecutorService. A task that throws goes to the
 * exception handler (or the log when none is set) and does not stop later tasks.
 */
public class BasicScheduler implements Scheduler, ExceptionHandlerAware {

    private static final Logger logger = LoggerFactory.getLogger(BasicScheduler.class.getSimpleName());

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "BasicScheduler");
        thread.setDaemon(true);
        return thread;
    });

    private volatile ExceptionHandler exceptionHandler;

    @Override
    public void scheduleTask(Runnable task, long delay) {
        executor.schedule(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                if (exceptionHandler != null) {
                    exceptionHandler.handleException(t);
                } else {
                    logger.error("Scheduled task failed", t);
                }
            }
        }, Math.max(0, delay), TimeUnit.MILLISECONDS);
    }

    @Override
    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }
}
