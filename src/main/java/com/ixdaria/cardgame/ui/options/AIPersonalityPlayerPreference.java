/*
 * A preference row that shows the AI personality for one relative player position. The position is
 * read once from the XML attribute when the row is built. Each bind clears the row's container,
 * inflates a new player layout into it and shows the personality found for that position, falling
 * back to the database's custom personality. refreshPersonality later updates the most recently
 * bound layout, optionally with animation, and does nothing before the first bind.
 */
package com.ixdaria.cardgame.ui.options;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.preference.PreferenceViewHolder;

import com.ixdaria.android.preference.DisclosurePreference;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.aipersonalities.AIPersonality;
import com.ixdaria.cardgame.ui.aipersonalities.AIPersonalityDatabase;
import com.ixdaria.cardgame.ui.aipersonalities.AIPersonalityPlayerLayout;
import com.ixdaria.dependencies.DependencyInjector;

public class AIPersonalityPlayerPreference extends DisclosurePreference {

    private AIPersonalityDatabase aiPersonalityDatabase;
    /**
     * Layout inflated by the latest bind; it stays null until then, which is how
     * refreshPersonality knows there is nothing to update.
     */
    private AIPersonalityPlayerLayout playerLayout;

    /**
     * Null when the row is created without attributes; otherwise decoded from the
     * relativePlayerPosition attribute, with 0 passed to fromIntValue when the attribute is
     * absent.
     */
    private final RelativePlayerPosition relativePlayerPosition;

    public AIPersonalityPlayerPreference(final Context context) {
        this(context, null);

        init();
    }

    public AIPersonalityPlayerPreference(final Context context, final AttributeSet attrs) {
        this(context, attrs, androidx.preference.R.attr.preferenceStyle);

        init();
    }

    public AIPersonalityPlayerPreference(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        setLayoutResource(R.layout.ai_personality_player_preference);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AIPersonalityPlayerPreference, defStyle, 0);
            try {
                relativePlayerPosition = RelativePlayerPosition.fromIntValue(a.getInt(R.styleable.AIPersonalityPlayerPreference_relativePlayerPosition, 0));

            } finally {
                // Recycled in finally so the styled attributes are released even if decoding the
                // position throws.
                a.recycle();
            }
        } else {
            relativePlayerPosition = null;
        }

        init();
    }

    private void init() {
        DependencyInjector.requestInjection(this, "AIPersonalityDatabase", "aiPersonalityDatabase");
    }

    public RelativePlayerPosition getRelativePlayerPosition() {
        return relativePlayerPosition;
    }

    @Override
    public void onBindViewHolder(final PreferenceViewHolder holder) {

        super.onBindViewHolder(holder);

        final ViewGroup layout = (ViewGroup)holder.findViewById(R.id.aiPersonalityContainer);
        if (layout == null) {
            return;
        }

        // Removing the old children first keeps repeated binds from stacking several player
        // layouts in the same container.
        layout.removeAllViews();

        playerLayout = (AIPersonalityPlayerLayout)LayoutInflater.from(getContext()).inflate(R.layout.ai_personality_player_layout, layout, false);

        layout.addView(playerLayout);

        playerLayout.setPersonality(getPersonality());
    }

    protected AIPersonality getPersonality() {
        // The database must already be set here; a position with no stored personality gets the
        // custom personality for that position instead.
        final AIPersonality personality = aiPersonalityDatabase.personalityForPosition(relativePlayerPosition);
        if (personality == null) {
            return aiPersonalityDatabase.customAIPersonality(relativePlayerPosition);
        }

        return personality;
    }

    public void refreshPersonality(final boolean animate) {

        if (playerLayout == null) {
            return;
        }

        playerLayout.setPersonality(getPersonality(), animate);
    }

    public void setAiPersonalityDatabase(final AIPersonalityDatabase aiPersonalityDatabase) {
        this.aiPersonalityDatabase = aiPersonalityDatabase;
    }
}
