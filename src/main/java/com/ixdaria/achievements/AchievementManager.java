package com.ixdaria.achievements;

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.accountclient.model.User;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.Player;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.janoside.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Works out which achievements each game notification earns and keeps their progress.
 *
 * It observes the game notifications that the UI's handlers reveal achievements for, and works
 * each one out once, when it is posted, so the game state is the one the notification describes.
 * The handlers then ask for the result with achievementsEarnedFromNotification, which works the
 * notification out itself if it was not observed. Each achievement keeps a count in the
 * "KeyValueStore" (Achievement.&lt;id&gt;.Count); its tier and progress follow from the count and
 * the targets given to defineAchievement, and are kept by the AchievementDatabase.
 *
 * This class defines and tracks the shared achievements (see AchievementUtil); a game's subclass
 * defines its own and implements processGameNotification.
 *
 * While the user is logged in to the account, the achievements are synced through the account's
 * user property "achievements" (JSON, id -&gt; {level, progress, dateEarned}): when a login
 * finishes and when an achievement changes, see syncAchievements.
 */
public abstract class AchievementManager {
    private static final Logger logger = LoggerFactory.getLogger("AchievementManager");

    public static final String CompletedAchievementsKey = "UserInfoCompletedAchievementsArrayKey";
    public static final String CompletedTierAchievementsKey = "UserInfoCompletedTierAchievementsArrayKey";

    public static final String ProgressUpdatedNotification = "AchievementNotificationProgressUpdated";
    public static final String RefreshRequestedNotification = "AchievementNotificationRefreshRequested";
    public static final String AchievementUserInfoKey = "UserInfoAchievementKey";
    public static final String CompletedUserInfoKey = "UserInfoCompletedKey";
    public static final String CompletedTierUserInfoKey = "UserInfoCompletedTierKey";
    public static final String AccountPropertyName = "achievements";

    /**
     * The notifications whose handlers reveal achievements.
     */
    protected static final List<String> GameNotificationNames = Arrays.asList(
            "GameDidStartNotification",
            "HandDidStartNotification",
            "PlayerDidTakeActionNotification",
            "TrickDidEndNotification",
            "HandDidEndNotification",
            "GameDidEndNotification");

    private static final String[] StateNames = { "Count", "LastDay", "Players" };

    protected NotificationCenter notificationCenter;
    protected AppKeyValueStore appKeyValueStore;
    protected AchievementDatabase achievementDatabase;
    protected AccountService accountService;
    protected CardGame<?, ?> game;
    protected Player localPlayer;

    /**
     * Targets per id: Mastery has the Bronze, Silver and Gold counts, other types one count.
     */
    private final Map<String, int[]> targetsById = new LinkedHashMap<>();
    private final Map<String, AchievementType> typesById = new LinkedHashMap<>();

    /**
     * Results by notification, held as long as the notification is (the UI's queue keeps it until
     * its handler asks). Notification keeps Object's equals, so this is by identity, and a
     * notification is never worked out twice.
     */
    private final Map<Notification, Map<String, Object>> resultsByNotification = new WeakHashMap<>();

    private List<Achievement> completedAchievements;
    private List<Achievement> completedTierAchievements;
    private List<Map<String, Object>> pendingProgressUpdates = new ArrayList<>();
    private boolean syncing;
    private boolean syncAgain;
    private volatile String resetAccountAchievements;

    public AchievementManager() {
        DependencyInjector.registerObject(this, "AchievementManager");

        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "AchievementDatabase", "achievementDatabase");
        DependencyInjector.requestInjection(this, "Game", "game");
        DependencyInjector.requestInjection(this, "LocalPlayer", "localPlayer");
        DependencyInjector.requestInjection(this, "AccountService", "accountService");

        defineAchievement("warmingup", AchievementType.Extra, 1);
        defineAchievement("connected", AchievementType.Extra, 1);
        defineAchievement("nightowl", AchievementType.Extra, 1);
        defineAchievement("socializer", AchievementType.Extra, 10);
        defineAchievement("dedicated", AchievementType.Extra, 5);

        for (String name : GameNotificationNames) {
            notificationCenter.addObserver(this, "onGameNotification", name);
        }

