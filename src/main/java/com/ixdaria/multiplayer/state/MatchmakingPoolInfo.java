package com.ixdaria.multiplayer.state;

import com.janoside.json.JsonObject;

import java.util.Map;

/**
 * A matchmaking pool: {options{...}, players}, players being how many are waiting in it.
 */
public class MatchmakingPoolInfo {
    private Map<String, Object> options;
    private int players;

    public static MatchmakingPoolInfo fromJson(JsonObject json) {
        MatchmakingPoolInfo info = new MatchmakingPoolInfo();

        info.options = json.getJsonObject("options").toMap();
        info.players = json.getInt("players");

        return info;
    }

    public Map<String, Object> getOptions() {
        return options;
    }

    public int getPlayers() {
        return players;
    }
}
