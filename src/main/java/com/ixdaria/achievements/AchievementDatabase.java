package com.ixdaria.achievements;

import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds every known achievement and keeps its state in the "KeyValueStore", one key per field:
 * Achievement.&lt;id&gt;.Level (level name), .Progress (float) and .DateEarned (epoch ms, absent
 * while unearned). The achievement manager defines the ids with their types; an id nobody defined
 * is answered with a Misc achievement.
 */
public class AchievementDatabase {
    private static final Logger logger = LoggerFactory.getLogger("AchievementDatabase");

    private final Map<String, Achievement> achievementsById = new LinkedHashMap<>();
    private AppKeyValueStore appKeyValueStore;

    public AchievementDatabase() {
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
    }

    /**
     * Reads the stored state of every defined achievement again, replacing what is in memory.
     */
    public synchronized void loadAchievements() {
        for (Achievement achievement : achievementsById.values()) {
            load(achievement);
        }

        logger.debug("Loaded {} achievements", achievementsById.size());
    }

    /**
     * Adds the achievement with its stored state. Defining an id again only updates its type.
     */
    public synchronized Achievement defineAchievement(String id, AchievementType type) {
        Achievement achievement = achievementsById.get(id);

        if (achievement == null) {
            achievement = new Achievement(id, type);
            load(achievement);
            achievementsById.put(id, achievement);
        } else {
            achievement.setType(type);
        }

        return achievement;
    }

    /**
     * Never null: an unknown id gets an unearned Misc achievement.
     */
    public synchronized Achievement getAchievementForId(String id) {
        Achievement achievement = achievementsById.get(id);

        if (achievement == null) {
            achievement = defineAchievement(id, AchievementType.Misc);
        }

        return achievement;
    }

    public synchronized List<Achievement> getAchievementsForType(AchievementType type) {
        List<Achievement> achievements = new ArrayList<>();

        for (Achievement achievement : achievementsById.values()) {
            if (achievement.getType() == type) {
                achievements.add(achievement);
            }
        }

        return achievements;
    }

    public synchronized void saveAchievement(Achievement achievement) {
        if (appKeyValueStore == null) {
            return;
        }

        String id = achievement.getKey();
        appKeyValueStore.setString(key(id, "Level"), achievement.getLevel().name());
        appKeyValueStore.setFloat(key(id, "Progress"), (float) achievement.getProgress());

        if (achievement.getDateEarned() != null) {
            appKeyValueStore.setLong(key(id, "DateEarned"), achievement.getDateEarned().getTime());
        } else {
            appKeyValueStore.removeKey(key(id, "DateEarned"));
        }
    }

    /**
     * Back to unearned, in memory and in the store.
     */
    public synchronized void resetAchievement(String id) {
        Achievement achievement = getAchievementForId(id);
        achievement.setLevel(AchievementLevel.Unearned);
        achievement.setProgress(0);
        achievement.setDateEarned(null);

        if (appKeyValueStore != null) {
            appKeyValueStore.removeKey(key(id, "Level"));
            appKeyValueStore.removeKey(key(id, "Progress"));
            appKeyValueStore.removeKey(key(id, "DateEarned"));
        }
    }

    private void load(Achievement achievement) {
        if (appKeyValueStore == null) {
            return;
        }

        String id = achievement.getKey();

        AchievementLevel level = AchievementLevel.Unearned;
        String levelName = appKeyValueStore.getString(key(id, "Level"));
        if (levelName != null) {
            try {
                level = AchievementLevel.valueOf(levelName);
            } catch (IllegalArgumentException e) {
                logger.warn("Unknown achievement level {} for {}", levelName, id);
            }
        }

        achievement.setLevel(level);
        achievement.setProgress(appKeyValueStore.getFloat(key(id, "Progress")));
        achievement.setDateEarned(appKeyValueStore.containsKey(key(id, "DateEarned")) ? new Date(appKeyValueStore.getLong(key(id, "DateEarned"))) : null);
    }

    private static String key(String id, String field) {
        return "Achievement." + id + "." + field;
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }
}
