/*
 * Keyed storage contract for Codable objects, pairing each typed encode method with a decode
 * method for the same key and type.
 */
package com.ixdaria.coding;

/**
 * Keyed reading and writing of an object's values.
 */
public interface Coder {
    /**
     * Lets a reader check that a key was written before decoding it, since the primitive decoders
     * return a bare value.
     */
    boolean containsKey(String key);

    <T> T decodeObject(String key);

    long decodeLong(String key);

    int decodeInt(String key);

    double decodeDouble(String key);

    float decodeFloat(String key);

    boolean decodeBoolean(String key);

    <T extends Enum<T>> T decodeEnum(String key, Class<T> clazz);

    void encodeObject(String key, Object value);

    void encodeLong(String key, long value);

    void encodeInt(String key, int value);

    void encodeDouble(String key, double value);

    void encodeFloat(String key, float value);

    void encodeBoolean(String key, boolean value);

    void encodeEnum(String key, Enum<?> eval);
}
