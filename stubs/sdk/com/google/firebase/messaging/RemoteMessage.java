// Stand-in for the Firebase Cloud Messaging SDK's message: its data is the string entries of the bundle it is made from.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle != null ? bundle : new Bundle();
    }

    /**
     * The payload, without the keys the messaging system reserves for itself ("from",
     * "message_type", "collapse_key" and those starting with "google." or "gcm.").
     */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();

        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);

            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }

        return Collections.unmodifiableMap(data);
    }
}
