/*
 * Drains the OpenGL error queue once per rendered frame as a registered frame observer, counting
 * each error code both in a running total and in a per-code map, and logging it. Every frame whose
 * number is a multiple of 500 sends one GLError analytics event per code seen since the last send,
 * then clears the per-code map while the total keeps growing. Callers can also drain the queue
 * directly through getErrors or the throwing check, and those calls update the same counters.
 */
package com.ixdaria.mobilestorm.util;

import android.opengl.GLES20;

import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenGLErrorTracker implements FrameObserver {

    private static final Logger logger = LoggerFactory.getLogger("OpenGLErrorTracker");

    private final AtomicLong totalErrorCount = new AtomicLong();
    /**
     * Holds per-code counts only since the last analytics send; onFrameRendered clears it every
     * 500th frame.
     */
    private Map<Integer, AtomicInteger> errorCountsById = new HashMap<>();
    private Analytics analytics;

    public OpenGLErrorTracker() {
        DependencyInjector.registerObject(this);
        DependencyInjector.registerObjectInList(this, "FrameObservers");

        DependencyInjector.requestInjection(this, "Analytics", "analytics");
    }

    /**
     * Gets all of the current errors.
     *
     * @return  The errors.
     */
    public List<Integer> getErrors() {
        List<Integer> errors = new ArrayList<>();

        int error;
        // glGetError returns one pending code per call, so the loop repeats until GL_NO_ERROR;
        // several codes can come back from one drain, and an empty list means none were pending.
        do {
            error = GLES20.glGetError();
            if (error != GLES20.GL_NO_ERROR) {
                errors.add(error);
                this.totalErrorCount.incrementAndGet();
                // A code's first sighting creates its counter at 0, and the increment below brings
                // it to 1.
                if (!this.errorCountsById.containsKey(error)) {
                    this.errorCountsById.put(error, new AtomicInteger(0));
                }
                this.errorCountsById.get(error).getAndIncrement();
                logger.error("OpenGL Error: code={}", error);
            }
        }
        while (error != GLES20.GL_NO_ERROR);

        return errors;
    }

    /**
     * Check for errors.  If found, an exception is thrown.
     */
    public void checkForErrorsAndThrowExceptionIfFound() {
        List<Integer> errors = getErrors();
        if (!errors.isEmpty()) {
            // The errors are already counted and logged before this throw, so the totals include
            // them even when the caller catches the exception.
            throw new RuntimeException("OpenGL Errors: " + errors);
        }
    }

    @Override
    public void onFrameRendered(long frameCount, boolean isMainThreadFrame) {
        // Collect and count errors without throwing.
        getErrors();

        // Frame numbers 0, 500 and 1000 all satisfy the modulo, and the empty check avoids sending
        // anything in windows with no errors.
        if (frameCount % 500 == 0 && !this.errorCountsById.isEmpty()) {
            for (final Map.Entry<Integer, AtomicInteger> entry : this.errorCountsById.entrySet()) {
                this.analytics.trackEvent("GLError", new HashMap<String, Object>() {
                    {
                        put("errorId", Integer.toString(entry.getKey()));
                        put("count", Integer.toString(entry.getValue().get()));
                    }
                });
            }
            // After this clear, a code that does not recur is not reported again.
            this.errorCountsById.clear();
        }
    }

    /**
     * Gets the number of errors we have encountered.
     *
     * @return The number of errors.
     */
    public long getTotalErrorCount() {
        // This count is never reset, unlike the per-code map.
        return this.totalErrorCount.get();
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }
}
