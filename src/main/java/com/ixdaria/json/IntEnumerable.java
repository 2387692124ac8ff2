package com.ixdaria.json;

/**
 * An enum stored by a stable number instead of its name.
 */
public interface IntEnumerable {
    int intValue();
}
