package com.ixdaria.json;

/**
 * A value type written as one JSON value (its proxy) instead of a keyed object.
 */
public interface JsonSerializable {
    Object toJsonProxy();

    void initializeWithJsonProxy(Object proxy);
}
