/*
 * Sets up the app's ad SDKs at most once per process, applies each network's privacy flags, and
 * keeps ad volume and muting in line with remote config and the user's sound setting. A lazily
 * created singleton gets its collaborators by injection, registers config defaults, and listens
 * for config notifications and preference changes. SDK start-up waits on two static flags: a
 * caller's request through initializeAdSdks and the first config callback, success or failure.
 * Whichever arrives second triggers actuallyInitializeAdSdks. That step fixes the session's
 * mediation provider and initializes each enabled network. It then registers the banner and
 * fullscreen configurations and posts AdSDKsDidInitializeNotification, either right away or, when
 * AdMob mediates, after AdMob's own asynchronous start-up.
 */
package com.ixdaria.android.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import androidx.preference.PreferenceManager;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.Resources;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.location.GeoLocationService;
import com.ixdaria.android.util.RawResourceReader;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.inmobi.compliance.InMobiPrivacyCompliance;
import com.ironsource.adqualitysdk.sdk.ISAdQualityConfig;
import com.ironsource.adqualitysdk.sdk.ISAdQualityInitError;
import com.ironsource.adqualitysdk.sdk.ISAdQualityInitListener;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import com.janoside.exception.ExceptionHandler;
import com.janoside.json.JsonObject;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.mediation.LevelPlay;
import com.vungle.ads.VunglePrivacySettings;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdManagementUtil implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final Logger logger = LoggerFactory.getLogger("AdManagementUtil");

    private Activity mainActivity;
    private Application application;
    private Context appContext;
    private NotificationCenter notificationCenter;
    private AppConfig appConfig;
    private AppKeyValueStore appKeyValueStore;
    private ExceptionHandler exceptionHandler;
    private Analytics analytics;

    /**
     * These are compared with equalsIgnoreCase against the session provider, except in
     * updateAdsMuted, which uses equals.
     */
    public static final String MediationProviderMax = "max";
    public static final String MediationProviderAdMob = "admob";
    public static final String MediationProviderHouse = "house";

    @Deprecated private static final double LogicalAdTrayWidth728x90 = 728 + 20;
    @Deprecated private static final double LogicalAdTrayHeight728x90 = 90 + 10;
    @Deprecated private static final double AdTrayHeight320x50 = 50 + 5;
    @Deprecated private static final double MaxAdToScreenYRatio = 0.171875; // ~17% of screen height
    @Deprecated private static final double MaxAdToScreenXRatio = 0.73046875; // ~73% of screen width

    /**
     * Keys read from AppConfig; the constructor registers a default for each of them except
     * AdSDKDisabledConfigKeyTemplate, which isAdSDKEnabled formats per SDK name.
     */
    private static final String AdMobApplicationVolumeAppConfigKey = "AdMobApplicationVolume";
    private static final String AdQualityEnabledConfigKey = "SoomlaEnabled";
    private static final String AdQualityAdMobAppKeyConfigKey = "AdQualityAdMobAppKey";
    private static final String AdQualityMaxAppKeyConfigKey = "AdQualityMaxAppKey";
    private static final String AdQualityDefaultAppKeyConfigKey = "AdQualityDefaultAppKey";
    private static final String AdSDKDisabledConfigKeyTemplate = "AdSDKDisabled%s";
    private static final String AdsMutedAppConfigKey = "AdsMuted";
    private static final String AdMobAPI35WorkaroundEnabledAppConfiKey = "AdMobAPI35WorkaroundEnabled";

    /**
     * Fixed for the session by updateCurrentSessionMediationProviderIfNeeded and only assigned
     * while null, so a later AdProvider config change does not switch networks mid-session.
     */
    private String currentSessionMediationProvider = null;
    
    /**
     * Can the current screen accommodate 728x90 ads? (tested as >720)
     */
    public static boolean screenCanAccommodate728x90() {
        
        return Resources.dimenDp(R.dimen.banner_ad_width) > 720;
        
    }
    
    /**
     * Public entry point; it records the request and starts the SDKs only once config has been
     * handled, see requestAdSdkInitialization.
     */
    public static void initializeAdSdks() {

        getSharedInstance().requestAdSdkInitialization();

    }
    
    /**
     * Static start-up state: configLoaded marks the first config callback, readyToInitializeAdSdks
     * and sdkInitializationRequested are the two halves of the start-up handshake, sdksInitialized
     * gates muting updates, and adMobInitialized gates MobileAds volume and mute calls until
     * AdMob's callback.
     */
    private static boolean configLoaded = false;
    private static boolean readyToInitializeAdSdks = false;
    private static boolean sdkInitializationRequested = false;
    private static boolean sdksInitialized = false;
    private static boolean adMobInitialized = false;

    /**
     * Injection must fill appConfig and appContext before the default registrations below, which
     * dereference both. GeoLocationService is injected by type rather than by name.
     */
    private AdManagementUtil() {
        
        DependencyInjector.requestInjection(this, "MainActivity", "mainActivity");
        DependencyInjector.requestInjection(this, "Application", "application");
        DependencyInjector.requestInjection(this, "AndroidAppContext", "appContext");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, GeoLocationService.class);

        this.appConfig.registerDefaultValue(AdMobApplicationVolumeAppConfigKey, 0.3f);
        this.appConfig.registerDefaultValue(AdQualityEnabledConfigKey, false);
        this.appConfig.registerDefaultValue(AdQualityDefaultAppKeyConfigKey, appContext.getResources().getString(R.string.ad_quality_default_app_key));
        this.appConfig.registerDefaultValue(AdQualityAdMobAppKeyConfigKey, appContext.getResources().getString(R.string.ad_quality_admob_mediation_app_key));
        this.appConfig.registerDefaultValue(AdQualityMaxAppKeyConfigKey, appContext.getResources().getString(R.string.ad_quality_max_mediation_app_key));
        this.appConfig.registerDefaultValue(AdsMutedAppConfigKey, AdsMutedSetting.WithSoundEffects.name());
        this.appConfig.registerDefaultValue(AdMobAPI35WorkaroundEnabledAppConfiKey, true);

        // Both a successful and a failed config refresh call configDidUpdate, so a failed fetch
        // still lets ad start-up continue on the defaults registered above.
        this.notificationCenter.addObserver(this, "configDidUpdate", "AppConfigDidUpdateNotification");
        this.notificationCenter.addObserver(this, "configDidUpdate", "AppConfigDidFailToUpdateNotification");
        
        // Listens on the default preferences; onSharedPreferenceChanged re-applies muting when the
        // sound-effects key changes.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        prefs.registerOnSharedPreferenceChangeListener(this);
        
        if (AndroidUtils.isRestrictedStateOptOutUser()) {

            logger.debug("CCPA Opt Out enabled");
            
        }
        
        // Loads the bundled ad config as the AdsV3 default and makes max the default AdProvider.
        registerDefaultAdConfig();

    }
    
    private static AdManagementUtil adManagementUtil = null;

    /**
     * Created lazily on the first call; later calls return the same instance.
     */
    public static AdManagementUtil getSharedInstance() {
        
        if (AdManagementUtil.adManagementUtil == null) {
        
            AdManagementUtil.adManagementUtil = new AdManagementUtil();
            
        }
        
        return AdManagementUtil.adManagementUtil;
        
    }

    /**
     * Before the session provider is fixed, this returns the current AdProvider config value. With
     * Crashlytics active, it also records a non-fatal exception so that early callers show up in
     * reports.
     */
    public String getCurrentSessionMediationProvider() {

        if (this.currentSessionMediationProvider == null) {

            if (AndroidUtils.isCrashlyticsActive()) {
                
                FirebaseCrashlytics.getInstance().recordException(new RuntimeException("getCurrentSessionMediationProvider called before value is set, using current value from AppConfig, which might change."));

            }

            return appConfig.getString("AdProvider");

        }

        return this.currentSessionMediationProvider;

    }

    /**
     * A non-null DebugAdProviderKey in the key-value store overrides AdProvider. For example,
     * stored "admob" with config "max" gives "admob" for the session.
     */
    private void updateCurrentSessionMediationProviderIfNeeded() {

        if (this.currentSessionMediationProvider == null) {

            String debugProvider = appKeyValueStore.getString("DebugAdProviderKey");

            this.currentSessionMediationProvider =  debugProvider != null ? debugProvider : appConfig.getString("AdProvider");

        }

    }

    /**
     * The raw resource text is parsed as JSON and its map is registered as the AdsV3 default.
     */
    private void registerDefaultAdConfig() {

        String defaultAdConfigFileContents = RawResourceReader.readTextFileFromRawResource(appContext, R.raw.default_ad_config);

        JsonObject defaultAdConfig = new JsonObject(defaultAdConfigFileContents);

        appConfig.registerDefaultValue("AdsV3", defaultAdConfig.toMap());
        appConfig.registerDefaultValue("AdProvider", "max");

    }

    /**
     * Builds the key from the template, e.g. "Vungle" gives "AdSDKDisabledVungle". A true value
     * there turns the SDK off, so the result is the inverse.
     */
    private boolean isAdSDKEnabled(String sdkName) {

        String configKey = String.format(Locale.US, AdSDKDisabledConfigKeyTemplate, sdkName);

        // Note: we internally think of ad sdks as enabled, but in the config it is the reverse
        boolean sdkDisabled = appConfig.getBoolean(configKey);

        return !sdkDisabled;

    }

    /**
     * Records the request, then starts the SDKs if the ready flag is already set. If not, but
     * AppConfig has finished its first refresh, configDidUpdate is run directly. This covers a
     * refresh that completed before this instance was observing, so the handshake still completes.
     */
    private void requestAdSdkInitialization() {

        FirebaseCrashlytics.getInstance().log("AdManagementUtil.requestAdSdkInitialization");

        AdManagementUtil.sdkInitializationRequested = true;

        if (AdManagementUtil.readyToInitializeAdSdks) {

            actuallyInitializeAdSdks();

        }
        else if (this.appConfig.isInitialRefreshCompleted()) {

            configDidUpdate(null);

        }

    }

    /**
     * Other half of the handshake, reached only from the first configDidUpdate. It starts the SDKs
     * now if a request already came in; otherwise it leaves the flag set for
     * requestAdSdkInitialization.
     */
    private void readyToInitializeAdSdks() {

        FirebaseCrashlytics.getInstance().log("AdManagementUtil.readyToInitializeAdSdks");

        AdManagementUtil.readyToInitializeAdSdks = true;

        if (AdManagementUtil.sdkInitializationRequested) {

            actuallyInitializeAdSdks();

        }

    }

    /**
     * Runs at most once per process: the ready flag is set only on the first config callback and
     * is cleared below, and both callers require it.
     */
    private void actuallyInitializeAdSdks() {

        FirebaseCrashlytics.getInstance().log("AdManagementUtil.actuallyInitializeAdSdks");

        // Must come first, because the AppLovin and AdMob steps and the provider check below
        // dereference currentSessionMediationProvider.
        updateCurrentSessionMediationProviderIfNeeded();
        
        if (isAdSDKEnabled("Vungle")) {
        
            this.initializeVungleSdk();
            
        }

        if (this.isAdSDKEnabled("Facebook")) {
        
            this.initializeFacebookSdk();
            
        }
        
        if (isAdSDKEnabled("AppLovin")) {

            this.initializeApplovinSdk();

        }

        if (isAdSDKEnabled("Unity")) {

            this.initializeUnitySdk();

        }

        if (isAdSDKEnabled("IronSource")) {

            this.initializeIronSourceSdk();

        }

        if (isAdSDKEnabled("AdMob")) {

            this.initializeAdMobSdk();

        }

        if (isAdSDKEnabled("DigitalTurbine")) {

            this.initializeDigitalTurbineSdk();

        }

        if (isAdSDKEnabled("InMobi")) {

            this.initializeInMobiSdk();

        }

        // Clearing the ready flag keeps a later request from starting the SDKs again. Setting
        // sdksInitialized lets config and preference changes update muting from now on.
        AdManagementUtil.readyToInitializeAdSdks = false;
        AdManagementUtil.sdksInitialized = true;
        
        // Volume is applied only once AdMob's callback has set adMobInitialized; muting applies
        // AppLovin settings now and the others as each becomes possible.
        updateAdsVolume();
        updateAdsMuted();

        // When AdMob mediates and is enabled, configurations wait for AdMob's callback in
        // initializeAdMobSdk; otherwise they are created now. For example, provider admob with
        // AdSDKDisabledAdMob true creates them here, since AdMob is never started and no callback
        // would come.
        if (!this.currentSessionMediationProvider.equalsIgnoreCase(MediationProviderAdMob) || !isAdSDKEnabled("AdMob")) {

            createAdConfigurations();

        }

        // The lifecycle callbacks are registered here, once, after the SDKs are set up.
        applyAdMobAPI35WorkaroundIfNeeded(this.application);

        AdBlockProbe.runIfNeeded();
    }

    /**
     * Registers the banner and fullscreen configurations for injection and records the provider as
     * an analytics user property. It then posts AdSDKsDidInitializeNotification so ad consumers
     * can begin.
     */
    private void createAdConfigurations() {

        DependencyInjector.registerObject(new BannerAdConfiguration());

        DependencyInjector.registerObject(new FullscreenAdConfiguration());

        String adProvider = this.currentSessionMediationProvider;

        this.analytics.setUserProperty("AdProvider", adProvider);

        logger.debug("Using ad provider {} for mediation", adProvider);

        notificationCenter.postNotification("AdSDKsDidInitializeNotification", this, null);

    }

    /**
     * Manual initialize happens only when ManualDTInitializationEnabled is true. Privacy settings
     * apply either way: a US privacy string for restricted-state users and GDPR consent false for
     * EEA users.
     */
    private void initializeDigitalTurbineSdk() {

        // Video starts muted; updateAdsMuted() applies the actual setting later
        InneractiveAdManager.setMuteVideo(true);

        if (appConfig.getBoolean("ManualDTInitializationEnabled")) {

            InneractiveAdManager.initialize(appContext, appContext.getResources().getString(R.string.publisher_id_digital_turbine_app_id));

        }

        if (this.geoLocationService.isRestrictedStateUser()) {

            // For example "1YYN" for a user who opted out and "1YNN" otherwise.
            String iabCCPAUSPrivacy = getIABCCPAPrivacyString();

            InneractiveAdManager.setUSPrivacyString(iabCCPAUSPrivacy);

        }

        if (this.geoLocationService.isEuropeanEconomicAreaUser()) {
            InneractiveAdManager.setGdprConsent(false);
        }
    }

    /**
     * LevelPlay gets consent false in the EEA, and do_not_sell as the string "true" or "false" for
     * restricted-state users. The user id is generated once as a random UUID, stored, and reused
     * on later launches. It is also attached to Crashlytics reports.
     */
    private void initializeIronSourceSdk() {

        if (this.geoLocationService.isEuropeanEconomicAreaUser()) {

            LevelPlay.setConsent(false);

        }

        if (this.geoLocationService.isRestrictedStateUser()) {

            String value = AndroidUtils.isRestrictedStateOptOutUser() ? "true": "false";

            LevelPlay.setMetaData("do_not_sell", value);

        }

        String userId = this.appKeyValueStore.getString("IronSourceUserId");

        if (userId == null) {

            userId = UUID.randomUUID().toString();

            this.appKeyValueStore.setString("IronSourceUserId", userId);

        }

        FirebaseCrashlytics.getInstance().setCustomKey("IronSourceUserId", userId);

    }

    /**
     * Privacy flags are set before the builder is made. The builder names max or admob as
     * mediation provider when the session provider matches either, ignoring case; any other value
     * leaves it unset. The SDK itself is initialized only when the provider is not admob.
     */
    private void initializeApplovinSdk() {

        if (AndroidUtils.isRestrictedStateOptOutUser()) {

            AppLovinPrivacySettings.setDoNotSell(true, appContext);
        }

        if (this.geoLocationService.isEuropeanEconomicAreaUser()) {

            AppLovinPrivacySettings.setHasUserConsent(false, appContext);

        }

        AppLovinSdkInitializationConfiguration.Builder initConfigBuilder = AppLovinSdkInitializationConfiguration
                .builder(appContext.getResources().getString(R.string.app_lovin_sdk_key), mainActivity);

        if (currentSessionMediationProvider.equalsIgnoreCase(MediationProviderMax)) {

            initConfigBuilder.setMediationProvider(MediationProviderMax);

        }
        else if (currentSessionMediationProvider.equalsIgnoreCase(MediationProviderAdMob)) {

            initConfigBuilder.setMediationProvider(MediationProviderAdMob);

        }

        if (!currentSessionMediationProvider.equalsIgnoreCase(MediationProviderAdMob)) {

            AppLovinSdk.getInstance(appContext).initialize(initConfigBuilder.build(), new AppLovinSdk.SdkInitializationListener() {
                @Override
                public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {

                    logger.debug("AppLovin SDK initialized");

                }
            });

        }
    }

    public String getAdMobPublisherId() {

        return appContext.getResources().getString(R.string.publisher_id_admob_app_id);

    }

    /**
     * Prefers the main activity as the init context and falls back to the app context when none
     * was injected.
     */
    private void initializeAdMobSdk() {

        Context admobSdkInitContext = this.mainActivity;

        if (admobSdkInitContext == null) {

            admobSdkInitContext = appContext;

        }

        // Writes gad_rdp to the default preferences before MobileAds.initialize runs, so the
        // restricted data processing flag is in place at start-up: 1 for opted-out
        // restricted-state users, else 0.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("gad_rdp", AndroidUtils.isRestrictedStateOptOutUser() ? 1 : 0).apply();

        final Context finalAdmobSdkInitContext = admobSdkInitContext;

        // MobileAds.initialize runs on a new background thread. Its callback hops back to the main
        // looper before touching static flags, volume, muting or configurations.
        new Thread(()-> {

            try {

                MobileAds.initialize(finalAdmobSdkInitContext, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {

                        if (logger.isDebugEnabled()) {

                            // Print adapters' status.
                            Map<String, AdapterStatus> status = initializationStatus.getAdapterStatusMap();

                            for (String adapter : status.keySet()) {

                                AdapterStatus adapterStatus = status.get(adapter);

                                logger.debug(String.format("Admob Adapter name: %s, Description: %s, State: %s, Latency: %d", adapter, adapterStatus.getDescription(), adapterStatus.getInitializationState(), adapterStatus.getLatency()));

                            }

                        }

                        // Marks AdMob ready, then re-applies volume and muting, which were skipped
                        // while adMobInitialized was false. It creates configurations only if
                        // AdMob is the session provider.
                        AndroidUtils.runOnMainLooper(()-> {

                            AdManagementUtil.adMobInitialized = true;

                            updateAdsVolume();
                            updateAdsMuted();

                            if (AdManagementUtil.this.currentSessionMediationProvider.equalsIgnoreCase(MediationProviderAdMob)) {

                                createAdConfigurations();

                            }

                        });

                    }
                });

            }
            catch (Exception exception) {

                // If MobileAds.initialize throws, an AdMob-mediated session still creates
                // configurations, so AdSDKsDidInitializeNotification is still posted.
                // adMobInitialized stays false, so later AdMob volume and mute calls are skipped.
                logger.error("Error initializing AdMob", exception);

                if (AndroidUtils.isCrashlyticsActive()) {

                    FirebaseCrashlytics.getInstance().recordException(exception);

                }

                if (currentSessionMediationProvider.equalsIgnoreCase(MediationProviderAdMob)) {
                    
                    AndroidUtils.runOnMainLooper(()-> createAdConfigurations());
                    
                }

            }

        }).start();

    }

    /**
     * Adds npa "1" for EEA users and rdp 1 for opted-out restricted-state users. The bundle is
     * attached only when non-empty, e.g. a non-EEA user who has not opted out gets no extras
     * bundle.
     */
    public void applyAdMobNetworkExtrasBundle(AdRequest.Builder requestBuilder) {

        Bundle networkExtrasBundle = new Bundle();

        if (this.geoLocationService.isEuropeanEconomicAreaUser()) {

            networkExtrasBundle.putString("npa", "1");

        }

        if (AndroidUtils.isRestrictedStateOptOutUser()) {

            networkExtrasBundle.putInt("rdp", 1);

        }

        if (!networkExtrasBundle.isEmpty()) {

            requestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, networkExtrasBundle);

        }

    }

    /**
     * Builds a US privacy string: version "1" followed by three characters. Non-restricted users
     * get "1---". Restricted users get "1Y", then "Y" if opted out or "N" if not, then "N", e.g.
     * "1YNN".
     */
    public String getIABCCPAPrivacyString() {

        String usPrivacy = "---";

        boolean restrictedStateUser = this.geoLocationService.isRestrictedStateUser();

        if (restrictedStateUser) {

            usPrivacy = "Y" + (restrictedStateUser ? (AndroidUtils.isRestrictedStateOptOutUser() ? "Y" : "N") : "-")+ (restrictedStateUser ? "N" : "-");

        }

        return "1" + // Version
                        usPrivacy;

    }

    /**
     * Injected by type in the constructor; supplies the EEA and restricted-state checks.
     */
    private GeoLocationService geoLocationService;

    /**
     * Sets GDPR status false, with "1.0.0" as its version argument, for EEA users, and CCPA status
     * false for opted-out users.
     */
    private void initializeVungleSdk() {

        if (this.geoLocationService.isEuropeanEconomicAreaUser()) {

            VunglePrivacySettings.setGDPRStatus(false, "1.0.0");

        }

        if (AndroidUtils.isRestrictedStateOptOutUser()) {

            VunglePrivacySettings.setCCPAStatus(false);

        }

    }
    
    /**
     * Opted-out users get the "LDU" data processing option with the shown codes before Audience
     * Network is initialized.
     */
    private void initializeFacebookSdk() {
        
        if (AndroidUtils.isRestrictedStateOptOutUser()) {
            
            AdSettings.setDataProcessingOptions(new String[] {"LDU"}, 1, 1000);
            
        }
        
        AudienceNetworkAds.initialize(appContext);
    }

    public boolean allowsPersonalizedAds() {

        return AndroidUtils.allowsPersonalizedAds();

    }

    /**
     * Called for every config update or failed update, and directly by requestAdSdkInitialization.
     * Once the SDKs are up, it re-applies volume and muting on each call. Only the first call
     * fixes the session provider, starts AdQuality when enabled, and marks the SDKs ready.
     */
    public void configDidUpdate(Notification notification) {
        
        FirebaseCrashlytics.getInstance().log("AdManagementUtil.configDidUpdate");

        if (AdManagementUtil.sdksInitialized) {
        
            updateAdsVolume();
            updateAdsMuted();
            
        }
        
        if (!AdManagementUtil.configLoaded) {

            // The provider must be fixed before AdQuality picks its app key from it.
            updateCurrentSessionMediationProviderIfNeeded();

            if (this.appConfig.getBoolean(AdQualityEnabledConfigKey)) {
                
                this.initializeAdQuality();
                
            }

            AdManagementUtil.this.readyToInitializeAdSdks();

        }
        
        // Set after the one-time steps, so any later call skips them.
        AdManagementUtil.configLoaded = true;

    }
    
    /**
     * Uses the device UUID both as the AdQuality user id and as a Crashlytics key. Init success or
     * failure is only logged.
     */
    private void initializeAdQuality() {

        FirebaseCrashlytics.getInstance().log("AdManagementUtil.initializeAdQuality");

        FirebaseCrashlytics.getInstance().setCustomKey("AdQualityId", AndroidUtils.getDeviceUuid());

        ISAdQualityConfig configuration = new ISAdQualityConfig.Builder()
                .setUserId(AndroidUtils.getDeviceUuid())
                .setAdQualityInitListener(new ISAdQualityInitListener() {
                    @Override
                    public void adQualitySdkInitSuccess() {
                        logger.debug("AdQuality Initialized Successfully! -  onInitFinished(): ");
                    }

                    @Override
                    public void adQualitySdkInitFailed(ISAdQualityInitError error, String message) {
                        logger.error("AdQuality Initialization Failed: " + error.name() + ": " + message);
                    }
                })
                .build();

        IronSourceAdQuality.getInstance().initialize(AdManagementUtil.this.application, getAdQualityAppKey(), configuration);

    }

    /**
     * Picks the config key for the session provider and uses its value when non-blank; otherwise
     * it falls back to the ad_quality_default_app_key resource. For example, provider "MAX" maps
     * to AdQualityMaxAppKey, and if that value is blank the resource key is used.
     */
    private String getAdQualityAppKey() {

        String adProvider = this.currentSessionMediationProvider;

        String configKey = getAdQualityAppKeyConfigKey(adProvider);

        String appKey = getAdQualityAppKeyFromConfig(configKey);

        if (appKey != null) {

            logger.debug("Using AdQuality app key from {} for ad provider {}", configKey, adProvider);

            return appKey;

        }

        logger.debug("Using default AdQuality app key resource for ad provider {}", adProvider);

        return appContext.getResources().getString(R.string.ad_quality_default_app_key);

    }

    /**
     * Returns null when the key is absent, or its value is null or whitespace only, so the caller
     * falls back to the resource.
     */
    private String getAdQualityAppKeyFromConfig(String configKey) {

        if (!appConfig.hasKey(configKey)) {

            return null;

        }

        String adQualityAppKey = appConfig.getString(configKey);

        return adQualityAppKey == null || adQualityAppKey.trim().length() == 0 ? null : adQualityAppKey;

    }

    /**
     * Matching ignores case; null or any provider other than max and admob maps to the default
     * key.
     */
    private String getAdQualityAppKeyConfigKey(String mediationProvider) {

        if (mediationProvider == null) {

            return AdQualityDefaultAppKeyConfigKey;

        }

        if (mediationProvider.equalsIgnoreCase(AdManagementUtil.MediationProviderMax)) {

            return AdQualityMaxAppKeyConfigKey;

        }

        if (mediationProvider.equalsIgnoreCase(AdManagementUtil.MediationProviderAdMob)) {

            return AdQualityAdMobAppKeyConfigKey;

        }

        return AdQualityDefaultAppKeyConfigKey;

    }

    /**
     * Writes gdpr.consent false for EEA users. For restricted-state users, it writes
     * privacy.consent as true unless they opted out. Each change is its own MetaData, committed
     * right away.
     */
    private void initializeUnitySdk() {

        if (this.geoLocationService.isEuropeanEconomicAreaUser()) {
            MetaData gdprMetaData = new MetaData(appContext);
            gdprMetaData.set("gdpr.consent", false);
            gdprMetaData.commit();
        }

        if (this.geoLocationService.isRestrictedStateUser()) {
            MetaData optOutMetaData = new MetaData(appContext);
            optOutMetaData.set("privacy.consent", !AndroidUtils.isRestrictedStateOptOutUser());
            optOutMetaData.commit();
        }

    }

    /**
     * Do-not-sell is set only for restricted-state users, to their opt-out flag.
     */
    private void initializeInMobiSdk() {

        if (this.geoLocationService.isRestrictedStateUser()) {

            InMobiPrivacyCompliance.setDoNotSell(AndroidUtils.isRestrictedStateOptOutUser());

        }

    }

    /**
     * Only the sound-effects key matters; other keys, including gad_rdp written during AdMob
     * start-up, are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

        if ("ASSoundEffectsOnKey".equals(key)) {

            updateAdsMuted();

        }
        
    }
    
    /**
     * Stored by constant name under AdsMuted in AppConfig; the default is WithSoundEffects.
     */
    private enum AdsMutedSetting {

        Always, Never, WithSoundEffects;

    }
    
    /**
     * Matching is exact and case-sensitive, so for example "always" falls back to
     * WithSoundEffects.
     */
    private AdsMutedSetting getCurrentAdsMutedSetting() {
        
        // Missing or unknown values fall back to WithSoundEffects
        String adsMutedStringValue = this.appConfig.getString(AdsMutedAppConfigKey);
        
        if (adsMutedStringValue != null) {
            
            for (AdsMutedSetting e: AdsMutedSetting.values()) {
                
                if (e.name().equals(adsMutedStringValue)) {
                    
                    return e;
                    
                }
                
            }
            
        }
        
        return AdsMutedSetting.WithSoundEffects;
        
    }
    
    /**
     * Sets AdMob's app volume from AdMobApplicationVolume, default 0.3, and does nothing before
     * AdMob's callback.
     */
    private void updateAdsVolume() {

        if (adMobInitialized) {

            MobileAds.setAppVolume(this.appConfig.getFloat(AdMobApplicationVolumeAppConfigKey));

        }

    }
    
    /**
     * Acts only after the SDKs are initialized. WithSoundEffects mutes when the stored
     * sound-effects flag is false; a missing flag counts as true, so ads stay audible.
     */
    private void updateAdsMuted() {

        if (AdManagementUtil.this.sdksInitialized) {

            boolean adsMuted = false;

            switch (getCurrentAdsMutedSetting()) {

                case Never:

                    adsMuted = false;

                    break;

                case Always:

                    adsMuted = true;

                    break;

                case WithSoundEffects:

                    adsMuted = !appKeyValueStore.getBoolean("ASSoundEffectsOnKey", true);

                    break;

            }

            // AppLovin muting follows the setting whatever the provider.
            AppLovinSdk.getInstance(appContext).getSettings().setMuted(adsMuted);

            // Only set these for the external providers
            if (!this.currentSessionMediationProvider.equals(MediationProviderMax)) {

                // Runs only when the provider is not max. AdMob calls wait for its callback.
                // Digital Turbine muting here replaces the initial mute set in
                // initializeDigitalTurbineSdk.
                if (AdManagementUtil.adMobInitialized) {

                    MobileAds.setAppMuted(adsMuted);

                }

                InneractiveAdManager.setMuteVideo(adsMuted);

            }
        }

    }
    
    /**
     * Registers lifecycle callbacks only on API 35 and above with AdMobAPI35WorkaroundEnabled
     * true. Each start and resume re-checks the flag, so turning it off in config stops the
     * workaround while the callbacks stay registered.
     */
    private void applyAdMobAPI35WorkaroundIfNeeded(Application application) {

        if (application != null && Build.VERSION.SDK_INT >=35 && this.appConfig.getBoolean(AdMobAPI35WorkaroundEnabledAppConfiKey)) {

            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityStarted(Activity activity) {

                    if (Build.VERSION.SDK_INT >= 35 && AdManagementUtil.this.appConfig.getBoolean(AdMobAPI35WorkaroundEnabledAppConfiKey)) {

                        applyAdMobAPI35WorkaroundToActivity(activity);

                    }

                }

                @Override
                public void onActivityResumed(Activity activity) {

                    if (Build.VERSION.SDK_INT >= 35 && AdManagementUtil.this.appConfig.getBoolean(AdMobAPI35WorkaroundEnabledAppConfiKey)) {

                        applyAdMobAPI35WorkaroundToActivity(activity);

                    }

                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    // NO-OP
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    // NO-OP
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    // NO-OP
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    // NO-OP
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    // NO-OP
                }

            });

        }

    }

    /**
     * Acts only on AdMob's AdActivity, matched by class name. It hides the system bars with
     * default bar behavior; an activity without an insets controller is left as is.
     */
    private void applyAdMobAPI35WorkaroundToActivity(Activity activity) {

        if ("com.google.android.gms.ads.AdActivity".equals(activity.getClass().getName())) {

            WindowInsetsController windowInsetsController = activity.getWindow().getInsetsController();

            if (windowInsetsController != null) {

                windowInsetsController.hide(WindowInsets.Type.systemBars());

                windowInsetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_DEFAULT);

            }

        }

    }

    /**
     * Each injection requested in the constructor names a property that matches one of these
     * setters.
     */
    public void setApplication(Application application) {
        this.application = application;
    }

    public void setAppContext(Context appContext) {
        this.appContext = appContext;
    }

    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    public void setGeoLocationService(GeoLocationService geoLocationService) {
        this.geoLocationService = geoLocationService;
    }

    public void setMainActivity(Activity activity) {
        this.mainActivity = activity;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

}
