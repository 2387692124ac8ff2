/*
 * Runs the first single-player setup as a dialog. It either opens on an upgrade pitch for the
 * enhanced AI players or goes straight to the skill level picker hosted by
 * SkillLevelOptionManager. setup injects dependencies, inflates the layout and wires the three
 * buttons, and onCreate then sizes the window to the visible screen. Upgrading saves default
 * personalities and crossfades to the skill view. Starting or skipping clears the setup flags in
 * the key-value store, dismisses the dialog and hands control to the lifecycle manager. Analytics
 * events mark each choice, and onStop reports a close only when no start action was taken.
 */
package com.ixdaria.cardgame.ui.options;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.dialog.GameDialog;
import com.ixdaria.cardgame.ui.CardGameLifecycleManager;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.aipersonalities.AIPersonalityDatabase;
import com.ixdaria.cardgame.ui.view.GameButton;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.HashMap;
import java.util.Map;

/**
 * This dialog asks the user what AI difficulty level they would like for their single-player game, upon
 * initial selection of the single-player game mode.
 */
public class SinglePlayerSetupDialog extends GameDialog {
    protected AIPersonalityDatabase aiPersonalityDatabase;
    protected AppKeyValueStore appKeyValueStore;
    protected CardGameLifecycleManager<?> cardGameLifecycleManager;
    protected Analytics analytics;
    protected boolean actionSelected = false;
    protected boolean upgradeSkipped = false;

    protected boolean upgrade;

    protected SkillLevelOptionManager skillLevelOptionManager;

    /**
     * Creates the dialog with the specified style.
     *
     * @param context The context in which to display the dialog.
     * @param theme The theme for the dialog content.
     * @param upgrade If specified as true, displays the Upgrade AIs view; otherwise the standard Skill Level view.
     */
    public SinglePlayerSetupDialog(Context context, int theme, boolean upgrade) {
        super(context, theme);
        this.upgrade = upgrade;
        // This call comes after upgrade is assigned. If content already exists from the superclass
        // constructor, any pass made there saw upgrade at its default false, and this call applies
        // the real value. If no content exists yet, showInitialView does nothing.
        showInitialView();
    }

    /**
     * Creates the dialog with the standard style.
     *
     * @param context The context in which to display the dialog.
     * @param upgrade If specified as true, displays the Upgrade AIs view; otherwise the standard Skill Level view.
     */
    public SinglePlayerSetupDialog(Context context, boolean upgrade) {
        super(context);
        this.upgrade = upgrade;
        showInitialView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // The unbounded defaults mean the ideal size is used unchanged when there is no window to
        // measure.
        int maxWidth = Integer.MAX_VALUE;
        int maxHeight = Integer.MAX_VALUE;

        if (window != null) {
            Rect rect = new Rect();
            window.getDecorView().getWindowVisibleDisplayFrame(rect);
            // Leaves 20 dp of horizontal margin, while the full visible height may be used.
            maxWidth = rect.width() - (int)AndroidUtils.dpToPx(20);
            maxHeight = rect.height();
        }

        int idealWidth = (int)AndroidUtils.dpToPx(678);
        int idealHeight = (int)AndroidUtils.dpToPx(340);

        // Each dimension is clamped separately: on a frame 600 dp wide and 320 dp high, the window
        // becomes 580 dp by 320 dp.
        if (maxWidth < idealWidth) {
            idealWidth = maxWidth;
        }
        if (maxHeight < idealHeight) {
            idealHeight = maxHeight;
        }

        getWindow().setLayout(idealWidth, idealHeight);

        // This is true whenever the height was clamped, or when the frame height exactly equals
        // 340 dp, and then the upgrade title shrinks to 17 dp text.
        if (idealHeight == maxHeight) {
            TextView label = findViewById(R.id.upgradeTitleLabel);
            label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        }
    }

