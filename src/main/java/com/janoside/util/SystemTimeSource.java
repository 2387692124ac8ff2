/*
 * Each call rereads the system clock; nothing is cached between calls.
 */
package com.janoside.util;

/**
 * Wall-clock time from System.currentTimeMillis().
 */
public class SystemTimeSource implements TimeSource {

    @Override
    public long getCurrentTime() {
        return System.currentTimeMillis();
    }
}
