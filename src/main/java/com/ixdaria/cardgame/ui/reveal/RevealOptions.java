/*
 * Holds the settings a reveal message is drawn, animated and voiced with. The constructor fills
 * shared defaults, and the static presets start from it and adjust text size, spacing, particle
 * shimmer and background. Setters let callers change any field afterwards. Each preset call builds
 * a new instance with its own particle list, so changing one caller's options leaves other presets
 * untouched.
 */
package com.ixdaria.cardgame.ui.reveal;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.R;
import com.ixdaria.android.Resources;
import com.ixdaria.android.audio.SoundEffect;
import com.ixdaria.cardgame.ui.reveal.particles.ParticleImage;
import com.ixdaria.cardgame.ui.reveal.particles.RevealParticleEffect;
import com.ixdaria.cardgame.ui.reveal.particles.StarTwinkleParticleEffect;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines some parameters that are used to config the RevealView's layout/look/text/etc
 */
public class RevealOptions
{
    /**
     * Stays 0 unless a preset or setTextSizePx sets it; the constructor leaves it unset.
     */
    private float textSizePx;
    /**
     * Also 0 by default; only heartsMoonshot and expertUnlocked give it a value, converted from
     * dp.
     */
    private float textSpacingPx;
    private float textSlideDistancePx;
    private float textLineHeightMultiple;
    private long enterExitAnimationDurationMs;
    private long lingerDurationMs;
    private int labelBackgroundDrawableResId;
    private float labelBackgroundAlpha;
    private float labelBackgroundPaddingXPx;
    private float labelBackgroundPaddingYPx;
    /**
     * Ordered list of effects; presets add at most one shimmer, and achievementExtra and
     * expertUnlocked leave it empty.
     */
    private List<RevealParticleEffect> particleEffects;
    /**
     * Stays 0 unless heartsMoonshot or expertUnlocked sets it.
     */
    private int backgroundDrawableResId;   // optional
    private float backgroundAlpha;         // optional
    /**
     * Null unless setSound is called; none of the presets set one.
     */
    private SoundEffect sound;

    // This just creates a generic option set that we can use the setter methods to customize on demand
    // per caller.
    public RevealOptions()
    {
        // These timings are inherited unchanged by heartsMoonshot and expertUnlocked, which start
        // from this constructor rather than from achievementBase.
        enterExitAnimationDurationMs = 750;
        lingerDurationMs = 1250;
        // Pixel values are read from dimension resources when the options are built, so each new
        // instance reflects the current resources.
        textSlideDistancePx = Resources.dimenPx(R.dimen.reveal_text_slide_distance);
        textLineHeightMultiple = 1.0f;
        labelBackgroundDrawableResId = R.drawable.reveal_text_background;
        labelBackgroundAlpha = 0.35f;
        labelBackgroundPaddingXPx = Resources.dimenPx(R.dimen.reveal_label_background_padding_x);
        labelBackgroundPaddingYPx = Resources.dimenPx(R.dimen.reveal_label_background_padding_y);

        // Starts empty so presets can append to it; a new list per instance keeps presets from
        // sharing effects.
        particleEffects = new ArrayList<>();

        // Fully opaque by default; no preset changes it.
        backgroundAlpha = 1.0f;
    }

    // Then we also have a few handy presets to pull from based on what we know we're going
    // to present.

    public static RevealOptions achievementBase()
    {
        RevealOptions base = new RevealOptions();
        base.textSizePx = Resources.dimenPx(R.dimen.achievement_reveal_text_size);
        // Restates the constructor's timings, so achievement reveals keep 750 ms and 1250 ms even
        // if the constructor defaults change.
        base.enterExitAnimationDurationMs = 750;
        base.lingerDurationMs = 1250;

        // The single-entry palette here is what plain achievementBase callers get; the variants
        // below clear it before adding their own.
        base.particleEffects.add(ambientShimmer(new int[] { 0xFFFFFFFF }));

        return base;
    }

    private static final int[] BronzePalette = new int[] { 0xFFFFFFFF, 0xFFBD8441, 0xFFBD6441, 0xFFE4D1B0 };
    public static RevealOptions achievementMasteryBronze()
    {
        RevealOptions bronze = achievementBase();
        // Clearing before adding leaves exactly one shimmer, with the bronze palette instead of
        // the base one.
        bronze.particleEffects.clear();
        bronze.particleEffects.add(ambientShimmer(BronzePalette));
        return bronze;
    }

    private static final int[] SilverPalette = new int[] { 0xFFFFFFFF, 0xFFD1CFE1, 0xFF9C99BF, 0xFFF1F1F5 };
    public static RevealOptions achievementMasterySilver()
    {
        RevealOptions silver = achievementBase();
        silver.particleEffects.clear();
        silver.particleEffects.add(ambientShimmer(SilverPalette));
        return silver;
    }

    private static final int[] GoldPalette = new int[] { 0xFFFFFFFF, 0xFFFFCF01, 0xFFFFA101, 0xFFD98F00 };
    public static RevealOptions achievementMasteryGold()
    {
        RevealOptions gold = achievementBase();
        gold.particleEffects.clear();
        gold.particleEffects.add(ambientShimmer(GoldPalette));
        return gold;
    }

    public static RevealOptions achievementElite()
    {
        RevealOptions elite = achievementBase();
        // Same palette as achievementMasteryGold, so the two presets produce matching shimmer.
        elite.particleEffects.clear();
        elite.particleEffects.add(ambientShimmer(GoldPalette));
        return elite;
    }

    public static RevealOptions achievementExtra()
    {
        RevealOptions extra = achievementBase();
        // Clearing without adding leaves no particle effects, while the base text size and timings
        // stay.
        extra.particleEffects.clear();
        return extra;
    }

