package com.ixdaria.accountclient.authenticator;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.ixdaria.accountclient.AccountLoginError;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signs the user in with Google Sign-In and hands on what the account server needs: the
 * ServiceAccountProperties and the serviceAuthentication map {idToken}, with which the server
 * checks the sign-in. A silent sign-in is tried first; when it needs the user, the sign-in screen
 * is started for a result that the activity passes to handleActivityResult. The ID token is
 * requested for the server client id in the AppConfig key GoogleSignInServerClientId, when set.
 * Registered as "GoogleController".
 */
public class GoogleController {

    private static final Logger logger = LoggerFactory.getLogger("GoogleController");

    public static final String ServiceName = "google";

    public static final int SignInRequestCode = 0x6f6f;

    private static final String ServerClientIdAppConfigKey = "GoogleSignInServerClientId";

    private AppConfig appConfig;
    private ServiceLoginCompletionHandler pendingCompletionHandler;

    public GoogleController() {
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");

        DependencyInjector.registerObject(this, "GoogleController");
    }

    public String getServiceName() {
        return ServiceName;
    }

    /**
     * Starts a Google sign-in from the activity; the handler hears its end on the main thread. A
     * sign-in started while another is pending replaces that one's handler.
     */
    public void login(final Activity activity, ServiceLoginCompletionHandler completionHandler) {
        this.pendingCompletionHandler = completionHandler;

        final GoogleSignInClient client = GoogleSignIn.getClient(activity, signInOptions());
        client.silentSignIn().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                signInSucceeded(task.getResult());
            } else {
                logger.debug("Silent Google sign-in failed, starting the sign-in screen");
                try {
                    activity.startActivityForResult(client.getSignInIntent(), SignInRequestCode);
                } catch (ActivityNotFoundException e) {
                    logger.warn("No Google sign-in screen available");
                    complete(null, null, AccountLoginError.Connection);
                }
            }
        });
    }

    /**
     * To be called from the activity's onActivityResult; true when the result was this sign-in's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != SignInRequestCode) {
            return false;
        }

        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        if (task.isSuccessful()) {
            signInSucceeded(task.getResult());
        } else {
            Exception exception = task.getException();
            int statusCode = (exception instanceof ApiException) ? ((ApiException) exception).getStatusCode() : -1;
            logger.warn("Google sign-in failed with status {}", statusCode);

            complete(null, null, (statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) ? AccountLoginError.Cancelled : AccountLoginError.Connection);
        }

        return true;
    }

    /**
     * Forgets a pending sign-in. (The sign-in stand-in keeps no session to end.)
     */
    public void logout() {
        this.pendingCompletionHandler = null;
    }

    private GoogleSignInOptions signInOptions() {
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestId()
                .requestEmail()
                .requestProfile();

        if (appConfig != null && appConfig.hasKey(ServerClientIdAppConfigKey)) {
            builder.requestIdToken(appConfig.getString(ServerClientIdAppConfigKey));
        }

        return builder.build();
    }

    private void signInSucceeded(GoogleSignInAccount account) {
        String serviceUserName = (account.getDisplayName() != null) ? account.getDisplayName() : account.getEmail();
        String defaultDisplayName = (account.getGivenName() != null) ? account.getGivenName() : account.getDisplayName();
        String imageURL = (account.getPhotoUrl() != null) ? account.getPhotoUrl().toString() : null;

        ServiceAccountProperties properties = new ServiceAccountProperties(account.getId(), serviceUserName, account.getEmail(), imageURL, defaultDisplayName);

        Map<String, String> serviceAuthentication = new HashMap<>();
        if (account.getIdToken() != null) {
            serviceAuthentication.put("idToken", account.getIdToken());
        }

        complete(properties, serviceAuthentication, null);
    }

    private void complete(ServiceAccountProperties properties, Map<String, String> serviceAuthentication, AccountLoginError error) {
        ServiceLoginCompletionHandler completionHandler = this.pendingCompletionHandler;
        this.pendingCompletionHandler = null;

        if (completionHandler != null) {
            completionHandler.onCompleted(properties, serviceAuthentication, error);
        }
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }
}
