/*
 * Holds the display settings for one user message as public mutable fields, with static factories
 * that each build a new instance filled from app resources, Durations and GameplayViewPriority.
 * UserMessageController reads these fields when it builds the message view and schedules it, so
 * any field a factory leaves unset falls back to the defaults declared here or to the controller's
 * own fallbacks. Each factory call allocates a fresh object, so callers can adjust a returned
 * style without affecting others.
 */
package com.ixdaria.cardgame.ui.usermessages;

import android.graphics.Color;
import android.util.Size;

import com.ixdaria.android.Durations;
import com.ixdaria.android.EnterHoldExitAnimationDurations;
import com.ixdaria.android.Resources;
import com.ixdaria.cardgame.ui.GameplayViewPriority;
import com.ixdaria.cardgame.ui.R;

/**
 * How to display elements on the screen.
 *
 */
public class UserMessageStyle
{
    public float textSizeDp;
    public boolean textIsBold;
    /**
     * Opaque white in ARGB. The controller applies it as a foreground span only when the message
     * text has no ForegroundColorSpan of its own.
     */
    public int textColor = 0xFFFFFFFF;
    public boolean textHasShadow = false;
    /**
     * The shadow fields take effect only when textHasShadow is true.
     */
    public int shadowColor = 0xFF000000;
    public float shadowBlurRadius = 0.0f;
    public float shadowOffsetX = 0.0f;
    public float shadowOffsetY = 0.0f;
    /**
     * A value above zero wins over backgroundColor, and when both stay zero no background is set.
     * Neither is used when the message has a chat bubble pointer; the gradient, corner and border
     * fields draw the bubble instead.
     */
    public int backgroundDrawableId = 0;
    public int backgroundColor = 0;
    public int gradientTopColor = 0;
    public int gradientBottomColor = 0;
    public float cornerRadiusPx;
    public int borderColor = 0;
    public float borderWidthPx;
    /**
     * Left null, the controller pads by 40 by 25 dp. A null minSize means no minimum size.
     */
    public Size padding;
    public Size minSize;
    /**
     * Built per instance, so changing it on one style leaves other styles alone. Factories may
     * replace it with a shared Durations value.
     */
    public EnterHoldExitAnimationDurations animationDurations = new EnterHoldExitAnimationDurations(0.25f, 1.0f, 0.25f);
    /**
     * Read only for messages shown without an id, which dismiss themselves.
     */
    public float gameplayDuration;
    public int gameplayContainerPriority;

    /** A default style with bold text and the standard user message background */
    public static UserMessageStyle base()
    {
        UserMessageStyle style = new UserMessageStyle();

        // The text size stays in dp because the controller applies it with COMPLEX_UNIT_DIP, while
        // padding and sizes are read in pixels.
        style.textSizeDp = Resources.dimenDp(R.dimen.user_message_text_size);
        style.textIsBold = true;
        style.padding = new Size(Resources.dimenPx(R.dimen.user_message_padding_x), Resources.dimenPx(R.dimen.user_message_padding_y));
        style.backgroundDrawableId = R.drawable.user_message_bg;
        return style;
    }

    // User Messages 
    
    public static UserMessageStyle playerActionMessage()
    {
        UserMessageStyle style = new UserMessageStyle();
        style.textSizeDp = Resources.dimenDp(R.dimen.player_action_message_text_size);
        style.textIsBold = true;
        style.padding = new Size(Resources.dimenPx(R.dimen.player_action_message_padding_x),
            Resources.dimenPx(R.dimen.player_action_message_padding_y));
        style.minSize = new Size(Resources.dimenPx(R.dimen.player_action_message_min_width),
            Resources.dimenPx(R.dimen.player_action_message_min_height));
        style.backgroundDrawableId = R.drawable.player_action_message_bg;
        // These bubble fields are used only when the message has a chat bubble pointer; otherwise
        // the player_action_message_bg drawable is the background.
        style.cornerRadiusPx = Resources.dimenPx(R.dimen.player_action_message_corner_radius);
        style.gradientTopColor = Resources.color(R.color.player_action_message_background_gradient_top);
        style.gradientBottomColor = Resources.color(R.color.player_action_message_background_gradient_bottom);
        style.borderWidthPx = Resources.dimenPx(R.dimen.player_action_message_border_thickness);
        style.borderColor = Resources.color(R.color.player_action_message_border_color);
        style.animationDurations = Durations.playerActionMessageAnimations;
        style.gameplayDuration = Durations.playerActionGameplayPauseDuration;
        style.gameplayContainerPriority = GameplayViewPriority.GameActionMessage.getValue();
        return style;
    }

    public static UserMessageStyle chatMessage()
    {
        UserMessageStyle style = new UserMessageStyle();
        style.gameplayContainerPriority = GameplayViewPriority.ChatMessage.getValue();

        // textIsBold is left false, so chat text is drawn at regular weight.
        style.textSizeDp = Resources.dimenDp(R.dimen.chat_message_text_size);
        style.padding = new Size(Resources.dimenPx(R.dimen.chat_message_padding),
            Resources.dimenPx(R.dimen.chat_message_padding));
        style.minSize = new Size(0, 0);
        style.backgroundDrawableId = R.drawable.chat_message_bg;
        style.animationDurations = Durations.chatMessageAnimations;
        style.gameplayContainerPriority = GameplayViewPriority.ChatMessage.getValue();

        return style;
    }

    // Game Specific

    public static UserMessageStyle euchreBlackjackDealMessage()
    {
        // Bold, shadowed text with zero padding and no background id or color, so only the text
        // itself is visible.
        UserMessageStyle style = new UserMessageStyle();

        style.textSizeDp = Resources.dimenDp(R.dimen.euchre_blackjack_deal_message_text_size);
        style.textIsBold = true;
        style.textHasShadow = true;
        style.shadowColor = Color.BLACK;
        style.shadowBlurRadius = 6.0f;
        style.shadowOffsetX = 1;
        style.shadowOffsetY = 3;

        // No background
        style.padding = new Size(0, 0);
        return style;
    }

    public static UserMessageStyle euchreDiscardMessage()
    {
        // The same settings as the blackjack deal message, differing only in the text size
        // resource.
        UserMessageStyle style = new UserMessageStyle();

        style.textSizeDp = Resources.dimenDp(R.dimen.euchre_discard_message_text_size);
        style.textIsBold = true;
        style.textHasShadow = true;
        style.shadowColor = Color.BLACK;
        style.shadowBlurRadius = 6.0f;
        style.shadowOffsetX = 1;
        style.shadowOffsetY = 3;

        // No background
        style.padding = new Size(0, 0);
        return style;
    }

    public static UserMessageStyle heartsExchangeMessage()
    {
        // No padding is set, so the controller's 40 by 25 dp fallback applies. The shadow blur is
        // 3 here, against 6 in the euchre styles.
        UserMessageStyle style = new UserMessageStyle();

        style.textSizeDp = Resources.dimenDp(R.dimen.hearts_exchange_message_text_size);

        style.textIsBold = true;
        style.textHasShadow = true;
        style.shadowBlurRadius = 3;
        style.shadowOffsetX = 1;
        style.shadowOffsetY = 3;
        style.shadowColor = Color.BLACK;

        return style;
    }
}
