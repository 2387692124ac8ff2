package com.janoside.factory;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks each factory in turn and returns the first non-null object, or null if none makes one.
 */
public class DelegatingKeyedObjectFactory implements KeyedObjectFactory {

    private List<KeyedObjectFactory> factories = new ArrayList<>();

    @Override
    public <T> T createObject(String key) {
        for (KeyedObjectFactory factory : factories) {
            T object = factory.createObject(key);
            if (object != null) {
                return object;
            }
        }

        return null;
    }

    public void setFactories(List<KeyedObjectFactory> factories) {
        this.factories = factories;
    }
}
