/*
 * Shows a reveal message for each achievement in the given list and returns one Finishable
 * covering them all. For each achievement it takes the title from the display delegate, builds a
 * notification image view on the main activity, and builds reveal options. It hands the three to
 * the reveal delegate and adds the returned Finishable to a shared set. The controller also
 * registers itself with the injector under its own name.
 */
package com.ixdaria.achievements.ui;

import com.ixdaria.achievements.Achievement;
import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.ui.reveal.RevealDisplayDelegate;
import com.ixdaria.cardgame.ui.reveal.RevealOptions;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.List;

public class AchievementNotificationDisplayController {
    AchievementDisplayDelegate achievementDisplayDelegate;
    RevealDisplayDelegate revealDisplayDelegate;
    AstarActivity mainActivity;

    public AchievementNotificationDisplayController() {
        DependencyInjector.registerObject(this, "AchievementNotificationDisplayController");
        DependencyInjector.requestInjection(this, "RevealDisplayDelegate", "revealDisplayDelegate");
        DependencyInjector.requestInjection(this, "AchievementDisplayDelegate", "achievementDisplayDelegate");
        DependencyInjector.requestInjection(this, "MainActivity", "mainActivity");
    }

    public Finishable displayNotificationsForAchievements(List<Achievement> achievements) {
        FinishableSet finishables = new FinishableSet();
        finishables.setName("AchievementNotificationDisplayController.displayNotificationsForAchievements");

        // An empty list returns an empty set and shows nothing.
        for (Achievement achievement : achievements) {
            String title = achievementDisplayDelegate.getTitleForAchievementId(achievement.getKey());
            // mainActivity must already be injected here, since it is the context of every image
            // view.
            AchievementNotificationImageView imageView = new AchievementNotificationImageView(mainActivity);
            imageView.setAchievement(achievement);
            RevealOptions options = AchievementRevealOptions.build(achievement);
            finishables.add(revealDisplayDelegate.showMessage(title, imageView, options, null));
        }

        return finishables;
    }

    public void setAchievementDisplayDelegate(AchievementDisplayDelegate achievementDisplayDelegate) {
        this.achievementDisplayDelegate = achievementDisplayDelegate;
    }

    public void setRevealDisplayDelegate(RevealDisplayDelegate revealDisplayDelegate) {
        this.revealDisplayDelegate = revealDisplayDelegate;
    }

    public void setMainActivity(AstarActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
