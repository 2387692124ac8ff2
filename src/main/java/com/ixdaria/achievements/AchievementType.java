package com.ixdaria.achievements;

/**
 * The kinds of achievement. Mastery achievements have Bronze, Silver and Gold tiers; Elite and
 * Extra achievements are earned once. Misc is never listed on the achievements screen.
 */
public enum AchievementType {
    Mastery,
    Elite,
    Extra,
    Misc
}
