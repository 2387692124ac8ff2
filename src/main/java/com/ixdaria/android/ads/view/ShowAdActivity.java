/*
 * Debug screen that lists test ad types from app config and loads any of them on tap, alongside
 * SDK version info and tools to copy IDs and refresh remote config. onCreate reads the ad type
 * list, which is a config value with a raw-resource default, groups it by provider into tappable
 * sections, and sizes the banner container. A tap calls showAd, which tears down any current
 * banner and builds an AdMob or Max banner or fullscreen provider with this activity as its
 * listener. Fullscreen load answers pass through a per-request filter, so only the current
 * provider's ad is shown. A load failure for either format opens an error dialog.
 */
package com.ixdaria.android.ads.view;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.applovin.sdk.AppLovinSdk;
import com.ixdaria.android.Resources;
import com.ixdaria.android.SafeArea;
import com.ixdaria.android.ads.AdManagementUtil;
import com.ixdaria.android.ads.BannerAdConfiguration;
import com.ixdaria.android.ads.BannerAdDelegate;
import com.ixdaria.android.ads.BannerAdRequestDelegate;
import com.ixdaria.android.ads.FullscreenAdConfiguration;
import com.ixdaria.android.ads.FullscreenAdDelegate;
import com.ixdaria.android.ads.FullscreenAdRequestDelegate;
import com.ixdaria.android.ads.R;
import com.ixdaria.android.ads.providers.BannerAdProvider;
import com.ixdaria.android.ads.providers.FullscreenAdProvider;
import com.ixdaria.android.ads.providers.networks.AdMobBannerAdProvider;
import com.ixdaria.android.ads.providers.networks.AdMobFullscreenAdProvider;
import com.ixdaria.android.ads.providers.networks.MaxBannerAdProvider;
import com.ixdaria.android.ads.providers.networks.MaxFullscreenAdProvider;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.util.LayoutUtils;
import com.ixdaria.android.util.RawResourceReader;
import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.android.view.debug.DebugFlowRow;
import com.ixdaria.android.view.debug.DebugItem;
import com.ixdaria.android.view.debug.DebugItems;
import com.ixdaria.android.view.debug.DebugSection;
import com.ixdaria.android.view.debug.DebugSectionsView;
import com.ixdaria.dependencies.DependencyInjector;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.installations.InstallationTokenResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.ironsource.mediationsdk.utils.IronSourceUtils;
import com.janoside.json.JsonArray;
import com.unity3d.ads.UnityAds;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as its own banner and fullscreen listener; most notification callbacks are left empty
 * because the screen only needs load success or failure.
 */
public class ShowAdActivity extends AstarActivity implements BannerAdRequestDelegate, BannerAdDelegate, FullscreenAdRequestDelegate, FullscreenAdDelegate
{
    private static final Logger logger = LoggerFactory.getLogger(ShowAdActivity.class.getSimpleName());

    /**
     * Filled in through the injector request made in the constructor, and must be set before
     * onCreate reads the ad type list.
     */
    private AppConfig appConfig;

    /**
     * Built once in onCreate; each entry becomes one tap action in its provider's section.
     */
    private List<AdType> adTypeList;

    /**
     * Both providers are replaced on every showAd call; a null value means nothing of that format
     * is active.
     */
    private BannerAdProvider bannerAdProvider;
    private FullscreenAdProvider fullscreenAdProvider;

    private FrameLayout bannerAdViewContainer;
    /**
     * The view built by bannerAdProvider; teardown in showAd and onDestroy runs only when both
     * this view and the provider are non-null.
     */
    private View bannerAdView;
    /**
     * Pixel sizes read once from dimension resources and used for both the container and each
     * banner view added to it.
     */
    private int bannerWidth;
    private int bannerHeight;

    /**
     * Asks the injector to supply the "AppConfig" object for the appConfig field, so it can be in
     * place before onCreate runs.
     */
    public ShowAdActivity()
    {
        super();
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
    }

    /**
     * Reads the ad type list from config, falling back to the bundled JSON. Each map needs
     * ProviderName and FormatName; a missing AdUnitId yields null, which means the provider's
     * default unit.
     */
    private void setupAdTypeList()
    {
        final String defaultAdTypeListJson = RawResourceReader.readTextFileFromRawResource(this, R.raw.default_show_ad_type_list);
        final JsonArray defaultAdTypeListJsonArray =  new JsonArray(defaultAdTypeListJson);
        // Registering the default first means getObject below returns the bundled list whenever
        // config has no "ShowAdTypeList" value.
        appConfig.registerDefaultValue("ShowAdTypeList", defaultAdTypeListJsonArray.toList());

        // Unchecked cast: the value is expected to be a list of string-keyed maps, as the JSON
        // array's toList produces.
        final List<Map<String, Object>> adTypeConfigObjectList = (List<Map<String, Object>>) appConfig.getObject("ShowAdTypeList");
        adTypeList = new ArrayList<>();

        for (final Map<String, Object> adTypeConfigObject : adTypeConfigObjectList) {
            final AdType adType = new AdType((String)adTypeConfigObject.get("ProviderName"), (String)adTypeConfigObject.get("FormatName"), (String)adTypeConfigObject.get("AdUnitId"));
            adTypeList.add(adType);
        }
    }

