/*
 * Rounded image view whose corner radius follows its width and is recalculated whenever the size
 * changes.
 */
package com.ixdaria.android.view;

import android.content.Context;
import android.util.AttributeSet;

public class AvatarImageView extends RoundedImageView {

    public AvatarImageView(Context context) {
        super(context);
    }

    public AvatarImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AvatarImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The radius is a tenth of the width, rounded; a 96-pixel-wide view gets 10, from 9.6.
        setCornerRadius(Math.round(w / 10.0f));
    }
}
