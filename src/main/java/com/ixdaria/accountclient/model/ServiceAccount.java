package com.ixdaria.accountclient.model;

import java.util.Map;

/**
 * A sign-in service account linked to a user, from an entry of the user's "serviceAccounts" list:
 * {serviceName, serviceUserId, name}.
 */
public class ServiceAccount {

    private final String serviceName;
    private final String name;

    public ServiceAccount(Map<String, Object> properties) {
        this.serviceName = stringValue(properties.get("serviceName"));
        this.name = stringValue(properties.get("name"));
    }

    public String getServiceName() {
        return serviceName;
    }

    /**
     * The user's name at the service.
     */
    public String getName() {
        return name;
    }

    private static String stringValue(Object value) {
        return (value != null) ? value.toString() : null;
    }
}
