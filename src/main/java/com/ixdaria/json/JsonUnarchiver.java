package com.ixdaria.json;

import com.ixdaria.coding.Codable;
import com.ixdaria.coding.Coder;
import com.janoside.factory.KeyedObjectFactory;
import com.janoside.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Decode-only Coder that rebuilds an object graph from JSON holding a "#root" map and a "#base"
 * list of shared objects keyed by "#id". Every encode method throws UnsupportedOperationException.
 */
public class JsonUnarchiver implements Coder {

    private Map jsonDictionary;
    private Map<Integer, Object> baseObjects;
    private Map<Integer, Map> baseJsonObjectsDictionary;

    private JsonUnarchiverDelegate delegate;
    private KeyedObjectFactory objectFactory;

    /**
     * Stack of maps that keyed decode calls read from. The top is the object currently being
     * decoded, and the bottom is "#root".
     */
    private List<Map> decodingContext;

    public JsonUnarchiver() {
        this.baseObjects = new HashMap<>();
        this.baseJsonObjectsDictionary = new HashMap<>();
        this.decodingContext = new ArrayList<>();
    }

    /**
     * Must run before any decode call. A JSON without a "#base" list throws NullPointerException
     * in the loop.
     */
    public void parseJson(String jsonString) {
        this.jsonDictionary = new JsonObject(jsonString).toMap();
        this.decodingContext.add((Map)this.jsonDictionary.get("#root"));

        List baseObjectsList = (List)this.jsonDictionary.get("#base");
        for (Object baseObjectObject: baseObjectsList) {
            Map baseObjectDictionary = (Map) baseObjectObject;
            // Ids are read through toString, so a JSON number or a numeric string both parse, e.g.
            // 7 or "7".
            int refId = Integer.parseInt(baseObjectDictionary.get("#id").toString());
            this.baseJsonObjectsDictionary.put(refId, baseObjectDictionary);
        }
    }

    public Map currentDecodingContext() {
        // On an empty stack ArrayList.get(-1) throws IndexOutOfBoundsException.
        return this.decodingContext.get(this.decodingContext.size() - 1);
    }

    public void pushDecodingContext(Map decodingContext) {
        this.decodingContext.add(decodingContext);
    }

    public Map popDecodingContext() {
        return this.decodingContext.remove(this.decodingContext.size() - 1);
    }

    /**
     * Returns a boolean to indicate whether the coder contains a mapping of the given
     * key.
     *
     * @param key The key.
     * @return A flag indicating whether the key is in the coder.
     */
    @Override
    public boolean containsKey(String key) {
        // A key whose value is null counts as absent.
        return currentDecodingContext().get(key) != null;
    }

    /**
     * Decodes an object.
     *
     * @param key The key.
     * @return The value for the given key.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T decodeObject(String key) {
        // An absent key yields null. The primitive decoders below then throw NullPointerException
        // on toString.
        Object node = currentDecodingContext().get(key);

        if (node == null) {
            return null;
        }

        return (T) decodeObjectFromJson(node);
    }

    /**
     * @see #encodeLong(String, long)
     * @param key The key.
     * @return The long value for the given key.
     */
    @Override
    public long decodeLong(String key) {
        // Going through toString accepts both a JSON number and a numeric string, e.g. "42".
        return Long.parseLong(decodeObject(key).toString());
    }

    /**
     * @see #encodeInt(String, int)
     * @param key The key.
     * @return The integer value for the given key.
     */
    @Override
    public int decodeInt(String key) {
        return Integer.parseInt(decodeObject(key).toString());
    }

    /**
     * @see #encodeDouble(String, double)
     * @param key The key.
     * @return The double value for the given key.
     */
    @Override
    public double decodeDouble(String key) {
        return Double.parseDouble(decodeObject(key).toString());
    }

    /**
     * @see #encodeFloat(String, float)
     * @param key The key.
     * @return The float value for the given key.
     */
    @Override
    public float decodeFloat(String key) {
        return Float.parseFloat(decodeObject(key).toString());
    }

