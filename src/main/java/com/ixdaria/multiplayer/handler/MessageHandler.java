/*
 * Base class for the handler of one message type. It asks DependencyInjector for six shared
 * objects by name, and the subclass does its work in handle using them. handleMessagesInBackground
 * answers false unless a subclass overrides it.
 */
package com.ixdaria.multiplayer.handler;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.GameMessage;
import com.ixdaria.multiplayer.MultiplayerController;
import com.ixdaria.multiplayer.MultiplayerDelegate;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;
import com.ixdaria.notification.NotificationCenter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the room server's messages of one type, on the main thread. MultiplayerController
 * passes each message to the handler registered for its type.
 */
public abstract class MessageHandler {
    /**
     * Named after the concrete subclass, so each handler's log lines show which handler wrote
     * them.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());

    /**
     * These fields are protected so subclasses use them directly in handle. Each one is requested
     * in the constructor under the name given there.
     */
    protected MultiplayerState multiplayerState;
    protected MultiplayerController multiplayerController;
    protected MultiplayerDelegate multiplayerDelegate;
    protected MultiplayerUiDelegate<?> multiplayerUiDelegate;
    protected NotificationCenter notificationCenter;
    protected MessageUtils messageUtils;

    /**
     * Runs before any subclass constructor, so every handler asks for the same six objects.
     */
    public MessageHandler() {
        DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
        DependencyInjector.requestInjection(this, "MultiplayerController", "multiplayerController");
        DependencyInjector.requestInjection(this, "MultiplayerDelegate", "multiplayerDelegate");
        DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUiDelegate");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "MessageUtils", "messageUtils");
    }

    /**
     * Called with a message of the type this handler was registered for in MultiplayerController.
     */
    public abstract void handle(GameMessage message);

    /**
     * Whether the handler takes messages while the app is in the background. The existing handlers
     * all do; MultiplayerController passes every message on as it comes.
     */
    public boolean handleMessagesInBackground() {
        return false;
    }

    public void setMultiplayerState(MultiplayerState multiplayerState) {
        this.multiplayerState = multiplayerState;
    }

    public void setMultiplayerController(MultiplayerController multiplayerController) {
        this.multiplayerController = multiplayerController;
    }

    public void setMultiplayerDelegate(MultiplayerDelegate multiplayerDelegate) {
        this.multiplayerDelegate = multiplayerDelegate;
    }

    public void setMultiplayerUiDelegate(MultiplayerUiDelegate<?> multiplayerUiDelegate) {
        this.multiplayerUiDelegate = multiplayerUiDelegate;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setMessageUtils(MessageUtils messageUtils) {
        this.messageUtils = messageUtils;
    }
}
