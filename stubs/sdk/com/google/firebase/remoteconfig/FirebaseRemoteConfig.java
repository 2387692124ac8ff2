// Stand-in for the Firebase Remote Config SDK: holds in memory the defaults set on it, fetches nothing, so no value is ever remote.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirebaseRemoteConfig {

    private static final Logger logger = LoggerFactory.getLogger(FirebaseRemoteConfig.class.getSimpleName());

    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_DEFAULT = 1;
    public static final int VALUE_SOURCE_REMOTE = 2;

    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    // Values are kept as strings, as the SDK does, and converted on read. Nothing is ever
    // fetched, so defaults are the only values there are.
    private final Map<String, String> defaults = new ConcurrentHashMap<>();
    private volatile FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        logger.debug("Settings set: {}", settings);
        return Tasks.forResult(null);
    }

    public Task<Void> setDefaultsAsync(Map<String, Object> defaultsMap) {
        defaults.clear();

        for (Map.Entry<String, Object> entry : defaultsMap.entrySet()) {
            if (entry.getValue() != null) {
                defaults.put(entry.getKey(), entry.getValue().toString());
            }
        }

        return Tasks.forResult(null);
    }

    /**
     * There is no server to fetch from, so nothing new is activated: the task completes with false
     * and every value stays as it was.
     */
    public Task<Boolean> fetchAndActivate() {
        logger.debug("fetchAndActivate: no remote values available (settings {})", settings);
        return Tasks.forResult(false);
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        final int source = defaults.containsKey(key) ? VALUE_SOURCE_DEFAULT : VALUE_SOURCE_STATIC;
        return () -> source;
    }

    public String getString(String key) {
        String value = rawValue(key);
        return value != null ? value : "";
    }

    public boolean getBoolean(String key) {
        String value = rawValue(key);

        if (value == null) {
            return false;
        }

        // The strings the SDK accepts as true.
        switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "1":
            case "true":
            case "t":
            case "yes":
            case "y":
            case "on":
                return true;
            default:
                return false;
        }
    }

    public long getLong(String key) {
        String value = rawValue(key);

        try {
            return value != null ? Long.parseLong(value.trim()) : 0L;
        } catch (NumberFormatException e) {
            logger.warn("Value '{}' of {} is not a long", value, key);
            return 0L;
        }
    }

    public double getDouble(String key) {
        String value = rawValue(key);

        try {
            return value != null ? Double.parseDouble(value.trim()) : 0.0;
        } catch (NumberFormatException e) {
            logger.warn("Value '{}' of {} is not a double", value, key);
            return 0.0;
        }
    }

    private String rawValue(String key) {
        return defaults.get(key);
    }
}
