package com.ixdaria.euchre;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdaria.cardgame.CardGameAIPlayer;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.euchre.EuchreAIEngine;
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

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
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

    private EuchreMainActivity main;

    @After
    public void endProcess() {
        DependencyInjector.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Starts the app, presses a main-menu button and starts the activity it asks for. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T pressMenuButton(int buttonId) throws Exception {
        main = EuchreAppStartTest.startApp().get();
        assertTrue(main.findViewById(buttonId).performClick());
        idle();
        return (T) follow();
    }

    /** Starts the activity the app last asked for, as the system would. */
    private static Activity follow() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("an activity was started", intent);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static AppKeyValueStore store() {
        return DependencyInjector.getObjectWithGlobalId("KeyValueStore");
    }

    private static PreferenceFragmentCompat preferences(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragmentCompat) {
                return (PreferenceFragmentCompat) fragment;
            }
        }
        throw new AssertionError("no preference screen");
    }

    /** A new single-player game as the lifecycle manager builds it from the stored options. */
    private static EuchreGame newGame() throws Exception {
        Object manager = DependencyInjector.getObjectWithGlobalId("CardGameLifecycleManager");
        Method getCardGame = manager.getClass().getDeclaredMethod("getCardGame", List.class);
        getCardGame.setAccessible(true);
        List<Player> players = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            players.add(new CardGameAIPlayer(new EuchreAIEngine()));
        }
        return (EuchreGame) getCardGame.invoke(manager, players);
    }

    private static void choose(ListPreference preference, String value) {
        assertTrue(preference.callChangeListener(value));
        preference.setValue(value);
        idle();
    }

    private static AlertDialog latestDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("a dialog shows", dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String dialogText(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void optionsShowTheStoredValuesAndChangeWhatTheGameReads() throws Exception {
        FragmentActivity options = pressMenuButton(R.id.buttonOptions);
        assertEquals("Options", ((AppCompatActivity) options).getSupportActionBar().getTitle());
        PreferenceFragmentCompat screen = preferences(options);

        // Switches: stored value shown, a tap changes what a new game reads.
        SwitchPreferenceCompat stick = screen.findPreference("ASStickTheDealerKey");
        SwitchPreferenceCompat canadian = screen.findPreference("ASCanadianKey");
        SwitchPreferenceCompat sounds = screen.findPreference("ASSoundEffectsOnKey");
        assertFalse(stick.isChecked());
        assertFalse(canadian.isChecked());
        assertEquals(store().getBoolean("ASSoundEffectsOnKey"), sounds.isChecked());
        assertFalse(newGame().getOptions().isStickTheDealer());
        stick.performClick();
        canadian.performClick();
        sounds.performClick();
        assertTrue(newGame().getOptions().isStickTheDealer());
        assertTrue(newGame().getOptions().isCanadianLoner());
        assertFalse(store().getBoolean("ASSoundEffectsOnKey"));

        // Lists: speed, card-play type, friend notifications.
        ListPreference speed = screen.findPreference("ASGameSpeedKey");
        assertEquals("Normal", speed.getSummary().toString());
        choose(speed, "100");
        assertEquals("Fastest", speed.getSummary().toString());
        assertEquals(1.0f, newGame().getOptions().getGameSpeed(), 0f);

        ListPreference tap = screen.findPreference("ASTapToPlayOptionKey");
        assertEquals("Double tap", tap.getSummary().toString());
        List<?> handlers = DependencyInjector.getObjectWithGlobalId("CardPlayingTouchEventHandlers");
        Object singleTap = DependencyInjector.getObjectWithGlobalId("SingleTapCardPlayingTouchEventHandler");
        assertFalse(handlers.contains(singleTap));
        choose(tap, "1");
        assertEquals("Single tap", tap.getSummary().toString());
        assertEquals(1, store().getInt("ASTapToPlayOptionKey"));
        assertTrue(handlers.contains(singleTap));

        ListPreference friends = screen.findPreference("ASAccountFriendNotificationsShownKey");
        assertEquals("Never", friends.getSummary().toString());
        choose(friends, "2");
        assertEquals("In the app", friends.getSummary().toString());
        assertEquals(2, store().getInt("ASAccountFriendNotificationsShownKey"));

        // Difficulty: Expert is locked until the counted wins; Advanced is taken.
        RecyclerView list = screen.getListView();
        View skills = list.findViewById(R.id.skillLevelContainer);
        assertTrue(store().getBoolean("ExpertAILevelLocked"));
        skills.findViewById(R.id.expertView).performClick();
        idle();
        AlertDialog locked = latestDialog();
        assertTrue(dialogText(locked), dialogText(locked).contains("Win " + store().getInt("UnlockExpertWinsRemaining") + " games"));
        locked.dismiss();
        assertEquals(AiLevel.Medium, newGame().getOptions().getAiLevel());
        skills.findViewById(R.id.hardView).performClick();
        idle();
        assertEquals(AiLevel.Hard, newGame().getOptions().getAiLevel());

        // Card faces and backs: the sub-screens write what the texture manager reads.
        Preference faces = screen.findPreference("ASCardFaceSetNameKey");
        assertEquals("Card Style: " + CardFaceFragment.labelTextForCardFaceSetName("v3"), faces.getTitle().toString());
        faces.performClick();
        idle();
        GridView faceGrid = options.findViewById(R.id.cardFaceGridView);
        faceGrid.performItemClick(null, 0, 0);
        assertEquals("v5", store().getString("ASCardFaceSetNameKey"));
        assertEquals("Card Style: " + CardFaceFragment.labelTextForCardFaceSetName("v5"), faces.getTitle().toString());
        options.getSupportFragmentManager().popBackStackImmediate();
        idle();

        screen.findPreference("ASCardBackNameKey").performClick();
        idle();
        GridView backGrid = firstGrid(options.findViewById(android.R.id.content));
        backGrid.performItemClick(null, 4, 4);
        assertEquals("5", store().getString("ASCardBackNameKey"));
    }

    private static GridView firstGrid(View view) {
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
}
