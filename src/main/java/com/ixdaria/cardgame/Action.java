package com.ixdaria.cardgame;

import java.util.Objects;

/**
 * A move offered to and made by a player. Actions are compared by value: the same class with the
 * same card or suit.
 */
public abstract class Action {

    /**
     * The card or suit that tells two actions of one class apart, or null.
     */
    protected Object getValue() {
        return null;
    }

    @Override
    public boolean equals(Object object) {
        return object != null && object.getClass() == getClass() && Objects.equals(((Action) object).getValue(), getValue());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getSimpleName(), getValue());
    }
}
