/*
 * Receives a Throwable to log, forward or otherwise deal with.
 */
package com.janoside.exception;

public interface ExceptionHandler {

    void handleException(Throwable t);
}
