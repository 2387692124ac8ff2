package com.ixdaria.android;

/**
 * Names of the data groups shared between the games.
 */
public class AppGroupNames {
    /**
     * Shared Hearts data.
     */
    public final static String Hearts = "hearts";

    /**
     * Shared Euchre data.
     */
    public final static String Euchre = "euchre";

    /**
     * Shared Spades data.
     */
    public final static String Spades = "spades";

}
