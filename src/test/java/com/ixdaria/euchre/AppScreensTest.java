/*
 * Drives the app end to end under Robolectric on a landscape 800x480dp device: each test starts
 * the main activity through EuchreAppStartTest.startApp, then presses buttons, opens links, posts
 * notifications or pushes, and follows the activity intents the app records. Shared state is read
 * from the DependencyInjector registry by global ids such as "KeyValueStore" and "AppConfig".
 * Static fields of the ad and debug classes are cleared in @Before, and the registry is reset in
 * @After. Private members are reached by reflection. Tests that need a served config start
 * ConfigStandIn, and sometimes SupportApiStandIn, before the app.
 */
package com.ixdaria.euchre;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import com.google.firebase.messaging.RemoteMessage;
import com.ixdaria.multiplayer.ui.invite.MultiplayerMessagingService;
import com.ixdaria.multiplayer.ui.invite.NotificationHandlerActivity;
import android.app.NotificationManager;
import android.content.Context;
import org.robolectric.shadows.ShadowLog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdaria.cardgame.CardGameAIPlayer;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.euchre.EuchreAIEngine;
import com.ixdaria.cardgame.euchre.EuchreGameOptions;
import com.ixdaria.cardgame.statistics.StatisticsTracker;
import com.ixdaria.cardgame.ui.view.GenericWebContentActivity;
import com.ixdaria.achievements.AchievementManager;
import com.ixdaria.achievements.AchievementType;
import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.ui.AchievementDisplayDelegate;
import com.ixdaria.achievements.ui.AchievementNotificationDisplayController;
import com.ixdaria.cardgame.ui.reveal.RevealMessageFragment;
import com.ixdaria.notification.Notification;
import com.ixdaria.android.AstarURLHandlerInTaskActivity;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.cardgame.ui.view.UserSatisfactionDialog;
import org.robolectric.android.controller.ActivityController;
import com.ixdaria.notification.NotificationCenter;
import com.ixdaria.cardgame.ui.options.CardFaceFragment;
import org.robolectric.shadows.ShadowDialog;
import java.util.List;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.cardgame.AiLevel;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.euchre.EuchreGame;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.euchre.cardgame.ui.EuchreMainActivity;
import com.ixdaria.mobilestorm.MobileStormEngineTest;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import com.ixdaria.beans.BeanUtils;
import com.ixdaria.dependencies.DependencyRegistration;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import java.util.Collections;
import java.util.Date;
import java.util.function.BooleanSupplier;
import com.ixdaria.android.ads.AdDebugConstants;
import com.ixdaria.android.ads.AdManagementUtil;
import com.ixdaria.android.config.DebugConfig;
import com.ixdaria.cardgame.ui.view.DebugActivity;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.cardgame.ui.aipersonalities.AIPersonality;
import com.ixdaria.cardgame.ui.aipersonalities.AIPersonalityDatabase;
import com.ixdaria.cardgame.ui.aipersonalities.AIPersonalityPlayerLayout;
import com.ixdaria.cardgame.ui.options.AvatarSelectionActivity;
import com.ixdaria.android.ads.BannerAdConfiguration;
import com.ixdaria.cardgame.ui.ads.AdHelper;
import com.ixdaria.cardgame.ui.removeads.RemoveAdsStoreFragment;
import com.ixdaria.android.MenuMessageBuilder;
import com.ixdaria.cardgame.ui.MenuFragment;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import standin.ConfigStandIn;
import standin.SupportApiStandIn;
import com.ixdaria.android.FileUtils;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.models.Transaction;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's screens and services, each reached from the running app's main menu (or the way the
 * system reaches it) and worked to its result.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MobileStormEngineTest.DeviceGLES20.class, qualifiers = "w800dp-h480dp-land")
public class AppScreensTest {

    /**
     * Main activity of the current test. pressMenuButton sets it, and tests go on using its views
     * after a followed screen has opened.
     */
    private EuchreMainActivity main;
    /**
     * Servers a test started; they stay null when the test started none, which is why endProcess
     * checks them.
     */
    private ConfigStandIn configServer;
    private SupportApiStandIn supportServer;

    @After
    public void endProcess() {
        if (configServer != null) {
            configServer.stop();
        }
        if (supportServer != null) {
            supportServer.stop();
        }
        DependencyInjector.reset();
    }

    /** Starts the client-configuration stand-in with its served files, and takes its config. */
    private void serveConfig() throws Exception {
        // Serves the files under stubs/server/config with the key store under target/standin; both
        // paths are relative to the working directory.
        configServer = new ConfigStandIn(443, Path.of("stubs/server/config").toAbsolutePath(), "target/standin/standin.p12", "standin");
        configServer.start();
        // The callback adds each reported value to the list. Polling until it holds one entry
        // makes the caller wait for the refresh to report before anything reads the config.
        List<Boolean> refreshed = new ArrayList<>();
        DependencyInjector.<AppConfig>getObjectWithGlobalId("AppConfig").refresh(refreshed::add);
        idleUntil(() -> refreshed.size() == 1);
    }

    private static void idle() {
        // Advances the paused main looper's clock by 500 ms and runs what falls due, so work
        // posted or delayed by a click settles before the test looks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Starts the app, presses a main-menu button and starts the activity it asks for. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T pressMenuButton(int buttonId) throws Exception {
        // Each call starts a fresh app and keeps its activity in main for later checks on the main
        // screen.
        main = EuchreAppStartTest.startApp().get();
        assertTrue(main.findViewById(buttonId).performClick());
        idle();
        // The cast is unchecked: the caller's declared type must match the activity the button
        // starts, or the ClassCastException appears at the caller's assignment.
        return (T) follow();
    }

