/*
 * Exercises the multiplayer client end to end against local config, account and game servers that
 * setup starts on fixed ports. Setup then refreshes the app config, builds the account and
 * multiplayer objects through the dependency injector, logs in and connects, waiting through
 * idleUntil because network answers are delivered on the main looper. A dynamic proxy records each
 * call the client makes to its UI delegate and starts games when asked, and a notification
 * observer hands AI players' turns back to the delegate, so games advance with no screens. Helpers
 * browse rooms, sit, start a game and compare the client's deal with the server's; OtherPlayer
 * speaks the wire protocol over its own socket as a second user.
 */
package com.ixdaria.multiplayer;

import android.os.Handler;
import android.os.Looper;

import com.ixdaria.accountclient.AccountLoginError;
import com.ixdaria.accountclient.AccountObjectFactory;
import com.ixdaria.accountclient.AccountService;
import com.ixdaria.accountclient.authenticator.ServiceAccountProperties;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AstarApplication;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.util.CompletionHandler;
import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.CardGameAsynchronousAIPlayer;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.cardgame.euchre.EuchreAIEngine;
import com.ixdaria.cardgame.euchre.EuchreGame;
import com.ixdaria.cardgame.euchre.EuchreGameOptions;
import com.ixdaria.cardgame.euchre.EuchreHand;
import com.ixdaria.cardgame.euchre.EuchreKeyedObjectFactory;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.json.JsonSerializer;
import com.ixdaria.multiplayer.GameMessage.Type;
import com.ixdaria.multiplayer.state.MatchmakingPoolInfo;
import com.ixdaria.multiplayer.state.RoomInfo;
import com.ixdaria.multiplayer.state.TableInfo;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.janoside.json.JsonObject;

