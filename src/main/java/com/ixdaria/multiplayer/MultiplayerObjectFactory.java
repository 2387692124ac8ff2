/*
 * Builds the online-play objects at start-up and wires four room server message types to their
 * handlers. The bare new calls rely on each constructor registering its object with
 * DependencyInjector, where the others look it up by name.
 */
package com.ixdaria.multiplayer;

import com.ixdaria.multiplayer.GameMessage.Type;
import com.ixdaria.multiplayer.handler.ChatMessageHandler;
import com.ixdaria.multiplayer.handler.GameStateMessageHandler;
import com.ixdaria.multiplayer.handler.MessageUtils;
import com.ixdaria.multiplayer.handler.PlayerSwitchedToAiMessageHandler;
import com.ixdaria.multiplayer.handler.TableUpdateMessageHandler;

public class MultiplayerObjectFactory {

    /**
     * Needs AndroidObjectFactory's and AccountObjectFactory's objects and the app's
     * "MultiplayerUIDelegate"; the game's "MultiplayerDelegate" and the UI's
     * "MultiplayerActivityMonitorDelegate" may come later. Each object
     * registers itself.
     */
    public static void createObjects() {
        new MultiplayerState();
        new MessageUtils();
        new MessageFactory();
        new ServerConnection();
        // Only the controller is kept in a local, because the handlers are added to it after it
        // exists.
        MultiplayerController<?> multiplayerController = new MultiplayerController<>();
        new ChatController();
        new MultiplayerLoginController();
        new MultiplayerActivityMonitor();

        // One handler for each type. A type not listed here has no handler from this factory.
        multiplayerController.addMessageHandler(Type.Chat, new ChatMessageHandler());
        multiplayerController.addMessageHandler(Type.GameState, new GameStateMessageHandler());
        multiplayerController.addMessageHandler(Type.PlayerSwitchedToAi, new PlayerSwitchedToAiMessageHandler());
        multiplayerController.addMessageHandler(Type.TableUpdate, new TableUpdateMessageHandler());
    }
}
