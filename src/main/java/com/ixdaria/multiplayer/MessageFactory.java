package com.ixdaria.multiplayer;

import com.ixdaria.dependencies.DependencyInjector;

import java.util.List;

/**
 * Builds the friend messages that the screens send to the room server themselves; the others
 * are MultiplayerController's. Registered as "MessageFactory".
 */
public class MessageFactory {

    public MessageFactory() {
        DependencyInjector.registerObject(this, "MessageFactory");
    }

    public GameMessage createGetFriendStatusesMessage(List<Long> userIds) {
        return GameMessage.create(GameMessage.Type.GetFriendStatuses, "userIds", userIds);
    }

    public GameMessage createInviteFriendsMessage(List<Long> userIds, String roomUniqueId, String tableUuid) {
        return GameMessage.create(GameMessage.Type.InviteFriends, "userIds", userIds, "roomUniqueId", roomUniqueId, "tableUuid", tableUuid);
    }
}
