/*
 * Holds two values of independent types, fixed at construction because both fields are final.
 */
package com.janoside.util;

/**
 * An immutable pair of values.
 */
public class Tuple<A, B> {

    private final A item1;
    private final B item2;

    /**
     * Neither argument is checked, so either item may be null.
     */
    public Tuple(A item1, B item2) {
        this.item1 = item1;
        this.item2 = item2;
    }

    public A getItem1() {
        return item1;
    }

    public B getItem2() {
        return item2;
    }
}
