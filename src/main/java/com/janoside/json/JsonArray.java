package com.janoside.json;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A JSON array that is a plain ArrayList of its values, held as in JsonObject: nested objects as
 * JsonObject, arrays as JsonArray, JSON null as null. toString() gives JSON.
 */
public class JsonArray extends ArrayList<Object> {

    public JsonArray() {
    }

    public JsonArray(String json) {
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                add(JsonObject.fromOrgJson(array.opt(i)));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON array: " + e.getMessage(), e);
        }
    }

    /**
     * Copies the elements; Maps become JsonObjects, other collections JsonArrays and enums their name().
     */
    public JsonArray(Collection<?> collection) {
        super(collection.size());
        for (Object element : collection) {
            add((element == null) ? null : JsonObject.wrap(element));
        }
    }

    public int length() {
        return size();
    }

    /**
     * Non-string values are given as their toString(); JSON null gives null.
     */
    public String getString(int index) {
        Object value = get(index);

        return (value == null) ? null : value.toString();
    }

    public JsonObject getJsonObject(int index) {
        return (JsonObject) get(index);
    }

    /**
     * Same as remove(int), named so that it cannot be mistaken for remove(Object) with a boxed index.
     */
    public Object removeByIndex(int index) {
        return remove(index);
    }

    /**
     * A deep copy as plain Java: nested Map and List, Integer/Long/Double numbers, null for JSON null.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> toList() {
        List<Object> list = new ArrayList<>(size());
        for (Object element : this) {
            list.add(JsonObject.toJava(element));
        }

        return (List<T>) list;
    }

    @Override
    public String toString() {
        try {
            return JsonObject.toOrgJson(this).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
