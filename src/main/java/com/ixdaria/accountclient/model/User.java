package com.ixdaria.accountclient.model;

import com.ixdaria.coding.Codable;
import com.ixdaria.coding.Coder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The logged-in user as the account server describes it (the "user" object of its replies:
 * id, username, displayName, properties, serviceAccounts [{serviceName, serviceUserId, name}],
 * appGroupUsers {appGroupName: {...}}). Stored in the key-value store as "CurrentUser", so it is
 * Codable; the authentication token is not kept in it (AccountService stores that on its own).
 */
public class User implements Codable {

    private static final String IdKey = "id";
    private static final String UserDataKey = "userData";

    private int id;
    private Map<String, Object> userData;

    /**
     * For the key-value store's object factory; initializeWithCoder fills it.
     */
    public User() {
        this.userData = Collections.emptyMap();
    }

    public User(int id, Map<String, Object> userData) {
        this.id = id;
        this.userData = storableUserData(userData);
    }

    public int getId() {
        return id;
    }

    /**
     * The user's entry for the app group, or null when the user has none (the server adds it at
     * login from the app group).
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getAppGroupUserForAppGroup(String appGroupName) {
        Object appGroupUsers = userData.get("appGroupUsers");

        if (appGroupName != null && appGroupUsers instanceof Map) {
            Object appGroupUser = ((Map<String, Object>) appGroupUsers).get(appGroupName);

            if (appGroupUser instanceof Map) {
                return (Map<String, Object>) appGroupUser;
            }
        }

        return null;
    }

    /**
     * The linked account at the service (e.g. "facebook", "google"), or null when none is linked.
     */
    @SuppressWarnings("unchecked")
    public ServiceAccount getServiceAccountForService(String serviceName) {
        Object serviceAccounts = userData.get("serviceAccounts");

        if (serviceName != null && serviceAccounts instanceof List) {
            for (Object entry : (List<Object>) serviceAccounts) {
                if (entry instanceof Map) {
                    ServiceAccount serviceAccount = new ServiceAccount((Map<String, Object>) entry);

                    if (serviceName.equals(serviceAccount.getServiceName())) {
                        return serviceAccount;
                    }
                }
            }
        }

        return null;
    }

    /**
     * The user property of that name (as addUserProperty stored it, e.g. "avatar"), or null.
     */
    public String getProperty(String name) {
        Object properties = userData.get("properties");

        return (properties instanceof Map) ? (String) ((Map<?, ?>) properties).get(name) : null;
    }

    @Override
    public void initializeWithCoder(Coder coder) {
        this.id = coder.decodeInt(IdKey);

        Map<String, Object> decodedUserData = coder.decodeObject(UserDataKey);
        this.userData = (decodedUserData != null) ? decodedUserData : Collections.emptyMap();
    }

    @Override
    public void encodeWithCoder(Coder coder) {
        coder.encodeInt(IdKey, id);
        coder.encodeObject(UserDataKey, userData);
    }

    /**
     * A deep copy without the token and without nulls: the archive cannot hold a null inside a map
     * or list (JSON nulls come in from the server's replies).
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> storableUserData(Map<String, Object> userData) {
        if (userData == null) {
            return Collections.emptyMap();
        }

        Map<String, Object> copy = (Map<String, Object>) storableValue(userData);
        copy.remove("userAuthenticationToken");

        return copy;
    }

    private static Object storableValue(Object value) {
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    copy.put(entry.getKey().toString(), storableValue(entry.getValue()));
                }
            }
            return copy;
        } else if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object element : (List<?>) value) {
                if (element != null) {
                    copy.add(storableValue(element));
                }
            }
            return copy;
        }

        return value;
    }
}
