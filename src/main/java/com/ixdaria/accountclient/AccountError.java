package com.ixdaria.accountclient;

/**
 * The account server answered, but with an error: a non-2xx status or a reply that is not a JSON
 * object. The message is the server's "errorMessage" when it sent one. Errors that are not
 * AccountErrors mean the server could not be reached.
 */
public class AccountError extends Exception {

    private final int statusCode;

    public AccountError(String message, int statusCode) {
        super(message);

        this.statusCode = statusCode;
    }

    /**
     * The HTTP status of the reply.
     */
    public int getStatusCode() {
        return statusCode;
    }
}
