package com.ixdaria.cardgame.ui.reveal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.Resources;
import com.ixdaria.android.view.OutlineTextView;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.ads.AdHelper;
import com.ixdaria.cardgame.ui.reveal.particles.RevealParticleEffect;
import com.ixdaria.cardgame.ui.reveal.particles.RevealTextAnchoring;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.ArrayList;
import java.util.List;

/**
 * Transient full-screen overlay that reveals a message, an optional custom view and particle effects.
 */
public class RevealView extends FrameLayout {
    private final RevealOptions options;
    private final View customView;
    private final FrameLayout customViewWrapper;
    private final ImageView background;
    private final OutlineTextView label;
    private final ImageView labelBackground;
    private final FrameLayout particleContainer;
    private final List<InstalledEffect> activeParticleEffects = new ArrayList<>();

    private int lastLaidOutWidth, lastLaidOutHeight;
    /**
     * Cached natural size of the custom view, captured the first time {@link #layoutContents(int, int)}
     * runs, before any ad-driven shrink is applied. Subsequent layout passes reuse these values so the
     * shrink scale isn't compounded across passes.
     */
    private float naturalCustomViewWidth, naturalCustomViewHeight;
    private boolean inProgress;
    private Runnable doneCallback;
    /**
     * True between {@link #present} and the first complete layout pass — animations are deferred
     * until then, otherwise the views would still be at the (0,0) default position when their
     * entry animation runs.
     */
    private boolean animationsPending;
    private AdHelper adHelper;

    /**
     * Scale factor currently applied to the custom view's wrapper by the ad-driven shrink (or 1
     * when no shrink was needed). Recorded by {@link #layoutContents(int, int)} so
     * {@link #performParticleInstall} can report the image size as actually drawn.
     */
    private float customViewShrinkScale = 1.0f;

    private final float textHorizontalMarginPx = AndroidUtils.dpToPx(24.0f);

    /**
     * @param text the message displayed by the reveal.
     * @param customView optional view shown above the message; may be null. An {@link ImageView} is
     *                   switched to {@link ImageView.ScaleType#FIT_CENTER}. When advertising is active
     *                   and it does not fit between the ad trays, it is scaled down to fit.
     * @param options reveal presentation options
     */
    public RevealView(Context context,
                      String text,
                      View customView,
                      RevealOptions options) {
        super(context);
        DependencyInjector.requestInjection(this, AdHelper.class);

        this.options = options;
        this.customView = customView;

        customViewWrapper = new FrameLayout(context);
        // Camera distance for the Y-axis flip of the custom view on entry and exit.
        float densityDpi =
                context.getResources().getDisplayMetrics().densityDpi;
        // Scaling the camera distance by densityDpi keeps the flip's perspective similar across
        // screen densities; a distance that is too small makes the rotating view look distorted
        // mid-flip.
        customViewWrapper.setCameraDistance(AndroidUtils.dpToPx(600.0f) * densityDpi / 72.0f);
        if (customView != null) {
            if (customView instanceof ImageView) {
                ((ImageView) customView).setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            customViewWrapper.addView(customView);
        }

        // Background image behind the custom view; only created when there is a custom view and a
        // background drawable is configured.
        if (customView != null && options.getBackgroundDrawableResId() != 0) {
            background = new ImageView(context);
            background.setImageResource(options.getBackgroundDrawableResId());
            background.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            background = null;
        }

        label = new OutlineTextView(context);
        label.setText(text);
        label.setGravity(Gravity.CENTER);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        // A text size of zero or less falls back to the default dimension.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                options.getTextSizePx() > 0
                        ? options.getTextSizePx()
                        : Resources.dimenPx(R.dimen.reveal_message_text_size));
        label.setTextColor(Color.WHITE);
        label.setStrokeColor(Color.BLACK);
        label.setStrokeWidth(Resources.dimenPx(R.dimen.reveal_message_text_stroke_width));

        // A multiple of exactly 1 leaves the platform's default line spacing untouched.
        if (options.getTextLineHeightMultiple() != 1.0f) {
            label.setLineSpacing(0, options.getTextLineHeightMultiple());
        }

        labelBackground = new ImageView(context);
        if (options.getLabelBackgroundDrawableResId() != 0) {
            labelBackground.setImageResource(options.getLabelBackgroundDrawableResId());
        } else {
            // No drawable: keep the bubble hidden.
            labelBackground.setVisibility(INVISIBLE);
        }
        // FIT_XY stretches the drawable to exactly cover the laid-out bounds.
        labelBackground.setScaleType(ImageView.ScaleType.FIT_XY);

        particleContainer = new FrameLayout(context);

        // Layout order: background (deepest), particles (above background, below text bubble), text
        // bubble, label, custom view (top, visual focus). Centering happens in {@link #layoutContents}.
        if (background != null) {
            addView(background);
        }
        addView(particleContainer);
        addView(labelBackground);
        addView(label);
        if (customView != null) {
            addView(customViewWrapper);
        }
    }

