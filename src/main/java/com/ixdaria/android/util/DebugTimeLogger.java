/*
 * Logs wall-clock timestamps and measures named laps for ad hoc profiling. logTime reports the
 * seconds since its own previous call. lapStart and lapEnd pair up per type string through
 * lastLapTimes: lapEnd takes the start time out of that map, feeds the duration in seconds into
 * that type's LapStats and logs running statistics. lapReset drops both the pending start and the
 * accumulated stats for one type.
 */
package com.ixdaria.android.util;

import android.util.Log;

import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Small utility to log times for debugging.
 *
 * It supports logging of times as well as creating "laps", start/end,
 * for functions or sections of code and computing stats on the time durations.
 *
 * Stats are count / max / min / average / standard deviation.
 *
 * Stats can be retrieved using getLapStats(String) and the data used to show
 * stats on the HUD etc.
 */
public final class DebugTimeLogger {
    /**
     * Time of the previous logTime call; null until the first call, which therefore reports
     * timeDiff 0.
     */
    private static Long lastTime;

    /**
     * Start time of the lap currently open for each type; a second lapStart before lapEnd
     * overwrites the first.
     */
    private static final Map<String, Long> lastLapTimes = new HashMap<>();
    private static final Map<String, LapStats> lapStatsByType = new HashMap<>();

    private DebugTimeLogger() {

    }

    private static final SimpleDateFormat FORMATTER = new SimpleDateFormat("H:mm:ss.SSS", Locale.US);

    public static void logTime(String message) {
        long now = System.currentTimeMillis();

        double timeDiff;
        if (lastTime == null) {
            timeDiff = 0;

        } else {
            // Milliseconds become seconds: calls 1500 ms apart log timeDiff=1.50.
            timeDiff = (now - lastTime) / 1000d;
        }

        lastTime = now;

        Log.d("DebugTimeLogger", String.format(Locale.US, "DebugTimeLogger: %s, time=%s, timeDiff=%.2f", message, FORMATTER.format(new Date(now)), timeDiff));
    }
    
    public static void lapStart(String type) {
        long now = System.currentTimeMillis();

        lastLapTimes.put(type, now);

        Log.d("DebugTimeLogger",
                String.format(Locale.US, "DebugTimeLogger: lap(%s).start, time=%s", type, FORMATTER.format(new Date(now))));
    }

    public static void lapEnd(String type) {
        long now = System.currentTimeMillis();

        // Removing the start means a repeated lapEnd without a new lapStart takes the mismatch
        // branch below.
        Long then = lastLapTimes.remove(type);

        if (then == null) {
            Log.d("DebugTimeLogger",
                    String.format(Locale.US, "DebugTimeLogger: lap(%s).end called without matching lapStart, time=%s", type, FORMATTER.format(new Date(now))));

            return;
        }

        double duration = (now - then) / 1000d;
        LapStats stats = lapStatsByType.computeIfAbsent(type, t -> new LapStats());
        stats.record(duration);

        Log.d("DebugTimeLogger",
                String.format(Locale.US, "DebugTimeLogger: lap(%s).end, time=%s, duration=%.2f", type, FORMATTER.format(new Date(now)), duration));
        // getLapStats cannot be null here because the entry was just created or found above.
        Log.d("DebugTimeLogger", String.format(Locale.US, "DebugTimeLogger: lap(%s).stats: %s", type, getLapStats(type).toHudString()));
    }

    @Nullable
    public static LapStats getLapStats(String type) {
        return lapStatsByType.get(type);
    }

    public static void lapReset(String type) {
        lastLapTimes.remove(type);
        lapStatsByType.remove(type);

        Log.d("DebugTimeLogger", String.format(Locale.US, "DebugTimeLogger: lap(%s).reset", type));
    }

    /**
     * Per-type duration statistics in seconds, created only by lapEnd just before its first
     * record, so a LapStats obtained through getLapStats always has count of at least one.
     */
    public final static class LapStats {
        private long count = 0L;
        private double mean = 0;
        private double m2 = 0;

        /**
         * The infinities make the first recorded duration become both min and max.
         */
        private double min = Double.POSITIVE_INFINITY;
        private double max = Double.NEGATIVE_INFINITY;

        private LapStats() {
            super();
        }

        // Running mean and variance (Welford's algorithm)
        void record(double duration) {
            // Trace for durations 1 then 3: after the first, mean 1 and m2 0; after the second,
            // delta 2, mean 2 and m2 2, so getStdDev is sqrt(2/2) = 1.
            count++;
            double delta = duration - mean;
            mean += delta / count;
            m2 += delta * (duration - mean);

            if (duration < min) {
                min = duration;
            }

            if (duration > max) {
                max = duration;
            }
        }

        public long getCount()     { return count; }

        public double getAverage() { return mean; }

        public double getMin()     { return min; }

        public double getMax()     { return max; }

        public double getStdDev() {
            if (count < 2) {
                return 0;
            }

            // Population deviation, dividing by count rather than count minus one.
            return Math.sqrt(m2 / count);
        }

        public String toHudString() {
            // Mean, then min and max as a pair, then standard deviation, each to three decimals.
            return String.format(Locale.US, "\u03BC:%.3f, \u2193\u2191(%.3f,%.3f), \u03c3:%.3f", getAverage(), getMin(), getMax(), getStdDev());
        }
    }
}
