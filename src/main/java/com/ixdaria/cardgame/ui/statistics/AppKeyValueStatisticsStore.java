package com.ixdaria.cardgame.ui.statistics;

import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.cardgame.statistics.StatisticsTracker;
import com.ixdaria.dependencies.DependencyInjector;

/**
 * Keeps the statistics counts in the "KeyValueStore", as ints under
 * Statistics.&lt;key&gt;.Singleplayer and Statistics.&lt;key&gt;.Multiplayer. Registered as
 * "StatisticsStore" for the tracker and the statistics screen.
 */
public class AppKeyValueStatisticsStore implements StatisticsTracker.StatisticsStore {

    private AppKeyValueStore appKeyValueStore;

    public AppKeyValueStatisticsStore() {
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");

        DependencyInjector.registerObject(this, "StatisticsStore");
    }

    @Override
    public synchronized void incrementValue(String key, boolean multiplayer) {
        String storeKey = storeKey(key, multiplayer);

        appKeyValueStore.setInt(storeKey, appKeyValueStore.getInt(storeKey) + 1);
    }

    /**
     * 0 for a count never written.
     */
    @Override
    public int getValue(String key, boolean multiplayer) {
        return appKeyValueStore.getInt(storeKey(key, multiplayer));
    }

    private static String storeKey(String key, boolean multiplayer) {
        return "Statistics." + key + (multiplayer ? ".Multiplayer" : ".Singleplayer");
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }
}
