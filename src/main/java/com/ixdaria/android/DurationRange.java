/*
 * Groups slow, medium and fast durations in seconds, each multiplied by Durations.GlobalScale and
 * GameplayScale at construction; Durations.gameSpeedRange interpolates between them.
 */
package com.ixdaria.android;

public class DurationRange {
    public float slow;
    public float medium;
    public float fast;

    public DurationRange(float slow, float medium, float fast) {
        this.slow = slow * Durations.GlobalScale * Durations.GameplayScale;
        this.medium = medium * Durations.GlobalScale * Durations.GameplayScale;
        this.fast = fast * Durations.GlobalScale * Durations.GameplayScale;
    }
}
