/*
 * Hosts the skill level picker inside an androidx preference screen. warmUp creates a
 * SkillLevelOptionManager and inflates its view once, and onBindViewHolder moves that same view
 * into the row's container, so the picker keeps its state across rebinds. warmUpAndPreRender runs
 * measure, layout and drawing ahead of time at a given size. onDetached destroys the manager so
 * the next bind builds a fresh one, and the value methods make sure an int level is persisted,
 * with Hard as the default.
 */
package com.ixdaria.cardgame.ui.options;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.ixdaria.cardgame.AiLevel;
import com.ixdaria.cardgame.ui.R;

/**
 * Preference that embeds {@link SkillLevelOptionManager} inside a preference screen.
 */
public final class SkillLevelPreference extends Preference {

    private SkillLevelOptionManager optionManager;
    private View optionView;

    public SkillLevelPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SkillLevelPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SkillLevelPreference(Context context) {
        super(context);
    }

    /**
     * Does nothing while both the manager and the view exist. The FrameLayout only provides layout
     * parameters, because inflate does not attach the view to it.
     */
    public void warmUp() {
        if (optionManager != null && optionView != null) {
            return;
        }
        optionManager = new SkillLevelOptionManager(getContext());
        ViewGroup placeholder = new FrameLayout(getContext());
        optionView = optionManager.inflate(placeholder);
    }

    public void warmUpAndPreRender(int widthPx, int heightPx) {
        warmUp();
        if (optionView == null) {
            return;
        }

        int widthSpec = View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(heightPx, View.MeasureSpec.EXACTLY);
        optionView.measure(widthSpec, heightSpec);
        optionView.layout(0, 0, optionView.getMeasuredWidth(), optionView.getMeasuredHeight());

        // Math.max keeps both sizes at 1 or more because Bitmap.createBitmap rejects zero
        // dimensions; the bitmap is dropped after drawing.
        Bitmap cache = Bitmap.createBitmap(Math.max(1, optionView.getMeasuredWidth()),
                Math.max(1, optionView.getMeasuredHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cache);
        optionView.draw(canvas);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The preference layout must contain a FrameLayout with id skillLevelContainer.
        FrameLayout container = (FrameLayout) holder.findViewById(R.id.skillLevelContainer);

        warmUp();

        // Ensure the inflated view is not currently parented elsewhere.
        ViewParent parent = optionView.getParent();
        if (parent instanceof FrameLayout) {
            ((FrameLayout) parent).removeView(optionView);
        }

        // Clearing the container removes any views left from an earlier bind of this holder.
        container.removeAllViews();
        container.addView(optionView);

        // Posting waits until the container has been laid out; the pass is skipped while the size
        // is still zero or after onDetached has cleared optionView.
        container.post(() -> {
            int width = container.getWidth();
            int height = container.getHeight();
            if (optionView != null && width > 0 && height > 0) {
                int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
                optionView.measure(widthSpec, heightSpec);
                optionView.layout(0, 0, width, height);
            }
        });
    }

    @Override
    public void onDetached() {
        // After this, the next bind goes through warmUp again and builds a new manager and view.
        if (optionManager != null) {
            optionManager.destroy();
            optionManager = null;
        }
        optionView = null;
        super.onDetached();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Falls back to the Hard level's int value when the attribute is missing.
        return a.getInt(index, AiLevel.Hard.intValue());
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        int defaultLevel = AiLevel.Hard.intValue();
        if (defaultValue instanceof Number) {
            defaultLevel = ((Number) defaultValue).intValue();
        }
        int stored = getPersistedInt(defaultLevel);
        // The value is written only when the key is absent, so an existing stored level is never
        // overwritten. For a fresh key, Hard is stored unless the XML supplies another number.
        if (shouldPersist() && getSharedPreferences() != null && !getSharedPreferences().contains(getKey())) {
            persistInt(stored);
        }
    }

    /**
     * Null until warmUp or a bind has run, and null again after onDetached.
     */
    public SkillLevelOptionManager getOptionManager() {
        return optionManager;
    }
}
