/*
 * A snapshot of one room, filled only by fromJson from the server's JSON and read through getters
 * afterwards.
 */
package com.ixdaria.multiplayer.state;

import com.janoside.json.JsonObject;

/**
 * A room of the room server: {uniqueId, name, playerCount, full, skillLevel}.
 */
public class RoomInfo {
    private String uniqueId;
    private String name;
    private int playerCount;
    private boolean full;
    private int skillLevel;

    /**
     * Reads all five keys at once. The getters return exactly what was read here, with nothing
     * recomputed later.
     */
    public static RoomInfo fromJson(JsonObject json) {
        RoomInfo info = new RoomInfo();

        info.uniqueId = json.getString("uniqueId");
        info.name = json.getString("name");
        info.playerCount = json.getInt("playerCount");
        info.full = json.getBoolean("full");
        info.skillLevel = json.getInt("skillLevel");

        return info;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }

    public int getPlayerCount() {
        return playerCount;
    }

    public boolean isFull() {
        return full;
    }

    public int getSkillLevel() {
        return skillLevel;
    }
}
