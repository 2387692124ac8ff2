package com.ixdaria.android.util;

import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.dependencies.DependencyInjector;

/**
 * Remembers, across launches, which one-time actions have already run. Each action is a boolean
 * in the "KeyValueStore" under "OneTimeAction-" plus its id.
 */
public class OneTimeActionHelper {

    private static final String KeyPrefix = "OneTimeAction-";

    private AppKeyValueStore keyValueStore;

    /**
     * Registered as "OneTimeActionHelper", the id callers ask for both by name and by class.
     * "KeyValueStore" must be registered first.
     */
    public OneTimeActionHelper() {
        DependencyInjector.requestInjection(this, "KeyValueStore", "keyValueStore");

        DependencyInjector.registerObject(this);
    }

    public boolean isActionDone(String actionId) {
        return keyValueStore.getBoolean(KeyPrefix + actionId, false);
    }

    /**
     * Marks the action as done; the caller does the work itself, before or after.
     */
    public void performAction(String actionId) {
        keyValueStore.setBoolean(KeyPrefix + actionId, true);
    }

    public void setKeyValueStore(AppKeyValueStore keyValueStore) {
        this.keyValueStore = keyValueStore;
    }
}
