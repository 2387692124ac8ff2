/*
 * Card suits, each with a number, a letter and a symbol, plus a None placeholder numbered -1.
 * Suits are looked up by letter, grouped by red or black color, and paired with the other suit of
 * the same color.
 */
package com.ixdaria.cardgame;

import com.ixdaria.json.IntEnumerable;

public enum Suit implements IntEnumerable {
    None(-1, "X", " "),
    Hearts(0, "H", "♥"),
    Spades(1, "S", "♠"),
    Diamonds(2, "D", "♦"),
    Clubs(3, "C", "♣");

    /**
     * The letter must match exactly and is case-sensitive. "X" returns None, any other unknown
     * letter returns null, and a null argument throws.
     */
    public static Suit suitForLetter(String l) {
        for (Suit s : Suit.values()) {
            if (l.equals(s.letterString())) {
                return s;
            }
        }

        return null;
    }

    private final int intValue;
    private final String letterString;
    private final String symbolString;

    Suit(int intValue, String letterString, String symbolString) {
        this.intValue = intValue;
        this.letterString = letterString;
        this.symbolString = symbolString;
    }
    public String letterString() {
        return letterString;
    }

    public int intValue() {
        return intValue;
    }

    public String symbolString() {
        return symbolString;
    }

    public SuitColor getColor() {
        if (this == Clubs || this == Spades) {
            return SuitColor.Black;
        } else if (this == Hearts || this == Diamonds) {
            return SuitColor.Red;
        }
        return SuitColor.None;
    }

    /**
     * Returns the first other suit in declaration order that has the same color: Hearts gives
     * Diamonds, Spades gives Clubs, Diamonds gives Hearts, and Clubs gives Spades. None returns
     * null.
     */
    public Suit suitWithSameColor() {
        if (!equals(Suit.None)) {
            for (Suit suit : Suit.values()) {
                if (!suit.equals(this) && suit.getColor().equals(this.getColor())) {
                    return suit;
                }
            }
        }
        return null;
    }

    /**
     * A new array is built on each call, so callers can change it freely. It excludes None and
     * keeps declaration order.
     */
    public static Suit[] realSuits() {
        return new Suit[] { Hearts, Spades, Diamonds, Clubs };
    }
}
