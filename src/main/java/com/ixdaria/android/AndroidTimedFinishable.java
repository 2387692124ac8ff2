/*
 * A Finishable that marks itself finished on the main looper once the given delay has passed; the
 * constructor starts the timer.
 */
package com.ixdaria.android;

import com.ixdaria.callbacks.AbstractFinishable;
import com.ixdaria.callbacks.Finishable;

public class AndroidTimedFinishable extends AbstractFinishable {

    public static Finishable withTime(float time) {
        return new AndroidTimedFinishable(time);
    }

    public AndroidTimedFinishable(float time) {
        final AndroidTimedFinishable me = this;

        AndroidUtils.runOnMainLooperAfterDelay(() -> me.finished(), time);
    }
}
