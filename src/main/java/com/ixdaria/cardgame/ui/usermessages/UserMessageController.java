package com.ixdaria.cardgame.ui.usermessages;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixdaria.android.AndroidDebugConstants;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.Resources;
import com.ixdaria.android.view.ChatBubbleLayout;
import com.ixdaria.android.view.GameplayViewProvider;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.cardgame.ui.GameplayView;
import com.ixdaria.cardgame.ui.GameplayViewDisplayController;
import com.ixdaria.cardgame.ui.ViewPositioner;
import com.ixdaria.dependencies.DependencyInjector;

/**
 * Shows simple "User Messages" on the screen.
 *
 * This class acts as a facade over the more complicated GameplayViewDisplayController.  It
 * uses GameplayViewDisplayController to easily animate simple views such as Toast messages, Speech
 * bubbles, etc.
 */

public final class UserMessageController
{
    private GameplayViewDisplayController gameplayViewDisplayController;
    private GameplayViewProvider gameplayViewProvider;

    /**
     * Registers this object and asks for both collaborators. Until the injector calls the setters
     * below, both fields are null, so messages cannot be shown before then.
     */
    public UserMessageController()
    {
        DependencyInjector.registerObject(this);
        DependencyInjector.requestInjection(this, "GameplayViewDisplayController",
            "gameplayViewDisplayController");
        DependencyInjector.requestInjection(this, "GameplayViewProvider", "gameplayViewProvider");
    }

    /**
     * Show a user message with a given ID.
     *
     * A message shown with a non-null messageId stays on the screen until
     * UserMessageController.dismissMessage is called with the same messageId.
     * A null messageId makes the message dismiss itself automatically.
     *
     * @param messageId A string identifying the message.  Used for scheduling and canceling.
     * @param text The text of the message.
     * @param style How to show the message.
     * @param viewPositioner Where to place the message.
     */
    public Finishable showMessage(String messageId, CharSequence text, UserMessageStyle style,
        ViewPositioner viewPositioner)
    {
        // Throw in some defaults
        SpannableString textWithColor = ensureDefaultForegroundColor(text, style.textColor);

        // The style must be non-null: its text colour is read above, and its priority, durations
        // and padding are read when the view is built.
        UserMessage msg = new UserMessage();
        msg.text = textWithColor;
        msg.style = style;

        return showMessageInternal(messageId, msg, viewPositioner);
    }

    /**
     * Show a user message, where the message is ephemeral and is automatically dismissed after a period of time.
     *
     * @param text The text of the message.
     * @param style How to show the message.
     * @param viewPositioner Where to place the message.
     */
    public Finishable showEphemeralMessage(CharSequence text, UserMessageStyle style, ViewPositioner viewPositioner )
    {
        return showMessage(null, text, style, viewPositioner);
    }
    
    /**
     * The text is used as given. A default colour is still applied in createMessageView if the
     * text carries no foreground colour span.
     */
    public Finishable showEphemeralMessage( UserMessage message, ViewPositioner viewPositioner)
    {
        return showMessageInternal(null, message, viewPositioner);
    }
    
    private Finishable showMessageInternal( String messageId, UserMessage message, ViewPositioner viewPositioner)
    {
        GameplayView gameplayView = new GameplayView();
        // The view is built only when the display controller calls this creator, not here.
        gameplayView.viewCreator = () -> createMessageView(message);
        gameplayView.gameplayContainerPriority = message.style.gameplayContainerPriority;
        gameplayView.positioner = viewPositioner;
        gameplayView.animationDurations = message.style.animationDurations;
        // An id is the only handle for dismissMessage, so a message without one must dismiss
        // itself.
        gameplayView.autodismiss = (messageId == null);

        if (gameplayView.autodismiss)
        {
            // gameplayDuration is read only for auto-dismissed messages. Styles that never set it
            // leave it at 0.
            gameplayView.autodismissGameplayDuration = message.style.gameplayDuration;
        }
        
        return gameplayViewDisplayController.showGameplayView( messageId, gameplayView );
    }    

    /**
     * Dismiss a specific message.
     *
     * @param messageId The messageId to hide.
     */
    public Finishable dismissMessage(String messageId)
    {
        return gameplayViewDisplayController.dismissGameplayView(messageId);        
    }

