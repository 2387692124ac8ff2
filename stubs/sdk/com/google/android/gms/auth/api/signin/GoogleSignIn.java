// Stand-in for the Google Sign-In SDK: signs in only an identity given by the JVM system property googleSignIn.idToken
// (its ID token); without it, sign-in fails. GoogleSignInOptions and GoogleSignInAccount are the real, served classes.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.UUID;

public final class GoogleSignIn {

    static final String ID_TOKEN_PROPERTY = "googleSignIn.idToken";
    static final String SIGN_IN_ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    // ID tokens are valid for an hour.
    private static final long ID_TOKEN_LIFETIME_SECONDS = 3600;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    /**
     * No sign-in screen ran, so the result does not depend on the intent: the identity from the
     * setting, or SIGN_IN_FAILED without one.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        return accountFromSetting(GoogleSignInStatusCodes.SIGN_IN_FAILED);
    }

    static Task<GoogleSignInAccount> accountFromSetting(int failureStatusCode) {
        String idToken = System.getProperty(ID_TOKEN_PROPERTY);

        if (idToken == null || idToken.trim().isEmpty()) {
            return Tasks.forException(new ApiException(new Status(failureStatusCode)));
        }

        // The account's internal identifier is derived from the token, so the same token gives
        // the same account.
        String obfuscatedIdentifier = UUID.nameUUIDFromBytes(idToken.getBytes(StandardCharsets.UTF_8)).toString();
        long expirationTimeSeconds = System.currentTimeMillis() / 1000 + ID_TOKEN_LIFETIME_SECONDS;

        // The real class's factory (id, idToken, email, displayName, givenName, familyName,
        // photoUrl, expirationTimeSecs, obfuscatedIdentifier, grantedScopes).
        return Tasks.forResult(GoogleSignInAccount.zaa(null, idToken, null, null, null, null, null, expirationTimeSeconds, obfuscatedIdentifier, new HashSet<>()));
    }
}
