/*
 * Manages a scoreboard view inflated from a layout resource chosen by the subclass and added to
 * the gameplay activity's scoreboardContainer. The game is injected under the "Game" id. Each time
 * the view is built, onViewInitialized fills it from the current game, or resets it when there is
 * none. Subclasses implement updateScoreboard and resetScoreboard, while showScoreboard and
 * hideScoreboard only fade alpha.
 */
package com.ixdaria.cardgame.ui.viewcontrollers;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixdaria.android.Durations;
import com.ixdaria.android.view.GameplayViewProvider;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;
import com.janoside.util.Tuple;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ScoreboardViewController<CardGameType extends CardGame<?, ?>> extends GameplayViewController {

    protected static final Logger logger = LoggerFactory.getLogger(ScoreboardViewController.class.getSimpleName());

    protected CardGameType game;

    private final int scoreboardLayoutResourceId;

    public ScoreboardViewController(int scoreboardLayoutResourceId) {
        super();

        // Assigned after super() returns; only setupRootViewAndContainer reads it, and that runs
        // only when the view is initialized later.
        this.scoreboardLayoutResourceId = scoreboardLayoutResourceId;

        DependencyInjector.registerObject(this, ScoreboardViewController.class.getSimpleName());
        // setGame is called at once if a game is already registered, and again whenever "Game" is
        // registered afresh.
        DependencyInjector.requestInjection(this, "Game", "game");
    }

    public void hideScoreboard() {
        // Does nothing before the view is built or after an activity stop has discarded it.
        if (rootView == null) {
            return;
        }

        rootView.animate().alpha(0).setDuration(Durations.viewControllerFadeMs).start();
    }

    public void showScoreboard() {
        if (rootView == null) {
            return;
        }

        rootView.animate().alpha(1).setDuration(Durations.viewControllerFadeMs).start();
    }

    @Override
    protected Tuple<ViewGroup, View> setupRootViewAndContainer(Activity activity, LayoutInflater layoutInflater, GameplayViewProvider gameplayViewProvider) {
        // Uses the activity's own layout, not the gameplay view provider, so that layout must
        // contain scoreboardContainer.
        ViewGroup container = (ViewGroup) gameplayActivity.findViewById(R.id.scoreboardContainer);

        View view = layoutInflater.inflate(scoreboardLayoutResourceId, null);
        container.addView(view);

        view.setAlpha(0);

        return new Tuple<>(container, view);
    }

    @Override
    protected void onViewInitialized() {
        super.onViewInitialized();

        CardGameType currentGame = game;

        // With no game yet, the scoreboard shows its reset state.
        if (currentGame == null) {
            resetScoreboard();
        } else {
            updateScoreboard(currentGame);
        }
    }

    public abstract void updateScoreboard(CardGameType game);

    public abstract void resetScoreboard();

    public void setGame(CardGameType game) {
        this.game = game;
    }
}
