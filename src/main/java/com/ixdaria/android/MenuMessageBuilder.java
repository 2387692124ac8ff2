/*
 * Downloads an HTML template and then a JSON configuration, picks the configuration entry that
 * fits this device, fills the template with its message and device details, and reports to the
 * listener given at construction. The raw message is kept in messageHtml so ignoreCurrentMessage
 * can store it under IGNORE_MESSAGE, and shouldIgnoreMessage compares each new download against
 * that stored text. Showing a message clears the stored one, so hiding lasts only until a
 * different message is shown.
 */
package com.ixdaria.android;

import android.os.Build;

import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.util.NetworkUtils;
import com.ixdaria.android.util.ReachabilityChecker;
import com.ixdaria.dependencies.DependencyInjector;
import com.janoside.exception.ExceptionHandler;
import com.janoside.json.JsonArray;
import com.janoside.json.JsonObject;

import java.util.Set;

public class MenuMessageBuilder {

    /**
     * Store key for the raw MessageHtml of a hidden message.
     */
    private static String IGNORE_MESSAGE = "IgnoreMessage";


    private Analytics analytics;
    private AppKeyValueStore appKeyValueStore;
    private ExceptionHandler exceptionHandler;
    private NetworkUtils networkUtils;
    private ReachabilityChecker reachabilityChecker;
    /**
     * Raw MessageHtml of the last entry that passed the required-field check; null until then.
     */
    private String messageHtml;
    private MenuMessageHtmlDownloadListener downloadListener;


