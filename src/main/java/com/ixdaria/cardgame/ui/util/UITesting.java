/*
 * Shows reveal messages on demand so their look can be checked without earning them in play. One
 * helper builds five sample achievements and shows each through the shared RevealMessageManager.
 * The samples cover bronze, silver and gold mastery plus the elite and extra types. The other
 * helper shows the expert AI unlocked notice with a square skill image. Both fetch their
 * collaborators from DependencyInjector by global id and cast them, so those ids must be
 * registered with matching types before either helper runs.
 */
package com.ixdaria.cardgame.ui.util;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.AchievementDatabase;
import com.ixdaria.achievements.AchievementLevel;
import com.ixdaria.achievements.AchievementType;
import com.ixdaria.achievements.ui.AchievementDisplayDelegate;
import com.ixdaria.achievements.ui.AchievementNotificationImageView;
import com.ixdaria.achievements.ui.AchievementRevealOptions;
import com.ixdaria.android.Resources;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.reveal.RevealMessageManager;
import com.ixdaria.cardgame.ui.reveal.RevealOptions;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.ArrayList;

public class UITesting {

    /**
     * showMessage is called once per list entry in insertion order: bronze, silver and gold
     * mastery, then elite, then extra.
     */
    public static void showOneOfEachAchievementReveal() {
        AchievementDatabase achievementDatabase = new AchievementDatabase();
        achievementDatabase.loadAchievements();

        ArrayList<Achievement> achievementRevealList = new ArrayList<>();

        // Bronze mastery achievement.
        Achievement achievement = new Achievement();
        achievement.setKey("trickster");
        achievement.setType(AchievementType.Mastery);
        achievement.setLevel(AchievementLevel.Bronze);
        achievementRevealList.add(achievement);

        // Silver mastery sample.
        Achievement achievement2 = new Achievement();
        achievement2.setKey("champion");
        achievement2.setType(AchievementType.Mastery);
        achievement2.setLevel(AchievementLevel.Silver);
        achievementRevealList.add(achievement2);

        // Gold mastery sample.
        Achievement achievement3 = new Achievement();
        achievement3.setKey("worldchampion");
        achievement3.setType(AchievementType.Mastery);
        achievement3.setLevel(AchievementLevel.Gold);
        achievementRevealList.add(achievement3);

        // The elite and extra samples set no level; only the three mastery samples carry bronze,
        // silver or gold.
        Achievement achievement4 = new Achievement();
        achievement4.setKey("grandmaster");
        achievement4.setType(AchievementType.Elite);
        achievementRevealList.add(achievement4);

        Achievement achievement5 = new Achievement();
        achievement5.setKey("dedicated");
        achievement5.setType(AchievementType.Extra);
        achievementRevealList.add(achievement5);

        AchievementDisplayDelegate achievementDisplayDelegate = (AchievementDisplayDelegate)DependencyInjector.getObjectWithGlobalId("AchievementDisplayDelegate");
        RevealMessageManager revealMessageManager = (RevealMessageManager)DependencyInjector.getObjectWithGlobalId("RevealMessageManager");

        Activity activity = (Activity)DependencyInjector.getObjectWithGlobalId("MainActivity");

        // Each entry gets its own title, looked up by key, its own image view built on the main
        // activity, and reveal options built from that achievement.
        for (Achievement a : achievementRevealList) {
            String title = achievementDisplayDelegate.getTitleForAchievementId(a.getKey());
            AchievementNotificationImageView view = new AchievementNotificationImageView(activity);
            view.setAchievement(a);

            revealMessageManager.showMessage(title, view, AchievementRevealOptions.build(a), null);
        }
    }

    public static void showExpertUnlockedNotice() {
        FinishableSet finishableSet = new FinishableSet();
        finishableSet.setName("GameDidEndNotificationHandler.showExpertUnlockedNotice");

        Context context = (Context)DependencyInjector.getObjectWithGlobalId("MainActivity");
        // The same pixel size is used for both width and height, so the image is laid out square.
        int imageSize = Resources.dimenPx(R.dimen.expert_ai_unlock_reveal_image_width);

        ImageView imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.skill_level_expert);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(imageSize, imageSize));

        RevealOptions options = RevealOptions.expertUnlocked();
        // The expert-unlocked options are reused, but their sound is replaced with the one that
        // achievement reveals use.
        options.setSound(AchievementRevealOptions.achievementSound());

        RevealMessageManager revealMessageManager = (RevealMessageManager)DependencyInjector.getObjectWithGlobalId("RevealMessageManager");
        // The handle returned by showMessage is added to the named finishable set.
        finishableSet.add(revealMessageManager.showMessage("Expert AI Unlocked", imageView, options, null));
    }
}
