/*
 * Builds a new ordered map from achievement id to its title and description for the Euchre-only
 * achievements, adding each entry through AchievementUtil.put in three groups: elite one-off
 * goals, tiered mastery counts, and extra one-off feats. The map is a LinkedHashMap, so entries
 * come out in the order of the put calls below, elite first.
 */
package com.ixdaria.euchre.achievements;

import com.ixdaria.achievements.AchievementUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Titles and descriptions of the Euchre achievements that EuchreAchievementManager tracks (the
 * shared ones are in AchievementUtil). The counts in the texts match the manager's targets.
 */
public final class EuchreAchievementUtil {

    /**
     * Private constructor: the class only offers a static method and cannot be instantiated from
     * outside.
     */
    private EuchreAchievementUtil() {
    }

    /**
     * Achievement id to a map with "title" and "description". A new map on every call.
     */
    public static Map<String, Object> getEuchreAchievementData() {
        // LinkedHashMap keeps the listing order (elite, mastery, extra) equal to the order of the
        // put calls; a HashMap would scramble it.
        Map<String, Object> data = new LinkedHashMap<>();

        // Elite
        AchievementUtil.put(data, "grandmaster", "Grandmaster", "Win 10 games against Expert players.");
        // Each id appears once; a repeated id would be the same map key and clash with the earlier
        // entry.
        AchievementUtil.put(data, "unstoppable", "Unstoppable", "Win 10 games in a row.");
        AchievementUtil.put(data, "professional", "Professional", "Win a game without your team getting euchred.");
        AchievementUtil.put(data, "perfection", "Perfection", "Win a game without your opponents scoring a point.");
        AchievementUtil.put(data, "mountaineer", "Mountaineer", "Win a game after trailing by 7 points or more.");

        // Mastery
        AchievementUtil.put(data, "trickster", "Trickster", "Take tricks. Bronze: 100, Silver: 500, Gold: 2,000.");
        AchievementUtil.put(data, "champion", "Champion", "Win games. Bronze: 10, Silver: 50, Gold: 200.");
        AchievementUtil.put(data, "worldchampion", "World Champion", "Win online games. Bronze: 5, Silver: 25, Gold: 100.");
        AchievementUtil.put(data, "skilled", "Skilled", "Euchre your opponents. Bronze: 10, Silver: 50, Gold: 200.");
        AchievementUtil.put(data, "obsessed", "Obsessed", "Finish games. Bronze: 25, Silver: 100, Gold: 500.");
        AchievementUtil.put(data, "risktaker", "Risk Taker", "Win hands in which you called trump. Bronze: 25, Silver: 100, Gold: 500.");
        AchievementUtil.put(data, "loner", "Loner", "Win hands going alone. Bronze: 5, Silver: 25, Gold: 100.");

        // Extra
        AchievementUtil.put(data, "outonalimb", "Out on a Limb", "Win a hand you called holding no more than one trump.");
        AchievementUtil.put(data, "sidekick", "Sidekick", "Sit out while your partner goes alone and takes all 5 tricks.");
        AchievementUtil.put(data, "smackdown", "Smackdown", "Euchre an opponent who went alone.");
        AchievementUtil.put(data, "ouch", "Ouch", "Get euchred going alone.");
        AchievementUtil.put(data, "disgusting", "Disgusting", "Get dealt a hand of nothing but nines and tens.");
        AchievementUtil.put(data, "ohcanada", "Oh Canada", "Win a Canadian loner: order up your partner's card and win the hand alone.");
        AchievementUtil.put(data, "loafer", "Loafer", "Win a hand in which you didn't take a single trick.");
        AchievementUtil.put(data, "inthebarn", "In the Barn", "Win a game after your opponents reached 9 points.");
        AchievementUtil.put(data, "overtrumper", "Over-Trumper", "Over-trump your opponents 10 times.");

        return data;
    }
}
