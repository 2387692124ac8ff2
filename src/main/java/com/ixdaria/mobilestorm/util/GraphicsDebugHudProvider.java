package com.ixdaria.mobilestorm.util;

import android.graphics.Color;
import android.os.SystemClock;

import com.ixdaria.android.util.DebugHud;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.MobileStormSurfaceView;
import com.ixdaria.mobilestorm.rendering.ViewportRenderer;
import com.ixdaria.mobilestorm.scenegraph.Scene;

import java.util.Locale;

/**
 * Displays a multi-line summary of OpenGL state in {@link DebugHud}
 * (render mode, smoothed FPS, animation and node counts, GL errors and jank).
 *
 * Only shown while {@link DebugHud#ShowGlSummary} is true; when the flag is
 * turned off, the section is cleared.
 */
public final class GraphicsDebugHudProvider implements Runnable {

    private static final String Section = "GL";

    private MobileStormSurfaceView surfaceView;
    private ViewportRenderer viewportRenderer;
    private Scene scene;
    private OpenGLErrorTracker errorTracker;
    // Null until resolved; the jank line is skipped then.
    private JankTracker jankTracker;

    private boolean shown;

    // Sliding-window FPS: a ring of the last FpsMaxSamples (time, frame count)
    // samples, from which the rate over roughly the last FpsWindowMs is computed.
    private static final int FpsMaxSamples = 64;
    /**
     * Samples are taken per run() call, not per frame; if all 64 stored samples are newer than the
     * cutoff, the oldest one is used instead.
     */
    private static final long FpsWindowMs = 100;
    private final long[] sampleTimeMs = new long[FpsMaxSamples];
    private final long[] sampleFrames = new long[FpsMaxSamples];
    private int sampleHead;
    private int sampleCount;

    @Override
    public void run() {
        // When off, do nothing except undo any state from a previous enabled session.
        if (!DebugHud.ShowGlSummary) {
            if (shown) {
                DebugHud.clearSection(Section);
                shown = false;
                // Dropping old samples keeps the first rate after re-enabling from spanning the
                // time the HUD was off.
                sampleCount = 0;
            }
            return;
        }

        resolveDependencies();
        // Nothing is drawn until the renderer is registered; the lookup is retried on every run.
        if (viewportRenderer == null) {
            return;
        }

        long nowMs = SystemClock.elapsedRealtime();
        long currentFrames = viewportRenderer.getFramesRendered();

        int fps = computeSmoothedFps(nowMs, currentFrames);

        // Line 1: identity/perf
        String line1 = String.format(Locale.US,
                "GL  %s   fps %d   anims %d",
                renderMode(),
                fps,
                animationCount());
        DebugHud.setValue(Section, "1", line1, Color.WHITE, false);

        // Line 2: counts and GL errors
        long totalErrors = (errorTracker != null) ? errorTracker.getTotalErrorCount() : 0;
        String line2 = String.format(Locale.US,
                "frames %d   nodes %d   GL-err %d",
                currentFrames,
                nodeCount(),
                totalErrors);
        int line2Color = totalErrors > 0 ? Color.RED : Color.WHITE;
        DebugHud.setValue(Section, "2", line2, line2Color, false);

        // Line 3: jank stats, colored by jank percentage.
        if (jankTracker != null) {
            DebugHud.setValue(Section, "3", jankText(), jankColor(), false);
        }

        // Marks that sections were written, so turning the flag off later clears them.
        shown = true;
    }

