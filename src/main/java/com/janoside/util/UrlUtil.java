package com.janoside.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public final class UrlUtil {

    private UrlUtil() {
    }

    /**
     * Returns "https://host:port", leaving the port out when it is 443 or not positive.
     */
    public static String buildBaseUrl(String host, int port) {
        return "https://" + host + ((port == 443 || port <= 0) ? "" : ":" + port);
    }

    /**
     * URL-encodes (UTF-8) the map as "k1=v1&k2=v2" in the map's iteration order. A null value
     * becomes an empty one.
     */
    public static String buildParameterString(Map<String, String> parameters) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }

            sb.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }

        return sb.toString();
    }

    private static String encode(String value) {
        try {
            // The String-charset-name overload also exists on older Android API levels.
            return (value == null) ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
