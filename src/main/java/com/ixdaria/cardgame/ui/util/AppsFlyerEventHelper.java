package com.ixdaria.cardgame.ui.util;

import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.analytics.AppsFlyerAnalytics;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends AppsFlyer in-app events for game milestones: "af_tutorial_completion" when the first game
 * is finished, and "af_level_achieved" for every finished game, with the number of games finished
 * so far and whether it was online. The count is kept in the "KeyValueStore".
 * AppsFlyerAnalytics itself sends nothing for users in the EEA.
 */
public class AppsFlyerEventHelper {

    private static final String GamesCompletedCountKey = "AppsFlyerGamesCompletedCount";

    private NotificationCenter notificationCenter;
    private AppKeyValueStore appKeyValueStore;

    public AppsFlyerEventHelper() {
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");

        notificationCenter.addObserver(this, "gameDidEnd", "GameDidEndNotification");
    }

    public void gameDidEnd(Notification notification) {
        if (!(notification.getObject() instanceof CardGame)) {
            return;
        }

        CardGame<?, ?> game = (CardGame<?, ?>) notification.getObject();
        // A game ended before it was over (e.g. by a debug switch) is no milestone.
        if (!game.isGameOver()) {
            return;
        }

        int count = appKeyValueStore.getInt(GamesCompletedCountKey) + 1;
        appKeyValueStore.setInt(GamesCompletedCountKey, count);

        if (count == 1) {
            AppsFlyerAnalytics.trackEvent("af_tutorial_completion", null);
        }

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("af_level", count);
        parameters.put("multiplayer", game.isMultiplayer());
        AppsFlyerAnalytics.trackEvent("af_level_achieved", parameters);
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }
}