    /**
     * Builds one section per provider, then fixed Versions, IDs / Tokens and Tools sections, in
     * that order.
     */
    private List<DebugSection> createSections()
    {
        final List<DebugSection> sections = new ArrayList<>();

        // LinkedHashMap keeps providers in first-seen order. For example, entries admob banner,
        // max banner, admob fullscreen give an "admob" section with two actions, followed by a
        // "max" section with one.
        final Map<String,List<AdType>> adTypeListForProviderName = new LinkedHashMap<>();
        for (final AdType adType : adTypeList) {
            adTypeListForProviderName.computeIfAbsent(adType.providerName, k -> new ArrayList<>()).add(adType);
        }

        for (final Map.Entry<String,List<AdType>> entry : adTypeListForProviderName.entrySet()) {
            final String providerName = entry.getKey();
            final List<AdType> adTypes = entry.getValue();

            final List<DebugItem> actionItems = new ArrayList<>();

            for (final AdType adType : adTypes) {
                // Each action captures its own adType, so a tap loads exactly that entry.
                actionItems.add(DebugItems.action(adType.shortDescription(), () -> showAd(adType)));
            }

            final DebugSection section = new DebugSection(providerName, new DebugFlowRow(null, actionItems.toArray(new DebugItem[0])));
            sections.add(section);
        }

        final List<DebugItem> versionItems = new ArrayList<>();
        versionItems.add(DebugItems.info("Ad Provider: " + AdManagementUtil.getSharedInstance().getCurrentSessionMediationProvider()));
        versionItems.add(DebugItems.info("IronSource AdQuality: 9.3.1"));

        // Any Throwable from the AdMob version lookup is swallowed, so the Versions section is
        // still built and only that line is left out.
        try {
            versionItems.add(DebugItems.info("AdMob: " + MobileAds.getVersion().toString()));
        } catch (Throwable ignored) {
        }

        versionItems.add(DebugItems.info("IronSource: " + IronSourceUtils.getSDKVersion()));
        versionItems.add(DebugItems.info("Unity: " + UnityAds.getVersion()));
        versionItems.add(DebugItems.info("AppLovin Max: " + AppLovinSdk.VERSION));

        final DebugSection versionSection = new DebugSection("Versions", new DebugFlowRow(null, versionItems.toArray(new DebugItem[0])));
        sections.add(versionSection);

        // Each action fetches its value asynchronously or on a worker thread, then puts it on the
        // clipboard; nothing is shown on screen.
        final DebugSection tokensSection = new DebugSection("IDs / Tokens",
                new DebugFlowRow(
                        "Tap to copy...",
                        DebugItems.action("Firebase Auth Token (For A/B Testing Experiments)", this::copyFirebaseAuthToken),
                        DebugItems.action("Firebase Installation ID (For Remote Config)", this::copyFirebaseInstallationId),
                        DebugItems.action("Advertising ID", this::copyAdvertisingId)));

        sections.add(tokensSection);

        final DebugSection toolsSection = new DebugSection("Tools",
                new DebugFlowRow(
                        null,
                        DebugItems.action("Refresh Firebase Config", this::refreshFirebaseConfig),
                        DebugItems.action("Show AdMob Init Status", this::showAdMobInitStatus)));

        sections.add(toolsSection);

        return sections;
    }

    /**
     * setupAdTypeList must run before createSections, which reads adTypeList, and both need
     * appConfig to be already injected.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setupActionBar();
        setContentView(R.layout.activity_show_ad);
        setupAdTypeList();

        bannerAdViewContainer = findViewById(R.id.banner_ad_view_container);

        // The container gets the same fixed size as each banner, so swapping banners does not
        // resize the layout.
        bannerWidth = Resources.dimenPx(R.dimen.banner_ad_width);
        bannerHeight = Resources.dimenPx(R.dimen.banner_ad_height);
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(bannerWidth, bannerHeight);
        bannerAdViewContainer.setLayoutParams(lp);

        final DebugSectionsView adSectionsView = findViewById(R.id.ad_sections_view);
        adSectionsView.setSections(createSections());
    }

    /**
     * Pads the root container by the safe-area insets; the helper applies the padding only when it
     * differs from the current value.
     */
    @Override
    protected void applyInsets(final SafeArea safeArea)
    {
        super.applyInsets(safeArea);

        final View containerView = findViewById(R.id.container);
        LayoutUtils.applyPaddingIfChanged(containerView, safeArea.getInsetsPx());
    }

