// Stand-in for the Google Sign-In SDK's client: signs in only the identity a setting gives (see GoogleSignIn).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleSignInClient {

    private static final Logger logger = LoggerFactory.getLogger(GoogleSignInClient.class.getSimpleName());

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    /**
     * No sign-in screen comes with this stand-in; the intent only names the sign-in action. Its
     * result is read by GoogleSignIn.getSignedInAccountFromIntent.
     */
    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.SIGN_IN_ACTION).setPackage(context.getPackageName());
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        logger.debug("Silent sign-in with {}", options);
        return GoogleSignIn.accountFromSetting(CommonStatusCodes.SIGN_IN_REQUIRED);
    }
}
