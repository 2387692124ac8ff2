/*
 * Client for a remote account API that logs a user in through an external service, links more
 * services and keeps the signed-in user's profile, token and authenticator list in a persistent
 * key-value store. Every call goes through makeRequest, which adds app, device, protocol and user
 * fields, builds the HTTPS URL and sends analytics on failure before calling the caller's
 * handlers. A successful login stores the user data, sets the in-memory loggedIn flag and then
 * sends the pending push token and the friend-notification count. Both of these need that state
 * first. resetDevice clears the stored keys and the cached fields, and posts a logout
 * notification. Results come back through callback interfaces declared on the class.
 */
package com.ixdaria.accountclient;

import com.ixdaria.accountclient.authenticator.ServiceAccountProperties;
import com.ixdaria.accountclient.model.User;
import com.ixdaria.accountclient.model.UserRating;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.util.SuccessCompletionHandler;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.janoside.hash.Md5Hasher;
import com.janoside.json.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Also serves as the delegate of each AccountRequest it creates, although per-request results are
 * handled through the completion handler set in makeRequest.
 */
public class AccountService implements AccountRequestDelegate {

	/**
	 * localStateIsValid compares the stored "AccountServiceVersion" with this value; a stored
	 * value below 5 makes the local state invalid.
	 */
	private static final int ACCOUNT_SERVICE_VERSION = 5;

	private static final Logger logger = LoggerFactory.getLogger("AccountService");

	/**
	 * Persistent flag key. It is set to true before the friend-notification count is sent and back
	 * to false only when the send succeeds, so a failed send leaves it set.
	 */
	private static final String AccountServiceFriendNotificationsShownNeedsUpdateKey = "ASAccountServiceFriendNotificationsShownNeedsUpdate";

	/**
	 * deviceType, appVersion and osVersion are copied into every request by makeRequest.
	 */
	private String deviceType;
	private String appGroupName;
	private String appUniqueId;
	private String appVersion;
	private String osVersion;

	private Analytics analytics;
	private AppKeyValueStore keyValueStore;
	private NotificationCenter notificationCenter;
	private AppConfig appConfig;
	private AccountUIDelegate accountUIDelegate;
	/**
	 * In-memory copy of the stored "UserAuthenticationToken". setLocalUserData and resetDevice
	 * keep it in step with the store.
	 */
	private String cachedUserAuthenticationToken;
	/**
	 * Filled by requestCurrentUserRating and cleared by resetDevice; it is not persisted.
	 */
	private UserRating currentUserRating;
	/**
	 * Last rating report, reused by requestUserRatingReport while cachedUserRatingReportDate is
	 * less than 60 seconds old.
	 */
	private Map<String, Object> cachedUserRatingReport;
	private Date cachedUserRatingReportDate;
	/**
	 * Held only in memory, so it starts false for each instance. Only the login runnable sets it
	 * to true. sendDeviceToken sends nothing while it is false.
	 */
	private boolean loggedIn;

	/**
	 * serviceName must be non-null because equals is called on it. Unknown names are capitalised,
	 * for example "email" becomes "Email". Used to build user-facing link error messages.
	 */
	public static String displayNameForServiceName(String serviceName) {
		if (serviceName.equals("gamecenter")) {
			return "Game Center";
		} else if (serviceName.equals("facebook")) {
			return "Facebook";
		} else if (serviceName.equals("google")) {
			return "Google";
		} else {
			return StringUtils.capitalize(serviceName);
		}
	}

	/**
	 * appName is accepted but not stored. The dependencies are requested before the constructor's
	 * own fields are assigned.
	 */
	public AccountService(String deviceType, String appName, String appGroupName, String appUniqueId, String appVersion, String osVersion) {
		DependencyInjector.requestInjection(this, "Analytics", "analytics");
		DependencyInjector.requestInjection(this, "KeyValueStore", "keyValueStore");
		DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
		DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
		DependencyInjector.requestInjection(this, "AccountUIDelegate", "accountUIDelegate");

		// Registers this instance under "AccountService" so other injected objects can be given
		// it.
		DependencyInjector.registerObject(this, "AccountService");

		this.deviceType = deviceType;
		this.appGroupName = appGroupName;
		this.appUniqueId = appUniqueId;
		this.appVersion = appVersion;
		this.osVersion = osVersion;

		// Dereferences notificationCenter, so it relies on the injection requested above having
		// filled that field by this point. The observer calls firebaseCloudMessagingDidRegister by
		// name.
		this.notificationCenter.addObserver(this, "firebaseCloudMessagingDidRegister", "FirebaseCloudMessagingDidRegisterNotification");
	}

	// Override this methods if needed
	public String getAccountDeviceUuid() {
		// Overridable hook. makeRequest reads it on every request as "deviceUniqueId".
		return AndroidUtils.getDeviceUuid();
	}

	/**
	 * Host and port are read from AppConfig on each request, so a config change affects the next
	 * URL that is built.
	 */
	public String getAccountApiHost() {
		return this.appConfig.getString("AccountApiHost");
	}

	public int getAccountApiPort() {
		return this.appConfig.getInteger("AccountApiPort");
	}

	/**
	 * The observer registered in the constructor calls this method. It passes the registration id
	 * from the notification's user info through the same path as a manually reported token.
	 */
	public void firebaseCloudMessagingDidRegister(Notification notification) {
		registeredForPushNotifications((String)notification.getUserInfoKey("FirebaseCloudMessagingRegistrationIdUserInfoKey"));
	}
	
	// Request helpers

