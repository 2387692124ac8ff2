package com.ixdaria.accountclient.authenticator;

import com.ixdaria.accountclient.AccountLoginError;

import java.util.Map;

/**
 * The end of a sign-in at a service (FacebookController, GoogleController), on the main thread.
 * On success error is null, and properties and serviceAuthentication are what
 * AccountService.loginUser and linkServiceAccount take. Otherwise both are null and error is
 * Cancelled (the user stopped) or Connection (the service failed or could not be reached).
 */
public interface ServiceLoginCompletionHandler {

    void onCompleted(ServiceAccountProperties properties, Map<String, String> serviceAuthentication, AccountLoginError error);
}
