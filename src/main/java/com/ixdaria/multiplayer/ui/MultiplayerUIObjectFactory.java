package com.ixdaria.multiplayer.ui;

public class MultiplayerUIObjectFactory {

    /**
     * The UI side of online play. Needs AndroidObjectFactory's, CardGameUIObjectFactory's,
     * AccountObjectFactory's and MultiplayerObjectFactory's objects; the sign-in controllers, the
     * activities and the game's "MultiplayerMenuFragmentFactory" come later. Each object
     * registers itself.
     */
    public static void createObjects() {
        new UserImageService();
        new CardGamePlayerImageService();
        new MultiplayerNavController();
        new MultiplayerConnectionController();
        new MultiplayerActivityResultHandler();
        new MultiplayerFriendController();
        new MultiplayerActivityController();
    }
}
