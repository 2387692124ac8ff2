/*
 * Runs the account client's login, profile, friend, token and log operations end to end against
 * three local servers started for each test, using the objects the app registers in
 * DependencyInjector. setUp starts the servers, waits for an AppConfig refresh to succeed, and
 * only then builds the account objects and both sign-in controllers; tearDown undoes all of it so
 * each test starts from an empty registry. Most tests first go through the login helper, which
 * puts the token in a system property, runs the matching controller's login and passes its result
 * to AccountService.loginUser. Results arrive by callback on the main looper, so tests gather them
 * in lists and wait with idleUntil.
 */
package com.ixdaria.accountclient;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import com.ixdaria.accountclient.authenticator.FacebookController;
import com.ixdaria.accountclient.authenticator.GoogleController;
import com.ixdaria.accountclient.authenticator.ServiceLoginCompletionHandler;
import com.ixdaria.accountclient.model.FriendInfo;
import com.ixdaria.accountclient.model.User;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AstarApplication;
import com.ixdaria.android.api.ApiClient;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.dependencies.DependencyInjector;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.AccountApiStandIn;
import standin.ConfigStandIn;
import standin.SupportApiStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account client's jobs against the running account and support stand-ins, with the objects
 * built as the app builds them and sign-ins going through the Google and Facebook controllers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AstarApplication.class)
public class AccountJobsTest {

    /**
     * Keys of the system properties through which login hands over the token; the first serves the
     * GoogleController path and the second every other service name.
     */
    private static final String GoogleTokenProperty = "googleSignIn.idToken";
    private static final String FacebookTokenProperty = "facebookLogin.accessToken";

    /**
     * Started in setUp and stopped in tearDown; a test may stop one early, as the connection-error
     * test does with the account server, and tearDown then stops it a second time.
     */
    private ConfigStandIn configServer;
    private AccountApiStandIn accountServer;
    private SupportApiStandIn supportServer;
    private Activity activity;
    /**
     * Looked up by global id in setUp, after AccountObjectFactory.createObjects has run.
     */
    private AccountService accountService;
    private FriendService friendService;
    private TokenService tokenService;

    @Before
    public void setUp() throws Exception {
        // The config directory is made absolute so the server finds it whatever the working
        // directory is.
        configServer = new ConfigStandIn(443, Path.of("stubs/server/config").toAbsolutePath(), "target/standin/standin.p12", "standin");
        accountServer = new AccountApiStandIn(AccountApiStandIn.DefaultPort);
        supportServer = new SupportApiStandIn(SupportApiStandIn.DefaultPort);
        // The servers start before the refresh below, which must reach the config server to report
        // true.
        configServer.start();
        accountServer.start();
        supportServer.start();

        // refresh reports its outcome through a callback; collecting it in a list lets idleUntil
        // wait for it, and requiring exactly [true] fails setUp if the config did not load or was
        // reported more than once.
        List<Boolean> configLoaded = new ArrayList<>();
        ((AppConfig) DependencyInjector.getObjectWithGlobalId("AppConfig")).refresh(configLoaded::add);
        idleUntil(() -> !configLoaded.isEmpty());
        assertEquals(Arrays.asList(true), configLoaded);

        // Built only after the config has loaded. The two controllers are constructed and not
        // kept: login later fetches them from the injector by the ids "GoogleController" and
        // "FacebookController".
        AccountObjectFactory.createObjects();
        new FacebookController();
        new GoogleController();
        accountService = DependencyInjector.getObjectWithGlobalId("AccountService");
        friendService = DependencyInjector.getObjectWithGlobalId("FriendService");
        tokenService = DependencyInjector.getObjectWithGlobalId("TokenService");
        // Both controllers' login methods take an Activity, so a fully set-up one is built here.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Cleared so a token set by one test is not seen by the next test's login.
        System.clearProperty(GoogleTokenProperty);
        System.clearProperty(FacebookTokenProperty);
        // Servers stop in the reverse of their start order, and the injector is reset so the next
        // setUp registers its objects into an empty registry.
        supportServer.stop();
        accountServer.stop();
        configServer.stop();
        DependencyInjector.reset();
    }

    // Login

