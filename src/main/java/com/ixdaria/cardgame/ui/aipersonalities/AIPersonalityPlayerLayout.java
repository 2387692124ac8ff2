/*
 * Shows one AI opponent's avatar, name, skill, personality and extra text, and can cross-fade from
 * one personality to another using two stacked copies of the same content. onFinishInflate looks
 * up both layers' views and makes layer A the shown one. Binding waits until both layers exist, so
 * state set before inflation is stored and applied later by updateView. The animated
 * setPersonality binds the new personality to the hidden layer and fades it in over the shown one;
 * only when the fade ends are layerAActive flipped and the personality stored. Selection is drawn
 * by the view's background when it is a TransitionDrawable, and setSelectedState switches it.
 */
package com.ixdaria.cardgame.ui.aipersonalities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixdaria.cardgame.AiLevel;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.ui.CardGamePlayerImageService;

public class AIPersonalityPlayerLayout extends ConstraintLayout {
    private AIPersonality personality;
    private AiLevel skillLevel;
    /**
     * Drives the selection background: false shows the drawable's first layer, true its second.
     */
    private boolean selectedState;
    /**
     * Applies to the extra-text label on both layers, so a fade never shows it on one layer only.
     */
    private boolean otherLabelHidden;

    /**
     * Outside a fade, exactly one of these two layers is visible at alpha 1 and the other is
     * INVISIBLE.
     */
    private View contentLayerA;
    private View contentLayerB;

    private ImageView avatarImageViewA;
    private TextView nameLabelA;
    private TextView skillLabelA;
    private TextView personalityLabelA;
    private TextView otherLabelA;

    private ImageView avatarImageViewB;
    private TextView nameLabelB;
    private TextView skillLabelB;
    private TextView personalityLabelB;
    private TextView otherLabelB;

    /**
     * Null when the background is not a TransitionDrawable; it is read again on demand because the
     * background can be set after construction.
     */
    private TransitionDrawable selectionBackground;

    /**
     * Says which layer holds the current personality; only the end action of a completed fade
     * flips it.
     */
    private boolean layerAActive;

    /**
     * Used only for animated selection changes; the personality cross-fade uses its own 250 ms.
     */
    private static final int SELECTION_TRANSITION_MS = 100;

    /**
     * Used only when binding a non-null personality, to turn its avatar name into a drawable.
     */
    private CardGamePlayerImageService cardGamePlayerImageService;

    public AIPersonalityPlayerLayout(Context context) {
        super(context);

        init();
    }

    public AIPersonalityPlayerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public AIPersonalityPlayerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    /**
     * Runs from every constructor, before onFinishInflate, so the layer views are still null here
     * and the updateSelectionAppearance call only sets the background.
     */
    private void init() {
        layerAActive = true;
        selectedState = false;
        otherLabelHidden = false;

        DependencyInjector.requestInjection(this, CardGamePlayerImageService.class);

        setClipChildren(true);
        setClipToPadding(true);

        cacheSelectionBackground();
        updateSelectionAppearance(false);
    }

