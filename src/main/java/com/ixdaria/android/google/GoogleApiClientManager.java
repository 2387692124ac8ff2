/*
 * Handles Google Sign-In. It builds sign-in options that request the email and an ID token for the
 * client ID read from app metadata, creates the client lazily, and signs in either silently or
 * through an interactive sign-in activity. Both paths report results through the notification
 * center as did-sign-in or did-fail notifications, the latter with a cancelled flag; interactive
 * results arrive by observing ActivityGotResult. The last successful account is cached and defines
 * isSignedIn. buildClientIfNeeded must run before signIn or requestToken, and the options builder
 * may only be changed before that call.
 */
package com.ixdaria.android.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.android.view.AstarPreferenceActivity;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleApiClientManager {

	private static final Logger logger = LoggerFactory.getLogger("GoogleApiClientManager");

	public static final String GoogleApiClientDidSignInNotification = "GoogleApiClientDidSignInNotification";
	public static final String GoogleApiClientSignInDidFailNotification = "GoogleApiClientSignInDidFailNotification";
	/**
	 * Key in the failure notification's user info, holding a Boolean that is true only for the
	 * SIGN_IN_CANCELLED status.
	 */
	public static final String GoogleApiClientSignInCancelledUserInfoKey = "GoogleApiClientSignInCancelledUserInfoKey";

	/**
	 * Request code passed to startActivityForResult and matched in handleActivityResult, which
	 * ignores any other code.
	 */
	public static final int REQUEST_GOOGLE_SIGN_IN = 1002;

	/**
	 * Stays mutable until the client is built from it.
	 */
	GoogleSignInOptions.Builder signInOptionsBuilder;
	GoogleSignInClient client;

	/**
	 * Null until a sign-in succeeds; a later failure does not clear it.
	 */
	GoogleSignInAccount signInAccount;

	Context appContext;
	
	/**
	 * While set, sign-in is interactive through this activity; it is cleared when the activity
	 * stops.
	 */
	Activity loginActivity;
	
	NotificationCenter notificationCenter;

	public GoogleApiClientManager() {
		DependencyInjector.registerObject(this);
		DependencyInjector.requestInjection(this, "AndroidAppContext", "appContext");
		DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");

		// Needs notificationCenter to have been set by the injection request above.
		notificationCenter.addObserver(this, "activityGotResult", "ActivityGotResult", null);
		
		String clientId = AndroidUtils.getAppMetadata().getString("com.ixdaria.google.authentication.ClientId");

		signInOptionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestIdToken(clientId);
	}
	
	/**
	 * The first call creates the client and immediately tries to sign in, which is silent unless a
	 * login activity is already set.
	 */
	public void buildClientIfNeeded() {
		if (client == null) {
			client = GoogleSignIn.getClient(appContext, signInOptionsBuilder.build());
			
			// Make sure we auto-sign in
			signIn();
		}
	}

	/**
	 * Moves the stop observer from the old activity to the new one, so only the current login
	 * activity's stop clears it.
	 */
	protected void setLoginActivity(Activity activity) {
		
		if (loginActivity != null) {
			notificationCenter.removeObserver(this, "ActivityDidStopNotification", loginActivity);	
		}

		loginActivity = activity;
		
		if (loginActivity != null) {
			notificationCenter.addObserver(this, "activityDidStop", "ActivityDidStopNotification", loginActivity);	
		} 
	}
	
	public void activityDidStop(Notification notification) {
		setLoginActivity(null);
	}

	/**
	 * Expects Integer requestCode and resultCode and an Intent under these keys in the user data.
	 */
	public void activityGotResult(Notification notification) {
		handleActivityResult((Integer)notification.getUserData().get("requestCode"), 
				             (Integer)notification.getUserData().get("resultCode"), 
				             (Intent)notification.getUserData().get("intent"));
	}
	
	/**
	 * A non-null activity must be an AstarActivity or AstarPreferenceActivity, otherwise this
	 * throws. If an account is already cached nothing happens and no notification is posted. A
	 * null activity leads to a silent sign-in.
	 */
	public void signIn(@Nullable Activity loginActivity) {
		if (loginActivity != null && (!(loginActivity instanceof AstarActivity)) && !(loginActivity instanceof AstarPreferenceActivity)) {
			throw new RuntimeException("login activity must inherit from AstarActivity or AstarPreferenceActivity");
		}

		if (!isSignedIn()) {
			setLoginActivity(loginActivity);
			
			signIn();
		}
	}
	
	/**
	 * With a login activity it starts the interactive flow, whose result comes back through
	 * activityGotResult; without one it tries a silent sign-in and posts the outcome itself.
	 */
	private void signIn() {

		if (loginActivity != null) {
			Intent signInIntent = client.getSignInIntent();
			loginActivity.startActivityForResult(signInIntent, REQUEST_GOOGLE_SIGN_IN);			
		} else {
			client
				.silentSignIn()
				.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
					public void onComplete(@NonNull Task<GoogleSignInAccount> task) {

						try {
							signInAccount = task
									.getResult(ApiException.class);
							logger.debug("Completed silent sign in");

							notificationCenter.postNotification(GoogleApiClientDidSignInNotification, GoogleApiClientManager.this, null);
						} catch (ApiException apiException) {
							logger.debug("Error during attempted silent sign in: {}", apiException.getStatusCode());

							Map<String, Object> userInfo = new HashMap<String, Object>();
							userInfo.put(GoogleApiClientSignInCancelledUserInfoKey, apiException.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED);
							
							notificationCenter.postNotification(GoogleApiClientSignInDidFailNotification, GoogleApiClientManager.this, userInfo);
						}
					}
				});
		}
	}

	/**
	 * For use cases where we don't explicitly need to ask for a login, but we'd like a token if it's already been
	 * established
	 */
	public void requestToken(final GoogleTokenCallback callback) {

		// Unlike signIn, this posts no notifications and reports only to the callback. On success
		// it also updates the cached account.
		client
				.silentSignIn()
				.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
					public void onComplete(@NonNull Task<GoogleSignInAccount> task) {

						try {
							signInAccount = task
									.getResult(ApiException.class);
							logger.debug("Completed silent sign in for token");

							callback.onSuccess(signInAccount.getIdToken());
						} catch (ApiException apiException) {
							// Fall back to the cached account's token if there is one
							if (signInAccount != null) {
								callback.onSuccess(signInAccount.getIdToken());
								logger.debug("Error during attempted silent sign in for token (use cached token): {}", apiException.getStatus());							
							} else {
								callback.onFailure();
								logger.debug("Error during attempted silent sign in for token (no token): {}", apiException.getStatus());
							}
						}
					}
				});
	}

	/**
	 * Only results for the sign-in request code are handled; a failed or cancelled sign-in arrives
	 * as an ApiException.
	 */
	private void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_GOOGLE_SIGN_IN) {
			Task<GoogleSignInAccount> task = GoogleSignIn
					.getSignedInAccountFromIntent(data);

			try {
				signInAccount = task.getResult(ApiException.class);

				notificationCenter.postNotification(GoogleApiClientDidSignInNotification, this, null);
			} catch (ApiException apiException) {
				logger.error("Error during attempted sign in: {}", apiException.getStatusCode(), apiException);

				Map<String, Object> userInfo = new HashMap<String, Object>();
				userInfo.put(GoogleApiClientSignInCancelledUserInfoKey, apiException.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED);
				notificationCenter.postNotification(GoogleApiClientSignInDidFailNotification, this, userInfo);
			}
		}
	}
	
	public boolean isSignedIn() {		
		return signInAccount != null;
	}

	/**
	 * Throws once the client exists, because the client was built from the builder's options at
	 * that time and later changes would not reach it.
	 */
	public GoogleSignInOptions.Builder getSignInOptionsBuilder() {
		if (this.client != null) {
			throw new RuntimeException("Do not access builder after client has been created");
		}

		return signInOptionsBuilder;
	}

	public GoogleSignInAccount getSignInAccount() {
		return signInAccount;
	}
	
	public void setAppContext(Context appContext) {
		this.appContext = appContext;
	}

	public void setNotificationCenter(NotificationCenter center) {
		this.notificationCenter = center;
	}
}
