/*
 * Abstract base for scene controllers: the constructor registers each instance with the injector
 * and the "SceneControllers" list and requests the window, key-value store, UI delegate,
 * notification center and Scene. The injector hands these over through the public setters into
 * protected fields for subclasses to use, and initializeSceneGraph is an empty hook subclasses may
 * override.
 */
package com.ixdaria.cardgame.ui;

import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.AppWindow;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.scenegraph.Scene;
import com.ixdaria.notification.NotificationCenter;

public abstract class SceneController {
    public SceneController() {
        DependencyInjector.registerObject(this);
        DependencyInjector.registerObjectInList(this, "SceneControllers");

        DependencyInjector.requestInjection(this, "AppWindow", "appWindow");
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "CardGameUIDelegate", "cardGameUIDelegate");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        // The Scene is requested by its class rather than by a global id, and arrives through
        // setScene.
        DependencyInjector.requestInjection(this, Scene.class);
    }

    /**
     * The default does nothing, so subclasses with no scene nodes need not override it.
     */
    public void initializeSceneGraph() {}

    public void setAppWindow(AppWindow appWindow) {
        this.appWindow = appWindow;
    }

    public void setCardGameUIDelegate(CardGameUIDelegate<? extends CardGame> cardGameUIDelegate) {
        this.cardGameUIDelegate = cardGameUIDelegate;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    public void setScene(Scene scene) { this.scene = scene; }

    /**
     * Each field stays null until the injector calls its setter.
     */
    protected AppWindow appWindow;
    protected CardGameUIDelegate<? extends CardGame> cardGameUIDelegate;
    protected NotificationCenter notificationCenter;
    protected AppKeyValueStore appKeyValueStore;
    protected Scene scene;
}
