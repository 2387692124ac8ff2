/*
 * Requests from the screens become GameMessages through send, and the server's replies come back
 * through receivedMessage, which gives a type to its registered MessageHandler if there is one and
 * otherwise handles it in its switch. Both paths share MultiplayerState, where the awaiting-join
 * fields bridge each request and its reply. A session starts with connectMultiplayer;
 * connectionDidOpen then sends Login, and only a successful LoginResult turns multiplayerActive
 * on. During a game two queues let the server's messages and the local game run at their own pace:
 * a Deck is used when dealNextHand asks for it, and a PlayerAction is played when
 * playerIsAwaitingPlay shows that player's turn, whichever of the two comes first.
 */
package com.ixdaria.multiplayer;

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.CardGameAsynchronousAIPlayer;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.multiplayer.GameMessage.Type;
import com.ixdaria.multiplayer.handler.MessageHandler;
import com.ixdaria.multiplayer.handler.MessageUtils;
import com.ixdaria.multiplayer.state.MatchmakingPoolInfo;
import com.ixdaria.multiplayer.state.PlayerInfo;
import com.ixdaria.multiplayer.state.PlayerResultInfo;
import com.ixdaria.multiplayer.state.RoomInfo;
import com.ixdaria.multiplayer.state.TableInfo;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.janoside.json.JsonArray;
import com.janoside.json.JsonObject;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Online play against the room server: the requests of the screens go out through
 * RoomServerConnection, and the server's messages come back here, to the MessageHandler
 * registered for their type or to this class, which updates MultiplayerState and posts the
 * notifications the screens observe. During a game it sends the local player's actions, deals
 * the server's decks and plays the server's actions for the networked players. Registered as
 * "MultiplayerController".
 */
public class MultiplayerController<G extends CardGame<?, ?>> {
    private static final Logger logger = LoggerFactory.getLogger(MultiplayerController.class.getSimpleName());

    /**
     * The constructor calls notificationCenter.addObserver right after requesting injection, so
     * each requestInjection call must have set its field by the time it returns.
     */
    private MultiplayerState multiplayerState;
    private ServerConnection roomServerConnection;
    private MessageUtils messageUtils;
    private MultiplayerDelegate<G, ?> multiplayerDelegate;
    private MultiplayerUiDelegate<G> multiplayerUIDelegate;
    private NotificationCenter notificationCenter;
    private AccountService accountService;

    /**
     * A registered handler takes its type over entirely, so the switch in receivedMessage never
     * sees that type. Each type has one handler, and registering again replaces the earlier one.
     */
    private final Map<Type, MessageHandler> messageHandlers = new EnumMap<>(Type.class);
    /**
     * True from a successful LoginResult until disconnectMultiplayer or connectionDidClose, and it
     * decides whether ExitMultiplayerNotification is posted.
     */
    private boolean multiplayerActive;
    /**
     * Only the latest joinTable call's flag is kept, and it is read when TableJoined arrives.
     */
    private boolean joinTableSilently;

    // The game's decks and the networked players' actions, in the order the server sent them.
    private final Queue<List<Card>> decks = new LinkedList<>();
    /**
     * Set when dealNextHand finds no deck queued, so the next Deck message deals at once.
     */
    private boolean awaitingDeck;
    /**
     * Only the head is ever tried, so actions are played strictly in arrival order.
     */
    private final Queue<GameMessage> playerActions = new LinkedList<>();
    /**
     * The networked player whose turn is showing. It is cleared once its action is played, so one
     * queued action plays per turn shown.
     */
    private Player playerAwaitingPlay;

    public MultiplayerController() {
        DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
        DependencyInjector.requestInjection(this, "RoomServerConnection", "roomServerConnection");
        DependencyInjector.requestInjection(this, "MessageUtils", "messageUtils");
        DependencyInjector.requestInjection(this, "MultiplayerDelegate", "multiplayerDelegate");
        DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "AccountService", "accountService");
        DependencyInjector.registerObject(this, "MultiplayerController");

