package com.ixdaria.cardgame.ui;

import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.Player;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.util.TextureLoader;

/**
 * Base for the scene controllers that show a game: the deck, the hands, the trick, the dealer
 * chip, the scores and the game end. Besides what every SceneController gets, it is given the
 * current game and its local player (both registered again for every game, so they always follow
 * the game being shown), the card textures and the texture loader.
 * <br>
 * Seats are laid out relative to the local player, so localPlayer is the viewer for every
 * getPositionRelativeToPlayer call in the subclasses.
 */
public abstract class CardGameSceneController<CardGameType extends CardGame<?, ?>> extends SceneController {

    protected Player localPlayer;
    protected CardGameType game;
    protected CardTextureManager cardTextureManager;
    protected TextureLoader textureLoader;

    public CardGameSceneController() {
        super();

        DependencyInjector.requestInjection(this, "LocalPlayer", "localPlayer");
        DependencyInjector.requestInjection(this, "Game", "game");
        DependencyInjector.requestInjection(this, CardTextureManager.class);
        DependencyInjector.requestInjection(this, TextureLoader.class);
    }

    public void setLocalPlayer(Player localPlayer) {
        this.localPlayer = localPlayer;
    }

    public void setGame(CardGameType game) {
        this.game = game;
    }

    public void setCardTextureManager(CardTextureManager cardTextureManager) {
        this.cardTextureManager = cardTextureManager;
    }

    public void setTextureLoader(TextureLoader textureLoader) {
        this.textureLoader = textureLoader;
    }
}
