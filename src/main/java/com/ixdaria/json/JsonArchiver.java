/*
 * Walks an object graph depth-first into a tree of maps and lists that toString renders as JSON
 * text through JsonObject. encodeRootObject starts the walk; for each new Codable a fresh field
 * map is pushed on encodingContext, the object encodes itself back into this Coder, then the map
 * is popped, so primitive encode calls write into the object currently being encoded. refIds
 * compares by identity, so equal but distinct objects get separate ids while one instance is
 * written once. State is never cleared, so ids and base entries pile up across calls.
 */
package com.ixdaria.json;

import com.ixdaria.coding.Codable;
import com.ixdaria.coding.Coder;
import com.janoside.json.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Encode-only Coder that writes what JsonUnarchiver reads: {"#root":{"root":node},"#base":[...]}.
 * Every Codable is written once into "#base" under an "#id" and referenced elsewhere by "#ref", so
 * shared and cyclic references survive. Every decode method throws UnsupportedOperationException.
 */
public class JsonArchiver implements Coder {

    /**
     * Identity keys; ids count from 1 in first-seen order, so the n-th distinct Codable gets id n.
     */
    private final Map<Object, Integer> refIds = new IdentityHashMap<>();
    private final List<Map<String, Object>> baseObjects = new ArrayList<>();
    /**
     * Stack of field maps being filled: the bottom is rootObject and the top is where encode calls
     * write.
     */
    private final List<Map<String, Object>> encodingContext = new ArrayList<>();
    private final Map<String, Object> rootObject = new LinkedHashMap<>();

    public JsonArchiver() {
        // Seeds the stack so encodeRootObject writes "root" into rootObject; with an empty list
        // currentEncodingContext would fail on get(-1).
        encodingContext.add(rootObject);
    }

    public void encodeRootObject(Object object) {
        encodeObject("root", object);
    }

    private Map<String, Object> currentEncodingContext() {
        return encodingContext.get(encodingContext.size() - 1);
    }

    @Override
    public void encodeObject(String key, Object value) {
        // A null value is left out, which the unarchiver reads back as null.
        if (value != null) {
            currentEncodingContext().put(key, jsonNodeForObject(value));
        }
    }

    @Override
    public void encodeLong(String key, long value) {
        currentEncodingContext().put(key, value);
    }

    @Override
    public void encodeInt(String key, int value) {
        currentEncodingContext().put(key, value);
    }

    @Override
    public void encodeDouble(String key, double value) {
        currentEncodingContext().put(key, value);
    }

    @Override
    public void encodeFloat(String key, float value) {
        currentEncodingContext().put(key, value);
    }

    @Override
    public void encodeBoolean(String key, boolean value) {
        currentEncodingContext().put(key, value);
    }

    @Override
    public void encodeEnum(String key, Enum<?> eval) {
        // Goes through encodeObject so jsonNodeForObject picks the form: an IntEnumerable becomes
        // its number, e.g. PlayerPosition.North as 2, any other enum its name, and a null enum is
        // left out.
        encodeObject(key, eval);
    }

    private Object jsonNodeForObject(Object object) {
        if (object == null || object instanceof Number || object instanceof String || object instanceof Boolean) {
            return object;
        } else if (object instanceof Enum) {
            return (object instanceof IntEnumerable) ? ((IntEnumerable) object).intValue() : ((Enum<?>) object).name();
        } else if (object instanceof Date) {
            // A Date is rewrapped and recursed into the JsonSerializable branch, giving
            // {"$DateWrapper": millis}.
            return jsonNodeForObject(new DateWrapper((Date) object));
        } else if (object instanceof JsonSerializable) {
            Map<String, Object> node = new LinkedHashMap<>();
            // The key is "$" plus the simple class name; the proxy is converted again, so it may
            // be any archivable value. Because this branch comes before Codable, a class
            // implementing both is written as its proxy.
            node.put("$" + object.getClass().getSimpleName(), jsonNodeForObject(((JsonSerializable) object).toJsonProxy()));
            return node;
        } else if (object instanceof Codable) {
            Integer refId = refIds.get(object);

            if (refId == null) {
                // Size before insertion plus one yields 1, 2, 3 and so on as new objects appear.
                refId = refIds.size() + 1;
                refIds.put(object, refId);

                Map<String, Object> baseObject = new LinkedHashMap<>();
                baseObject.put("#id", refId);
                baseObject.put("#type", object.getClass().getSimpleName());
                // Added before its fields are encoded, so a cycle back to it becomes a "#ref".
                baseObjects.add(baseObject);

                // Pushed so the object's own fields land in its base entry; the pop after
                // encodeWithCoder puts the parent's map back on top.
                encodingContext.add(baseObject);
                ((Codable) object).encodeWithCoder(this);
                encodingContext.remove(encodingContext.size() - 1);
            }

            // Every occurrence, first or repeated, is written as {"#ref": id}; the fields live
            // only in "#base".
            Map<String, Object> node = new LinkedHashMap<>();
            node.put("#ref", refId);
            return node;
        } else if (object instanceof Map) {
            // Stored as ["#dict", value1, key1, value2, key2, ...]
            List<Object> node = new ArrayList<>();
            node.add("#dict");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                // Example: {a=1} becomes ["#dict", 1, "a"]; keys are converted too, so they may be
                // any archivable value.
                node.add(jsonNodeForObject(entry.getValue()));
                node.add(jsonNodeForObject(entry.getKey()));
            }
            return node;
        } else if (object instanceof Collection) {
            // Any other Collection becomes a plain array in iteration order; only the leading
            // "#dict" marks a map.
            List<Object> node = new ArrayList<>();
            for (Object element : (Collection<?>) object) {
                node.add(jsonNodeForObject(element));
            }
            return node;
        }

        // Reached by any type that fits no branch above, e.g. a plain object that is neither
        // Codable nor JsonSerializable.
        throw new IllegalArgumentException("Unable to archive object of type " + object.getClass().getName());
    }

    @Override
    public String toString() {
        // Built from the current state on each call; "#base" lists objects in id order because
        // each is appended as its id is assigned.
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("#root", rootObject);
        json.put("#base", baseObjects);

        return new JsonObject(json).toString();
    }

    @Override
    public boolean containsKey(String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T decodeObject(String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long decodeLong(String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int decodeInt(String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public double decodeDouble(String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public float decodeFloat(String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean decodeBoolean(String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T extends Enum<T>> T decodeEnum(String key, Class<T> clazz) {
        throw new UnsupportedOperationException();
    }
}
