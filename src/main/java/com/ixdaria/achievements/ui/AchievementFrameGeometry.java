/*
 * Describes the frame artwork for each achievement type in the artwork's own units and derives
 * ratios for sizing a frame around a circular image. For example, Mastery art is 560 by 480, with
 * a 290-wide circle starting 51 down. The image therefore spans 290/560, about 0.52, of the frame
 * width, and its centre sits at (51 + 145) / 480, about 0.41, of the height.
 */
package com.ixdaria.achievements.ui;

import com.ixdaria.achievements.AchievementType;

public class AchievementFrameGeometry {
    private static final AchievementFrameGeometry Elite = new AchievementFrameGeometry(560f, 621f, 266f, 152f);
    private static final AchievementFrameGeometry Mastery = new AchievementFrameGeometry(560f, 480f, 290f, 51f);
    private static final AchievementFrameGeometry Extra = new AchievementFrameGeometry(512f, 512f, 375f, 68f);
    private static final AchievementFrameGeometry Neutral = new AchievementFrameGeometry(1f, 1f, 1f, 0f); // Default fallback that keeps everything the same size (which should be the frame size)

    private final float artWidth;
    private final float artHeight;
    private final float imageDiameter;
    private final float imageTop;

    private AchievementFrameGeometry(float artWidth, float artHeight, float imageDiameter, float imageTop) {
        this.artWidth = artWidth;
        this.artHeight = artHeight;
        this.imageDiameter = imageDiameter;
        this.imageTop = imageTop;
    }

    public float imageWidthRatio() {
        return imageDiameter / artWidth;
    }

    public float aspectWidthOverHeight() {
        return artWidth / artHeight;
    }

    public float imageCenterYRatio() {
        float imageCenterY = imageTop + (imageDiameter / 2f);
        return imageCenterY / artHeight;
    }

    /**
     * Signed distance of the image centre from the frame's vertical middle, as a fraction of
     * height; negative means above, about -0.09 for Mastery.
     */
    public float imageCenterOffsetYRatio() {
        return imageCenterYRatio() - 0.5f;
    }

    public static AchievementFrameGeometry geometryForType(AchievementType achievementType) {
        switch (achievementType) {
            case Mastery: return Mastery;
            case Elite: return Elite;
            case Extra: return Extra;
            // Neutral yields ratios of 1 and 1 and an offset of 0, so the image fills the frame
            // exactly.
            case Misc: return Neutral;
            default: return Neutral;
        }
    }
}
