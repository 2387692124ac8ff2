/*
 * Turns ad lifecycle notifications, ad-network callbacks, clickthroughs and app
 * foreground/background changes into numbered log entries. Notification and network callbacks go
 * through runSafely to the main looper, while the foreground, background and clickthrough methods
 * call trackEvent directly on the caller's thread. Every path checks the Active flag from the
 * AdTrackerConfig map, builds a small map of event fields and hands it to trackEvent. trackEvent
 * formats a one-line text summary and a filtered JSON object and appends both to debug data,
 * capped at EventsMaxLength. eventCount, lastEventTime and lastAdType are shared across calls, so
 * entry numbers and elapsed times follow call order.
 */
package com.ixdaria.android.ads;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.DebugDataHelper;
import com.ixdaria.android.MapMergers;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.util.OneTimeActionHelper;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.janoside.exception.ExceptionHandler;
import com.janoside.json.JsonObject;
import com.janoside.util.DateUtil;
import com.janoside.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records ad lifecycle events as debug data and, when active, to Crashlytics logs.
 */
public class AdTracker implements AdNetworkTracker {

    static private final Logger logger = LoggerFactory.getLogger("AdTracker");

    static private final String AdEventTypeActivated = "Activated";
    static private final String AdEventTypeDisplayed = "Displayed";
    static private final String AdEventTypeLoaded = "Loaded";
    static private final String AdEventTypeFailed = "Failed";

    static private final String AdEventTypeDeactivated = "Deactivated";

    /**
     * Clickthrough destinations longer than this many characters are cut to their first 500 before
     * being recorded.
     */
    static private final int ClickthroughDestinationMaxLength = 500;

    static private final String AdHistoryLisyKeyFormat = "%s";

    private NotificationCenter notificationCenter;
    private ExceptionHandler exceptionHandler;
    private AppConfig appConfig;
    private DebugDataHelper debugDataHelper;

    /**
     * Running count of tracked events; it numbers each entry and only grows for the life of this
     * object.
     */
    private int eventCount;
    private int payloadCount;
    /**
     * Milliseconds of the previous trackEvent call; 0 means nothing has been tracked yet, so the
     * first entry shows an elapsed time of 00.00.
     */
    private long lastEventTime;

    /**
     * Ad size label from the most recent notification-based load, used when a network load arrives
     * without its own ad type.
     */
    private String lastAdType;

    public AdTracker(){
        // appConfig is used a few lines below, so the injection must have filled it before this
        // constructor goes on.
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");

        DependencyInjector.requestInjection(this, DebugDataHelper.class);

        // Defaults are tracking on and at most 60 kept entries; getConfig later reads this same
        // key through AllInclusiveMapMerger.
        Map defaultValue = new HashMap<String, Object>() {{
            put("Active", true);
            put("EventsMaxLength", 60);
        }};

        appConfig.registerDefaultValue(ConfigKey, defaultValue);

        eventCount = 0;
        payloadCount = 0;

        OneTimeActionHelper oneTimeActionHelper = (OneTimeActionHelper) DependencyInjector.getObjectWithGlobalId("OneTimeActionHelper");

        // The action id embeds DebugDataHelperClearDateStr, so stored debug data is wiped once for
        // each value of that constant; changing it causes one more wipe the next time this runs.
        String clearDataActionId = String.format("AdTracker.ClearData.%s", DebugDataHelperClearDateStr);
        if (!oneTimeActionHelper.isActionDone(clearDataActionId)) {
            debugDataHelper.removeAllDebugData();

            oneTimeActionHelper.performAction(clearDataActionId);
        }

        // Each call pairs a method name of this class with a notification name, so these strings
        // must keep matching the public handler methods below.
        notificationCenter.addObserver(this, "adDidLoad", "AdDidLoad");
        notificationCenter.addObserver(this, "adDidDisplay", "AdDidDisplay");
        notificationCenter.addObserver(this, "adDidActivate", "AdDidActivate");
        notificationCenter.addObserver(this, "adDidDeactivate", "AdDidDeactivate");
        notificationCenter.addObserver(this, "adDidFail", "AdDidFail");
        notificationCenter.addObserver(this, "gameplayDidStart", "GameplayDidStart");
        notificationCenter.addObserver(this, "gameplayDidPause", "GameplayDidPause");
        notificationCenter.addObserver(this, "applicationWillEnterForeground", "AppWillEnterForegroundNotification");
        notificationCenter.addObserver(this, "applicationDidEnterBackground", "AppDidEnterBackgroundNotification");
    }

    /** Tracks whenever a new ad is loaded. */
    @Override
    public void adDidLoad(Notification n) {
        // The body runs later on the main looper, so the notification's user info is read then,
        // and any exception goes to the exception handler instead of the poster.
        runSafely(() -> {
            adDidLoadInternal(n);
        });
    }

