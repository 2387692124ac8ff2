/*
 * Builds tinted, square suit icons, either as plain drawables or wrapped in an ImageSpan inside a
 * one-character spannable so a suit can sit inline in text. Both paths go through
 * createSuitDrawable, which picks the suit's drawable and recolours its own copy.
 */
package com.ixdaria.cardgame.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.ImageSpan;

import com.ixdaria.android.Resources;
import com.ixdaria.cardgame.Suit;
import com.ixdaria.cardgame.ui.R;

public class SuitSpan extends ImageSpan {

    public static Drawable createSuitDrawable(Context context, Suit suit, int suitDimension, int suitColor) {
        int drawableId;

        switch (suit) {
            case Spades:
                drawableId = R.drawable.suit_spade;
                break;

            case Clubs:
                drawableId = R.drawable.suit_club;
                break;

            case Diamonds:
                drawableId = R.drawable.suit_diamond;
                break;

            case Hearts:
                drawableId = R.drawable.suit_heart;
                break;

            default:
                drawableId = 0;
                break;
        }

        // A new drawable from the constant state is mutated before tinting, so the colour filter
        // does not change the shared resource used by other drawables.
        Drawable drawable = Resources.drawable(drawableId).getConstantState().newDrawable();
        drawable.mutate();
        // Multiplies each colour channel by suitColor and adds nothing, since black is zero in
        // every channel.
        drawable.setColorFilter(new LightingColorFilter(suitColor, Color.BLACK));
        drawable.setBounds(0, 0, suitDimension, suitDimension);

        return drawable;
    }

    public static Spannable createSuitSpannable(Context context, Suit suit, int suitDimension, int suitColor, int verticalAlignment) {
        SuitSpan span = new SuitSpan(context, suit, suitDimension, suitColor, verticalAlignment);

        // A single space carries the span; the image is drawn in place of that character.
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(" ");
        spannable.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannable;
    }

    public SuitSpan(Context context, Suit suit, int suitDimension, int suitColor, int verticalAlignment) {
        super(SuitSpan.createSuitDrawable(context, suit, suitDimension, suitColor), verticalAlignment);
    }
}
