package com.janoside.exception;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes every exception to each added handler in the order they were added. A handler that
 * throws is logged and does not stop the others.
 */
public class DelegatingExceptionHandler implements ExceptionHandler {

    private static final Logger logger = LoggerFactory.getLogger(DelegatingExceptionHandler.class.getSimpleName());

    private final List<ExceptionHandler> exceptionHandlers = new CopyOnWriteArrayList<>();

    @Override
    public void handleException(Throwable t) {
        for (ExceptionHandler exceptionHandler : exceptionHandlers) {
            try {
                exceptionHandler.handleException(t);
            } catch (Throwable e) {
                logger.error("ExceptionHandler {} failed", exceptionHandler, e);
            }
        }
    }

    public void addExceptionHandler(ExceptionHandler exceptionHandler) {
        exceptionHandlers.add(exceptionHandler);
    }
}