    @Override
    public void onBannerAdLoaded()
    {
    }

    /**
     * Stops refreshes and releases the active banner so the provider does not keep working for a
     * destroyed activity.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if ((bannerAdProvider != null) && (bannerAdView != null)) {
            bannerAdProvider.pauseAdRefreshes();
            bannerAdProvider.onAdDisposed(bannerAdView);
            bannerAdProvider = null;
        }
    }

    /**
     * Any menu item, including the action bar's up arrow, closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        finish();
        return true;
    }

    /**
     * Loads the given ad type, replacing whatever was shown before. A format other than "banner"
     * or "fullscreen" only tears down the old ads. An unknown provider throws after the old banner
     * is already gone.
     */
    private void showAd(final AdType adType)
    {
        // Removes the old banner view from the container before disposing it, so the new banner is
        // the only child.
        if ((bannerAdProvider != null) && (bannerAdView != null)) {
            bannerAdViewContainer.removeAllViews();
            bannerAdProvider.pauseAdRefreshes();
            bannerAdProvider.onAdDisposed(bannerAdView);
            bannerAdProvider = null;
        }

        // Clearing this first means late fullscreen answers from the previous request no longer
        // match and are dropped, even when the new request is for a banner.
        fullscreenAdProvider = null;

        if (adType.formatName.equals("banner")) {
            if (adType.providerName.equals("admob")) {
                bannerAdProvider = new AdMobBannerAdProvider(this, this);
            } else if (adType.providerName.equals("max")) {
                bannerAdProvider = new MaxBannerAdProvider(this, this);
            } else {
                throw new RuntimeException("Unrecognized ad provider: " + adType.providerName);
            }

            final BannerAdConfiguration bannerAdConfiguration = new BannerAdConfiguration();

            // A null id leaves the debug property unset, so the provider uses its default ad unit.
            if (adType.adUnitId != null) {
                bannerAdConfiguration.getDebugProperties().put("TestAdUnitId", adType.adUnitId);
            }

            // The view is built and started here; resumeAdRefreshes below runs only after the view
            // is attached to the container.
            bannerAdView = bannerAdProvider.buildAndStartAutorefreshingAdView(this, bannerAdConfiguration);

            bannerAdViewContainer.addView(bannerAdView, new FrameLayout.LayoutParams(bannerWidth, bannerHeight));
            bannerAdProvider.resumeAdRefreshes();
        } else if (adType.formatName.equals("fullscreen")) {
            // A late answer from a provider that a later showAd call replaced is ignored.
            final FullscreenAdProvider[] requestedProvider = new FullscreenAdProvider[1];
            // A one-element array lets the delegate refer to the provider, which is created only
            // after the delegate because the provider's constructor takes it.
            final FullscreenAdRequestDelegate requestDelegate = new FullscreenAdRequestDelegate() {
                @Override
                public void onFullscreenAdLoaded() {
                    if (requestedProvider[0] == fullscreenAdProvider) {
                        ShowAdActivity.this.onFullscreenAdLoaded();
                    }
                }

                @Override
                public void onFullscreenAdFailedToLoad() {
                    if (requestedProvider[0] == fullscreenAdProvider) {
                        ShowAdActivity.this.onFullscreenAdFailedToLoad();
                    }
                }
            };

            if (adType.providerName.equals("admob")) {
                fullscreenAdProvider = new AdMobFullscreenAdProvider(requestDelegate, this);
            } else if (adType.providerName.equals("max")) {
                fullscreenAdProvider = new MaxFullscreenAdProvider(requestDelegate, this);
            } else {
                throw new RuntimeException("Unrecognized ad provider: " + adType.providerName);
            }

            final FullscreenAdConfiguration fullscreenAdConfiguration = new FullscreenAdConfiguration();

            if (adType.adUnitId != null) {
                fullscreenAdConfiguration.getDebugProperties().put("TestAdUnitId", adType.adUnitId);
            }

            // Set before requestFullscreenAd so that an answer arriving during or after the
            // request compares against this provider.
            requestedProvider[0] = fullscreenAdProvider;
            fullscreenAdProvider.requestFullscreenAd(fullscreenAdConfiguration, this);
        }
    }

    @Override
    public void bannerAdWillBecomeActive()
    {
    }

    @Override
    public void bannerAdFinished()
    {
    }

    @Override
    public void bannerAdDidDisplay()
    {
    }

    @Override
    public void fullscreenAdWillShow() {

    }

    @Override
    public void fullscreenAdWasDismissed() {

    }

