/*
 * Lists the AI personality kinds, each with a fixed int code reported through IntEnumerable and a
 * stored name. Lookups by name or int code scan values() in declaration order and return null when
 * nothing matches; fromNameOrDefault returns a caller-given default instead. getDisplayName
 * differs from getName only for Depressed.
 */
package com.ixdaria.cardgame.ui.aipersonalities;

import com.ixdaria.json.IntEnumerable;

import java.util.ArrayList;
import java.util.List;

public enum AIPersonalityType implements IntEnumerable {
    None(0, "None"),
    Kind(1, "Kind"),
    Cheerful(2, "Cheerful"),
    Serious(3, "Serious"),
    Arrogant(4, "Arrogant"),
    Flattering(5, "Flattering"),
    Funny(6, "Funny"),
    Depressed(7, "Depressed"),
    Determined(8, "Determined");

    private final int intValue;
    private final String name;

    private AIPersonalityType(int intValue, String name) {
        this.intValue = intValue;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        // The display text is not accepted by fromName: fromName("Gloomy") returns null, while
        // fromName("Depressed") returns Depressed.
        if (this == Depressed) {
            return "Gloomy";
        }

        return name;
    }

    /**
     * Case-sensitive exact match on the stored name, so "kind" returns null while "Kind" returns
     * Kind.
     */
    public static AIPersonalityType fromName(String name) {
        if (name == null) {
            return null;
        }

        for (AIPersonalityType t : AIPersonalityType.values()) {
            if (t.getName().equals(name)) {
                return t;
            }
        }

        return null;
    }

    public static AIPersonalityType fromNameOrDefault(String name, AIPersonalityType defaultType) {
        AIPersonalityType result = fromName(name);

        if (result != null) {
            return result;
        }

        return defaultType;
    }

    /**
     * Codes run 0 through 8; any other value, e.g. 9, returns null.
     */
    public static AIPersonalityType fromIntValue(int intValue) {
        for (AIPersonalityType t : AIPersonalityType.values()) {
            if (t.intValue == intValue) {
                return t;
            }
        }

        return null;
    }

    /**
     * Returns stored names, not display names, in declaration order, with "None" first.
     */
    public static List<String> allNames() {
        List<String> result = new ArrayList<>(AIPersonalityType.values().length);
        for (AIPersonalityType type : AIPersonalityType.values()) {
            result.add(type.getName());
        }

        return result;
    }

    @Override
    public int intValue() {
        return intValue;
    }
}
