/*
 * Draws a button from prerendered background images and text styling chosen by a style and a size.
 * Both start as Blue and Medium, XML attributes can override them before the first setup, and
 * setStyle or setSize can change them later. Each change reruns setup, which rebuilds the text
 * colors, text appearance, shadow and background. setup derives a drawable name from the two
 * values and looks up normal and pressed images in a static table. When the button is disabled, a
 * color state list greys the text and a multiply filter darkens the background.
 */
package com.ixdaria.cardgame.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.ixdaria.android.ColorUtils;
import com.ixdaria.android.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GameButton extends AppCompatButton {

    /**
     * Maps drawable names of the form <style>_game_button[_small|_large][_highlighted] to resource
     * ids. Every style and size pair setup can produce needs both a plain and a highlighted entry:
     * a missing name returns null, and unboxing it to int throws.
     */
    private static final Map<String, Integer> ResourceIdsByName = new HashMap<String, Integer>() {
        {
            put("black_game_button_highlighted", R.drawable.black_game_button_highlighted);
            put("black_game_button_large_highlighted", R.drawable.black_game_button_large_highlighted);
            put("black_game_button_large", R.drawable.black_game_button_large);
            put("black_game_button_small_highlighted", R.drawable.black_game_button_small_highlighted);
            put("black_game_button_small", R.drawable.black_game_button_small);
            put("black_game_button", R.drawable.black_game_button);
            put("blue_game_button_highlighted", R.drawable.blue_game_button_highlighted);
            put("blue_game_button_large_highlighted", R.drawable.blue_game_button_large_highlighted);
            put("blue_game_button_large", R.drawable.blue_game_button_large);
            put("blue_game_button_small_highlighted", R.drawable.blue_game_button_small_highlighted);
            put("blue_game_button_small", R.drawable.blue_game_button_small);
            put("blue_game_button", R.drawable.blue_game_button);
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

    private GameButtonStyle style;
    private GameButtonSize size;

    public GameButton(Context context, AttributeSet attributeSet) {

        super(context, attributeSet);

        this.context = context;
        this.resources = context.getResources();
        this.style = GameButtonStyle.Blue;
        this.size = GameButtonSize.Medium;

        // Attributes are read before setup, so the first background built already reflects the XML
        // values.
        readAttrs(context, attributeSet);
        setup();
    }

    public GameButton(Context context) {

        super(context);

        this.context = context;
        this.resources = context.getResources();
        this.style = GameButtonStyle.Blue;
        this.size = GameButtonSize.Medium;

        setup();
    }

    /**
     * Reads the optional gameButtonStyle and gameButtonSize strings. Each must exactly match an
     * enum constant name such as "Blue" or "Large", or valueOf throws IllegalArgumentException. An
     * absent attribute keeps the constructor default.
     */
    protected void readAttrs(Context context, AttributeSet attrs) {

        TypedArray attributeArray = context.obtainStyledAttributes(attrs, R.styleable.GameButton, 0, 0);

        String gameButtonStyleString = attributeArray.getString(R.styleable.GameButton_gameButtonStyle);
        if (gameButtonStyleString != null) {
            style = GameButtonStyle.valueOf(gameButtonStyleString);
        }

        String gameButtonSizeString = attributeArray.getString(R.styleable.GameButton_gameButtonSize);
        if (gameButtonSizeString != null) {
            size = GameButtonSize.valueOf(gameButtonSizeString);
        }

        // After reading them all in, the TypedArray needs to be recycled.
        attributeArray.recycle();
    }

    /**
     * Multiplying by gray darkens every background pixel, and passing null removes the filter.
     * Text color follows separately through the state list built in setup.
     */
    @Override
    public void setEnabled(boolean enabled) {

        super.setEnabled(enabled);

        if (enabled) {

            getBackground().setColorFilter(null);
        }
        else {

            getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        }
    }

    private void setup() {

        setIncludeFontPadding(false);

        // Locale.US keeps the lowercase conversion independent of the device language, so the
        // names match the table keys.
        String styleName = style.toString().toLowerCase(Locale.US);
        String sizeName = size.toString().toLowerCase(Locale.US);

        // Medium adds no suffix. Blue with Medium gives "blue_game_button", Blue with Large gives
        // "blue_game_button_large", and the pressed image appends "_highlighted".
        if (sizeName.equals("medium")) {

            sizeName = "";
        } else {

            sizeName = String.format("_%s", sizeName);
        }

        String buttonImageName = String.format("%s_game_button%s", styleName, sizeName);
        String highlightedButtonImageName = String.format("%s_highlighted", buttonImageName);

        int buttonImageId = ResourceIdsByName.get(buttonImageName);
        int highlightedButtonImageId = ResourceIdsByName.get(highlightedButtonImageName);

        int textColorDisabled = Color.GRAY;
        int textColorNormal  = Color.WHITE;
        int textColorShadow  = Color.BLACK;

        // Black and Blue change only the shadow, while White uses dark text with a white shadow.
        // The default branch covers any other style.
        switch (style) {

            case Black: {

                textColorShadow = ColorUtils.colorFromNormalizedArgb(1.0, 0.07, 0.07, 0.07);

                break;
            }

            case Blue: {

                textColorShadow = ColorUtils.colorFromNormalizedArgb(1.0, 0.1, 0.3, 0.5);

                break;
            }

            case White: {

                textColorNormal = ColorUtils.colorFromNormalizedArgb(1.0, 0.3, 0.3, 0.3);
                textColorDisabled  = Color.DKGRAY;
                textColorShadow = ColorUtils.colorFromNormalizedArgb(1.0, 1.0, 1.0, 1.0);

                break;
            }

            default: {

                textColorDisabled = Color.BLACK;
                textColorShadow = Color.BLACK;

                break;
            }
        }

        // The first matching entry wins, so the not-enabled set comes first and the empty set
        // catches every other state.
        int[][] textColorStateList = {new int[] { -android.R.attr.state_enabled } , new int[] { } };
        int[] textColors = new int[] { textColorDisabled, textColorNormal };

        this.setTextColor(new ColorStateList(textColorStateList, textColors));

        switch (size) {

            case Small: {

                // Shadow radius is 1 with a 1 px downward offset; Large uses a 2 px offset.
                this.setShadowLayer(1.0f, 0.0f, 1.0f, textColorShadow);
                setTextAppearance(context, R.style.SmallGameButtonTextAStarTheme);
            } break;

            case Medium: {

                this.setShadowLayer(1.0f, 0.0f, 1.0f, textColorShadow);
                setTextAppearance(context, R.style.MediumGameButtonTextAStarTheme);
            } break;

            case Large: {

                this.setShadowLayer(1.0f, 0.0f, 2.0f, textColorShadow);
                setTextAppearance(context, R.style.LargeGameButtonTextAStarTheme);
            } break;
        }

        // The pressed image is listed first, and the empty state set is the catch-all, so it must
        // stay last.
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[] { android.R.attr.state_pressed }, ContextCompat.getDrawable(context, highlightedButtonImageId));
        selector.addState(new int[] { }, ContextCompat.getDrawable(context, buttonImageId));

        // Horizontal padding is saved first because setBackground can replace the view's padding
        // with the drawable's own. It is restored below with vertical padding set to zero.
        int left = getPaddingLeft();
        int right = getPaddingRight();

        setBackground(selector);

        // Text stays on one line and is cut with an ellipsis at the end.
        setMaxLines(1);
        setEllipsize(TextUtils.TruncateAt.END);
        setPadding(left, 0, right, 0);
    }

    public GameButtonStyle getStyle() {
        return style;
    }

    /**
     * Each style or size change rebuilds all styling through setup.
     */
    public void setStyle(GameButtonStyle style) {

        this.style = style;
        setup();
    }

    public GameButtonSize getSize() {
        return size;
    }

    public void setSize(GameButtonSize size) {

        this.size = size;
        setup();
    }
}
