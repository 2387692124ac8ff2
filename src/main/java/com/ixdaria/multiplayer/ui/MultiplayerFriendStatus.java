/*
 * Turns a friend's account record and the room server's status map into a fixed snapshot used to
 * list and order friends. The constructor derives every field once: online decides whether any
 * other entry of the map is read, and joinable also needs both identifiers. compareTo ranks
 * joinable, then online, then offline friends, then orders by name ignoring case, then by user id.
 */
package com.ixdaria.multiplayer.ui;

import com.ixdaria.accountclient.model.FriendInfo;

import java.util.Map;

/**
 * A friend with what the room server reported about them: the FriendStatuses entry
 * {online, atTable, joinable, status, roomUniqueId, tableUuid}, or none when the friend is
 * offline. Sorted joinable friends first, then the others online, then offline, each by name.
 */
public class MultiplayerFriendStatus implements Comparable<MultiplayerFriendStatus> {

    private final FriendInfo friendInfo;
    private final boolean online;
    private final boolean atTable;
    private final boolean joinable;
    private final String status;
    private final String roomUniqueId;
    private final String tableUuid;

    /**
     * friendData is the server's status entry for the friend, or null when it has none.
     */
    public MultiplayerFriendStatus(FriendInfo friendInfo, Map<String, Object> friendData) {
        this.friendInfo = friendInfo;

        // A null map, or an online flag that does not read as true, leaves the friend offline;
        // that forces atTable and joinable to false and both identifiers to null below.
        this.online = (friendData != null) && booleanValue(friendData.get("online"));
        this.atTable = this.online && booleanValue(friendData.get("atTable"));
        this.roomUniqueId = this.online ? stringValue(friendData.get("roomUniqueId")) : null;
        this.tableUuid = this.online ? stringValue(friendData.get("tableUuid")) : null;
        // Joining needs both the room and the table.
        this.joinable = this.online && booleanValue(friendData.get("joinable")) && roomUniqueId != null && tableUuid != null;

        // For example, online with atTable true and no status (or an empty one) gives "At a
        // table"; a non-empty status string from the server always wins.
        String reportedStatus = this.online ? stringValue(friendData.get("status")) : null;
        if (reportedStatus != null && !reportedStatus.isEmpty()) {
            this.status = reportedStatus;
        } else if (!this.online) {
            this.status = "Offline";
        } else {
            this.status = this.atTable ? "At a table" : "Online";
        }
    }

    public FriendInfo getFriendInfo() {
        return friendInfo;
    }

    public String getName() {
        return (friendInfo.getDisplayName() != null) ? friendInfo.getDisplayName() : "";
    }

    public String getStatus() {
        return status;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isJoinable() {
        return joinable;
    }

    public boolean isAtTable() {
        return atTable;
    }

    public String getRoomUniqueId() {
        return roomUniqueId;
    }

    public String getTableUuid() {
        return tableUuid;
    }

    @Override
    public int compareTo(MultiplayerFriendStatus other) {
        int rank = Integer.compare(sortRank(), other.sortRank());
        if (rank != 0) {
            return rank;
        }

        // A null display name counts as the empty string, so such friends sort first within their
        // rank.
        int name = getName().compareToIgnoreCase(other.getName());
        if (name != 0) {
            return name;
        }

        // The user id breaks ties between equal names, so two friends compare as equal only when
        // their ids match.
        return Long.compare(friendInfo.getUserId(), other.friendInfo.getUserId());
    }

    private int sortRank() {
        if (joinable) {
            return 0;
        }
        return online ? 1 : 2;
    }

    private static boolean booleanValue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // intValue truncates, so 0.5 reads as false and 2 as true.
            return ((Number) value).intValue() != 0;
        }
        // Strings go through Boolean.parseBoolean, which ignores case; null and any other type
        // read as false.
        return (value instanceof String) && Boolean.parseBoolean((String) value);
    }

    private static String stringValue(Object value) {
        return (value instanceof String) ? (String) value : null;
    }

    @Override
    public String toString() {
        return "MultiplayerFriendStatus(" + friendInfo.getUserId() + " " + getName() + ": " + status + ")";
    }
}
