/*
 * Handles each exception by logging it at error level, with its stack trace, through an SLF4J
 * logger named after the class.
 */
package com.janoside.exception;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingExceptionHandler implements ExceptionHandler {

    private static final Logger logger = LoggerFactory.getLogger(LoggingExceptionHandler.class.getSimpleName());

    @Override
    public void handleException(Throwable t) {
        logger.error("Unhandled exception", t);
    }
}
