package com.ixdaria.callbacks;

/**
 * Something that finishes later and runs the given callbacks then.
 */
public interface Finishable {
    void afterFinished(Runnable runnable);
}
