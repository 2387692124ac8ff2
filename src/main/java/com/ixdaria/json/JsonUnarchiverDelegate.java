package com.ixdaria.json;

public interface JsonUnarchiverDelegate {
    /**
     * Returns the object to use in place of a decoded one, or null to keep it.
     */
    Object replaceDecodedObject(JsonUnarchiver unarchiver, Object decodedObject);
}