    @Test
    public void loginCreatesAUserAndLogsInAgainAsThatUser() throws Exception {
        // A token the account server has not seen creates a user, so login returns newUser true
        // and GoogleController.ServiceName is the only authenticator.
        assertEquals(true, login(GoogleController.ServiceName, "google-user"));
        int userId = accountService.getCurrentUserId();
        assertTrue(accountService.isLoggedIn());
        assertEquals(Arrays.asList(GoogleController.ServiceName), accountService.getAuthenticatorsForCurrentUser());

        // resetDevice drops the local session while the server keeps the user, so the same token
        // now returns newUser false with the same user id.
        accountService.resetDevice();
        assertEquals(false, login(GoogleController.ServiceName, "google-user"));
        assertEquals(userId, accountService.getCurrentUserId());
    }

    @Test
    public void loginReportsAConnectionErrorWhenTheAccountServerIsDown() throws Exception {
        // With the account server down, login returns AccountLoginError.Connection through
        // onFailure instead of a Boolean, and no session is left behind.
        accountServer.stop();

        assertEquals(AccountLoginError.Connection, login(GoogleController.ServiceName, "google-user"));
        assertFalse(accountService.isLoggedIn());
    }

    // Profile

    @Test
    public void displayNameIsUpdatedAndARejectedNameShowsTheServersError() throws Exception {
        login(GoogleController.ServiceName, "google-user");
        // Success records the updated user's id and failure the server's message, so the list
        // shows both results in arrival order.
        List<Object> outcomes = new ArrayList<>();
        AccountService.UpdateUsernameCompletionHandler handler = new AccountService.UpdateUsernameCompletionHandler() {
            @Override
            public void onSuccess(User updatedUser) {
                outcomes.add(updatedUser.getId());
            }

            @Override
            public void onFailure(Throwable error, String errorMessage) {
                outcomes.add(errorMessage);
            }
        };

        // Each update is awaited before the next is sent, so the list keeps request order.
        accountService.tryUpdateUsername("Watson", handler);
        idleUntil(() -> outcomes.size() == 1);
        // This name is 31 characters, over the 20-character limit in the server's message, so it
        // fails and the name stays "Watson" both locally and in the server's user record.
        accountService.tryUpdateUsername("Sherlock Holmes of Baker Street", handler);
        idleUntil(() -> outcomes.size() == 2);

        assertEquals(Arrays.asList(accountService.getCurrentUserId(), "Your display name can't be longer than 20 characters."), outcomes);
        assertEquals("Watson", accountService.getCurrentUserDisplayName());
        assertEquals("Watson", accountServer.getUser(accountService.getCurrentUserId()).get("displayName"));
    }

    @Test
    public void avatarPropertyIsAddedAndRemoved() throws Exception {
        login(GoogleController.ServiceName, "google-user");
        long userId = accountService.getCurrentUserId();
        // Success adds true and failure false, one entry per request.
        List<Boolean> outcomes = new ArrayList<>();
        AccountService.UpdateUserPropertyCompletionHandler handler = new AccountService.UpdateUserPropertyCompletionHandler() {
            @Override
            public void onSuccess() {
                outcomes.add(true);
            }

            @Override
            public void onFailure(Throwable error) {
                outcomes.add(false);
            }
        };

        // The avatar is kept as the current user's avatar and on the server in the user's
        // properties map under the key avatar.
        accountService.tryUpdateAvatar("avatar7", handler);
        idleUntil(() -> outcomes.size() == 1);
        assertEquals("avatar7", accountService.getCurrentUserAvatar());
        assertEquals("avatar7", ((Map<?, ?>) accountServer.getUser(userId).get("properties")).get("avatar"));

        // Passing null removes the avatar: it succeeds, the local avatar becomes null, and the key
        // is taken out of the server's properties rather than set to null.
        accountService.tryUpdateAvatar(null, handler);
        idleUntil(() -> outcomes.size() == 2);
        assertEquals(Arrays.asList(true, true), outcomes);
        assertNull(accountService.getCurrentUserAvatar());
        assertFalse(((Map<?, ?>) accountServer.getUser(userId).get("properties")).containsKey("avatar"));
    }

