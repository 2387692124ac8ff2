/*
 * Sets up the whole app at startup for a card game, with each game subclass adding its own
 * objects. onCreate asks the injector for shared services and registers the app as the
 * wins-to-unlock-Expert provider. It then runs the shared object factories and starts attribution
 * and the Facebook SDK depending on the user's region and consent. After that it builds the login
 * controllers and option defaults and calls the subclass hook. The injected fields are read only
 * after the factories and createCardGameObjects have run. A one-time AI setup then seeds stored
 * settings, after which rating defaults are registered, the config is refreshed and the Google API
 * client is built.
 */
package com.ixdaria.cardgame.ui;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.ixdaria.accountclient.AccountObjectFactory;
import com.ixdaria.accountclient.authenticator.FacebookController;
import com.ixdaria.accountclient.authenticator.GoogleController;
import com.ixdaria.achievements.AchievementObjectFactory;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.AstarApplication;
import com.ixdaria.android.ads.AdManagementObjectFactory;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.util.OneTimeActionHelper;
import com.ixdaria.cardgame.AiLevel;
import com.ixdaria.cardgame.ui.ads.AdHelper;
import com.ixdaria.cardgame.ui.aipersonalities.AIPersonalityDatabase;
import com.ixdaria.cardgame.ui.options.OptionsActivity;
import com.ixdaria.cardgame.ui.options.SkillLevelOptionManager;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.MobileStormObjectFactory;
import com.ixdaria.multiplayer.MultiplayerObjectFactory;
import com.ixdaria.multiplayer.ui.MultiplayerUIObjectFactory;
import com.facebook.FacebookSdk;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CardGameApplication extends AstarApplication
    implements SkillLevelOptionManager.WinsToUnlockExpertProvider  {
    private static final Logger logger = LoggerFactory.getLogger(CardGameApplication.class.getSimpleName());

    private AppConfig appConfig;
    private Analytics analytics;
    private AIPersonalityDatabase aiPersonalityDatabase;
    private AppKeyValueStore appKeyValueStore;
    private OneTimeActionHelper oneTimeActionHelper;
    private AdHelper adHelper;

    @Override
    public void onCreate() {
        super.onCreate();

        // Only requests here; the injected fields are read further down, after the object
        // factories and createCardGameObjects.
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "AIPersonalityDatabase", "aiPersonalityDatabase");
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, OneTimeActionHelper.class);
        DependencyInjector.requestInjection(this, AdHelper.class);

        // Makes winsToUnlockExpert, including any subclass override, available to other objects
        // under this id.
        DependencyInjector.registerObject(this, "WinsToUnlockExpertProvider");

        MobileStormObjectFactory.createObjects();
        AchievementObjectFactory.createObjects();
        CardGameUIObjectFactory.createObjects();
        AccountObjectFactory.createObjects();
        MultiplayerObjectFactory.createObjects();
        MultiplayerUIObjectFactory.createObjects();
        AdManagementObjectFactory.createObjects();

        String devKey = getResources().getString(R.string.appsflyer_dev_key);
        // Attribution is initialised and started only for users outside the EEA; inside it,
        // AppsFlyer is never started here.
        if (!AndroidUtils.isUserInEEA()) {
            AppsFlyerLib.getInstance().init(devKey, null, this);
            AppsFlyerLib.getInstance().start(getApplicationContext(), devKey, new AppsFlyerRequestListener() {
                @Override
                public void onSuccess() {
                    logger.debug("AppsFlyer: launch sent successfully");

                    // After a successful launch, restricted-state opt-out users get a partner
                    // sharing filter of "all".
                    if (AndroidUtils.isRestrictedStateOptOutUser()) {
                        AppsFlyerLib.getInstance().setSharingFilterForPartners("all");
                    }
                }

                @Override
                public void onError(int i, String s) {
                    // Start failures go to analytics with the code as text and the description, so
                    // analytics must be injected by the time the callback fires.
                    CardGameApplication.this.analytics.trackError("AppsFlyer/SdkStartError", new HashMap<String, Object>() {
                        {
                            put("ErrorCode", Integer.toString(i));
                            put("ErrorDesc", s);
                        }
                    });
                }
            });
        }

        // For GDPR users, auto-init is switched off and fullyInitialize is skipped.
        if (!AndroidUtils.isGDPRUser()) {
            FacebookSdk.setAutoInitEnabled(true);
            FacebookSdk.fullyInitialize();
        } else {
            FacebookSdk.setAutoInitEnabled(false);
        }

        // Built only for what their constructors do; the instances are not kept.
        new FacebookController();
        new GoogleController();

        OptionsActivity.registerDefaultValues(this);

        // Subclass hook. It runs after the shared factories and before the AI setup and the config
        // refresh.
        createCardGameObjects();

        boolean isFirstAppLaunch = AndroidUtils.isFirstAppLaunch();

        // One-time AI setup: a first launch gets the default personalities and a locked Expert level,
        // an existing install gets the AI upgrade flow instead.
        if (!this.oneTimeActionHelper.isActionDone("AISetup")) {
            if (isFirstAppLaunch) {
                this.appKeyValueStore.setInt("ASDifficultyKey", AiLevel.Medium.intValue());
                this.aiPersonalityDatabase.saveDefaultPersonalities();

                this.appKeyValueStore.setBoolean("NeedsSinglePlayerSetupFlow", true);
                this.appKeyValueStore.setBoolean("NeedsShowNewPlayerAIMessages", true);
                this.appKeyValueStore.setBoolean("ExpertAILevelLocked", true);
                // The countdown starts from winsToUnlockExpert: 5 by default, or the subclass
                // value.
                this.appKeyValueStore.setInt("UnlockExpertWinsRemaining", winsToUnlockExpert());
            }
            else {
                this.appKeyValueStore.setBoolean("NeedsSinglePlayerAIUpgradeFlow", true);
                // Existing installs keep Expert unlocked and get the upgrade flow instead of the
                // new-player setup.
                this.appKeyValueStore.setBoolean("ExpertAILevelLocked", false);
            }

            // Marking the action done stops this block from running on later launches.
            this.oneTimeActionHelper.performAction("AISetup");
        }

        // Defaults for the rating prompt timings are registered before refresh.
        this.appConfig.registerDefaultValue("AppiratorLaunchesUntilPrompt", 2);
        this.appConfig.registerDefaultValue("AppiratorDaysBeforeReminding", 3);
        this.appConfig.registerDefaultValue("AppiratorDaysUntilPromptKey", 7);
        this.appConfig.registerDefaultValue("AppiraterDaysBetweenInAppRatingRequests", 120);

        this.appConfig.refresh();

        buildGoogleApiClient();
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }
    public void setAdHelper(AdHelper adHelper) { this.adHelper = adHelper; }
    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }
    public void setAiPersonalityDatabase(AIPersonalityDatabase aiPersonalityDatabase) {
        this.aiPersonalityDatabase = aiPersonalityDatabase;
    }
    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }
    public void setOneTimeActionHelper(OneTimeActionHelper oneTimeActionHelper) {
        this.oneTimeActionHelper = oneTimeActionHelper;
    }

    /**
     * Creates the objects specific to a game; called once from onCreate.
     */
    abstract protected void createCardGameObjects();

    /**
     * Provides how many wins it takes to unlock Expert difficulty.
     *
     * Override to provide custom value for a card game.
    */
    @Override
    public int winsToUnlockExpert() {
        // Default wins needed to unlock Expert, which also seeds UnlockExpertWinsRemaining on
        // first launch.
        return 5;
    }
}