        notificationCenter.addObserver(this, "refreshAchievements", RefreshRequestedNotification);
        notificationCenter.addObserver(this, "syncAchievements", "AccountLoginFinishedNotification");
    }

    // ----------------------------------------------------------------------------------------
    // Public
    // ----------------------------------------------------------------------------------------

    /**
     * Observer method for the game notifications.
     */
    public void onGameNotification(Notification notification) {
        resultForNotification(notification);
    }

    /**
     * The achievements this notification earned: CompletedAchievementsKey holds the Elite and
     * Extra achievements completed, CompletedTierAchievementsKey the Mastery tiers reached. Both
     * lists are always present (empty when nothing was earned); the achievements in them are
     * snapshots taken when they were earned.
     */
    public Map<String, Object> achievementsEarnedFromNotification(Notification notification) {
        return resultForNotification(notification);
    }

    /**
     * The share of the type's achievements earned, from 0 to 1. A Mastery achievement counts a
     * third for each tier.
     */
    public synchronized double calculateUserScoreForAchievementType(AchievementType type) {
        int possible = 0;
        int earned = 0;

        for (Map.Entry<String, AchievementType> entry : typesById.entrySet()) {
            if (entry.getValue() != type) {
                continue;
            }

            Achievement achievement = achievementDatabase.getAchievementForId(entry.getKey());

            if (type == AchievementType.Mastery) {
                possible += 3;
                earned += achievement.getLevel().ordinal();
            } else {
                possible += 1;
                earned += (achievement.getProgress() >= 1.0) ? 1 : 0;
            }
        }

        return (possible > 0) ? (earned / (double) possible) : 0.0;
    }

    /**
     * Clears every defined achievement: its count, its other kept state and its tier.
     */
    public synchronized void resetAllAchievements() {
        for (String id : typesById.keySet()) {
            for (String name : StateNames) {
                appKeyValueStore.removeKey(stateKey(id, name));
            }

            achievementDatabase.resetAchievement(id);
        }

        resetGameState();

        User user = accountService.isLoggedIn() ? accountService.getCurrentUser() : null;
        resetAccountAchievements = (user != null) ? user.getProperty(AccountPropertyName) : null;

        logger.info("All achievements were reset");

        syncAchievements(null);
    }

    /**
     * Observer method: reads the kept achievement state again.
     */
    public void refreshAchievements(Notification notification) {
        achievementDatabase.loadAchievements();
    }

    /**
     * Observer method for AccountLoginFinishedNotification, also called when achievements changed.
     * While logged in: merges the achievements kept at the account (as the login's user data gave
     * them, unless that data predates a reset) into the local ones (see merge; completed stays
     * completed), then stores the merged set back at the account. One store at a time, so an
     * earlier set never lands after a later one; a sync asked for meanwhile follows it.
     */
    public void syncAchievements(Notification notification) {
        if (!accountService.isLoggedIn()) {
            return;
        }

        User user = accountService.getCurrentUser();
        String kept = (user != null) ? user.getProperty(AccountPropertyName) : null;
        JsonObject account = ((kept != null) && !kept.equals(resetAccountAchievements)) ? new JsonObject(kept) : new JsonObject();
        JsonObject merged = new JsonObject();

        synchronized (this) {
            if (syncing) {
                syncAgain = true;
                return;
            }

            syncing = true;

            for (String id : typesById.keySet()) {
                Achievement achievement = achievementDatabase.getAchievementForId(id);
                JsonObject stored = account.optJsonObject(id);

                if ((stored != null) && merge(achievement, stored)) {
                    achievementDatabase.saveAchievement(achievement);
                }

                if ((achievement.getLevel() != AchievementLevel.Unearned) || (achievement.getProgress() > 0)) {
                    merged.put(id, new JsonObject().put("level", achievement.getLevel()).put("progress", achievement.getProgress())
                            .put("dateEarned", (achievement.getDateEarned() != null) ? achievement.getDateEarned().getTime() : null));
                }
            }
        }

        accountService.updateUserProperty(AccountPropertyName, merged.toString(), new AccountService.UpdateUserPropertyCompletionHandler() {
            @Override
            public void onSuccess() {
                syncFinished();
            }

            @Override
            public void onFailure(Throwable error) {
                syncFinished();
            }
        });
    }

    // ----------------------------------------------------------------------------------------
    // For subclasses
    // ----------------------------------------------------------------------------------------

    /**
     * Works out the game's own achievements for one notification, using the helpers below.
     * Called once per notification, with localPlayer set and the notification's game.
     */
    protected abstract void processGameNotification(Notification notification, CardGame<?, ?> game);

    /**
     * Forget what is kept for the current game (nothing here).
     */
    protected void resetGameState() {
    }

    /**
     * Mastery takes three targets (Bronze, Silver, Gold); the other types one.
     */
    protected void defineAchievement(String id, AchievementType type, int... targets) {
        targetsById.put(id, targets);
        typesById.put(id, type);

        achievementDatabase.defineAchievement(id, type);
    }

    protected int getCount(String id) {
        return appKeyValueStore.getInt(stateKey(id, "Count"));
    }

    protected void incrementCount(String id) {
        setCount(id, getCount(id) + 1);
    }

    protected void complete(String id) {
        int[] targets = targetsById.get(id);
        setCount(id, Math.max(getCount(id), targets[targets.length - 1]));
    }

    /**
     * Sets the count and updates the tier and progress. A count may go down (a streak ends), but
     * what was earned stays earned.
     */
    protected void setCount(String id, int count) {
        int[] targets = targetsById.get(id);
        if (targets == null) {
            throw new IllegalArgumentException("Undefined achievement " + id);
        }

        appKeyValueStore.setInt(stateKey(id, "Count"), count);

        Achievement achievement = achievementDatabase.getAchievementForId(id);
        double oldProgress = achievement.getProgress();
        boolean completedTier = false;
        boolean completed = false;

        if (achievement.getType() == AchievementType.Mastery) {
            int tiers = 0;
            while ((tiers < targets.length) && (count >= targets[tiers])) {
                tiers++;
            }

            if (tiers > achievement.getLevel().ordinal()) {
                achievement.setLevel(AchievementLevel.values()[tiers]);
                achievement.setDateEarned(new Date());
                completedTier = true;
                completed = (tiers == targets.length);
            }

            int levelIndex = achievement.getLevel().ordinal();
            double progress = (levelIndex >= targets.length) ? 1.0 : Math.min(1.0, count / (double) targets[levelIndex]);
            achievement.setProgress(progress);
        } else if (oldProgress < 1.0) {
            double progress = Math.min(1.0, count / (double) targets[0]);
            achievement.setProgress(progress);

            if (progress >= 1.0) {
                achievement.setDateEarned(new Date());
                completed = true;
            }
        }

        if (completedTier) {
            completedTierAchievements.add(achievement.copy());
        } else if (completed) {
            completedAchievements.add(achievement.copy());
        }

        if (completedTier || completed || (achievement.getProgress() != oldProgress)) {
            achievementDatabase.saveAchievement(achievement);

            Map<String, Object> userInfo = new HashMap<>();
            userInfo.put(AchievementUserInfoKey, achievement.copy());
            userInfo.put(CompletedUserInfoKey, completed);
            userInfo.put(CompletedTierUserInfoKey, completedTier);
            pendingProgressUpdates.add(userInfo);
        }

        if (completedTier || completed) {
            logger.info("Achievement earned: {}", achievement);
        }
    }

    /**
     * Takes what the account keeps for the achievement where it is further: a higher level with its
     * progress and date; at the same level the higher progress and the earlier date. True when it
     * changed.
     */
    private static boolean merge(Achievement achievement, JsonObject stored) {
        AchievementLevel level = AchievementLevel.valueOf(stored.getString("level"));
        double progress = ((Number) stored.get("progress")).doubleValue();
        Date dateEarned = stored.has("dateEarned") ? new Date(stored.getLong("dateEarned")) : null;
        int byLevel = level.compareTo(achievement.getLevel());
        boolean changed = false;

        if ((byLevel > 0) || ((byLevel == 0) && (progress > achievement.getProgress()))) {
            achievement.setLevel(level);
            achievement.setProgress(progress);
            changed = true;
        }

        boolean earlier = (dateEarned != null) && ((achievement.getDateEarned() == null) || dateEarned.before(achievement.getDateEarned()));
        if ((byLevel > 0) || ((byLevel == 0) && earlier)) {
            achievement.setDateEarned(dateEarned);
            changed = true;
        }

        return changed;
    }

    private void syncFinished() {
        boolean again;

        synchronized (this) {
            syncing = false;
            again = syncAgain;
            syncAgain = false;
        }

        if (again) {
            syncAchievements(null);
        }
    }

    protected String stateKey(String id, String name) {
        return "Achievement." + id + "." + name;
    }

    // ----------------------------------------------------------------------------------------
    // Private
    // ----------------------------------------------------------------------------------------

    private Map<String, Object> resultForNotification(Notification notification) {
        Map<String, Object> result;
        List<Map<String, Object>> progressUpdates;

        synchronized (this) {
            result = resultsByNotification.get(notification);
            if (result != null) {
                return result;
            }

            completedAchievements = new ArrayList<>();
            completedTierAchievements = new ArrayList<>();

            try {
                if (shouldProcess(notification)) {
                    CardGame<?, ?> notificationGame = (CardGame<?, ?>) notification.getObject();

                    processSharedAchievements(notification, notificationGame);
                    processGameNotification(notification, notificationGame);
                }
            } catch (RuntimeException e) {
                // Achievements never stop the game.
                logger.error("Achievements for {} failed", notification.getName(), e);
            }

            result = new HashMap<>();
            result.put(CompletedAchievementsKey, completedAchievements);
            result.put(CompletedTierAchievementsKey, completedTierAchievements);
            resultsByNotification.put(notification, result);

            progressUpdates = pendingProgressUpdates;
            pendingProgressUpdates = new ArrayList<>();
        }

        // Posted outside the lock, so observers may call back in from any thread.
        for (Map<String, Object> userInfo : progressUpdates) {
            notificationCenter.postNotification(ProgressUpdatedNotification, this, userInfo);
        }

        if (!progressUpdates.isEmpty()) {
            syncAchievements(null);
        }

        return result;
    }

    private boolean shouldProcess(Notification notification) {
        if (!(notification.getObject() instanceof CardGame) || (localPlayer == null)) {
            return false;
        }

        CardGame<?, ?> notificationGame = (CardGame<?, ?>) notification.getObject();

        // Only the current game, and only when the local player sits in it.
        return ((game == null) || (game == notificationGame)) && notificationGame.getPlayers().contains(localPlayer);
    }

    /**
     * warmingup: finish a game. connected: finish an online game. nightowl: finish a game between
     * midnight and 4 AM. socializer: play online games with 10 different people. dedicated: finish
     * a game on 5 days in a row.
     */
    private void processSharedAchievements(Notification notification, CardGame<?, ?> game) {
        if (!"GameDidEndNotification".equals(notification.getName()) || !game.isGameOver()) {
            return;
        }

        complete("warmingup");

        if (game.isMultiplayer()) {
            complete("connected");
        }

        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 4) {
            complete("nightowl");
        }

        if (game.isMultiplayer()) {
            Set<String> players = new LinkedHashSet<>();
            String stored = appKeyValueStore.getString(stateKey("socializer", "Players"));
            if ((stored != null) && !stored.isEmpty()) {
                players.addAll(Arrays.asList(stored.split("\n")));
            }

            for (Player player : game.getPlayers()) {
                if ((player != localPlayer) && (player.getName() != null) && !player.getName().isEmpty()) {
                    players.add(player.getName().replace('\n', ' '));
                }
            }

            appKeyValueStore.setString(stateKey("socializer", "Players"), String.join("\n", players));
            setCount("socializer", players.size());
        }

        // Days since 1970 in local time (java.time needs API 26).
        long now = System.currentTimeMillis();
        long today = (now + TimeZone.getDefault().getOffset(now)) / (24L * 60 * 60 * 1000);
        String lastDayKey = stateKey("dedicated", "LastDay");
        long lastDay = appKeyValueStore.containsKey(lastDayKey) ? appKeyValueStore.getLong(lastDayKey) : Long.MIN_VALUE;

        if (today != lastDay) {
            setCount("dedicated", (today == lastDay + 1) ? getCount("dedicated") + 1 : 1);
            appKeyValueStore.setLong(lastDayKey, today);
        }
    }

    // ----------------------------------------------------------------------------------------
    // Injection
    // ----------------------------------------------------------------------------------------

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    public void setAchievementDatabase(AchievementDatabase achievementDatabase) {
        this.achievementDatabase = achievementDatabase;
    }

    public void setGame(CardGame<?, ?> game) {
        this.game = game;
    }

    public void setLocalPlayer(Player localPlayer) {
        this.localPlayer = localPlayer;
    }

    public void setAccountService(AccountService accountService) {
        this.accountService = accountService;
    }
}
