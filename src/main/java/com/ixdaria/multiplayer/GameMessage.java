package com.ixdaria.multiplayer;

import com.janoside.json.JsonObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * One message between the client and the room server, in either direction. On the wire it is a
 * frame: the header's length and the payload's length (big-endian int32 each), the header
 * {"type":..., "params":{...}} as UTF-8 JSON, then the payload bytes (the game state's JSON, or
 * none).
 */
public class GameMessage {

    /**
     * The message set, with each one's parameters. Client to server: Login (userId,
     * userAuthenticationToken, clientUuid, appGroupName, clientSupportedOptions), BrowseRooms,
     * BrowsePools, JoinRoom (roomUniqueId), LeaveRoom, JoinTable (tableUuid, position?), LeaveTable,
     * ReadyToStart, WaitForPlayers, MakePublicGame (publicGame), MoveToTablePosition (position),
     * BootPlayer (clientUuid), JoinPool (options), LeavePool, Chat (message), PlayerAction (position,
     * action), PrepareForAnotherGame, GetFriendStatuses (userIds), InviteFriends (userIds,
     * roomUniqueId, tableUuid). Server to client: LoginResult (success, message?), RoomList (rooms),
     * PoolList (pools), RoomJoined (room), TableUpdate (table), TableJoined (table), TableJoinFailed
     * (tableUuid, message), TableLeft (tableUuid), PoolJoinFailed (message), GameFailedToStart
     * (message), GameState (the payload: the game as JsonArchiver writes it), Deck (cards),
     * PlayerAction (position, action), Chat (uniqueId, sender, message, senderId), PlayerSwitchedToAi
     * (position, name), FriendStatuses (statuses by user id), Invite (invite, aps: a push's user
     * info), GameResults (results: a pool game's result for each human player, as PlayerResultInfo
     * reads it).
     */
    public enum Type {
        Login, LoginResult, BrowseRooms, RoomList, BrowsePools, PoolList, JoinRoom, RoomJoined, LeaveRoom,
        JoinTable, TableJoined, TableJoinFailed, TableUpdate, LeaveTable, TableLeft, ReadyToStart, WaitForPlayers,
        MakePublicGame, MoveToTablePosition, BootPlayer, JoinPool, PoolJoinFailed, LeavePool, GameFailedToStart,
        GameState, Deck, PlayerAction, PlayerSwitchedToAi, PrepareForAnotherGame, Chat, GetFriendStatuses,
        FriendStatuses, InviteFriends, Invite, GameResults
    }

    private final Type type;
    private final JsonObject parameterJson;
    private final byte[] payload;

    public GameMessage(Type type, JsonObject parameterJson, byte[] payload) {
        this.type = type;
        this.parameterJson = (parameterJson != null) ? parameterJson : new JsonObject();
        this.payload = (payload != null) ? payload : new byte[0];
    }

    /**
     * A message of the type with the parameters given as name, value, name, value...; a null value
     * leaves its name out.
     */
    public static GameMessage create(Type type, Object... namesAndValues) {
        JsonObject parameters = new JsonObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            parameters.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }

        return new GameMessage(type, parameters, null);
    }

    public byte[] toFrame() {
        byte[] header = new JsonObject().put("type", type).put("params", parameterJson).toString().getBytes(StandardCharsets.UTF_8);

        return ByteBuffer.allocate(8 + header.length + payload.length)
                .putInt(header.length).putInt(payload.length).put(header).put(payload).array();
    }

    /**
     * Takes one whole frame from the buffer's position and returns its message, or returns null
     * and leaves the position where it was when the buffer holds no whole frame yet.
     */
    public static GameMessage fromFrame(ByteBuffer buffer) {
        if (buffer.remaining() < 8) {
            return null;
        }

        int headerLength = buffer.getInt(buffer.position());
        int payloadLength = buffer.getInt(buffer.position() + 4);
        if (buffer.remaining() < 8 + headerLength + payloadLength) {
            return null;
        }

        byte[] header = new byte[headerLength];
        byte[] payload = new byte[payloadLength];
        buffer.position(buffer.position() + 8);
        buffer.get(header).get(payload);

        JsonObject headerJson = new JsonObject(new String(header, StandardCharsets.UTF_8));
        return new GameMessage(Type.valueOf(headerJson.getString("type")), headerJson.getJsonObject("params"), payload);
    }

    public Type getType() {
        return type;
    }

    public JsonObject getParameterJson() {
        return parameterJson;
    }

    public byte[] getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return type + " " + parameterJson;
    }
}
