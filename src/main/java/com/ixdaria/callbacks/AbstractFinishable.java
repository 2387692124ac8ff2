/*
 * Keeps a list of callbacks and runs them when finished() is called; afterFinished registers them,
 * and subclasses decide when to call finished(). Callbacks registered after a call wait for the
 * next call.
 */
package com.ixdaria.callbacks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractFinishable implements Finishable {
    private static final boolean UseGloballyUnfinished = false;
    private static final Logger logger = LoggerFactory.getLogger(AbstractFinishable.class.getSimpleName());
    private static final List<AbstractFinishable> GloballyUnfinished = Collections.synchronizedList(new ArrayList<>());

    private List<Runnable> runnables = Collections.synchronizedList(new ArrayList<>());

    public void afterFinished(Runnable runnable) {
        synchronized (runnables) {
            runnables.add(runnable);
        }
    }

    public void finished() {
        List<Runnable> localRunnables;

        synchronized (runnables) {
            // Copying and clearing under the lock runs each callback at most once per
            // registration, and looping over the copy lets a callback register another without
            // changing the list being looped.
            localRunnables = new ArrayList<>(runnables);
            runnables.clear();
        }

        for (Runnable runnable : localRunnables) {
            runnable.run();
        }
    }
}