    public void present() {
        // Animations start on the next layout pass, not here, because child positions are unknown
        // until then.
        inProgress = true;
        animationsPending = true;
        requestLayout();
    }

    /**
     * Registers a single callback that runs once the reveal has fully completed and torn down —
     * after lingerDuration, after the exit animation, and after {@link #stopAndCleanup()} has
     * hidden the view. Only one callback at a time; subsequent calls overwrite prior.
     */
    public void setDoneCallback(Runnable callback) {
        this.doneCallback = callback;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = right - left;
        int h = bottom - top;
        // Passes before present(), or with an empty size, do nothing, so animationsPending stays
        // set until the first pass that has a real size.
        if (w <= 0 || h <= 0 || !inProgress) return;
        layoutContents(w, h);

        // Order matters: layoutContents must run first so positions, the focal point and the
        // label's slide start exist before the initial state is applied and the particles are
        // installed.
        if (animationsPending) {
            animationsPending = false;
            applyInitialAnimationState();
            for (RevealParticleEffect effect : options.getParticleEffects()) {
                installParticles(effect);
            }
            runEntryAnimation();
        }
    }

    /**
     * Resolves the customView's pre-shrink natural size. Prefers explicit positive
     * {@link android.view.ViewGroup.LayoutParams} dimensions; falls back to a {@code measure(0, 0)}
     * pass that honors the view's intrinsic content size. A final fallback uses 100dp square to avoid
     * zero-sized layouts.
     */
    private PointF resolvedCustomViewSize() {
        if (customView == null) return new PointF(0, 0);
        ViewGroup.LayoutParams lp = customView.getLayoutParams();
        if (lp != null && lp.width > 0 && lp.height > 0) {
            return new PointF(lp.width, lp.height);
        }
        customView.measure(
                MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        float w = customView.getMeasuredWidth();
        float h = customView.getMeasuredHeight();
        if (w > 0 && h > 0) {
            return new PointF(w, h);
        }
        float fallback = AndroidUtils.dpToPx(100.0f);
        return new PointF(fallback, fallback);
    }

    private void layoutContents(int width, int height) {
        lastLaidOutWidth = width;
        lastLaidOutHeight = height;

        // Particle container spans the full view bounds.
        layoutChild(particleContainer, 0, 0, width, height);

        int contentL = getPaddingLeft();
        int contentT = getPaddingTop();
        // Clamped so padding wider than the view yields an empty content box instead of negative
        // sizes.
        int contentW = Math.max(0, width - contentL - getPaddingRight());
        int contentH = Math.max(0, height - contentT - getPaddingBottom());

        // Pre-measure the message text at the available width so we know its height before centering the
        // group vertically.
        int labelMaxW = (int) Math.max(0, contentW - 2 * textHorizontalMarginPx);
        label.measure(
                MeasureSpec.makeMeasureSpec(labelMaxW, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int labelW = label.getMeasuredWidth();
        int labelH = label.getMeasuredHeight();

        boolean hasCustomView = (customView != null);

        // Capture the custom view's natural (un-shrunk) size on the first layout pass only. Subsequent
        // passes reuse these values, so feeding a shrunk height back into the spacing formula never
        // compounds.
        if (hasCustomView && naturalCustomViewWidth == 0) {
            PointF size = resolvedCustomViewSize();
            naturalCustomViewWidth = size.x;
            naturalCustomViewHeight = size.y;
        }

        float customW = hasCustomView ? naturalCustomViewWidth : 0;
        float customH = hasCustomView ? naturalCustomViewHeight : 0;

        // While ads are shown, uniformly shrink only the custom view so that it, the spacing and the
        // label fit between the top and bottom ad trays.
        customViewShrinkScale = 1.0f;
        if (hasCustomView && adHelper != null && adHelper.isAdvertisingActive()) {
            // Example: contentH 1800, trays 150 each, spacing 40, labelH 110 gives 1800 - (300 +
            // 40 + 110) = 1350. A 1500-tall view is then scaled by 0.9.
            float verticalSpaceBetweenTrays =
                    contentH
                            - (
                            2 * Resources.dimenPx(R.dimen.banner_ad_tray_height)
                                    + options.getTextSpacingPx()
                                    + labelH);
            // No shrink when there is no room at all (space <= 0) or when the view already fits.
            if (verticalSpaceBetweenTrays > 0 && customH > verticalSpaceBetweenTrays) {
                customViewShrinkScale = verticalSpaceBetweenTrays / customH;
                customW *= customViewShrinkScale;
                customH = verticalSpaceBetweenTrays;
            }
        }

        // Spacing here includes the custom view's (possibly shrunk) height, so adding it to topY
        // moves the label below the image.
        float spacing = hasCustomView ? customH + options.getTextSpacingPx() : 0;
        float totalH = (hasCustomView ? spacing + labelH : labelH);
        // When the group is taller than the content box, topY lands above contentT and the group
        // overflows equally at the top and bottom.
        float topY = contentT + (contentH - totalH) / 2f;

        if (hasCustomView) {
            // The wrapper is laid out at natural size but centered on the shrunk slot. Scaling
            // around its default center pivot then draws it exactly within [topY, topY + customH].
            // Example: natural 1500, customH 1350 gives cy = topY - 75, and the 0.9 scale draws
            // 675 above and below the center. Changing the pivot breaks this.
            float cx = contentL + (contentW - naturalCustomViewWidth) / 2f;
            float cy = topY + (customH - naturalCustomViewHeight) / 2f;
            layoutChild(customViewWrapper,
                    (int) cx, (int) cy, (int) naturalCustomViewWidth, (int) naturalCustomViewHeight);
            // The custom view keeps its natural size; only the wrapper is scaled down.
            layoutChild(customView, 0, 0, (int) naturalCustomViewWidth, (int) naturalCustomViewHeight);
            customViewWrapper.setScaleX(customViewShrinkScale);
            customViewWrapper.setScaleY(customViewShrinkScale);

            // Background is twice the (post-shrink) custom view size, centered on it.
            float bwCx = contentL + contentW / 2f;
            float bwCy = topY + customH / 2f;
            if (background != null) {
                // The post-shrink size is used so the background matches the image as drawn, not
                // the wrapper's natural bounds.
                float bgW = 2 * customW;
                float bgH = 2 * customH;
                layoutChild(background,
                        (int) (bwCx - bgW / 2f), (int) (bwCy - bgH / 2f),
                        (int) bgW, (int) bgH);
            }

            topY += spacing;
        }

        // Text label.
        float labelLeft = contentL + (contentW - labelMaxW) / 2f;
        // The label spans the full labelMaxW so center gravity centers the text. The bubble below
        // uses the narrower measured labelW.
        layoutChild(label, (int) labelLeft, (int) topY, labelMaxW, labelH);

        // Label background. Sized from the message text plus padding, capped to the content width, and
        // centered on the message text's vertical midpoint.
        float bgW = Math.min(labelW + 2 * options.getLabelBackgroundPaddingXPx(), contentW);
        float bgH = labelH + 2 * options.getLabelBackgroundPaddingYPx();
        float bgLeft = contentL + (contentW - bgW) / 2f;
        float bgCenterY = topY + labelH / 2f;
        float bgTop = bgCenterY - bgH / 2f;
        layoutChild(labelBackground,
                (int) bgLeft, (int) bgTop, (int) bgW, (int) bgH);

        // Each effect emitted relative to the focal point it saw at install time. Shifting its
        // container by the difference keeps the particles on the image. Example: installed at
        // (540, 900), now (540, 960), so the container is moved down 60.
        PointF focal = currentFocalPoint();
        for (InstalledEffect installed : activeParticleEffects) {
            if (installed.installedFocalPoint != null) {
                layoutChild(installed.container,
                        (int) (focal.x - installed.installedFocalPoint.x),
                        (int) (focal.y - installed.installedFocalPoint.y),
                        width, height);
            } else {
                // Effects whose delayed install has not run yet stay at the origin with no offset.
                layoutChild(installed.container, 0, 0, width, height);
            }
        }
    }

    private void layoutChild(View child, int left, int top, int width, int height) {
        // Measure to exact dims before laying out.
        child.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        child.layout(left, top, left + width, top + height);
    }

    private PointF currentFocalPoint() {
        if (customView != null) {
            // Center of the custom view's wrapper.
            return new PointF(
                    (customViewWrapper.getLeft() + customViewWrapper.getRight()) / 2f,
                    (customViewWrapper.getTop() + customViewWrapper.getBottom()) / 2f);
        }
        // Without a custom view, the focal point is the center of the padded content box.
        int contentW = lastLaidOutWidth - getPaddingLeft() - getPaddingRight();
        int contentH = lastLaidOutHeight - getPaddingTop() - getPaddingBottom();
        return new PointF(
                getPaddingLeft() + contentW / 2f,
                getPaddingTop() + contentH / 2f);
    }

    /**
     * Where the label slides in from: its laid-out center, moved up by
     * {@link RevealOptions#getTextSlideDistancePx()}.
     */
    private PointF textSlideStartPoint() {
        return new PointF(
                (label.getLeft() + label.getRight()) / 2f,
                (label.getTop() + label.getBottom()) / 2f
                        - options.getTextSlideDistancePx());
    }

    private void installParticles(RevealParticleEffect effect) {
        FrameLayout perEffectContainer = new FrameLayout(getContext());
        // Each effect gets its own full-size container; layoutContents later offsets it to follow the
        // focal point.
        particleContainer.addView(perEffectContainer,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // This is only called from onLayout after layoutContents, so lastLaidOutWidth and
        // lastLaidOutHeight are already set.
        layoutChild(perEffectContainer, 0, 0, lastLaidOutWidth, lastLaidOutHeight);

        InstalledEffect installed = new InstalledEffect(effect, perEffectContainer);
        // Registered before the install runs, so later layout passes size and offset the container
        // even while a delayed install is pending.
        activeParticleEffects.add(installed);

        long installDelay = effect.getInstallDelayMillis();
        if (installDelay > 0) {
            postDelayed(() -> {
                // Skips the install if the reveal was stopped during the delay.
                if (!inProgress) return;
                performParticleInstall(installed);
            }, installDelay);
        } else {
            performParticleInstall(installed);
        }

        // Stop emitting early enough that the last particles live out their full lifetime by the end of
        // the exit animation. Gated on inProgress so a teardown before then skips it.
        long stopDelay = options.getEnterExitAnimationDurationMs() * 2
                + options.getLingerDurationMs()
                - effect.getMaxParticleLifetimeMillis();
        if (stopDelay > 0) {
            postDelayed(() -> {
                if (!inProgress) return;
                effect.stopEmitting(installed.container);
            }, stopDelay);
        }
    }

    /**
     * Installs an effect into its container at the current focal point, passing the custom view's
     * drawn size. Both the immediate and the delayed install paths go through here.
     */
    private void performParticleInstall(InstalledEffect installed) {
        PointF focal = currentFocalPoint();
        // Report the custom view's drawn size (natural × customViewShrinkScale).
        float imageW = (customView != null) ? naturalCustomViewWidth * customViewShrinkScale : 0;
        float imageH = (customView != null) ? naturalCustomViewHeight * customViewShrinkScale : 0;
        // The text start point is set before install() so it is already available when the effect
        // is installed.
        if (installed.effect instanceof RevealTextAnchoring) {
            ((RevealTextAnchoring) installed.effect).setTextStartPoint(textSlideStartPoint());
        }
        // Recorded here so layoutContents can offset the container if the focal point later moves.
        installed.installedFocalPoint = focal;
        installed.effect.install(
                installed.container, focal, imageW, imageH);
    }

    private void applyInitialAnimationState() {
        float slide = options.getTextSlideDistancePx();
        label.setAlpha(0f);
        // The negative translation starts the label at textSlideStartPoint, which is its laid-out
        // center raised by the same distance.
        label.setTranslationY(-slide);
        labelBackground.setAlpha(0f);
        labelBackground.setTranslationY(-slide);
        if (background != null) background.setAlpha(0f);
        if (customView != null) {
            // Start edge-on; the entry animation flips it into view around its vertical axis.
            customViewWrapper.setRotationY(90f);
        }
    }

    private void runEntryAnimation() {
        long dur = options.getEnterExitAnimationDurationMs();
        DecelerateInterpolator decel = new DecelerateInterpolator();
        if (customView != null) {
            customViewWrapper.animate()
                    .rotationY(0f)
                    .setDuration(dur)
                    .setInterpolator(decel)
                    .start();
        }
        labelBackground.animate()
                .alpha(options.getLabelBackgroundAlpha())
                .translationY(0f)
                .setDuration(dur)
                .setInterpolator(decel)
                .start();
        if (background != null) {
            background.animate()
                    .alpha(options.getBackgroundAlpha())
                    .setDuration(dur)
                    .setInterpolator(decel)
                    .start();
        }
        label.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(dur)
                .setInterpolator(decel)
                .withEndAction(() -> {
                    // Without this check, a reveal stopped during entry would still schedule its
                    // exit.
                    if (!inProgress) return;
                    scheduleExit();
                })
                .start();
    }

    private void scheduleExit() {
        postDelayed(() -> {
            if (!inProgress) return;
            runExitAnimation();
        }, options.getLingerDurationMs());
    }

    private void runExitAnimation() {
        long dur = options.getEnterExitAnimationDurationMs();
        AccelerateInterpolator accel = new AccelerateInterpolator();
        float slide = options.getTextSlideDistancePx();
        if (customView != null) {
            customViewWrapper.animate()
                    .rotationY(-90f)
                    .setDuration(dur)
                    .setInterpolator(accel)
                    .start();
        }
        labelBackground.animate()
                .alpha(0f)
                .translationY(-slide)
                .setDuration(dur)
                .setInterpolator(accel)
                .start();
        if (background != null) {
            background.animate()
                    .alpha(0f)
                    .setDuration(dur)
                    .setInterpolator(accel)
                    .start();
        }
        label.animate()
                .alpha(0f)
                .translationY(-slide)
                .setDuration(dur)
                .setInterpolator(accel)
                .withEndAction(this::stopAndCleanup)
                .start();
    }

    /**
     * Immediately stops the reveal: halts any in-flight animators and hides the view. Safe to call
     * multiple times. Used both at the natural end of the lifecycle (the exit-animation end action)
     * and when the view is torn down early.
     */
    public void stopAndCleanup() {
        // The inProgress flag makes repeated calls no-ops and also cancels pending delayed
        // installs, emitter stops and the exit.
        if (!inProgress) return;
        inProgress = false;
        customViewWrapper.animate().cancel();
        label.animate().cancel();
        labelBackground.animate().cancel();
        if (background != null) {
            background.animate().cancel();
        }
        // The view is hidden, not removed from its parent.
        setVisibility(INVISIBLE);
        // Run the done callback once, after a short delay.
        Runnable cb = doneCallback;
        if (cb != null) {
            // Cleared before posting so the callback runs at most once, even if a new callback is
            // set afterwards.
            doneCallback = null;
            AndroidUtils.runOnMainLooperAfterDelay(cb, 0.1f);
        }
    }

    // Public "set" methods below this point.

    /**
     * Supplies the {@link AdHelper} consulted at layout time to detect whether advertising is
     * active — and therefore whether the reveal image needs shrinking. Null disables the ad-aware
     * shrink.
     */
    public void setAdHelper(AdHelper adHelper) {
        this.adHelper = adHelper;
    }

    // Private classes below this point.

    /**
     * Per-installed-effect record: the effect and the container holding its particles.
     * {@link #installedFocalPoint} is the focal point at install time, used to offset the container
     * when the focal point moves on later layout passes; {@code null} until the effect is installed
     * (e.g. while a delayed install is pending).
     */
    private static class InstalledEffect {
        final RevealParticleEffect effect;
        final FrameLayout container;
        PointF installedFocalPoint;

        InstalledEffect(RevealParticleEffect effect, FrameLayout container) {
            this.effect = effect;
            this.container = container;
        }
    }

}
