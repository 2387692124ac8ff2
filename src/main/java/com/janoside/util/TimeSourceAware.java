/*
 * Marks objects that accept the TimeSource they read time from through a setter.
 */
package com.janoside.util;

public interface TimeSourceAware {

    void setTimeSource(TimeSource timeSource);
}
