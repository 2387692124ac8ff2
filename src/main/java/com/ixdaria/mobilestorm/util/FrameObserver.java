package com.ixdaria.mobilestorm.util;

/**
 * Receives a callback for each rendered frame. Implementations register
 * themselves in the global list named {@link #GlobalListId}.
 */
public interface FrameObserver {

    /**
     * List id that observers such as FramerateTracker pass to
     * DependencyInjector.registerObjectInList.
     */
    public static final String GlobalListId = "FrameObservers";

    public void onFrameRendered(long frameNumber, boolean frameDrawn);
}
