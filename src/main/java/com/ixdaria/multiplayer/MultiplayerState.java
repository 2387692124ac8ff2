package com.ixdaria.multiplayer;

import com.ixdaria.cardgame.CardGame;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.multiplayer.state.MatchmakingPoolInfo;
import com.ixdaria.multiplayer.state.PlayerInfo;
import com.ixdaria.multiplayer.state.PlayerResultInfo;
import com.ixdaria.multiplayer.state.RoomInfo;
import com.ixdaria.multiplayer.state.TableInfo;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What this client knows of the room server: the rooms and pools last browsed, the room and table
 * it is at (or is waiting to join), the game there and its results. MultiplayerController keeps it
 * up to date; everything else reads it. Registered as "MultiplayerState".
 */
public class MultiplayerState {
    private List<RoomInfo> currentRooms = new ArrayList<>();
    private List<MatchmakingPoolInfo> currentPools = new ArrayList<>();
    private RoomInfo currentRoom;
    private final Map<String, TableInfo> currentRoomTables = new LinkedHashMap<>();
    private TableInfo currentTable;
    private String awaitingJoinTableUuid;
    private Map<String, Object> awaitingJoinPoolOptions;
    private Map<String, Object> currentPoolOptions;
    private final Map<PlayerPosition, PlayerInfo> lastPlayersByPosition = new EnumMap<>(PlayerPosition.class);
    private CardGame<?, ?> game;
    private boolean matchmaking;
    private boolean playerDisconnected;
    private List<PlayerResultInfo> playerResults;

    public MultiplayerState() {
        DependencyInjector.registerObject(this, "MultiplayerState");
    }

    /**
     * Forgets the room, the table and the game, as after leaving the room server.
     */
    public void reset() {
        currentRoom = null;
        currentRoomTables.clear();
        setCurrentTable(null);
        lastPlayersByPosition.clear();
        awaitingJoinTableUuid = null;
        awaitingJoinPoolOptions = null;
        currentPoolOptions = null;
        game = null;
        matchmaking = false;
        playerResults = null;
    }

    /**
     * The current table's seated players, none without a table.
     */
    public List<PlayerInfo> getPlayerInfos() {
        return (currentTable != null) ? currentTable.getPlayers() : new ArrayList<>();
    }

    /**
     * This app's seat at the current table, or null.
     */
    public PlayerPosition getSelfPlayerPosition() {
        PlayerInfo self = (currentTable != null) ? currentTable.getSelfPlayer() : null;
        return (self != null) ? self.getPosition() : null;
    }

    /**
     * The last player seen at the seat of the current table, kept after they leave it.
     */
    public PlayerInfo getLastPlayerForPosition(PlayerPosition position) {
        return lastPlayersByPosition.get(position);
    }

    public void setCurrentTable(TableInfo currentTable) {
        if (currentTable == null || this.currentTable == null || !currentTable.getUuid().equals(this.currentTable.getUuid())) {
            lastPlayersByPosition.clear();
        }
        if (currentTable != null) {
            for (PlayerInfo player : currentTable.getPlayers()) {
                lastPlayersByPosition.put(player.getPosition(), player);
            }
        }

        this.currentTable = currentTable;
    }

    public TableInfo getCurrentTable() {
        return currentTable;
    }

    public List<RoomInfo> getCurrentRooms() {
        return currentRooms;
    }

    public void setCurrentRooms(List<RoomInfo> currentRooms) {
        this.currentRooms = currentRooms;
    }

    public List<MatchmakingPoolInfo> getCurrentPools() {
        return currentPools;
    }

    public void setCurrentPools(List<MatchmakingPoolInfo> currentPools) {
        this.currentPools = currentPools;
    }

    public RoomInfo getCurrentRoom() {
        return currentRoom;
    }

    public void setCurrentRoom(RoomInfo currentRoom) {
        this.currentRoom = currentRoom;
        this.currentRoomTables.clear();
    }

    /**
     * The current room's tables as last updated, in the order first seen.
     */
    public List<TableInfo> getCurrentRoomTables() {
        return new ArrayList<>(currentRoomTables.values());
    }

    public void updateCurrentRoomTables(List<TableInfo> tables) {
        for (TableInfo table : tables) {
            currentRoomTables.put(table.getUuid(), table);
        }
    }

    public String getAwaitingJoinTableUuid() {
        return awaitingJoinTableUuid;
    }

    public void setAwaitingJoinTableUuid(String awaitingJoinTableUuid) {
        this.awaitingJoinTableUuid = awaitingJoinTableUuid;
    }

    public Map<String, Object> getAwaitingJoinPoolOptions() {
        return awaitingJoinPoolOptions;
    }

    public void setAwaitingJoinPoolOptions(Map<String, Object> awaitingJoinPoolOptions) {
        this.awaitingJoinPoolOptions = awaitingJoinPoolOptions;
    }

    public Map<String, Object> getCurrentPoolOptions() {
        return currentPoolOptions;
    }

    public void setCurrentPoolOptions(Map<String, Object> currentPoolOptions) {
        this.currentPoolOptions = currentPoolOptions;
    }

    public CardGame<?, ?> getGame() {
        return game;
    }

    public void setGame(CardGame<?, ?> game) {
        this.game = game;
    }

    public boolean isMatchmaking() {
        return matchmaking;
    }

    public void setMatchmaking(boolean matchmaking) {
        this.matchmaking = matchmaking;
    }

    public boolean isPlayerDisconnected() {
        return playerDisconnected;
    }

    public void setPlayerDisconnected(boolean playerDisconnected) {
        this.playerDisconnected = playerDisconnected;
    }

    /**
     * Null until the results of the game have come.
     */
    public List<PlayerResultInfo> getPlayerResults() {
        return playerResults;
    }

    public void setPlayerResults(List<PlayerResultInfo> playerResults) {
        this.playerResults = playerResults;
    }
}
