/*
 * Shows this preference only while advertising is active and app config reports the Remove Ads
 * purchase as available. Visibility is recomputed on attach, on each bind, and when the
 * ads-deactivated or config-updated notification arrives. Every constructor requests the
 * dependencies and registers the two observers by method name as strings, so renaming
 * adsWereRemoved or appConfigDidUpdate needs matching changes to those strings. The setters let
 * the same dependencies be supplied directly.
 */
package com.ixdaria.cardgame.ui.options;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.subscription.SubscriptionManager;
import com.ixdaria.android.util.SuccessCompletionHandler;
import com.ixdaria.cardgame.ui.ads.AdHelper;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

/**
 * This component is a pseudo preference that shows or hides itself depending on whether or not advertising
 * is active and the Remove Ads purchase is available.
 */
public class RemoveAdsPreference extends Preference {

    public static final String RemoveAdsPurchaseAvailableAppConfigKey = "RemoveAdsPurchaseAvailable";
    public static final String RemoveAdsProductIdsAppConfigKey = "RemoveAdsProductIds";

    SubscriptionManager subscriptionManager;
    protected PreferenceViewHolder holder;
    private NotificationCenter notificationCenter;
    private Activity activity;
    private AdHelper adHelper;
    private AppConfig appConfig;

    public RemoveAdsPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupDependencyInjection();
    }

    public RemoveAdsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupDependencyInjection();
    }

    public RemoveAdsPreference(Context context) {
        super(context);
        setupDependencyInjection();
    }

    private void setupDependencyInjection() {
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, AdHelper.class);
        DependencyInjector.requestInjection(this, SubscriptionManager.class);

        // notificationCenter is used right after the injection requests, so it must already be
        // filled in by then or this line fails.
        notificationCenter.addObserver(this, "adsWereRemoved", "AdsWereDeactivated");
        notificationCenter.addObserver(this, "appConfigDidUpdate", "AppConfigDidUpdateNotification");
    }

    @Override
    public void onAttached() {
        super.onAttached();

        // The completion result is ignored. The visibility check below uses the config as it
        // stands now, and appConfigDidUpdate recomputes it when the update notification arrives.
        appConfig.refreshIfNeeded(new SuccessCompletionHandler() {
            @Override
            public void onCompleted(boolean succeeded) {

            }
        });
        refreshPreference();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Kept so subclasses can reach the bound views; visibility is recomputed on every bind.
        this.holder = holder;
        updateVisibility();
    }

    /**
     * Update the content of the view to match the current state.
     */
    protected void refreshPreference()
    {
        updateVisibility();
    }

    /**
     * Show or hide ourselves as appropriate for the current state.
     */
    protected void updateVisibility() {

        // Both conditions must hold: for example, with ads active but the config flag false, the
        // preference stays hidden.
        setVisible(adHelper.isAdvertisingActive() &&
                   appConfig.getBoolean(RemoveAdsPurchaseAvailableAppConfigKey));
    }

    public void adsWereRemoved(Notification notification) {
        // If setActivity was never called, or the activity is finishing, the notification is
        // ignored and visibility stays as it was.
        if (activity != null && !activity.isFinishing()) {
            updateVisibility();
        }
    }

    public void appConfigDidUpdate(Notification notification) {
        refreshPreference();
    }

    public void setActivity(Activity activity)
    {
        this.activity = activity;
    }

    public void setAdHelper(AdHelper adHelper) {
        this.adHelper = adHelper;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setSubscriptionManager(SubscriptionManager subscriptionManager) {
        this.subscriptionManager = subscriptionManager;
    }
}
