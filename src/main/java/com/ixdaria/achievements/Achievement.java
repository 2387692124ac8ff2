package com.ixdaria.achievements;

import java.util.Date;

/**
 * One achievement's state: its id (key), type, the tier reached, the progress towards the next
 * tier (0 to 1, 1 once fully earned) and the date the latest tier or the achievement was earned.
 */
public class Achievement {
    private String key;
    private AchievementType type = AchievementType.Misc;
    private AchievementLevel level = AchievementLevel.Unearned;
    private double progress;
    private Date dateEarned;

    public Achievement() {
    }

    public Achievement(String key, AchievementType type) {
        this.key = key;
        this.type = type;
    }

    /**
     * A snapshot of this achievement, so a reveal shows the state at the moment it was earned.
     */
    public Achievement copy() {
        Achievement copy = new Achievement(key, type);
        copy.level = level;
        copy.progress = progress;
        copy.dateEarned = (dateEarned != null) ? new Date(dateEarned.getTime()) : null;

        return copy;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public AchievementType getType() {
        return type;
    }

    public void setType(AchievementType type) {
        this.type = type;
    }

    public AchievementLevel getLevel() {
        return level;
    }

    public void setLevel(AchievementLevel level) {
        this.level = level;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    /**
     * Null while nothing has been earned.
     */
    public Date getDateEarned() {
        return dateEarned;
    }

    public void setDateEarned(Date dateEarned) {
        this.dateEarned = dateEarned;
    }

    @Override
    public String toString() {
        return String.format("Achievement(%s, %s, %s, %.2f)", key, type, level, progress);
    }
}
