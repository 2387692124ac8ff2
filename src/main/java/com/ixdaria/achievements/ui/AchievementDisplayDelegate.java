/*
 * Supplies what the achievement screens need beyond the achievement data itself: titles,
 * descriptions and image paths per id, and frame paths per type and level. It also gives
 * notification image sizes, ordering and the ordered id list for each type. The list adapter, the
 * notification image view and the notification controller all read from it through injection.
 */
package com.ixdaria.achievements.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.AchievementLevel;
import com.ixdaria.achievements.AchievementType;

import java.util.List;

public interface AchievementDisplayDelegate {
    String getTitleForAchievementId(String id);
    String getDescriptionForAchievementId(String id);
    String getImageAssetPathForAchievementId(String id);

    String getBaseImageAssetPath(AchievementType achievementType, AchievementLevel level);
    String getEarnedDateLineForAchievement(Achievement achievement);

    int notificationImageSizeForAchievementType(AchievementType achievementType, AchievementLevel level);
    
    void sortEarnedAchievementsForDisplay(List<Achievement> achievements);
    View createAchievementImageView(Achievement achievement, Context context, ViewGroup parentView, boolean hideProgressBar);
    List<String> getOrderedAchievementIdsForType(AchievementType type);
}
