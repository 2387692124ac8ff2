/*
 * Tracks whether an account session exists, logs out, deletes the account, and links a Facebook or
 * Google login by signing in at that provider first and then passing the result to AccountService.
 * Its four collaborators are requested by name from DependencyInjector in the constructor and kept
 * through the setters. linkServiceAccount uses the UI delegate's main activity, so the delegate
 * must be in place before a link is started.
 */
package com.ixdaria.multiplayer;

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.accountclient.authenticator.FacebookController;
import com.ixdaria.accountclient.authenticator.GoogleController;
import com.ixdaria.accountclient.authenticator.ServiceLoginCompletionHandler;
import com.ixdaria.android.util.SuccessCompletionHandler;
import com.ixdaria.dependencies.DependencyInjector;

/**
 * The account side of online play: whether a user is logged in, logging out, deleting the
 * account and linking a Facebook or Google login to it. Registered as "MultiplayerLoginController".
 */
public class MultiplayerLoginController {

    /**
     * The caller's view of a link: both the provider's sign-in step and the server's linking step
     * report through this one callback.
     */
    public interface LinkServiceAccountCompletionHandler {
        /**
         * errorMessage is the server's reason, or null when there is none to show.
         */
        void onCompleted(boolean success, String errorMessage);
    }

    private AccountService accountService;
    private FacebookController facebookController;
    private GoogleController googleController;
    private MultiplayerUiDelegate<?> multiplayerUIDelegate;

    /**
     * MultiplayerObjectFactory creates this object; other code finds it under the name registered
     * here.
     */
    public MultiplayerLoginController() {
        DependencyInjector.requestInjection(this, "AccountService", "accountService");
        DependencyInjector.requestInjection(this, "FacebookController", "facebookController");
        DependencyInjector.requestInjection(this, "GoogleController", "googleController");
        DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");
        DependencyInjector.registerObject(this, "MultiplayerLoginController");
    }

    /**
     * Both parts must hold: a user id of zero or below, or a missing token, counts as logged out
     * even if the other part is set.
     */
    public boolean isLoggedIn() {
        return accountService.getCurrentUserId() > 0 && accountService.getCurrentUserAuthenticationToken() != null;
    }

    /**
     * Only AccountService's device state is reset here; MultiplayerState and the room server
     * connection are not touched.
     */
    public void logout() {
        accountService.resetDevice();
    }

    public void deleteUser(SuccessCompletionHandler completionHandler) {
        accountService.deleteCurrentUserAccount(completionHandler);
    }

    /**
     * Signs in at the service ("facebook" or "google") on the main activity and links that login
     * to the current user.
     */
    public void linkServiceAccount(String serviceName, LinkServiceAccountCompletionHandler completionHandler) {
        // Handles the provider's sign-in result. Any error ends the link with (false, null), so
        // the caller gets no message to show. Otherwise the provider's properties and
        // authentication go to AccountService to be linked to the current user.
        ServiceLoginCompletionHandler signedIn = (properties, serviceAuthentication, error) -> {
            if (error != null) {
                completionHandler.onCompleted(false, null);
                return;
            }

            // The server's answer maps to the caller's callback: success gives (true, null),
            // failure gives (false, the server's message).
            accountService.linkServiceAccount(serviceName, properties, serviceAuthentication, new AccountService.LinkServiceAccountCompletionHandler() {
                @Override
                public void onSuccess() {
                    completionHandler.onCompleted(true, null);
                }

                @Override
                public void onFailure(String errorMessage) {
                    completionHandler.onCompleted(false, errorMessage);
                }
            });
        };

        // Any name other than FacebookController.ServiceName, an unknown one included, goes to
        // Google. A null serviceName throws here.
        if (serviceName.equals(FacebookController.ServiceName)) {
            facebookController.login(multiplayerUIDelegate.getMainActivity(), signedIn);
        } else {
            googleController.login(multiplayerUIDelegate.getMainActivity(), signedIn);
        }
    }

    public void setAccountService(AccountService accountService) {
        this.accountService = accountService;
    }

    public void setFacebookController(FacebookController facebookController) {
        this.facebookController = facebookController;
    }

    public void setGoogleController(GoogleController googleController) {
        this.googleController = googleController;
    }

    public void setMultiplayerUIDelegate(MultiplayerUiDelegate<?> multiplayerUIDelegate) {
        this.multiplayerUIDelegate = multiplayerUIDelegate;
    }
}
