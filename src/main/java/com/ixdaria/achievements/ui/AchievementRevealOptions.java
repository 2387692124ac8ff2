/*
 * Chooses how an achievement that was just earned is revealed: a RevealOptions preset picked by
 * achievement type, and for Mastery also by level. Each preset is then given the shared reveal
 * background and the achievement sound, so every result uses the same SoundEffect instance.
 */
package com.ixdaria.achievements.ui;

import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.R;
import com.ixdaria.android.audio.SoundEffect;
import com.ixdaria.cardgame.ui.reveal.RevealOptions;

public class AchievementRevealOptions {
    /**
     * One SoundEffect is created when the class loads, passed to every options object built here,
     * and also exposed through achievementSound().
     */
    private static final SoundEffect achievementSound = new SoundEffect(R.raw.achievement);

    public static SoundEffect achievementSound() {
        return achievementSound;
    }

    public static RevealOptions build(Achievement achievement) {
        // Setup the options for the achievement-earned reveal of each type
        RevealOptions options;
        switch (achievement.getType()) {
            case Extra:
                options = RevealOptions.achievementExtra();
                break;

            case Mastery:
                // Each level case sets the background and sound itself and returns, so control
                // never falls through into the Elite case; any level other than Bronze or Silver
                // gets the Gold preset.
                switch (achievement.getLevel()) {
                    case Bronze:
                        options = RevealOptions.achievementMasteryBronze();
                        options.setBackgroundDrawableResId(com.ixdaria.android.R.drawable.reveal_image_background);
                        options.setSound(achievementSound);
                        return options;

                    case Silver:
                        options = RevealOptions.achievementMasterySilver();
                        options.setBackgroundDrawableResId(com.ixdaria.android.R.drawable.reveal_image_background);
                        options.setSound(achievementSound);
                        return options;

                    case Gold:
                    default:
                        options = RevealOptions.achievementMasteryGold();
                        options.setBackgroundDrawableResId(com.ixdaria.android.R.drawable.reveal_image_background);
                        options.setSound(achievementSound);
                        return options;
                }

            case Elite:
                options = RevealOptions.achievementElite();
                break;

            // Any other type gets the base preset.
            default:
                options = RevealOptions.achievementBase();
                break;
        }

        options.setBackgroundDrawableResId(com.ixdaria.android.R.drawable.reveal_image_background);
        options.setSound(achievementSound);

        return options;
    }
}
