/*
 * A frame image with an achievement picture laid over it, sized for notifications. setAchievement
 * picks the geometry for the achievement's type and works outward from the wanted picture
 * diameter. It computes the view's full width and height, gives the frame that full size, and
 * places the picture as a square at margins that align it with the circle in the artwork. Both
 * images load through the asset loader from paths supplied by the display delegate. The frame is
 * added first, so the picture draws on top.
 */
package com.ixdaria.achievements.ui;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixdaria.achievements.Achievement;
import com.ixdaria.android.AssetLoader;
import com.ixdaria.dependencies.DependencyInjector;

public class AchievementNotificationImageView extends FrameLayout {
    private final ImageView frameImageView;
    private final ImageView imageView;

    private AssetLoader assetLoader;
    private AchievementDisplayDelegate achievementDisplayDelegate;

    public AchievementNotificationImageView(Context context) {
        super(context);
        DependencyInjector.requestInjection(this, "AchievementDisplayDelegate", "achievementDisplayDelegate");
        DependencyInjector.requestInjection(this, AssetLoader.class);

        frameImageView = new ImageView(context);
        frameImageView.setScaleType(ImageView.ScaleType.FIT_XY);

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        addView(frameImageView);
        addView(imageView);
    }

    public void setAchievement(Achievement achievement) {
        // The one-argument form takes the diameter from the display delegate, for the
        // achievement's type and level.
        setAchievement(achievement, achievementDisplayDelegate.notificationImageSizeForAchievementType(achievement.getType(), achievement.getLevel()));
    }

    public void setAchievement(Achievement achievement, int notificationImageDiameterPx) {
        AchievementFrameGeometry geometry = AchievementFrameGeometry.geometryForType(achievement.getType());

        // Example for Mastery at 100 px: width is round(100 / 0.518) = 193 and height is round(193
        // / 1.167) = 165.
        int outerDiameterPx = Math.round(notificationImageDiameterPx / geometry.imageWidthRatio());
        int outerHeightPx = Math.round(outerDiameterPx / geometry.aspectWidthOverHeight());

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(outerDiameterPx, outerHeightPx);
        setLayoutParams(layoutParams);

        FrameLayout.LayoutParams frameImageParams = new FrameLayout.LayoutParams(outerDiameterPx, outerHeightPx);
        frameImageView.setLayoutParams(frameImageParams);

        // Centres the picture horizontally: round(93 / 2) = 47 in the example.
        int insetWidthPx = Math.round((outerDiameterPx - notificationImageDiameterPx) / 2.0f);
        // Starts from vertical centring, then shifts by the circle's offset from the middle:
        // round(32.5 - 0.0917 * 165) = 17 in the example.
        int insetHeightPx = Math.round((outerHeightPx - notificationImageDiameterPx) / 2.0f + (geometry.imageCenterOffsetYRatio() * outerHeightPx));

        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(notificationImageDiameterPx, notificationImageDiameterPx);
        imageParams.leftMargin = insetWidthPx;
        imageParams.topMargin = insetHeightPx;
        imageView.setLayoutParams(imageParams);

        String baseImageAssetPath = achievementDisplayDelegate.getBaseImageAssetPath(achievement.getType(), achievement.getLevel());
        assetLoader.loadAssetIntoImageView(baseImageAssetPath, true, frameImageView);

        String imageAssetPath = achievementDisplayDelegate.getImageAssetPathForAchievementId(achievement.getKey());
        assetLoader.loadAssetIntoImageView(imageAssetPath, true, imageView);
    }

    public void setAchievementDisplayDelegate(AchievementDisplayDelegate achievementDisplayDelegate) {
        this.achievementDisplayDelegate = achievementDisplayDelegate;
    }

    public void setAssetLoader(AssetLoader assetLoader) {
        this.assetLoader = assetLoader;
    }
}
