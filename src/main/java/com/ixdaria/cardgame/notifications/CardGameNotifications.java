/*
 * Key strings for the userInfo maps that EuchreHand posts through the notification center and
 * StatisticsTracker reads back.
 */
package com.ixdaria.cardgame.notifications;

/**
 * User data keys of the game's notifications.
 */
public final class CardGameNotifications {
    public static final String UserInfoHandKey = "UserInfoHandKey";
    public static final String UserInfoHandStageKey = "UserInfoHandStageKey";
    public static final String UserInfoPlayerKey = "UserInfoPlayerKey";
    public static final String UserInfoPlayerActionKey = "UserInfoPlayerActionKey";
    public static final String UserInfoTrickKey = "UserInfoTrickKey";
    public static final String UserInfoTrickWinnerKey = "UserInfoTrickWinnerKey";
    /**
     * Holds TricksPerHand minus the completed tricks as an Integer, so 0 after the fifth trick.
     */
    public static final String UserInfoTricksLeftInHandKey = "UserInfoTricksLeftInHandKey";

    private CardGameNotifications() {
    }
}
