package com.ixdaria.android.ui.notificationbanner;

/**
 * A message shown in the banner at the top of the screen.
 */
public class NotificationBanner {
    private final String text;

    public NotificationBanner(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
