package com.ixdaria.cardgame.euchre;

import com.ixdaria.json.IntEnumerable;

/**
 * How readily an AI calls trump, from least to most eager. The AI compares strategies by this
 * declaration order.
 */
public enum EuchreTrumpCallStrategy implements IntEnumerable {
    VeryConservative(0),
    Conservative(1),
    Normal(2),
    Aggressive(3);

    private final int intValue;

    EuchreTrumpCallStrategy(int intValue) {
        this.intValue = intValue;
    }

    @Override
    public int intValue() {
        return intValue;
    }

    /**
     * Returns null for a number with no matching strategy.
     */
    public static EuchreTrumpCallStrategy fromIntValue(int value) {
        for (EuchreTrumpCallStrategy strategy : values()) {
            if (strategy.intValue == value) {
                return strategy;
            }
        }

        return null;
    }

    public String getDisplayName() {
        switch (this) {
            case VeryConservative:
                return "Very Conservative";
            default:
                return name();
        }
    }
}
