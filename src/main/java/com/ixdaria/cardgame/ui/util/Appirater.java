package com.ixdaria.cardgame.ui.util;

import android.app.Activity;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.cardgame.ui.view.UserSatisfactionDialog;
import com.ixdaria.dependencies.DependencyInjector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides when to ask for a rating (the UserSatisfactionDialog), after the Appirater rules: the
 * app must have been launched AppiratorLaunchesUntilPrompt times and first used
 * AppiratorDaysUntilPromptKey days ago, the last prompt must be AppiratorDaysBeforeReminding days
 * old and the last store rating request AppiraterDaysBetweenInAppRatingRequests days old (all
 * AppConfig values). Once rated or declined, it asks no more until the next app version. The state
 * is kept in the "KeyValueStore".
 */
public final class Appirater {
    private static final Logger logger = LoggerFactory.getLogger("Appirater");

    private static final String LaunchesUntilPromptConfigKey = "AppiratorLaunchesUntilPrompt";
    private static final String DaysBeforeRemindingConfigKey = "AppiratorDaysBeforeReminding";
    private static final String DaysUntilPromptConfigKey = "AppiratorDaysUntilPromptKey";
    private static final String DaysBetweenInAppRatingRequestsConfigKey = "AppiraterDaysBetweenInAppRatingRequests";

    private static final String CurrentVersionKey = "AppiraterCurrentVersion";
    private static final String FirstUseDateKey = "AppiraterFirstUseDate";
    private static final String UseCountKey = "AppiraterUseCount";
    private static final String RatedCurrentVersionKey = "AppiraterRatedCurrentVersion";
    private static final String DeclinedToRateKey = "AppiraterDeclinedToRate";
    private static final String ReminderRequestDateKey = "AppiraterReminderRequestDate";
    private static final String LastRatingRequestDateKey = "AppiraterLastRatingRequestDate";

    private static final long DayMs = 24L * 60 * 60 * 1000;

    private Appirater() {
    }

    /**
     * Counts a launch and shows the rating prompt over the activity if it is due.
     */
    public static void appLaunched(Activity activity) {
        AppKeyValueStore store = store();
        if (store == null) {
            return;
        }

        long now = System.currentTimeMillis();

        // A new version starts the count again.
        String version = AndroidUtils.getAppVersion();
        if ((version != null) && !version.equals(store.getString(CurrentVersionKey))) {
            store.setString(CurrentVersionKey, version);
            store.setLong(FirstUseDateKey, now);
            store.setInt(UseCountKey, 0);
            store.setBoolean(RatedCurrentVersionKey, false);
            store.setBoolean(DeclinedToRateKey, false);
            store.removeKey(ReminderRequestDateKey);
        }

        if (!store.containsKey(FirstUseDateKey)) {
            store.setLong(FirstUseDateKey, now);
        }

        store.setInt(UseCountKey, store.getInt(UseCountKey) + 1);

        if (ratingConditionsHaveBeenMet(store, now) && (activity != null) && !activity.isFinishing()) {
            logger.debug("Showing the rating prompt");

            store.setLong(ReminderRequestDateKey, now);
            new UserSatisfactionDialog(activity).show();
        }
    }

    /**
     * No more prompts for this version.
     */
    public static void declineToRate() {
        AppKeyValueStore store = store();
        if (store != null) {
            store.setBoolean(DeclinedToRateKey, true);
        }
    }

    /**
     * No more prompts for this version, and no store rating request for a while.
     */
    public static void appWasRated() {
        AppKeyValueStore store = store();
        if (store != null) {
            store.setBoolean(RatedCurrentVersionKey, true);
            store.setLong(LastRatingRequestDateKey, System.currentTimeMillis());
        }
    }

    private static boolean ratingConditionsHaveBeenMet(AppKeyValueStore store, long now) {
        if (store.getBoolean(RatedCurrentVersionKey) || store.getBoolean(DeclinedToRateKey) || AndroidUtils.isFirebaseTestLabSession()) {
            return false;
        }

        AppConfig appConfig = DependencyInjector.getObjectWithGlobalId("AppConfig");
        if (appConfig == null) {
            return false;
        }

        if (store.getInt(UseCountKey) < appConfig.getInteger(LaunchesUntilPromptConfigKey)) {
            return false;
        }

        if (now - store.getLong(FirstUseDateKey) < appConfig.getInteger(DaysUntilPromptConfigKey) * DayMs) {
            return false;
        }

        if (store.containsKey(ReminderRequestDateKey)
                && (now - store.getLong(ReminderRequestDateKey) < appConfig.getInteger(DaysBeforeRemindingConfigKey) * DayMs)) {
            return false;
        }

        if (store.containsKey(LastRatingRequestDateKey)
                && (now - store.getLong(LastRatingRequestDateKey) < appConfig.getInteger(DaysBetweenInAppRatingRequestsConfigKey) * DayMs)) {
            return false;
        }

        return true;
    }

    private static AppKeyValueStore store() {
        return DependencyInjector.getObjectWithGlobalId("KeyValueStore");
    }
}
