package com.ixdaria.achievements.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.AchievementLevel;
import com.ixdaria.achievements.AchievementType;
import com.ixdaria.achievements.AchievementUtil;
import com.ixdaria.achievements.R;
import com.ixdaria.android.AssetLoader;
import com.ixdaria.android.Resources;
import com.ixdaria.dependencies.DependencyInjector;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as "AchievementDisplayDelegate" on construction. appContext and assetLoader
 * arrive later through the setters, so the methods that use them work only after injection.
 */
public abstract class SharedAchievementDisplayDelegate implements AchievementDisplayDelegate {
    private Context appContext;
    private AssetLoader assetLoader;

    private SimpleDateFormat dateFormatter;
    private Map<String, Object> sharedAchievementsData;

    public SharedAchievementDisplayDelegate() {
        DependencyInjector.registerObject(this, "AchievementDisplayDelegate");

        DependencyInjector.requestInjection(this, "AndroidAppContext", "appContext");
        DependencyInjector.requestInjection(this, AssetLoader.class);

        // Maps each shared achievement id to a map holding at least "title" and "description".
        this.sharedAchievementsData = AchievementUtil.getSharedAchievementData();
        // This one formatter is reused by every call. SimpleDateFormat keeps mutable state, so
        // calls must not overlap across threads. Month names follow the default locale.
        this.dateFormatter = new SimpleDateFormat("MMM d, yyyy");
    }

    @Override
    public void sortEarnedAchievementsForDisplay(List<Achievement> earnedAchievements) {
        // Sorts the list in place by type, then level, then key, each in natural order, so
        // achievements of the same type and level appear in key order.
        Collections.sort(earnedAchievements, new Comparator<Achievement>() {
            @Override
            public int compare(Achievement lhs, Achievement rhs) {
                int order = lhs.getType().compareTo(rhs.getType());

                if (order == 0) {
                    order = lhs.getLevel().compareTo(rhs.getLevel());
                }

                if (order == 0) {
                    order = lhs.getKey().compareTo(rhs.getKey());
                }

                return order;
            }
        });
    }

    @Override
    public String getTitleForAchievementId(String id) {
        // An id absent from the shared data makes achievementData null, and the next line throws
        // NullPointerException.
        Map<String, Object> achievementData = (Map<String, Object>)sharedAchievementsData.get(id);

        return (String)achievementData.get("title");
    }

    @Override
    public String getDescriptionForAchievementId(String id) {
        Map<String, Object> achievementData = (Map<String, Object>)sharedAchievementsData.get(id);

        return (String)achievementData.get("description");
    }

    /**
     * Gets the base image asset path for an achievement of a given type and level. Note that Extra achievements do
     * not differ in the base image.
     * @param type - The type of the achievement
     * @param level - The level of the achievement
     * @return The asset path for the base image
     */
    @Override
    public String getBaseImageAssetPath(AchievementType type, AchievementLevel level) {
        String baseImageDirectory = appContext.getString(R.string.achievement_base_image_directory);
        String filename;

        switch (type) {
            case Mastery:
                // Every level other than Gold and Silver, Unearned included, uses the bronze base.
                switch (level) {
                    case Gold:
                        filename = "mastery_base_gold.png";
                        break;

                    case Silver:
                        filename = "mastery_base_silver.png";
                        break;

                    case Bronze:
                    default:
                        filename = "mastery_base_bronze.png";
                        break;
                }
                break;

            case Elite:
                filename = "elite_base.png";
                break;

            // Any type not listed above uses the extra base.
            case Extra:
            default:
                filename = "extra_base.png";
                break;

        }

        return "images/achievements/" + baseImageDirectory + "/" + filename;
    }

    /**
     * Gets the image asset path for image of a given achievement. Note that the achievement image is the image
     * that displays in the center of base image.
     * @param id - The id of the achievement
     * @return The asset path for the achievement image; shared achievements are looked up in the library assets
     */
    @Override
    public String getImageAssetPathForAchievementId(String id) {
        // An id found in the shared data resolves under the library's asset prefix. Any other id
        // resolves under the app's own images, e.g. "x" gives
        // images/achievements/achievement-x.png.
        if (sharedAchievementsData.get(id) != null) {
            return "libAchievement/images/achievements/achievement-" + id + ".png";
        }

        return "images/achievements/achievement-" + id + ".png";
    }

