/*
 * Base for score screens, with an abstract updateScores that does the drawing. It receives the
 * game, the local player and the lifecycle manager from the injector. Scores are drawn once both
 * game and player are set and a view exists, whether that happens at view creation or in a later
 * setter. continueGame asks the lifecycle manager to hide the scores at most once per resume.
 */
package com.ixdaria.cardgame.ui;

import android.os.Bundle;
import android.view.View;

import com.ixdaria.android.view.AstarFullscreenFragment;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.Player;
import com.ixdaria.dependencies.DependencyInjector;

public abstract class CardGameScoreFragment<CardGameType extends CardGame<?, ?>> extends AstarFullscreenFragment {
    protected CardGameType game;
    protected Player localPlayer;
    protected CardGameLifecycleManager<CardGameType> cardGameLifecycleManager;

    /**
     * Guard for continueGame, cleared again in onResume.
     */
    protected boolean didContinue = false;

    public CardGameScoreFragment() {
        super();

        DependencyInjector.requestInjection(this, "Game", "game");
        DependencyInjector.requestInjection(this, "LocalPlayer", "localPlayer");
        DependencyInjector.requestInjection(this, "CardGameLifecycleManager", "cardGameLifecycleManager");
        this.gameplayPriority = GameplayViewPriority.GameScores.getValue();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Covers objects injected before the view existed; the setters cover objects that arrive
        // later.
        if (game != null && localPlayer != null) {
            updateScores();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        this.didContinue = false;
    }

    /**
     * Repeated calls are ignored until the next onResume, so hideScores runs once per visible
     * period.
     */
    public void continueGame() {
        if (!this.didContinue) {
            this.didContinue = true;
            cardGameLifecycleManager.hideScores();
        }
    }

    public void setGame(CardGameType game) {
        this.game = game;

        // getView is null before onViewCreated, which then performs the update itself.
        if (this.game != null && this.localPlayer != null && this.getView() != null) {
            this.updateScores();
        }
    }

    public void setLocalPlayer(Player localPlayer) {
        this.localPlayer = localPlayer;

        if (this.game != null && this.localPlayer != null && this.getView() != null) {
            this.updateScores();
        }
    }

    public void setCardGameLifecycleManager(CardGameLifecycleManager<CardGameType> cardGameLifecycleManager) {
        this.cardGameLifecycleManager = cardGameLifecycleManager;
    }

    abstract public void updateScores();
}