    private static final int[] MoonshotPalette = new int[] { 0xFFFFFFFF, 0xFFE9B576, 0xFFECDDBC };
    public static RevealOptions heartsMoonshot()
    {
        // Built from the plain constructor, so it keeps the default timings but not
        // achievementBase's shimmer; its own palette is added below.
        RevealOptions moonshot = new RevealOptions();
        moonshot.textSizePx = Resources.dimenPx(R.dimen.moonshot_reveal_text_size);
        moonshot.textLineHeightMultiple = 0.85f;
        moonshot.textSpacingPx = AndroidUtils.dpToPx(10);

        moonshot.particleEffects.add(ambientShimmer(MoonshotPalette));

        moonshot.backgroundDrawableResId = R.drawable.reveal_image_background;

        return moonshot;
    }

    public static RevealOptions expertUnlocked()
    {
        // Has no particle effects at all, only its own text size, spacing and the image
        // background.
        RevealOptions expert = new RevealOptions();
        expert.textSizePx = Resources.dimenPx(R.dimen.expert_unlocked_reveal_text_size);
        expert.textSpacingPx = AndroidUtils.dpToPx(15);
        expert.backgroundDrawableResId = R.drawable.reveal_image_background;
        return expert;
    }

    // A shared method to create the shimmer effect for the view. The colors of the sparks
    // come from the given palette.
    private static StarTwinkleParticleEffect ambientShimmer(int[] palette)
    {
        // Every preset with particles goes through here, so the numeric parameters below are
        // shared by all of them; only the palette differs between presets.
        List<ParticleImage> particleImage = ParticleImage.sparks(palette);

        return new StarTwinkleParticleEffect(particleImage,
                40,
                750,
                Resources.dimenPx(R.dimen.reveal_shimmer_field_size),
                0.15f, 0.08f,
                1000, 450,
                AndroidUtils.dpToPx(5), AndroidUtils.dpToPx(3),
                0.62831855f,   // 36 degrees in radians
                0.62831855f);
    }

    public float getTextSizePx()
    {
        return textSizePx;
    }

    public void setTextSizePx(float textSizePx)
    {
        this.textSizePx = textSizePx;
    }

    public long getEnterExitAnimationDurationMs()
    {
        return enterExitAnimationDurationMs;
    }

    public void setEnterExitAnimationDurationMs(long enterExitAnimationDurationMs)
    {
        this.enterExitAnimationDurationMs = enterExitAnimationDurationMs;
    }

    public long getLingerDurationMs()
    {
        return lingerDurationMs;
    }

    public void setLingerDurationMs(long lingerDurationMs)
    {
        this.lingerDurationMs = lingerDurationMs;
    }

    public float getTextSpacingPx()
    {
        return textSpacingPx;
    }

    public void setTextSpacingPx(float textSpacingPx)
    {
        this.textSpacingPx = textSpacingPx;
    }

    public float getTextSlideDistancePx()
    {
        return textSlideDistancePx;
    }

    public void setTextSlideDistancePx(float distance)
    {
        this.textSlideDistancePx = distance;
    }

    public float getTextLineHeightMultiple()
    {
        return textLineHeightMultiple;
    }

    public void setTextLineHeightMultiple(float textLineHeightMultiple)
    {
        this.textLineHeightMultiple = textLineHeightMultiple;
    }

    public int getLabelBackgroundDrawableResId()
    {
        return labelBackgroundDrawableResId;
    }

    public void setLabelBackgroundDrawableResId(int labelBackgroundDrawableResId)
    {
        this.labelBackgroundDrawableResId = labelBackgroundDrawableResId;
    }

    public float getLabelBackgroundAlpha()
    {
        return labelBackgroundAlpha;
    }

    public void setLabelBackgroundAlpha(float labelBackgroundAlpha)
    {
        this.labelBackgroundAlpha = labelBackgroundAlpha;
    }

    public float getLabelBackgroundPaddingXPx()
    {
        return labelBackgroundPaddingXPx;
    }

    public void setLabelBackgroundPaddingXPx(float labelBackgroundPaddingXPx)
    {
        this.labelBackgroundPaddingXPx = labelBackgroundPaddingXPx;
    }

    public float getLabelBackgroundPaddingYPx()
    {
        return labelBackgroundPaddingYPx;
    }

    public void setLabelBackgroundPaddingYPx(float labelBackgroundPaddingYPx)
    {
        this.labelBackgroundPaddingYPx = labelBackgroundPaddingYPx;
    }

    /**
     * Returns the live list, not a copy, so adding to it changes these options.
     */
    public List<RevealParticleEffect> getParticleEffects()
    {
        return particleEffects;
    }

    /**
     * Replaces the list reference; the caller's list is then shared, so later changes to it show
     * up here.
     */
    public void setParticleEffects(List<RevealParticleEffect> particleEffects)
    {
        this.particleEffects = particleEffects;
    }

    public int getBackgroundDrawableResId()
    {
        return backgroundDrawableResId;
    }

    public void setBackgroundDrawableResId(int backgroundDrawableResId)
    {
        this.backgroundDrawableResId = backgroundDrawableResId;
    }

    public float getBackgroundAlpha()
    {
        return backgroundAlpha;
    }

    public void setBackgroundAlpha(float backgroundAlpha)
    {
        this.backgroundAlpha = backgroundAlpha;
    }

    /**
     * Read by RevealMessageFragment.showRevealMessage, which plays it right after the fragment is
     * added when it is not null.
     */
    public SoundEffect getSound()
    {
        return sound;
    }

    public void setSound(SoundEffect sound)
    {
        this.sound = sound;
    }
}