	public void makeRequest(final String path, final Map<String, Object> parameters, final RequestSuccessHandler successHandler, final RequestErrorHandler errorHandler) {
		// Copies the caller's map so the added fields never change it. The fixed keys are put
		// afterwards, so they replace any caller key of the same name.
		Map<String, Object> requestParameters = new HashMap<String, Object>();
		requestParameters.putAll(parameters);

		requestParameters.put("appPlatform", "android");
		requestParameters.put("appGroupName", AndroidUtils.getAppGroupName());
		requestParameters.put("appUniqueId", AndroidUtils.getAppUniqueId());
		requestParameters.put("appVersion", this.appVersion);

		requestParameters.put("deviceUniqueId", this.getAccountDeviceUuid());
		requestParameters.put("deviceType", this.deviceType);
		requestParameters.put("osVersion", this.osVersion);

		// apiClientType reuses the app group name from AndroidUtils rather than the appGroupName
		// field.
		requestParameters.put("apiClientType", AndroidUtils.getAppGroupName());
		requestParameters.put("apiClientVersion", AndroidUtils.getAppVersion().toString());
		requestParameters.put("protocolVersion", Integer.toString(AccountService.protocolVersion()));

		// The token is added only when one is known. Before login, requests go out without it.
		String userAuthenticationToken = getCurrentUserAuthenticationToken();
		if (userAuthenticationToken != null) {
			requestParameters.put("userAuthenticationToken", userAuthenticationToken);
		}

		// userId is added only for a positive stored id. With no user, a caller's own "userId"
		// value (for example "-1" from getCurrentUserIdString) is kept as given.
		if (getCurrentUserId() > 0) {
			requestParameters.put("userId", getCurrentUserIdString());
		}

		String scheme = "https://";
		String portString;
		if (getAccountApiPort() == 443) {
			portString = "";
		} else {
			portString = String.format(":%d", getAccountApiPort());
		}
		String url = scheme + String.format("%s%s/%s", getAccountApiHost(), portString, path);

		// Every path uses GET except the two matched below, compared case-insensitively.
		String method = "GET";

		if (path.equalsIgnoreCase("api/saveUserKeyValueText") || path.equalsIgnoreCase("api/submitAbuseReport")) {
			method = "POST";
		}

		// The request gets this service as delegate and the handler below as completion callback.
		// connect is called only after both are set.
		AccountRequest request = new AccountRequest(requestParameters, method, this, url);
		request.setCompletionHandler(new AccountRequestCompletionHandler() {
			@Override
			public void onCompleted(AccountRequest request, Map<String, Object> result, Throwable error) {
				// Only keys are logged, values may hold authentication tokens
				logger.debug("Response: path={}, params={}, result={}", path, parameters.keySet(), (result != null) ? result.keySet() : null);
				// An error always goes to analytics, both as an error path
				// "AccountService/RequestFailed/<path>" and as an "Error" event, before the
				// caller's errorHandler runs. Either handler may be null, in which case that
				// outcome is simply dropped.
				if (error != null) {
					analytics.trackError(StringUtils.join(new String[] { "AccountService", "RequestFailed", path }, '/'));

					Map<String, Object> errorParams = new HashMap<String, Object>();
					errorParams.put("Source", "AccountService");
					errorParams.put("Type", "RequestFailed");
					errorParams.put("RequestPath", (path != null) ? path : "null");
					errorParams.put("ErrorDescription", (error.getMessage() != null) ? error.getMessage() : "");
					analytics.trackEvent("Error", errorParams);

					if (errorHandler != null) {
						errorHandler.onError(error);
					}
				} else {
					if (successHandler != null) {
						successHandler.onSuccess(result);
					}
				}
			}
		});
		// As with the response log, only parameter names are logged, never their values.
		logger.debug("Request: path={}, params={}", path, parameters.keySet());
		request.connect();
	}

	/**
	 * Sent as the string "14" in the "protocolVersion" field of every request.
	 */
	public static int protocolVersion()
	{
		return 14;
	}

	// AccountRequestDelegate

	@Override
	public void requestDidLoad(AccountRequest request, Map<String, Object> result) {

	}

	/**
	 * Logging only; the caller's error handling runs through the completion handler set in
	 * makeRequest.
	 */
	@Override
	public void requestDidFail(AccountRequest request, Throwable error) {
		if (error != null) {
			logger.error("AccountService: Failed request for URL: " + request.getUrl(), error);
		}
	}

	// Login

