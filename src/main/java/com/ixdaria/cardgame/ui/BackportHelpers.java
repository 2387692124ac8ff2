/*
 * Static helpers for building hash codes, toString text and small sets.
 */
package com.ixdaria.cardgame.ui;

import java.util.Objects;
import java.util.Set;

/**
 * Backport helper methods
 */
public final class BackportHelpers {
    /**
     * Folds five values into the seed with the multiplier 31, in argument order, so swapping two
     * arguments changes the result. Overflow wraps silently.
     */
    public static int hashFields(int hash, long field1, float field2, float field3, float field4, float field5) {
        int result = hash;
        result = 31 * result + Long.hashCode(field1);
        result = 31 * result + Float.hashCode(field2);
        result = 31 * result + Float.hashCode(field3);
        result = 31 * result + Float.hashCode(field4);
        result = 31 * result + Float.hashCode(field5);
        return result;
    }

    public static int hashFlagAndObject(boolean flag, Object obj) {
        int result = Boolean.hashCode(flag);
        result = 31 * result + Objects.hashCode(obj);
        return result;
    }

    /**
     * Names are split on ";" and paired with values by index. For example, names "x;y", values {1,
     * 2} and class Point give "Point[x=1, y=2]". An empty name string gives "Point[]", and values
     * needs at least as many entries as there are names.
     */
    public static String formatNamedValues(Object[] values, Class c, String names) {
        String[] namesSplit = names.length() == 0 ? new String[] {} : names.split(";");
        StringBuilder sb = new StringBuilder();
        sb.append(c.getSimpleName());
        sb.append("[");

        for (int i = 0; i < namesSplit.length; i++) {
            sb.append(namesSplit[i]);
            sb.append("=");
            sb.append(values[i]);
            if (i != namesSplit.length - 1) {
                sb.append(", ");
            }
        }

        sb.append("]");

        return sb.toString();
    }

    /**
     * Set.of throws on a null item or on duplicates, so the four items must be distinct and
     * non-null.
     */
    public static Set setOfFour(Object item1, Object item2, Object item3, Object item4) {
        return Set.of(item1, item2, item3, item4);
    }
}
