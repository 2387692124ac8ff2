package com.ixdaria.accountclient;

import java.util.Map;

/**
 * Called once on the main thread when an AccountRequest ends: with the reply's map and a null
 * error, or with a null map and the error.
 */
public interface AccountRequestCompletionHandler {

    void onCompleted(AccountRequest request, Map<String, Object> result, Throwable error);
}
