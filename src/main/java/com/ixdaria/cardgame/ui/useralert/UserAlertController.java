/*
 * Queues user alerts and shows them one at a time as auto-dismissing gameplay views, each a
 * horizontal row with an optional avatar image and a one-line message. showMessage moves to the
 * main looper. There it either plays only the sound while paused, or queues the item and calls
 * showNextAlert when nothing is showing. Each shown alert's finish callback clears the active flag
 * and pulls the next item. Pause and resume notifications from the injected main activity toggle
 * the paused flag, and a pause empties the queue. setMainActivity registers observers through
 * notificationCenter, so the notification center must be set first.
 */
package com.ixdaria.cardgame.ui.useralert;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppWindow;
import com.ixdaria.android.Durations;
import com.ixdaria.android.Resources;
import com.ixdaria.android.SafeArea;
import com.ixdaria.android.audio.SoundEffect;
import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.android.view.AvatarImageView;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.cardgame.ui.GameplayView;
import com.ixdaria.cardgame.ui.GameplayViewDisplayController;
import com.ixdaria.cardgame.ui.GameplayViewPriority;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.ViewPosition;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Controller for showing user-directed alerts
 */

public class UserAlertController {

    /**
     * Holds one queued alert; image and sound may each be null.
     */
    private static class UserAlertItem {
        final CharSequence message;
        final Bitmap image;
        final SoundEffect sound;

        UserAlertItem(CharSequence msg, Bitmap image, SoundEffect sound) {
            this.message = msg;
            this.image = image;
            this.sound = sound;
        }
    }

    private NotificationCenter notificationCenter;
    private GameplayViewDisplayController gameplayViewDisplayController;
    private AstarActivity mainActivity;

    /**
     * FIFO queue of alerts waiting to be shown. It is read and changed only inside main-looper
     * callbacks, so it needs no locking.
     */
    private final Deque<UserAlertItem> pendingItems = new ArrayDeque<>();
    /**
     * True from the moment an item is polled until its view's finishable completes, so only one
     * alert is on screen at a time.
     */
    private boolean active = false;
    private boolean paused = false;

