package com.ixdaria.accountclient;

/**
 * Why a login did not finish.
 */
public enum AccountLoginError {
    /** The user stopped it, at the sign-in service or at the server's login warning. */
    Cancelled,
    /** No account belongs to the sign-in and none was to be created. */
    UserDoesNotExist,
    /** The account server answered with an error (an AccountError). */
    Server,
    /** The account server or the sign-in service could not be reached. */
    Connection
}
