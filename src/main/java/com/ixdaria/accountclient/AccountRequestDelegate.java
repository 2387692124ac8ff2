package com.ixdaria.accountclient;

import java.util.Map;

/**
 * Hears how an AccountRequest ended, before its completion handler runs. Both callbacks run on
 * the main thread.
 *
 * The handler types that AccountService.makeRequest takes are declared here, so implementers
 * (AccountService) inherit them: callers name them as AccountService.RequestSuccessHandler and
 * AccountService.RequestErrorHandler.
 */
public interface AccountRequestDelegate {

    void requestDidLoad(AccountRequest request, Map<String, Object> result);

    void requestDidFail(AccountRequest request, Throwable error);

    /**
     * Receives the reply's JSON object as a map (nested objects as maps, arrays as lists).
     */
    interface RequestSuccessHandler {
        void onSuccess(Map<String, Object> result);
    }

    /**
     * Receives an AccountError when the server answered with an error, or the I/O error when it
     * could not be reached.
     */
    interface RequestErrorHandler {
        void onError(Throwable error);
    }
}
