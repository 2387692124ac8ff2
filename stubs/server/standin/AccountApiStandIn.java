// Stand-in for the game's account API server: every endpoint that the app's AccountService, FriendService and
// TokenService call (plus the user images and ApiClient's signed /api/checkAdvertiserApp), with its users, friends,
// friend requests, ratings and token balances kept in memory from the requests it gets. Sign-ins are checked against
// the sign-in stand-ins' rule (the service user id is derived from the service's token); token purchases are credited
// once, and only when a test has declared the purchase valid, since the billing stand-in never takes a payment. The
// app reaches it at the AppConfig keys AccountApiHost/AccountApiPort through the JVM's hosts file and trust store (see
// README), never through an address in the code.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountApiStandIn {

    public static final int DefaultPort = 8443;

    /** Tokens a user has in an app group when first seen there. */
    public static final int StartingTokens = 10;
    /** Tokens regenerate, one per TokenRegenerationMillis, while the balance is below this. */
    public static final int TokenRegenerationLimit = 10;
    public static final long TokenRegenerationMillis = 60L * 60 * 1000;
    /** What one game costs (TokenService.getTokenCostPerGame). */
    public static final int TokensPerGame = 1;
    /** The Elo rating that a player's first rated result is reckoned from. */
    public static final int BaseRating = 1500;

    public static final int MaxDisplayNameLength = 20;

    /**
     * Friend request links: a host and path the app accepts by default (MultiplayerFriendController),
     * with the request's code as the whole query.
     */
    public static final String FriendRequestUrlBase = "https://friends.app-mobile.example/acceptFriendRequest";

    /** The product ids TokenService credits: the token count is the number before "tokens". */
    private static final Pattern TokenProductIdPattern = Pattern.compile("^com\\.astarsoftware\\.(.*)\\.(\\d+)tokens(_.+)?$", Pattern.CASE_INSENSITIVE);

    private static final Set<String> AbuseTypeNames = Set.of("Chat", "DisplayName", "Other");

    private final HttpsServer server;
    private final ApiSignature apiSignature;
    private final Clock clock;
    private final SecureRandom random = new SecureRandom();

    // The state, guarded by this.
    private long nextUserId = 1;
    private final Map<Long, UserRecord> users = new LinkedHashMap<>();
    private final Map<String, Long> userIdsByServiceIdentity = new HashMap<>();
    private final Map<String, Long> friendRequestSendersByCode = new HashMap<>();
    private final Map<String, String> verifiablePurchaseProductIds = new HashMap<>();
    private final Map<String, Long> creditedPurchaseUserIds = new HashMap<>();
    private final List<Map<String, String>> abuseReports = new ArrayList<>();
    private final List<Map<String, String>> signedRequests = new ArrayList<>();

    private static final class UserRecord {
        final long id;
        final String username;
        final String authenticationToken;
        String displayName;
        String email;
        String imageURL;
        final Map<String, String> properties = new LinkedHashMap<>();
        // serviceName -> {serviceName, serviceUserId, name}
        final Map<String, Map<String, String>> serviceAccounts = new LinkedHashMap<>();
        final Set<Long> friendIds = new LinkedHashSet<>();
        final Map<String, TokenAccount> tokenAccounts = new LinkedHashMap<>();
        final Map<String, List<Map<String, Object>>> ratingHistories = new LinkedHashMap<>();
        final Map<String, String> keyValueTexts = new LinkedHashMap<>();
        // deviceUniqueId + " " + appUniqueId -> property name -> value
        final Map<String, Map<String, String>> deviceAppProperties = new LinkedHashMap<>();

        UserRecord(long id, String authenticationToken) {
            this.id = id;
            this.username = "user" + id;
            this.authenticationToken = authenticationToken;
        }
    }

    private static final class TokenAccount {
        int availableTokens = StartingTokens;
        boolean unlimitedTokens;
        // When the balance is below the limit: when progress towards the next token started.
        long regenerationStartMillis;
    }

    /** Why a request is refused: an HTTP status and the message the client shows or logs. */
    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Serves on the port with the key pair of the PKCS12 key store; the keys check ApiClient's
     * signed requests, and the clock runs token regeneration and timestamps.
     */
    public AccountApiStandIn(int port, String keyStorePath, String keyStorePassword, ApiSignature apiSignature, Clock clock) throws Exception {
        this.apiSignature = apiSignature;
        this.clock = clock;

        server = StandInHttp.createServer(port, keyStorePath, keyStorePassword);
        server.createContext("/", this::handle);
    }

    /**
     * The build's key store (target/standin/standin.p12, or the standin.keyStore property), the
     * app's placeholder API keys and the system clock.
     */
    public AccountApiStandIn(int port) throws Exception {
        this(port, StandInHttp.defaultKeyStorePath(), StandInHttp.defaultKeyStorePassword(), ApiSignature.fromAppResources(), Clock.systemUTC());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    // ------------------------------------------------------------------------------------------
    // Calls for tests (and for a game-server stand-in in the same JVM); the /standin/* endpoints
    // do the same over HTTPS.
    // ------------------------------------------------------------------------------------------

    /**
     * Declares a store purchase valid, as a store's receipt check would: api/syncTokenPurchase
     * credits it (once) when it carries this transaction id and product id.
     */
    public synchronized void addVerifiablePurchase(String transactionId, String productId) {
        verifiablePurchaseProductIds.put(transactionId, productId);
    }

    /**
     * Charges one game's tokens in the app group; false (nothing charged) when the user has too
     * few, true when charged or the user's tokens are unlimited.
     */
    public synchronized boolean chargeGameToken(long userId, String appGroupName) {
        UserRecord user = users.get(userId);
        if (user == null) {
            return false;
        }

        TokenAccount account = tokenAccount(user, appGroupName);
        if (account.unlimitedTokens) {
            return true;
        }
        if (account.availableTokens < TokensPerGame) {
            return false;
        }

        if (account.availableTokens >= TokenRegenerationLimit && account.availableTokens - TokensPerGame < TokenRegenerationLimit) {
            account.regenerationStartMillis = clock.millis();
        }
        account.availableTokens -= TokensPerGame;
        return true;
    }

    public synchronized void setUnlimitedTokens(long userId, String appGroupName, boolean unlimitedTokens) {
        UserRecord user = users.get(userId);
        if (user != null) {
            tokenAccount(user, appGroupName).unlimitedTokens = unlimitedTokens;
        }
    }

    /**
     * The balance after regeneration, or -1 for an unknown user.
     */
    public synchronized int getAvailableTokens(long userId, String appGroupName) {
        UserRecord user = users.get(userId);
        return (user != null) ? tokenAccount(user, appGroupName).availableTokens : -1;
    }

    /**
     * Records the user's rating in the app group after a rated game, as the game server would.
     */
    public synchronized void recordRating(long userId, String appGroupName, int rating) {
        UserRecord user = users.get(userId);
        if (user != null) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("date", clock.millis());
            entry.put("rating", rating);
            user.ratingHistories.computeIfAbsent(appGroupName, k -> new ArrayList<>()).add(entry);
        }
    }

    /**
     * The user's latest rating in the app group, or BaseRating before a rated game and for an unknown id.
     */
    public synchronized int getRating(long userId, String appGroupName) {
        UserRecord user = users.get(userId);
        List<Map<String, Object>> history = (user != null) ? user.ratingHistories.get(appGroupName) : null;
        return (history == null || history.isEmpty()) ? BaseRating : (Integer) history.get(history.size() - 1).get("rating");
    }

    /**
     * The user as the API describes it (the "user" object), or null for an unknown id.
     */
    public synchronized Map<String, Object> getUser(long userId) {
        UserRecord user = users.get(userId);
        return (user != null) ? userJson(user) : null;
    }

    public synchronized Set<Long> getFriendIds(long userId) {
        UserRecord user = users.get(userId);
        return (user != null) ? new LinkedHashSet<>(user.friendIds) : new LinkedHashSet<>();
    }

    /**
     * The device-app properties (friendNotificationsShown, firebaseDeviceToken) sent for the
     * user, by "deviceUniqueId appUniqueId".
     */
    public synchronized Map<String, Map<String, String>> getDeviceAppProperties(long userId) {
        Map<String, Map<String, String>> copy = new LinkedHashMap<>();
        UserRecord user = users.get(userId);
        if (user != null) {
            for (Map.Entry<String, Map<String, String>> entry : user.deviceAppProperties.entrySet()) {
                copy.put(entry.getKey(), new LinkedHashMap<>(entry.getValue()));
            }
        }
        return copy;
    }

    public synchronized List<Map<String, String>> getAbuseReports() {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> report : abuseReports) {
            copy.add(new LinkedHashMap<>(report));
        }
        return copy;
    }

    /**
     * The accepted signed requests (/api/checkAdvertiserApp) with "path" added.
     */
    public synchronized List<Map<String, String>> getSignedRequests() {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> request : signedRequests) {
            copy.add(new LinkedHashMap<>(request));
        }
        return copy;
    }

    // ------------------------------------------------------------------------------------------
    // HTTP
    // ------------------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> parameters = StandInHttp.readParameters(exchange);

            if (path.equals("/getUserImage")) {
                serveUserImage(exchange, parameters);
                return;
            }

            int status = 200;
            Object reply;
            try {
                synchronized (this) {
                    reply = dispatch(path, exchange.getRequestMethod(), parameters);
                }
            } catch (Refusal refusal) {
                status = refusal.status;
                reply = StandInHttp.errorReply(refusal.getMessage());
            }

            StandInHttp.sendJson(exchange, status, reply);
        } catch (RuntimeException e) {
            StandInHttp.sendJson(exchange, 500, StandInHttp.errorReply("Server error: " + e));
        } finally {
            exchange.close();
        }
    }

    private Map<String, Object> dispatch(String path, String method, Map<String, String> p) throws Refusal {
        switch (path) {
            case "/api/loginUser":
                return loginUser(p);
            case "/api/checkAdvertiserApp":
                return checkAdvertiserApp(path, p);
            case "/standin/addVerifiablePurchase":
                addVerifiablePurchase(required(p, "transactionId"), required(p, "productId"));
                return success();
            case "/standin/chargeGameToken":
                return chargeGameTokenForRequest(p);
            case "/standin/recordRating":
                recordRating(parseLong(required(p, "userId"), "userId"), required(p, "appGroupName"), (int) parseLong(required(p, "rating"), "rating"));
                return success();
            default:
                break;
        }

        if (!path.startsWith("/api/")) {
            throw new Refusal(404, "Unknown endpoint " + path + ".");
        }

        boolean post = path.equals("/api/saveUserKeyValueText") || path.equals("/api/submitAbuseReport");
        if (post != "POST".equalsIgnoreCase(method)) {
            throw new Refusal(405, path + " takes " + (post ? "POST" : "GET") + ".");
        }

        UserRecord user = authenticatedUser(p);
        if (user == null) {
            throw new Refusal(401, "You are not logged in.");
        }
        String appGroupName = required(p, "appGroupName");

        switch (path) {
            case "/api/linkServiceAccount":
                return linkServiceAccount(user, p);
            case "/api/updateUser":
                return updateUser(user, p);
            case "/api/addUserProperty":
                user.properties.put(required(p, "propertyName"), required(p, "value"));
                return success();
            case "/api/removeUserProperty":
                user.properties.remove(required(p, "propertyName"));
                return success();
            case "/api/getUserRating":
                return getUserRating(user, appGroupName);
            case "/api/getUserRatingReport":
                return getUserRatingReport(user, appGroupName);
            case "/api/submitAbuseReport":
                return submitAbuseReport(user, p);
            case "/api/saveUserKeyValueText":
                user.keyValueTexts.put(required(p, "key"), required(p, "value"));
                return success();
            case "/api/readUserKeyValueText":
                return readUserKeyValueText(user, p);
            case "/api/deleteUser":
                return deleteUser(user, p);
            case "/api/addDeviceAppProperty":
                user.deviceAppProperties.computeIfAbsent(required(p, "deviceUniqueId") + " " + required(p, "appUniqueId"), k -> new LinkedHashMap<>())
                        .put(required(p, "propertyName"), required(p, "value"));
                return success();
            case "/api/getFriends":
                return getFriends(user);
            case "/api/generateFriendRequest":
                return generateFriendRequest(user);
            case "/api/acceptFriendRequest":
                return acceptFriendRequest(user, p);
            case "/api/unfriendUser":
                return unfriendUser(user, p);
            case "/api/updateServiceFriends":
                return updateServiceFriends(user, p);
            case "/api/getTokenData":
                return getTokenData(user, appGroupName);
            case "/api/syncTokenPurchase":
                return syncTokenPurchase(user, appGroupName, p);
            default:
                throw new Refusal(404, "Unknown endpoint " + path + ".");
        }
    }

    // Login and service accounts

    private Map<String, Object> loginUser(Map<String, String> p) throws Refusal {
        String serviceName = required(p, "serviceName");
        String serviceUserId = verifiedServiceUserId(serviceName, p);
        String appGroupName = required(p, "appGroupName");
        boolean createUserIfNeeded = "true".equals(p.get("createUserIfNeeded"));

        Map<String, Object> reply = new LinkedHashMap<>();
        Long existingUserId = userIdsByServiceIdentity.get(serviceIdentity(serviceName, serviceUserId));
        UserRecord user = (existingUserId != null) ? users.get(existingUserId) : null;
        boolean newUser = false;

        if (user == null) {
            if (!createUserIfNeeded) {
                reply.put("userExists", Boolean.FALSE);
                return reply;
            }

            user = new UserRecord(nextUserId++, newToken());
            String proposedName = (p.get("newUserDisplayName") != null) ? p.get("newUserDisplayName").trim() : "";
            user.displayName = (displayNameError(proposedName) == null) ? proposedName : "Player " + user.id;
            users.put(user.id, user);
            addServiceAccount(user, serviceName, serviceUserId, p.get("serviceUserName"));
            newUser = true;
        } else {
            // The device is logged in as someone else: the client asks before switching.
            UserRecord deviceUser = authenticatedUser(p);
            if (deviceUser != null && deviceUser.id != user.id) {
                reply.put("loginWarning", String.format("You are logged in as %s. This %s login belongs to the account %s, so continuing will switch to that account.",
                        deviceUser.displayName, serviceDisplayName(serviceName), user.displayName));
            }

            if (p.get("serviceUserName") != null && !p.get("serviceUserName").isEmpty()) {
                user.serviceAccounts.get(serviceName).put("name", p.get("serviceUserName"));
            }
        }

        if (p.get("email") != null) {
            user.email = p.get("email");
        }
        if (p.get("imageURL") != null) {
            user.imageURL = p.get("imageURL");
        }
        tokenAccount(user, appGroupName);

        reply.put("userExists", Boolean.TRUE);
        reply.put("newUser", newUser);
        reply.put("user", userJson(user));
        return reply;
    }

    private Map<String, Object> linkServiceAccount(UserRecord user, Map<String, String> p) throws Refusal {
        String serviceName = required(p, "serviceName");
        String serviceUserId = verifiedServiceUserId(serviceName, p);
        Long ownerId = userIdsByServiceIdentity.get(serviceIdentity(serviceName, serviceUserId));

        Map<String, Object> reply = new LinkedHashMap<>();
        if (ownerId != null && ownerId != user.id) {
            reply.put("linkServiceAccountError", String.format("This %s login is already used by another account.", serviceDisplayName(serviceName)));
        } else if (ownerId == null && user.serviceAccounts.containsKey(serviceName)) {
            reply.put("linkServiceAccountError", String.format("Your account is already linked to a different %s login.", serviceDisplayName(serviceName)));
        } else {
            if (ownerId == null) {
                addServiceAccount(user, serviceName, serviceUserId, p.get("serviceUserName"));
            }
            reply.put("user", userJson(user));
        }
        return reply;
    }

    /**
     * The service user id that the sign-in's token proves. The sign-in stand-ins give the token
     * of a setting (Facebook: serviceAuthenticationJson.accessToken, Google: .idToken) and derive
     * the user from it as UUID.nameUUIDFromBytes of its UTF-8 bytes; a serviceUserId sent along
     * must be that one.
     */
    private String verifiedServiceUserId(String serviceName, Map<String, String> p) throws Refusal {
        String tokenName;
        if (serviceName.equals("facebook")) {
            tokenName = "accessToken";
        } else if (serviceName.equals("google")) {
            tokenName = "idToken";
        } else {
            throw new Refusal(400, "Unknown sign-in service " + serviceName + ".");
        }

        String token = null;
        String authenticationJson = p.get("serviceAuthenticationJson");
        if (authenticationJson != null) {
            try {
                Object authentication = StandInHttp.parseJson(authenticationJson);
                if (authentication instanceof Map && ((Map<?, ?>) authentication).get(tokenName) instanceof String) {
                    token = (String) ((Map<?, ?>) authentication).get(tokenName);
                }
            } catch (IllegalArgumentException e) {
                throw new Refusal(400, "serviceAuthenticationJson is not JSON.");
            }
        }
        if (token == null || token.isEmpty()) {
            throw new Refusal(401, String.format("The %s login could not be verified.", serviceDisplayName(serviceName)));
        }

        String serviceUserId = UUID.nameUUIDFromBytes(token.getBytes(StandardCharsets.UTF_8)).toString();
        String claimedServiceUserId = p.get("serviceUserId");
        if (claimedServiceUserId != null && !claimedServiceUserId.isEmpty() && !claimedServiceUserId.equals(serviceUserId)) {
            throw new Refusal(401, String.format("The %s login could not be verified.", serviceDisplayName(serviceName)));
        }
        return serviceUserId;
    }

    private void addServiceAccount(UserRecord user, String serviceName, String serviceUserId, String serviceUserName) {
        Map<String, String> serviceAccount = new LinkedHashMap<>();
        serviceAccount.put("serviceName", serviceName);
        serviceAccount.put("serviceUserId", serviceUserId);
        serviceAccount.put("name", (serviceUserName != null && !serviceUserName.isEmpty()) ? serviceUserName : serviceDisplayName(serviceName) + " user");
        user.serviceAccounts.put(serviceName, serviceAccount);
        userIdsByServiceIdentity.put(serviceIdentity(serviceName, serviceUserId), user.id);
    }

    // Profile

    private Map<String, Object> updateUser(UserRecord user, Map<String, String> p) throws Refusal {
        requireSelf(user, p, "id");

        Map<String, Object> reply = new LinkedHashMap<>();
        String displayName = p.get("displayName");
        if (displayName != null) {
            String error = displayNameError(displayName.trim());
            if (error != null) {
                reply.put("displayNameError", error);
                return reply;
            }
            user.displayName = displayName.trim();
        }

        reply.put("user", userJson(user));
        return reply;
    }

    /**
     * Null when the (trimmed) name is allowed, otherwise the message the app shows.
     */
    static String displayNameError(String displayName) {
        if (displayName.isEmpty()) {
            return "Your display name can't be empty.";
        }
        if (displayName.codePointCount(0, displayName.length()) > MaxDisplayNameLength) {
            return String.format("Your display name can't be longer than %d characters.", MaxDisplayNameLength);
        }
        for (int i = 0; i < displayName.length(); i++) {
            if (Character.isISOControl(displayName.charAt(i))) {
                return "Your display name contains characters that aren't allowed.";
            }
        }
        return null;
    }

    private Map<String, Object> deleteUser(UserRecord user, Map<String, String> p) throws Refusal {
        requireSelf(user, p, "id");

        users.remove(user.id);
        userIdsByServiceIdentity.values().removeIf(id -> id == user.id);
        friendRequestSendersByCode.values().removeIf(id -> id == user.id);
        for (UserRecord other : users.values()) {
            other.friendIds.remove(user.id);
        }

        return success();
    }

    private Map<String, Object> readUserKeyValueText(UserRecord user, Map<String, String> p) throws Refusal {
        Map<String, Object> reply = new LinkedHashMap<>();
        String value = user.keyValueTexts.get(required(p, "key"));
        if (value != null) {
            reply.put("value", value);
        }
        return reply;
    }

    private Map<String, Object> submitAbuseReport(UserRecord user, Map<String, String> p) throws Refusal {
        requireSelf(user, p, "userId");

        long reportedUserId = parseLong(required(p, "reportedUserId"), "reportedUserId");
        if (!users.containsKey(reportedUserId)) {
            throw new Refusal(400, "The reported user does not exist.");
        }
        String abuseTypeName = required(p, "abuseTypeName");
        if (!AbuseTypeNames.contains(abuseTypeName)) {
            throw new Refusal(400, "Unknown abuse type " + abuseTypeName + ".");
        }

        Map<String, String> report = new LinkedHashMap<>();
        report.put("userId", Long.toString(user.id));
        report.put("reportedUserId", Long.toString(reportedUserId));
        report.put("abuseTypeName", abuseTypeName);
        if (p.get("additionalInfo") != null) {
            report.put("additionalInfo", p.get("additionalInfo"));
        }
        if (p.get("chatTranscript") != null) {
            report.put("chatTranscript", p.get("chatTranscript"));
        }
        abuseReports.add(report);

        return success();
    }

    // Ratings

    private Map<String, Object> getUserRating(UserRecord user, String appGroupName) {
        List<Map<String, Object>> history = user.ratingHistories.getOrDefault(appGroupName, new ArrayList<>());

        Map<String, Object> userRating = new LinkedHashMap<>();
        userRating.put("rating", history.isEmpty() ? 0 : history.get(history.size() - 1).get("rating"));
        userRating.put("ratedGames", history.size());

        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("userRating", userRating);
        return reply;
    }

    private Map<String, Object> getUserRatingReport(UserRecord user, String appGroupName) {
        List<Map<String, Object>> history = user.ratingHistories.getOrDefault(appGroupName, new ArrayList<>());

        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("ratings", new ArrayList<>(history));
        reply.put("currentRating", history.isEmpty() ? 0 : history.get(history.size() - 1).get("rating"));
        return reply;
    }

    // Friends

    private Map<String, Object> getFriends(UserRecord user) {
        List<UserRecord> friends = new ArrayList<>();
        for (long friendId : user.friendIds) {
            UserRecord friend = users.get(friendId);
            if (friend != null) {
                friends.add(friend);
            }
        }
        friends.sort(Comparator.comparing((UserRecord friend) -> friend.displayName.toLowerCase()).thenComparingLong(friend -> friend.id));

        List<Map<String, Object>> friendInfos = new ArrayList<>();
        for (UserRecord friend : friends) {
            friendInfos.add(friendInfoJson(friend));
        }

        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("friendInfos", friendInfos);
        return reply;
    }

    private Map<String, Object> generateFriendRequest(UserRecord user) {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        StringBuilder code = new StringBuilder();
        for (byte b : bytes) {
            code.append(String.format("%02x", b & 0xff));
        }
        friendRequestSendersByCode.put(code.toString(), user.id);

        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("friendRequestUniqueId", code.toString());
        reply.put("friendRequestURL", FriendRequestUrlBase + "?" + code);
        return reply;
    }

    /**
     * A request's code is used once: accepting makes both users friends.
     */
    private Map<String, Object> acceptFriendRequest(UserRecord user, Map<String, String> p) throws Refusal {
        String code = required(p, "friendRequestUniqueId");
        Long senderId = friendRequestSendersByCode.get(code);
        UserRecord sender = (senderId != null) ? users.get(senderId) : null;

        Map<String, Object> reply = new LinkedHashMap<>();
        if (sender == null) {
            reply.put("errorMessage", "This friend request is no longer valid.");
        } else if (sender.id == user.id) {
            reply.put("errorMessage", "You can't accept your own friend request.");
        } else {
            friendRequestSendersByCode.remove(code);
            user.friendIds.add(sender.id);
            sender.friendIds.add(user.id);
            reply.put("friendInfo", friendInfoJson(sender));
        }
        return reply;
    }

    private Map<String, Object> unfriendUser(UserRecord user, Map<String, String> p) throws Refusal {
        long friendId = parseLong(required(p, "unfriendUserId"), "unfriendUserId");

        user.friendIds.remove(friendId);
        UserRecord friend = users.get(friendId);
        if (friend != null) {
            friend.friendIds.remove(user.id);
        }
        return success();
    }

    /**
     * Befriends the users linked to the given accounts at the service (the user's friends there).
     */
    private Map<String, Object> updateServiceFriends(UserRecord user, Map<String, String> p) throws Refusal {
        String serviceName = required(p, "serviceName");
        String serviceUserIds = p.get("serviceUserIds");

        int added = 0;
        if (serviceUserIds != null) {
            for (String serviceUserId : serviceUserIds.split(",")) {
                Long friendId = userIdsByServiceIdentity.get(serviceIdentity(serviceName, serviceUserId.trim()));
                UserRecord friend = (friendId != null) ? users.get(friendId) : null;
                if (friend != null && friend.id != user.id && user.friendIds.add(friend.id)) {
                    friend.friendIds.add(user.id);
                    added++;
                }
            }
        }

        Map<String, Object> reply = success();
        reply.put("friendsAdded", added);
        return reply;
    }

    private Map<String, Object> friendInfoJson(UserRecord friend) {
        Map<String, Object> friendInfo = new LinkedHashMap<>();
        friendInfo.put("userId", friend.id);
        friendInfo.put("displayName", friend.displayName);

        if (!friend.serviceAccounts.isEmpty()) {
            Map<String, String> serviceAccount = friend.serviceAccounts.values().iterator().next();
            friendInfo.put("serviceName", serviceAccount.get("serviceName"));
            friendInfo.put("serviceUserName", serviceAccount.get("name"));
        }
        return friendInfo;
    }

    // Tokens

    private Map<String, Object> getTokenData(UserRecord user, String appGroupName) {
        TokenAccount account = tokenAccount(user, appGroupName);

        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("availableTokens", account.availableTokens);
        reply.put("unlimitedTokens", account.unlimitedTokens);

        if (!account.unlimitedTokens && account.availableTokens < TokenRegenerationLimit) {
            long elapsed = clock.millis() - account.regenerationStartMillis;
            reply.put("secondsUntilNextTokenRegen", (TokenRegenerationMillis - elapsed + 999) / 1000);
            reply.put("nextTokenProgress", (double) elapsed / TokenRegenerationMillis);
        }
        return reply;
    }

    /**
     * Credits a purchase once, and only one declared valid (addVerifiablePurchase) for the same
     * product, whose token count the product id gives. Sending a credited purchase again answers
     * success without crediting it again, so the client can mark it verified.
     */
    private Map<String, Object> syncTokenPurchase(UserRecord user, String appGroupName, Map<String, String> p) throws Refusal {
        String transactionId = required(p, "transactionId");
        String productId = required(p, "productId");
        parseLong(required(p, "timestamp"), "timestamp");
        long tokenCount = parseLong(required(p, "tokenCount"), "tokenCount");

        Matcher matcher = TokenProductIdPattern.matcher(productId);
        if (!matcher.matches() || Long.parseLong(matcher.group(2)) != tokenCount || tokenCount <= 0) {
            throw new Refusal(400, "Invalid token product " + productId + ".");
        }

        TokenAccount account = tokenAccount(user, appGroupName);
        Map<String, Object> reply = success();

        Long creditedUserId = creditedPurchaseUserIds.get(transactionId);
        if (creditedUserId != null) {
            if (creditedUserId != user.id) {
                throw new Refusal(409, "This purchase was already credited to another account.");
            }
            reply.put("alreadyCredited", Boolean.TRUE);
            reply.put("availableTokens", account.availableTokens);
            return reply;
        }

        if (!productId.equals(verifiablePurchaseProductIds.get(transactionId))) {
            throw new Refusal(402, "The purchase could not be verified.");
        }

        creditedPurchaseUserIds.put(transactionId, user.id);
        account.availableTokens += (int) tokenCount;

        reply.put("tokensCredited", tokenCount);
        reply.put("availableTokens", account.availableTokens);
        return reply;
    }

    private Map<String, Object> chargeGameTokenForRequest(Map<String, String> p) throws Refusal {
        UserRecord user = authenticatedUser(p);
        if (user == null) {
            throw new Refusal(401, "Unknown user or authentication token.");
        }
        String appGroupName = required(p, "appGroupName");

        if (!chargeGameToken(user.id, appGroupName)) {
            throw new Refusal(402, "Out of tokens.");
        }

        Map<String, Object> reply = success();
        reply.put("availableTokens", tokenAccount(user, appGroupName).availableTokens);
        return reply;
    }

    /**
     * The user's account in the app group, created with the starting tokens, after regeneration.
     */
    private TokenAccount tokenAccount(UserRecord user, String appGroupName) {
        long now = clock.millis();
        TokenAccount account = user.tokenAccounts.get(appGroupName);
        if (account == null) {
            account = new TokenAccount();
            account.regenerationStartMillis = now;
            user.tokenAccounts.put(appGroupName, account);
        }

        if (account.availableTokens < TokenRegenerationLimit) {
            long regenerated = (now - account.regenerationStartMillis) / TokenRegenerationMillis;
            if (regenerated > 0) {
                long room = TokenRegenerationLimit - account.availableTokens;
                account.availableTokens += (int) Math.min(regenerated, room);
                account.regenerationStartMillis = (regenerated >= room) ? now : account.regenerationStartMillis + regenerated * TokenRegenerationMillis;
            }
        }
        return account;
    }

    // Signed requests

    private Map<String, Object> checkAdvertiserApp(String path, Map<String, String> p) throws Refusal {
        String rejection = apiSignature.check(path, p, clock.millis());
        if (rejection != null) {
            throw new Refusal(403, rejection);
        }
        required(p, "googlePlayUniqueId");

        Map<String, String> accepted = new LinkedHashMap<>(p);
        accepted.put("path", path);
        signedRequests.add(accepted);
        return success();
    }

    // Images

    private void serveUserImage(HttpExchange exchange, Map<String, String> p) throws IOException {
        long userId;
        int size;
        try {
            userId = Long.parseLong(p.get("imageUserId"));
            size = Integer.parseInt(p.get("size"));
        } catch (NumberFormatException e) {
            StandInHttp.sendJson(exchange, 400, StandInHttp.errorReply("imageUserId and size must be numbers."));
            return;
        }

        boolean known;
        synchronized (this) {
            known = users.containsKey(userId);
        }
        if (!known) {
            StandInHttp.sendJson(exchange, 404, StandInHttp.errorReply("No such user."));
            return;
        }
        StandInHttp.send(exchange, 200, "image/png", StandInHttp.userImagePng(userId, size));
    }

    // Helpers

    /**
     * The user whose id and token the request carries (userId, userAuthenticationToken), or null.
     */
    private UserRecord authenticatedUser(Map<String, String> p) {
        String userId = p.get("userId");
        String token = p.get("userAuthenticationToken");
        if (userId == null || token == null) {
            return null;
        }

        try {
            UserRecord user = users.get(Long.parseLong(userId));
            return (user != null && user.authenticationToken.equals(token)) ? user : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void requireSelf(UserRecord user, Map<String, String> p, String name) throws Refusal {
        if (parseLong(required(p, name), name) != user.id) {
            throw new Refusal(403, "You can only change your own account.");
        }
    }

    private Map<String, Object> userJson(UserRecord user) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", user.id);
        json.put("username", user.username);
        json.put("displayName", user.displayName);
        json.put("properties", new LinkedHashMap<>(user.properties));

        List<Map<String, String>> serviceAccounts = new ArrayList<>();
        for (Map<String, String> serviceAccount : user.serviceAccounts.values()) {
            serviceAccounts.add(new LinkedHashMap<>(serviceAccount));
        }
        json.put("serviceAccounts", serviceAccounts);

        Map<String, Object> appGroupUsers = new LinkedHashMap<>();
        for (String appGroupName : user.tokenAccounts.keySet()) {
            Map<String, Object> appGroupUser = new LinkedHashMap<>();
            appGroupUser.put("appGroupName", appGroupName);
            appGroupUsers.put(appGroupName, appGroupUser);
        }
        json.put("appGroupUsers", appGroupUsers);

        json.put("userAuthenticationToken", user.authenticationToken);
        return json;
    }

    private static Map<String, Object> success() {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", Boolean.TRUE);
        return reply;
    }

    private static String required(Map<String, String> p, String name) throws Refusal {
        String value = p.get(name);
        if (value == null) {
            throw new Refusal(400, "Missing parameter " + name + ".");
        }
        return value;
    }

    private static long parseLong(String value, String name) throws Refusal {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new Refusal(400, name + " must be a number.");
        }
    }

    private static String serviceIdentity(String serviceName, String serviceUserId) {
        return serviceName + ":" + serviceUserId;
    }

    private static String serviceDisplayName(String serviceName) {
        switch (serviceName) {
            case "facebook":
                return "Facebook";
            case "google":
                return "Google";
            default:
                return serviceName.isEmpty() ? serviceName : Character.toUpperCase(serviceName.charAt(0)) + serviceName.substring(1);
        }
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Arguments: [port, default 8443]; the key store comes from the standin.keyStore and
     * standin.keyStorePassword properties, the API keys from the app's key resources.
     */
    public static void main(String[] args) throws Exception {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : DefaultPort;

        new AccountApiStandIn(port).start();
        System.out.println("Account API stand-in on port " + port);
    }
}
