/*
 * Declares a true-or-false test applied to a single value of type T.
 */
package com.janoside.util;

public interface Predicate<T> {

    boolean apply(T value);
}
