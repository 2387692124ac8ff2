package com.ixdaria.games.state;

import com.ixdaria.json.IntEnumerable;

/**
 * Seats in clockwise order around the table. intValue is the ordinal, which the relative position
 * arithmetic relies on.
 */
public enum PlayerPosition implements IntEnumerable {
    South,
    West,
    North,
    East;

    @Override
    public int intValue() {
        return ordinal();
    }
}
