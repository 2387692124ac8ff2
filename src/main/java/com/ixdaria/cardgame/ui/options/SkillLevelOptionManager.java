/*
 * Drives a four-option skill level picker: inflate loads the layout, bind wires the easy, medium,
 * hard and expert rows each to its own SkillLevelStateManager, and a shared click listener routes
 * taps to applySelection, which updates every row and reports the level to the delegate. The
 * chosen level and the expert lock flag live in the injected AppKeyValueStore, which must be
 * present before inflate because bind and expertLockedText read it. The explanation label joins a
 * bold lock message with the configured explanation text and is rebuilt when a setting changes
 * after inflation. destroy detaches the click listeners and stops later setters from refreshing
 * the label.
 */
package com.ixdaria.cardgame.ui.options;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.cardgame.AiLevel;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;

/**
 * Manages the inflated skill level selector, handling selection state, disabled visuals, and
 * explanatory text updates.
 */
public final class SkillLevelOptionManager {

    /**
     * Receives the level after each selection, both from taps and from the initial selection
     * applied while binding.
     */
    public interface Delegate {
        void onSkillLevelDidChange(@NonNull AiLevel newLevel);
    }

    /**
     * Supplies the win count that expertLockedText compares with the stored remaining wins to
     * decide whether the message says more.
     */
    public interface WinsToUnlockExpertProvider {
        int winsToUnlockExpert();
    }

    private final Context context;

    private Delegate delegate;

    private ViewGroup easyView;
    private ViewGroup mediumView;
    private ViewGroup hardView;
    private ViewGroup expertView;

    private TextView explanationLabel;

    /**
     * One state manager per row; they are created in bind, so they stay null until inflate runs,
     * and applySelection depends on them.
     */
    private SkillLevelStateManager easyManager;
    private SkillLevelStateManager mediumManager;
    private SkillLevelStateManager hardManager;
    private SkillLevelStateManager expertManager;

    /**
     * These may be set before or after inflate; if no explanation text was set, bind falls back to
     * the label's text from the layout.
     */
    private boolean showExplanation = true;
    private String explanationText = null;

    private AppKeyValueStore appKeyValueStore;
    private WinsToUnlockExpertProvider winsToUnlockExpertProvider;
    /**
     * Non-null only between inflate and destroy; the setters use it to decide whether a label
     * refresh is possible.
     */
    private View rootView;