    @Override
    protected void setup() {

        super.setup();

        // Injection happens before the explanation text is built, because getExplanationText reads
        // aiPersonalityDatabase.
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "CardGameLifecycleManager", "cardGameLifecycleManager");
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "AIPersonalityDatabase", "aiPersonalityDatabase");

        setContentView(R.layout.single_player_setup_dialog);

        FrameLayout skillLevelContainer = findViewById(R.id.skillLevelContainer);
        if (skillLevelContainer == null)
        {
            throw new IllegalStateException("single_player_setup_dialog must contain a FrameLayout with id skillLevelFragmentContainer");
        }

        skillLevelOptionManager = new SkillLevelOptionManager(getContext());
        skillLevelOptionManager.setExplanationText(getExplanationText());

        skillLevelContainer.removeAllViews();
        View root = skillLevelOptionManager.inflate(skillLevelContainer);
        skillLevelContainer.addView(root);

        GameButton startGameButton = findViewById(R.id.startGameButton);
        startGameButton.setOnClickListener(v -> startGame());

        GameButton upgradeButton = findViewById(R.id.upgradeAIsButton);
        upgradeButton.setOnClickListener(v -> upgradeAIs());

        TextView skipForNowButton = findViewById(R.id.skipForNowButton);
        skipForNowButton.setOnClickListener(v -> skipForNow());

        TextView upgradeDescription = findViewById(R.id.upgradeDescriptionLabel);
        upgradeDescription.setText(AndroidUtils.getAppName() + " now has enhanced AI players!\n\n• Smarter\n• Unique play styles\n• Playful chatting\n• Distinct personalities\n\n" +
                "AI players can be changed in Options.");

        // With the content view set, showInitialView can find the root view and apply the upgrade
        // flag.
        showInitialView();
    }

    /**
     * Show the initial upgrade view or the skill level view, depending on the upgrade flag
     * passed to the class.
     */
    protected void showInitialView()
    {
        // Guards against calls made before setContentView, when none of these views exist.
        if (findViewById(R.id.root) != null) {
            View skillView = findViewById(R.id.skillLevelView);
            // INVISIBLE rather than GONE keeps the skill view's layout space, so it can later fade
            // in over the same area without the layout shifting.
            skillView.setVisibility(upgrade ? View.INVISIBLE : View.VISIBLE);

            View upgradeView = findViewById(R.id.upgradeView);
            upgradeView.setVisibility(upgrade ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void dismiss() {
        // Nulling the manager after destroy means a second dismiss skips destroy.
        if (skillLevelOptionManager != null) {
            skillLevelOptionManager.destroy();
            skillLevelOptionManager = null;
        }
        super.dismiss();
    }

    protected String getExplanationText()
    {
        // When topPlayerIsHumanPartner is true, the text adds that the partner stays at Expert
        // level.
        if (aiPersonalityDatabase.topPlayerIsHumanPartner()) {
            return "Your partner always plays at Expert level. AI players can be changed in Options.";
        }
        return "AI players can be changed in Options.";
    }

    protected void upgradeAIs()
    {
        // Remember that we performed the upgrade flow.
        appKeyValueStore.setBoolean("NeedsSinglePlayerAIUpgradeFlow", false);
        appKeyValueStore.setBoolean("NeedsShowUpgradeAIMessages", true);
        aiPersonalityDatabase.saveDefaultPersonalities();

        View upgradeView = findViewById(R.id.upgradeView);
        View skillLevelView = findViewById(R.id.skillLevelView);
        // The flags and default personalities are already saved at this point, so they persist
        // even when the views are missing; only the analytics event is sent before returning.
        if ((upgradeView == null) || (skillLevelView == null)) {
            analytics.trackEvent("SinglePlayerSetupUpgradeAIs", null);
            return;
        }

        GameButton startGameButton = findViewById(R.id.startGameButton);
        GameButton upgradeAIsButton = findViewById(R.id.upgradeAIsButton);
        TextView skipForNowButton = findViewById(R.id.skipForNowButton);

        // All three controls stay disabled for the 200 ms crossfade, and the end action re-enables
        // them.
        if (startGameButton != null) {
            startGameButton.setEnabled(false);
        }
        if (upgradeAIsButton != null) {
            upgradeAIsButton.setEnabled(false);
        }
        if (skipForNowButton != null) {
            skipForNowButton.setEnabled(false);
        }
        skillLevelView.setEnabled(false);
        skillLevelView.setClickable(false);
        upgradeView.setEnabled(false);
        upgradeView.setClickable(false);
        // Cancelling in-flight animations before setting alphas stops an earlier fade from
        // overriding the new start values.
        skillLevelView.animate().cancel();
        upgradeView.animate().cancel();

        skillLevelView.setAlpha(0.0f);
        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

        skillLevelView.setVisibility(View.VISIBLE);
        skillLevelView.animate().alpha(1).setDuration(200).setInterpolator(interpolator).withLayer().start();

        // The upgrade view fades to 0 while the skill view fades from 0 to 1. At the end the
        // upgrade view is set to GONE and reset to alpha 1, so a later showing starts fully
        // opaque.
        upgradeView.animate().alpha(0).setDuration(200).setInterpolator(interpolator).withLayer().withEndAction(() -> {
            upgradeView.setVisibility(View.GONE);
            upgradeView.setAlpha(1);
            skillLevelView.setEnabled(true);
            skillLevelView.setClickable(true);
            if (startGameButton != null) {
                startGameButton.setEnabled(true);
            }
            if (upgradeAIsButton != null) {
                upgradeAIsButton.setEnabled(true);
            }
            if (skipForNowButton != null) {
                skipForNowButton.setEnabled(true);
            }
        }).start();

        analytics.trackEvent("SinglePlayerSetupUpgradeAIs", null);
    }

    protected void skipForNow()
    {
        // Set before startGame so the level-selected event is not sent for a skip; the skip event
        // is sent instead.
        upgradeSkipped = true;
        startGame();
        analytics.trackEvent("SinglePlayerSetupSkipUpgrade", null);
    }

    /**
     * Clears the setup flags and dismisses the dialog, then we notify the lifecycle manager.
     */
    protected void startGame()
    {
            // Set before dismiss, because dismissing the dialog stops it, and onStop would
            // otherwise report a close without a choice.
            actionSelected = true;
            // Both flags are cleared on every start path, including a skip.
            appKeyValueStore.setBoolean("NeedsSinglePlayerAIUpgradeFlow", false);
            appKeyValueStore.setBoolean("NeedsSinglePlayerSetupFlow", false);
            // Dismissing also destroys the skill level manager before the lifecycle manager is
            // told to start.
            dismiss();
            cardGameLifecycleManager.onSinglePlayerButtonPressed();

            if (!upgradeSkipped) {
                Map<String, Object> parameters = new HashMap<>();
                // The level is read back from the stored difficulty value after the dialog is
                // gone. The event name depends on whether the dialog opened on the upgrade view.
                parameters.put("level", appKeyValueStore.getInt("ASDifficultyKey"));

                if (upgrade) {
                    analytics.trackEvent("SinglePlayerSetupUpgradeLevelSelected", parameters);
                } else {
                    analytics.trackEvent("SinglePlayerSetupLevelSelected", parameters);
                }
            }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A skip also goes through startGame, so it sets actionSelected too. upgradeAIs does not
        // set it, so a close after upgrading but before starting is still counted.
        if (!actionSelected) {
            if (upgrade) {
                analytics.trackEvent("SinglePlayerSetupUpgradeCloseDialog", null);
            } else {
                analytics.trackEvent("SinglePlayerSetupCloseDialog", null);
            }
        }
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    public void setCardGameLifecycleManager(CardGameLifecycleManager<?> cardGameLifecycleManager) {
        this.cardGameLifecycleManager = cardGameLifecycleManager;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    public void setAiPersonalityDatabase(AIPersonalityDatabase aiPersonalityDatabase) {
        this.aiPersonalityDatabase = aiPersonalityDatabase;
    }
}
