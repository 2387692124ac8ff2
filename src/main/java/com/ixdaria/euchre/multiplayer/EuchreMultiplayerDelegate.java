/*
 * Supplies the Euchre-specific parts a base multiplayer delegate needs: game options built from a
 * map, a UI human player for the local seat, asynchronous AI players for networked seats, a JSON
 * serializer that uses the Euchre object factory, and a one-line score status. The local player
 * used for that status is injected under the name "LocalPlayer" into the localPlayer field, or set
 * through setLocalPlayer; until one is set, getGameStatus returns an empty string.
 */
package com.ixdaria.euchre.multiplayer;

import com.ixdaria.cardgame.CardGameAsynchronousAIPlayer;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.euchre.EuchreAIEngine;
import com.ixdaria.cardgame.euchre.EuchreGame;
import com.ixdaria.cardgame.euchre.EuchreGameOptions;
import com.ixdaria.cardgame.euchre.EuchreKeyedObjectFactory;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.euchre.cardgame.ui.EuchreUIHumanPlayer;
import com.ixdaria.json.JsonSerializer;
import com.ixdaria.multiplayer.BaseMultiplayerDelegate;

import java.util.Map;
import java.util.Set;

public class EuchreMultiplayerDelegate extends BaseMultiplayerDelegate<EuchreGame, EuchreGameOptions>
{
    Player localPlayer;

    public EuchreMultiplayerDelegate()
    {
        //
        //  Create an object injector reference to the local player.
        //
        DependencyInjector.requestInjection(this, "LocalPlayer", "localPlayer");
    }

    public Set<String> getClientSupportedOptions()
    {
        Set<String> supportedOptions = super.getClientSupportedOptions();
        supportedOptions.addAll(EuchreGameOptions.clientSupportedOptions());
        return supportedOptions;
    }

    public EuchreGameOptions createGameOptions(Map<String, Object> options)
    {
        return new EuchreGameOptions(options);
    }

    public Player createLocalPlayer()
    {
        return new EuchreUIHumanPlayer();
    }

    public Player createNetworkedPlayer(boolean computerControlled)
    {
        // Each networked seat gets its own EuchreAIEngine even when computerControlled is false;
        // the flag is only passed on to setAi.
        EuchreAIEngine engine = new EuchreAIEngine();

        CardGameAsynchronousAIPlayer player = new CardGameAsynchronousAIPlayer(engine);
        player.setNetworked(true);
        player.setAi(computerControlled);

        return player;
    }

    public String getGameStatus(EuchreGame game)
    {
        //
        //  Without a game and a local player there is no status to show.
        //
        if ((game == null) || (localPlayer == null))
            return "";

        int localPlayerScore = game.scoreForPlayer(localPlayer);
        int opponentScore = game.scoreForOpponentsOfPlayer(localPlayer);

        // For example, a score of 7 to 4 gives "Winning 7 - 4", 3 to 5 gives "Losing 3 - 5", and
        // equal scores give "Tied".
        return String.format("%s %d - %d",
                (localPlayerScore > opponentScore) ? "Winning" : (localPlayerScore < opponentScore) ? "Losing" : "Tied",
                localPlayerScore,
                opponentScore);
    }

    public JsonSerializer createGameSerializer()
    {
        JsonSerializer serializer = new JsonSerializer();
        serializer.setObjectFactory(new EuchreKeyedObjectFactory());
        serializer.setJsonUnarchiverDelegate(this);
        return serializer;
    }

    public void setLocalPlayer(Player newPlayer)
    {
        this.localPlayer = newPlayer;
    }
}
