/*
 * Table seats seen from one player, Bottom, Right, Top and Left, numbered 0 to 3 going around. The
 * enum converts between absolute PlayerPosition values and these seats with modulo-4 arithmetic,
 * and gives each seat a unit direction.
 */
package com.ixdaria.cardgame;

import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.json.IntEnumerable;
import com.janoside.util.Tuple;

public enum RelativePlayerPosition implements IntEnumerable {
    Bottom(0),
    Right(1),
    Top(2),
    Left(3);

    private final int value;

    RelativePlayerPosition(int value) {
        this.value = value;
    }
    @Override
    public int intValue() {
        return value;
    }

    /**
     * Returns a unit step toward the seat: Bottom is (0, -1), Right is (1, 0), Top is (0, 1), and
     * every other value, meaning Left, is (-1, 0).
     */
    public Tuple<Float, Float> getDxy() {
        if (value == RelativePlayerPosition.Bottom.intValue()) {
            return new Tuple<Float, Float>(0.f, -1.f);
        } else if (value == RelativePlayerPosition.Right.intValue()) {
            return new Tuple<Float, Float>(1.f, 0.f);
        } else if (value == RelativePlayerPosition.Top.intValue()) {
            return new Tuple<Float, Float>(0.f, 1.f);
        } else {
            return new Tuple<Float, Float>(-1.f, 0.f);
        }
    }

    /**
     * Returns null for any value outside 0 to 3.
     */
    public static RelativePlayerPosition fromIntValue(int v) {
        for (RelativePlayerPosition t : values()) {
            if (t.intValue() == v) {
                return t;
            }
        }

        return null;
    }

    public static RelativePlayerPosition positionRelativeToPosition(PlayerPosition basePosition, PlayerPosition targetPosition) {
        // Adding 4 keeps the sum non-negative when the target number is below the base. For
        // example, base 1 and target 0 give (4 + 0 - 1) % 4 = 3, which is Left. This assumes
        // PlayerPosition values lie in 0 to 3.
        int relativePosition = (4 + targetPosition.intValue() - basePosition.intValue()) % 4;

        switch(relativePosition) {
            case 0: return RelativePlayerPosition.Bottom;
            case 1: return RelativePlayerPosition.Right;
            case 2: return RelativePlayerPosition.Top;
            case 3: return RelativePlayerPosition.Left;
            // Only reached when a PlayerPosition value lies outside 0 to 3; such a value maps to
            // Bottom rather than failing.
            default: return RelativePlayerPosition.Bottom;
        }
    }

    /**
     * Uses the same modulo formula, with the relative seat's number as the base. It returns null
     * if no PlayerPosition has the resulting number.
     */
    public static PlayerPosition positionRelativeToPosition(RelativePlayerPosition basePosition, PlayerPosition targetPosition) {
        int index = (4 + targetPosition.intValue() - basePosition.intValue()) % 4;

        for (PlayerPosition t : PlayerPosition.values()) {
            if (t.intValue() == index) {
                return t;
            }
        }

        return null;
    }
}