    /**
     * Gets the "earned date line" for an achievement. This represents text that gives information about the date
     * the achievement was earned, for example "Gold earned on &lt;date&gt;!".
     * @param achievement - The achievement in question
     * @return The text for the date line, or empty string if one doesn't exist
     */
    @Override
    public String getEarnedDateLineForAchievement(Achievement achievement) {
        // Without an earned date the result is always the empty string.
        if (achievement.getDateEarned() != null) {
            String on = "on";
            String date = dateFormatter.format(achievement.getDateEarned());

            // Unearned achievements and the "unstoppable" key get a level-free line, and only once
            // progress reaches 1.0. Below that, and for any level outside Bronze, Silver and Gold,
            // the empty string is returned.
            if ((achievement.getLevel() == AchievementLevel.Unearned) || achievement.getKey().equals("unstoppable")) {
                if (achievement.getProgress() >= 1.0) {
                    return String.format("Earned %s %s!", on, date);
                }
            } else {
                switch (achievement.getLevel()) {
                    case Bronze:
                        return String.format("Bronze earned %s %s!", on, date);

                    case Silver:
                        return String.format("Silver earned %s %s!", on, date);

                    case Gold:
                        return String.format("Gold earned %s %s!", on, date);
                }
            }
        }

        return "";
    }

    @Override
    public int notificationImageSizeForAchievementType(AchievementType type, AchievementLevel level) {
        // The same size is returned for every type and level. Both parameters are ignored.
        return Resources.dimenPx(R.dimen.achievement_notification_image_size);
    }

    /**
     * Create a view for the achievement details. The layout is inflated into root.
     * @param achievement - The achievement for which to make the view
     * @param context - The context
     * @param root - The view that the inflated layout gets added to
     * @param hideProgressBar - If true, the ProgressBar is removed from the inflated layout
     * @return A view for the achievement
     */
    @Override
    public View createAchievementImageView(Achievement achievement, Context context, ViewGroup root, boolean hideProgressBar) {
        int layoutResId;
        switch (achievement.getType()) {
            case Mastery:
                layoutResId = R.layout.achievement_detail_mastery;
                break;

            case Elite:
                layoutResId = R.layout.achievement_detail_elite;
                break;

            case Extra:
            default:
                layoutResId = R.layout.achievement_detail_extra;
                break;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true, inflate returns root itself, not the inflated layout. The
        // findViewById calls below therefore search all of root, including any earlier children
        // that share these ids.
        View rootView = inflater.inflate(layoutResId, root, true);

        // Add the base image (the frame)
        ImageView frameImageView = (ImageView)rootView.findViewById(R.id.frame_image_view);
        // The frame depends on type and level. The center image depends only on the key.
        String baseAssetPath = getBaseImageAssetPath(achievement.getType(), achievement.getLevel());
        assetLoader.loadAssetIntoImageView(baseAssetPath, true, frameImageView);

        // Add the center image
        ImageView achievementImageView = (ImageView)rootView.findViewById(R.id.achievement_image_view);
        String achievementImageAssetPath = getImageAssetPathForAchievementId(achievement.getKey());
        assetLoader.loadAssetIntoImageView(achievementImageAssetPath, true, achievementImageView);

        ProgressBar progressBar = (ProgressBar)rootView.findViewById(R.id.progress_bar);

        double progress = achievement.getProgress();

        // The bar is shown only for partial progress, strictly between 0 and 1. For example, a max
        // of 100 and progress 0.375 gives 37, because the cast truncates.
        if ((progress > 0.0) && (progress < 1.0)) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress((int) (progressBar.getMax() * progress));
        } else {
            progressBar.setVisibility(View.GONE);
        }

        // The bar is removed whatever its visibility, so the progress set above is not shown in
        // this case.
        if (hideProgressBar) {
            ((ViewGroup)progressBar.getParent()).removeView(progressBar);
        }

        return rootView;
    }

    public void setAppContext(Context appContext) {
        this.appContext = appContext;
    }

    public void setAssetLoader(AssetLoader assetLoader) {
        this.assetLoader = assetLoader;
    }
}
