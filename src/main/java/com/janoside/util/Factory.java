/*
 * Declares a source that yields a value of type T from a no-argument call.
 */
package com.janoside.util;

public interface Factory<T> {

    T create();
}
