/*
 * Each group is stored as one JSON object string under the group's own name, mapping keys to
 * arrays of entries, and the list of group names is a JSON array under GroupsKey. append reads,
 * changes and writes both back, getAllDebugData gathers every listed group, and removeAllDebugData
 * deletes each group key and then the list. Each method is a read-modify-write on the store, which
 * is why they are synchronized. appKeyValueStore must be set before any of them runs.
 */
package com.ixdaria.android;

import com.ixdaria.dependencies.DependencyInjector;
import com.janoside.json.JsonArray;
import com.janoside.json.JsonObject;

/**
 * Keeps recent debug entries by group and key in its own key-value store, for support emails.
 */
public class DebugDataHelper {
    private static final String GroupsKey = "DebugDataGroups";

    private AppKeyValueStore appKeyValueStore;

    public DebugDataHelper() {
        DependencyInjector.registerObject(this);
    }

    /**
     * Adds the entry (a String or JsonObject) under group/key, keeping the newest keepLast.
     */
    public synchronized void append(String group, String key, Object entry, int keepLast) {
        JsonObject groupData = getGroupData(group);
        JsonArray entries = groupData.has(key) ? groupData.getJsonArray(key) : new JsonArray();

        entries.add(entry);
        // Oldest entries are dropped from the front. With keepLast 3 and three stored entries,
        // adding a fourth removes the first, and a keepLast of zero or less leaves the array
        // empty.
        while (entries.size() > keepLast) {
            entries.removeByIndex(0);
        }

        groupData.put(key, entries);
        appKeyValueStore.setString(group, groupData.toString());

        JsonArray groups = getGroups();
        // The group list is rewritten only when a new group first appears.
        if (!groups.contains(group)) {
            groups.add(group);
            appKeyValueStore.setString(GroupsKey, groups.toString());
        }
    }

    public synchronized JsonObject getAllDebugData() {
        JsonObject allData = new JsonObject();

        for (Object group : getGroups()) {
            allData.put(group.toString(), getGroupData(group.toString()));
        }

        return allData;
    }

    public synchronized void removeAllDebugData() {
        for (Object group : getGroups()) {
            appKeyValueStore.removeKey(group.toString());
        }

        appKeyValueStore.removeKey(GroupsKey);
    }

    private JsonObject getGroupData(String group) {
        String json = appKeyValueStore.getString(group);

        return (json != null) ? new JsonObject(json) : new JsonObject();
    }

    private JsonArray getGroups() {
        String json = appKeyValueStore.getString(GroupsKey);

        return (json != null) ? new JsonArray(json) : new JsonArray();
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }
}
