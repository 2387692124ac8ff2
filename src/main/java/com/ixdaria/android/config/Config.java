package com.ixdaria.android.config;

import com.ixdaria.android.MapMergers;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Named settings: a loaded value wins over the default registered for its key. Numbers are read
 * through Number, so any numeric type serves any numeric getter.
 */
public class Config {
    protected final Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());

    /**
     * The loaded values; guarded by synchronizing on the map itself.
     */
    protected final Map<String, Object> configMap = new HashMap<>();
    protected final Map<String, Object> defaultValues = new HashMap<>();

    public void registerDefaultValue(String key, Object value) {
        synchronized (defaultValues) {
            defaultValues.put(key, value);
        }
    }

    public Object getObject(String key) {
        synchronized (configMap) {
            if (configMap.get(key) != null) {
                return configMap.get(key);
            }
        }

        synchronized (defaultValues) {
            return defaultValues.get(key);
        }
    }

    public String getString(String key) {
        Object value = getObject(key);

        return (value != null) ? value.toString() : null;
    }

    /**
     * 0 when the key has no value.
     */
    public int getInteger(String key) {
        Object value = getObject(key);

        return (value instanceof Number) ? ((Number) value).intValue() : (value != null ? Integer.parseInt(value.toString()) : 0);
    }

    public float getFloat(String key) {
        Object value = getObject(key);

        return (value instanceof Number) ? ((Number) value).floatValue() : (value != null ? Float.parseFloat(value.toString()) : 0f);
    }

    /**
     * false when the key has no value; a number is true when not 0.
     */
    public boolean getBoolean(String key) {
        Object value = getObject(key);

        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }

        return (value != null) && Boolean.parseBoolean(value.toString());
    }

    public boolean hasKey(String key) {
        return getObject(key) != null;
    }

    /**
     * The loaded map combined with the registered default map by the merger.
     */
    @SuppressWarnings("unchecked")
    public Map getMap(String key, MapMergers.MapMerger mapMerger) {
        Object loaded;
        synchronized (configMap) {
            loaded = configMap.get(key);
        }

        Object defaultValue;
        synchronized (defaultValues) {
            defaultValue = defaultValues.get(key);
        }

        return mapMerger.merge((defaultValue instanceof Map) ? (Map<String, Object>) defaultValue : null, (loaded instanceof Map) ? (Map<String, Object>) loaded : null);
    }
}