    private void cacheSelectionBackground() {
        Drawable backgroundDrawable = getBackground();
        if (backgroundDrawable instanceof TransitionDrawable) {
            selectionBackground = (TransitionDrawable)backgroundDrawable;
        } else {
            selectionBackground = null;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Read again because the inflated background may differ from the one present in the
        // constructor.
        cacheSelectionBackground();

        contentLayerA = findViewById(R.id.contentLayerA);
        contentLayerB = findViewById(R.id.contentLayerB);

        avatarImageViewA = findViewById(R.id.avatarImageViewA);
        nameLabelA = findViewById(R.id.nameLabelA);
        skillLabelA = findViewById(R.id.skillLabelA);
        personalityLabelA = findViewById(R.id.personalityLabelA);
        otherLabelA = findViewById(R.id.otherLabelA);

        avatarImageViewB = findViewById(R.id.avatarImageViewB);
        nameLabelB = findViewById(R.id.nameLabelB);
        skillLabelB = findViewById(R.id.skillLabelB);
        personalityLabelB = findViewById(R.id.personalityLabelB);
        otherLabelB = findViewById(R.id.otherLabelB);

        // Matches the starting layer state: A shown at alpha 1, B hidden at alpha 0.
        layerAActive = true;

        if (contentLayerA != null) {
            contentLayerA.setAlpha(1f);
            contentLayerA.setVisibility(VISIBLE);
        }

        if (contentLayerB != null) {
            contentLayerB.setAlpha(0f);
            contentLayerB.setVisibility(INVISIBLE);
        }

        // Applies any personality or skill level set before inflation, which updateView skipped
        // while the layers were null.
        updateView();
        applyOtherLabelHidden();
    }

    public AIPersonality getPersonality() {
        return personality;
    }

    public void setPersonality(AIPersonality personality) {
        // Cancelling first stops a pending fade from later storing its older personality and
        // flipping layers over this one.
        cancelFade();

        this.personality = personality;

        updateView();
    }

    private void cancelFade() {
        // Drops a running fade without committing it and shows the active layer alone again.
        if (contentLayerA == null || contentLayerB == null) {
            return;
        }

        contentLayerA.animate().cancel();
        contentLayerB.animate().cancel();

        // The active layer is reset to alpha 1 because a cancelled fade may have left it part-way
        // transparent; the hidden layer's alpha is left as is, since every fade sets it to 0
        // before showing it.
        View activeLayer = layerAActive ? contentLayerA : contentLayerB;
        View inactiveLayer = layerAActive ? contentLayerB : contentLayerA;

        activeLayer.setAlpha(1f);
        activeLayer.setVisibility(VISIBLE);
        inactiveLayer.setVisibility(INVISIBLE);
    }

    public void setPersonality(AIPersonality personality, boolean animated) {
        // Equal personalities are skipped. this.personality changes only when a fade ends, so
        // during a fade this compares against the personality shown before that fade, and that
        // fade is dropped so the shown personality stays.
        if (this.personality == personality || (this.personality != null && personality != null && this.personality.equals(personality))) {
            cancelFade();
            return;
        }

        if (animated) {
            // Before inflation there is nothing to fade, so the plain setter just stores the
            // value.
            if (contentLayerA == null || contentLayerB == null) {
                setPersonality(personality);
                return;
            }

            // Cancelling an earlier fade drops its end action, so layerAActive and
            // this.personality still describe the layer shown before that fade, and the new fade
            // starts from whatever alpha it had reached.
            contentLayerA.animate().cancel();
            contentLayerB.animate().cancel();

            // The content is bound while the layer is still hidden, so the fade never shows stale
            // text from an earlier personality.
            bindStateToInactiveLayer(personality);
            applyOtherLabelHidden();

            View activeLayer = layerAActive ? contentLayerA : contentLayerB;
            View inactiveLayer = layerAActive ? contentLayerB : contentLayerA;

            inactiveLayer.setVisibility(VISIBLE);
            inactiveLayer.setAlpha(0f);

            // Both layers run for the same 250 ms, so at the midpoint each sits at alpha 0.5.
            activeLayer.animate()
                    .alpha(0f)
                    .setDuration(250)
                    .start();

            inactiveLayer.animate()
                    .alpha(1f)
                    .setDuration(250)
                    .withEndAction(() -> {
                        // Runs only if the fade completes; the old layer is hidden and reset to
                        // alpha 1, then becomes the inactive layer.
                        this.personality = personality;

                        activeLayer.setVisibility(INVISIBLE);
                        activeLayer.setAlpha(1f);

                        layerAActive = !layerAActive;

                        // Rebinding picks up changes made during the fade, such as a new skill
                        // level shown for a null personality.
                        bindCurrentStateToActiveLayer();
                        applyOtherLabelHidden();
                    })
                    .start();
        } else {
            setPersonality(personality);
        }
    }

    public AiLevel getSkillLevel() {
        return skillLevel;
    }

    /**
     * Shown only when the personality is null; a personality shows its own skill level. A running
     * fade is not cancelled.
     */
    public void setSkillLevel(AiLevel skillLevel) {
        this.skillLevel = skillLevel;

        updateView();
    }

    public boolean isSelectedState() {
        return selectedState;
    }

    public void setSelectedState(boolean selectedState) {
        // Returning on an unchanged value keeps the background from running a transition toward a
        // state it already shows.
        if (this.selectedState == selectedState) {
            return;
        }

        this.selectedState = selectedState;

        updateSelectionAppearance(true);
    }

    public boolean isOtherLabelHidden() {
        return otherLabelHidden;
    }

    public void setOtherLabelHidden(boolean hidden) {
        if (otherLabelHidden == hidden) {
            return;
        }

        otherLabelHidden = hidden;

        applyOtherLabelHidden();
    }

    private void applyOtherLabelHidden() {
        if (otherLabelA != null) {
            // GONE rather than INVISIBLE, so the ConstraintLayout lays out the other views as if
            // the label were absent.
            otherLabelA.setVisibility(otherLabelHidden ? GONE : VISIBLE);
        }
        if (otherLabelB != null) {
            otherLabelB.setVisibility(otherLabelHidden ? GONE : VISIBLE);
        }
    }

    /**
     * Without animation, resetTransition shows the first layer, and startTransition(0) then jumps
     * straight to the second; with animation the drawable runs toward the second or back to the
     * first over 100 ms.
     */
    private void updateSelectionAppearance(boolean animate) {
        if (selectionBackground == null) {
            cacheSelectionBackground();
        }

        if (selectionBackground == null) {
            return;
        }

        if (!animate) {
            if (selectedState) {
                selectionBackground.resetTransition();
                selectionBackground.startTransition(0);
            } else {
                selectionBackground.resetTransition();
            }
            invalidate();
            return;
        }

        if (selectedState) {
            selectionBackground.startTransition(SELECTION_TRANSITION_MS);
        } else {
            selectionBackground.reverseTransition(SELECTION_TRANSITION_MS);
        }

        invalidate();
    }

    private void bindPersonalityToLayer(AIPersonality personality,
                                        ImageView imageView,
                                        TextView nameLabel,
                                        TextView skillLabel,
                                        TextView personalityLabel,
                                        TextView otherLabel) {
        // If any of these views is missing, the layer is left as it was.
        if (imageView == null || nameLabel == null || skillLabel == null || personalityLabel == null || otherLabel == null) {
            return;
        }

        // A personality shows its own skill level and type display name, e.g. type Depressed gives
        // "Personality: Gloomy". A null personality shows the default avatar, "Custom Player",
        // this view's skillLevel or an empty skill, and empty extra text.
        if (personality != null) {
            imageView.setImageDrawable(cardGamePlayerImageService.getAvatarImage(personality.getAvatarName()));
            nameLabel.setText(personality.getName());
            skillLabel.setText("Skill: " + personality.getSkillLevel().getDisplayName());
            personalityLabel.setText("Personality: " + personality.getType().getDisplayName());
            otherLabel.setText(personality.otherPlayerViewText());
        } else {
            imageView.setImageResource(R.drawable.avatar_default);
            nameLabel.setText("Custom Player");
            skillLabel.setText("Skill: " + (skillLevel != null ? skillLevel.getDisplayName() : ""));
            personalityLabel.setText("Personality: None");
            otherLabel.setText("");
        }
    }

    private void bindCurrentStateToActiveLayer() {
        if (layerAActive) {
            bindPersonalityToLayer(personality,
                    avatarImageViewA,
                    nameLabelA,
                    skillLabelA,
                    personalityLabelA,
                    otherLabelA);
        } else {
            bindPersonalityToLayer(personality,
                    avatarImageViewB,
                    nameLabelB,
                    skillLabelB,
                    personalityLabelB,
                    otherLabelB);
        }
    }

    /**
     * Takes the personality as a parameter because during a fade the target is not yet stored in
     * this.personality.
     */
    private void bindStateToInactiveLayer(AIPersonality personality) {
        if (layerAActive) {
            bindPersonalityToLayer(personality,
                    avatarImageViewB,
                    nameLabelB,
                    skillLabelB,
                    personalityLabelB,
                    otherLabelB);
        } else {
            bindPersonalityToLayer(personality,
                    avatarImageViewA,
                    nameLabelA,
                    skillLabelA,
                    personalityLabelA,
                    otherLabelA);
        }
    }

    /**
     * Also resets the background without animation, so each personality or skill change snaps it
     * to the current selected state.
     */
    private void updateView() {
        if (contentLayerA == null || contentLayerB == null) {
            return;
        }

        bindCurrentStateToActiveLayer();
        applyOtherLabelHidden();

        updateSelectionAppearance(false);
    }

    public void setCardGamePlayerImageService(CardGamePlayerImageService imageService) {
        this.cardGamePlayerImageService = imageService;
    }
}
