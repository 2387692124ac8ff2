/*
 * Preloads the card textures a Euchre deck needs once OpenGL is ready. The constructor registers
 * the object, requests the notification center and the texture manager, and subscribes
 * openGLInitialized to the OpenGLInitialized notification. The notification center is used
 * immediately after requestInjection, so it must already be injected by then.
 */
package com.ixdaria.euchre.cardgame.ui;

import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.Rank;
import com.ixdaria.cardgame.Suit;
import com.ixdaria.cardgame.ui.CardTextureManager;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.ArrayList;

public class EuchreGameAssetLoader {

    private NotificationCenter notificationCenter;
    private CardTextureManager cardTextureManager;

    public EuchreGameAssetLoader() {
        DependencyInjector.registerObject(this);
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, CardTextureManager.class);
        notificationCenter.addObserver(this, "openGLInitialized", "OpenGLInitialized");
    }

    // Handler methods

    public void openGLInitialized(Notification notification) {
        // Load the card textures needed for Euchre: ranks nine and above in every real suit.
        ArrayList<Card> cardsToLoad = new ArrayList<Card>();
        for (Rank rank : Rank.values()) {
            for (Suit suit : Suit.realSuits()) {
                // Ranks whose int value is below 9 are skipped in every suit, so each real suit
                // contributes the same set of ranks.
                if (rank.intValue() >= 9)
                    cardsToLoad.add(new Card(suit, rank));
            }
        }
        cardTextureManager.loadCardTextures(cardsToLoad);
    }

    // Dependency setters

    public void setNotificationCenter(NotificationCenter notificationCenter) { this.notificationCenter = notificationCenter; }

    public void setCardTextureManager(CardTextureManager cardTextureManager) { this.cardTextureManager = cardTextureManager; }
}