    /**
     * The dialog only reports the failure; its OK button just dismisses it.
     */
    @Override
    public void onBannerAdFailedToLoad() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage("Banner ad failed to load");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {

            }
        });
        alertDialog.show();
    }

    /**
     * Reached through the filtering delegate, so fullscreenAdProvider is the provider that just
     * loaded, and its ad is shown at once.
     */
    @Override
    public void onFullscreenAdLoaded() {
        fullscreenAdProvider.showFullscreenAd(this);
    }

    @Override
    public void onFullscreenAdFailedToLoad() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage("Fullscreen ad failed to load");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {

            }
        });
        alertDialog.show();
    }

    /**
     * getToken(true) forces a fresh token rather than a cached one; on failure the error is logged
     * and the clipboard is left unchanged.
     */
    private void copyFirebaseAuthToken()
    {
        final Task<InstallationTokenResult> task = FirebaseInstallations.getInstance().getToken(true);
        task.addOnCompleteListener(task1 -> {
            if (!task1.isSuccessful()) {
                logger.error("Error get Firebase auth token", task1.getException());
                return;
            }
            final InstallationTokenResult res = task1.getResult();
            copyToClipboard("Firebase Auth Token", res.getToken());
        });
    }

    /**
     * On failure the error is logged and nothing is copied.
     */
    private void copyFirebaseInstallationId()
    {
        final Task<String> task = FirebaseInstallations.getInstance().getId();
        task.addOnCompleteListener(task1 -> {
            if (!task1.isSuccessful()) {
                logger.error("Error get Firebase installation id", task1.getException());
                return;
            }
            final String id = task1.getResult();
            copyToClipboard("Firebase Installation ID", id);
        });
    }

    /**
     * AdvertisingIdClient.getAdvertisingIdInfo blocks and must not run on the main thread, so the
     * lookup runs on a new thread.
     */
    private void copyAdvertisingId()
    {
        final Thread th = new Thread(() -> {
            AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this);
            } catch (final Throwable t) {
                logger.error("Error get advertising id", t);
            }

            // A failed lookup still copies a value: "Unknown" instead of the ID.
            copyToClipboard("Advertising Id", adInfo == null ? "Unknown" : adInfo.getId());
        });

        th.start();
    }

    /**
     * Replaces the clipboard's primary clip with plain text under the given label.
     */
    private void copyToClipboard(final String label, final String data)
    {
        final ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        final ClipData clip = ClipData.newPlainText(label, data);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * A minimum fetch interval of 0 stops cached values from throttling the fetch. Both calls are
     * asynchronous; no result is shown on success or failure.
     */
    private void refreshFirebaseConfig()
    {
        final FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(0)
                .build();

        FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(configSettings);
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
    }

    /**
     * Shows one line per AdMob mediation adapter with its description, state and latency in
     * milliseconds; an empty adapter map gives an empty message.
     */
    private void showAdMobInitStatus()
    {
        final InitializationStatus initializationStatus = MobileAds.getInitializationStatus();
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("AdMob Init Status");

        final StringBuilder sb = new StringBuilder();

        final Map<String, AdapterStatus> status = initializationStatus.getAdapterStatusMap();
        for (final String adapterClass : status.keySet()) {
            final AdapterStatus adapterStatus = status.get(adapterClass);
            sb.append(String.format("Admob Adapter name: %s, Description: %s, State: %s, Latency: %d\n", adapterClass,
                    adapterStatus.getDescription(), adapterStatus.getInitializationState(), adapterStatus.getLatency()));
        }

        dialog.setMessage(sb.toString());
        dialog.setPositiveButton("OK", (dialog1, which) -> {
        });

        dialog.create().show();
    }

    /**
     * One configured test ad: providerName must be "admob" or "max" and formatName "banner" or
     * "fullscreen" for showAd to load it. A null adUnitId selects the default unit.
     */
    private static class AdType
    {
        public String providerName;
        public String formatName;
        public String adUnitId;

        @SuppressWarnings("SameParameterValue")
        public AdType(final String providerName, final String formatName, final String adUnitId)
        {
            this.providerName = providerName;
            this.formatName = formatName;
            this.adUnitId = adUnitId;
        }

        /**
         * Builds the action label. For example, "banner" with id "abcdef1234" gives "banner - test
         * 1234". A three-character id "xyz" makes Math.max(0, -1) pick index 0, so the whole id is
         * kept. A null id gives "banner - default".
         */
        public String shortDescription()
        {
            final StringBuilder sb = new StringBuilder();

            sb.append(formatName).append(" - ");

            if (adUnitId != null) {
                sb.append("test ").append(adUnitId.substring(Math.max(0, adUnitId.length() - 4)));
            } else {
                sb.append("default");
            }

            return sb.toString();
        }
    }

    /**
     * Public setter for the appConfig field; nothing in this file calls it.
     */
    @SuppressWarnings({"unused"})
    public void setAppConfig(final AppConfig appConfig) {
        this.appConfig = appConfig;
    }
}
