/*
 * A snapshot of one table, filled only by fromJson and then only read. Its two lookups scan the
 * seated players in the server's order. MultiplayerState keys tables by uuid, and
 * CreateTableMenuFragment counts a table as free from matchmaking, activeGame, available and an
 * empty players list.
 */
package com.ixdaria.multiplayer.state;

import com.ixdaria.games.state.PlayerPosition;
import com.janoside.json.JsonArray;
import com.janoside.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A table as the room server describes it: {uuid, roomUniqueId, displayId, options{...},
 * players[PlayerInfo], matchmaking, publicGame, activeGame, visible, available}. The players are
 * the seated humans.
 */
public class TableInfo {
    /**
     * The key in MultiplayerState's room tables, so a later table with the same uuid replaces this
     * one there.
     */
    private String uuid;
    private String roomUniqueId;
    private int displayId;
    private Map<String, Object> options;
    private List<PlayerInfo> players;
    private boolean matchmaking;
    private boolean publicGame;
    private boolean activeGame;
    private boolean visible;
    private boolean available;

    public static TableInfo fromJson(JsonObject json) {
        TableInfo info = new TableInfo();

        info.uuid = json.getString("uuid");
        info.roomUniqueId = json.getString("roomUniqueId");
        info.displayId = json.getInt("displayId");
        info.options = json.getJsonObject("options").toMap();
        // A fresh list in the server's order. An empty JSON array gives an empty list, which
        // CreateTableMenuFragment reads as nobody seated.
        info.players = new ArrayList<>();
        JsonArray players = json.getJsonArray("players");
        for (int i = 0; i < players.length(); i++) {
            info.players.add(PlayerInfo.fromJson(players.getJsonObject(i)));
        }
        info.matchmaking = json.getBoolean("matchmaking");
        info.publicGame = json.getBoolean("publicGame");
        info.activeGame = json.getBoolean("activeGame");
        info.visible = json.getBoolean("visible");
        info.available = json.getBoolean("available");

        return info;
    }

    /**
     * Null when the seat is empty.
     */
    public PlayerInfo getPlayerForPosition(PlayerPosition position) {
        // Compares with == because PlayerPosition values come from PlayerPosition.valueOf. If two
        // players share a seat, the first in the list wins. A null position matches a player who
        // has no seat.
        for (PlayerInfo player : players) {
            if (player.getPosition() == position) {
                return player;
            }
        }

        return null;
    }

    /**
     * Null when this app is not seated here.
     */
    public PlayerInfo getSelfPlayer() {
        // Returns the first player whose clientUuid matches this app's uuid, tested through
        // PlayerInfo.isSelf.
        for (PlayerInfo player : players) {
            if (player.isSelf()) {
                return player;
            }
        }

        return null;
    }

    public String getUuid() {
        return uuid;
    }

    public String getRoomUniqueId() {
        return roomUniqueId;
    }

    public int getDisplayId() {
        return displayId;
    }

    public Map<String, Object> getOptions() {
        return options;
    }

    public List<PlayerInfo> getPlayers() {
        return players;
    }

    public boolean isMatchmaking() {
        return matchmaking;
    }

    public boolean isPublicGame() {
        return publicGame;
    }

    public boolean isActiveGame() {
        return activeGame;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isAvailable() {
        return available;
    }
}
