package com.ixdaria.multiplayer.state;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.games.state.PlayerPosition;
import com.janoside.json.JsonObject;

/**
 * A human player as the room server describes them: {userId, clientUuid, name, rating, position?,
 * readyToPlay?, readyToAutoplay?}. A game result's player carries no seat or readiness.
 */
public class PlayerInfo {
    private int userId;
    private String clientUuid;
    private String name;
    private int rating;
    private PlayerPosition position;
    private boolean readyToPlay;
    private boolean readyToAutoplay;

    public static PlayerInfo fromJson(JsonObject json) {
        PlayerInfo info = new PlayerInfo();

        info.userId = json.getInt("userId");
        info.clientUuid = json.getString("clientUuid");
        info.name = json.getString("name");
        info.rating = json.getInt("rating");
        info.position = json.has("position") ? PlayerPosition.valueOf(json.getString("position")) : null;
        info.readyToPlay = json.has("readyToPlay") && json.getBoolean("readyToPlay");
        info.readyToAutoplay = json.has("readyToAutoplay") && json.getBoolean("readyToAutoplay");

        return info;
    }

    public int getUserId() {
        return userId;
    }

    public String getClientUuid() {
        return clientUuid;
    }

    public String getName() {
        return name;
    }

    public int getRating() {
        return rating;
    }

    public PlayerPosition getPosition() {
        return position;
    }

    /**
     * This app's own seat: the server echoes the client uuid it was given at login.
     */
    public boolean isSelf() {
        return AndroidUtils.getAppUuid().equals(clientUuid);
    }

    public boolean isReadyToPlay() {
        return readyToPlay;
    }

    public boolean isReadyToAutoplay() {
        return readyToAutoplay;
    }
}
