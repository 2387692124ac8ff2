package com.janoside.scheduling;

public interface Scheduler {

    /**
     * Runs the task once, after delay milliseconds.
     */
    void scheduleTask(Runnable task, long delay);
}