    /** Tracks whenever an ad is displayed on-screen. */
    @Override
    public void adDidDisplay(Notification n) {
        runSafely(() -> {
            adDidDisplayInternal(n);
        });
    }

    /** Tracks when an ad is activated. */
    @Override
    public void adDidActivate(Notification n) {
        runSafely(() -> {
            adDidActivateInternal(n);
        });
    }

    /** Tracks when an ad is deactivated. */
    @Override
    public void adDidDeactivate(Notification n) {
        runSafely(() -> {
            adDidDeactivateInternal(n);
        });
    }

    /** Tracks whenever an ad fails to load. */
    @Override
    public void adDidFail(Notification n) {
        runSafely(() -> {
            adDidFailInternal(n);
        });
    }

    @Override
    public void gameplayDidStart(Notification n) {

    }

    @Override
    public void gameplayDidPause(Notification n) {

    }

    /**
     * Runs directly on the caller's thread, not through runSafely, so an exception here propagates
     * to the caller.
     */
    public void applicationWillEnterForeground(Notification n) {
        if (!isActive()) {
            return;
        }

        trackEvent(new HashMap<String, Object>(){{
            put("event", "AppWillEnterForeground");
        }});
    }

    public void applicationDidEnterBackground(Notification n) {
        if (!isActive()) {
            return;
        }

        trackEvent(new HashMap<String, Object>(){{
            put("event", "AppDidEnterBackground");
        }});
    }

    /**
     * Track when the user clicks on an ad and is redirected somewhere.
     *
     * @param clickthroughType
     * @param destination
     */
    public void trackClickthroughEvent(final String clickthroughType, final String destination) {
        if (!isActive()) {
            return;
        }

        // Example: an 812-character destination is stored as its first 500 characters; null stays
        // null, and the destination key is then left out.
        String truncatedDestination = destination;
        if ((destination != null) && (destination.length() > ClickthroughDestinationMaxLength)) {
            truncatedDestination = destination.substring(0, ClickthroughDestinationMaxLength);
        }

        // The anonymous map initializer can only capture a final or effectively final local, hence
        // this copy of the reassigned value.
        final String finalTruncatedDestination = truncatedDestination;

        trackEvent(new HashMap<String, Object>(){{
            put("event", "Clickthrough");

            if (clickthroughType != null) {
                put("clickthroughType", clickthroughType);
            }

            if (finalTruncatedDestination != null) {
                put("destination", finalTruncatedDestination);
            }
        }});
    }

    @Override
    public void adDidLoadForNetwork(String network, String provider, String adType, Map<String, Object> additionalInfo) {
        // Network and mediator loads share one body; the boolean only switches the recorded event
        // name.
        runSafely(() -> {
            adDidLoadForNetworkInternal(network, provider, adType, additionalInfo, false);
        });
    }

    @Override
    public void adDidLoadForMediator(String network, String provider, String adType, Map<String, Object> additionalInfo) {
        runSafely(() -> {
            adDidLoadForNetworkInternal(network, provider, adType, additionalInfo, true);
        });
    }

    /**
     * The argument order here is provider then network, the reverse of the load callbacks above,
     * so callers must pass them accordingly.
     */
    @Override
    public void adDidDisplay(String provider, String network, String adType, Map<String, Object> additionalInfo) {
        runSafely(() -> {
            adDidDisplayInternal(provider, network, adType, additionalInfo);
        });
    }

    ///////////////////////////////
    // Private methods
    ///////////////////////////////

    private boolean isActive() {
        // Reads Active afresh on each call, so a config change takes effect on the next event;
        // toString then parseBoolean accepts a Boolean or the string "true" in any case.
        return Boolean.parseBoolean(getConfig().get("Active").toString());
    }

    private void adDidLoadInternal(Notification n) {
        if (!isActive()) {
            return;
        }

        // Raw AdType values become seven-character size labels; for example, "MedRect" becomes
        // "300x250".
        String adType = adSizeFromType((String)n.getUserInfoKey("AdType"));

        lastAdType = adType;

        final String finalAdType = adType;
        final String provider = (String)n.getUserInfoKey("Provider");
        // AdditionalInfo is expected as a String here and recorded under additionalInfo, whereas
        // the network callbacks take a map recorded under networkInfo.
        final String additionalInfo = (String)n.getUserInfoKey("AdditionalInfo");

        trackEvent(new HashMap<String, Object>(){{
            put("event", "AdLoaded");
            put("adType", finalAdType);
            put("provider", provider);

            if (additionalInfo != null) {
                put("additionalInfo", additionalInfo);
            }
        }});
    }

    private void adDidDisplayInternal(Notification n) {
        if (!isActive()) {
            return;
        }

        final String adType = adSizeFromType((String)n.getUserInfoKey("AdType"));
        final String provider = (String)n.getUserInfoKey("Provider");

        trackEvent(new HashMap<String, Object>(){{
            put("event", AdEventTypeDisplayed);
            put("adType", adType);
            put("provider", provider);
        }});
    }

