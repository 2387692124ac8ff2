/*
 * Static helpers that turn a date or a count of milliseconds into text.
 */
package com.janoside.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtil {

    private DateUtil() {
    }

    /**
     * Formats with a SimpleDateFormat pattern in the default time zone, e.g. "yyyy-MM-dd HH:mm:ss".
     */
    public static String format(String pattern, Date date) {
        // A new SimpleDateFormat is made on each call because that class is not thread-safe;
        // Locale.US fixes the month and day names.
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * Human-readable duration, e.g. 3456 gives "3.456s" and -3723004 gives "-1h 2m 3.004s".
     */
    public static String formatDuration(long millis) {
        StringBuilder sb = new StringBuilder();
        if (millis < 0) {
            sb.append('-');
            millis = -millis;
        }

        long days = millis / 86400000L;
        long hours = (millis / 3600000L) % 24;
        long minutes = (millis / 60000L) % 60;

        if (days > 0) {
            sb.append(days).append("d ");
        }

        // Once a larger unit is shown, every smaller one is shown too, e.g. 3600000 gives 1h 0m
        // 0.000s.
        if (days > 0 || hours > 0) {
            sb.append(hours).append("h ");
        }

        if (days > 0 || hours > 0 || minutes > 0) {
            sb.append(minutes).append("m ");
        }

        // Seconds always appear, e.g. 90061001 gives 1d 1h 1m 1.001s.
        sb.append(String.format(Locale.US, "%d.%03ds", (millis / 1000L) % 60, millis % 1000L));

        return sb.toString();
    }
}
