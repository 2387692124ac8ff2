package com.ixdaria.android.util;

import com.ixdaria.dependencies.DependencyInjector;
import com.janoside.exception.ExceptionHandler;

/**
 * Reports uncaught exceptions to the app's exception handler, then lets the previous default
 * handler end the process as before.
 */
public class CrashReporter {
    private ExceptionHandler exceptionHandler;

    public CrashReporter() {
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");

        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            exceptionHandler.handleException(throwable);

            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            }
        });
    }

    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }
}