    /**
     * A chat bubble pointer on the message selects ChatBubbleLayout, which draws its own
     * background from the style. Otherwise a plain FrameLayout gets the style's drawable or
     * colour.
     */
    private View createMessageView(UserMessage message)
    {
        // Make parent
        CharSequence text = message.text;
        UserMessageStyle style = message.style;
        ChatBubbleLayout.PointerPosition chatBubblePointer = message.chatBubblePointerPosition;
        
        FrameLayout parent = null;

        Size padding = null;
        if (style.padding != null)
        {
            padding = style.padding;
        }
        else
        {
            // Default padding is 40dp on the left and right and 25dp on the top and bottom.
            padding = new Size((int)AndroidUtils.dpToPx(40), (int) AndroidUtils.dpToPx(25));
        }

        Size msgMinSize = null;
        if (style.minSize != null)
        {
            msgMinSize = style.minSize;
        }
        else
        {
            msgMinSize = new Size(0, 0);
        }

        ChatBubbleLayout chatBubbleParent = null;
        if (chatBubblePointer != null)
        {
            chatBubbleParent = new ChatBubbleLayout(gameplayViewProvider.getGameplayContentContainer().getContext());
            chatBubbleParent.setPointerPosition(chatBubblePointer);
            chatBubbleParent.setCornerRadiusPx(style.cornerRadiusPx);
            chatBubbleParent.setGradientTopColor(style.gradientTopColor);
            chatBubbleParent.setGradientBottomColor(style.gradientBottomColor);
            chatBubbleParent.setBorder(style.borderColor, style.borderWidthPx);
            parent = chatBubbleParent;
        }
        else
        {
            parent = new FrameLayout(gameplayViewProvider.getGameplayContentContainer().getContext());
        }

        // Ensure there's no default clickable behavior
        parent.setClickable(false);
        parent.setFocusable(false);

        TextView messageTextView = new TextView(gameplayViewProvider.getGameplayContentContainer().getContext());
        messageTextView.setText(text);
        // Without font padding, the vertical space around the text is exactly the style's padding.
        messageTextView.setIncludeFontPadding( false );
        // The text can wrap to any number of lines and is never cut short with an ellipsis.
        messageTextView.setMaxLines(Integer.MAX_VALUE);
        messageTextView.setEllipsize(null);
        messageTextView.setGravity( Gravity.CENTER );

        if (AndroidDebugConstants.ShowDebugUI)
        {
            messageTextView.setBackgroundColor(Color.argb(0.25f, 1.0f, 0.0f, 1.0f));
        }

        messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, style.textSizeDp);
        if (style.textIsBold)
        {
            messageTextView.setTypeface(messageTextView.getTypeface(), Typeface.BOLD);
        }

        if (style.textHasShadow)
        {
            messageTextView.setShadowLayer(style.shadowBlurRadius, style.shadowOffsetX, style.shadowOffsetY, style.shadowColor);
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        messageTextView.setLayoutParams(lp);
        // The padding width is applied to the left and right, and the height to the top and
        // bottom.
        messageTextView.setPadding(padding.getWidth(), padding.getHeight(), padding.getWidth(), padding.getHeight());
        parent.addView(messageTextView);

        // If we are using chat bubble, the background is actually drawn in the custom view.
        if (chatBubbleParent == null)
        {
            // A drawable id takes precedence over the colour. An id of 0 or a colour of 0 means
            // "none", so a style with neither gets no background.
            if (style.backgroundDrawableId > 0)
            {
                parent.setBackground(Resources.drawable(style.backgroundDrawableId));
            }
            else if (style.backgroundColor != 0)
            {
                parent.setBackgroundColor(style.backgroundColor);
            }
        }

        // Add some minimum size constraints at the end so we don't fight with padding.
        parent.setMinimumWidth(msgMinSize.getWidth());
        parent.setMinimumHeight(msgMinSize.getHeight());

        // Always ensure a default foreground color exists unless the spannable already sets one
        applyDefaultForegroundIfMissing(messageTextView, style.textColor);

        return parent;
    }

    /**
     * Any foreground colour span, even one covering part of the text, counts as present. In that
     * case the uncoloured parts keep the TextView's own colour.
     */
    private void applyDefaultForegroundIfMissing(TextView target, int defaultColor)
    {
        CharSequence cs = target.getText();
        if (!(cs instanceof Spanned))
        {
            target.setText(colorize(cs, defaultColor));
            return;
        }
        Spanned spanned = (Spanned) cs;
        ForegroundColorSpan[] spans = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class);
        if (spans == null || spans.length == 0)
        {
            target.setText(colorize(cs, defaultColor));
        }
    }

    /**
     * A SpannableString passed in is changed in place, not copied. The span covers the whole text;
     * for empty text it spans 0 to 0.
     */
    private CharSequence colorize(CharSequence cs, int color)
    {
        SpannableString sb;
        if (cs instanceof SpannableString)
        {
            sb = (SpannableString) cs;
        }
        else
        {
            sb = new SpannableString(cs);
        }
        ForegroundColorSpan span = new ForegroundColorSpan(color);
        sb.setSpan(span, 0, sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return sb;
    }

    /**
     * This returns the same object when the input is already a coloured SpannableString. A
     * SpannableString without colour is recoloured in place by colorize. The cast is valid because
     * colorize always returns a SpannableString.
     */
    private SpannableString ensureDefaultForegroundColor(CharSequence cs, int defaultColor)
    {
        if (cs instanceof Spanned)
        {
            Spanned spanned = (Spanned) cs;
            ForegroundColorSpan[] spans = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class);
            if (spans != null && spans.length > 0)
            {
                // Already contains foreground coloring
                if (!(cs instanceof SpannableString))
                {
                    return new SpannableString(cs);
                }
                return (SpannableString) cs;
            }
        }
        return (SpannableString) colorize(cs, defaultColor);
    }

    //
    // Member injection
    //
    public void setGameplayViewDisplayController(GameplayViewDisplayController gameplayViewDisplayController)
    {
        this.gameplayViewDisplayController = gameplayViewDisplayController;
    }

    public void setGameplayViewProvider(GameplayViewProvider gameplayViewProvider)
    {
        this.gameplayViewProvider = gameplayViewProvider;
    }
}
