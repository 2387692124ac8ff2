// Stand-in for the game's room/game server: TLS connections that speak the app's GameMessage frames, with rooms,
// tables, seats and matchmaking pools kept in memory from the requests it gets. Players log in with their account's
// user id and token, checked against the account stand-in's records, which are also charged one token per player and
// game. Empty seats are filled with AI players that run the project's own Euchre game and AI classes; the server plays
// each game itself, deals its decks, applies each player's action and sends it to the other players, sends a pool
// game's results (a rated pool's Elo step, recorded at the account stand-in), and relays chat, friend statuses and
// invites. The app reaches it at the AppConfig keys RoomServerHost/RoomServerPort through the JVM's
// hosts file and trust store (see README), never through an address in the code.
package standin;

import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGameAIPlayer;
import com.ixdaria.cardgame.CardGameAsynchronousAIPlayer;
import com.ixdaria.cardgame.CardGameUtils;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.euchre.EuchreAIEngine;
import com.ixdaria.cardgame.euchre.EuchreGame;
import com.ixdaria.cardgame.euchre.EuchreGameOptions;
import com.ixdaria.cardgame.euchre.EuchreHand;
import com.ixdaria.cardgame.euchre.EuchreUtils;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.json.JsonArchiver;
import com.ixdaria.multiplayer.GameMessage;
import com.ixdaria.multiplayer.GameMessage.Type;
import com.ixdaria.multiplayer.handler.MessageUtils;
import com.ixdaria.notification.NotificationCenter;
import com.ixdaria.notification.SequentialNotifyingNotificationCenter;
import com.janoside.json.JsonObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameServerStandIn {
    private static final Logger logger = LoggerFactory.getLogger("GameServerStandIn");

    public static final int DefaultPort = 7443;

    /** How long a pool waits for more players after its first, before it fills the table with AI. */
    public static final long PoolWaitMillis = 500;

    private static final int TablesPerRoom = 4;

    private final ServerSocket serverSocket;
    private final AccountApiStandIn accounts;
    /** The accept loop and one reader per connection, each on its own thread. */
    private final ExecutorService connections = Executors.newCachedThreadPool();
    /** The pools' matchmaking. */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    // The state, guarded by this.
    private final List<Room> rooms = new ArrayList<>();
    private final List<Pool> pools = new ArrayList<>();
    private final Set<Client> clients = new LinkedHashSet<>();
    private int nextMatchmakingDisplayId = 1;

    private static final class Client {
        final Socket socket;
        long userId;
        String name;
        String clientUuid;
        String appGroupName;
        Room room;
        Table table;

        Client(Socket socket) {
            this.socket = socket;
        }

        void send(GameMessage message) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(message.toFrame());
                out.flush();
            } catch (IOException e) {
                // The reader sees the broken connection and drops the client.
            }
        }
    }

    private static final class Room {
        final String uniqueId;
        final String name;
        final int skillLevel;
        final List<Table> tables = new ArrayList<>();

        Room(String uniqueId, String name, int skillLevel) {
            this.uniqueId = uniqueId;
            this.name = name;
            this.skillLevel = skillLevel;
        }
    }

    private static final class Table {
        final String uuid = UUID.randomUUID().toString();
        final String roomUniqueId;
        final int displayId;
        final Map<String, Object> options;
        final boolean matchmaking;
        final Map<PlayerPosition, Client> seats = new EnumMap<>(PlayerPosition.class);
        final Set<Client> ready = new LinkedHashSet<>();
        boolean publicGame;
        EuchreGame game;

        Table(String roomUniqueId, int displayId, Map<String, Object> options, boolean matchmaking) {
            this.roomUniqueId = roomUniqueId;
            this.displayId = displayId;
            this.options = options;
            this.matchmaking = matchmaking;
        }

        PlayerPosition positionOf(Client client) {
            for (Map.Entry<PlayerPosition, Client> seat : seats.entrySet()) {
                if (seat.getValue() == client) {
                    return seat.getKey();
                }
            }
            return null;
        }
    }

    private static final class Pool {
        final Map<String, Object> options;
        final List<Client> waiting = new ArrayList<>();

        Pool(Map<String, Object> options) {
            this.options = options;
        }
    }

    /**
     * Serves on the port with the key pair of the PKCS12 key store; logins are checked against,
     * and games charged to, the account stand-in's records.
     */
    public GameServerStandIn(int port, String keyStorePath, String keyStorePassword, AccountApiStandIn accounts) throws Exception {
        this.accounts = accounts;
        this.serverSocket = StandInHttp.sslContext(keyStorePath, keyStorePassword).getServerSocketFactory().createServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress("127.0.0.1", port));

        String[][] roomNames = { { "casual", "Casual" }, { "social", "Social" }, { "expert", "Expert" } };
        for (int i = 0; i < roomNames.length; i++) {
            Room room = new Room(roomNames[i][0], roomNames[i][1], i + 1);
            for (int displayId = 1; displayId <= TablesPerRoom; displayId++) {
                room.tables.add(new Table(room.uniqueId, displayId, options(0, 0, 0), false));
            }
            rooms.add(room);
        }
        pools.add(new Pool(options(0, 0, 1)));
        pools.add(new Pool(options(1, 1, 0)));
    }

    /**
     * The build's key store (target/standin/standin.p12, or the standin.keyStore property).
     */
    public GameServerStandIn(int port, AccountApiStandIn accounts) throws Exception {
        this(port, StandInHttp.defaultKeyStorePath(), StandInHttp.defaultKeyStorePassword(), accounts);
    }

    private static Map<String, Object> options(int stickTheDealer, int canadianLoner, int rated) {
        Map<String, Object> options = new LinkedHashMap<>();
        options.put("stickTheDealer", stickTheDealer);
        options.put("canadianLoner", canadianLoner);
        options.put("rated", rated);
        return options;
    }

    public void start() {
        connections.execute(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Client client = new Client(serverSocket.accept());
                    connections.execute(() -> read(client));
                } catch (IOException e) {
                    // Closed by stop().
                }
            }
        });
    }

    /**
     * Closes the server and every connection.
     */
    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // Already closed.
        }
        synchronized (this) {
            for (Client client : new ArrayList<>(clients)) {
                close(client);
            }
        }
        connections.shutdownNow();
        executor.shutdownNow();
    }

    /**
     * The game at the table, for tests to compare with the app's.
     */
    public synchronized EuchreGame getGame(String tableUuid) {
        Table table = findTable(tableUuid);
        return (table != null) ? table.game : null;
    }

    // Connections

    private void read(Client client) {
        synchronized (this) {
            clients.add(client);
        }

        try {
            DataInputStream in = new DataInputStream(client.socket.getInputStream());
            while (true) {
                GameMessage message = readMessage(in);
                synchronized (this) {
                    handle(client, message);
                }
            }
        } catch (IOException e) {
            // The connection ended.
        } catch (RuntimeException e) {
            logger.error("Dropping the connection after a failed message", e);
        } finally {
            synchronized (this) {
                close(client);
            }
        }
    }

    /**
     * Reads the stream's next GameMessage frame.
     */
    public static GameMessage readMessage(DataInputStream in) throws IOException {
        int headerLength = in.readInt();
        int payloadLength = in.readInt();
        byte[] frame = new byte[8 + headerLength + payloadLength];
        ByteBuffer.wrap(frame).putInt(headerLength).putInt(payloadLength);
        in.readFully(frame, 8, headerLength + payloadLength);

        return GameMessage.fromFrame(ByteBuffer.wrap(frame));
    }

    private void close(Client client) {
        if (!clients.remove(client)) {
            return;
        }

        for (Pool pool : pools) {
            pool.waiting.remove(client);
        }
        if (client.table != null) {
            leaveTable(client);
        }
        try {
            client.socket.close();
        } catch (IOException e) {
            // Already closed.
        }
    }

    private void handle(Client client, GameMessage message) {
        JsonObject p = message.getParameterJson();

        if (client.name == null && message.getType() != Type.Login) {
            return;
        }

        switch (message.getType()) {
            case Login:
                login(client, p);
                break;
            case BrowseRooms:
                List<Object> roomsJson = new ArrayList<>();
                for (Room room : rooms) {
                    roomsJson.add(roomJson(room));
                }
                client.send(GameMessage.create(Type.RoomList, "rooms", roomsJson));
                break;
            case BrowsePools:
                List<Object> poolsJson = new ArrayList<>();
                for (Pool pool : pools) {
                    poolsJson.add(new JsonObject().put("options", pool.options).put("players", pool.waiting.size()));
                }
                client.send(GameMessage.create(Type.PoolList, "pools", poolsJson));
                break;
            case JoinRoom:
                joinRoom(client, p.getString("roomUniqueId"));
                break;
            case LeaveRoom:
                if (client.table != null && !client.table.matchmaking) {
                    leaveTable(client);
                }
                client.room = null;
                break;
            case JoinTable:
                joinTable(client, p.getString("tableUuid"), p.has("position") ? PlayerPosition.valueOf(p.getString("position")) : null);
                break;
            case LeaveTable:
                if (client.table != null) {
                    leaveTable(client);
                }
                break;
            case ReadyToStart:
            case PrepareForAnotherGame:
                if (client.table != null) {
                    client.table.ready.add(client);
                    startGameIfReady(client.table);
                    sendTableUpdate(client.table);
                }
                break;
            case WaitForPlayers:
                if (client.table != null) {
                    client.table.ready.remove(client);
                    sendTableUpdate(client.table);
                }
                break;
            case MakePublicGame:
                if (client.table != null && !client.table.matchmaking) {
                    client.table.publicGame = p.getBoolean("publicGame");
                    sendTableUpdate(client.table);
                }
                break;
            case MoveToTablePosition:
                PlayerPosition position = PlayerPosition.valueOf(p.getString("position"));
                if (client.table != null && client.table.game == null && !client.table.seats.containsKey(position)) {
                    client.table.seats.remove(client.table.positionOf(client));
                    client.table.seats.put(position, client);
                    sendTableUpdate(client.table);
                }
                break;
            case BootPlayer:
                bootPlayer(client, p.getString("clientUuid"));
                break;
            case JoinPool:
                joinPool(client, p.getJsonObject("options").toMap());
                break;
            case LeavePool:
                for (Pool pool : pools) {
                    pool.waiting.remove(client);
                }
                break;
            case Chat:
                if (client.table != null) {
                    GameMessage chat = GameMessage.create(Type.Chat, "uniqueId", UUID.randomUUID().toString(), "sender", client.name,
                            "message", p.getString("message"), "senderId", Long.toString(client.userId));
                    sendToSeated(client.table, chat, client);
                }
                break;
            case PlayerAction:
                playerAction(client, p);
                break;
            case GetFriendStatuses:
                getFriendStatuses(client, userIds(client, p));
                break;
            case InviteFriends:
                inviteFriends(client, userIds(client, p), p.getString("roomUniqueId"), p.getString("tableUuid"));
                break;
            default:
                break;
        }
    }

    // Login, rooms and tables

    private void login(Client client, JsonObject p) {
        long userId = p.getLong("userId");
        Map<String, Object> user = accounts.getUser(userId);

        if (user == null || !user.get("userAuthenticationToken").equals(p.optString("userAuthenticationToken", null))) {
            client.send(GameMessage.create(Type.LoginResult, "success", false, "message", "Unknown user or authentication token."));
            close(client);
            return;
        }

        client.userId = userId;
        client.name = (String) user.get("displayName");
        client.clientUuid = p.getString("clientUuid");
        client.appGroupName = p.getString("appGroupName");
        client.send(GameMessage.create(Type.LoginResult, "success", true));
    }

    private void joinRoom(Client client, String roomUniqueId) {
        for (Room room : rooms) {
            if (room.uniqueId.equals(roomUniqueId)) {
                client.room = room;
                client.send(GameMessage.create(Type.RoomJoined, "room", roomJson(room)));
                for (Table table : room.tables) {
                    client.send(GameMessage.create(Type.TableUpdate, "table", tableJson(table)));
                }
                return;
            }
        }
    }

    private void joinTable(Client client, String tableUuid, PlayerPosition position) {
        Table table = findTable(tableUuid);
        if (table != null && position == null) {
            for (PlayerPosition free : PlayerPosition.values()) {
                if (!table.seats.containsKey(free)) {
                    position = free;
                    break;
                }
            }
        }

        if (table == null || table.matchmaking || table.game != null || position == null || table.seats.containsKey(position)) {
            client.send(GameMessage.create(Type.TableJoinFailed, "tableUuid", tableUuid, "message", "That seat is no longer available."));
            return;
        }

        if (client.table != null) {
            leaveTable(client);
        }
        for (Room room : rooms) {
            if (room.uniqueId.equals(table.roomUniqueId)) {
                client.room = room;
            }
        }
        seat(client, table, position);
        sendTableUpdate(table);
    }

    private void seat(Client client, Table table, PlayerPosition position) {
        table.seats.put(position, client);
        client.table = table;
        client.send(GameMessage.create(Type.TableJoined, "table", tableJson(table)));
    }

    /**
     * During a game the seat is taken over by an AI player; a game left without humans ends.
     */
    private void leaveTable(Client client) {
        Table table = client.table;
        PlayerPosition position = table.positionOf(client);
        table.seats.remove(position);
        table.ready.remove(client);
        client.table = null;

        if (table.game != null) {
            if (table.seats.isEmpty()) {
                table.game = null;
            } else {
                CardGameAsynchronousAIPlayer player = (CardGameAsynchronousAIPlayer) table.game.playerWithPosition(position);
                player.setNetworked(false);
                player.setAi(true);
                player.setName(CardGameAIPlayer.generateAiName(player, table.game.getPlayers()));
                sendToSeated(table, GameMessage.create(Type.PlayerSwitchedToAi, "position", position, "name", player.getName()), null);
                playAiTurns(table);
            }
        }
        sendTableUpdate(table);
    }

    private void bootPlayer(Client client, String clientUuid) {
        Table table = client.table;
        if (table == null) {
            return;
        }

        for (Client booted : new ArrayList<>(table.seats.values())) {
            if (booted != client && booted.clientUuid.equals(clientUuid)) {
                leaveTable(booted);
                booted.send(GameMessage.create(Type.TableLeft, "tableUuid", table.uuid));
            }
        }
    }

    // Pools

    private void joinPool(Client client, Map<String, Object> options) {
        for (Pool pool : pools) {
            if (pool.options.equals(options)) {
                if (!pool.waiting.contains(client)) {
                    pool.waiting.add(client);
                }
                if (pool.waiting.size() == 1) {
                    executor.schedule(() -> match(pool), PoolWaitMillis, TimeUnit.MILLISECONDS);
                }
                return;
            }
        }

        client.send(GameMessage.create(Type.PoolJoinFailed, "message", "No such pool."));
    }

    /**
     * Seats up to four waiting players at a new table, the rest of which is AI, and starts its game.
     */
    private synchronized void match(Pool pool) {
        if (pool.waiting.isEmpty()) {
            return;
        }

        Table table = new Table("", nextMatchmakingDisplayId++, pool.options, true);
        List<Client> matched = new ArrayList<>(pool.waiting.subList(0, Math.min(4, pool.waiting.size())));
        pool.waiting.removeAll(matched);
        for (int i = 0; i < matched.size(); i++) {
            Client client = matched.get(i);
            if (client.table != null) {
                leaveTable(client);
            }
            table.ready.add(client);
            seat(client, table, PlayerPosition.values()[i]);
        }
        startGameIfReady(table);
        sendTableUpdate(table);

        if (!pool.waiting.isEmpty()) {
            executor.schedule(() -> match(pool), PoolWaitMillis, TimeUnit.MILLISECONDS);
        }
    }

    // Games

    /**
     * Once every seated player is ready: one token from each, then the game, whose state goes to
     * the players before it starts.
     */
    private void startGameIfReady(Table table) {
        if (table.game != null || table.seats.isEmpty() || !table.ready.containsAll(table.seats.values())) {
            return;
        }

        for (Client client : table.seats.values()) {
            if (!accounts.chargeGameToken(client.userId, client.appGroupName)) {
                table.ready.clear();
                sendToSeated(table, GameMessage.create(Type.GameFailedToStart, "message", client.name + " is out of tokens."), null);
                return;
            }
        }

        List<Player> players = new ArrayList<>();
        for (PlayerPosition position : PlayerPosition.values()) {
            Client client = table.seats.get(position);
            CardGameAsynchronousAIPlayer player = new CardGameAsynchronousAIPlayer(new EuchreAIEngine());
            player.setPosition(position);
            player.setNetworked(client != null);
            player.setAi(client == null);
            player.setName((client != null) ? client.name : null);
            players.add(player);
        }
        for (Player player : players) {
            if (player.isAi()) {
                player.setName(CardGameAIPlayer.generateAiName(player, players));
            }
        }

        EuchreGame game = new EuchreGame(players, new EuchreGameOptions(table.options));
        game.setMultiplayer(true);
        // The game and its hands post to a center of their own, not to the injected one, which in a
        // test's JVM is the app's: the app would take the server's game events for its own game's.
        NotificationCenter gameEvents = new SequentialNotifyingNotificationCenter();
        gameEvents.addObserver(n -> ((EuchreHand) n.getUserInfoKey(CardGameNotifications.UserInfoHandKey)).setNotificationCenter(gameEvents),
                "HandDidStartNotification");
        game.setNotificationCenter(gameEvents);
        game.setCardGameDelegate(dealtGame -> {
            List<Card> deck = EuchreUtils.euchreDeck();
            CardGameUtils.shuffleDeck(deck);

            List<String> cards = new ArrayList<>();
            for (Card card : deck) {
                cards.add(card.toString());
            }
            sendToSeated(table, GameMessage.create(Type.Deck, "cards", cards), null);

            dealtGame.startNewHandWithShuffledDeck(deck);
        });
        table.game = game;

        JsonArchiver archiver = new JsonArchiver();
        archiver.encodeRootObject(game);
        sendToSeated(table, new GameMessage(Type.GameState, null, archiver.toString().getBytes(StandardCharsets.UTF_8)), null);

        game.startGame();
        playAiTurns(table);
    }

    private void playerAction(Client client, JsonObject p) {
        Table table = client.table;
        PlayerPosition position = PlayerPosition.valueOf(p.getString("position"));
        if (table == null || table.game == null || table.positionOf(client) != position) {
            return;
        }

        CardGameAsynchronousAIPlayer player = (CardGameAsynchronousAIPlayer) table.game.playerWithPosition(position);
        Action action = player.isAwaitingPlay() ? MessageUtils.actionForString(p.getString("action"), player.getAvailableActions()) : null;
        if (action == null) {
            return;
        }

        player.playAction(action);
        sendToSeated(table, GameMessage.create(Type.PlayerAction, "position", position, "action", MessageUtils.actionString(action)), client);
        playAiTurns(table);
    }

    /**
     * Plays the AI players' turns, sending each action to the humans, until a human is to play or
     * the game is over.
     */
    private void playAiTurns(Table table) {
        EuchreGame game = table.game;
        boolean played = true;

        while (played && !game.isGameOver()) {
            played = false;
            for (Player player : game.getPlayers()) {
                CardGameAsynchronousAIPlayer aiPlayer = (CardGameAsynchronousAIPlayer) player;
                if (aiPlayer.isAwaitingPlay() && !aiPlayer.isNetworked()) {
                    Action action = aiPlayer.makeAsynchronousPlay();
                    sendToSeated(table, GameMessage.create(Type.PlayerAction, "position", player.getPosition(), "action", MessageUtils.actionString(action)), null);
                    played = true;
                    break;
                }
            }
        }

        if (game.isGameOver()) {
            if (table.matchmaking) {
                sendGameResults(table, game);
            }
            table.game = null;
            table.ready.clear();
            sendTableUpdate(table);
        }
    }

    /**
     * A pool game's results, to its players. In a rated pool each player's rating moves by an Elo
     * step (K = 32) against the mean rating of the other team's players (an all-AI team counts at the
     * player's own rating), and is recorded at the account API; there is no complete-game bonus.
     */
    private void sendGameResults(Table table, EuchreGame game) {
        boolean rated = "1".equals(String.valueOf(table.options.get("rated")));
        // The ratings before the game, so that each change is reckoned from them.
        Map<PlayerPosition, Integer> ratings = new EnumMap<>(PlayerPosition.class);
        for (Map.Entry<PlayerPosition, Client> seat : table.seats.entrySet()) {
            ratings.put(seat.getKey(), accounts.getRating(seat.getValue().userId, seat.getValue().appGroupName));
        }

        List<Object> results = new ArrayList<>();
        for (Map.Entry<PlayerPosition, Client> seat : table.seats.entrySet()) {
            Client client = seat.getValue();
            int rating = ratings.get(seat.getKey());
            boolean won = game.playerDidWin(game.playerWithPosition(seat.getKey()));
            int change = 0;
            if (rated) {
                double opponents = 0;
                int count = 0;
                for (Map.Entry<PlayerPosition, Integer> other : ratings.entrySet()) {
                    if (other.getKey().ordinal() % 2 != seat.getKey().ordinal() % 2) {
                        opponents += other.getValue();
                        count++;
                    }
                }
                double expected = 1 / (1 + Math.pow(10, ((count > 0 ? opponents / count : rating) - rating) / 400));
                change = (int) Math.round(32 * ((won ? 1 : 0) - expected));
                accounts.recordRating(client.userId, client.appGroupName, rating + change);
            }
            results.add(new JsonObject().put("wonGame", won)
                    .put("completeGameBonus", false).put("completeGameBonusAmount", 0).put("preBonusRatingChange", change)
                    .put("player", new JsonObject().put("userId", client.userId).put("clientUuid", client.clientUuid)
                            .put("name", client.name).put("rating", rating + change)));
        }
        sendToSeated(table, GameMessage.create(Type.GameResults, "results", results), null);
    }

    // Friends

    /**
     * The message's friends ("userIds") who are friends of the client's in the account records.
     */
    private Set<Long> userIds(Client client, JsonObject p) {
        Set<Long> userIds = new LinkedHashSet<>();
        for (Object userId : p.getJsonArray("userIds")) {
            userIds.add(((Number) userId).longValue());
        }
        userIds.retainAll(accounts.getFriendIds(client.userId));
        return userIds;
    }

    private void getFriendStatuses(Client client, Set<Long> userIds) {
        Map<String, Object> statuses = new LinkedHashMap<>();

        for (Client friend : clients) {
            if (friend.name != null && userIds.contains(friend.userId)) {
                Table table = friend.table;
                boolean joinable = table != null && !table.matchmaking && table.game == null && table.seats.size() < 4;
                statuses.put(Long.toString(friend.userId), new JsonObject()
                        .put("online", true)
                        .put("atTable", table != null)
                        .put("joinable", joinable)
                        .put("status", (table == null) ? "Online" : (table.game != null) ? "Playing" : "At a table")
                        .put("roomUniqueId", (table != null) ? table.roomUniqueId : null)
                        .put("tableUuid", (table != null) ? table.uuid : null));
            }
        }

        client.send(GameMessage.create(Type.FriendStatuses, "statuses", statuses));
    }

    private void inviteFriends(Client client, Set<Long> userIds, String roomUniqueId, String tableUuid) {
        for (Client friend : clients) {
            if (friend.name != null && userIds.contains(friend.userId)) {
                friend.send(GameMessage.create(Type.Invite,
                        "invite", new JsonObject().put("uid", client.userId).put("rid", roomUniqueId).put("tid", tableUuid),
                        "aps", new JsonObject().put("alert", client.name + " invited you to a game of Euchre.")));
            }
        }
    }

    // Messages

    private void sendToSeated(Table table, GameMessage message, Client except) {
        for (Client client : table.seats.values()) {
            if (client != except) {
                client.send(message);
            }
        }
    }

    /**
     * To the players in the table's room and those seated at it.
     */
    private void sendTableUpdate(Table table) {
        GameMessage update = GameMessage.create(Type.TableUpdate, "table", tableJson(table));
        for (Client client : clients) {
            if (client.table == table || (client.room != null && client.room.uniqueId.equals(table.roomUniqueId))) {
                client.send(update);
            }
        }
    }

    private Table findTable(String tableUuid) {
        for (Room room : rooms) {
            for (Table table : room.tables) {
                if (table.uuid.equals(tableUuid)) {
                    return table;
                }
            }
        }
        for (Client client : clients) {
            if (client.table != null && client.table.uuid.equals(tableUuid)) {
                return client.table;
            }
        }
        return null;
    }

    private JsonObject roomJson(Room room) {
        int playerCount = 0;
        for (Client client : clients) {
            if (client.room == room) {
                playerCount++;
            }
        }
        boolean full = true;
        for (Table table : room.tables) {
            full &= table.seats.size() == 4;
        }

        return new JsonObject().put("uniqueId", room.uniqueId).put("name", room.name).put("playerCount", playerCount)
                .put("full", full).put("skillLevel", room.skillLevel);
    }

    private static JsonObject tableJson(Table table) {
        List<Object> players = new ArrayList<>();
        for (Map.Entry<PlayerPosition, Client> seat : table.seats.entrySet()) {
            Client client = seat.getValue();
            boolean ready = table.ready.contains(client);
            players.add(new JsonObject().put("userId", client.userId).put("clientUuid", client.clientUuid).put("name", client.name)
                    .put("rating", 0).put("position", seat.getKey()).put("readyToPlay", ready).put("readyToAutoplay", ready));
        }

        return new JsonObject().put("uuid", table.uuid).put("roomUniqueId", table.roomUniqueId).put("displayId", table.displayId)
                .put("options", table.options).put("players", players).put("matchmaking", table.matchmaking)
                .put("publicGame", table.publicGame).put("activeGame", table.game != null).put("visible", !table.matchmaking)
                .put("available", table.game == null && table.seats.size() < 4);
    }

    /**
     * Arguments: [port, default 7443] [account API port, default 8443]. It starts the account API
     * stand-in too, in this JVM, since it checks logins against and charges tokens to its records;
     * the key store comes from the standin.keyStore and standin.keyStorePassword properties.
     */
    public static void main(String[] args) throws Exception {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : DefaultPort;
        int accountPort = (args.length > 1) ? Integer.parseInt(args[1]) : AccountApiStandIn.DefaultPort;

        // The games post their events through the injected notification center.
        DependencyInjector.registerObject(new SequentialNotifyingNotificationCenter(), "NotificationCenter");

        AccountApiStandIn accounts = new AccountApiStandIn(accountPort);
        accounts.start();
        new GameServerStandIn(port, accounts).start();
        System.out.println("Game server stand-in on port " + port + ", account API stand-in on port " + accountPort);
    }
}
