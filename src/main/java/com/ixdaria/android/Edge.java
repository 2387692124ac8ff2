package com.ixdaria.android;

/**
 * A side of a view or of the safe area insets.
 */
public enum Edge {
    Left,
    Top,
    Right,
    Bottom
}
