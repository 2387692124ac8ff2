/*
 * Implements AppKeyValueStore on top of SharedPreferences, which must be set before any call.
 * Primitive values are stored directly; objects are archived to a JSON string under their key and
 * rebuilt through the factories registered with addObjectFactory. Each write opens its own editor
 * and commits before returning, and missing keys read as null, zero or false.
 */
package com.ixdaria.android;

import android.content.SharedPreferences;

import com.ixdaria.json.JsonArchiver;
import com.ixdaria.json.JsonUnarchiver;
import com.janoside.factory.DelegatingKeyedObjectFactory;
import com.janoside.factory.KeyedObjectFactory;

import java.util.ArrayList;
import java.util.List;

public class SharedPreferencesAppKeyValueStore implements AppKeyValueStore {

    private SharedPreferences sharedPreferences;
    /**
     * Kept in registration order and handed to a new delegating factory on every getObject call.
     */
    private List<KeyedObjectFactory> objectFactories = new ArrayList<>();


    @SuppressWarnings("unchecked")
    @Override
    public <T> T getObject(String key) {
        // Objects are stored as JSON text, so any string under the key is parsed here; null means
        // nothing is stored under the key.
        String objectJson = getString(key);

        if (objectJson == null) {
            return null;
        }

        // Built afresh on each call, so factories added after earlier reads take part in later
        // ones.
        DelegatingKeyedObjectFactory objectFactory = new DelegatingKeyedObjectFactory();
        objectFactory.setFactories(objectFactories);

        JsonUnarchiver unarchiver = new JsonUnarchiver();
        unarchiver.setObjectFactory(objectFactory);
        unarchiver.parseJson(objectJson);

        // Unchecked cast: a wrong T surfaces as a ClassCastException where the caller assigns the
        // result.
        return (T)unarchiver.decodeRootObject();
    }


    @Override
    public String getString(String key) {
        return sharedPreferences.getString(key, null);
    }

    @Override
    public float getFloat(String key) {
        // Missing keys give 0; SharedPreferences throws ClassCastException if the key holds
        // another type.
        return sharedPreferences.getFloat(key, 0f);
    }

    @Override
    public int getInt(String key) {
        return sharedPreferences.getInt(key, 0);
    }

    @Override
    public long getLong(String key) {
        return sharedPreferences.getLong(key, 0L);
    }

    @Override
    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    // Setters
    @Override
    public void setObject(String key, Object value) {
        // Stored as the archive's JSON text, which getObject and getString both read back.
        JsonArchiver archiver = new JsonArchiver();
        archiver.encodeRootObject(value);

        SharedPreferences.Editor sharedPreferencesEditor = getSharedPreferencesEditor();
        sharedPreferencesEditor.putString(key, archiver.toString());
        sharedPreferencesEditor.commit();
    }

    @Override
    public void setString(String key, String value) {
        SharedPreferences.Editor sharedPreferencesEditor = getSharedPreferencesEditor();
        // Per SharedPreferences, a null value removes the key, so getString then returns null.
        sharedPreferencesEditor.putString(key, value);
        // commit writes synchronously on the calling thread.
        sharedPreferencesEditor.commit();
    }

    @Override
    public void setFloat(String key, float value) {
        SharedPreferences.Editor sharedPreferencesEditor = getSharedPreferencesEditor();
        sharedPreferencesEditor.putFloat(key, value);
        sharedPreferencesEditor.commit();
    }

    @Override
    public void setInt(String key, int value) {
        SharedPreferences.Editor sharedPreferencesEditor = getSharedPreferencesEditor();
        sharedPreferencesEditor.putInt(key, value);
        sharedPreferencesEditor.commit();
    }

    @Override
    public void setLong(String key, long value) {
        SharedPreferences.Editor sharedPreferencesEditor = getSharedPreferencesEditor();
        sharedPreferencesEditor.putLong(key, value);
        sharedPreferencesEditor.commit();
    }

    @Override
    public void setBoolean(String key, boolean value) {
        SharedPreferences.Editor sharedPreferencesEditor = getSharedPreferencesEditor();
        sharedPreferencesEditor.putBoolean(key, value);
        sharedPreferencesEditor.commit();
    }

    // Etc
    @Override
    public void removeKey(String key) {
        SharedPreferences.Editor sharedPreferencesEditor = getSharedPreferencesEditor();
        sharedPreferencesEditor.remove(key);
        sharedPreferencesEditor.commit();
    }

    @Override
    public boolean containsKey(String key) {
        return sharedPreferences.contains(key);
    }


    /*
    *  Internal utility methods to simplify preferences access patterns
    */
    private SharedPreferences.Editor getSharedPreferencesEditor() {
        return sharedPreferences.edit();
    }


    /*
     * Dependency Injection
     */

    public void setSharedPreferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    public void addObjectFactory(KeyedObjectFactory objectFactory) {
        objectFactories.add(objectFactory);
    }
}
