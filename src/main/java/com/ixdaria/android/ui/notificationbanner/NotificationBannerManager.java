/*
 * Shows a text banner as a long-duration toast built from an inflated layout, using an application
 * Context supplied through dependency injection rather than a constructor argument.
 */
package com.ixdaria.android.ui.notificationbanner;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdaria.android.R;
import com.ixdaria.dependencies.DependencyInjector;

public class NotificationBannerManager {
    private Context appContext;

    /**
     * Requests injection of the application context into appContext, which setAppContext stores,
     * and registers this object with the injector; appContext must be set before
     * showNotificationBanner runs.
     */
    public NotificationBannerManager()
    {
        DependencyInjector.requestInjection(this,
                "AndroidAppContext", "appContext");
        DependencyInjector.registerObject(this);
    }

    public void showNotificationBanner(NotificationBanner banner) {
        LayoutInflater inflater = LayoutInflater.from(appContext);

        // Inflated without a parent, so the view is handed to the toast unattached.
        View parentView = inflater.inflate(R.layout.notification_banner, null);

        // Fill in the banner text.
        TextView bannerText = parentView.findViewById(R.id.notification_banner_text);
        bannerText.setText(banner.getText());

        Toast toast = new Toast(appContext);

        // Put the banner at the top-left of the screen.
        toast.setGravity(Gravity.TOP | Gravity.LEFT, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(parentView);
        toast.show();
    }

    public void setAppContext(Context appContext)
    {
        this.appContext = appContext;
    }
}
