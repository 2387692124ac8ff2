// Stand-in for the Unity Ads SDK's privacy metadata: logs what is committed, nothing uses it.
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaData {

    private static final Logger logger = LoggerFactory.getLogger(MetaData.class.getSimpleName());

    private final Map<String, Object> values = new LinkedHashMap<>();

    public MetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        values.put(key, value);
        return true;
    }

    public void commit() {
        logger.debug("Commit {}", values);
    }
}