	public void loginUser(final String serviceName, final ServiceAccountProperties serviceAccountProperties, final boolean createUserIfNeeded, final Map<String, String> serviceAuthentication, final LoginUserCompletionHandler completionHandler) {
		// serviceUserId, serviceUserName and newUserDisplayName are always put, even when null.
		// email and imageURL are put only when present.
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("serviceName", serviceName);
		parameters.put("serviceUserId", serviceAccountProperties.getServiceUserId());
		parameters.put("serviceUserName", serviceAccountProperties.getServiceUserName());
		if (serviceAccountProperties.getEmail() != null) {
			parameters.put("email", serviceAccountProperties.getEmail());
		}
		if (serviceAccountProperties.getImageURL() != null) {
			parameters.put("imageURL", serviceAccountProperties.getImageURL());
		}
		// The flag is sent as the text "true" or "false" because all parameters go out as request
		// fields.
		parameters.put("createUserIfNeeded", (createUserIfNeeded ? "true" : "false"));
		parameters.put("newUserDisplayName", serviceAccountProperties.getDefaultDisplayName());

		// The service credentials are sent as one JSON string in "serviceAuthenticationJson".
		if (serviceAuthentication != null) {
			JsonObject jsonObject = new JsonObject(serviceAuthentication);
			parameters.put("serviceAuthenticationJson", jsonObject.toString());
		}

		// The success handler still fails the login when "userExists" is missing or false. Only a
		// transport or server error reaches the error handler.
		makeRequest("api/loginUser", parameters, new RequestSuccessHandler() {
			@Override
			public void onSuccess(final Map<String, Object> result) {
				if (result.containsKey("userExists") && ((Boolean) result.get("userExists"))) {

					// Deferred so the same steps can run either at once or after the user accepts
					// a login warning.
					final Runnable loginRunnable = () -> {
						// loggedIn and the stored user data must be set before sendDeviceToken,
						// which needs loggedIn and a positive user id. They also let the requests
						// below carry the new token and userId.
						loggedIn = true;
						setLocalUserData((Map<String, Object>)result.get("user"));

						// Records the login service so localStateIsValid finds at least one
						// authenticator and resetDevice can clear its per-service keys.
						addAuthenticatorForCurrentUser(serviceName);

						final boolean newUser = (Boolean) result.get("newUser");

						completionHandler.onSuccess(newUser);

						notificationCenter.postNotification("AccountLoginFinishedNotification", new HashMap<String, Object>() {{
							put("UserInfoNewUser", newUser);
							put("UserInfoAuthenticator", serviceName);
						}});

						// Sends a push token that arrived before login, then re-sends the stored
						// friend-notification count under the new user.
						sendDeviceToken();
						updateFriendNotificationsShown();
					};

					// The warning dialog is shown only when a new account may be created and the
					// server returned "loginWarning". Otherwise login completes at once.
					if (createUserIfNeeded && result.containsKey("loginWarning")) {
						completionHandler.onWarning();
						// onWarning is reported first, then the dialog. The cancel action ends the
						// login with Cancelled. The continue action runs the deferred login steps.
						// Each choice is recorded as a "AccountService/LoginWarning" event.
						accountUIDelegate.displayConfirmDialog("Continue with Login?", (String)result.get("loginWarning"), "Cancel Login", () -> {
							completionHandler.onFailure(AccountLoginError.Cancelled);

							Map<String, Object> eventParameters = new HashMap<String, Object>();
							eventParameters.put("Result", "Cancel");
							analytics.trackEvent("AccountService/LoginWarning", eventParameters);

						}, "Continue", () -> {
							loginRunnable.run();

							Map<String, Object> continueParameters = new HashMap<String, Object>();
							continueParameters.put("Result", "Continue");
							analytics.trackEvent("AccountService/LoginWarning", continueParameters);
						});
					} else {
						loginRunnable.run();
					}
				} else {
					logger.warn("Attempt to login with user that does not exist");
					// The response was valid but no user exists, so no local state is changed.
					completionHandler.onFailure(AccountLoginError.UserDoesNotExist);
				}
			}
		}, new RequestErrorHandler() {
			@Override
			public void onError(Throwable error) {
				analytics.trackError(StringUtils.join(new String[] { "AccountService", "LoginUserFailed", "12he8h" }, '/'));

				Map<String, Object> errorParams = new HashMap<String, Object>();
				errorParams.put("Source", "AccountService");
				errorParams.put("Type", "LoginUserFailed");
				errorParams.put("ServiceName", (serviceName != null) ? serviceName : "null");
				// The service user id is reported as an MD5 hash, or "null", so the raw id is not
				// sent to analytics.
				errorParams.put("ServiceUserIdHash",  
					(serviceAccountProperties.getServiceUserId() != null) ? new Md5Hasher().hash(serviceAccountProperties.getServiceUserId()) : "null");
				errorParams.put("ErrorId", "12he8h");
				errorParams.put("ErrorDescription", (error.getMessage() != null) ? error.getMessage() : "");
				analytics.trackEvent("Error", errorParams);

				// An AccountError maps to Server. Any other throwable maps to Connection.
				completionHandler.onFailure((error instanceof AccountError) ? AccountLoginError.Server : AccountLoginError.Connection);
			}
		});
	}

	/**
	 * Same request shape as loginUser but without email, image or create flags. It does not change
	 * loggedIn, so it is meant for a user who is already signed in.
	 */
	public void linkServiceAccount(final String serviceName, final ServiceAccountProperties serviceAccountProperties, final Map<String, String> serviceAuthentication, final LinkServiceAccountCompletionHandler completionHandler) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("serviceName", serviceName);
		parameters.put("serviceUserId", serviceAccountProperties.getServiceUserId());
		parameters.put("serviceUserName", serviceAccountProperties.getServiceUserName());

		if (serviceAuthentication != null) {
			JsonObject jsonObject = new JsonObject(serviceAuthentication);
			parameters.put("serviceAuthenticationJson", jsonObject.toString());
		}

