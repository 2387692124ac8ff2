/*
 * Maps one AppConfig boolean onto the global MobileStorm.ActiveRenderMode at construction and
 * again on every AppConfigDidUpdateNotification. The constructor depends on injection having
 * filled appConfig and notificationCenter before they are used a few lines later. The render
 * controller is told to refresh only when it has been injected.
 */
package com.ixdaria.mobilestorm.util;

import com.ixdaria.android.config.AppConfig;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.MobileStorm;
import com.ixdaria.mobilestorm.RenderController;
import com.ixdaria.mobilestorm.RenderMode;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

/**
 * Reads the "OnDemandRenderingEnabled" AppConfig key and applies it as the active
 * {@link RenderMode}: {@code false} → CONTINUOUS, {@code true} → ON_DEMAND. Re-reads on
 * app config updates.
 */
public class RenderModeController {

    private static final String OnDemandRenderingEnabledKey = "OnDemandRenderingEnabled";

    private AppConfig appConfig;

    private NotificationCenter notificationCenter;

    private RenderController renderController;

    public RenderModeController() {
        DependencyInjector.registerObject(this);
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "RenderController", "renderController");

        // The default is registered before the first read in applyFromConfig, so an absent key
        // reads as false and selects CONTINUOUS.
        appConfig.registerDefaultValue(OnDemandRenderingEnabledKey, false);
        this.notificationCenter.addObserver(this, "onAppConfigUpdated", "AppConfigDidUpdateNotification");

        // This initial apply sets the mode even if no config update notification ever arrives.
        applyFromConfig();
    }

    public void onAppConfigUpdated(Notification n) {
        applyFromConfig();
    }

    private void applyFromConfig() {
        boolean onDemand = appConfig.getBoolean(OnDemandRenderingEnabledKey);
        // This writes a static field, so it changes the mode for all readers of
        // MobileStorm.ActiveRenderMode and not just this instance.
        MobileStorm.ActiveRenderMode = onDemand ? RenderMode.ON_DEMAND : RenderMode.CONTINUOUS;

        // When renderController is null, only the static mode changes and nothing is asked to pick
        // it up.
        if (renderController != null) {
            renderController.refreshRenderMode();
        }
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setRenderController(RenderController renderController) {
        this.renderController = renderController;
    }
}
