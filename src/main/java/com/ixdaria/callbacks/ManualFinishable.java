package com.ixdaria.callbacks;

/**
 * Finishes when its owner calls done().
 */
public class ManualFinishable extends AbstractFinishable {
    public void done() {
        finished();
    }
}
