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
            // The synchronized list locks on itself, so add from other threads blocks until this
            // loop and clear finish, and no task is lost between them. Tasks run in posting order
            // while the lock is held.
            synchronized (pendingTasks) {
                for (Runnable task : pendingTasks) {
                    task.run();
                }

                pendingTasks.clear();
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