    @Test
    public void deletingTheUserRemovesItsAccountAndLogsOut() throws Exception {
        login(GoogleController.ServiceName, "google-user");
        long userId = accountService.getCurrentUserId();
        List<Boolean> outcomes = new ArrayList<>();

        // The callback gets one Boolean; after success the server has no user under the old id,
        // the local id is -1 and the session is logged out.
        accountService.deleteCurrentUserAccount(outcomes::add);
        idleUntil(() -> !outcomes.isEmpty());

        assertEquals(Arrays.asList(true), outcomes);
        assertNull(accountServer.getUser(userId));
        assertEquals(-1, accountService.getCurrentUserId());
        assertFalse(accountService.isLoggedIn());
    }

    // Friends

    @Test
    public void friendRequestAcceptedByAnotherUserMakesFriendsUntilUnfriended() throws Exception {
        // The first user makes a friend-request link; resetDevice and a login through the
        // FacebookController with another token then make a second user, who accepts it.
        login(GoogleController.ServiceName, "google-user");
        long senderId = accountService.getCurrentUserId();
        List<String> urls = new ArrayList<>();
        friendService.generateFriendRequest((success, url) -> urls.add(url));
        idleUntil(() -> !urls.isEmpty());

        accountService.resetDevice();
        login(FacebookController.ServiceName, "facebook-user");
        List<FriendInfo> accepted = new ArrayList<>();
        // acceptFriendRequest takes only the link's query string; onError throws an AssertionError
        // so a refused request fails the test.
        friendService.acceptFriendRequest(Uri.parse(urls.get(0)).getQuery(), new FriendService.AcceptFriendRequestCompletionHandler() {
            @Override
            public void onSuccess(FriendInfo friendInfo) {
                accepted.add(friendInfo);
            }

            @Override
            public void onError(String errorMessage) {
                throw new AssertionError(errorMessage);
            }
        });
        idleUntil(() -> !accepted.isEmpty());
        // The accepted FriendInfo names the sender, and the second user's refreshed friend list
        // holds just that id.
        assertEquals(senderId, accepted.get(0).getUserId());
        assertEquals(Arrays.asList(senderId), friendIds());

        List<Boolean> unfriended = new ArrayList<>();
        // Unfriending reports one true and leaves the refreshed list empty.
        friendService.unfriendUser(senderId, unfriended::add);
        idleUntil(() -> !unfriended.isEmpty());
        assertEquals(Arrays.asList(true), unfriended);
        assertEquals(new ArrayList<Long>(), friendIds());
    }

    // Tokens

    @Test
    public void tokenDataIsRead() throws Exception {
        login(GoogleController.ServiceName, "google-user");
        // Charging one token for the user's app group on the server leaves StartingTokens - 1, so
        // with StartingTokens of 10 the text would read "9 Tokens".
        accountServer.chargeGameToken(accountService.getCurrentUserId(), AndroidUtils.getAppGroupName());
        List<Object> read = new ArrayList<>();

        // Read in the callback: the service hands on its shared token data, which a later answer updates.
        tokenService.requestTokenData((success, tokenData) -> read.addAll(Arrays.asList(success, tokenData.getUserReadableTokenText(), tokenData.getNextTokenProgress())));
        idleUntil(() -> !read.isEmpty());

        assertEquals(Arrays.asList(true, (AccountApiStandIn.StartingTokens - 1) + " Tokens"), read.subList(0, 2));
        // Progress toward the next token must lie in [0, 0.01); the cast works because the third
        // entry is the float from getNextTokenProgress, boxed as a Float.
        assertTrue((float) read.get(2) >= 0 && (float) read.get(2) < 0.01f);
        assertTrue(tokenService.isTokensLoaded());
    }