    private void adDidActivateInternal(Notification n) {
        if (!isActive()) {
            return;
        }

        final String adType = adSizeFromType((String)n.getUserInfoKey("AdType"));
        final String provider = (String)n.getUserInfoKey("Provider");

        trackEvent(new HashMap<String, Object>(){{
            put("event", AdEventTypeActivated);
            put("adType", adType);
            put("provider", provider);
        }});
    }

    private void adDidDeactivateInternal(Notification n) {
        if (!isActive()) {
            return;
        }

        final String adType = adSizeFromType((String)n.getUserInfoKey("AdType"));
        final String provider = (String)n.getUserInfoKey("Provider");

        trackEvent(new HashMap<String, Object>(){{
            put("event", AdEventTypeDeactivated);
            put("adType", adType);
            put("provider", provider);
        }});
    }

    private void adDidFailInternal(Notification n) {
        if (!isActive()) {
            return;
        }

        final String adType = adSizeFromType((String)n.getUserInfoKey("AdType"));
        final String provider = (String)n.getUserInfoKey("Provider");

        final String additionalInfo = (String)n.getUserInfoKey("AdditionalInfo");

        trackEvent(new HashMap<String, Object>(){{
            put("event", "Failed");
            put("adType", adType);
            put("provider", provider);

            if (additionalInfo != null) {
                put("additionalInfo", additionalInfo);
            }
        }});
    }

    private Map getConfig() {
        // Looked up anew on each call through AllInclusiveMapMerger; the constructor registered
        // the defaults under the same key.
        return appConfig.getMap(ConfigKey, MapMergers.AllInclusiveMapMerger);
    }

    /**
     * Records that an ad was loaded for a network, or for a mediator when isMediator is set.
     * Falls back to the last tracked ad type when none is given.
     *
     * @param network
     * @param provider
     * @param adType
     * @param additionalInfo
     */
    private void adDidLoadForNetworkInternal(String network, String provider, String adType, Map<String, Object> additionalInfo, boolean isMediator) {
        if (!isActive()) {
            return;
        }

        // Example: a network load with no adType after a notification load of "Leaderboard"
        // records that leaderboard label; with no earlier load, lastAdType is null and the adType
        // key is left out.
        if (adType == null) {
            adType = lastAdType;
        }

        if (provider == null) {
            provider = "Unknown";
        }

        final String finalProvider = provider;
        final String finalAdType = adType;
        String eventType = "AdDidLoadForNetwork";
        if (isMediator) {
            eventType = "AdDidLoadForMediator";
        }

        final String finalEventType = eventType;
        final String finalNetwork = network;
        final Map<String, Object> finalAdditionalInfo = additionalInfo;

        Map<String, Object> eventData = new HashMap<>();

        if (finalAdType != null) {
            eventData.put("adType", finalAdType);
        }

        // network is stored even when null, which shows as network=null in the text line.
        eventData.put("provider", finalProvider);
        eventData.put("event", finalEventType);
        eventData.put("network", finalNetwork);

        if (finalAdditionalInfo != null) {
            eventData.put("networkInfo", finalAdditionalInfo);
        }

        trackEvent(eventData);
    }

    /**
     * Records that an ad is being displayed.
     *
     * @param provider
     * @param network
     * @param adType
     * @param additionalInfo
     */
    private void adDidDisplayInternal(String provider, String network, String adType, Map<String, Object> additionalInfo) {
        if (!isActive()) {
            return;
        }

        if (provider == null) {
            provider = "Unknown";
        }

        final String finalProvider = provider;
        final String finalAdType = adType;
        // Unlike the load path there is no fallback to lastAdType; a null adType simply leaves the
        // key out.
        String eventType = "AdDisplayed";

        final String finalEventType = eventType;
        final String finalNetwork = network;
        final Map<String, Object> finalAdditionalInfo = additionalInfo;

        Map<String, Object> eventData = new HashMap<>();

        if (finalAdType != null) {
            eventData.put("adType", finalAdType);
        }

        eventData.put("provider", finalProvider);
        eventData.put("event", finalEventType);
        eventData.put("network", finalNetwork);

        if (finalAdditionalInfo != null) {
            eventData.put("networkInfo", finalAdditionalInfo);
        }

        trackEvent(eventData);
    }

    private String adSizeFromType(final String adType) {
        // Every result is seven characters (the two leaderboard sizes carry a trailing space), so
        // the adType column in the text line keeps one width; unknown types give ???x???.
        String result = "???x???";
        if (adType.equals("Leaderboard")) {
            if (AdManagementUtil.screenCanAccommodate728x90()) {
                result = "728x90 ";
            } else {
                result = "320x50 ";
            }
        } else if (adType.equals("MedRect")) {
            result = "300x250";
        } else if (adType.equals("Interstitial")) {
            result = "Fullscr";
        }

        return result;
    }

