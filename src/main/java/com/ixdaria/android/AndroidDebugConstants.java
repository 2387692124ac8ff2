package com.ixdaria.android;

/**
 * Debug switches that are false unless set before use. AndroidObjectFactory reads ShowDebugHud
 * only once, while it creates its objects.
 */
public class AndroidDebugConstants {
    /**
     * Treat the user as being in California.
     */
    public static boolean CaliforniaUser;

    /**
     * Treat the user as being in Europe.
     */
    public static boolean EuropeUser;

    /**
     * Show the Debug HUD.
     */
    public static boolean ShowDebugHud;

    /**
     * Show debug UI options.
     */
    public static boolean ShowDebugUI;

}
