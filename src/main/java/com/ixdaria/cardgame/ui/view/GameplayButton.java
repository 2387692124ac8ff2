/*
 * An ImageButton whose background drawable depends on two things: its style and whether it is
 * pressed or activated. The style is Blue by default and can be set from the gameplayButtonStyle
 * XML attribute. Overriding setPressed and setActivated makes each state change re-run
 * refreshBackgroundResource, so the highlighted variant shows while either state is on.
 */
package com.ixdaria.cardgame.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.ixdaria.android.R;

public class GameplayButton extends ImageButton {
    private Context context;
    private Resources resources;
    private GameButtonStyle style;

    public GameplayButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        this.resources = context.getResources();
        // The default is set before readAttrs, so a missing attribute leaves Blue.
        this.style = GameButtonStyle.Blue;

        this.readAttrs(context, attrs);

        this.setup();
    }

    public GameplayButton(Context context) {
        super(context);

        this.context = context;
        this.resources = context.getResources();
        this.style = GameButtonStyle.Blue;

        this.setup();
    }

    protected void readAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GameplayButton, 0, 0);
        // The attribute string must match a GameButtonStyle constant name exactly, such as
        // "Black"; otherwise Enum.valueOf throws IllegalArgumentException.
        String style = a.getString(R.styleable.GameplayButton_gameplayButtonStyle);
        if (null != style) {
            this.style = GameButtonStyle.valueOf(style);
        }

        // A TypedArray from obtainStyledAttributes must be recycled once it has been read.
        a.recycle();
    }

    private void setup() {
        this.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        this.refreshBackgroundResource();
    }

    private void refreshBackgroundResource() {
        if (this.isActivated() || this.isPressed()) {
            // A style with no case in these switches leaves the current background unchanged.
            switch (this.style) {
                case Blue:
                    this.setBackgroundResource(R.drawable.gameplay_button_bg_blue_highlighted);
                    break;
                case Black:
                    this.setBackgroundResource(R.drawable.gameplay_button_bg_black_highlighted);
                    break;
            }
        } else {
            switch (this.style) {
                case Blue:
                    this.setBackgroundResource(R.drawable.gameplay_button_bg_blue);
                    break;
                case Black:
                    this.setBackgroundResource(R.drawable.gameplay_button_bg_black);
                    break;
            }
        }
    }

    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);

        this.refreshBackgroundResource();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);

        this.refreshBackgroundResource();
    }

    public void setStyle(GameButtonStyle style) {
        // Only records the style; the background changes at the next setPressed or setActivated
        // call.
        this.style = style;
    }
}