    /**
     * @see #encodeBoolean(String, boolean)
     * @param key The key.
     * @return The boolean value for the given key.
     */
    @Override
    public boolean decodeBoolean(String key) {
        Object value = decodeObject(key);

        if (value instanceof Boolean) {
            return ((Boolean)value).booleanValue();
        } else if (value instanceof Integer || value instanceof Long) {
            // Numbers count as true only when exactly 1, so 0, 2 and -1 are all false.
            return "1".equals(value.toString());
        } else {
            throw new RuntimeException("Unknown decodeBoolean type for key '" + key + "'");
        }
    }

    /**
     * Encodes an object.
     *
     * @param key The key.
     * @param value The object to encode.
     */
    @Override
    public void encodeObject(String key, Object value) {
        throw new UnsupportedOperationException();
    }

    /**
     * @see #encodeObject(String, Object)
     * @param key The key.
     * @param value The long to encode.
     */
    @Override
    public void encodeLong(String key, long value) {
        throw new UnsupportedOperationException();
    }

    /**
     * @see #encodeObject(String, Object)
     * @param key The key.
     * @param value The integer to encode.
     */
    @Override
    public void encodeInt(String key, int value) {
        throw new UnsupportedOperationException();
    }

    /**
     * @see #encodeObject(String, Object)
     * @param key The key.
     * @param value The double to encode.
     */
    @Override
    public void encodeDouble(String key, double value) {
        throw new UnsupportedOperationException();
    }

    /**
     * @see #encodeObject(String, Object)
     * @param key The key.
     * @param value The float to encode.
     */
    @Override
    public void encodeFloat(String key, float value) {
        throw new UnsupportedOperationException();
    }

    /**
     * @see #encodeObject(String, Object)
     * @param key The key.
     * @param value The boolean to encode.
     */
    @Override
    public void encodeBoolean(String key, boolean value) {
        throw new UnsupportedOperationException();
    }

    /**
     * @see #encodeObject(String, Object)
     * @param key The key.
     * @param eval The enum value to encode.
     */
    @Override
    public void encodeEnum(String key, Enum<?> eval) {
        throw new UnsupportedOperationException();
    }

    public <T> T decodeRootObject() {
        // Reads key "root" from the current context, which right after parseJson is the "#root"
        // map.
        return decodeObject("root");
    }

