/*
 * Accepts friend requests from opened links and shares new friend request links. Link-open
 * notifications queue URIs, and a config-update notification unlocks processing; checkPendingURLs
 * then takes one URI at a time, and checkURL accepts the request only when host and path appear in
 * the configured lists, logging in first and showing an alert whose dismissal releases the next
 * URI. Sending asks the friend service for a link, fills it into a configurable share text and
 * hands it to the system share sheet. Both paths use the same injected collaborators.
 */
package com.ixdaria.multiplayer.ui;

import android.content.Intent;
import android.net.Uri;

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.accountclient.FriendService;
import com.ixdaria.accountclient.model.FriendInfo;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.analytics.AppsFlyerAnalytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.util.CompletionHandler;
import com.ixdaria.android.util.SuccessCompletionHandler;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiplayerFriendController {
    private static final Logger logger = LoggerFactory.getLogger(MultiplayerFriendController.class.getSimpleName());
    /**
     * Config keys for the lists of hosts and paths a link must match before its query is treated
     * as a friend request id.
     */
    private static final String MultiplayerFriendURLHostsAppConfigKey = "MultiplayerFriendURLHosts";
    private static final String MultiplayerFriendURLPathsAppConfigKey = "MultiplayerFriendURLPaths";

    /**
     * Config key for the share message template; its :freeAppName, :appGroupName and
     * :friendRequestURLString tokens are replaced in sendFriendRequests.
     */
    protected static final String SendFriendRequestTextAppConfigKey = "SendFriendRequestText";

    private AppConfig appConfig;
    private FriendService friendService;
    private Analytics analytics;
    private MultiplayerUiDelegate<?> multiplayerUIDelegate;
    private MultiplayerConnectionController multiplayerConnectionController;
    private NotificationCenter notificationCenter;

    /**
     * Stays false until the first config update, so links that arrive earlier wait in the queue
     * until then.
     */
    private boolean appConfigUpdated;
    /**
     * True while one URL is being checked; it is cleared only by checkURL's completion handler.
     */
    private boolean checkingURL;
    private List<Uri> pendingURLsToCheck;


    public MultiplayerFriendController() {
        DependencyInjector.registerObject(this);
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "FriendService", "friendService");
        DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");
        DependencyInjector.requestInjection(this, "MultiplayerConnectionController", "multiplayerConnectionController");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");

        // These calls use notificationCenter and the later ones use appConfig, so both must
        // already be assigned when the injection requests above return.
        notificationCenter.addObserver(this, "appDidOpenURL", "AppDidOpenURLNotification");
        notificationCenter.addObserver(this, "appConfigDidUpdate", "AppConfigDidUpdateNotification");

        appConfigUpdated = false;
        pendingURLsToCheck = new ArrayList<>();

        // Default allowed hosts; checkURL lowercases the link host before comparing, so entries
        // must be lowercase to ever match.
        appConfig.registerDefaultValue(MultiplayerFriendURLHostsAppConfigKey, Arrays.asList("app.example",
                "loadtest.app.example",
                "friends.app-mobile.example",
                "support-api.app-mobile.example",
                "support-api-loadtest.app-mobile.example",
                "accountapi.app-mobile.example",
                "accountapi-loadtest.app-mobile.example"));

        // Default allowed paths, compared exactly and case-sensitively with the link path.
        appConfig.registerDefaultValue(MultiplayerFriendURLPathsAppConfigKey, Arrays.asList("/" + AndroidUtils.getAppGroupName(), "/acceptFriendRequest"));
        appConfig.registerDefaultValue(SendFriendRequestTextAppConfigKey, "Hey! Please, become my friend in :freeAppName so we can play :appGroupName games together. You can install the app and accept my friend request here: \n:friendRequestURLString");
    }

    public void appDidOpenURL(Notification notification) {
        // A notification without a URI is ignored and nothing is queued.
        Uri url = (Uri) notification.getUserInfoKey("AppDidOpenURLUserInfoKey");

        if (url != null) {
            this.pendingURLsToCheck.add(url);

            this.checkPendingURLs();
        }
    }

    public void appConfigDidUpdate(Notification notification) {
        this.appConfigUpdated = true;

        this.checkPendingURLs();
    }

    // Pending URLs are checked one at a time, and only once the app config has been updated.
    private void checkPendingURLs() {
        if (this.appConfigUpdated && !this.checkingURL && this.pendingURLsToCheck.size() > 0) {
            this.checkingURL = true;
            // Removing from the head keeps arrival order; the handler clears the flag and calls
            // back in, so the queue drains one URL per completion.
            this.checkURL(this.pendingURLsToCheck.remove(0), new SuccessCompletionHandler() {
                @Override
                public void onCompleted(boolean success) {
                    MultiplayerFriendController.this.checkingURL = false;
                    MultiplayerFriendController.this.checkPendingURLs();
                }
            });
        }
    }

    private void checkURL(final Uri url, final SuccessCompletionHandler completionHandler) {
        // The lists are read on every check, so a config update affects all later URLs.
        List<String> appConfigURLHosts = (List<String>) this.appConfig.getObject(MultiplayerFriendURLHostsAppConfigKey);
        List<String> appConfigURLPaths = (List<String>) this.appConfig.getObject(MultiplayerFriendURLPathsAppConfigKey);

        if (logger.isDebugEnabled()) {
            logger.debug("MultiplayerFriendController check url: {} host: {} path: {} appConfigURLHosts: {} appConfigURLPaths: {}", url, url.getHost(), url.getPath(), appConfigURLHosts, appConfigURLPaths);
        }

        // Example: a link whose host is an allowed host in upper case, with path
        // /acceptFriendRequest, passes; the same link with an unlisted path or no host falls
        // through to the false completion at the end.
        if (url.getHost() != null && url.getPath() != null &&
                appConfigURLHosts.contains(url.getHost().toLowerCase()) &&
                appConfigURLPaths.contains(url.getPath())) {

            // The whole query string is used as the id, e.g. a query of abc123 gives abc123; an
            // empty or missing query is rejected.
            final String friendRequestId = url.getQuery();

            if (friendRequestId != null && friendRequestId.length() > 0) {
                // Login comes before accepting, and the queue's completion fires only after the
                // user dismisses the result alert, which keeps the next URL waiting until then.
                this.multiplayerConnectionController.connectToMultiplayer(MultiplayerConnectionController.MultiplayerConnectionMode.LoginOnly,
                        new CompletionHandler() {
                            @Override
                            public void onCompleted() {
                                MultiplayerFriendController.this.friendService.acceptFriendRequest(friendRequestId, new FriendService.AcceptFriendRequestCompletionHandler() {
                                    @Override
                                    public void onSuccess(FriendInfo friendInfo) {
                                        final String alertMessage = String.format("You are now friends with %s. (%s: %s)", friendInfo.getDisplayName(), AccountService.displayNameForServiceName(friendInfo.getServiceName()), friendInfo.getServiceUserName());

                                        MultiplayerFriendController.this.multiplayerUIDelegate.displayAlert("Friend Added", alertMessage, () -> completionHandler.onCompleted(true));

                                        // Attribution event that records the accepted invite as a
                                        // registration.
                                        AppsFlyerAnalytics.trackEvent("af_complete_registration",
                                                new HashMap<String, Object>() {
                                                    {
                                                        put("af_registration_method", "friend_invite");
                                                    }
                                                });
                                    }

                                    @Override
                                    public void onError(String errorMessage) {
                                        MultiplayerFriendController.this.multiplayerUIDelegate.displayAlert("Friend Error", errorMessage, () -> completionHandler.onCompleted(false));
                                    }
                                });

                            }
                        });

                // Returns so the false completion below is not also sent; the alert callbacks
                // report the result instead.
                return;
            }
        }

        // Links that do not match complete at once with false, letting the queue move on.
        completionHandler.onCompleted(false);
    }

    public void sendFriendRequests(MultiplayerMenuFragment multiplayerMenuFragment) {
        Map<String, Object> properties = new HashMap<>();

        properties.put("Source", this.getClass().getSimpleName());

        // The event is tracked before the request, so it is counted whether or not generation
        // succeeds.
        this.analytics.trackEvent("Multiplayer/SendFriendRequest", properties);

        this.friendService.generateFriendRequest((success, friendRequestURLString) -> {
            // Results that arrive after the menu fragment is no longer active are dropped, with no
            // share sheet or alert.
            if (multiplayerMenuFragment.isActiveMenuFragment()) {
                if (success) {
                    final String shareSubjectFormatString = appConfig.getString(SendFriendRequestTextAppConfigKey);
                    final String[] replacementKeys = new String[]{":freeAppName", ":appGroupName", ":friendRequestURLString"};
                    final String[] replacementValues = new String[]{AndroidUtils.getAppName(),
                            StringUtils.capitalize(AndroidUtils.getAppGroupName()),
                            friendRequestURLString};

                    // Tokens are replaced until none remain; e.g. :appGroupName becomes the app
                    // group name with its first letter capitalized.
                    String shareText = StringUtils.replaceEachRepeatedly(shareSubjectFormatString, replacementKeys, replacementValues);

                    AppsFlyerAnalytics.trackEvent("af_invite", null);

                // A plain-text ACTION_SEND intent lets the user pick any sharing app; it is
                // started from the fragment.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                sendIntent.setType("text/plain");
                multiplayerMenuFragment.startActivity(sendIntent);
                } else {
                    // Generation failure gets a generic network alert; the friend service's reason
                    // is not passed back here.
                    this.multiplayerUIDelegate.displayAlert("Network Error", "A connection error occurred attempting to generate the friend request.");
                }
            }
        });
    }

    /**
     * Setters matching the property names given to the injector in the constructor.
     */
    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setFriendService(FriendService friendService) {
        this.friendService = friendService;
    }

    public void setAnalytics(Analytics analytics) { this.analytics = analytics; }

    public void setMultiplayerUIDelegate(MultiplayerUiDelegate<?> multiplayerUIDelegate) { this.multiplayerUIDelegate = multiplayerUIDelegate; }

    public void setMultiplayerConnectionController(MultiplayerConnectionController multiplayerConnectionController) {
        this.multiplayerConnectionController = multiplayerConnectionController;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }
}
