package com.ixdaria.cardgame;

/**
 * Ranks in ascending order; intValue runs 2..14, so Nine is 9 and Ace is 14.
 */
public enum Rank {
    Two("2"),
    Three("3"),
    Four("4"),
    Five("5"),
    Six("6"),
    Seven("7"),
    Eight("8"),
    Nine("9"),
    Ten("T"),
    Jack("J"),
    Queen("Q"),
    King("K"),
    Ace("A");

    private final String stringValue;

    Rank(String stringValue) {
        this.stringValue = stringValue;
    }

    public int intValue() {
        return ordinal() + 2;
    }

    public String stringValue() {
        return stringValue;
    }

    /**
     * Returns null for a string that names no rank.
     */
    public static Rank rankForString(String string) {
        for (Rank rank : values()) {
            if (rank.stringValue.equals(string)) {
                return rank;
            }
        }

        return null;
    }
}