    /**
     * The three collaborators start null. The requests ask the injector to supply them under the
     * given names.
     */
    public UserAlertController() {
        DependencyInjector.registerObject(this, "UserAlertController");
        DependencyInjector.requestInjection(this, "GameplayViewDisplayController", "gameplayViewDisplayController");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "MainActivity", "mainActivity");
    }

    /**
     * Same as the three-argument form, with no image.
     */
    public void showMessage(CharSequence msg, SoundEffect sound) {
        showMessage(msg, null, sound);
    }

    /**
     * Show an alert with the given message and optional image
     */
    public void showMessage(CharSequence msg, Bitmap image, SoundEffect sound) {
        // Running on the main looper keeps the queue and both flags on a single thread, whatever
        // thread the caller is on.
        AndroidUtils.runOnMainLooper(() -> {
            // While paused the message is dropped and only its sound plays; nothing is queued.
            if (paused) {
                if (sound != null) {
                    sound.play();
                }
            } else {
                UserAlertItem item = new UserAlertItem(msg, image, sound);
                pendingItems.add(item);
                // If an alert is already up, the new item waits; the current alert's finish
                // callback will reach it.
                if (!active) {
                    showNextAlert();
                }
            }
        });
    }

    private void showNextAlert() {
        // While paused, or with nothing left in the queue, the chain stops. After a resume it
        // starts again only on the next showMessage call.
        if (paused || pendingItems.isEmpty()) {
            return;
        }
        UserAlertItem alertItem = pendingItems.poll();
        // Set before the view is shown, so any showMessage arriving meanwhile only queues.
        active = true;

        GameplayView view = new GameplayView();
        view.viewCreator = () -> createUserAlertView(alertItem.message, alertItem.image);
        view.gameplayContainerPriority = GameplayViewPriority.UserAlert.getValue();
        // In a 2000px-tall window the resting spot is y=1400 and the pre/post spot is y=1600. With
        // y growing downward, the pre/post spot is 200px lower.
        view.positioner = (window, safeArea, viewSize) -> verticalPosition(window, safeArea, 0.7f);
        view.prePostPositioner = (window, safeArea, viewSize) -> verticalPosition(window, safeArea, 0.8f);
        view.animationDurations = Durations.userAlertAnimations;
        view.gameSpeedEffectScale = 0;
        view.autodismiss = true;

        Finishable finishable = gameplayViewDisplayController.showGameplayView(null, view);

        // Play the sound once the view has been created
        if (alertItem.sound != null) {
            // post queues the play on the view's message queue instead of calling it now.
            view.getView().post(alertItem.sound::play);
        }

        // When the alert finishes, the flag is cleared and the next item is shown. This repeats
        // until the queue is empty or the controller is paused.
        finishable.afterFinished(() -> AndroidUtils.runOnMainLooper(() -> {
            active = false;
            showNextAlert();
        }));
    }

    // *****************************************************
    // Notifications
    // *****************************************************
    @SuppressWarnings("unused")
    public void mainActivityDidPause(Notification n) {
        AndroidUtils.runOnMainLooper(() -> {
            // An alert already on screen is left to finish itself; its callback then finds paused
            // set and stops.
            paused = true;

            // Clear all pending items
            pendingItems.clear();
        });
    }

    @SuppressWarnings("unused")
    public void mainActivityDidResume(Notification n) {
        // Only clears the flag; nothing left in the queue is shown again, because the pause
        // emptied it.
        AndroidUtils.runOnMainLooper(() -> paused = false);
    }

    /**
     * Example: a safe area spanning x 0–1080 and a window 2000px tall with pct 0.7 give the point
     * (540, 1400).
     */
    private static ViewPosition verticalPosition(AppWindow window, SafeArea safeArea, float verticalPct) {
        Rect insets = safeArea.createInsetRectPx(window);

        // Horizontally centered in the safe area, at the given fraction of the window height
        PointF position = new PointF(insets.exactCenterX(), window.getHeightPx() * verticalPct);

        // Pivot at the horizontal center of the view's top edge
        PointF pivot = new PointF(0.5f, 0.f);

        return new ViewPosition(position, pivot);
    }

    // *****************************************************
    // Views
    // *****************************************************
    private View createUserAlertView(CharSequence msg, Bitmap image) {
        Context context = AndroidUtils.getUIContext();

        final int paddingX = Resources.dimenPx(R.dimen.user_alert_padding_x);
        final int paddingY = Resources.dimenPx(R.dimen.user_alert_padding_y);
        final int maxWidth = Resources.dimenPx(R.dimen.user_alert_max_width);

        final int imageWidth = Resources.dimenPx(R.dimen.user_alert_image_size);
        final int imageHeight = Resources.dimenPx(R.dimen.user_alert_image_size);
        // Horizontal room the image and its gap take in the row, or 0 with no image. It is
        // subtracted from the text's width below.
        final int imageBufferWidth = image != null ? imageWidth + Resources.dimenPx(R.dimen.user_alert_image_text_spacing) : 0;

        final int textSizePx = Resources.dimenPx(R.dimen.user_alert_text_size);

        LinearLayout horizontal = new LinearLayout(context);
        horizontal.setOrientation(LinearLayout.HORIZONTAL);
        horizontal.setGravity(Gravity.CENTER_VERTICAL);
        horizontal.setBackground(Resources.drawable(R.drawable.user_alert_background));
        horizontal.setPadding(paddingX, paddingY, paddingX, paddingY);

        // Avatar image view (if an image was given)
        if (image != null) {
            AvatarImageView imageView = new AvatarImageView(context);
            imageView.setImageBitmap(image);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(imageWidth, imageHeight);
            // The same spacing that imageBufferWidth counts, so the width sum stays consistent.
            imageLp.rightMargin = Resources.dimenPx(R.dimen.user_alert_image_text_spacing);
            imageView.setLayoutParams(imageLp);
            horizontal.addView(imageView);
        }

        // Text view
        TextView textView = new TextView(context);
        textView.setText(msg);
        textView.setTextColor(Color.WHITE);
        // The size is given in pixels because dimenPx already converted it; another unit would
        // scale it a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setGravity(Gravity.CENTER);
        textView.setShadowLayer(2, 0, 2, Color.BLACK);
        // Example: maxWidth 600, paddingX 20, image 64 plus spacing 8 leave 600 − 40 − 72 = 488px
        // for the text. This keeps the whole row within maxWidth.
        textView.setMaxWidth(maxWidth - (2 * paddingX) - imageBufferWidth);
        horizontal.addView(textView);

        return horizontal;
    }

    // *****************************************************
    // Dependency Injection
    // *****************************************************
    public void setGameplayViewDisplayController(GameplayViewDisplayController controller) {
        this.gameplayViewDisplayController = controller;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    /**
     * Observers on the previous activity are removed before the swap, so events are never
     * delivered twice. Passing null simply unregisters.
     */
    public void setMainActivity(AstarActivity mainActivity) {
        if (this.mainActivity != null) {
            notificationCenter.removeObserver(this, "ActivityDidPauseNotification", this.mainActivity);
            notificationCenter.removeObserver(this, "ActivityDidResumeNotification", this.mainActivity);
        }
        this.mainActivity = mainActivity;

        if (this.mainActivity != null) {
            notificationCenter.addObserver(this, "mainActivityDidPause", "ActivityDidPauseNotification", this.mainActivity);
            notificationCenter.addObserver(this, "mainActivityDidResume", "ActivityDidResumeNotification", this.mainActivity);
        }
    }
}
