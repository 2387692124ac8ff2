/*
 * Turns the server's friend maps into read-only friend records: the static factory builds one per
 * map, and the constructor reads each field once, making userId a long and the rest strings.
 */
package com.ixdaria.accountclient.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A friend, from an entry of the server's "friendInfos" list or its "friendInfo" object:
 * {userId, displayName, serviceName, serviceUserName}.
 */
public class FriendInfo {

    private final long userId;
    private final String displayName;
    private final String serviceName;
    private final String serviceUserName;

    public FriendInfo(Map<String, Object> properties) {
        Object userIdValue = properties.get("userId");
        // A number is narrowed with longValue, so 42.0 gives 42. Anything else is parsed from its
        // string form, so a missing or non-numeric userId throws NumberFormatException.
        this.userId = (userIdValue instanceof Number) ? ((Number) userIdValue).longValue() : Long.parseLong(String.valueOf(userIdValue));
        this.displayName = stringValue(properties.get("displayName"));
        this.serviceName = stringValue(properties.get("serviceName"));
        this.serviceUserName = stringValue(properties.get("serviceUserName"));
    }

    /**
     * A missing list gives an empty one.
     */
    public static List<FriendInfo> createFriendInfosWithPropertiesDicts(List<Map<String, Object>> propertiesDicts) {
        List<FriendInfo> friendInfos = new ArrayList<>();

        // Entries are converted in turn, so one bad entry makes the whole call throw instead of
        // being skipped.
        if (propertiesDicts != null) {
            for (Map<String, Object> properties : propertiesDicts) {
                friendInfos.add(new FriendInfo(properties));
            }
        }

        return friendInfos;
    }

    public long getUserId() {
        return userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getServiceUserName() {
        return serviceUserName;
    }

    private static String stringValue(Object value) {
        // Null stays null instead of becoming "null"; any other value uses toString, so 7 gives
        // "7".
        return (value != null) ? value.toString() : null;
    }
}