    private int computeSmoothedFps(long nowMs, long nowFrames) {
        // Write the current sample into the ring at sampleHead.
        sampleTimeMs[sampleHead] = nowMs;
        sampleFrames[sampleHead] = nowFrames;
        // sampleHead always points at the next slot to overwrite, which is the oldest sample once
        // the ring is full.
        sampleHead = (sampleHead + 1) % FpsMaxSamples;
        if (sampleCount < FpsMaxSamples) {
            sampleCount++;
        }

        // Walk backwards from the newest sample until one at or before the
        // window cutoff is found (or the oldest stored sample is reached).
        long cutoffMs = nowMs - FpsWindowMs;
        long oldestTime = nowMs;
        long oldestFrames = nowFrames;
        // i = 1 is the sample just written, whose time is nowMs and never passes the cutoff.
        for (int i = 1; i <= sampleCount; i++) {
            int idx = (sampleHead - i + FpsMaxSamples) % FpsMaxSamples;
            oldestTime = sampleTimeMs[idx];
            oldestFrames = sampleFrames[idx];
            if (oldestTime <= cutoffMs) {
                break;
            }
        }

        long wallDeltaMs = nowMs - oldestTime;
        // With a single stored sample, or two samples at the same millisecond, there is no
        // interval, so 0 is reported.
        if (wallDeltaMs <= 0) {
            return 0;
        }
        long deltaFrames = nowFrames - oldestFrames;
        // A frame counter that went backwards is treated as no progress rather than a negative
        // rate.
        if (deltaFrames < 0) {
            deltaFrames = 0;
        }
        // E.g. 6 frames over 100 ms gives 6 * 1000 / 100 = 60.
        return (int) (deltaFrames * 1000L / wallDeltaMs);
    }

    /**
     * Each dependency is looked up only until found, so objects registered later are picked up on
     * a later run.
     */
    private void resolveDependencies() {
        if (viewportRenderer == null) {
            viewportRenderer = (ViewportRenderer) DependencyInjector.getObjectWithGlobalId("MainViewportRenderer");
        }
        if (scene == null) {
            scene = (Scene) DependencyInjector.getObjectWithGlobalId("Scene");
        }
        if (surfaceView == null) {
            surfaceView = (MobileStormSurfaceView) DependencyInjector.getObjectWithGlobalId("MobileStormSurfaceView");
        }
        if (errorTracker == null) {
            errorTracker = (OpenGLErrorTracker) DependencyInjector.getObjectWithClass(OpenGLErrorTracker.class);
        }
        if (jankTracker == null) {
            jankTracker = (JankTracker) DependencyInjector.getObjectWithClass(JankTracker.class);
        }
    }

    private String renderMode() {
        if (surfaceView == null) {
            return "?";
        }
        String base = (surfaceView.getRenderMode() == android.opengl.GLSurfaceView.RENDERMODE_CONTINUOUSLY)
                ? "CONTINUOUS"
                : "WHEN_DIRTY";
        if (surfaceView.isForceContinuousRendering()) {
            base = base + "/FORCED";
        }
        return base;
    }

    /**
     * The HUD shows -1 when the scene is missing or the count throws.
     */
    private int animationCount() {
        try {
            if (scene != null) {
                return scene.getActiveAnimationCount();
            }
        } catch (Throwable ignored) {
            /* reported as unknown (-1) */
        }
        return -1;
    }

    /**
     * The HUD shows -1 when the scene is missing or the count throws.
     */
    private int nodeCount() {
        try {
            if (scene != null) {
                return scene.getSceneNodeCount();
            }
        } catch (Throwable ignored) {
            /* reported as unknown (-1) */
        }
        return -1;
    }

    /**
     * Renders the latest {@link JankTracker} stats as a single line: the jank
     * percentage followed by the miss1, miss2, miss3to5 and miss6plus counts.
     */
    private String jankText() {
        JankTracker.Stats stats = jankTracker.getLatestStats();
        if (stats == null) {
            return "jank ...";
        }
        return String.format(Locale.US,
                "jank %.2f%% (%d,%d,%d,%d)",
                stats.jankPercent,
                stats.miss1,
                stats.miss2,
                stats.miss3to5,
                stats.miss6plus);
    }

    /**
     * Picks red / yellow / white from the jank percentage:
     * <ul>
     *   <li><b>Red</b> when jank% &ge; 5.</li>
     *   <li><b>Yellow</b> when jank% &ge; 2.</li>
     *   <li><b>White</b> otherwise.</li>
     * </ul>
     */
    private int jankColor() {
        JankTracker.Stats stats = jankTracker.getLatestStats();
        if (stats == null) {
            return Color.WHITE;
        }
        if (stats.jankPercent >= 5.0f) {
            return Color.RED;
        }
        if (stats.jankPercent >= 2.0f) {
            return Color.YELLOW;
        }
        return Color.WHITE;
    }

}
