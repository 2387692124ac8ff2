/*
 * An image button that shows a card suit on a white game-button background whose drawable depends
 * on the button size. The size comes from the gameButtonSize XML attribute or from setSize and
 * defaults to Medium. Each size change reruns setup, which rebuilds a pressed/normal background
 * from a fixed name-to-resource table. setSuit puts a 24dp suit icon on the button, and disabling
 * the button greys its background.
 */
package com.ixdaria.cardgame.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.R;
import com.ixdaria.cardgame.Suit;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SuitButton extends AppCompatImageButton {

    /**
     * Maps built resource names to drawable ids. Every size needs both a plain entry and a
     * _highlighted entry here, because setup unboxes each lookup result into an int.
     */
    private static final Map<String, Integer> ResourceIdsByName = new HashMap<String, Integer>() {
        {
            put("white_game_button_highlighted", R.drawable.white_game_button_highlighted);
            put("white_game_button_large_highlighted", R.drawable.white_game_button_large_highlighted);

            put("white_game_button_large", R.drawable.white_game_button_large);

            put("white_game_button_small_highlighted", R.drawable.white_game_button_small_highlighted);

            put("white_game_button_small", R.drawable.white_game_button_small);

            put("white_game_button", R.drawable.white_game_button);
        }
    };

    private Context context;

    private Resources resources;

    private GameButtonSize size;

    public SuitButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.resources = context.getResources();
        this.size = GameButtonSize.Medium;

        readAttrs(context, attrs);

        setup();
    }

    public SuitButton(Context context) {
        super(context);
        this.context = context;
        this.resources = context.getResources();
        this.size = GameButtonSize.Medium;

        setup();
    }

    protected void readAttrs(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.GameButton, 0, 0);

        String buttonSize = typedArray.getString(R.styleable.GameButton_gameButtonSize);
        if (buttonSize != null) {
            // The attribute string must match a GameButtonSize constant name exactly, since
            // valueOf throws on any other value.
            this.size = GameButtonSize.valueOf(buttonSize);
        }

        // The TypedArray is returned to the system once the attribute is read, as the platform
        // requires.
        typedArray.recycle();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if (enabled) {
            getBackground().setColorFilter(null);
        } else {
            // MULTIPLY with gray darkens every colour channel of the background; enabling the
            // button clears the filter again.
            getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        }
    }

    private void setup() {
        String color = "white";

        // Locale.US keeps the lowercasing the same on every device locale, so the built names
        // always match the table keys.
        String sizeSuffix = size.toString().toLowerCase(Locale.US);

        // Medium uses the unsuffixed names. E.g. Small gives white_game_button_small and
        // white_game_button_small_highlighted, while Medium gives white_game_button and
        // white_game_button_highlighted.
        if (sizeSuffix.equals("medium")) {
            sizeSuffix = "";
        } else {
            sizeSuffix = String.format("_%s", sizeSuffix);
        }

        String normalResourceName = String.format("%s_game_button%s", color, sizeSuffix);
        String highlightedResourceName = String.format("%s_highlighted", normalResourceName);

        int normalResourceId = ResourceIdsByName.get(normalResourceName);
        int highlightedResourceId = ResourceIdsByName.get(highlightedResourceName);

        // The pressed state is added first because a StateListDrawable picks the first matching
        // state set, and the empty set matches every state.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { android.R.attr.state_pressed }, ContextCompat.getDrawable(context, highlightedResourceId));
        states.addState(new int[] { }, ContextCompat.getDrawable(context, normalResourceId));

        setBackground(states);

        setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Adds 8dp of padding above and below the icon and none at the sides.
        setPadding(0, (int) AndroidUtils.dpToPx(8), 0, (int) AndroidUtils.dpToPx(8));
    }

    public GameButtonSize getSize() {
        return size;
    }

    public void setSize(GameButtonSize size) {
        this.size = size;

        // Rebuilds the background so the new size shows at once.
        setup();
    }

    public void setSuit(Suit suit) {
        int suitDimension = (int) AndroidUtils.dpToPx(24);
        // Hearts and diamonds are drawn red; every other suit is drawn black.
        int suitColor = ((suit == Suit.Hearts || suit == Suit.Diamonds) ? Color.RED : Color.BLACK);

        Drawable drawable = SuitSpan.createSuitDrawable(context, suit, suitDimension, suitColor);

        setImageDrawable(drawable);
    }
}