        // Every game's PlayerDidTakeActionNotification arrives here, and playerDidTakeAction
        // filters it down to the local seat of the current game.
        notificationCenter.addObserver(this, "playerDidTakeAction", "PlayerDidTakeActionNotification");
    }

    public void addMessageHandler(Type type, MessageHandler handler) {
        messageHandlers.put(type, handler);
    }

    // Connection

    /**
     * Connects to the room server and logs in there as the account's current user.
     */
    public void connectMultiplayer() {
        // The Login message goes out from connectionDidOpen, not here.
        roomServerConnection.connect();
    }

    public void disconnectMultiplayer() {
        boolean wasActive = multiplayerActive;
        // The flag is cleared before disconnecting, so a close that this disconnect causes finds
        // it false in connectionDidClose and does not post ExitMultiplayerNotification a second
        // time.
        multiplayerActive = false;

        roomServerConnection.disconnect();
        // The state is reset whether or not the player was in multiplayer, but the exit
        // notification is posted only for an active session.
        multiplayerState.reset();

        if (wasActive) {
            notificationCenter.postNotification("ExitMultiplayerNotification", null);
        }
    }

    public boolean isMultiplayerActive() {
        return multiplayerActive;
    }

    public void connectionDidOpen() {
        // The server's LoginResult decides whether the session becomes active.
        send(Type.Login, "userId", accountService.getCurrentUserId(), "userAuthenticationToken", accountService.getCurrentUserAuthenticationToken(),
                "clientUuid", AndroidUtils.getAppUuid(), "appGroupName", AndroidUtils.getAppGroupName(),
                "clientSupportedOptions", multiplayerDelegate.getClientSupportedOptions());
    }

    /**
     * A connection lost while in multiplayer leaves the table and game as they were, marked as
     * disconnected, for the screens to leave.
     */
    public void connectionDidClose(Throwable error) {
        if (multiplayerActive) {
            logger.warn("Disconnected from the room server", error);

            multiplayerActive = false;
            // Unlike disconnectMultiplayer, the state is not reset, so the table and game stay
            // readable, only flagged as disconnected.
            multiplayerState.setPlayerDisconnected(true);
            notificationCenter.postNotification("ExitMultiplayerNotification", null);
        }
    }

    // Rooms, tables and pools

    public void browseRooms() {
        send(Type.BrowseRooms);
    }

    public void browsePools() {
        send(Type.BrowsePools);
    }

    public void joinRoom(String roomUniqueId) {
        send(Type.JoinRoom, "roomUniqueId", roomUniqueId);
    }

    public void leaveRoom() {
        if (multiplayerState.getCurrentRoom() != null) {
            // The room is forgotten locally at once, without waiting for any reply.
            send(Type.LeaveRoom);
            multiplayerState.setCurrentRoom(null);
        }
    }

    /**
     * Takes any free seat.
     */
    public void joinTable(String tableUuid) {
        joinTable(tableUuid, null, false);
    }

    /**
     * Silently: the screens are not switched to the table once it is joined.
     */
    public void joinTable(String tableUuid, PlayerPosition position, boolean silently) {
        // Recorded before sending. Both TableJoined and TableJoinFailed clear it.
        multiplayerState.setAwaitingJoinTableUuid(tableUuid);
        joinTableSilently = silently;
        // A null position is left out of the message, since GameMessage.create drops null values.
        send(Type.JoinTable, "tableUuid", tableUuid, "position", position);
    }

    public void leaveTable() {
        leaveTable(false);
    }

    /**
     * Silently: the screens are not switched away from the table.
     */
    public void leaveTable(boolean silently) {
        TableInfo table = multiplayerState.getCurrentTable();
        if (table != null) {
            send(Type.LeaveTable);
            // Local state is cleared right away rather than on a TableLeft from the server.
            didLeaveTable(table, silently);
        }
    }

    /**
     * Forgets the table (null when it is already gone) and its game.
     */
    public void didLeaveTable(TableInfo table, boolean silently) {
        // The table, game, matchmaking flag and pool options are all dropped together, so no pool
        // options outlive the table they came with.
        multiplayerState.setCurrentTable(null);
        multiplayerState.setGame(null);
        multiplayerState.setMatchmaking(false);
        multiplayerState.setCurrentPoolOptions(null);

        // MultiplayerActivityMonitor observes this notification, and with the current table now
        // null it stops its wait and hides any Boot button.
        postTableNotification("MultiplayerCurrentTableUpdatedNotification", (table != null) ? table.getUuid() : null);

        if (!silently) {
            multiplayerUIDelegate.leaveMultiplayerTable();
        }
    }

    public void joinPool(Map<String, Object> options) {
        // Kept until a matchmaking TableJoined moves it to the current pool options, or until
        // PoolJoinFailed or leavePool clears it.
        multiplayerState.setAwaitingJoinPoolOptions(options);
        send(Type.JoinPool, "options", options);
    }

    /**
     * The server ignores it once the pool has seated the player.
     */
    public void leavePool() {
        // Cleared locally whatever the server does with the request.
        multiplayerState.setAwaitingJoinPoolOptions(null);
        send(Type.LeavePool);
    }

    public void readyToStart() {
        send(Type.ReadyToStart);
    }

    public void waitForPlayers() {
        send(Type.WaitForPlayers);
    }

    public void makePublicGame(boolean publicGame) {
        send(Type.MakePublicGame, "publicGame", publicGame);
    }

    public void moveToTablePosition(PlayerPosition position) {
        send(Type.MoveToTablePosition, "position", position);
    }

    public void bootPlayer(String clientUuid) {
        send(Type.BootPlayer, "clientUuid", clientUuid);
    }

    public void sendChatMessage(String message) {
        send(Type.Chat, "message", message);
    }

    /**
     * Play again at the same table: the finished game is dropped and the player is ready.
     */
    public void prepareForAnotherGame() {
        // The finished game is dropped locally before the server hears of it.
        multiplayerState.setGame(null);
        send(Type.PrepareForAnotherGame);
    }

    /**
     * Tables of the current room, from TableUpdateMessageHandler.
     */
    public void updateCurrentRoomTables(List<TableInfo> tables) {
        // The state and the notification share this one new list, apart from the caller's list.
        List<TableInfo> updatedTables = new ArrayList<>(tables);
        multiplayerState.updateCurrentRoomTables(updatedTables);

        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put("MultiplayerRoomTablesUpdatedArrayKey", updatedTables);
        notificationCenter.postNotification("MultiplayerRoomTablesUpdatedNotification", userInfo);
    }

    public void updateCurrentTable(TableInfo table) {
        // Read before it is replaced, so the new players can be found by comparing the two tables.
        TableInfo previousTable = multiplayerState.getCurrentTable();
        multiplayerState.setCurrentTable(table);

        // The table must be non-null, since its uuid is read here.
        postTableNotification("MultiplayerCurrentTableUpdatedNotification", table.getUuid());

        // New players are those whose clientUuid was not at the previous table, less the local
        // player. For example, a previous table of A and self that becomes A, self and C reports
        // only C. With no previous table, every other player counts.
        List<PlayerInfo> joinedPlayers = new ArrayList<>(table.getPlayers());
        if (previousTable != null) {
            for (PlayerInfo previousPlayer : previousTable.getPlayers()) {
                joinedPlayers.removeIf(player -> player.getClientUuid().equals(previousPlayer.getClientUuid()));
            }
        }
        joinedPlayers.removeIf(PlayerInfo::isSelf);
        if (!joinedPlayers.isEmpty()) {
            multiplayerUIDelegate.playersJoinedGame(joinedPlayers);
        }
    }

    // The game

    public void setGame(G game) {
        // Clears the results, queued decks, queued actions and the awaited turn, so any Deck or
        // PlayerAction that arrived before this call is discarded.
        multiplayerState.setGame(game);
        multiplayerState.setPlayerResults(null);
        decks.clear();
        awaitingDeck = false;
        playerActions.clear();
        playerAwaitingPlay = null;
    }

    /**
     * Starts the game's next hand with the server's deck for it, now or when it comes.
     */
    public void dealNextHand() {
        // For example, a dealNextHand with nothing queued only sets awaitingDeck, and the next
        // Deck then calls this method again and deals. If two decks arrived early, the first is
        // dealt now and the second waits for the next hand. Dealing needs a game to be set.
        if (decks.isEmpty()) {
            awaitingDeck = true;
        } else {
            awaitingDeck = false;
            multiplayerState.getGame().startNewHandWithShuffledDeck(decks.remove());
        }
    }

    /**
     * The player's turn is shown; its action from the server is played now or when it comes.
     */
    public void playerIsAwaitingPlay(Player player) {
        // Recorded first so that an action arriving later can still find the turn it belongs to.
        playerAwaitingPlay = player;
        playNextPlayerAction();
    }

    private void playNextPlayerAction() {
        GameMessage message = playerActions.peek();
        // The action stays queued when there is no action, no turn showing, or no game.
        if (message == null || playerAwaitingPlay == null || multiplayerState.getGame() == null) {
            return;
        }

        Player player = multiplayerState.getGame().playerWithPosition(messageUtils.getPlayerPositionFromMessage(message));
        // A queued action is played only for the player whose turn is showing and who still awaits
        // play. Otherwise it stays at the head, holding back later actions, and an unknown
        // position yields a null player that never matches. A networked player must be a
        // CardGameAsynchronousAIPlayer, or the cast throws.
        if (player == playerAwaitingPlay && ((CardGameAsynchronousAIPlayer) player).isAwaitingPlay()) {
            playerActions.remove();
            // Removed and cleared before playAction, so a playerIsAwaitingPlay made while the
            // action plays is not overwritten afterwards.
            playerAwaitingPlay = null;

            CardGameAsynchronousAIPlayer networkedPlayer = (CardGameAsynchronousAIPlayer) player;
            // The action string is matched against the player's available actions.
            networkedPlayer.playAction(MessageUtils.actionForString(message.getParameterJson().getString("action"), networkedPlayer.getAvailableActions()));
        }
    }

    /**
     * Sends the local player's actions in the current game to the server.
     */
    public void playerDidTakeAction(Notification notification) {
        Player player = (Player) notification.getUserInfoKey(CardGameNotifications.UserInfoPlayerKey);

        // Networked players' actions post the same notification, but their positions differ from
        // the local seat, so they are not sent back to the server.
        if (notification.getObject() == multiplayerState.getGame() && player.getPosition() == multiplayerState.getSelfPlayerPosition()) {
            Action action = (Action) notification.getUserInfoKey(CardGameNotifications.UserInfoPlayerActionKey);
            send(Type.PlayerAction, "position", player.getPosition(), "action", MessageUtils.actionString(action));
        }
    }

    // The server's messages

    public void receivedMessage(GameMessage message) {
        MessageHandler handler = messageHandlers.get(message.getType());
        if (handler != null) {
            handler.handle(message);
            return;
        }

        JsonObject parameters = message.getParameterJson();

        switch (message.getType()) {
            case LoginResult:
                // On success the state is reset and the disconnected flag cleared before the two
                // notifications go out. On failure multiplayerActive stays false, so the close
                // that follows posts no exit notification.
                if (parameters.getBoolean("success")) {
                    multiplayerActive = true;
                    multiplayerState.reset();
                    multiplayerState.setPlayerDisconnected(false);
                    notificationCenter.postNotification("ConnectedToServerNotification", null);
                    notificationCenter.postNotification("EnterMultiplayerNotification", null);
                } else {
                    // An absent message is logged as an empty string.
                    logger.warn("Room server login refused: {}", parameters.optString("message", ""));
                    roomServerConnection.disconnect();
                }
                break;
            case RoomList:
                // The room list is replaced as a whole each time, never merged.
                List<RoomInfo> rooms = new ArrayList<>();
                JsonArray roomsJson = parameters.getJsonArray("rooms");
                for (int i = 0; i < roomsJson.length(); i++) {
                    rooms.add(RoomInfo.fromJson(roomsJson.getJsonObject(i)));
                }
                multiplayerState.setCurrentRooms(rooms);
                postListNotification("MultiplayerRoomsUpdatedNotification", "MultiplayerRoomsUpdatedArrayKey", rooms);
                break;
            case PoolList:
                List<MatchmakingPoolInfo> pools = new ArrayList<>();
                JsonArray poolsJson = parameters.getJsonArray("pools");
                for (int i = 0; i < poolsJson.length(); i++) {
                    pools.add(MatchmakingPoolInfo.fromJson(poolsJson.getJsonObject(i)));
                }
                multiplayerState.setCurrentPools(pools);
                postListNotification("MultiplayerPoolsUpdatedNotification", "MultiplayerPoolsUpdatedArrayKey", pools);
                break;
            case RoomJoined:
                multiplayerState.setCurrentRoom(RoomInfo.fromJson(parameters.getJsonObject("room")));
                notificationCenter.postNotification("MultiplayerRoomJoinedNotification", null);
                break;
            case TableJoined:
                TableInfo table = messageUtils.getTableInfoFromMessage(message);
                // A matchmaking table came from a pool request, so the pending pool options become
                // the current ones.
                multiplayerState.setAwaitingJoinTableUuid(null);
                multiplayerState.setMatchmaking(table.isMatchmaking());
                if (table.isMatchmaking()) {
                    multiplayerState.setCurrentPoolOptions(multiplayerState.getAwaitingJoinPoolOptions());
                    multiplayerState.setAwaitingJoinPoolOptions(null);
                }
                multiplayerState.setCurrentTable(table);
                notificationCenter.postNotification("MultiplayerTableJoinedNotification", null);
                postTableNotification("MultiplayerCurrentTableUpdatedNotification", table.getUuid());
                // A pool's table is shown once its game starts.
                if (!table.isMatchmaking() && !joinTableSilently) {
                    multiplayerUIDelegate.joinMultiplayerTable();
                }
                break;
            case TableJoinFailed:
                multiplayerState.setAwaitingJoinTableUuid(null);
                // The failed uuid is taken from the message, not from the awaited one.
                postTableNotification("MultiplayerTableJoinFailedNotification", parameters.getString("tableUuid"));
                break;
            case TableLeft:
                // The screens are switched away, and the current table may already be null here.
                didLeaveTable(multiplayerState.getCurrentTable(), false);
                break;
            case PoolJoinFailed:
                multiplayerState.setAwaitingJoinPoolOptions(null);
                notificationCenter.postNotification("MultiplayerPoolJoinFailedNotification", null);
                break;
            case GameFailedToStart:
                notificationCenter.postNotification("MultiplayerGameFailedToStartNotification", null);
                break;
            case Deck:
                List<Card> deck = new ArrayList<>();
                JsonArray cards = parameters.getJsonArray("cards");
                for (int i = 0; i < cards.length(); i++) {
                    // Each card is built from its string, in the server's order.
                    deck.add(new Card(cards.getString(i)));
                }
                decks.add(deck);
                if (awaitingDeck) {
                    dealNextHand();
                }
                break;
            case PlayerAction:
                // Queued first, then played only if its player's turn is already showing.
                playerActions.add(message);
                playNextPlayerAction();
                break;
            case FriendStatuses:
                // The statuses are posted as a map keyed by user id.
                notificationCenter.postNotification("FoundFriendStatusesNotification", parameters.getJsonObject("statuses").toMap());
                break;
            case Invite:
                // The parameters are shaped like a push's user info, with invite and aps, and are
                // handed to the UI delegate as such.
                multiplayerUIDelegate.handlePushNotificationUserInfo(parameters.toMap());
                break;
            case GameResults:
                List<PlayerResultInfo> results = new ArrayList<>();
                JsonArray resultsJson = parameters.getJsonArray("results");
                for (int i = 0; i < resultsJson.length(); i++) {
                    results.add(PlayerResultInfo.fromJson(resultsJson.getJsonObject(i)));
                }
                // The results stay in the state until the next setGame clears them.
                multiplayerState.setPlayerResults(results);
                Map<String, Object> resultsUserInfo = new HashMap<>();
                resultsUserInfo.put("PlayerResultsUpdatedKey", results);
                notificationCenter.postNotification("PlayerResultsUpdatedNotification", resultsUserInfo);
                break;
            default:
                // This branch logs any type with neither a handler nor a case, including the
                // client-to-server types.
                logger.warn("Unexpected message {}", message);
                break;
        }
    }

    private void send(Type type, Object... namesAndValues) {
        // The names and values alternate, and a null value leaves its name out of the parameters.
        roomServerConnection.sendMessage(GameMessage.create(type, namesAndValues));
    }

    private void postTableNotification(String name, String tableUuid) {
        Map<String, Object> userInfo = new HashMap<>();
        // The uuid may be null, as when didLeaveTable runs with no table.
        userInfo.put("MultiplayerTableUuidUserInfoKey", tableUuid);
        notificationCenter.postNotification(name, userInfo);
    }

    private void postListNotification(String name, String key, List<?> list) {
        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put(key, list);
        notificationCenter.postNotification(name, userInfo);
    }

    /**
     * Setters for the fields the constructor requests from DependencyInjector by name.
     */
    public void setMultiplayerState(MultiplayerState multiplayerState) {
        this.multiplayerState = multiplayerState;
    }

    public void setRoomServerConnection(ServerConnection roomServerConnection) {
        this.roomServerConnection = roomServerConnection;
    }

    public void setMessageUtils(MessageUtils messageUtils) {
        this.messageUtils = messageUtils;
    }

    public void setMultiplayerDelegate(MultiplayerDelegate<G, ?> multiplayerDelegate) {
        this.multiplayerDelegate = multiplayerDelegate;
    }

    public void setMultiplayerUIDelegate(MultiplayerUiDelegate<G> multiplayerUIDelegate) {
        this.multiplayerUIDelegate = multiplayerUIDelegate;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setAccountService(AccountService accountService) {
        this.accountService = accountService;
    }
}
