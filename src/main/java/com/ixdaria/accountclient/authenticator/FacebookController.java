package com.ixdaria.accountclient.authenticator;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.ixdaria.accountclient.AccountLoginError;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signs the user in with Facebook Login and hands on what the account server needs: the
 * ServiceAccountProperties and the serviceAuthentication map {accessToken}, with which the server
 * checks the sign-in. Registered as "FacebookController".
 */
public class FacebookController {

    private static final Logger logger = LoggerFactory.getLogger("FacebookController");

    public static final String ServiceName = "facebook";

    private static final List<String> ReadPermissions = Arrays.asList("public_profile", "email");

    private final CallbackManager callbackManager;
    private ServiceLoginCompletionHandler pendingCompletionHandler;

    public FacebookController() {
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                loginSucceeded(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                logger.debug("Facebook login cancelled");
                complete(null, null, AccountLoginError.Cancelled);
            }

            @Override
            public void onError(FacebookException error) {
                logger.warn("Facebook login failed: {}", error.getMessage());
                complete(null, null, AccountLoginError.Connection);
            }
        });

        DependencyInjector.registerObject(this, "FacebookController");
    }

    public String getServiceName() {
        return ServiceName;
    }

    /**
     * Starts a Facebook login from the activity; the handler hears its end on the main thread. A
     * login started while another is pending replaces that one's handler.
     */
    public void login(Activity activity, ServiceLoginCompletionHandler completionHandler) {
        this.pendingCompletionHandler = completionHandler;

        LoginManager.getInstance().logInWithReadPermissions(activity, ReadPermissions);
    }

    /**
     * To be called from the activity's onActivityResult; true when the result was Facebook's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void logout() {
        LoginManager.getInstance().logOut();
    }

    private void loginSucceeded(AccessToken accessToken) {
        Profile profile = Profile.getCurrentProfile();
        String name = (profile != null) ? profile.getName() : null;

        ServiceAccountProperties properties = new ServiceAccountProperties(accessToken.getUserId(), name, null, null, name);

        Map<String, String> serviceAuthentication = new HashMap<>();
        serviceAuthentication.put("accessToken", accessToken.getToken());

        complete(properties, serviceAuthentication, null);
    }

    private void complete(ServiceAccountProperties properties, Map<String, String> serviceAuthentication, AccountLoginError error) {
        ServiceLoginCompletionHandler completionHandler = this.pendingCompletionHandler;
        this.pendingCompletionHandler = null;

        if (completionHandler != null) {
            completionHandler.onCompleted(properties, serviceAuthentication, error);
        }
    }
}
