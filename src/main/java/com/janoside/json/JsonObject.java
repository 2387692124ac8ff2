package com.janoside.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A JSON object that keeps its values as Java objects: nested objects as JsonObject, arrays as
 * JsonArray, JSON null as null, integral numbers as Integer or Long and others as Double.
 * Parsing and writing go through org.json, using only the API that Android's org.json also has.
 */
public class JsonObject {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public JsonObject() {
    }

    public JsonObject(String json) {
        try {
            putAll(new JSONObject(json));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON object: " + e.getMessage(), e);
        }
    }

    public JsonObject(Map<String, ?> map) {
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Stores the value and returns this object. Maps become JsonObjects, other collections
     * JsonArrays and enums their name(); a null value removes the key, as in org.json.
     */
    public JsonObject put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, wrap(value));
        }

        return this;
    }

    /**
     * Throws when the key is absent; a key holding JSON null gives null.
     */
    public Object get(String key) {
        if (!values.containsKey(key)) {
            throw new IllegalArgumentException("JsonObject[\"" + key + "\"] not found");
        }

        return values.get(key);
    }

    public Object opt(String key) {
        return values.get(key);
    }

    public boolean has(String key) {
        return values.containsKey(key);
    }

    /**
     * Non-string values are given as their toString(); JSON null gives null.
     */
    public String getString(String key) {
        Object value = get(key);

        return (value == null) ? null : value.toString();
    }

    public String optString(String key, String defaultValue) {
        Object value = values.get(key);

        return (value == null) ? defaultValue : value.toString();
    }

    public int getInt(String key) {
        Object value = get(key);

        return (value instanceof Number) ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value).trim());
    }

    public long getLong(String key) {
        Object value = get(key);

        return (value instanceof Number) ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value).trim());
    }

    /**
     * Accepts a boolean or the strings "true" and "false" in any case.
     */
    public boolean getBoolean(String key) {
        Object value = get(key);

        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if ("true".equalsIgnoreCase(String.valueOf(value))) {
            return true;
        } else if ("false".equalsIgnoreCase(String.valueOf(value))) {
            return false;
        }

        throw new IllegalArgumentException("JsonObject[\"" + key + "\"] is not a boolean: " + value);
    }

    public JsonObject getJsonObject(String key) {
        Object value = get(key);

        if (!(value instanceof JsonObject)) {
            throw new IllegalArgumentException("JsonObject[\"" + key + "\"] is not a JSON object");
        }

        return (JsonObject) value;
    }

    public JsonObject optJsonObject(String key) {
        Object value = values.get(key);

        return (value instanceof JsonObject) ? (JsonObject) value : null;
    }

    public JsonArray getJsonArray(String key) {
        Object value = get(key);

        if (!(value instanceof JsonArray)) {
            throw new IllegalArgumentException("JsonObject[\"" + key + "\"] is not a JSON array");
        }

        return (JsonArray) value;
    }

    /**
     * A copy of the keys, so the object may be changed while iterating.
     */
    public Set<String> keySet() {
        return new LinkedHashSet<>(values.keySet());
    }

    public SortedSet<String> sortedKeySet() {
        return new TreeSet<>(values.keySet());
    }

    /**
     * A deep copy as plain Java: nested Map and List, Integer/Long/Double numbers, null for JSON null.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            map.put(entry.getKey(), toJava(entry.getValue()));
        }

        return map;
    }

    @Override
    public String toString() {
        try {
            return ((JSONObject) toOrgJson(this)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Pretty-printed JSON with the given number of spaces per indent level.
     */
    public String toString(int indentSpaces) {
        try {
            return ((JSONObject) toOrgJson(this)).toString(indentSpaces);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void putAll(JSONObject object) throws JSONException {
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            values.put(key, fromOrgJson(object.opt(key)));
        }
    }

    /**
     * The form a value is stored in: Map to JsonObject, other Collection to JsonArray, enum to name().
     */
    static Object wrap(Object value) {
        if (value instanceof JsonObject || value instanceof JsonArray) {
            return value;
        } else if (value instanceof Map) {
            JsonObject object = new JsonObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                object.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            return object;
        } else if (value instanceof Collection) {
            return new JsonArray((Collection<?>) value);
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }

        return value;
    }

    static Object fromOrgJson(Object value) throws JSONException {
        if (value == null || value == JSONObject.NULL) {
            return null;
        } else if (value instanceof JSONObject) {
            JsonObject object = new JsonObject();
            object.putAll((JSONObject) value);
            return object;
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            JsonArray result = new JsonArray();
            for (int i = 0; i < array.length(); i++) {
                result.add(fromOrgJson(array.opt(i)));
            }
            return result;
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).doubleValue();
        } else if (value instanceof BigInteger) {
            BigInteger number = (BigInteger) value;
            return (number.bitLength() < 64) ? (Object) number.longValue() : (Object) number.doubleValue();
        }

        return value;
    }

    static Object toOrgJson(Object value) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        } else if (value instanceof JsonObject) {
            JSONObject object = new JSONObject();
            for (Map.Entry<String, Object> entry : ((JsonObject) value).values.entrySet()) {
                object.put(entry.getKey(), toOrgJson(entry.getValue()));
            }
            return object;
        } else if (value instanceof Map || value instanceof Enum) {
            return toOrgJson(wrap(value));
        } else if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object element : (Collection<?>) value) {
                array.put(toOrgJson(element));
            }
            return array;
        } else if (value instanceof Number || value instanceof Boolean || value instanceof String) {
            return value;
        }

        return value.toString();
    }

    static Object toJava(Object value) {
        if (value instanceof JsonObject) {
            return ((JsonObject) value).toMap();
        } else if (value instanceof JsonArray) {
            return ((JsonArray) value).toList();
        } else if (value instanceof Map || value instanceof Collection || value instanceof Enum) {
            return toJava(wrap(value));
        }

        return value;
    }
}
