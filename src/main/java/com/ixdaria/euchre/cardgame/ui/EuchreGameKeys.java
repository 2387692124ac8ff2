/*
 * Preference key names; each key's string equals its constant's name.
 */
package com.ixdaria.euchre.cardgame.ui;

public class EuchreGameKeys {
    public static final String ASStickTheDealerKey = "ASStickTheDealerKey";
    public static final String ASCanadianKey = "ASCanadianKey";
    public static final String ASPartnerTrumpCallStrategy = "ASPartnerTrumpCallStrategy";
    public static final String ASTapToPlayOptionKey = "ASTapToPlayOptionKey";
}