		makeRequest("api/linkServiceAccount", parameters, new RequestSuccessHandler() {
			@Override
			public void onSuccess(Map<String, Object> result) {
				// A server-side refusal message is passed to the caller unchanged. Other failures
				// get a message built with displayNameForServiceName, for example "the Google
				// login".
				if (result.containsKey("linkServiceAccountError")) {
					completionHandler.onFailure((String)result.get("linkServiceAccountError"));
				} else {
					// Without "user" there is nothing to store, so the method returns before any
					// local state is changed.
					if (!result.containsKey("user")) {
						logger.error("Unknown error attempting to link service account");
						completionHandler.onFailure(String.format("A server error occurred attempting to link the %s login to your account.", AccountService.displayNameForServiceName(serviceName)));
						return;
					}

					// Stores the user data returned by the server and records the new service,
					// which keeps getAuthenticatorsForCurrentUser in step with the server.
					setLocalUserData((Map<String, Object>)result.get("user"));

					addAuthenticatorForCurrentUser(serviceName);

					completionHandler.onSuccess();
				}
			}
		}, new RequestErrorHandler() {
			@Override
			public void onError(Throwable error) {
				analytics.trackError(StringUtils.join(new String[] { "AccountService", "LinkServiceAccountFailed", "ndid89" }, '/'));

				Map<String, Object> errorParams = new HashMap<String, Object>();
				errorParams.put("Source", "AccountService");
				errorParams.put("Type", "LinkServiceAccountFailed");
				errorParams.put("ServiceName", (serviceName != null) ? serviceName : "null");
				errorParams.put("ServiceUserIdHash",  
					(serviceAccountProperties.getServiceUserId() != null) ? new Md5Hasher().hash(serviceAccountProperties.getServiceUserId()) : "null");
				errorParams.put("ErrorId", "ndid89");
				errorParams.put("ErrorDescription", (error.getMessage() != null) ? error.getMessage() : "");
				analytics.trackEvent("Error", errorParams);

				completionHandler.onFailure(String.format("An unknown error occurred attempting to link the %s login to your account.", AccountService.displayNameForServiceName(serviceName)));
			}
		});
	}

	// Authenticators

	public List<String> getAuthenticatorsForCurrentUser() {
		// Absent data gives an empty list. The method never returns null.
		List <String>authenticators = (List<String>)this.keyValueStore.getObject("AccountAuthenticators");

		if (authenticators == null) {
			authenticators = new ArrayList<String>();
		}

		return authenticators;
	}

	/**
	 * Exact, case-sensitive match on the stored service names.
	 */
	public boolean currentUserHasAuthenticatorForServiceName(String serviceName) {
		return getAuthenticatorsForCurrentUser().contains(serviceName);
	}

	public void setAuthenticatorsForCurrentUser(List<String> authenticators) {
		this.keyValueStore.setObject("AccountAuthenticators", authenticators);
	}

	/**
	 * Works on a copy, not on the list returned by the store. It writes back only when the name is
	 * new, so repeated adds never store duplicates.
	 */
	public void addAuthenticatorForCurrentUser(String serviceName) {
		List <String>authenticators = new ArrayList<String>(getAuthenticatorsForCurrentUser());

		if (!authenticators.contains(serviceName)) {
			authenticators.add(serviceName);

			setAuthenticatorsForCurrentUser(authenticators);
		}
	}

	/**
	 * Writes back only when the name was present. List.remove(Object) removes its first
	 * occurrence.
	 */
	public void removeAuthenticatorForCurrentUser(String serviceName) {
		List <String>authenticators = new ArrayList<String>(getAuthenticatorsForCurrentUser());
		if (authenticators.contains(serviceName)) {
			authenticators.remove(serviceName);

			setAuthenticatorsForCurrentUser(authenticators);
		}
	}

	// Current user

	public User getCurrentUser() {
		// Returns the User object saved by setLocalUserData, or whatever the store gives for a
		// missing key after resetDevice.
		return (User)this.keyValueStore.getObject("CurrentUser");
	}

	public String getCurrentUsername() {
		return this.keyValueStore.getString("Username");
	}

	public String getCurrentUserDisplayName() {
		return this.keyValueStore.getString("UserDisplayName");
	}

	public String getCurrentUserAvatar() {
		return this.keyValueStore.getString("UserAvatar");
	}

	public String getCurrentUserIdString() {
		return Integer.toString(getCurrentUserId());
	}

	/**
	 * A stored id of zero or below is reported as -1, so callers test for a value above 0 to mean
	 * that a user is present.
	 */
	public int getCurrentUserId() {
		int userId = this.keyValueStore.getInt("UserID");

		if (userId > 0) {
			return userId;
		} else {
			return -1;
		}
	}

	/**
	 * Reads the store only while the cache is null. A missing token is therefore looked up again
	 * on each call until one is stored.
	 */
	public String getCurrentUserAuthenticationToken() {
		if (this.cachedUserAuthenticationToken == null) {
			this.cachedUserAuthenticationToken = this.keyValueStore.getString("UserAuthenticationToken");
		}

		return this.cachedUserAuthenticationToken;
	}

	public UserRating getCurrentUserRating() {
		return this.currentUserRating;
	}

	/**
	 * Checks run in order and the first failure decides, with the reason logged. Version, then
	 * user id, then username, then display name, then at least one authenticator must be stored.
	 */
	public boolean localStateIsValid() {
		int asVersion = this.keyValueStore.getInt("AccountServiceVersion");

		// Zero is taken to mean that no version was ever written. A stored 4 passes this check and
		// then fails the next one, because 4 < 5.
		if (asVersion == 0) {
			logger.debug("Local state is invalid because no AccountServiceVersion value is stored.");
			return false;
		}

		if (asVersion < AccountService.ACCOUNT_SERVICE_VERSION) {
			logger.debug("Local state is invalid because AccountServiceVersion value is less than the current value {}.", AccountService.ACCOUNT_SERVICE_VERSION);
			return false;
		}

		int userId = this.keyValueStore.getInt("UserID");

		if (userId < 1) {
			logger.debug("Local state is invalid because no UserID value is stored.");
			return false;
		}

		String username = this.keyValueStore.getString("Username");

		if (username == null) {
			logger.debug("Local state is invalid because no 'Username' value is stored.");
			return false;
		}

		String displayName = this.keyValueStore.getString("UserDisplayName");

		if (displayName == null) {
			logger.debug("Local state is invalid because no 'UserDisplayName' value is stored.");
			return false;
		}

		// Only the size test can fail, because getAuthenticatorsForCurrentUser returns an empty
		// list rather than null.
		if (getAuthenticatorsForCurrentUser() == null || getAuthenticatorsForCurrentUser().size() == 0) {
			logger.debug("Local state is invalid because no 'AccountAuthenticators' value is stored.");
			return false;
		}

		return true;
	}

	public interface CheckUsernameCompletionHandler {
		public void onComplete(Throwable error, boolean available);
	}

	/**
	 * onWarning may be followed by onFailure(Cancelled) or by onSuccess, depending on the dialog
	 * choice.
	 */
	public interface LoginUserCompletionHandler {
		public void onSuccess(boolean newUser);
		public void onFailure(AccountLoginError error);
		public void onWarning();
	}

	/**
	 * onFailure receives a ready-to-show message, either from the server or built locally.
	 */
	public interface LinkServiceAccountCompletionHandler {
		public void onSuccess();
		public void onFailure(String error);
	}

	/**
	 * On success the account is deleted on the server and all local account state is wiped through
	 * resetDevice.
	 */
	public void deleteCurrentUserAccount(final SuccessCompletionHandler completionHandler) {
		// Captured before the request so the error report still has the id, whatever happens to
		// the stored id meanwhile.
		final int userId = getCurrentUserId();

		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("id", getCurrentUserIdString());

		makeRequest("api/deleteUser", parameters, new RequestSuccessHandler() {
			@Override
			public void onSuccess(Map<String, Object> result) {
				boolean success = false;
				// Success needs a "success" key that is true. A missing key counts as failure and
				// leaves the local state alone.
				if (result.containsKey("success") && ((Boolean)result.get("success")).booleanValue()) {
					success = true;
				}

				// The local state is reset before the caller is told, so the handler already sees
				// the logged-out state.
				if (success) {
					resetDevice();
				}

				if (completionHandler != null) {
					completionHandler.onCompleted(success);
				}
			}
		}, new RequestErrorHandler() {
			@Override
			public void onError(Throwable error) {
				analytics.trackError(StringUtils.join(new String[] { "AccountService", "DeleteUser", "kwodkwl" }, '/'));

				Map<String, Object> errorParams = new HashMap<String, Object>();
				errorParams.put("Source", "AccountService");
				errorParams.put("Type", "DeleteUserFailed");
				errorParams.put("ErrorId", "kwodkwl");
				errorParams.put("UserId", Integer.toString(userId));
				errorParams.put("ErrorDescription", (error.getMessage() != null) ? error.getMessage() : "");
				analytics.trackEvent("Error", errorParams);

				if (completionHandler != null) {
					completionHandler.onCompleted(false);
				}
			}
		});
	}

	/**
	 * userData must contain a numeric "id" because it is cast and unboxed. The full map is also
	 * kept inside the stored User object.
	 */
	public void setLocalUserData(final Map<String, Object> userData) {
		User currentUser = new User(((Number)userData.get("id")).intValue(), userData);
		this.keyValueStore.setObject("CurrentUser", currentUser);

		Number userId = (Number)userData.get("id");
		String username = (String)userData.get("username");
		String displayName = (String)userData.get("displayName");

		Map<String, Object> userProperties = (Map<String, Object>)userData.get("properties");
		// The "properties" map is optional. Without it the avatar is stored as null.
		if (userProperties == null) {
			userProperties = new HashMap<String, Object>();
		}

		String userAvatar = (String) userProperties.get("avatar");

		this.keyValueStore.setInt("UserID", userId.intValue());
		this.keyValueStore.setString("Username", username);
		this.keyValueStore.setString("UserDisplayName", displayName);
		this.keyValueStore.setString("UserAvatar", userAvatar);

		// The token is replaced only when the response includes one. Responses that carry only a
		// profile keep the current token.
		if (userData.containsKey("userAuthenticationToken")) {
			this.cachedUserAuthenticationToken = (String)userData.get("userAuthenticationToken");
			this.keyValueStore.setString("UserAuthenticationToken", this.cachedUserAuthenticationToken);
		}

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("CurrentUserKey", currentUser);
		// Posted after every stored field is written, so observers reading the store see the new
		// values.
		this.notificationCenter.postNotification("CurrentUserDidUpdateNotification", this, params);
	}

	/**
	 * Sets the persistent flag first, so a send that fails is still marked as pending in the
	 * store.
	 */
	public void updateFriendNotificationsShown()
	{
		keyValueStore.setBoolean(AccountServiceFriendNotificationsShownNeedsUpdateKey, true);
		updateFriendNotificationsShownIfNeeded();
	}

	private void updateFriendNotificationsShownIfNeeded()
	{
		// Sends nothing when the flag is clear.
		if (keyValueStore.getBoolean(AccountServiceFriendNotificationsShownNeedsUpdateKey)) {
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("propertyName", "friendNotificationsShown");

			// Sends the stored count as a decimal string, for example 3 becomes "3".
			String propertyValue = Integer.toString(keyValueStore.getInt("ASAccountFriendNotificationsShownKey"));
			parameters.put("value", propertyValue);

			makeRequest("api/addDeviceAppProperty", parameters, new RequestSuccessHandler() {
				@Override
				public void onSuccess(Map<String, Object> result) {
					// Clears the flag only after the server accepted the value.
					keyValueStore.setBoolean(AccountServiceFriendNotificationsShownNeedsUpdateKey, false);
				}
			}, new RequestErrorHandler() {
				@Override
				public void onError(Throwable error) {
					analytics.trackError(StringUtils.join(new String[]{"AccountService", "UpdateFriendNotificationsShownFailed", "dn20dma8"}, '/'));

					Map<String, Object> errorParams = new HashMap<String, Object>();
					errorParams.put("Source", "AccountService");
					errorParams.put("Type", "UpdateFriendNotificationsShownFailed");
					errorParams.put("ErrorId", "dn20dma8");
					errorParams.put("ErrorDescription", (error.getMessage() != null) ? error.getMessage() : "");
					analytics.trackEvent("Error", errorParams);
				}
			});
		}
	}

	/**
	 * The token is kept as unconfirmed until the server accepts it, so a token received before
	 * login is still available afterwards.
	 */
	public void registeredForPushNotifications(String deviceToken) {
		keyValueStore.setString("UnconfirmedDeviceToken", deviceToken);
		sendDeviceToken();
	}

	/**
	 * Called both from push registration and after login. Whichever call happens while logged in
	 * with a positive user id sends the token.
	 */
	protected void sendDeviceToken() {
		final String deviceTokenString = keyValueStore.getString("UnconfirmedDeviceToken");

		// Needs the in-memory loggedIn flag, a positive stored user id and a pending token.
		// Otherwise it only logs, and only when a token is waiting.
		if (loggedIn && getCurrentUserId() > 0 && deviceTokenString != null) {
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("propertyName", "firebaseDeviceToken");

			parameters.put("value", deviceTokenString);

			makeRequest("api/addDeviceAppProperty", parameters, new RequestSuccessHandler() {
				@Override
				public void onSuccess(Map<String, Object> result) {
					// On success the token moves from "UnconfirmedDeviceToken" to "DeviceToken",
					// so the same token is not sent again.
					keyValueStore.setString("DeviceToken", deviceTokenString);
					keyValueStore.removeKey("UnconfirmedDeviceToken");
				}
			}, new RequestErrorHandler() {
				@Override
				public void onError(Throwable error) {
					analytics.trackError(StringUtils.join(new String[]{"AccountService", "AddDeviceAppPropertyFailed", "6337ujd"}, '/'));

					Map<String, Object> errorParams = new HashMap<String, Object>();
					errorParams.put("Source", "AccountService");
					errorParams.put("Type", "AddDeviceAppPropertyFailed");
					errorParams.put("ErrorId", "6337ujd");
					errorParams.put("ErrorDescription", (error.getMessage() != null) ? error.getMessage() : "");
					analytics.trackEvent("Error", errorParams);
				}
			});
		} else {
			if (deviceTokenString != null) {
				logger.debug("Could not send device token: {}", getCurrentUserId());
			}
		}
	}

	/**
	 * Clears the signed-in state both in the store and in memory, then posts
	 * "AccountDidLogoutNotification". "UnconfirmedDeviceToken" is not removed, so a pending push
	 * token is kept for the next login.
	 */
	public void resetDevice() {
		// Cleared first, so sendDeviceToken sends nothing from this point on.
		loggedIn = false;

		// The per-service keys are removed before "AccountAuthenticators", because this loop reads
		// that list to know which service suffixes to clear.
		for (String authenticator : getAuthenticatorsForCurrentUser()) {
			keyValueStore.removeKey("AccountProperties_" + authenticator);
			keyValueStore.removeKey("RegisteredFriendsById_" + authenticator);
			keyValueStore.removeKey("NewRegisteredFriendsById_" + authenticator);
			keyValueStore.removeKey("AllFriendsById_" + authenticator);
		}

		keyValueStore.removeKey("CurrentUser");
		keyValueStore.removeKey("UserID");
		keyValueStore.removeKey("UserName");
		keyValueStore.removeKey("Username");
		keyValueStore.removeKey("UserDisplayName");
		keyValueStore.removeKey("UserAvatar");
		keyValueStore.removeKey("AccountProperties");
		keyValueStore.removeKey("AccountApps");
		keyValueStore.removeKey("AccountAppsDeviceId");
		keyValueStore.removeKey("AccountDeviceIDs");
		keyValueStore.removeKey("AccountAuthenticators");
		keyValueStore.removeKey("DeviceToken");
		keyValueStore.removeKey("UserAuthenticationToken");

		// The cached token must be cleared as well. Otherwise getCurrentUserAuthenticationToken
		// would go on returning the old token to makeRequest.
		this.cachedUserAuthenticationToken = null;
		this.currentUserRating = null;
		this.cachedUserRatingReport = null;
		this.cachedUserRatingReportDate = null;

		this.notificationCenter.postNotification("AccountDidLogoutNotification", this, null);
	}

	/**
	 * onFailure receives either a throwable from a failed request with a null message, or a server
	 * message with a null throwable.
	 */
	public interface UpdateUsernameCompletionHandler {
		public void onSuccess(User updatedUser);
		public void onFailure(Throwable error, String errorMessage);
	}

	/**
	 * The username is sent to the server as "displayName". A null username leaves that field out
	 * and sends only the id.
	 */
	public void tryUpdateUsername(final String username, final UpdateUsernameCompletionHandler completionHandler) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("id", getCurrentUserIdString());

		if (username != null) {
			parameters.put("displayName", username);
		}

		makeRequest("api/updateUser", parameters, new RequestSuccessHandler() {
			@Override
			public void onSuccess(Map<String, Object> result) {
				// A "displayNameError" in a successful response is a refusal. It is passed to the
				// caller and the stored data is left unchanged.
				String errorMessage = (String)result.get("displayNameError");

				if (errorMessage != null) {
					if (completionHandler != null) {
						completionHandler.onFailure(null, errorMessage);
					}
				} else {
					// Stores the returned user before the callback, so getCurrentUser gives the
					// caller the updated record.
					setLocalUserData((Map<String, Object>)result.get("user"));

					if (completionHandler != null) {
						completionHandler.onSuccess(getCurrentUser());
					}

					notificationCenter.postNotification("UserDisplayNameDidUpdate", null);
				}
			}
		}, new RequestErrorHandler() {
			@Override
			public void onError(Throwable error) {
				if (completionHandler != null) {
					completionHandler.onFailure(error, null);
				}

				analytics.trackError(StringUtils.join(new String[] { "AccountService", "UpdateUserFailed", "92jdef" }, '/'));

				Map<String, Object> errorParams = new HashMap<String, Object>();
				errorParams.put("Source", "AccountService");
				errorParams.put("Type", "UpdateUserFailed");
				errorParams.put("ErrorId", "92jdef");
				errorParams.put("ErrorDescription", (error.getMessage() != null) ? error.getMessage() : "");
				analytics.trackEvent("Error", errorParams);
			}
		});
	}

	public interface UpdateUserPropertyCompletionHandler {
		public void onSuccess();
		public void onFailure(Throwable error);
	}

	/**
	 * The local avatar changes only after the server accepts the update. A null avatar removes
	 * both the server property and the stored value.
	 */
	public void tryUpdateAvatar(final String avatar, final UpdateUserPropertyCompletionHandler completionHandler) {
		updateUserProperty("avatar", avatar, new UpdateUserPropertyCompletionHandler() {
			@Override
			public void onSuccess() {
				if (avatar != null) {
					keyValueStore.setString("UserAvatar", avatar);
				} else {
					keyValueStore.removeKey("UserAvatar");
				}

				if (completionHandler != null) {
					completionHandler.onSuccess();
				}

				notificationCenter.postNotification("UserAvatarDidUpdate", null);
			}

			@Override
			public void onFailure(Throwable error) {
				if (completionHandler != null) {
					completionHandler.onFailure(error);
				}
			}
		});
	}

	/**
	 * A null value selects the remove endpoint and a non-null value selects the add endpoint. The
	 * error reports differ only in type and id.
	 */
	public void updateUserProperty(String propertyName, String propertyValue, final UpdateUserPropertyCompletionHandler completionHandler) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("userId", getCurrentUserIdString());
		parameters.put("propertyName", propertyName);

		if (propertyValue != null) {
			parameters.put("value", propertyValue);

			makeRequest("api/addUserProperty", parameters, new RequestSuccessHandler() {
				@Override
				public void onSuccess(Map<String, Object> result) {
					if (completionHandler != null) {
						completionHandler.onSuccess();
					}
				}
			}, new RequestErrorHandler() {
				@Override
				public void onError(Throwable error) {
					if (completionHandler != null) {
						completionHandler.onFailure(error);
					}

					Map<String, Object> errorParams = new HashMap<String, Object>();
					errorParams.put("Source", "AccountService");
					errorParams.put("Type", "UpdateUserPropertyFailed");
					errorParams.put("ErrorId", "ndf82mdwi");
					errorParams.put("ErrorDescription", (error.getMessage() != null) ? error.getMessage() : "");
					analytics.trackEvent("Error", errorParams);
					analytics.trackError(StringUtils.join(new String[]{"AccountService", "UpdateUserPropertyFailed", "ndf82mdwi"}, '/'));
				}
			});
		} else {
			makeRequest("api/removeUserProperty", parameters, new RequestSuccessHandler() {
				@Override
				public void onSuccess(Map<String, Object> result) {
					if (completionHandler != null) {
						completionHandler.onSuccess();
					}
				}
			}, new RequestErrorHandler() {
				@Override
				public void onError(Throwable error) {
					if (completionHandler != null) {
						completionHandler.onFailure(error);
					}

					Map<String, Object> errorParams = new HashMap<String, Object>();
					errorParams.put("Source", "AccountService");
					errorParams.put("Type", "RemoveUserPropertyFailed");
					errorParams.put("ErrorId", "x8w94kdsw");
					errorParams.put("ErrorDescription", (error.getMessage() != null) ? error.getMessage() : "");
					analytics.trackEvent("Error", errorParams);
					analytics.trackError(StringUtils.join(new String[]{"AccountService", "RemoveUserPropertyFailed", "x8w94kdsw"}, '/'));
				}
			});
		}
	}

	public interface RequestCurrentUserRatingCompletionHandler {
		public void onSuccess(UserRating userRating);
		public void onFailure();
	}

	/**
	 * Sends no parameters of its own; makeRequest adds the user id and token. The parsed rating is
	 * kept in currentUserRating for getCurrentUserRating.
	 */
	public void requestCurrentUserRating(final RequestCurrentUserRatingCompletionHandler completionHandler) {
		Map<String, Object> parameters = new HashMap<String, Object>();

		makeRequest("api/getUserRating", parameters, new RequestSuccessHandler() {
			@Override
			public void onSuccess(Map<String, Object> result) {
				currentUserRating = new UserRating((Map<String, Object>)result.get("userRating"));

				if (completionHandler != null) {
					completionHandler.onSuccess(currentUserRating);
				}
			}
		}, new RequestErrorHandler() {
			@Override
			public void onError(Throwable error) {
				if (completionHandler != null) {
					completionHandler.onFailure();
				}

				Map<String, Object> errorParams = new HashMap<String, Object>();
				errorParams.put("Source", "AccountService");
				errorParams.put("Type", "GetUserRatingFailed");
				// UserId is stored as an int here, while the other error reports use strings.
				errorParams.put("UserId", getCurrentUserId());
				errorParams.put("ErrorId", "nei298dj");
				errorParams.put("ErrorDescription", (error.getMessage() != null) ? error.getMessage() : "");
				analytics.trackError(StringUtils.join(new String[]{"AccountService", "GetUserRatingFailed", "nei298dj"}, '/'));
				analytics.trackEvent("Error", errorParams);
			}
		});
	}

	public interface RequestUserRatingReportCompletionHandler {
		public void onSuccess(Map<String, Object> userRatingReport);
		public void onFailure();
	}

	/**
	 * Returns the cached report while it is less than 60 seconds old and fetches a new one
	 * otherwise.
	 */
	public void requestUserRatingReport(final RequestUserRatingReportCompletionHandler completionHandler) {
		Date now = new Date();
		// The age is tested as stored time minus now, which is above -60000. Stored 30000 ms ago
		// gives -30000, so the cache is used. Stored 60000 ms ago gives -60000, which fails the
		// test and causes a refetch.
		if (cachedUserRatingReport != null && cachedUserRatingReportDate != null && (cachedUserRatingReportDate.getTime() - now.getTime() > -60000)) {
			if (completionHandler != null) {
				completionHandler.onSuccess(cachedUserRatingReport);
			}
		} else {
			Map<String, Object> parameters = new HashMap<String, Object>();

			makeRequest("api/getUserRatingReport", parameters, new RequestSuccessHandler() {
				@Override
				public void onSuccess(Map<String, Object> result) {
					// The whole response map is cached. A failed refetch leaves the old entry as
					// it was.
					cachedUserRatingReport = result;
					cachedUserRatingReportDate = new Date();

					if (completionHandler != null) {
						completionHandler.onSuccess(result);
					}
				}
			}, new RequestErrorHandler() {
				@Override
				public void onError(Throwable error) {
					if (completionHandler != null) {
						completionHandler.onFailure();
					}

					Map<String, Object> errorParams = new HashMap<String, Object>();
					errorParams.put("Source", "AccountService");
					errorParams.put("Type", "GetUserRatingReportFailed");
					errorParams.put("UserId", getCurrentUserId());
					errorParams.put("ErrorId", "ndiw8dj");
					errorParams.put("ErrorDescription", (error.getMessage() != null) ? error.getMessage() : "");
					analytics.trackError(StringUtils.join(new String[]{"AccountService", "GetUserRatingReportFailed", "ndiw8dj"}, '/'));
					analytics.trackEvent("Error", errorParams);
				}
			});
		}
	}

	/**
	 * makeRequest sends this path as POST. Optional text fields are left out when null.
	 */
	public void submitAbuseReport(long reportedUserId, String abuseTypeName, String additionalInfo, String chatTranscript, final SuccessCompletionHandler completionHandler) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("userId", getCurrentUserIdString());
		parameters.put("reportedUserId", Long.toString(reportedUserId));
		parameters.put("abuseTypeName", abuseTypeName);

		if (additionalInfo != null) {
			parameters.put("additionalInfo", additionalInfo);
		}
		if (chatTranscript != null) {
			parameters.put("chatTranscript", chatTranscript);
		}

		// Any successful response counts as success. The response body is not inspected.
		makeRequest("api/submitAbuseReport", parameters, new RequestSuccessHandler() {
			@Override
			public void onSuccess(Map<String, Object> result) {
				if (completionHandler != null) {
					completionHandler.onCompleted(true);
				}
			}
		}, new RequestErrorHandler() {
			@Override
			public void onError(Throwable error) {
				if (completionHandler != null) {
					completionHandler.onCompleted(false);
				}

				Map<String, Object> errorParams = new HashMap<String, Object>();
				errorParams.put("Source", "AccountService");
				errorParams.put("Type", "SubmitAbuseReportFailed");
				errorParams.put("ErrorId", "nviuze9d");
				errorParams.put("ErrorDescription", (error.getMessage() != null) ? error.getMessage() : "");
				analytics.trackError(StringUtils.join(new String[]{"AccountService", "SubmitAbuseReportFailed", "nviuze9d"}, '/'));
				analytics.trackEvent("Error", errorParams);
			}
		});
	}

	/**
	 * This path is sent as POST by makeRequest.
	 */
	public void saveUserKeyValueText(String key, String value, final SuccessCompletionHandler completionHandler) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("key", key);
		parameters.put("value", value);

		makeRequest("api/saveUserKeyValueText", parameters, new RequestSuccessHandler() {
			@Override
			public void onSuccess(Map<String, Object> result) {
				if (completionHandler != null) {
					completionHandler.onCompleted(true);
				}
			}
		}, new RequestErrorHandler() {
			@Override
			public void onError(Throwable error) {
				if (completionHandler != null) {
					completionHandler.onCompleted(false);
				}

				Map<String, Object> errorParams = new HashMap<String, Object>();
				errorParams.put("Source", "AccountService");
				errorParams.put("Type", "SaveUserKeyValueTextFailed");
				errorParams.put("Key", key);
				errorParams.put("ErrorId", "bdjbk238");
				errorParams.put("ErrorDescription", (error.getMessage() != null) ? error.getMessage() : "");
				analytics.trackError(StringUtils.join(new String[]{"AccountService", "SaveUserKeyValueTextFailed", "bdjbk238"}, '/'));
				analytics.trackEvent("Error", errorParams);
			}
		});
	}

	public interface ReadUserKeyValueTextCompletionHandler {
		public void onSuccess(String value);
		public void onFailure();
	}

	/**
	 * The stored text is returned from the response's "value" entry as-is, which may be null when
	 * the response has no such entry.
	 */
	public void readUserKeyValueText(String key, final ReadUserKeyValueTextCompletionHandler completionHandler) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("key", key);

		makeRequest("api/readUserKeyValueText", parameters, new RequestSuccessHandler() {
			@Override
			public void onSuccess(Map<String, Object> result) {
				completionHandler.onSuccess((String)result.get("value"));
			}
		}, new RequestErrorHandler() {
			@Override
			public void onError(Throwable error) {
				completionHandler.onFailure();

				Map<String, Object> errorParams = new HashMap<String, Object>();
				errorParams.put("Source", "AccountService");
				errorParams.put("Type", "ReadUserKeyValueTextFailed");
				errorParams.put("Key", key);
				errorParams.put("ErrorId", "nfnp2x9");
				errorParams.put("ErrorDescription", (error.getMessage() != null) ? error.getMessage() : "");
				analytics.trackError(StringUtils.join(new String[]{"AccountService", "ReadUserKeyValueTextFailed", "nfnp2x9"}, '/'));
				analytics.trackEvent("Error", errorParams);
			}
		});
	}

	// Getters and setters

	public boolean isLoggedIn() {
		// Reflects only logins made through this instance since it was created, not whether the
		// stored local state is valid.
		return loggedIn;
	}

	/**
	 * The setters match the property names passed to requestInjection in the constructor.
	 */
	public void setAnalytics(Analytics analytics) {
		this.analytics = analytics;
	}

	public void setKeyValueStore(AppKeyValueStore keyValueStore) {
		this.keyValueStore = keyValueStore;
	}

	public void setNotificationCenter(NotificationCenter notificationCenter) {
		this.notificationCenter = notificationCenter;
	}

	public void setAppConfig(AppConfig appConfig) {
		this.appConfig = appConfig;
	}

	public void setAccountUIDelegate(AccountUIDelegate accountUIDelegate) {
		this.accountUIDelegate = accountUIDelegate;
	}
}
