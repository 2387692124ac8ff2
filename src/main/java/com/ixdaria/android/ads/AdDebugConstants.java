/*
 * Debug switches for ads; every boolean starts false, and only Euchre_MidgameAdAfterEveryHand can
 * be changed at runtime.
 */
package com.ixdaria.android.ads;

public class AdDebugConstants {
	public static final String DebugAdProviderKey = "DebugAdProviderKey";
	public static final boolean ForceAdsOff = false;
	public static final boolean ForceAdsOn = false;

	public static final boolean AlwaysShowEndOfGameAds = false;

	/**
	 * Unlike the final constants above, this field is not final, so code can set it while the app
	 * runs.
	 */
	public static boolean Euchre_MidgameAdAfterEveryHand = false;
}
