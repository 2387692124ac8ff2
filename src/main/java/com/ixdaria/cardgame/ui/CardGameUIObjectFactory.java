/*
 * Builds the UI layer's long-lived helper objects in one fixed sequence when createObjects is
 * called.
 */
package com.ixdaria.cardgame.ui;

import com.ixdaria.android.PermissionsManager;
import com.ixdaria.cardgame.ui.ads.AdHelper;
import com.ixdaria.cardgame.ui.reveal.RevealMessageManager;
import com.ixdaria.cardgame.ui.scenecontrollers.TableController;
import com.ixdaria.cardgame.ui.scenecontrollers.UISceneController;
import com.ixdaria.cardgame.ui.statistics.AppKeyValueStatisticsStore;
import com.ixdaria.cardgame.ui.useralert.UserAlertController;
import com.ixdaria.cardgame.ui.usermessages.PlayerMessageController;
import com.ixdaria.cardgame.ui.usermessages.UserMessageController;
import com.ixdaria.cardgame.ui.util.AppsFlyerEventHelper;
import com.ixdaria.cardgame.ui.util.HelpContentPrefetcher;
import com.ixdaria.dependencies.DependencyInjector;

public class CardGameUIObjectFactory {
    /**
     * Most results are discarded, so those objects have to register themselves in their
     * constructors, as CardTextureManager does; HelpContentPrefetcher and AppsFlyerEventHelper are
     * registered here instead. CardTextureManager reads its injected context and key-value store
     * during construction, so these must already be available to DependencyInjector.
     */
    public static void createObjects() {
        new CardTextureManager();
        new AdHelper();
        new GameplayViewDisplayController();
        new UserMessageController();
        new PlayerMessageController();
        new UserAlertController();
        new RevealMessageManager();
        new AppKeyValueStatisticsStore();
        DependencyInjector.registerObject(new HelpContentPrefetcher());
        new CardGameMultiplayerUIDelegate();
        new TableController();
        new UISceneController();
        new PermissionsManager();
        new ObjectSpaceHelper();
        DependencyInjector.registerObject(new AppsFlyerEventHelper());
        new AdClickthroughInterceptor();
    }
}