import java.io.DataInputStream;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.AccountApiStandIn;
import standin.ConfigStandIn;
import standin.GameServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Online play against the stand-in servers, with the app's objects built as CardGameApplication
 * builds them. The screens (MultiplayerUIDelegate, the Euchre delegate's UI player and the game
 * screen's action-request handler) are not in the build yet, so the test stands in for them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AstarApplication.class)
public class MultiplayerJobsTest {

    private ConfigStandIn configServer;
    private AccountApiStandIn accounts;
    private GameServerStandIn gameServer;

    /**
     * A synchronized wrapper; the helpers that iterate it also lock it, because iterating such a
     * list is not covered by the wrapper's own locking.
     */
    private final List<Notification> posted = Collections.synchronizedList(new ArrayList<>());
    /**
     * Names of every proxy method called, in call order, duplicates kept.
     */
    private final List<String> screenCalls = new ArrayList<>();
    private MultiplayerController<EuchreGame> controller;
    private MultiplayerState state;
    private TestEuchreDelegate delegate;
    private AccountService accountService;

    /** The local player as the game screen has it: the actions it is offered. */
    static class TestHumanPlayer extends Player {
        /**
         * Set when a turn is offered and cleared by the test, so a non-null value marks a turn
         * still waiting for a play.
         */
        List<Action> offeredActions;

        @Override
        public void makePlayInGame(CardGame<?, ?> game, List<Action> actions) {
            // Only records the actions: no play is made, so the game waits until the test calls
            // playAction.
            offeredActions = actions;
        }
    }

    /** EuchreMultiplayerDelegate, with the test's local player in place of the UI's. */
    static class TestEuchreDelegate extends BaseMultiplayerDelegate<EuchreGame, EuchreGameOptions> {
        /**
         * Replaced on every createLocalPlayer call; tests read it to reach the user's seat.
         */
        TestHumanPlayer localPlayer;

        @Override
        public EuchreGameOptions createGameOptions(Map<String, Object> options) {
            return new EuchreGameOptions(options);
        }

        @Override
        public JsonSerializer createGameSerializer() {
            JsonSerializer serializer = new JsonSerializer();
            serializer.setObjectFactory(new EuchreKeyedObjectFactory());
            // The delegate itself receives the unarchiver callbacks while a game is read from
            // JSON.
            serializer.setJsonUnarchiverDelegate(this);
            return serializer;
        }

        @Override
        public Player createLocalPlayer() {
            localPlayer = new TestHumanPlayer();
            return localPlayer;
        }

        @Override
        public Player createNetworkedPlayer(boolean computerControlled) {
            // Every remote seat gets an AI engine and is marked networked; the AI flag follows
            // computerControlled, so a remote human seat is networked but not AI.
            CardGameAsynchronousAIPlayer player = new CardGameAsynchronousAIPlayer(new EuchreAIEngine());
            player.setNetworked(true);
            player.setAi(computerControlled);
            return player;
        }
    }

    /** A second player at another device, speaking the protocol directly. */
    public static class OtherPlayer {
        public final long userId;
        public final String authenticationToken;
        final Socket socket;
        final DataInputStream in;

        /**
         * Order matters: account login over HTTPS first for the id and token, then a TLS socket, a
         * Login message, and a blocking wait for LoginResult.
         */
        public OtherPlayer(String idToken, String name) throws Exception {
            // Signs up at the account API as the app's AccountService does.
            String authentication = URLEncoder.encode("{\"idToken\":\"" + idToken + "\"}", StandardCharsets.UTF_8);
            URL url = new URL("https://account-api.example:8443/api/loginUser?serviceName=google&createUserIfNeeded=true&appGroupName="
                    + AndroidUtils.getAppGroupName() + "&newUserDisplayName=" + name + "&serviceAuthenticationJson=" + authentication);
            // Reads the whole response and keeps only the user object's id and authentication
            // token.
            JsonObject user = new JsonObject(new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8)).getJsonObject("user");
            userId = user.getLong("id");
            authenticationToken = user.getString("userAuthenticationToken");

            socket = SSLSocketFactory.getDefault().createSocket("game-server.example", 7443);
            // A 10-second read timeout makes await fail with an exception instead of blocking
            // forever when the expected message never comes.
            socket.setSoTimeout(10000);
            in = new DataInputStream(socket.getInputStream());
            send(GameMessage.create(Type.Login, "userId", userId, "userAuthenticationToken", user.getString("userAuthenticationToken"),
                    "clientUuid", "device-of-" + name, "appGroupName", AndroidUtils.getAppGroupName()));
            await(Type.LoginResult);
        }

        public void send(GameMessage message) throws Exception {
            socket.getOutputStream().write(message.toFrame());
        }

        /**
         * Reads frames in order and drops every one of another type, so a message skipped while
         * waiting cannot be read later.
         */
        public GameMessage await(Type type) throws Exception {
            GameMessage message;
            do {
                message = GameServerStandIn.readMessage(in);
            } while (message.getType() != type);
            return message;
        }
    }

    @Before
    public void enterMultiplayer() throws Exception {
        // All three servers start before any app object is used; the game server is given the
        // accounts instance, whose tokens a later test reads.
        configServer = new ConfigStandIn(443, Path.of("stubs/server/config").toAbsolutePath(), "target/standin/standin.p12", "standin");
        configServer.start();
        accounts = new AccountApiStandIn(8443);
        accounts.start();
        gameServer = new GameServerStandIn(7443, accounts);
        gameServer.start();

        NotificationCenter notificationCenter = DependencyInjector.getObjectWithGlobalId("NotificationCenter");
        // Observes every notification name; postedNames and userInfoOfLast search this list.
        notificationCenter.addObserver(posted::add, null);
        AppConfig appConfig = DependencyInjector.getObjectWithGlobalId("AppConfig");
        List<Boolean> refreshed = new ArrayList<>();
        // The completion result is only counted, not checked: the wait ends once the refresh has
        // answered at all.
        appConfig.refresh(refreshed::add);
        idleUntil(() -> refreshed.size() == 1);

        // As CardGameApplication: the screens' delegate, the account and multiplayer objects, then the game's delegate.
        MultiplayerUiDelegate<?> screens = screens();
        // The same proxy serves both the multiplayer and the account UI roles.
        DependencyInjector.registerObject(screens, "MultiplayerUIDelegate");
        DependencyInjector.registerObject(screens, "AccountUIDelegate");
        // The factories run after the two delegates are registered; the controller, state and
        // account service are fetched only after the factories.
        AccountObjectFactory.createObjects();
        MultiplayerObjectFactory.createObjects();
        delegate = new TestEuchreDelegate();
        controller = DependencyInjector.getObjectWithGlobalId("MultiplayerController");
        state = DependencyInjector.getObjectWithGlobalId("MultiplayerState");
        accountService = DependencyInjector.getObjectWithGlobalId("AccountService");

        // As the game screen's PlayerDidReceiveActionRequestNotificationHandler, once it has shown the turn.
        notificationCenter.addObserver(notification -> {
            Player player = (Player) notification.getUserInfoKey(CardGameNotifications.UserInfoPlayerKey);
            // Only AI-class players of the current game are handed on; the local player is a
            // TestHumanPlayer, so its turns stay with the test.
            if (notification.getObject() == state.getGame() && player instanceof CardGameAsynchronousAIPlayer) {
                // Posted rather than called inline, so the delegate runs at the next looper idle,
                // after the notification has been delivered.
                new Handler(Looper.getMainLooper()).post(() -> delegate.playerIsAwaitingPlayInUI(player));
            }
        }, "PlayerDidReceiveActionRequestNotification");

        // The account: signed in with Google (the sign-in stand-in's identity for the token).
        List<Boolean> loggedIn = new ArrayList<>();
        accountService.loginUser("google", new ServiceAccountProperties(null, "Pat", null, null, "Pat"), true, Map.of("idToken", "pat-id-token"),
                new AccountService.LoginUserCompletionHandler() {
                    @Override
                    public void onSuccess(boolean newUser) {
                        loggedIn.add(true);
                    }

                    @Override
                    public void onFailure(AccountLoginError error) {
                        loggedIn.add(false);
                    }

                    @Override
                    public void onWarning() {
                    }
                });
        // Success adds true and failure false, while onWarning adds nothing, so a warning alone
        // would make this wait fail.
        idleUntil(() -> loggedIn.size() == 1);
        assertEquals(Arrays.asList(true), loggedIn);

        // Connecting needs the logged-in account from the step above.
        controller.connectMultiplayer();
        idleUntil(controller::isMultiplayerActive);
    }

    @After
    public void stopServers() {
        // Disconnects while the servers still run, then stops them in the reverse of their start
        // order.
        controller.disconnectMultiplayer();
        gameServer.stop();
        accounts.stop();
        configServer.stop();
        DependencyInjector.reset();
    }

    @Test
    public void connectsAndLogsInWithTheAccount() {
        // containsAll checks presence only, not order or count.
        assertTrue(postedNames().containsAll(Arrays.asList("ConnectedToServerNotification", "EnterMultiplayerNotification")));
        assertFalse(state.isPlayerDisconnected());
    }

    @Test
    public void browsesRoomsJoinsOneAndSeesItsTables() throws Exception {
        List<RoomInfo> rooms = browseRooms();
        // The first three rooms must come back in exactly this order.
        assertEquals(Arrays.asList("Casual", "Social", "Expert"), Arrays.asList(rooms.get(0).getName(), rooms.get(1).getName(), rooms.get(2).getName()));

        controller.joinRoom(rooms.get(1).getUniqueId());
        // A joined room's tables arrive in a later update; four is the count every room is
        // expected to have.
        idleUntil(() -> state.getCurrentRoomTables().size() == 4);

        assertTrue(postedNames().containsAll(Arrays.asList("MultiplayerRoomJoinedNotification", "MultiplayerRoomTablesUpdatedNotification")));
        assertEquals("Social", state.getCurrentRoom().getName());
        for (TableInfo table : state.getCurrentRoomTables()) {
            assertEquals(rooms.get(1).getUniqueId(), table.getRoomUniqueId());
            // A freshly joined room's tables are all open and empty.
            assertTrue(table.isAvailable() && table.getPlayers().isEmpty());
        }
    }

    @Test
    public void sitsGetsReadyAndTheGameStartsWithTheUserAtTheirSeat() throws Exception {
        TableInfo table = sitAtTable(PlayerPosition.West);
        assertEquals(PlayerPosition.West, state.getSelfPlayerPosition());
        assertTrue(screenCalls.contains("joinMultiplayerTable"));

        EuchreGame game = startGame();
        // A non-null offer shows the first action request reached the local player.
        idleUntil(() -> delegate.localPlayer.offeredActions != null);

        assertSame(delegate.localPlayer, game.playerWithPosition(PlayerPosition.West));
        assertEquals("Pat", delegate.localPlayer.getName());
        for (PlayerPosition position : Arrays.asList(PlayerPosition.South, PlayerPosition.North, PlayerPosition.East)) {
            CardGameAsynchronousAIPlayer player = (CardGameAsynchronousAIPlayer) game.playerWithPosition(position);
            assertTrue(player.isNetworked() && player.isAi());
        }
        // Client and server must agree on scores, stage, trump, tricks and every seat's cards.
        assertEquals(deal(gameServer.getGame(table.getUuid())), deal(game));
        // Starting the game costs the user exactly one token at the account server.
        assertEquals(AccountApiStandIn.StartingTokens - 1, accounts.getAvailableTokens(accountService.getCurrentUserId(), AndroidUtils.getAppGroupName()));
    }

    @Test
    public void theUsersActionsReachTheServerAndTheAiActionsComeBackAndArePlayed() throws Exception {
        TableInfo table = sitAtTable(PlayerPosition.South);
        EuchreGame game = startGame();

        // At each of the user's turns the server waits for them, having played the AI seats' turns
        // and the user's earlier actions (the last of which may still be on its way), just as the app's game has.
        for (int turn = 0; turn < 4; turn++) {
            // Waits for both the user's turn and full agreement with the server's game, so AI
            // turns and the user's earlier plays have been applied on both ends.
            idleUntil(() -> delegate.localPlayer.offeredActions != null && deal(gameServer.getGame(table.getUuid())).equals(deal(game)));

            Action action = delegate.localPlayer.offeredActions.get(0);
            // Cleared before playing so the next offer can be told apart from this one.
            delegate.localPlayer.offeredActions = null;
            game.playAction(delegate.localPlayer, action);
        }
    }

    @Test
    public void aChatLineReachesTheOtherSeatAndTheirsComesBack() throws Exception {
        TableInfo table = sitAtTable(PlayerPosition.South);
        OtherPlayer other = new OtherPlayer("ann-id-token", "Ann");
        // The second user takes the seat to the user's left at the same table.
        other.send(GameMessage.create(Type.JoinTable, "tableUuid", table.getUuid(), "position", PlayerPosition.West));
        other.await(Type.TableJoined);

        ChatController chatController = DependencyInjector.getObjectWithGlobalId("ChatController");
        chatController.sendMessage(new ChatMessage("Pat", "Good luck!", accountService.getCurrentUserIdString(), RelativePlayerPosition.Bottom));
        GameMessage line = other.await(Type.Chat);
        // The server relays the line with the sender's name and the text as separate fields.
        assertEquals("Pat: Good luck!", line.getParameterJson().getString("sender") + ": " + line.getParameterJson().getString("message"));

        // The app has seen Ann sit down, so it can place her lines.
        idleUntil(() -> state.getLastPlayerForPosition(PlayerPosition.West) != null);
        other.send(GameMessage.create(Type.Chat, "message", "You too!"));
        idleUntil(() -> chatController.getMessages().size() == 2);

        ChatMessage reply = chatController.getMessages().get(1);
        assertEquals("Ann: You too!", reply.toString());
        assertEquals(Long.toString(other.userId), reply.getSenderId());
        // With the user seated South, West is seen as Left.
        assertEquals(RelativePlayerPosition.Left, reply.getRelativePlayerPosition());
        assertTrue(screenCalls.contains("receivedChatMessage"));
        other.socket.close();
    }

    @Test
    public void anotherPlayerLeavingTheGameIsReplacedByAnAiPlayer() throws Exception {
        TableInfo table = sitAtTable(PlayerPosition.South);
        OtherPlayer other = new OtherPlayer("ann-id-token", "Ann");
        other.send(GameMessage.create(Type.JoinTable, "tableUuid", table.getUuid(), "position", PlayerPosition.North));
        other.await(Type.TableJoined);
        // With the second seat ready, the game starts once the user is ready in startGame.
        other.send(GameMessage.create(Type.ReadyToStart));
        EuchreGame game = startGame();
        // North is a human at the start, so the AI check below shows a replacement.
        assertFalse(game.playerWithPosition(PlayerPosition.North).isAi());

        other.socket.close();
        idleUntil(() -> game.playerWithPosition(PlayerPosition.North).isAi());

        // The client's replacement carries the same name the server gave its own North player.
        assertEquals(gameServer.getGame(table.getUuid()).playerWithPosition(PlayerPosition.North).getName(), game.playerWithPosition(PlayerPosition.North).getName());
        assertTrue(postedNames().contains("MultiplayerGamePlayersUpdatedNotification"));
    }

    @Test
    public void leavesTheTableAndTheRoom() throws Exception {
        TableInfo table = sitAtTable(PlayerPosition.South);

        controller.leaveTable();
        // Checked without waiting: leaving clears the current table at once on the client.
        assertNull(state.getCurrentTable());
        assertTrue(screenCalls.contains("leaveMultiplayerTable"));
        // The server has freed the seat: the room's update of the table shows it empty.
        idleUntil(() -> state.getCurrentRoomTables().stream().anyMatch(t -> t.getUuid().equals(table.getUuid()) && t.getPlayers().isEmpty()));

        String roomUniqueId = state.getCurrentRoom().getUniqueId();
        controller.leaveRoom();
        assertNull(state.getCurrentRoom());
        // The room list fetched after leaving shows nobody left in that room.
        assertEquals(0, browseRooms().stream().filter(room -> room.getUniqueId().equals(roomUniqueId)).findFirst().get().getPlayerCount());
    }

    @Test
    public void joinsAPoolAndIsMatchedAndSeated() throws Exception {
        controller.browsePools();
        idleUntil(() -> postedNames().contains("MultiplayerPoolsUpdatedNotification"));
        // Reads the pool list from the most recent pools notification.
        List<MatchmakingPoolInfo> pools = userInfoOfLast("MultiplayerPoolsUpdatedNotification", "MultiplayerPoolsUpdatedArrayKey");
        Map<String, Object> options = pools.get(0).getOptions();

        controller.joinPool(options);
        // The requested options are held while the request is pending and cleared once seated, as
        // checked below.
        assertEquals(options, state.getAwaitingJoinPoolOptions());
        idleUntil(() -> state.getCurrentTable() != null);

        assertTrue(state.isMatchmaking() && state.getCurrentTable().isMatchmaking());
        assertEquals(PlayerPosition.South, state.getSelfPlayerPosition());
        assertEquals(options, state.getCurrentPoolOptions());
        assertNull(state.getAwaitingJoinPoolOptions());
        assertTrue(postedNames().contains("MultiplayerTableJoinedNotification"));
        // A pool's game starts at once.
        idleUntil(() -> state.getGame() != null);
    }

    @Test
    public void aDroppedConnectionReachesTheClientAsADisconnect() throws Exception {
        // Stopping the game server drops the client's connection from the server side.
        gameServer.stop();
        idleUntil(() -> !controller.isMultiplayerActive());

        assertTrue(state.isPlayerDisconnected());
        assertTrue(postedNames().contains("ExitMultiplayerNotification"));
    }

    // Helpers

    /** Runs the main looper, where the app's network answers arrive, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds of looper idle plus a 25 ms sleep, about 10 seconds plus idle time; the
        // final assert fails the test with a clear message instead of a later null.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    private List<String> postedNames() {
        // Copies the names under the list's lock so callers iterate a private snapshot.
        synchronized (posted) {
            List<String> names = new ArrayList<>();
            for (Notification notification : posted) {
                names.add(notification.getName());
            }
            return names;
        }
    }

    private <T> T userInfoOfLast(String name, String key) {
        synchronized (posted) {
            // Searches from the end so the latest notification of that name wins; returns null if
            // there is none, and the cast is unchecked.
            for (int i = posted.size() - 1; i >= 0; i--) {
                if (posted.get(i).getName().equals(name)) {
                    return (T) posted.get(i).getUserInfoKey(key);
                }
            }
        }
        return null;
    }

    private List<RoomInfo> browseRooms() throws Exception {
        // Counting earlier notifications first keeps an older room list from ending the wait.
        int count = Collections.frequency(postedNames(), "MultiplayerRoomsUpdatedNotification");
        controller.browseRooms();
        idleUntil(() -> Collections.frequency(postedNames(), "MultiplayerRoomsUpdatedNotification") > count);
        return userInfoOfLast("MultiplayerRoomsUpdatedNotification", "MultiplayerRoomsUpdatedArrayKey");
    }

    /** Joins the first room and sits at its first table. */
    private TableInfo sitAtTable(PlayerPosition position) throws Exception {
        // Always room index 0 and table index 0.
        controller.joinRoom(browseRooms().get(0).getUniqueId());
        idleUntil(() -> state.getCurrentRoomTables().size() == 4);

        controller.joinTable(state.getCurrentRoomTables().get(0).getUuid(), position, false);
        idleUntil(() -> state.getCurrentTable() != null);
        return state.getCurrentTable();
    }

    /** Gets ready and waits for the game's first deal. */
    private EuchreGame startGame() throws Exception {
        controller.readyToStart();
        // Waits for both the game and its first hand, since the deal helper reads the current
        // hand.
        idleUntil(() -> state.getGame() != null && state.getGame().getCurrentHand() != null);
        assertTrue(screenCalls.contains("startNewGame"));
        return (EuchreGame) state.getGame();
    }

    /** What both ends of a game must agree on: scores, the hand's stage, trump and tricks, and every seat's cards. */
    private static String deal(EuchreGame game) {
        EuchreHand hand = game.getCurrentHand();
        // E.g. scores 0 and 0 with two completed tricks give a string starting "0-0" and ending
        // that first part with "2".
        StringBuilder deal = new StringBuilder(String.format("%d-%d %s %s %s %d", game.getScore1(), game.getScore2(), hand.getCurrentStage(),
                hand.getTrumpCard(), hand.getTrumpSuit(), hand.getCompletedTricks().size()));
        // Appends every PlayerPosition value, so each seat's cards are compared.
        for (PlayerPosition position : PlayerPosition.values()) {
            deal.append(' ').append(position).append(hand.getHandForPlayer(game.playerWithPosition(position)).getCards());
        }
        return deal.toString();
    }

    /** The app's screens: each call is recorded; the game starts as CardGameLifecycleManager starts it. */
    @SuppressWarnings("unchecked")
    private MultiplayerUiDelegate<EuchreGame> screens() {
        return (MultiplayerUiDelegate<EuchreGame>) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { MultiplayerUiDelegate.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        // Object methods get real answers; the default null would fail on unboxing
                        // for int and boolean results.
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "screens";
                        case "startNewGame":
                            // Starting is posted to the main looper so it runs after this delegate
                            // call has returned.
                            new Handler(Looper.getMainLooper()).post(((EuchreGame) args[0])::startGame);
                            break;
                        case "updateSenderUserImageForChatMessage":
                            ((CompletionHandler) args[1]).onCompleted();
                            break;
                        default:
                            break;
                    }
                    screenCalls.add(method.getName());
                    // Boolean methods answer false because a null cannot be unboxed to boolean;
                    // every other method returns null.
                    return (method.getReturnType() == boolean.class) ? Boolean.FALSE : null;
                });
    }
}
