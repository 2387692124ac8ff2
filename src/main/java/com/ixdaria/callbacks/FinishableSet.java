/*
 * Groups other finishables and finishes itself when the last tracked member finishes. Each add
 * registers a callback on the member that removes it from the pending list and, if the list is
 * then empty, calls finished() on the set. runIfEmpty covers a set to which nothing pending was
 * added.
 */
package com.ixdaria.callbacks;

import com.janoside.util.RandomUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FinishableSet extends AbstractFinishable {
    private static final Logger logger = LoggerFactory.getLogger(FinishableSet.class.getSimpleName());

    private List<Finishable> unfinished = new ArrayList<>();
    private String name = Integer.toHexString(RandomUtil.randomInt());

    public FinishableSet() {
    }

    public void add(Finishable other) {
        // An empty child set is finished at once and not tracked, so its callbacks run now rather
        // than waiting for a later runIfEmpty on it.
        if (other instanceof FinishableSet && ((FinishableSet) other).isEmpty()) {
            ((FinishableSet) other).finished();
            return;
        }

        synchronized (unfinished) {
            unfinished.add(other);
        }
        other.afterFinished(() -> {
            boolean empty;

            synchronized (unfinished) {
                unfinished.remove(other);

                // isEmpty locks the same list again; Java monitors are reentrant, so this nested
                // lock on the same thread does not block.
                empty = isEmpty();
            }

            if (empty) {
                finished();
            }
        });
    }

    public <T extends Finishable> void addAll(List<T> finishables) {
        for (T f : finishables) {
            add(f);
        }
    }

    public void runIfEmpty() {
        if (isEmpty()) {
            finished();
        }
    }

    private boolean isEmpty() {
        boolean empty;

        synchronized (unfinished) {
            empty = (unfinished.size() == 0);
        }

        return empty;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return String.format("FinishableSet(name=%s)", name);
    }
}