    /**
     * Attempts to generate a nicely formatted ad size display (in COLxROW format), given an AdType argument (which is id-like)
     * and the ad's width property.
     *
     *
     * @param width
     * @param adType
     * @return
     */
    private String adSizeFromWidthOrAdType(int width, String adType) {
        String result = "???x???";

        // Width is checked first: 320 gives "320x50 ", and any unlisted nonzero width such as 480
        // gives "Fullscr". Width 0 gives "Fullscr" only for the exact lowercase "interstitial",
        // otherwise ???x???.
        if (width == 320) {
            result = "320x50 ";
        } else if (width == 728) {
            result = "728x90 ";
        } else if (width == 300) {
            result = "300x250";
        } else if (width == 0) {
            if ("interstitial".equals(adType)) {
                result = "Fullscr";
            }
        } else {
            result = "Fullscr";
        }

        return result;
    }

    private boolean isUrl(final String eventParam) {
        return (eventParam.startsWith("http://") || eventParam.startsWith("https://"));
    }

    private void trackEvent(final Map<String, Object> eventData) {
        // Example: a previous event 1,234 ms ago gives 1.234 seconds, which %05.2f formats as
        // "01.23"; a gap of 100 s or more makes the field wider than five characters.
        String elapsedTimeStr = "00.00";
        if (lastEventTime > 0) {
            elapsedTimeStr = String.format("%05.2f", (System.currentTimeMillis() - lastEventTime) / 1000.0f);
        }

        // Updated before counting, so the next call measures its gap from this one.
        lastEventTime = System.currentTimeMillis();

        ++eventCount;

        // Example: "#007 (+01.23s): AdLoaded ..."; the event name is passed through
        // StringUtil.padEnd with 12, and %03d grows wider past 999 rather than wrapping.
        String message = String.format("#%03d (+%ss): %s ", eventCount, elapsedTimeStr, StringUtil.padEnd((String)eventData.get("event"), ' ', 12));

        // Only these fields reach the text line, in this fixed order; keys such as additionalInfo
        // or networkInfo appear only in the JSON.
        String[] allowedKeys = { "adType", "provider", "reqId", "headersId", "time", "network" };
        for (String key : allowedKeys) {
            if (eventData.containsKey(key)) {
                message += String.format("%s=%s ", key, eventData.get(key));
            }
        }

        // provider is not in this list, so it shows only in the text line; date and counter are
        // added separately below.
        final List<String> allowedJsonKeys = new ArrayList<String>() {{
            add("adType");
            add("event");
            add("headersId");
            add("reqId");
            add("networkInfo");
            add("networkType");
            add("network");
            add("adGroupId");
            add("additionalInfo");
            add("clickthroughType");
            add("destination");
        }};

        JsonObject json = new JsonObject();
        for (String key : eventData.keySet()) {
            if (allowedJsonKeys.contains(key)) {
                json.put(key, eventData.get(key));
            }
        }

        // The local time of the call, plus the same zero-padded counter as the text line, so the
        // text and JSON entries can be matched.
        json.put("date", DateUtil.format("yyyy-MM-dd HH:mm:ss", new Date()));
        json.put("counter", String.format("#%03d", eventCount));

        // Keep only the most recent events, up to the configured maximum
        int eventsToKeep = (int)getConfig().get("EventsMaxLength");
        debugDataHelper.append("AdTracker", "Events", message, eventsToKeep);
        debugDataHelper.append("AdTracker", "EventsJson", json, eventsToKeep);

        // The JSON also goes to the Crashlytics log, but only when AndroidUtils reports
        // Crashlytics as active.
        if (AndroidUtils.isCrashlyticsActive()) {
            FirebaseCrashlytics.getInstance().log("Ad Event JSON Data: " + json.toString());
        }
    }

    /**
     * Runs a block of code on the main looper, sending any exceptions to our exception handler.
     *
     */
    private void runSafely(Runnable task) {
        // Scheduled through AndroidUtils with a zero delay; anything the task throws, errors
        // included, is caught and passed to exceptionHandler rather than reaching the looper.
        AndroidUtils.runOnMainLooperAfterDelay(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                exceptionHandler.handleException(t);
            }
        }, 0);
    }

    ///////////////////////////////
    // Getters and setters
    ///////////////////////////////

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setDebugDataHelper(DebugDataHelper debugDataHelper) {
        this.debugDataHelper = debugDataHelper;
    }

    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    /**
     * Key for both the registered defaults and every getConfig lookup.
     */
    static private final String ConfigKey = "AdTrackerConfig";

    static private final String DebugDataHelperClearDateStr = "2022-03-08";
}
