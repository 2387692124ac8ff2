package com.janoside.util;

import java.util.Locale;

public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Groups thousands with commas, e.g. 1234567 gives "1,234,567".
     */
    public static String formatDecimal(long value) {
        return String.format(Locale.US, "%,d", value);
    }

    /**
     * Pads the end with padChar up to length; longer strings are returned unchanged. Null reads as "null".
     */
    public static String padEnd(String value, char padChar, int length) {
        StringBuilder sb = new StringBuilder(String.valueOf(value));
        while (sb.length() < length) {
            sb.append(padChar);
        }

        return sb.toString();
    }

    /**
     * Names the bucket of width intervalSize that holds value, e.g. (12345, 5000) gives "10000-14999".
     */
    public static String rangeForValue(long value, int intervalSize) {
        long start = value - (value % intervalSize);

        return start + "-" + (start + intervalSize - 1);
    }

    /**
     * Replaces every literal occurrence of target (no regex, so "$" is safe). A null text is
     * returned as is, and a null replacement counts as "".
     */
    public static String replaceAllSafely(String text, String target, String replacement) {
        if (text == null || target == null || target.isEmpty()) {
            return text;
        }

        return text.replace(target, (replacement != null) ? replacement : "");
    }
}