    /** Starts the activity the app last asked for, as the system would. */
    private static Activity follow() throws Exception {
        // Takes and removes the oldest intent the shadow application recorded. An intent left over
        // from an earlier step would be followed instead, so some tests clear the queue first.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("an activity was started", intent);
        // The class is loaded from the intent's component name, so the intent must name an
        // explicit component.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The recorded intent is passed on so its extras and data reach the activity; setup runs
        // it through create, start and resume.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static AppKeyValueStore store() {
        return DependencyInjector.getObjectWithGlobalId("KeyValueStore");
    }

    private static PreferenceFragmentCompat preferences(FragmentActivity activity) {
        // Returns the first preference fragment in the manager's list, and fails the test if there
        // is none.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragmentCompat) {
                return (PreferenceFragmentCompat) fragment;
            }
        }
        throw new AssertionError("no preference screen");
    }

    /** A new single-player game as the lifecycle manager builds it from the stored options. */
    private static EuchreGame newGame() throws Exception {
        // getCardGame(List) is not reachable from here, so it is called by reflection. It builds
        // the game from the stored options, which lets the options test read a change back without
        // starting a game on screen.
        Object manager = DependencyInjector.getObjectWithGlobalId("CardGameLifecycleManager");
        Method getCardGame = manager.getClass().getDeclaredMethod("getCardGame", List.class);
        getCardGame.setAccessible(true);
        // Four AI players fill the seats; only the built game's options are read from the result.
        List<Player> players = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            players.add(new CardGameAIPlayer(new EuchreAIEngine()));
        }
        return (EuchreGame) getCardGame.invoke(manager, players);
    }

    private static void choose(ListPreference preference, String value) {
        // Both steps are needed: callChangeListener runs the screen's listener as a user's choice
        // would and must accept the value, while setValue stores the value and moves the summary.
        assertTrue(preference.callChangeListener(value));
        preference.setValue(value);
        idle();
    }

    private static AlertDialog latestDialog() {
        // Only the most recent dialog is returned, so a test that opens several must read each one
        // right after it appears.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("a dialog shows", dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String dialogText(Dialog dialog) {
        // Reads the platform message view, so this works only for dialogs built with a plain
        // message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void optionsShowTheStoredValuesAndChangeWhatTheGameReads() throws Exception {
        // The options activity is used as a FragmentActivity for its fragments and as an
        // AppCompatActivity for its action bar.
        FragmentActivity options = pressMenuButton(R.id.buttonOptions);
        assertEquals("Options", ((AppCompatActivity) options).getSupportActionBar().getTitle());
        PreferenceFragmentCompat screen = preferences(options);

        // Switches: stored value shown, a tap changes what a new game reads.
        SwitchPreferenceCompat stick = screen.findPreference("ASStickTheDealerKey");
        SwitchPreferenceCompat canadian = screen.findPreference("ASCanadianKey");
        SwitchPreferenceCompat sounds = screen.findPreference("ASSoundEffectsOnKey");
        assertFalse(stick.isChecked());
        assertFalse(canadian.isChecked());
        // The sound switch is compared with the stored value rather than a fixed default, and is
        // expected to read false after one tap.
        assertEquals(store().getBoolean("ASSoundEffectsOnKey"), sounds.isChecked());
        assertFalse(newGame().getOptions().isStickTheDealer());
        // Each click toggles and stores the switch, so the next newGame reads the new rule.
        stick.performClick();
        canadian.performClick();
        sounds.performClick();
        assertTrue(newGame().getOptions().isStickTheDealer());
        assertTrue(newGame().getOptions().isCanadianLoner());
        assertFalse(store().getBoolean("ASSoundEffectsOnKey"));

        // Lists: speed, card-play type, friend notifications.
        ListPreference speed = screen.findPreference("ASGameSpeedKey");
        assertEquals("Normal", speed.getSummary().toString());
        // The stored value "100" is the entry shown as "Fastest", and a new game reads it as a
        // speed of 1.0.
        choose(speed, "100");
        assertEquals("Fastest", speed.getSummary().toString());
        assertEquals(1.0f, newGame().getOptions().getGameSpeed(), 0f);

        ListPreference tap = screen.findPreference("ASTapToPlayOptionKey");
        assertEquals("Double tap", tap.getSummary().toString());
        // This is the registered list itself, so the same reference shows the single-tap handler
        // being added after the choice.
        List<?> handlers = DependencyInjector.getObjectWithGlobalId("CardPlayingTouchEventHandlers");
        Object singleTap = DependencyInjector.getObjectWithGlobalId("SingleTapCardPlayingTouchEventHandler");
        assertFalse(handlers.contains(singleTap));
        // Value "1" shows as "Single tap" and is stored as the int 1.
        choose(tap, "1");
        assertEquals("Single tap", tap.getSummary().toString());
        assertEquals(1, store().getInt("ASTapToPlayOptionKey"));
        assertTrue(handlers.contains(singleTap));

        ListPreference friends = screen.findPreference("ASAccountFriendNotificationsShownKey");
        assertEquals("Never", friends.getSummary().toString());
        // Value "2" shows as "In the app" and is stored as the int 2.
        choose(friends, "2");
        assertEquals("In the app", friends.getSummary().toString());
        assertEquals(2, store().getInt("ASAccountFriendNotificationsShownKey"));

        // Difficulty: Expert is locked until the counted wins; Advanced is taken.
        RecyclerView list = screen.getListView();
        // The difficulty control is a custom row inside the preference RecyclerView, found by id
        // among the list's current children.
        View skills = list.findViewById(R.id.skillLevelContainer);
        assertTrue(store().getBoolean("ExpertAILevelLocked"));
        skills.findViewById(R.id.expertView).performClick();
        idle();
        AlertDialog locked = latestDialog();
        // The expected text uses the remaining-wins counter read from the store, so the check
        // holds whatever that counter starts at.
        assertTrue(dialogText(locked), dialogText(locked).contains("Win " + store().getInt("UnlockExpertWinsRemaining") + " games"));
        locked.dismiss();
        // Tapping the locked level leaves the default Medium in place; tapping Advanced then makes
        // new games read Hard.
        assertEquals(AiLevel.Medium, newGame().getOptions().getAiLevel());
        skills.findViewById(R.id.hardView).performClick();
        idle();
        assertEquals(AiLevel.Hard, newGame().getOptions().getAiLevel());

        // Card faces and backs: the sub-screens write what the texture manager reads.
        Preference faces = screen.findPreference("ASCardFaceSetNameKey");
        // The title starts from the stored face set "v3", whose label comes from CardFaceFragment.
        assertEquals("Card Style: " + CardFaceFragment.labelTextForCardFaceSetName("v3"), faces.getTitle().toString());
        faces.performClick();
        idle();
        GridView faceGrid = options.findViewById(R.id.cardFaceGridView);
        // Grid position 0 stores the set "v5", and the preference title changes to its label.
        faceGrid.performItemClick(null, 0, 0);
        assertEquals("v5", store().getString("ASCardFaceSetNameKey"));
        assertEquals("Card Style: " + CardFaceFragment.labelTextForCardFaceSetName("v5"), faces.getTitle().toString());
        // Returns to the main preference screen so the card-back preference is there to click.
        options.getSupportFragmentManager().popBackStackImmediate();
        idle();

        screen.findPreference("ASCardBackNameKey").performClick();
        idle();
        // The card-back grid is taken as the first GridView found under the content view.
        GridView backGrid = firstGrid(options.findViewById(android.R.id.content));
        // Position 4 stores the back name "5", so back names count from 1 against zero-based grid
        // positions.
        backGrid.performItemClick(null, 4, 4);
        assertEquals("5", store().getString("ASCardBackNameKey"));
    }

    private static GridView firstGrid(View view) {
        // Depth-first search in child order; it returns null when the tree holds no GridView.
        if (view instanceof GridView) {
            return (GridView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView grid = firstGrid(((ViewGroup) view).getChildAt(i));
                if (grid != null) {
                    return grid;
                }
            }
        }
        return null;
    }

    /**
     * Plays a whole AI game as the app's current game, the first seat being the local player, with
     * the game's notifications going through the app's notification center.
     */
    public static EuchreGame playGame(boolean online) {
        List<Player> players = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            players.add(new CardGameAIPlayer(new EuchreAIEngine()));
        }
        // Built with default options rather than through the lifecycle manager, so stored options
        // do not change how this game is set up.
        EuchreGame game = new EuchreGame(players, new EuchreGameOptions());
        game.setMultiplayer(online);
        // Registered under "Game" so code that looks up the current game by that id finds this
        // one.
        DependencyInjector.registerObject(game, "Game");
        // The local player's seat is a UI player in the app; here only the observers that count
        // (the statistics tracker and the achievement manager) are told which seat is local.
        for (Object observer : observersOf("LocalPlayer")) {
            if (observer instanceof StatisticsTracker || observer instanceof AchievementManager) {
                // BeanUtils finds each observer's localPlayer setter by name and calls it with
                // seat 0.
                BeanUtils.invokeMethod(BeanUtils.getSetterMethod(observer, "localPlayer"), observer, players.get(0));
            }
        }
        // The statistics test counts one played game per call, so the game is expected to reach
        // its end once the looper has idled.
        game.startGame();
        idle();
        return game;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> observersOf(String globalId) {
        try {
            // observersByGlobalId is a static map that is not reachable from here; it is read by
            // reflection with a null instance, and the id must have an entry in it.
            Field field = DependencyInjector.class.getDeclaredField("observersByGlobalId");
            field.setAccessible(true);
            List<Object> observers = new ArrayList<>();
            for (DependencyRegistration registration : ((Map<String, List<DependencyRegistration>>) field.get(null)).get(globalId)) {
                // Registrations whose target is null are left out.
                if (registration.getTarget() != null) {
                    observers.add(registration.getTarget());
                }
            }
            return observers;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The statistics screen's rows, each "label|single player|online", and section titles. */
    private static List<String> rows(Activity activity) {
        // A child that is itself a TextView is a section title. Any other child must be a
        // ViewGroup of TextViews joined with "|", so a row reads like "Total|1|1".
        List<String> rows = new ArrayList<>();
        ViewGroup container = activity.findViewById(R.id.statisticsContainer);
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof TextView) {
                rows.add(((TextView) child).getText().toString());
            } else {
                ViewGroup row = (ViewGroup) child;
                StringBuilder text = new StringBuilder();
                for (int j = 0; j < row.getChildCount(); j++) {
                    text.append(j == 0 ? "" : "|").append(((TextView) row.getChildAt(j)).getText());
                }
                rows.add(text.toString());
            }
        }
        return rows;
    }

    private static String row(List<String> rows, String section, String label) {
        // The search starts after the section title, so a label used in several sections, such as
        // Total under Games, Hands and Tricks, resolves to the one in the named section.
        for (int i = rows.indexOf(section) + 1; i < rows.size(); i++) {
            if (rows.get(i).startsWith(label + "|")) {
                return rows.get(i);
            }
        }
        throw new AssertionError(section + "/" + label + " not in " + rows);
    }

    @Test
    public void statisticsShowTheCountsOfPlayedGamesSinglePlayerAndOnlineApart() throws Exception {
        main = EuchreAppStartTest.startApp().get();
        // One single-player game and one online game, so each column of Games/Total reads 1.
        EuchreGame single = playGame(false);
        EuchreGame online = playGame(true);

        assertTrue(main.findViewById(R.id.buttonStats).performClick());
        idle();
        Activity stats = follow();
        List<String> rows = rows(stats);
        StatisticsTracker.StatisticsStore store = DependencyInjector.getObjectWithGlobalId("StatisticsStore");

        // Seat 0 is the local player, so "Won|1|0" means only the single-player game was won.
        String singleWon = single.playerDidWin(single.getPlayers().get(0)) ? "1" : "0";
        String onlineWon = online.playerDidWin(online.getPlayers().get(0)) ? "1" : "0";
        assertEquals("Won|" + singleWon + "|" + onlineWon, row(rows, "Games", "Won"));
        assertEquals("Total|1|1", row(rows, "Games", "Total"));
        for (String[] shown : new String[][] {{"Hands", "HandsWon", "HandsLost"}, {"Tricks", "TricksWon", "TricksLost"}}) {
            // Each total is won plus lost from the statistics store; false reads the single-player
            // counter and true the online one.
            int singleTotal = store.getValue(shown[1], false) + store.getValue(shown[2], false);
            int onlineTotal = store.getValue(shown[1], true) + store.getValue(shown[2], true);
            assertTrue(singleTotal > 0 && onlineTotal > 0);
            assertEquals("Total|" + singleTotal + "|" + onlineTotal, row(rows, shown[0], "Total"));
        }
        int singleHands = store.getValue("HandsWon", false) + store.getValue("HandsLost", false);
        // A euchre hand has five tricks, so ten single-player hands must give fifty tricks.
        assertEquals(5 * singleHands, store.getValue("TricksWon", false) + store.getValue("TricksLost", false));
        // Trump calls are summed over both modes, so a single call in either game meets the check
        // below.
        int calls = store.getValue("TrumpCalledWon", false) + store.getValue("TrumpCalledLost", false)
                + store.getValue("TrumpCalledWon", true) + store.getValue("TrumpCalledLost", true);
        assertTrue(rows.contains("Trump Calls"));
        assertTrue(rows.contains("Loners"));
        assertTrue(rows.contains("Miscellaneous"));
        assertTrue(calls > 0);
    }

    @Test
    public void achievementsListProgressAndAnEarnedOneShowsItsNoticeAndDetail() throws Exception {
        main = EuchreAppStartTest.startApp().get();
        AchievementManager achievements = DependencyInjector.getObjectWithGlobalId("AchievementManager");
        assertEquals(0.0, achievements.calculateUserScoreForAchievementType(AchievementType.Extra), 0.0);
        NotificationCenter center = DependencyInjector.getObjectWithGlobalId("NotificationCenter");
        // The observer is named by method, so gameDidEnd keeps the latest game-end notification,
        // which each loop pass hands to the achievement manager.
        center.addObserver(this, "gameDidEnd", "GameDidEndNotification");
        List<Object> earned = new ArrayList<>();
        // Three games give three end notifications; both plain and tier completions are collected
        // from each.
        for (int i = 0; i < 3; i++) {
            playGame(false);
            Map<String, Object> result = achievements.achievementsEarnedFromNotification(lastGameEnd);
            earned.addAll((List<?>) result.get(AchievementManager.CompletedAchievementsKey));
            earned.addAll((List<?>) result.get(AchievementManager.CompletedTierAchievementsKey));
        }
        assertFalse("play earns achievements", earned.isEmpty());
        assertTrue(achievements.calculateUserScoreForAchievementType(AchievementType.Extra) > 0);

        // The notice the game's handlers show for what a notification earned: a reveal message
        // over the main screen with the achievement's title.
        AchievementNotificationDisplayController notices = DependencyInjector.getObjectWithGlobalId("AchievementNotificationDisplayController");
        AchievementDisplayDelegate names = DependencyInjector.getObjectWithGlobalId("AchievementDisplayDelegate");
        // Only the first earned achievement is passed, so the reveal message must carry exactly
        // its title.
        notices.displayNotificationsForAchievements(new ArrayList(earned.subList(0, 1)));
        idle();
        // The notice is a fragment tagged "RevealMessage" on the main activity.
        RevealMessageFragment reveal = (RevealMessageFragment) main.getSupportFragmentManager().findFragmentByTag("RevealMessage");
        assertEquals(names.getTitleForAchievementId(((Achievement) earned.get(0)).getKey()), reveal.getMessage());
        assertTrue(reveal.getView().isShown());

        assertTrue(main.findViewById(R.id.buttonAchievements).performClick());
        idle();
        Activity list = follow();
        assertEquals("Achievements", ((AppCompatActivity) list).getSupportActionBar().getTitle());
        ListView listView = list.findViewById(R.id.achievement_list_view);
        // The list is measured and laid out by hand at 1600x960 px so its adapter creates the item
        // views that findViewById and findViewWithTag then reach.
        listView.measure(View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY));
        listView.layout(0, 0, 1600, 960);
        TextView percent = listView.findViewById(R.id.percent_complete);
        assertNotNull(percent);
        // An item is found by its tag, and clicking it opens the detail dialog whose title must
        // not be empty.
        View item = listView.findViewWithTag("AchievementItemView");
        assertTrue(item.performClick());
        idle();
        Dialog detail = ShadowDialog.getLatestDialog();
        assertTrue(detail.isShowing());
        assertFalse(((TextView) detail.findViewById(R.id.achievementDetailTitle)).getText().toString().isEmpty());
    }

    /**
     * Set by gameDidEnd and read right after each playGame, so each pass uses its own game's
     * notification.
     */
    private Notification lastGameEnd;

    public void gameDidEnd(Notification notification) {
        lastGameEnd = notification;
    }

    private static String shownHtml(Activity activity) {
        WebView webView = activity.findViewById(R.id.webContentWebView);
        // The screen must have loaded its page through loadDataWithBaseURL, since the shadow
        // records only that call's data.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void helpCompanyInfoAndWebContentShowTheirPages() throws Exception {
        Activity help = pressMenuButton(R.id.buttonHelp);
        assertEquals("Help", ((AppCompatActivity) help).getSupportActionBar().getTitle());
        // Some markup and no load-failure text mean the help content was found.
        assertTrue(shownHtml(help).contains("<"));
        assertFalse(shownHtml(help).contains("could not be loaded"));

        // main was set by pressMenuButton, and its banner button is still there after the help
        // screen opened.
        assertTrue(main.findViewById(R.id.buttonAstarBanner).performClick());
        idle();
        Activity info = follow();
        assertFalse(shownHtml(info).contains("could not be loaded"));

        // The web content screen takes its HTML from this extra and its title from the page's
        // title element.
        Intent web = new Intent(main, GenericWebContentActivity.class)
                .putExtra(GenericWebContentActivity.EXTRAS_WEBCONTENT, "<html><head><title>News</title></head><body>Hello</body></html>");
        Activity page = Robolectric.buildActivity(GenericWebContentActivity.class, web).setup().get();
        idle();
        assertTrue(shownHtml(page).contains("Hello"));
        assertEquals("News", page.getTitle().toString());
    }

    /** The message that the menu's last download brought, shown or not (null before one came). */
    private static String downloadedMenuMessage() {
        try {
            // Both fields are reached by reflection: the fragment registered as "MenuFragment"
            // holds messageBuilder, whose messageHtml is read here.
            Field builder = MenuFragment.class.getDeclaredField("messageBuilder");
            builder.setAccessible(true);
            Field message = MenuMessageBuilder.class.getDeclaredField("messageHtml");
            message.setAccessible(true);
            return (String) message.get(builder.get(DependencyInjector.getObjectWithGlobalId("MenuFragment")));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theMenuMessageShowsItsLinkOpensTheWebContentAndOnceDismissedItStaysAway() throws Exception {
        // The config is served before the app starts so the menu message download can find it.
        serveConfig();
        ActivityController<EuchreMainActivity> app = EuchreAppStartTest.startApp();
        View message = app.get().findViewById(R.id.menuMessageContainer);
        // The container turns visible only after the download, so the test polls instead of idling
        // once.
        idleUntil(() -> message.getVisibility() == View.VISIBLE);

        // Its link: the linked page on the web content screen.
        WebView webView = viewsOf(message, WebView.class).get(0);
        // Takes the first href in the message's HTML. The WebView client must claim that URL by
        // returning true and start the web content screen.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(shadowOf(webView).getLastLoadDataWithBaseURL().data);
        assertTrue(link.find());
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1)));
        Activity page = follow();
        assertTrue(page instanceof GenericWebContentActivity);
        idleUntil(() -> shadowOf((WebView) page.findViewById(R.id.webContentWebView)).getLastLoadDataWithBaseURL() != null);
        assertEquals("Online Play", ((AppCompatActivity) page).getSupportActionBar().getTitle().toString());

        // Dismissed, it stays away on the next start.
        app.get().findViewById(R.id.menuMessageWebViewCloseButton).performClick();
        assertEquals(View.GONE, message.getVisibility());
        app = relaunch(app);
        // Waiting for messageHtml shows that the download ran on this start, so GONE means the
        // message was withheld, not merely not yet loaded.
        idleUntil(() -> downloadedMenuMessage() != null);
        assertEquals(View.GONE, app.get().findViewById(R.id.menuMessageContainer).getVisibility());
    }

    /** Starts the support API and config stand-ins, takes the config, then starts the app. */
    private void startAppWithTheSupportServer() throws Exception {
        // The support server starts before serveConfig so the config refresh, and the work that
        // follows it, can reach it.
        supportServer = new SupportApiStandIn(SupportApiStandIn.DefaultPort);
        supportServer.start();
        serveConfig();
        EuchreAppStartTest.startApp();
    }

    @Test
    public void theGeoLocationIsStoredAfterTheConfigUpdateAndSetsTheStateUserProperties() throws Exception {
        startAppWithTheSupportServer();
        // Five seconds of simulated time let delayed post-config work fall due before polling
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The region key must reach "CA" and the country "US"; the analytics log must then show
        // RestrictedStateUser set to true.
        idleUntil(() -> "CA".equals(store().getString("GeoLocationRegionKey")));

        assertEquals("US", store().getString("GeoLocationCountryCodeKey"));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.equals("User property RestrictedStateUser = true")));
    }

    @Test
    public void theHelpPageIsDownloadedToTheAppsFilesOnTheConfigUpdate() throws Exception {
        startAppWithTheSupportServer();
        // Polls for help2.html in the app's files; the saved copy must equal the bundled asset
        // read as UTF-8.
        idleUntil(() -> FileUtils.readFileToString("help2.html", RuntimeEnvironment.getApplication()) != null);

        assertEquals(new String(Files.readAllBytes(Path.of("src/main/assets/help2.html")), StandardCharsets.UTF_8),
                FileUtils.readFileToString("help2.html", RuntimeEnvironment.getApplication()));
    }

    /** Every text a view tree shows. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only a TextView's own visibility is checked, so a visible child of a hidden parent is
        // still collected.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static int shownDialogsOf(Class<?> type) {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Counts every dialog of the type shown so far, dismissed ones included, so a count of
            // 1 after a relaunch means no new prompt came.
            count += type.isInstance(dialog) ? 1 : 0;
        }
        return count;
    }

    /** Ends the app's process and launches it again over the same stored preferences and files. */
    private static ActivityController<EuchreMainActivity> relaunch(ActivityController<EuchreMainActivity> running) {
        // The old activity is destroyed and the looper drained before the reset, so its pending
        // callbacks don't run into the new registry.
        running.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        DependencyInjector.reset();
        // onCreate rebuilds what the app registers, while preferences and files stay as they were,
        // as in a restarted process.
        RuntimeEnvironment.getApplication().onCreate();
        return EuchreAppStartTest.startApp();
    }

    @Test
    public void theRatingPromptComesAfterTheConfiguredLaunchesAndDaysAndTakesItsAnswer() throws Exception {
        ActivityController<EuchreMainActivity> app = EuchreAppStartTest.startApp();
        AppConfig config = DependencyInjector.getObjectWithGlobalId("AppConfig");
        // Both thresholds come from the app config. With 3 launches the loop relaunches twice,
        // which makes three launches with the first start.
        int launches = config.getInteger("AppiratorLaunchesUntilPrompt");
        int days = config.getInteger("AppiratorDaysUntilPromptKey");
        assertTrue(launches >= 2 && days > 0);
        for (int i = 1; i < launches; i++) {
            app = relaunch(app);
        }
        // Enough launches, too few days.
        assertEquals(0, shownDialogsOf(UserSatisfactionDialog.class));

        // The first use was the configured number of days ago.
        store().setLong("AppiraterFirstUseDate", System.currentTimeMillis() - (days * 24L * 3600 * 1000 + 60_000));
        app = relaunch(app);
        assertEquals(1, shownDialogsOf(UserSatisfactionDialog.class));
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The question must name the app through its app_name string.
        assertTrue(texts(prompt.getWindow().getDecorView()).toString(), texts(prompt.getWindow().getDecorView()).contains("What do you think of " + main(app).getString(R.string.app_name) + "?"));

        // "It's okay": no store rating; asks for feedback; the prompt does not come again.
        prompt.findViewById(R.id.buttonItsOkay).performClick();
        idle();
        assertFalse(prompt.isShowing());
        assertTrue(store().getBoolean("AppiraterDeclinedToRate"));
        // "It's okay" stores the satisfaction value 2 and marks the rating as declined.
        assertEquals(2, store().getInt("UserSatisfaction.Value"));
        Dialog feedback = ShadowDialog.getLatestDialog();
        assertTrue(feedback.isShowing());
        assertTrue(texts(feedback.getWindow().getDecorView()).toString(), texts(feedback.getWindow().getDecorView()).toString().contains("feedback"));
        feedback.dismiss();

        // A further launch must not add a prompt: the shown count stays at the one from before.
        relaunch(app);
        assertEquals(1, shownDialogsOf(UserSatisfactionDialog.class));
    }

    private static EuchreMainActivity main(ActivityController<EuchreMainActivity> app) {
        return app.get();
    }

    /** Opens a link the way the system does: through the URL handler activity. */
    private static void openLink(String url, boolean appRunning) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        ActivityController<AstarURLHandlerInTaskActivity> handler = Robolectric.buildActivity(AstarURLHandlerInTaskActivity.class, intent);
        // false marks the handler as opened over a running app; true makes it the task's root, as
        // when no app activity runs.
        shadowOf(handler.get()).setIsTaskRoot(!appRunning);
        handler.create();
        idle();
        // The handler must finish itself once it has passed the link on.
        assertTrue(handler.get().isFinishing());
    }

    @Test
    public void linksThroughTheUrlHandlerReachWhatObservesThem() throws Exception {
        main = EuchreAppStartTest.startApp().get();

        // The expert-unlock link unlocks Expert and says so.
        assertTrue(store().getBoolean("ExpertAILevelLocked"));
        openLink("euchre://unlockExpertAI", true);
        assertFalse(store().getBoolean("ExpertAILevelLocked"));
        Dialog unlocked = ShadowDialog.getLatestDialog();
        assertTrue(unlocked.isShowing());
        assertTrue(texts(unlocked.getWindow().getDecorView()).contains("Expert AI Unlocked"));
        unlocked.dismiss();

        // A friend link is queued by the friend controller for its check.
        Object friends = DependencyInjector.getObjectWithGlobalId("MultiplayerFriendController");
        // pendingURLsToCheck is read by reflection; it holds Uri objects, so the check parses the
        // same string before looking for it.
        Field pending = friends.getClass().getDeclaredField("pendingURLsToCheck");
        pending.setAccessible(true);
        openLink("https://app.example/acceptFriendRequest?id=42", true);
        assertTrue(pending.get(friends).toString(), ((List<?>) pending.get(friends)).contains(Uri.parse("https://app.example/acceptFriendRequest?id=42")));

        // With no app activity running, the link starts the app with it.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        openLink("euchre://unlockExpertAI", false);
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The handler starts the main activity and carries the link as its data.
        assertEquals(EuchreMainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(Uri.parse("euchre://unlockExpertAI"), launch.getData());
    }

    /**
     * The ad SDK start-up and the debug config are kept in static fields: each test's app is a new
     * process for them.
     */
    @Before
    public void forgetTheAdSdkStart() throws Exception {
        // Boolean fields are set to false and the others to null, so each test's app starts these
        // static fields from zero values. Every name must match a field of AdManagementUtil, or
        // getDeclaredField throws.
        for (String name : new String[] {"adManagementUtil", "configLoaded", "readyToInitializeAdSdks", "sdkInitializationRequested", "sdksInitialized", "adMobInitialized"}) {
            Field field = AdManagementUtil.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
        }
        Field debugConfig = DebugConfig.class.getDeclaredField("DEBUG_CONFIG");
        debugConfig.setAccessible(true);
        debugConfig.set(null, null);
    }

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 400 times with 25 ms sleeps, about ten seconds of real time. Each pass runs
        // the main looper so results posted from other threads are delivered; the final assert
        // fails if the condition never held.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void theHouseBannerShowsAndRemoveAdsFromTheMenuGoesToTheStoreWhereAPaidPurchaseRemovesAds() throws Exception {
        // The debug provider key is set before start, so the app uses the house mediation
        // provider.
        store().setString(AdDebugConstants.DebugAdProviderKey, AdManagementUtil.MediationProviderHouse);
        serveConfig();
        main = EuchreAppStartTest.startApp().get();
        // A BannerAdConfiguration in the registry means the served config has set up ads.
        idleUntil(() -> DependencyInjector.getObjectWithClass(BannerAdConfiguration.class) != null);

        // Gameplay shows the house banner in the main screen's ad tray.
        NotificationCenter center = DependencyInjector.getObjectWithGlobalId("NotificationCenter");
        ViewGroup adTray = main.findViewById(R.id.bannerAdTrayContainer);
        // Posting GameplayDidStart with no user data brings the banner into the tray.
        center.postNotification("GameplayDidStart", null);
        idleUntil(() -> adTray.getChildCount() == 1);
        assertEquals(View.VISIBLE, adTray.getChildAt(0).getVisibility());
        assertTrue(texts(adTray).toString(), texts(adTray).toString().contains("Remove ads at any time from the Options menu"));

        // The served config offers the purchase and names its product.
        String sku = main.getString(R.string.remove_ads_sku);
        assertTrue(main.findViewById(R.id.buttonOptions).performClick());
        idle();
        FragmentActivity options = (FragmentActivity) follow();
        Preference removeAds = preferences(options).findPreference("ASRemoveAdsPreferenceKey");
        assertTrue(removeAds.isVisible());
        removeAds.performClick();
        idle();
        RemoveAdsStoreFragment storeScreen = null;
        // Keeps the last RemoveAdsStoreFragment among the attached fragments, or null if none is
        // attached.
        for (Fragment fragment : options.getSupportFragmentManager().getFragments()) {
            storeScreen = fragment instanceof RemoveAdsStoreFragment ? (RemoveAdsStoreFragment) fragment : storeScreen;
        }
        assertNotNull("the store shows", storeScreen);
        // The product with its price from the store's catalogue.
        assertTrue(texts(storeScreen.getView()).toString(), texts(storeScreen.getView()).containsAll(List.of("Remove Ads", "$4.99")));
        storeScreen.getView().findViewById(com.ixdaria.android.R.id.purchaseButton).performClick();
        idle();
        // The billing stand-in refuses the purchase: the ads stay.
        AdHelper adHelper = DependencyInjector.getObjectWithClass(AdHelper.class);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(adHelper.isAdvertisingActive());
        ShadowDialog.getLatestDialog().dismiss();

        // Paid, as only this test's own call can make it: ads go, with the banner and the menu entry.
        Purchases.getSharedInstance().getUpdatedCustomerInfoListener().onReceived(new CustomerInfo(Collections.singletonList(new Transaction(sku, "GPA.0001", new Date()))));
        idle();
        assertFalse(adHelper.isAdvertisingActive());
        // Both ad controllers are unregistered, so the registry gives null for their ids.
        assertNull(DependencyInjector.getObjectWithGlobalId("BannerAdController"));
        assertNull(DependencyInjector.getObjectWithGlobalId("FullscreenAdController"));
        assertFalse(removeAds.isVisible());
    }

    private static View viewWithText(View view, String text) {
        // Whole-text, exact match, depth first; the first match wins, and null means none.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theDebugScreensOpenWhereDebugConfigAllowsThem() throws Exception {
        main = EuchreAppStartTest.startApp().get();
        // A release build: the remote config's flag and the unlock link open the debug tools.
        assertFalse(DebugConfig.isAvailable());
        AppConfig config = DependencyInjector.getObjectWithGlobalId("AppConfig");
        config.registerDefaultValue("DebugConfigEnabled", true);
        // The config flag alone leaves debug tools unavailable; they become available only after
        // the unlock link has been opened.
        assertFalse(DebugConfig.isAvailable());
        openLink("https://debug.unlock.example/", true);
        assertTrue(DebugConfig.isAvailable());

        // Nothing in the app starts the debug screen: it is opened here as a tool would.
        Activity debug = Robolectric.buildActivity(DebugActivity.class, new Intent(main, DebugActivity.class)).setup().get();
        idle();
        // Each listed item must open an activity that is still running and shows some text.
        for (String item : new String[] {"Debug Info", "Device Info", "Show Recent AI Messages"}) {
            View button = viewWithText(debug.getWindow().getDecorView(), item);
            assertNotNull(item, button);
            assertTrue(item, button.performClick());
            idle();
            Activity opened = follow();
            assertFalse(item, opened.isFinishing());
            assertFalse(item, texts(opened.getWindow().getDecorView()).isEmpty());
        }

        // The ad tester's copy items, whose Firebase lookups fail here (no backend).
        assertTrue(viewWithText(debug.getWindow().getDecorView(), "AdTester v2").performClick());
        idle();
        Activity adTester = follow();
        // These items are clicked only to check that the ad tester stays open after the lookups.
        for (String item : new String[] {"Firebase Auth Token (For A/B Testing Experiments)", "Firebase Installation ID (For Remote Config)"}) {
            assertTrue(item, viewWithText(adTester.getWindow().getDecorView(), item).performClick());
            idle();
        }
        assertFalse(adTester.isFinishing());
    }

    private static void layOut(View view) {
        // An exact 8000 px height lays out the whole screen at once, so tiles far down still get
        // views.
        view.measure(View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1600, 8000);
    }

    private static <T extends View> List<T> viewsOf(View view, Class<T> type) {
        List<T> views = new ArrayList<>();
        // The root itself counts, so passing View.class collects every view in the tree.
        if (type.isInstance(view)) {
            views.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(viewsOf(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return views;
    }

    /** Opens a player row of Options and picks a personality other than the current one there. */
    private static AIPersonality pickAnotherPlayer(FragmentActivity options, String key, RelativePlayerPosition position) throws Exception {
        AIPersonalityDatabase players = DependencyInjector.getObjectWithGlobalId("AIPersonalityDatabase");
        // The personality seated there before the pick; the first tile with a different
        // personality is clicked.
        AIPersonality before = players.personalityForPosition(position);
        preferences(options).findPreference(key).performClick();
        idle();
        Activity selection = follow();
        layOut(selection.getWindow().getDecorView());
        AIPersonality picked = null;
        // Tiles inside the view tagged customTile are skipped, and so are tiles with no
        // personality.
        List<AIPersonalityPlayerLayout> custom = viewsOf(selection.getWindow().getDecorView().findViewWithTag("customTile"), AIPersonalityPlayerLayout.class);
        for (AIPersonalityPlayerLayout tile : viewsOf(selection.getWindow().getDecorView(), AIPersonalityPlayerLayout.class)) {
            if (picked == null && !custom.contains(tile) && tile.getPersonality() != null && !tile.getPersonality().equals(before)) {
                picked = tile.getPersonality();
                assertTrue(tile.performClick());
            }
        }
        assertNotNull("another player to pick", picked);
        idle();
        assertEquals(picked, players.personalityForPosition(position));
        // The game's seat gets the picked player.
        assertEquals(picked, players.aiPlayerWithEngine(new EuchreAIEngine(), position).getPersonality());
        return picked;
    }

    @Test
    public void playerPartnerAndAvatarSelectionFromOptionsChangeTheGamesPlayers() throws Exception {
        FragmentActivity options = pressMenuButton(R.id.buttonOptions);
        pickAnotherPlayer(options, "ASAILeftKey", RelativePlayerPosition.Left);
        pickAnotherPlayer(options, "ASAITopKey", RelativePlayerPosition.Top);

        // A custom right opponent with an avatar of the player's choice.
        AIPersonalityDatabase players = DependencyInjector.getObjectWithGlobalId("AIPersonalityDatabase");
        preferences(options).findPreference("ASAIRightKey").performClick();
        idle();
        Activity selection = follow();
        View root = selection.getWindow().getDecorView();
        layOut(root);
        // Choosing the custom tile clears the seat's named personality, so personalityForPosition
        // returns null.
        viewsOf(root.findViewWithTag("customTile"), AIPersonalityPlayerLayout.class).get(0).performClick();
        idle();
        // Laid out again because the click changes the selection screen's views.
        layOut(root);
        assertNull(players.personalityForPosition(RelativePlayerPosition.Right));
        String avatarBefore = players.customAIAvatarName(RelativePlayerPosition.Right);
        ImageView image = selection.findViewById(R.id.rightImageView);
        ((View) image.getParent()).performClick();
        idle();
        // The picker is built from the intent the shadow application recorded.
        ActivityController<?> avatars = Robolectric.buildActivity(AvatarSelectionActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        idle();
        View grid = avatars.get().getWindow().getDecorView();
        // Laid out, idled and laid out again so the grid's cells exist with their tags.
        layOut(grid);
        idle();
        layOut(grid);
        String chosen = null;
        for (View cell : viewsOf(grid, View.class)) {
            // An avatar cell is an ImageView with a String tag; the "custom-image" cell and the
            // current avatar are skipped.
            if (chosen == null && cell.getTag() instanceof String && cell instanceof ImageView && !"custom-image".equals(cell.getTag()) && !cell.getTag().equals(avatarBefore)) {
                chosen = (String) cell.getTag();
                cell.performClick();
            }
        }
        assertNotNull("an avatar to choose", chosen);
        // The choice is checked only after the picker is destroyed.
        avatars.pause().stop().destroy();
        idle();
        assertEquals(chosen, players.customAIAvatarName(RelativePlayerPosition.Right));
    }

    /**
     * User data of each push handed to the app, added by externalPush when the center posts
     * ExternalRemoteNotification.
     */
    private final List<Map<String, Object>> openedPushes = new ArrayList<>();

    public void externalPush(Notification notification) {
        openedPushes.add(notification.getUserData());
    }

    @Test
    public void aPushInTheBackgroundBecomesALocalNotificationThatOpensTheNotificationHandler() throws Exception {
        ActivityController<EuchreMainActivity> app = EuchreAppStartTest.startApp();
        main = app.get();
        NotificationCenter center = DependencyInjector.getObjectWithGlobalId("NotificationCenter");
        center.addObserver(this, "externalPush", "ExternalRemoteNotification");

        // The app in the background: the push's title becomes a local notification.
        app.pause().stop();
        Bundle push = new Bundle();
        // The posted notification is found under notificationId 7, and aps.alert becomes its
        // title.
        push.putString("dataJsonString", "{\"systemNotification\":1,\"notificationId\":7,\"aps\":{\"alert\":\"New tables are open\"}}");
        Robolectric.setupService(MultiplayerMessagingService.class).onMessageReceived(new RemoteMessage(push));
        idle();
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification posted = shadowOf(notifications).getNotification(7);
        assertEquals("New tables are open", shadowOf(posted).getContentTitle().toString());

        // Opened: the handler hands the push to the app, which has it once it shows again.
        Intent opened = shadowOf(posted.contentIntent).getSavedIntent();
        // The content intent opens NotificationHandlerActivity, which must finish at once after
        // passing the push on.
        assertEquals(NotificationHandlerActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(NotificationHandlerActivity.class, opened).setup().get().isFinishing());
        // Nothing is delivered while the app is stopped; restart and resume deliver the push
        // exactly once.
        assertTrue(openedPushes.isEmpty());
        app.restart().resume();
        idle();
        assertEquals(1, openedPushes.size());
        assertEquals("New tables are open", ((Map<?, ?>) openedPushes.get(0).get("aps")).get("alert"));

        // Its analytics event reaches the Firebase stand-in.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.startsWith("Event AstarMessagingServiceMessageWithData ")));
    }
}
