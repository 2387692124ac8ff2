package com.ixdaria.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Queues work for one designated thread. Tasks posted from that thread run immediately. Tasks
 * posted from any other thread wait until the designated thread calls
 * runPendingTasksFromSpecialThread.
 */
public class SpecialThreadManager {

    private Thread specialThread;
    private final List<Runnable> pendingTasks = Collections.synchronizedList(new ArrayList<>());
    private Runnable onTaskPostedCallback;


    public SpecialThreadManager() {

    }


    public void runOnSpecialThread(Runnable task) {
        // Until setSpecialThread is called, no thread equals specialThread, so every task is
        // queued.
        if (Thread.currentThread().equals(specialThread)) {
            task.run();
        } else {
            pendingTasks.add(task);

            // The field is read once so that a concurrent setOnTaskPostedCallback cannot change it
            // between the null check and the call. The callback runs on the posting thread, once
            // per queued task.
            Runnable onTaskPostedCallback = this.onTaskPostedCallback;
            if (onTaskPostedCallback != null) {
                onTaskPostedCallback.run();
            }
        }
    }


    public void runPendingTasksFromSpecialThread() {
        // The unlocked emptiness check skips locking in the common empty case. A task added just
        // afterwards is run on the next call.
        if (!pendingTasks.isEmpty()) {
            // Each task is taken off the list before it runs, and no lock is held while it runs,
            // so other threads can add tasks meanwhile. Tasks run in posting order; tasks added
            // during this loop are run on the next call.
            int count = pendingTasks.size();
            for (int i = 0; i < count; i++) {
                pendingTasks.remove(0).run();
            }
        }
    }


    public void setSpecialThread(Thread thread) {
        this.specialThread = thread;
    }


    public void setOnTaskPostedCallback(Runnable onTaskPosted) {
        this.onTaskPostedCallback = onTaskPosted;
    }
}
