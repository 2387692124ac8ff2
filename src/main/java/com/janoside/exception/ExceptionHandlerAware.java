/*
 * Setter through which a component is given its ExceptionHandler.
 */
package com.janoside.exception;

public interface ExceptionHandlerAware {

    void setExceptionHandler(ExceptionHandler exceptionHandler);
}
