/*
 * Four AI difficulty levels, each with a fixed integer code for serialization and a name shown to
 * players.
 */
package com.ixdaria.cardgame;

import com.ixdaria.json.IntEnumerable;

public enum AiLevel implements IntEnumerable {
    Easy(0),
    Medium(1),
    Hard(2),
    Expert(3),
    ;

    private final int intValue;

    AiLevel(int intValue) {
        this.intValue = intValue;
    }

    public int intValue() {
        return intValue;
    }
    
    /**
     * Linear search over the codes; an unmatched code such as 4 or -1 returns null, so callers
     * must handle a missing level.
     */
    public static AiLevel fromIntValue(int value) {
        for (AiLevel aiLevel : values()) {
            if (aiLevel.intValue == value) {
                return aiLevel;
            }
        }
        
        return null;
    }

    public String getDisplayName() {
        switch (this) {
            case Easy:
                return "Learner";
            case Medium:
                return "Competent";
            case Hard:
                return "Advanced";
            case Expert:
                return "Expert";
            default:
                return "Unknown";
        }
    }
}
