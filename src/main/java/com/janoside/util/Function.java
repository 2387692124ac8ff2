package com.janoside.util;

/**
 * A callback that takes one value and returns nothing.
 */
public interface Function<T> {

    void run(T value);
}
