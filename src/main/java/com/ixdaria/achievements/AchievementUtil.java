package com.ixdaria.achievements;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Titles and descriptions of the achievements every card game shares (AchievementManager tracks
 * them). A game's own achievement data takes precedence over these.
 */
public final class AchievementUtil {

    private AchievementUtil() {
    }

    /**
     * Achievement id to a map with "title" and "description". A new map on every call.
     */
    public static Map<String, Object> getSharedAchievementData() {
        Map<String, Object> data = new LinkedHashMap<>();

        put(data, "warmingup", "Warming Up", "Finish your first game.");
        put(data, "connected", "Connected", "Finish a game online.");
        put(data, "nightowl", "Night Owl", "Finish a game between midnight and 4 AM.");
        put(data, "socializer", "Socializer", "Play online games with 10 different people.");
        put(data, "dedicated", "Dedicated", "Finish a game on 5 days in a row.");

        return data;
    }

    /**
     * Adds one achievement's entry; used by the games' achievement data too.
     */
    public static void put(Map<String, Object> data, String id, String title, String description) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("title", title);
        entry.put("description", description);

        data.put(id, entry);
    }
}
