package com.janoside.util;

/**
 * Supplies the current time in milliseconds.
 */
@FunctionalInterface
public interface TimeSource {

    long getCurrentTime();
}
