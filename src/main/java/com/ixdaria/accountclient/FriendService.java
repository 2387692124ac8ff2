/*
 * Wraps the account server's friend endpoints: loading the friend list, making and accepting
 * friend requests, unfriending, and syncing friends from another service. Every call goes through
 * accountService.makeRequest. Each call has a success handler that reads the response map and an
 * error handler that sends an error event to analytics before reporting failure. The friend list
 * is cached in cachedFriendInfos; getFriends answers from it or starts refreshFriends. While a
 * refresh is in flight, getFriends parks the caller's handler so the refresh can answer it.
 * isFriendsWithUserId reads only the cache, so the list must be loaded first.
 */
package com.ixdaria.accountclient;

import com.ixdaria.accountclient.model.FriendInfo;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.util.SuccessCompletionHandler;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FriendService {

	private static final Logger logger = LoggerFactory.getLogger("FriendService");

	private Analytics analytics;

	/**
	 * Null until a refresh succeeds, and null again after clearCache; a failed refresh leaves the
	 * previous value in place.
	 */
	private List<FriendInfo> cachedFriendInfos;
	/**
	 * True from the start of refreshFriends until either of its handlers runs; getFriends checks
	 * it so it does not start a second request.
	 */
	private boolean refreshingFriends;
	/**
	 * Holds one waiting getFriends caller while a refresh runs; the refresh handlers call it after
	 * their own handler and then clear it. There is a single slot, so a later waiting caller
	 * replaces an earlier one.
	 */
	private FriendCompletionHandler getFriendsCompletionHandler;

	private AccountService accountService;

	public interface FriendCompletionHandler {
		void onComplete(boolean success, List<FriendInfo> friendInfos);
	}

	public interface GenerateFriendRequestCompletionHandler {
		void onComplete(boolean success, String friendRequestURL);
	}

	public interface AcceptFriendRequestCompletionHandler {
		void onSuccess(FriendInfo friendInfo);
		void onError(String errorMessage);
	}

	/**
	 * Asks the injector to fill analytics and accountService by name, then registers this instance
	 * under the name FriendService.
	 */
	public FriendService() {

		DependencyInjector.requestInjection(this, "Analytics", "analytics");
		DependencyInjector.requestInjection(this, "AccountService", "accountService");

		DependencyInjector.registerObject(this, "FriendService");
	}	
	
	/**
	 * Three cases: if a refresh is running, a non-null handler is parked for that refresh to call;
	 * if nothing is cached, a refresh starts with this handler; otherwise the cached list is
	 * returned at once. A null handler passed while refreshing is dropped, and any handler already
	 * parked stays in place.
	 */
	public void getFriends(final FriendCompletionHandler getFriendsCompletionHandler) {
		
		if (refreshingFriends) {
			if (getFriendsCompletionHandler != null) {
				this.getFriendsCompletionHandler = getFriendsCompletionHandler;
			}
		}
		else {
			if (cachedFriendInfos == null) {
				refreshFriends(getFriendsCompletionHandler);
			}
			else {
				if (getFriendsCompletionHandler != null) {
					getFriendsCompletionHandler.onComplete(true, cachedFriendInfos);
				}
			}
		}
	}

	/**
	 * Always sends a request, even when a cached list exists, so calling it directly forces fresh
	 * data. On completion the direct handler is notified first, then any handler parked by
	 * getFriends.
	 */
	public void refreshFriends(final FriendCompletionHandler completionHandler) {
		refreshingFriends = true;

		Map<String, Object> params = new HashMap<>();

		accountService.makeRequest("api/getFriends", params,
				new AccountService.RequestSuccessHandler() {
					@Override
					public void onSuccess(Map<String, Object> response) {
						refreshingFriends = false;

						List<Map<String, Object>> friendInfoDicts = (List<Map<String, Object>>)response.get("friendInfos");
						cachedFriendInfos = FriendInfo.createFriendInfosWithPropertiesDicts(friendInfoDicts);

						if (completionHandler != null) {
							completionHandler.onComplete(true, cachedFriendInfos);
						}

						if (getFriendsCompletionHandler != null) {
							getFriendsCompletionHandler.onComplete(true, cachedFriendInfos);
							// Cleared after use so the parked handler fires only once.
							getFriendsCompletionHandler = null;
						}
					}
				},
				new AccountService.RequestErrorHandler() {
					@Override
					public void onError(Throwable error) {
						refreshingFriends = false;

						analytics.trackError("FriendService/GetFriendsFailed/ane82mdnf");
						Map<String, Object> properties = new HashMap<>();
						properties.put("Source", "FriendService");
						properties.put("Type", "GetFriendsFailed");
						properties.put("ErrorId", "ane82mdnf");
						// getMessage may return null, so an empty string is stored instead.
						properties.put("ErrorDescription", ( error.getMessage() != null ? error.getMessage() : "" ));
						analytics.trackEvent("Error", properties);

						if (completionHandler != null) {
							completionHandler.onComplete(false, null);
						}

						if (getFriendsCompletionHandler != null) {
							getFriendsCompletionHandler.onComplete(false, null);
							getFriendsCompletionHandler = null;
						}
					}
				});
	}

	/**
	 * completionHandler is called without a null check in both handlers, so callers must pass one.
	 */
	public void generateFriendRequest(final GenerateFriendRequestCompletionHandler completionHandler) {

		Map<String, Object> params = new HashMap<>();

		accountService.makeRequest("api/generateFriendRequest", params,
				new AccountService.RequestSuccessHandler() {
					@Override
					public void onSuccess(Map<String, Object> response) {
						String url = (String)response.get("friendRequestURL");
						completionHandler.onComplete(true, url);
					}
				},
				new AccountService.RequestErrorHandler() {
					@Override
					public void onError(Throwable error) {
						analytics.trackError("FriendService/GenerateFriendRequestFailed/bsdjk289");
						Map<String, Object> properties = new HashMap<>();
						properties.put("Source", "FriendService");
						properties.put("Type", "GenerateFriendRequestFailed");
						properties.put("ErrorId", "bsdjk289");
						properties.put("ErrorDescription", ( error.getMessage() != null ? error.getMessage() : "" ));
						analytics.trackEvent("Error", properties);

						completionHandler.onComplete(false, null);
					}
				});
	}

	public void acceptFriendRequest(String friendRequestUniqueId, final AcceptFriendRequestCompletionHandler completionHandler) {

		Map<String, Object> params = new HashMap<>();
		params.put("friendRequestUniqueId", friendRequestUniqueId);

		accountService.makeRequest("api/acceptFriendRequest", params,
				new AccountService.RequestSuccessHandler() {
					@Override
					public void onSuccess(Map<String, Object> response) {

						// A request that reaches onSuccess may still be a refusal: when the
						// response has no friendInfo key, the server's errorMessage value goes to
						// onError instead.
						if (response.containsKey("friendInfo")) {
							FriendInfo friendInfo = new FriendInfo((Map<String, Object>)response.get("friendInfo"));
							completionHandler.onSuccess(friendInfo);
						}
						else {
							completionHandler.onError((String)response.get("errorMessage"));
						}
					}
				},
				new AccountService.RequestErrorHandler() {
					@Override
					public void onError(Throwable error) {
						analytics.trackError("FriendService/AcceptFriendRequestFailed/nmfo28sqo");
						Map<String, Object> properties = new HashMap<>();
						properties.put("Source", "FriendService");
						properties.put("Type", "AcceptFriendRequestFailed");
						properties.put("ErrorId", "nmfo28sqo");
						properties.put("ErrorDescription", ( error.getMessage() != null ? error.getMessage() : "" ));
						analytics.trackEvent("Error", properties);

						// Network failures get a fixed user-facing message rather than the
						// exception text.
						completionHandler.onError("A network error occurred accepting the friend request.");
					}
				});
	}

	public void unfriendUser(long userId, final SuccessCompletionHandler completionHandler) {

		Map<String, Object> params = new HashMap<>();
		// The id is sent as a decimal string, e.g. 42 becomes "42".
		params.put("unfriendUserId", Long.toString(userId));

		accountService.makeRequest("api/unfriendUser", params,
				new AccountService.RequestSuccessHandler() {
					@Override
					public void onSuccess(Map<String, Object> response) {

						completionHandler.onCompleted(true);
					}
				},
				new AccountService.RequestErrorHandler() {
					@Override
					public void onError(Throwable error) {
						analytics.trackError("FriendService/UnfriendUserFailed/ndj28ckzo");
						Map<String, Object> properties = new HashMap<>();
						properties.put("Source", "FriendService");
						properties.put("Type", "UnfriendUserFailed");
						properties.put("ErrorId", "ndj28ckzo");
						properties.put("ErrorDescription", ( error.getMessage() != null ? error.getMessage() : "" ));
						analytics.trackEvent("Error", properties);

						completionHandler.onCompleted(false);
					}
				});
	}

	public void updateServiceFriends(String serviceName, List<String> serviceUserIds, final SuccessCompletionHandler completionHandler) {

		Map<String, Object> params = new HashMap<>();
		params.put("serviceName", serviceName);
		// The ids are joined into one comma-separated string, e.g. [a, b, c] becomes "a,b,c", and
		// an empty list becomes "".
		params.put("serviceUserIds", StringUtils.join(serviceUserIds, ","));

		accountService.makeRequest("api/updateServiceFriends", params,
				new AccountService.RequestSuccessHandler() {
					@Override
					public void onSuccess(Map<String, Object> response) {

						completionHandler.onCompleted(true);
					}
				},
				new AccountService.RequestErrorHandler() {
					@Override
					public void onError(Throwable error) {
						analytics.trackError("FriendService/UpdateServiceFriendsFailed/mvid8s9l3");
						Map<String, Object> properties = new HashMap<>();
						properties.put("Source", "FriendService");
						properties.put("Type", "UpdateServiceFriendsFailed");
						properties.put("ErrorId", "mvid8s9l3");
						properties.put("ErrorDescription", ( error.getMessage() != null ? error.getMessage() : "" ));
						analytics.trackEvent("Error", properties);

						completionHandler.onCompleted(false);
					}
				});
	}

	/**
	 * Only drops the list, so the next getFriends call refreshes it; a refresh already in flight
	 * will still refill it.
	 */
	public void clearCache() {
		cachedFriendInfos = null;
	}
	
	/**
	 * Scans the cached list linearly: with friends 7 and 9, userId 9 returns true and userId 8
	 * returns false. If the list is not loaded, it returns false and reports an error event
	 * instead of loading.
	 */
	public boolean isFriendsWithUserId(long userId) {
		
		if (cachedFriendInfos == null) {
			
			logger.error("Call to isFriendsWithUserId without having previously loaded friends");
			
			Map<String, Object> eventProperties = new HashMap<String, Object>();
			eventProperties.put("Source", "FriendService");
			eventProperties.put("Type", "IsFriendsNoDataError");
			eventProperties.put("ErrorId", "ndkiwq9f");
			analytics.trackEvent("Error", eventProperties);
			
			return false;
		}
		
		for (FriendInfo friendInfo : cachedFriendInfos) {
			if (friendInfo.getUserId() == userId) {
				return true;
			}
		}
		
		return false;
	}

	public void setAccountService(AccountService accountService) {
		this.accountService = accountService;
	}

	public void setAnalytics(Analytics analytics) {
		this.analytics = analytics;
	}
}