    @Test
    public void tokenPurchaseIsSyncedOnceAndARepeatIsNotCreditedTwice() throws Exception {
        login(GoogleController.ServiceName, "google-user");
        // The server is told this transaction id and product are verifiable before the client
        // completes the purchase.
        String productId = "com.astarsoftware.euchre.50tokens";
        accountServer.addVerifiablePurchase("GPA.1234-5678", productId);
        List<Boolean> outcomes = new ArrayList<>();

        // The first completion is awaited through the client's token data reaching StartingTokens
        // + 50; the second, with the same transaction id, must also report true while the server
        // balance stays at StartingTokens + 50 rather than + 100.
        tokenService.completeTransaction("GPA.1234-5678", productId, new Date(), true, outcomes::add);
        idleUntil(() -> tokenService.getServerTokenData().getAvailableTokens() == AccountApiStandIn.StartingTokens + 50);
        tokenService.completeTransaction("GPA.1234-5678", productId, new Date(), true, outcomes::add);
        idleUntil(() -> outcomes.size() == 2);

        assertEquals(Arrays.asList(true, true), outcomes);
        assertEquals(AccountApiStandIn.StartingTokens + 50, accountServer.getAvailableTokens(accountService.getCurrentUserId(), AndroidUtils.getAppGroupName()));
    }

    // Signed support requests

    @Test
    public void apiClientLogReachesTheSupportServerSigned() throws Exception {
        // No login is done in this test; the ApiClient is used straight from the injector.
        ApiClient apiClient = DependencyInjector.getObjectWithGlobalId("ApiClient");

        apiClient.log("GameLog", "hand 3: south led the jack");
        // Waits until the support server has stored an entry.
        idleUntil(() -> !supportServer.getLogEntries().isEmpty());

        // The entry keeps the data and category given to log, the request reached /api/log, and
        // the support server rejected none of the requests it got.
        assertEquals("hand 3: south led the jack", supportServer.getLogEntries().get(0).get("data"));
        assertEquals("GameLog", supportServer.getLogEntries().get(0).get("category"));
        assertEquals("/api/log", supportServer.getAcceptedRequests().get(0).get("path"));
        assertEquals(0, supportServer.getRejectedRequestCount());
    }

    /**
     * Signs in at the service with the token, then logs in to the account server creating the
     * user if needed: Boolean newUser, or the AccountLoginError.
     */
    private Object login(String serviceName, String token) throws InterruptedException {
        // Any service name other than GoogleController.ServiceName takes the Facebook path for
        // both the property and the controller.
        boolean google = serviceName.equals(GoogleController.ServiceName);
        // The token is set before the controller's login starts; tearDown clears it.
        System.setProperty(google ? GoogleTokenProperty : FacebookTokenProperty, token);
        List<Object> outcome = new ArrayList<>();
        // Called when the controller's sign-in finishes: any sign-in error fails the test,
        // otherwise its properties and service authentication go on to loginUser.
        ServiceLoginCompletionHandler signedIn = (properties, serviceAuthentication, error) -> {
            assertNull(error);
            accountService.loginUser(serviceName, properties, true, serviceAuthentication, new AccountService.LoginUserCompletionHandler() {
                @Override
                public void onSuccess(boolean newUser) {
                    outcome.add(newUser);
                }

                @Override
                public void onFailure(AccountLoginError error) {
                    outcome.add(error);
                }

                @Override
                public void onWarning() {
                }
            });
        };

        if (google) {
            ((GoogleController) DependencyInjector.getObjectWithGlobalId("GoogleController")).login(activity, signedIn);
        } else {
            ((FacebookController) DependencyInjector.getObjectWithGlobalId("FacebookController")).login(activity, signedIn);
        }
        idleUntil(() -> !outcome.isEmpty());
        return outcome.get(0);
    }

    /** The current user's friends' ids, as the friend menu refreshes them. */
    private List<Long> friendIds() throws InterruptedException {
        // ids is filled in the callback before done gets its entry, so once done is non-empty ids
        // is complete; the success flag itself is not checked.
        List<Long> ids = new ArrayList<>();
        List<Boolean> done = new ArrayList<>();
        friendService.refreshFriends((success, friendInfos) -> {
            for (FriendInfo friendInfo : friendInfos) {
                ids.add(friendInfo.getUserId());
            }
            done.add(success);
        });
        idleUntil(() -> !done.isEmpty());
        return ids;
    }

    /** Runs the main looper until the condition holds; the answers arrive on it. */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round, so one already true returns at once. Each
        // round runs the tasks queued on the main looper, then sleeps 25 ms so work off the main
        // thread can post more; 400 rounds allow roughly 400 × 25 ms = 10 s before the final
        // assert fails the test.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }
}
