/*
 * Typed key-value storage contract, which AndroidObjectFactory backs with shared preferences.
 * getObject is generic, so the caller's assignment fixes its return type without any check.
 */
package com.ixdaria.android;

public interface AppKeyValueStore {

    void setObject(String key, Object data);
    <T> T getObject(String key);

    void setString(String key, String data);
    String getString(String key);

    void setLong(String key, long data);
    long getLong(String key);

    void setInt(String key, int data);
    int getInt(String key);

    void setFloat(String key, float data);
    float getFloat(String key);

    void setBoolean(String key, boolean data);
    boolean getBoolean(String key);
    boolean getBoolean(String key, boolean defaultValue);

    void removeKey(String key);

    boolean containsKey(String key);
}
