package com.ixdaria.multiplayer;

import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.CardGameOptions;
import com.ixdaria.cardgame.Player;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.json.JsonUnarchiver;
import com.ixdaria.json.JsonUnarchiverDelegate;

import java.util.HashSet;
import java.util.Set;

/**
 * The game-independent part of MultiplayerDelegate: the server's players are swapped for the
 * game's local and networked players while the state is read, and the deck and the networked
 * players' actions are left to MultiplayerController.
 */
public abstract class BaseMultiplayerDelegate<G extends CardGame<?, ?>, O extends CardGameOptions> implements MultiplayerDelegate<G, O>, JsonUnarchiverDelegate {

    protected MultiplayerState multiplayerState;
    protected MultiplayerController<G> multiplayerController;
    protected MultiplayerUiDelegate<G> multiplayerUIDelegate;

    public BaseMultiplayerDelegate() {
        DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
        DependencyInjector.requestInjection(this, "MultiplayerController", "multiplayerController");
        DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");
        DependencyInjector.registerObject(this, "MultiplayerDelegate");
    }

    /**
     * A new set each time, which subclasses add their game's options to.
     */
    @Override
    public Set<String> getClientSupportedOptions() {
        return new HashSet<>();
    }

    public abstract Player createLocalPlayer();

    public abstract Player createNetworkedPlayer(boolean computerControlled);

    @Override
    public void startNewGame(G game) {
        multiplayerUIDelegate.startNewGame(game);
    }

    @Override
    public void playerIsAwaitingPlayInUI(Player player) {
        multiplayerController.playerIsAwaitingPlay(player);
    }

    @Override
    public void prepareDeckForNewHandInGame(CardGame<?, ?> game) {
        multiplayerController.dealNextHand();
    }

    /**
     * Each player of the state becomes the local player at this app's seat, or a networked player
     * (AI or not, as the server says) elsewhere, with the same name and seat.
     */
    @Override
    public Object replaceDecodedObject(JsonUnarchiver unarchiver, Object decodedObject) {
        if (!(decodedObject instanceof Player)) {
            return null;
        }

        Player decodedPlayer = (Player) decodedObject;
        Player player = (decodedPlayer.getPosition() == multiplayerState.getSelfPlayerPosition())
                ? createLocalPlayer() : createNetworkedPlayer(decodedPlayer.isAi());
        player.setName(decodedPlayer.getName());
        player.setPosition(decodedPlayer.getPosition());

        return player;
    }

    public void setMultiplayerState(MultiplayerState multiplayerState) {
        this.multiplayerState = multiplayerState;
    }

    public void setMultiplayerController(MultiplayerController<G> multiplayerController) {
        this.multiplayerController = multiplayerController;
    }

    public void setMultiplayerUIDelegate(MultiplayerUiDelegate<G> multiplayerUIDelegate) {
        this.multiplayerUIDelegate = multiplayerUIDelegate;
    }
}
