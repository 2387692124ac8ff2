package com.ixdaria.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Ways to combine a config map's registered default with its downloaded value.
 */
public final class MapMergers {

    public interface MapMerger {
        Map<String, Object> merge(Map<String, Object> defaultMap, Map<String, Object> downloadedMap);
    }

    /**
     * Every key of both maps; a downloaded value wins, and maps under the same key are merged the
     * same way.
     */
    public static final MapMerger AllInclusiveMapMerger = new MapMerger() {
        @Override
        @SuppressWarnings("unchecked")
        public Map<String, Object> merge(Map<String, Object> defaultMap, Map<String, Object> downloadedMap) {
            Map<String, Object> merged = new HashMap<>();

            if (defaultMap != null) {
                merged.putAll(defaultMap);
            }

            if (downloadedMap != null) {
                for (Map.Entry<String, Object> entry : downloadedMap.entrySet()) {
                    Object defaultValue = merged.get(entry.getKey());

                    if (defaultValue instanceof Map && entry.getValue() instanceof Map) {
                        merged.put(entry.getKey(), merge((Map<String, Object>) defaultValue, (Map<String, Object>) entry.getValue()));
                    } else {
                        merged.put(entry.getKey(), entry.getValue());
                    }
                }
            }

            return merged;
        }
    };

    private MapMergers() {
    }
}
