package com.ixdaria.accountclient;

import com.ixdaria.json.IntEnumerable;

/**
 * Values kept under the account's key-value store keys.
 */
public final class AccountKeys {

    private AccountKeys() {
    }

    /**
     * When a friend's coming online is shown, stored as its intValue() under
     * ASAccountFriendNotificationsShownKey and sent to the server as friendNotificationsShown. The
     * stored int is read back through values()[int], so intValue() is the ordinal and the order
     * must not change; 0 (a missing key) is Never.
     */
    public enum FriendNotificationsShown implements IntEnumerable {
        Never,
        Always,
        InApp,
        InMultiplayer;

        @Override
        public int intValue() {
            return ordinal();
        }
    }
}
