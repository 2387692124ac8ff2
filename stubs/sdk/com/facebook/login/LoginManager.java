// Stand-in for the Facebook SDK's LoginManager (Facebook Login): no Facebook screen and no Facebook server. A login signs
// in only the access token that the JVM system property facebookLogin.accessToken gives: it becomes the current
// AccessToken (user id derived from the token) and Profile, and the registered callback hears onSuccess; without the
// property the callback hears onError. The result comes later on the main thread, as after the real login screen.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginManager {

    static final String ACCESS_TOKEN_PROPERTY = "facebookLogin.accessToken";

    private static final Logger logger = LoggerFactory.getLogger(LoginManager.class.getSimpleName());

    // Facebook's long-lived user access tokens last 60 days.
    private static final long ACCESS_TOKEN_LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;

    private static final LoginManager instance = new LoginManager();

    private volatile FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * The callback hears the results of later logins (one callback at a time, the last one
     * registered, as the app registers one).
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        this.callback = null;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final String token = System.getProperty(ACCESS_TOKEN_PROPERTY);
        final Set<String> granted = (permissions != null) ? new LinkedHashSet<>(permissions) : new LinkedHashSet<>();

        new Handler(Looper.getMainLooper()).post(() -> {
            FacebookCallback<LoginResult> currentCallback = callback;

            if (token == null || token.trim().isEmpty()) {
                logger.debug("Facebook login failed: no {} set", ACCESS_TOKEN_PROPERTY);
                if (currentCallback != null) {
                    currentCallback.onError(new FacebookException("Facebook login is not available (no access token set)."));
                }
                return;
            }

            AccessToken accessToken = new AccessToken(token, granted, new Date(System.currentTimeMillis() + ACCESS_TOKEN_LIFETIME_MILLIS));
            AccessToken.setCurrentAccessToken(accessToken);
            Profile.setCurrentProfile(new Profile(accessToken.getUserId(), "Facebook User " + accessToken.getUserId().substring(0, 6)));

            logger.debug("Facebook login succeeded: {}", accessToken);
            if (currentCallback != null) {
                currentCallback.onSuccess(new LoginResult(accessToken, granted, Collections.emptySet()));
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
