package com.ixdaria.achievements;

import com.ixdaria.achievements.ui.AchievementNotificationDisplayController;
import com.ixdaria.dependencies.DependencyInjector;

/**
 * Creates the achievement objects shared by every game. The game's AchievementManager subclass is
 * created later by the game's own object factory and defines its achievements in this database.
 */
public final class AchievementObjectFactory {

    private AchievementObjectFactory() {
    }

    public static void createObjects() {
        AchievementDatabase achievementDatabase = new AchievementDatabase();
        DependencyInjector.registerObject(achievementDatabase, "AchievementDatabase");
        achievementDatabase.loadAchievements();

        // Registers itself as "AchievementNotificationDisplayController".
        new AchievementNotificationDisplayController();
    }
}
