/*
 * Queues messages from players and shows them, keeping one first-in-first-out queue for each seat
 * position relative to the local player. Game action messages go in as UserMessage objects shown
 * by userMessageController. Chat messages go in as GameplayView objects shown by
 * gameplayViewDisplayController. At most one item is active per position, and its finish callback
 * dequeues the next one. Each queued item is paired with a ManualFinishable that was returned to
 * the caller and is completed when the item finishes or cannot be shown. All queue state is
 * touched only on the main looper, so public entry points post their work there, and callbacks
 * waiting for every queue to drain run once nothing is queued, active or pending.
 */
package com.ixdaria.cardgame.ui.usermessages;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdaria.android.AndroidDebugConstants;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppWindow;
import com.ixdaria.android.EnterHoldExitAnimationDurations;
import com.ixdaria.android.Resources;
import com.ixdaria.android.SafeArea;
import com.ixdaria.android.audio.SoundEffect;
import com.ixdaria.android.util.LayoutUtils;
import com.ixdaria.android.view.AvatarImageView;
import com.ixdaria.android.view.ChatBubbleLayout;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.callbacks.ManualFinishable;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.CardGameDebugConstants;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.cardgame.ui.GameplayView;
import com.ixdaria.cardgame.ui.GameplayViewDisplayController;
import com.ixdaria.cardgame.ui.GameplayViewPriority;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.ViewPosition;
import com.ixdaria.cardgame.ui.ViewPositioner;
import com.ixdaria.cardgame.ui.ads.AdHelper;
import com.ixdaria.cardgame.ui.aipersonalities.AIPersonalityPlayer;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.ChatMessage;
import com.ixdaria.multiplayer.MultiplayerController;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.ui.CardGamePlayerImageService;
import com.ixdaria.multiplayer.ui.MultiplayerChatMessageDisplayDelegate;
import com.ixdaria.multiplayer.ui.UserImageService;
import com.janoside.util.RandomUtil;
import com.janoside.util.Tuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class PlayerMessageController implements MultiplayerChatMessageDisplayDelegate {

    /**
     * Injection id for the styleReplacements list, so whatever provides that list must register it
     * under this same name.
     */
    static public String StyleReplacementsListId = "PlayerMessageStyleReplacements";

    private GameplayViewDisplayController gameplayViewDisplayController;
    private UserMessageController userMessageController;
    private MultiplayerController multiplayerController;
    private CardGamePlayerImageService cardGamePlayerImageService;
    private UserImageService userImageService;
    private AdHelper adHelper;
    private CardGame game;
    private Player localPlayer;
    private MultiplayerState multiplayerState;
    /**
     * Pairs of target text and replacement span applied to game action message text; a null list
     * is treated as empty.
     */
    private List<Tuple<String,Spannable>> styleReplacements;

    /**
     * Each element is either a UserMessage or a GameplayView, removed from index 0 so items show
     * in the order they were added.
     */
    private final Map<RelativePlayerPosition, List<Object>> messageQueuesByPosition;
    /**
     * Item currently on screen for each position; a missing key means the position is idle and the
     * next enqueue starts showing at once.
     */
    private final Map<RelativePlayerPosition, Object> activeMessagesByPosition;
    /**
     * Maps each queued or active item to its caller-facing finishable; an entry is removed and
     * completed when the item ends, and any entry keeps isClear false.
     */
    private final Map<Object, ManualFinishable> finishablesByMessage;
    /**
     * Callbacks registered through runOnceWhenClear that are still waiting for isClear or for
     * their max delay.
     */
    private final List<PostClearAction> postClearActions;

    private SoundEffect chatSound;

    public PlayerMessageController() {

        // The second registration makes this object available to whatever asks for the chat
        // message display delegate; the injections below are delivered through the setters at the
        // end of the class.
        DependencyInjector.registerObject(this);
        DependencyInjector.registerObject(this, MultiplayerChatMessageDisplayDelegate.class.getSimpleName());

        DependencyInjector.requestInjection(this, "GameplayViewDisplayController", "gameplayViewDisplayController");
        DependencyInjector.requestInjection(this, "UserMessageController", "userMessageController");
        DependencyInjector.requestInjection(this, "MultiplayerController", "multiplayerController");
        DependencyInjector.requestInjection(this, "CardGamePlayerImageService", "cardGamePlayerImageService");
        DependencyInjector.requestInjection(this, "UserImageService", "userImageService");
        DependencyInjector.requestInjection(this, "LocalPlayer", "localPlayer");
        DependencyInjector.requestInjection(this, "Game", "game");
        DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
        DependencyInjector.requestInjection(this, "AdHelper", "adHelper");
        DependencyInjector.requestInjection(this, StyleReplacementsListId, "styleReplacements");

        // All four positions get a queue up front, so messageQueuesByPosition.get never returns
        // null for them.
        messageQueuesByPosition = new HashMap<>();
        messageQueuesByPosition.put(RelativePlayerPosition.Left,   new ArrayList<>());
        messageQueuesByPosition.put(RelativePlayerPosition.Top,    new ArrayList<>());
        messageQueuesByPosition.put(RelativePlayerPosition.Right,  new ArrayList<>());
        messageQueuesByPosition.put(RelativePlayerPosition.Bottom, new ArrayList<>());

        activeMessagesByPosition = new HashMap<>();
        finishablesByMessage = new HashMap<>();
        postClearActions = new ArrayList<>();

        chatSound = new SoundEffect(R.raw.notification_2_269292);

        // Debug-only generator: a Timer thread periodically builds a random chat message from one
        // of the game's players and posts it to the main looper, because the queue maps are not
        // locked.
        if (CardGameDebugConstants.ShowPeriodicFakeChatMessages) {
            new Timer().schedule(
                    new TimerTask() {
                        @Override
                        public void run() {

                            if (game == null) {
                                return;
                            }

                            int playerIndex = RandomUtil.randomInt(3);

                            Player p = (Player) game.getPlayers().get(playerIndex);

                            String text = RandomUtil.randomSentence(RandomUtil.randomInt(12) + 2);

                            ChatMessage message = new ChatMessage(p.getName(), text, "AI" + p.getPosition().intValue(), p.getPositionRelativeToPlayer(localPlayer));
                            // Personality players get their avatar image attached so the bubble
                            // shows it instead of the default avatar.
                            if (p instanceof AIPersonalityPlayer) {
                                AIPersonalityPlayer personalityPlayer = (AIPersonalityPlayer)p;

                                message.setSenderUserImage(cardGamePlayerImageService.getAvatarImage(personalityPlayer.getPersonality().getAvatarName()));
                            }

                            AndroidUtils.runOnMainLooper(() -> {
                                showChatMessageInternal(message, new ManualFinishable());
                            });
                        }
                    },
                    CardGameDebugConstants.ShowPeriodicFakeChatMessagesPeriod,

                    CardGameDebugConstants.ShowPeriodicFakeChatMessagesPeriod
            );
        }
    }

    /**
     * Returns the finishable at once; queuing happens later on the main looper, and the finishable
     * completes when the ephemeral message finishes or cannot be shown.
     */
    public Finishable showGameActionMessage(CharSequence messageText, Player sourcePlayer) {

        ManualFinishable finishable = new ManualFinishable();

        AndroidUtils.runOnMainLooper(() -> {

            List<Tuple<String,Spannable>> applicableReplacements = (styleReplacements == null) ? (new ArrayList<>()) : styleReplacements;

            UserMessage message = new UserMessage();
            message.text = applyReplacements(messageText, applicableReplacements);
            message.style = UserMessageStyle.playerActionMessage();

            RelativePlayerPosition relativePlayerPosition = sourcePlayer.getPositionRelativeToPlayer(localPlayer);
            // The bubble pointer follows the source player's relative position; Bottom and any
            // other value fall through to BOTTOM.
            if (relativePlayerPosition == RelativePlayerPosition.Left) {
                message.chatBubblePointerPosition = ChatBubbleLayout.PointerPosition.LEFT;
            } else if (relativePlayerPosition == RelativePlayerPosition.Right) {
                message.chatBubblePointerPosition = ChatBubbleLayout.PointerPosition.RIGHT;
            } else if (relativePlayerPosition == RelativePlayerPosition.Top) {
                message.chatBubblePointerPosition = ChatBubbleLayout.PointerPosition.TOP;
            } else {
                message.chatBubblePointerPosition = ChatBubbleLayout.PointerPosition.BOTTOM;
            }

            messageQueuesByPosition.get(relativePlayerPosition).add(message);
            // The mapping is stored before showNextMessage runs so the finish handler can find and
            // complete it.
            finishablesByMessage.put(message, finishable);

            // An active position is left alone here, because the active item's finish handler will
            // dequeue this one.
            if (!activeMessagesByPosition.containsKey(relativePlayerPosition)) {
                showNextMessage(relativePlayerPosition);
            }
        });

        return finishable;
    }

    @Override
    public Finishable showChatMessage(ChatMessage message) {

        // Same contract as showGameActionMessage: the finishable is returned immediately and
        // completes after the chat view has been shown and finished.
        ManualFinishable finishable = new ManualFinishable();

        AndroidUtils.runOnMainLooper(() -> {
            showChatMessageInternal(message, finishable);
        });

        return finishable;
    }

    @Override
    public void playChatMessageSound() {
        AndroidUtils.runOnMainLooper(() -> {
            chatSound.play();
        });
    }

    /**
     * Runs the action immediately if nothing is queued, active or pending; otherwise it runs at
     * whichever comes first, onCleared or the maxDelaySeconds timeout, and runs only once.
     */
    public void runOnceWhenClear(float maxDelaySeconds, Runnable run) {

        AndroidUtils.runOnMainLooper(() -> {

            if (isClear()) {
                run.run();
                return;
            }

            // A random id lets the wrapper remove exactly its own entry from postClearActions.
            String id = UUID.randomUUID().toString();
            // A one-element array gives the lambda a flag it can change, so the delayed call
            // becomes a no-op once onCleared has already run the action, and the reverse.
            final boolean[] hasRun = { false };

            Runnable clearActionRun = () -> {
                // we're all on the main thread here, so we shouldn't have threading concerns
                if (hasRun[0]) {
                    return;
                }

                hasRun[0] = true;
                postClearActions.removeIf(action -> action.id.equals(id));
                run.run();
            };

            PostClearAction action = new PostClearAction();
            action.id = id;
            action.action = clearActionRun;

            postClearActions.add(action);

            // The timeout fires even if the action already ran through onCleared; the hasRun flag
            // then makes it return without doing anything.
            AndroidUtils.runOnMainLooperAfterDelay(clearActionRun, maxDelaySeconds);
        });
    }

    /**
     * Wraps a chat message in a GameplayView whose view is built lazily by createChatMessageView,
     * then queues it like any other item; it must run on the main looper.
     */
    private void showChatMessageInternal(ChatMessage message, ManualFinishable finishable) {

        GameplayView gameplayView = new GameplayView();
        gameplayView.viewCreator = () -> {
            return createChatMessageView(message);
        };

        gameplayView.gameplayContainerPriority = GameplayViewPriority.ChatMessage.getValue();
        gameplayView.positioner = new ViewPositioner() {
            @Override
            public ViewPosition getViewPosition(AppWindow window, SafeArea safeArea, Size size) {
                // Passing true means the top position skips the banner offset when advertising is
                // inactive.
                return getViewPositionInternal(window, safeArea, size, message.getRelativePlayerPosition(), true);
            }
        };

        Tuple<Float,Float> dxy = message.getRelativePlayerPosition().getDxy();

        gameplayView.prePostPositioner = new ViewPositioner() {
            @Override
            public ViewPosition getViewPosition(AppWindow window, SafeArea safeArea, Size size) {
                // Same point as the main positioner, shifted by 40 times the position's dxy
                // direction.
                return getViewPositionInternal(window, safeArea, size, message.getRelativePlayerPosition(), true).createOffsetCopy(dxy.getItem1() * 40f, dxy.getItem2() * 40f);
            }
        };

        UserMessageStyle style = UserMessageStyle.chatMessage();

        // The enter and exit durations come from the chat style, and the hold time grows with
        // message length through getChatMessageHoldDuration.
        gameplayView.animationDurations = new EnterHoldExitAnimationDurations(
                style.animationDurations.enter,
                getChatMessageHoldDuration(message.getMessage()),
                style.animationDurations.exit
        );

        gameplayView.gameSpeedEffectScale = 0.25f;

        messageQueuesByPosition.get(message.getRelativePlayerPosition()).add(gameplayView);
        finishablesByMessage.put(gameplayView, finishable);

        if (!activeMessagesByPosition.containsKey(message.getRelativePlayerPosition())) {
            showNextMessage(message.getRelativePlayerPosition());
        }
    }

    /**
     * Advances the queue for one position, re-posting itself to the main looper when called from
     * another thread.
     */
    private void showNextMessage(RelativePlayerPosition relativePlayerPosition) {

        if (!Looper.getMainLooper().isCurrentThread()) {
            AndroidUtils.runOnMainLooper(() -> {
                showNextMessage(relativePlayerPosition);
            });

            return;
        }


        // An empty queue ends the chain for this position; the finish handler has already removed
        // the active entry, so this may be the moment everything is clear.
        if (messageQueuesByPosition.get(relativePlayerPosition).isEmpty()) {
            if (isClear()) {
                onCleared();
            }

            return;
        }

        Object nextMessage = messageQueuesByPosition.get(relativePlayerPosition).remove(0);
        Finishable gameViewOrMessageFinishable;

        if (nextMessage instanceof UserMessage) {
            UserMessage nextUserMessage = (UserMessage) nextMessage;

            // Game action messages are positioned with isChatMessage false, so a top-position
            // message always keeps the banner offset.
            gameViewOrMessageFinishable = userMessageController.showEphemeralMessage(nextUserMessage, (appWindow, safeArea, size) -> {
                return getViewPositionInternal(appWindow, safeArea, size, relativePlayerPosition, false);
            });
        } else if (nextMessage instanceof GameplayView) {
            GameplayView nextView = (GameplayView) nextMessage;
            gameViewOrMessageFinishable = gameplayViewDisplayController.showGameplayView(null, nextView);

            // The chat sound plays when the chat view is handed to the display controller, not
            // when it was queued.
            chatSound.play();
        } else {
            // An element of any other type is dropped without touching finishablesByMessage, and
            // the next element is tried.
            showNextMessage(relativePlayerPosition);
            return;
        }

        // A null finishable means the display controller did not show the item, so the caller's
        // finishable is completed now and the queue moves on without marking the position active.
        if (gameViewOrMessageFinishable == null) {
            ManualFinishable existingFinishable = finishablesByMessage.remove(nextMessage);
            if (existingFinishable != null) {
                existingFinishable.done();
            }

            showNextMessage(relativePlayerPosition);
            return;
        }

        // The position is marked active before the finish callback is attached, so items queued in
        // the meantime wait in the queue instead of starting a second display.
        activeMessagesByPosition.put(relativePlayerPosition, nextMessage);

        // The finish callback may arrive on any thread; the handler frees the slot, completes the
        // caller's finishable and then advances, in that order, so the next isClear check sees the
        // slot empty.
        gameViewOrMessageFinishable.afterFinished(() -> {
            AndroidUtils.runOnMainLooper(() -> {

                activeMessagesByPosition.remove(relativePlayerPosition);
                ManualFinishable existingFinishable = finishablesByMessage.remove(nextMessage);
                if (existingFinishable != null) {
                    existingFinishable.done();
                }

                showNextMessage(relativePlayerPosition);
            });
        });
    }

    /**
     * Copies and clears the pending list before running it, so actions that register new callbacks
     * or remove themselves do not disturb the loop; each wrapper's own removeIf then finds
     * nothing.
     */
    private void onCleared() {

        if (!Looper.getMainLooper().isCurrentThread()) {
            AndroidUtils.runOnMainLooper(this::onCleared);
            return;
        }

        List<PostClearAction> actionsCopy = new ArrayList<>(postClearActions);
        postClearActions.clear();

        for (PostClearAction action : actionsCopy) {
            action.action.run();
        }
    }

    /**
     * Throws when called off the main looper; otherwise it reports clear only when there are no
     * pending finishables, no active items and all queues are empty.
     */
    private boolean isClear() {

        if (!Looper.getMainLooper().isCurrentThread()) {
            throw new IllegalStateException("PlayerMessageController state must be accessed on main thread");
        }

        if (!finishablesByMessage.isEmpty()) {
            return false;
        }

        if (!activeMessagesByPosition.isEmpty()) {
            return false;
        }

        for (List<Object> queue : messageQueuesByPosition.values()) {
            if (!queue.isEmpty()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Picks the point and anchor inside the safe-area rectangle for a position. For example, with
     * a content rect from 0 to 1000 wide and an edge margin of 20, Left gives x 20 with anchor x 0
     * and Right gives x 980 with anchor x 1, so both bubbles sit the same distance from their
     * edge.
     */
    private ViewPosition getViewPositionInternal(AppWindow appWindow, SafeArea safeArea, Size size, RelativePlayerPosition relativePlayerPosition, boolean isChatMessage) {

        Rect contentRect = safeArea.createInsetRectPx(appWindow);

        float edgeMarginX = Resources.dimenPx(R.dimen.player_message_edge_margin_x);
        float edgeMarginY = Resources.dimenPx(R.dimen.player_message_edge_margin_y);
        // The dimension is negated, so a positive value raises side messages above the vertical
        // center.
        float extraCenterAlignMessageOffsetY = -Resources.dimenPx(R.dimen.player_message_center_y_offset);

        PointF pt;
        PointF anchor = new PointF(0.5f, 0.5f);

        if (relativePlayerPosition == RelativePlayerPosition.Top) {
            float bannerHeight = Resources.dimenPx(R.dimen.banner_ad_tray_height);
            // Game action messages, with isChatMessage false, keep the banner height whether or
            // not ads are active.
            bannerHeight = (isChatMessage && (!adHelper.isAdvertisingActive())) ? 0 : bannerHeight; // if it's a chat message and advertising isn't active, don't offset the message
            // The top y starts from the edge margin plus the banner height alone, not from
            // contentRect.top.
            pt = new PointF(contentRect.exactCenterX(), edgeMarginY + bannerHeight);
            anchor = new PointF(0.5f, 0f);
        } else if (relativePlayerPosition == RelativePlayerPosition.Left) {
            pt = new PointF(contentRect.left + edgeMarginX, contentRect.exactCenterY() + extraCenterAlignMessageOffsetY);
            anchor = new PointF(0f, 0.5f);
        } else if (relativePlayerPosition == RelativePlayerPosition.Right) {
            pt = new PointF(contentRect.right - edgeMarginX, contentRect.exactCenterY() + extraCenterAlignMessageOffsetY);
            anchor = new PointF(1f, 0.5f);
        } else {
            // Bottom and any other position are centered in the safe area with the default center
            // anchor.
            pt = new PointF(contentRect.exactCenterX(), contentRect.exactCenterY());
        }

        return new ViewPosition(pt, anchor);
    }

    /**
     * Builds the chat bubble: a ChatBubbleLayout with a gradient and a white border, wrapping a
     * horizontal row of avatar, spacer and text; Bottom leaves the pointer at the layout's
     * default.
     */
    private View createChatMessageView(ChatMessage message) {

        UserMessageStyle style = UserMessageStyle.chatMessage();

        // When the style gives no padding, the fallback is 10dp horizontal and 5dp vertical.
        Size computedPadding = style.padding != null ? style.padding : new Size((int)AndroidUtils.dpToPx(10.f), (int)AndroidUtils.dpToPx(5.f));
        Size computedMinSize = style.minSize != null ? style.minSize : new Size(0, 0);

        Context ctx = AndroidUtils.getUIContext();

        ChatBubbleLayout backgroundView = new ChatBubbleLayout(ctx);
        backgroundView.setCornerRadiusPx(Resources.dimenPx(R.dimen.chat_message_corner_radius));
        backgroundView.setBorder(Color.WHITE, AndroidUtils.dpToPx(2));
        backgroundView.setGradientTopColor(Resources.color(R.color.chat_message_background_gradient_top));
        backgroundView.setGradientBottomColor(Resources.color(R.color.chat_message_background_gradient_bottom));

        if (message.getRelativePlayerPosition() == RelativePlayerPosition.Left) {
            backgroundView.setPointerPosition(ChatBubbleLayout.PointerPosition.LEFT);
        } else if (message.getRelativePlayerPosition() == RelativePlayerPosition.Top) {
            backgroundView.setPointerPosition(ChatBubbleLayout.PointerPosition.TOP);
        } else if (message.getRelativePlayerPosition() == RelativePlayerPosition.Right) {
            backgroundView.setPointerPosition(ChatBubbleLayout.PointerPosition.RIGHT);
        }

        LinearLayout contentView = new LinearLayout(ctx);
        contentView.setClickable(false);
        contentView.setFocusable(false);

        contentView.setOrientation(LinearLayout.HORIZONTAL);
        contentView.setGravity(Gravity.CENTER_VERTICAL);
        contentView.setPadding(computedPadding.getWidth(), computedPadding.getHeight(), computedPadding.getWidth(), computedPadding.getHeight());

        LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        contentLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        contentView.setLayoutParams(contentLayoutParams);

        TextView textView = new TextView(ctx);
        textView.setText(message.getMessage());
        textView.setTextColor(style.textColor);
        // Long chat text is cut to three lines with a trailing ellipsis, which also caps the
        // measured height below.
        textView.setMaxLines(3);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setGravity(Gravity.START);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, style.textSizeDp);

        if (AndroidDebugConstants.ShowDebugUI) {
            textView.setBackgroundColor(Color.BLUE);
        }

        int spacerSize = (int)AndroidUtils.dpToPx(10.f);

        View spacerView = new View(ctx);
        spacerView.setLayoutParams(new LinearLayout.LayoutParams(spacerSize, spacerSize));

        AvatarImageView avatarImageView = new AvatarImageView(ctx);
        // Without a sender image the default avatar drawable is used, so the row always has an
        // avatar.
        if (message.getSenderUserImage() != null) {
            avatarImageView.setImageDrawable(message.getSenderUserImage());
        } else {
            avatarImageView.setImageDrawable(Resources.drawable(R.drawable.avatar_default));
        }

        LinearLayout.LayoutParams avatarLayoutParams = new LinearLayout.LayoutParams(
                Resources.dimenPx(R.dimen.chat_message_avatar_size),
                Resources.dimenPx(R.dimen.chat_message_avatar_size)
        );
        avatarLayoutParams.gravity = Gravity.CENTER_VERTICAL;

        avatarImageView.setLayoutParams(avatarLayoutParams);

        // text styling
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, style.textSizeDp);

        if (style.textIsBold) {
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        }

        if (style.textHasShadow) {
            textView.setShadowLayer(style.shadowBlurRadius, style.shadowOffsetX, style.shadowOffsetY, style.shadowColor);
        }

        // The text is measured against the maximum width dimension and that size is set as its
        // exact layout size; this has to come after the size, typeface and shadow settings so the
        // measurement reflects them.
        Size textViewBoundingSize = LayoutUtils.getBoundingSizePx(textView, Resources.dimenPx(R.dimen.chat_message_text_max_width));
        ViewGroup.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(
                textViewBoundingSize.getWidth(),
                textViewBoundingSize.getHeight()
        );

        ((LinearLayout.LayoutParams)textViewLayoutParams).gravity = Gravity.CENTER_VERTICAL;
        textView.setLayoutParams(textViewLayoutParams);

        // Child order sets the left-to-right layout: avatar, then spacer, then text.
        contentView.addView(avatarImageView);
        contentView.addView(spacerView);
        contentView.addView(textView);

        backgroundView.addView(contentView);

        if (style.backgroundDrawableId <= 0) {

            int backgroundColor = style.backgroundColor;
        }

        // The minimum size goes on the inner content row; with no style minimum it is zero and has
        // no effect.
        contentView.setMinimumWidth(computedMinSize.getWidth());
        contentView.setMinimumHeight(computedMinSize.getHeight());

        return backgroundView;
    }

    /**
     * Colors the whole text white, then for each non-empty target replaces every match with its
     * replacement span. The search resumes after the inserted text, so a replacement that contains
     * its target cannot loop: target X with replacement XX turns aXb into aXXb and stops. Later
     * pairs run on the output of earlier ones, so list order matters.
     */
    private CharSequence applyReplacements(CharSequence text, List<Tuple<String,Spannable>> replacements) {

        SpannableString spannableText = AndroidUtils.coloredTextSpan(text, Color.WHITE);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(spannableText);

        for (Tuple<String,Spannable> tp : replacements) {

            String target = tp.getItem1();

            if ((target == null) || target.isEmpty()) {
                continue;
            }

            int targetStart = 0;

            while (true) {

                int index = TextUtils.indexOf(spannableStringBuilder, target, targetStart);
                if (index < 0) {
                    break;
                }

                spannableStringBuilder.replace(index, index + target.length(), tp.getItem2());

                targetStart = index + tp.getItem2().length();
            }
        }

        return spannableStringBuilder;
    }

    private float getChatMessageHoldDuration(String message) {
        // Length divided by 15 plus 0.9, clamped between 2 and 5.5. For example, 15 characters
        // give 1.9, raised to 2; 30 characters give 2.9; 90 characters give 6.9, cut to 5.5.
        return Math.min(Math.max((((float)message.length()) / 15f) + 0.9f, 2f), 5.5f);
    }

    /**
     * The setters below are the targets of the requestInjection calls in the constructor, and each
     * field name matches its injection request.
     */
    public void setGameplayViewDisplayController(GameplayViewDisplayController gameplayViewDisplayController) {
        this.gameplayViewDisplayController = gameplayViewDisplayController;
    }

    public void setUserMessageController(UserMessageController userMessageController) {
        this.userMessageController = userMessageController;
    }

    public void setMultiplayerController(MultiplayerController multiplayerController) {
        this.multiplayerController = multiplayerController;
    }

    public void setCardGamePlayerImageService(CardGamePlayerImageService cardGamePlayerImageService) {
        this.cardGamePlayerImageService = cardGamePlayerImageService;
    }

    public void setUserImageService(UserImageService userImageService) {
        this.userImageService = userImageService;
    }

    public void setAdHelper(AdHelper adHelper) {
        this.adHelper = adHelper;
    }

    public void setGame(CardGame game) {
        this.game = game;
    }

    public void setLocalPlayer(Player localPlayer) {
        this.localPlayer = localPlayer;
    }

    public void setMultiplayerState(MultiplayerState multiplayerState) {
        this.multiplayerState = multiplayerState;
    }

    public void setStyleReplacements(List<Tuple<String, Spannable>> styleReplacements) {
        this.styleReplacements = styleReplacements;
    }

    /**
     * Pairs a pending runOnceWhenClear wrapper with its id, so the wrapper can remove its own
     * entry from postClearActions.
     */
    private static class PostClearAction {
        public String id;
        public Runnable action;
    }
}