    public MenuMessageBuilder(MenuMessageHtmlDownloadListener downloadListener) {
        this.downloadListener = downloadListener;

        // The store is registered as "KeyValueStore" but goes into appKeyValueStore.
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
        DependencyInjector.requestInjection(this, "NetworkUtils", "networkUtils");
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "ReachabilityChecker", "reachabilityChecker");
    }


    /**
     * Returns without calling the listener when the internet is unreachable; otherwise each
     * success or failure branch below ends with one listener call, and html is passed only on
     * success.
     */
    public void downloadMenuMessageHtml() {
        if (!reachabilityChecker.isInternetReachable()) {
            return;
        }

        networkUtils.downloadUtf8StringFromUrl("https://static.app-vendor.example/apps/shared/menu-screen-message-template-android.html", new NetworkUtils.Utf8CompletionHandler() {
            @Override
            public void onSuccess(String result) {
                final String templateHtml = result;
                networkUtils.downloadJsonObjectFromUrl(AndroidUtils.getClientMenuMessageConfigUrl(), new NetworkUtils.JsonObjectCompletionHandler() {
                    @Override
                    public void onSuccess(JsonObject result) {
                        JsonObject menuConfig = result;
                        JsonObject defaultsConfig = menuConfig.optJsonObject("Defaults");

                        // An empty object is returned when no entry fits, and Defaults fills
                        // whatever keys it lacks, so a MessageHtml in Defaults alone can still
                        // show a message.
                        JsonObject matchingConfig = findMatchingConfig(menuConfig);
                        addDefaultsToConfig(defaultsConfig, matchingConfig);

                        if (!configHasRequiredFields(matchingConfig, new String[] {"MessageHtml"})) {
                            downloadListener.onHtmlDownloaded(false, null);
                            return;
                        }

                        // Stored even when the message turns out to be ignored, so
                        // ignoreCurrentMessage always acts on the latest download.
                        messageHtml = matchingConfig.getString("MessageHtml");

                        String html = fillInTemplate(templateHtml, matchingConfig);
                        // Compares the raw message, not the filled page. Example: the user hid
                        // "A"; a download of "B" is shown and clears "A", so a later "A" shows
                        // again.
                        if (shouldIgnoreMessage(messageHtml)) {
                            downloadListener.onHtmlDownloaded(false, null);
                        } else {
                            clearIgnoredMessage();
                            downloadListener.onHtmlDownloaded(true, html);
                        }
                    }

                    @Override
                    public void onFailure(String errorMessage, Throwable error) {
                        exceptionHandler.handleException(error);
                        analytics.trackError("Error.DownloadingMenuScreenMessageData");
                        downloadListener.onHtmlDownloaded(false, null);
                    }
                });
            }

            @Override
            public void onFailure(String errorMessage, Throwable error) {
                exceptionHandler.handleException(error);
                analytics.trackError("Error.DownloadingMenuScreenMessageTemplate");
                downloadListener.onHtmlDownloaded(false, null);
            }
        });
    }


    public void ignoreCurrentMessage() {
        appKeyValueStore.setString(IGNORE_MESSAGE, messageHtml);
    }

    public void clearIgnoredMessage() {
        appKeyValueStore.setString(IGNORE_MESSAGE, "");
    }

    /**
     * A null stored value is treated as empty, and an empty message always counts as ignored.
     */
    public boolean shouldIgnoreMessage(String message) {
        String ignoredMessage = appKeyValueStore.getString(IGNORE_MESSAGE);
        if (ignoredMessage == null) {
            ignoredMessage = "";
        }
        
        return message.equals(ignoredMessage) || (message.length() == 0);
    }


    /**
     * A field counts as present when opt returns non-null; an empty string passes here and is
     * caught later by shouldIgnoreMessage.
     */
    private boolean configHasRequiredFields(JsonObject config, String[] requiredFields) {
        for (String requiredField : requiredFields) {
            if (config.opt(requiredField) == null) {
                return false;
            }
        }

        return true;
    }


    /**
     * Returns the first entry in array order whose every device key (Versions, DeviceTypes,
     * OSVersions, Models, OSNames) lists this device's value; other keys are skipped, so an entry
     * with none of them matches at once. Example: {"Models":["X"],"OSVersions":["12","13"]} on
     * model X with release 13 checks 2 keys and matches 2. Never returns null.
     */
    private JsonObject findMatchingConfig(JsonObject menuConfig) {
        JsonArray configArray = menuConfig.getJsonArray("Configurations");

        JsonObject matchingConfig = null;

        for (int i = 0; i < configArray.size(); i++) {
            JsonObject config = configArray.getJsonObject(i);

            // only keys that describe this device take part in matching
            int numChecked = 0;
            int numMatch = 0;

            for (String key : config.sortedKeySet()) {
                String deviceValue = null;

                if ("Versions".equals(key)) {
                    deviceValue = AndroidUtils.getAppVersion().toString();
                } else if ("DeviceTypes".equals(key)) {
                    deviceValue = Build.DEVICE;
                } else if ("OSVersions".equals(key)) {
                    deviceValue = Build.VERSION.RELEASE;
                } else if ("Models".equals(key)) {
                    deviceValue = Build.MODEL;
                } else if ("OSNames".equals(key)) {
                    deviceValue = Build.BRAND;
                }

                if (deviceValue != null) {
                    ++numChecked;

                    JsonArray possibleValueArray = config.getJsonArray(key);

                    for (int j = 0; j < possibleValueArray.size(); j++) {
                        String value = possibleValueArray.getString(j);

                        // Exact, case-sensitive match; the break counts each key once, so
                        // duplicate values cannot inflate numMatch.
                        if (value.equals(deviceValue)) {
                            ++numMatch;
                            break;
                        }
                    }
                }
            }

            if (numMatch == numChecked) {
                matchingConfig = config;
                break;
            }
        }

        if (matchingConfig == null) {
            matchingConfig = new JsonObject();
        }

        return matchingConfig;
    }


    /**
     * Values already in the entry win over Defaults; the entry is changed in place.
     */
    private void addDefaultsToConfig(JsonObject defaultsConfig, JsonObject matchingConfig) {
        if (defaultsConfig != null) {
            Set<String> defaultKeys = defaultsConfig.keySet();

            for (String key : defaultKeys) {
                if (matchingConfig.opt(key) == null) {
                    matchingConfig.put(key, defaultsConfig.get(key));
                }
            }
        }
    }


    /**
     * replace swaps every literal occurrence; MESSAGE_HTML goes first, so placeholders inside the
     * message, such as APP_VERSION, are filled by the later calls too.
     */
    private String fillInTemplate(String templateHtml, JsonObject config) {
        return templateHtml.replace("MESSAGE_HTML", config.getString("MessageHtml"))
                .replace("APP_VERSION", AndroidUtils.getAppVersion().toString())
                .replace("OS_VERSION", Build.VERSION.RELEASE)
                .replace("OS_NAME", Build.BRAND)
                .replace("DEVICE_TYPE", Build.DEVICE)
                .replace("MODEL_TYPE", Build.MODEL);
    }


    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    public void setNetworkUtils(NetworkUtils networkUtils) {
        this.networkUtils = networkUtils;
    }

    public void setReachabilityChecker(ReachabilityChecker reachabilityChecker) {
        this.reachabilityChecker = reachabilityChecker;
    }

    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }


    /**
     * html is null whenever success is false.
     */
    public interface MenuMessageHtmlDownloadListener {
        public void onHtmlDownloaded(boolean success, String html);
    }
}
