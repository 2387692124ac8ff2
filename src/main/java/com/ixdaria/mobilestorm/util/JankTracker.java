package com.ixdaria.mobilestorm.util;

import android.app.Activity;
import android.os.SystemClock;

import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks GL frame timing to identify frame rate distribution during gameplay.
 * Registers in the "FrameObservers" list and tracks per-frame deltas while the game
 * is ticking (between GameplayDidStart and GameplayDidPause notifications).
 *
 * When no target is supplied, the display frame duration is detected once on the first frame
 * from the Display refresh rate (120Hz devices target 8.33ms / 60Hz devices target 16.67ms).
 * If detection fails the tracker falls back to 16.67ms. The chosen target is logged at INFO.
 *
 * Every log interval the tracker emits one DEBUG-level "sample" line
 * (activity since the previous emission) and one DEBUG-level "cumulative" line (total
 * activity since the tracker was created). Both use the format:
 *
 * <pre>GL frame timing (sample|cumulative): N frames in Tms, X% janky (target=YYms);
 * ok=N, 1-miss=N, 2-miss=N, 3-5-miss=N, 6+-miss=N, maxFrame=Tms</pre>
 *
 * The "ok/1-miss/..." buckets are mutually exclusive: a long frame is counted only against
 * its own missed-ticks bucket.
 *
 * The cumulative totals are also stashed as a {@link Stats} snapshot in
 * {@link #latestStats}.
 *
 * Separately, the tracker accumulates active-render-time (actual gameplay time, paused
 * intervals excluded) and emits the {@code Graphics/Jank} analytics event every
 * {@link #AnalyticsIntervalMs} of active time. After each emit the window resets.
 */
public class JankTracker implements FrameObserver {

    /**
     * Times only main-thread frames while gameplay is active. It reports a log sample per log
     * interval and a Graphics/Jank event per 60s of active time. All counters are plain fields,
     * written from onFrameRendered and the gameplay notifications.
     */
    private static final Logger logger = LoggerFactory.getLogger("JankTracker");

    /** Safety reference refresh rate used if detection fails. */
    private static final long Fallback60HzTargetFrameNs = 16_666_667L;

    /** Discontinuity threshold — gaps longer than this are treated as pause/resume, not frames. */
    private static final long DiscontinuityThresholdNs = 1_000_000_000L;

    /** Default log interval when the no-arg constructor is used (10 seconds). */
    private static final long DefaultLogIntervalMs = 10_000L;

    /** Active-render-time interval between Graphics/Jank analytics emissions (60 seconds). */
    private static final long AnalyticsIntervalMs = 60_000L;

    // Bucket order: index 0 = ok, 1 = 1-miss, 2 = 2-miss, 3 = 3-5 missed, 4 = 6+ missed.
    private final long[] bucketCounts = new long[5];
    private long frameCountThisInterval;
    private long jankCountThisInterval;
    private long maxFrameDurationThisIntervalNs;
    private long previousFrameTimestampNs;
    private long intervalStartTimestampMs;

    // Cumulative totals since the tracker was created.
    // Same bucket layout as bucketCounts above.
    private final long[] cumulativeBucketCounts = new long[5];
    private long cumulativeFrameCount;
    private long cumulativeJankCount;
    private long cumulativeElapsedMs;
    private long cumulativeMaxFrameDurationNs;

    // Snapshot of cumulative stats at the most recent log emission. Written by the render
    // thread and may be read from other threads.
    private volatile Stats latestStats;

    // Active-render-time accumulator for Graphics/Jank analytics emission. All fields
    // here measure actual gameplay time — paused intervals do not contribute.
    private long activeNsThisInterval;
    private long windowFrameCount;
    private long windowJankCount;
    private long windowSevereStallCount;
    private long windowMaxFrameDurationNs;
    private long windowActiveMs;

    private boolean active;
    /**
     * When true, targetFrameNs is fixed and is not re-derived from the display refresh rate.
     * When false, detectAndLockTargetFrameNs runs once on the first counted frame.
     */
    private boolean targetFrameNsLocked;
    private long targetFrameNs;

    private final long logIntervalMs;
    private NotificationCenter notificationCenter;
    private Analytics analytics;

    /**
     * Constructor with a fixed target frame duration.
     *
     * @param targetFrameNs frame duration to compare against, in nanoseconds.
     * @param logIntervalMs interval between log emissions, in milliseconds.
     */
    public JankTracker(long targetFrameNs, long logIntervalMs) {
        // The lock stays true, so detectAndLockTargetFrameNs never runs and this value is the
        // divisor for every frame ratio.
        this.targetFrameNs = targetFrameNs;
        this.targetFrameNsLocked = true;
        this.logIntervalMs = logIntervalMs;
        initialize();
    }

    /**
     * No-arg form — auto-detects target frame duration from the device refresh rate and
     * uses the default log interval.
     */
    public JankTracker() {
        // Zero with the lock off: detection on the first main-thread frame overwrites it before
        // any duration is divided by it.
        this.targetFrameNs = 0L;
        this.targetFrameNsLocked = false;
        this.logIntervalMs = DefaultLogIntervalMs;
        initialize();
    }

    private void initialize() {
        // The observers added below use notificationCenter right away, so requestInjection must
        // already have set it by then.
        DependencyInjector.registerObject(this);
        DependencyInjector.registerObjectInList(this, "FrameObservers");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        notificationCenter.addObserver(this, "onGameplayStarted", "GameplayDidStart");
        notificationCenter.addObserver(this, "onGameplayPaused", "GameplayDidPause");
        // No frame is counted until GameplayDidStart arrives.
        active = false;
    }

    @Override
    public void onFrameRendered(long frameNumber, boolean isMainThreadFrame) {
        if (!active) {
            return;
        }

        // Only main-thread frames are measured and counted.
        if (!isMainThreadFrame) {
            // Restart timing so the next counted frame doesn't measure across this one.
            previousFrameTimestampNs = SystemClock.elapsedRealtimeNanos();
            return;
        }

        // Detection runs before the baseline early return, so the target is set even when this
        // frame is not counted.
        if (!targetFrameNsLocked) {
            detectAndLockTargetFrameNs();
        }

        long nowNs = SystemClock.elapsedRealtimeNanos();
        // A zero timestamp means gameplay has just started. This frame only seeds the baseline and
        // opens the log interval; it is not counted.
        if (previousFrameTimestampNs == 0) {
            previousFrameTimestampNs = nowNs;
            intervalStartTimestampMs = SystemClock.elapsedRealtime();
            return;
        }

        // At 60Hz, a frame arriving two vsyncs after the previous one gives about 33_333_333 ns
        // here.
        long frameDurationNs = nowNs - previousFrameTimestampNs;
        previousFrameTimestampNs = nowNs;

        // Discontinuity guard — gaps this long are not counted as frames.
        if (frameDurationNs > DiscontinuityThresholdNs) {
            // The timestamp was already advanced, so the frame after the gap measures normally. A
            // gap over 1s touches no counter, not even active time.
            return;
        }

        recordFrameDuration(frameDurationNs);

        long nowMs = SystemClock.elapsedRealtime();
        // An interval closes only on a counted frame. The frameCountThisInterval > 0 check keeps
        // logStatsLine from dividing by zero frames.
        if (nowMs - intervalStartTimestampMs >= logIntervalMs && frameCountThisInterval > 0) {
            logAndReset(nowMs);
        }
    }

    /**
     * Runs once. Every failure path keeps the 60Hz fallback and still locks, so detection is never
     * retried.
     */
    private void detectAndLockTargetFrameNs() {
        long refStdFrameNs = Fallback60HzTargetFrameNs;
        String detectionNote;
        try {
            Activity mainActivity = (Activity) DependencyInjector.getObjectWithGlobalId("MainActivity");
            if (mainActivity == null) {
                detectionNote = "60Hz fallback (MainActivity not registered)";
            } else {
                @SuppressWarnings("deprecation")
                float refreshRateHz = mainActivity.getWindowManager().getDefaultDisplay().getRefreshRate();
                if (refreshRateHz > 0.0f) {
                    // For example, 90Hz gives 11_111_111 ns and 120Hz gives 8_333_333 ns.
                    refStdFrameNs = (long) (1_000_000_000f / refreshRateHz);
                    detectionNote = String.format("detected %.1fHz", refreshRateHz);
                } else {
                    detectionNote = "60Hz fallback (Display.getRefreshRate returned " + refreshRateHz + ")";
                }
            }
        } catch (Throwable t) {
            // Throwable is caught so a failed lookup, cast or display query can't escape the frame
            // callback.
            detectionNote = "60Hz fallback (detection threw: " + t.getClass().getSimpleName() + ")";
            logger.warn("JankTracker refresh-rate detection threw", t);
        }
        targetFrameNs = refStdFrameNs;
        targetFrameNsLocked = true;
        logger.info("JankTracker target frame duration: {}ms ({})",
                String.format("%.2f", refStdFrameNs / 1_000_000f), detectionNote);
    }

    /**
     * Adds one measured frame to the current interval. Each counted frame lands in exactly one
     * bucket, and only missedTicks >= 1 counts as jank.
     */
    private void recordFrameDuration(long frameDurationNs) {
        frameCountThisInterval++;
        activeNsThisInterval += frameDurationNs;

        if (frameDurationNs > maxFrameDurationThisIntervalNs) {
            maxFrameDurationThisIntervalNs = frameDurationNs;
        }

        // missedTicks = how many standard frames this frame covered, minus the one
        // that represents normal cadence. A frame at 2× the standard duration
        // (one dropped frame) reports quotient=2 → missedTicks=1. floor(ratio - 0.5)
        // rounds to the nearest tick count (ties round down); clamp >=0 so frames
        // shorter than the standard duration don't go negative.
        double rawFrameRatio = (double) frameDurationNs / targetFrameNs;
        // At a 16_666_667 ns target: 8ms gives ratio 0.48, which clamps to 0 (ok). 30ms gives 1.8,
        // so floor(1.3) = 1 miss. 60ms gives 3.6, so floor(3.1) = 3, the 3-5 bucket.
        long missedTicks = (long) Math.max(0.0, Math.floor(rawFrameRatio - 0.5));

        if (missedTicks == 0) {
            bucketCounts[0]++;
            return;
        }
        jankCountThisInterval++;
        if (missedTicks == 1) {
            bucketCounts[1]++;
        } else if (missedTicks == 2) {
            bucketCounts[2]++;
        } else if (missedTicks <= 5) {
            bucketCounts[3]++;
        } else {
            bucketCounts[4]++;
        }
    }

    /**
     * intervalMs is wall time since the interval opened, including any discarded >1s gaps.
     * activeNsThisInterval counts only measured frame durations.
     */
    private void logAndReset(long nowMs) {
        long intervalMs = nowMs - intervalStartTimestampMs;

        // Fold this interval into cumulative totals before we zero the sample fields.
        cumulativeFrameCount += frameCountThisInterval;
        cumulativeJankCount += jankCountThisInterval;
        cumulativeElapsedMs += intervalMs;
        if (maxFrameDurationThisIntervalNs > cumulativeMaxFrameDurationNs) {
            cumulativeMaxFrameDurationNs = maxFrameDurationThisIntervalNs;
        }
        for (int i = 0; i < bucketCounts.length; i++) {
            cumulativeBucketCounts[i] += bucketCounts[i];
        }

        // Roll the same deltas into the active-render-time window for Graphics/Jank
        // analytics emission. The window advances by activeNsThisInterval (actual
        // gameplay time), which excludes paused intervals.
        windowFrameCount += frameCountThisInterval;
        windowJankCount += jankCountThisInterval;
        // Only 6+-miss frames count as severe stalls.
        windowSevereStallCount += bucketCounts[4];
        // Sub-millisecond remainders are dropped per interval, e.g. 10_000.9ms of frames adds
        // 10_000.
        windowActiveMs += activeNsThisInterval / 1_000_000L;
        if (maxFrameDurationThisIntervalNs > windowMaxFrameDurationNs) {
            windowMaxFrameDurationNs = maxFrameDurationThisIntervalNs;
        }

        // Publish a cumulative stats snapshot, replacing the previous one.
        float cumulativePct = cumulativeFrameCount > 0
                ? cumulativeJankCount * 100f / cumulativeFrameCount : 0;
        latestStats = new Stats(cumulativeFrameCount, cumulativePct,
                cumulativeBucketCounts[1], cumulativeBucketCounts[2],
                cumulativeBucketCounts[3], cumulativeBucketCounts[4]);

        logStatsLine("sample", frameCountThisInterval, intervalMs,
                jankCountThisInterval, bucketCounts, maxFrameDurationThisIntervalNs);
        logStatsLine("cumulative", cumulativeFrameCount, cumulativeElapsedMs,
                cumulativeJankCount, cumulativeBucketCounts, cumulativeMaxFrameDurationNs);

        // Must follow the snapshot and both log lines, which read the sample fields this zeroes.
        resetIntervalState(nowMs);

        // Checked only when a log interval closes, so the event fires at the first boundary past
        // 60s of active time. With the 10s default and no pauses, that is about every 6 intervals.
        if (windowActiveMs >= AnalyticsIntervalMs) {
            emitAnalyticsWindow();
            resetWindowState();
        }
    }

    /**
     * Callers must pass frames > 0, since the jank percentage divides by it.
     */
    private void logStatsLine(String prefix, long frames, long elapsedMs,
                              long janks, long[] buckets, long maxFrameNs) {
        float maxMs = maxFrameNs / 1_000_000f;
        float targetMs = targetFrameNs / 1_000_000f;
        logger.debug("GL frame timing {}: {} frames in {}ms, {}% janky (target={}ms); " +
                        "ok={}, 1-miss={}, 2-miss={}, 3-5-miss={}, 6+-miss={}, maxFrame={}ms",
                prefix, frames, elapsedMs,
                String.format("%.2f", janks * 100f / frames),
                String.format("%.2f", targetMs),
                buckets[0], buckets[1], buckets[2], buckets[3], buckets[4],
                String.format("%.1f", maxMs));
    }

    private void resetIntervalState(long nowMs) {
        for (int i = 0; i < bucketCounts.length; i++) {
            bucketCounts[i] = 0;
        }
        frameCountThisInterval = 0;
        jankCountThisInterval = 0;
        maxFrameDurationThisIntervalNs = 0;
        activeNsThisInterval = 0;
        intervalStartTimestampMs = nowMs;
    }

    private void resetWindowState() {
        windowFrameCount = 0;
        windowJankCount = 0;
        windowSevereStallCount = 0;
        windowMaxFrameDurationNs = 0;
        windowActiveMs = 0;
    }

    /**
     * Clearing the timestamp makes the next main-thread frame a fresh baseline, so paused time is
     * never measured as a frame. Sample counters from before the pause are zeroed here without
     * being logged.
     */
    public void onGameplayStarted(Notification n) {
        previousFrameTimestampNs = 0;
        resetIntervalState(SystemClock.elapsedRealtime());
        active = true;
    }

    /**
     * Only stops counting; the next GameplayDidStart re-seeds timing.
     */
    public void onGameplayPaused(Notification n) {
        active = false;
    }

    private void emitAnalyticsWindow() {
        float jankPct = windowFrameCount > 0
                ? windowJankCount * 100f / windowFrameCount : 0;
        // Rounded to whole Hz: 16_666_667 ns gives 60, and 8_333_333 ns gives 120.
        int targetHz = Math.round(1_000_000_000f / targetFrameNs);
        Map<String, Object> params = new HashMap<>();
        params.put("jankRate", jankRateBand(jankPct));
        params.put("refreshHz", String.valueOf(targetHz));
        params.put("severeStalls", countBand(windowSevereStallCount));
        params.put("worstFrame", worstFrameBand(windowMaxFrameDurationNs));
        // Whole seconds, truncated, so 61_500ms reports 61.
        params.put("renderTime_sec", windowActiveMs / 1_000L);
        analytics.trackEvent("Graphics/Jank", params);
    }

    /**
     * Each band includes its lower bound and excludes its upper, so exactly 1.0% reports "1-2".
     */
    private static String jankRateBand(float pct) {
        if (pct < 0.5f) return "<0.5";
        if (pct < 1f) return "0.5-1";
        if (pct < 2f) return "1-2";
        if (pct < 3f) return "2-3";
        if (pct < 5f) return "3-5";
        if (pct < 10f) return "5-10";
        if (pct < 20f) return "10-20";
        return "20+";
    }

    /**
     * Upper bounds are inclusive: 2 stalls reports "1-2", while 3 reports "3-5".
     */
    private static String countBand(long n) {
        if (n == 0) return "0";
        if (n <= 2) return "1-2";
        if (n <= 5) return "3-5";
        return "6+";
    }

    private static String worstFrameBand(long ns) {
        // Truncated to whole ms before banding. A 16.67ms frame at 60Hz becomes 16 and reports
        // "16-33"; only frames under 16ms report "<16".
        long ms = ns / 1_000_000L;
        if (ms < 16) return "<16";
        if (ms < 33) return "16-33";
        if (ms < 50) return "33-50";
        if (ms < 100) return "50-100";
        if (ms < 200) return "100-200";
        if (ms < 500) return "200-500";
        return "500+";
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    /**
     * Snapshot of the jank tracker's cumulative stats. Published via {@link #latestStats}.
     * The miss fields are raw frame counts; {@link #jankPercent} is the share of janky
     * frames out of {@link #frames}.
     */
    public static final class Stats {
        public final long frames;
        public final float jankPercent;
        public final long miss1;
        public final long miss2;
        public final long miss3to5;
        public final long miss6plus;

        Stats(long frames, float jankPercent,
              long miss1, long miss2, long miss3to5, long miss6plus) {
            this.frames = frames;
            this.jankPercent = jankPercent;
            this.miss1 = miss1;
            this.miss2 = miss2;
            this.miss3to5 = miss3to5;
            this.miss6plus = miss6plus;
        }
    }

    /**
     * Most recent cumulative stats snapshot. {@code null} until the first interval log
     * fires. Overwritten on every {@link #logAndReset} call via a single volatile
     * reference assignment — safe for a cross-thread read without additional
     * synchronization.
     */
    public Stats getLatestStats() {
        return latestStats;
    }
}
