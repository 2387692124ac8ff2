package com.ixdaria.achievements;

/**
 * The tier reached by an achievement. The declaration order is the natural order used when
 * sorting, from Unearned up to Gold. Only Mastery achievements go past Unearned.
 */
public enum AchievementLevel {
    Unearned,
    Bronze,
    Silver,
    Gold
}
