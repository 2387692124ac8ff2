/*
 * Builds an alert dialog for one achievement from an inflated layout and fills it through the
 * injected display delegate, which supplies the image, title, description and earned-date text.
 * progressLine turns the progress fraction into a percentage line, and setTextOrHide collapses any
 * line with nothing to show. The delegate is used inside the constructor, so it must be set as
 * soon as requestInjection returns.
 */
package com.ixdaria.achievements.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.AchievementLevel;
import com.ixdaria.achievements.AchievementType;
import com.ixdaria.achievements.R;
import com.ixdaria.dependencies.DependencyInjector;

/**
 * Shows one achievement from the achievements screen: its image, title, description, the date it
 * was earned and, while it is not complete, how far along it is. OK closes it.
 */
public class AchievementDetailDialog extends AlertDialog {
    private AchievementDisplayDelegate achievementDisplayDelegate;

    public AchievementDetailDialog(Context context, Achievement achievement) {
        super(context);

        DependencyInjector.requestInjection(this, "AchievementDisplayDelegate", "achievementDisplayDelegate");

        View view = LayoutInflater.from(context).inflate(R.layout.cardgame_achievement_detail_dialog, null);

        ViewGroup imageContainer = view.findViewById(R.id.achievementDetailImageContainer);
        // false keeps the progress bar, so a partly done achievement shows it.
        achievementDisplayDelegate.createAchievementImageView(achievement, context, imageContainer, false);

        // The image is dimmed to half opacity only while the achievement is Unearned and under
        // full progress. An Unearned one at 0.4 is dimmed; one at Bronze, or with progress 1.0, is
        // drawn fully opaque.
        boolean locked = (achievement.getProgress() < 1.0) && (achievement.getLevel() == AchievementLevel.Unearned);
        imageContainer.setAlpha(locked ? 0.5f : 1.0f);

        ((TextView) view.findViewById(R.id.achievementDetailTitle)).setText(achievementDisplayDelegate.getTitleForAchievementId(achievement.getKey()));
        ((TextView) view.findViewById(R.id.achievementDetailDescription)).setText(achievementDisplayDelegate.getDescriptionForAchievementId(achievement.getKey()));

        setTextOrHide((TextView) view.findViewById(R.id.achievementDetailEarnedDate), achievementDisplayDelegate.getEarnedDateLineForAchievement(achievement));
        setTextOrHide((TextView) view.findViewById(R.id.achievementDetailProgress), progressLine(achievement));

        setView(view);
        setButton(DialogInterface.BUTTON_POSITIVE, "OK", (dialog, which) -> dismiss());
    }

    /**
     * E.g. "40% of the way to Silver", or "40% complete"; empty once complete or before any
     * progress.
     */
    private static String progressLine(Achievement achievement) {
        double progress = achievement.getProgress();
        // Zero or negative progress, and progress of 1.0 or more, both give an empty string, which
        // setTextOrHide turns into a hidden line.
        if ((progress <= 0.0) || (progress >= 1.0)) {
            return "";
        }

        // The cast truncates rather than rounds, so 0.456 becomes 45.
        int percent = (int) (progress * 100.0);

        if ((achievement.getType() == AchievementType.Mastery) && (achievement.getLevel() != AchievementLevel.Gold)) {
            // The next level is the constant declared right after the current one. A Mastery
            // achievement at Bronze with progress 0.4 reads "40% of the way to" followed by that
            // constant's name; Gold gets the plain "% complete" text.
            AchievementLevel next = AchievementLevel.values()[achievement.getLevel().ordinal() + 1];
            return percent + "% of the way to " + next.name();
        }

        return percent + "% complete";
    }

    private static void setTextOrHide(TextView textView, String text) {
        if ((text == null) || text.isEmpty()) {
            // GONE frees the line's space in the layout, and the other branch sets VISIBLE again
            // explicitly.
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }

    public void setAchievementDisplayDelegate(AchievementDisplayDelegate achievementDisplayDelegate) {
        this.achievementDisplayDelegate = achievementDisplayDelegate;
    }
}