    public SkillLevelOptionManager(@NonNull Context context) {
        this.context = context;

        // The store has to be supplied before inflate, since bind dereferences it without a null
        // check.
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "WinsToUnlockExpertProvider", "winsToUnlockExpertProvider");
    }

    // region configuration

    public void setDelegate(@Nullable Delegate delegate) {
        this.delegate = delegate;
    }

    public void setShowExplanation(boolean show) {
        this.showExplanation = show;
        if (rootView != null) {
            updateExplanationLabelText();
        }
    }

    public void setExplanationText(@Nullable String explanationText) {
        this.explanationText = explanationText;
        // A null value is stored but triggers no refresh, so the label keeps its current text
        // until another setting rebuilds it.
        if (rootView != null && explanationText != null) {
            updateExplanationLabelText();
        }
    }

    // endregion

    // region view inflation

    public View inflate(@NonNull ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false, so parent only supplies layout parameters and the caller must add
        // the returned view itself.
        View view = inflater.inflate(R.layout.skill_level_layout, parent, false);
        rootView = view;
        bind(view);
        return view;
    }

    public void setWinsToUnlockExpertProvider(@Nullable WinsToUnlockExpertProvider provider) {
        this.winsToUnlockExpertProvider = provider;
        if (rootView != null) {
            updateExplanationLabelText();
        }
    }

    private void bind(@NonNull View root) {
        easyView = root.findViewById(R.id.easyView);
        mediumView = root.findViewById(R.id.mediumView);
        hardView = root.findViewById(R.id.hardView);
        expertView = root.findViewById(R.id.expertView);
        explanationLabel = root.findViewById(R.id.explanationLabel);

        // Capturing the layout's label text here keeps the first rebuild of the label from wiping
        // it out.
        if (explanationText == null) {
            explanationText = explanationLabel.getText() != null ? explanationLabel.getText().toString() : null;
        }

        easyManager = new SkillLevelStateManager(easyView, AiLevel.Easy);
        mediumManager = new SkillLevelStateManager(mediumView, AiLevel.Medium);
        hardManager = new SkillLevelStateManager(hardView, AiLevel.Hard);
        expertManager = new SkillLevelStateManager(expertView, AiLevel.Expert);

        // The lock is applied before any selection because a disabled manager ignores setSelected,
        // so a locked Expert row never appears selected.
        boolean expertLocked = appKeyValueStore.getBoolean("ExpertAILevelLocked");
        expertManager.setDisabled(expertLocked);

        updateExplanationLabelText();

        View.OnClickListener clickListener = v -> {
            // Each listener sits on a row root, so the clicked view is one of the four ViewGroups
            // and managerForRoot matches it by identity.
            SkillLevelStateManager manager = managerForRoot((ViewGroup) v);
            if (manager == null) {
                return;
            }
            // A tap on a locked row shows the alert and leaves the current selection and the
            // stored level untouched.
            if (manager.isDisabled()) {
                presentLockedAlert();
                return;
            }
            applySelection(manager.getLevel(), true, true);
        };

        easyView.setOnClickListener(clickListener);
        mediumView.setOnClickListener(clickListener);
        hardView.setOnClickListener(clickListener);
        expertView.setOnClickListener(clickListener);

        // The stored int is an index into AiLevel.values(), so it must follow enum order; an index
        // outside the array throws ArrayIndexOutOfBoundsException. If the stored level is Expert
        // while Expert is locked, no row ends up selected.
        AiLevel storedLevel = AiLevel.values()[appKeyValueStore.getInt("ASDifficultyKey")];
        // The initial selection is neither animated nor written back, but the delegate is still
        // told the level.
        applySelection(storedLevel, false, false);
    }

    /**
     * Every row is updated, so only the matching row can become selected and the rest deselect.
     * When persist is true, the level's intValue is saved under the same key bind reads. The
     * delegate is notified on both paths.
     */
    private void applySelection(@NonNull AiLevel level, boolean animate, boolean persist) {
        easyManager.setSelected(level == AiLevel.Easy, animate);
        mediumManager.setSelected(level == AiLevel.Medium, animate);
        hardManager.setSelected(level == AiLevel.Hard, animate);
        expertManager.setSelected(level == AiLevel.Expert, animate);

        if (persist) {
            appKeyValueStore.setInt("ASDifficultyKey", level.intValue());
            if (delegate != null) {
                delegate.onSkillLevelDidChange(level);
            }
        } else {
            if (delegate != null) {
                delegate.onSkillLevelDidChange(level);
            }
        }
    }

    /**
     * Builds the label as the bold lock message followed by a space and the base text. For
     * example, with Expert locked, 3 wins stored and a provider returning 5, the bold part reads
     * Win 3 more games against Advanced opponents to unlock Expert. When the explanation is
     * hidden, the label is emptied rather than hidden.
     */
    private void updateExplanationLabelText() {
        if (explanationLabel == null) {
            return;
        }
        if (!showExplanation) {
            explanationLabel.setText("");
            return;
        }
        String baseText = explanationText != null ? explanationText : "";
        String lockedText = expertLockedText();
        if (lockedText != null && !lockedText.isEmpty()) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            int start = builder.length();
            builder.append(lockedText);
            int end = builder.length();
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the bold style from spreading onto the text appended
            // after it.
            builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (!baseText.isEmpty()) {
                builder.append(" ");
                builder.append(baseText);
            }
            explanationLabel.setText(builder);
        } else {
            explanationLabel.setText(baseText);
        }
        explanationLabel.requestLayout();
    }

    private void presentLockedAlert() {
        String message = expertLockedText();
        // When Expert is not locked, the message is null and the dialog shows only the fixed
        // sentence.
        if (message == null) {
            message = "";
        }
        new AlertDialog.Builder(context)
                .setTitle("Expert Locked")
                .setMessage("Expert skill level is currently locked. " + message)
                .setPositiveButton("OK", null)
                .show();
    }

    @Nullable
    private SkillLevelStateManager managerForRoot(@NonNull ViewGroup root) {
        if (root == easyView) {
            return easyManager;
        } else if (root == mediumView) {
            return mediumManager;
        } else if (root == hardView) {
            return hardManager;
        } else if (root == expertView) {
            return expertManager;
        }
        return null;
    }

    @Nullable
    public String expertLockedText() {
        // Returns null when Expert is unlocked, and callers treat that as having no lock message.
        if (!appKeyValueStore.getBoolean("ExpertAILevelLocked")) {
            return null;
        }
        int wins = appKeyValueStore.getInt("UnlockExpertWinsRemaining");
        // Without a provider, required equals wins, so more is never added. Example: wins 1 and
        // required 4 gives Win 1 more game against Advanced opponents to unlock Expert, while wins
        // 0 uses the plural games.
        int required = winsToUnlockExpertProvider != null
                ? winsToUnlockExpertProvider.winsToUnlockExpert()
                : wins;
        boolean needsMore = wins < required;
        String prefix = "Win " + wins;
        if (needsMore) {
            prefix += " more";
        }
        prefix += " game" + (wins == 1 ? "" : "s") + " against Advanced opponents to unlock Expert.";
        return prefix;
    }

    // endregion

    public void setAppKeyValueStore(@NonNull AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    /**
     * Only the listeners and rootView are cleared; the managers and the label reference remain,
     * but the setters stop refreshing because rootView is null.
     */
    public void destroy() {
        if (easyView != null) {
            easyView.setOnClickListener(null);
        }
        if (mediumView != null) {
            mediumView.setOnClickListener(null);
        }
        if (hardView != null) {
            hardView.setOnClickListener(null);
        }
        if (expertView != null) {
            expertView.setOnClickListener(null);
        }
        rootView = null;
    }

    /**
     * Holds the look of one row: selection drives the root's selected state and its
     * TransitionDrawable background, while disabling grays and fades the row, shows the optional
     * lock icon and forces it to be deselected.
     */
    public static final class SkillLevelStateManager {
        private static final int BG_TRANSITION_MS = 250;
        /**
         * Zero saturation renders the row image in grayscale while disabled; one filter instance
         * serves every row.
         */
        private static final ColorMatrixColorFilter GRAYSCALE_FILTER;

        static {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0f);
            GRAYSCALE_FILTER = new ColorMatrixColorFilter(matrix);
        }

        private final ViewGroup root;
        private final ImageView imageView;
        private final ImageView lockView;
        private final AiLevel level;
        private boolean disabled = false;
        private boolean selected = false;
        private TransitionDrawable backgroundTransition;

        /**
         * An ImageView with id imageView is required and IllegalStateException is thrown if it is
         * missing; the lock icon is optional and starts hidden.
         */
        public SkillLevelStateManager(@NonNull ViewGroup root, @NonNull AiLevel level) {
            this.root = root;
            this.level = level;
            this.imageView = requireImageView(root, R.id.imageView);
            this.lockView = findImageView(root, R.id.lockView);
            if (lockView != null) {
                lockView.setVisibility(View.GONE);
            }

            Drawable background = root.getBackground();
            if (background instanceof TransitionDrawable) {
                // mutate gives this row its own drawable state, so running its transition does not
                // affect other views that share the same background resource.
                backgroundTransition = (TransitionDrawable) background.mutate();
                backgroundTransition.resetTransition();
            } else {
                backgroundTransition = null;
            }

            updateAppearance(false);
        }

        public AiLevel getLevel() {
            return level;
        }

        public boolean isDisabled() {
            return disabled;
        }

        public void setDisabled(boolean disabled) {
            this.disabled = disabled;
            if (disabled) {
                // Disabling clears selection and rewinds the background to its first layer, so a
                // row that is enabled again starts out looking unselected.
                selected = false;
                if (backgroundTransition != null) {
                    backgroundTransition.resetTransition();
                }
            }
            updateAppearance(false);
        }

        public void setSelected(boolean selected, boolean animate) {
            // Requests are ignored while disabled, and an unchanged value skips the redraw so
            // repeated calls do not restart the animation.
            if (disabled) {
                return;
            }
            boolean changed = this.selected != selected;
            this.selected = selected;
            if (changed) {
                updateAppearance(animate);
            }
        }

        private void updateAppearance(boolean animate) {
            root.setSelected(!disabled && selected);

            if (!disabled) {
                if (backgroundTransition != null) {
                    // Animated changes run the 250 ms transition forward to select and in reverse
                    // to deselect. Unanimated changes reset and then jump to the final layer with
                    // a zero-length transition.
                    if (animate) {
                        if (selected) {
                            backgroundTransition.startTransition(BG_TRANSITION_MS);
                        } else {
                            backgroundTransition.reverseTransition(BG_TRANSITION_MS);
                        }
                    } else {
                        backgroundTransition.resetTransition();
                        if (selected) {
                            backgroundTransition.startTransition(0);
                        }
                    }
                }
            }

            if (lockView != null) {
                lockView.setVisibility(disabled ? View.VISIBLE : View.GONE);
            }

            if (disabled) {
                imageView.setColorFilter(GRAYSCALE_FILTER);
                imageView.setAlpha(0.7f);
                root.setAlpha(0.7f);
            } else {
                imageView.clearColorFilter();
                imageView.setAlpha(1.0f);
                root.setAlpha(1.0f);
            }
        }

        /**
         * Used for required children; the message carries the numeric id and the root's toString
         * to help locate the layout.
         */
        private static ImageView requireImageView(ViewGroup root, int id) {
            View view = root.findViewById(id);
            if (!(view instanceof ImageView)) {
                throw new IllegalStateException("Expected ImageView with id " + id + " inside " + root);
            }
            return (ImageView) view;
        }

        @Nullable
        private static ImageView findImageView(ViewGroup root, int id) {
            View view = root.findViewById(id);
            return view instanceof ImageView ? (ImageView) view : null;
        }
    }
}
