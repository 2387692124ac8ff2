package com.janoside.factory;

/**
 * Creates an object for a key (a type tag), or returns null for a key it does not know.
 */
public interface KeyedObjectFactory {

    <T> T createObject(String key);
}