    private Object decodeObjectFromJson(Object jsonNode) {
        if (jsonNode instanceof Number || jsonNode instanceof String || jsonNode instanceof Boolean) {
            // Base type, decode to itself
            return objectAfterReplacement(jsonNode);
        } else if (jsonNode instanceof List) {
            List arrayNode = (List)jsonNode;
            // Layout is ["#dict", value1, key1, value2, key2, ...]. For example, ["#dict", 3, "a"]
            // decodes to {"a": 3}. An odd number of entries after the marker overruns at i + 1.
            if (!arrayNode.isEmpty() && "#dict".equals(arrayNode.get(0))) {
                Map tempDict = new HashMap(arrayNode.size() / 2);

                // Entries are stored as value, key pairs
                for (int i = 1; i < arrayNode.size(); i += 2) {
                    Object tempObject = decodeObjectFromJson(arrayNode.get(i));
                    Object tempKey = decodeObjectFromJson(arrayNode.get(i + 1));

                    tempDict.put(tempKey, tempObject);
                }

                return objectAfterReplacement(tempDict);
            } else {
                List decoded = new ArrayList(arrayNode.size());

                for (Object obj : arrayNode) {
                    decoded.add(this.decodeObjectFromJson(obj));
                }

                return objectAfterReplacement(decoded);
            }
        } else if (jsonNode instanceof Map) {
            Map dictionaryNode = (Map)jsonNode;

            // A map node has one of three layouts: one with "#id" when the
            // object is a reference-backed object, one with "#ref" when the object should
            // be a reference to an already-decoded object, or an object with one key
            // that starts with $ indicating it's a struct backed by the
            // JsonSerializable protocol (key is the type, value is the struct).
            // Any other map is an error.
            if (dictionaryNode.containsKey("#id")) {
                // Maps must be backed by a class configured in the application factory
                String objectType = ((dictionaryNode.get("#type")).toString());
                Object tempObject;
                try {
                    // The factory's exceptions are wrapped so the failing type name appears in the
                    // message.
                    tempObject = objectFactory.createObject(objectType);
                } catch (Throwable t) {
                    throw new RuntimeException("ObjectFactory unable to create object for type name '" + objectType + "'", t);
                }

                int refId = Integer.parseInt((dictionaryNode.get("#id").toString()));

                // Registered before its fields are decoded so that a "#ref" back to this id, as in
                // a cycle, resolves to this instance instead of decoding it again.
                this.baseObjects.put(refId, tempObject);

                // Pushed so initializeWithCoder reads this object's own keys, and popped
                // afterwards to restore the caller's context.
                pushDecodingContext(dictionaryNode);

                if (tempObject == null) {
                    throw new RuntimeException("Error during JSON unarchive: failed to create object of type '" + objectType + "'");
                }

                Codable codableObject = (Codable)tempObject;
                codableObject.initializeWithCoder(this);

                popDecodingContext();

                Object replacement = objectAfterReplacement(codableObject);

                // Later references get the replacement. References resolved during the object's
                // own decoding already hold the pre-replacement instance.
                this.baseObjects.put(refId, replacement);

                return replacement;
            } else if (dictionaryNode.containsKey("#ref")) {
                int refId = Integer.parseInt((dictionaryNode.get("#ref")).toString());

                // A reference to an object not decoded yet is decoded on demand from the "#base"
                // table. An id found in neither map passes null down and ends in the final "Unable
                // to convert" exception.
                if (!this.baseObjects.containsKey(refId)) {
                    decodeObjectFromJson(this.baseJsonObjectsDictionary.get(refId));
                }

                return this.baseObjects.get(refId);
            } else if ((dictionaryNode.size() == 1) && (new ArrayList(dictionaryNode.keySet())).get(0).toString().startsWith("$")) {
                // Drops the leading "$", e.g. {"$DateWrapper": ...} gives type "DateWrapper".
                String objectType = (new ArrayList(dictionaryNode.keySet())).get(0).toString().substring(1);
                JsonSerializable object = (JsonSerializable)objectFactory.createObject(objectType);

                // Only DateWrapper falls back to direct construction. Any other type the factory
                // returns null for fails with NullPointerException below.
                if ((object == null) && (objectType.equals("DateWrapper"))) {
                    object = new DateWrapper();
                }

                object.initializeWithJsonProxy((new ArrayList(dictionaryNode.values())).get(0));

                return objectAfterReplacement(object);
            } else {
                throw new RuntimeException("Unable to convert map to JSON: " + dictionaryNode);
            }
        }

        throw new RuntimeException("Unable to convert object to JSON: " + jsonNode);
    }

    @Override
    public <T extends Enum<T>> T decodeEnum(String key, Class<T> clazz) {
        // IntEnumerable enums are matched by intValue, all others by name(). No match throws.
        if (IntEnumerable.class.isAssignableFrom(clazz)) {
            int e = decodeInt(key);
            for (T t : clazz.getEnumConstants()) {
                if (e == ((IntEnumerable)t).intValue()) {
                    return t;
                }
            }

            throw new RuntimeException("Cannot decode enum with intValue " + e + " of type " + clazz);
        } else {
            String name = (String)decodeObject(key);

            for (T t : clazz.getEnumConstants()) {
                if (t.name().equals(name)) {
                    return t;
                }
            }

            throw new RuntimeException("Cannot decode enum with name " + name + " of type " + clazz);
        }
    }

    /**
     * A non-null delegate replacement wins and skips DateWrapper unwrapping. Otherwise a
     * DateWrapper is returned as its Date.
     */
    private Object objectAfterReplacement(Object originalObject) {
        if (delegate != null) {
            Object replacementObject = delegate.replaceDecodedObject(this, originalObject);

            if (replacementObject != null) {
                return replacementObject;
            }
        }

        if (originalObject instanceof DateWrapper) {
            return ((DateWrapper)originalObject).getDate();
        }

        return originalObject;
    }

    public void setObjectFactory(KeyedObjectFactory objectFactory) {
        this.objectFactory = objectFactory;
    }

    public void setDelegate(JsonUnarchiverDelegate delegate) {
        this.delegate = delegate;
    }
}
