/*
 * Builds the end-of-game dialog with a "Play Again" button and a leave/menu button, both routed to
 * a delegate, and fills it in one of two modes that the caller chooses. setupForSinglePlayer only
 * relabels the buttons and shows a spacer. setupForMultiplayer does one of two things: it shows
 * per-player rating results, either at once or when a results notification arrives, or, outside
 * matchmaking, it schedules a 30-second countdown that leaves through the delegate when it reaches
 * zero. The countdown is held in two handles: a main-looper Handler for the start delay and a
 * Timer for the ticks. Both hide and close cancel them.
 */
package com.ixdaria.cardgame.ui.view;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.ixdaria.cardgame.ui.CardGameUIDebugConstants;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.state.PlayerResultInfo;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.janoside.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GameEndDialog extends GameplayDialog {
    private GameButton playAgainButton;
    private GameButton stopPlayingButton;
    private TextView titleTextView;
    private TextView multiplayerExplanationTextView;
    private TextView chatCountdownTextView;
    private Space singlePlayerSpacer;
    private Timer chatCountdownTimer;
    private Handler chatCountdownDelayHandler;
    /**
     * Wall-clock millis when the countdown began; updateChatCountdown measures the remaining 30
     * seconds from this value.
     */
    private long chatCountdownStartTime;

    /**
     * Hides the inherited delegate field of the same name. The button handlers and the countdown
     * use this one, while GameplayDialog.close still notifies the base-class delegate set through
     * setDelegate.
     */
    private GameEndDialogDelegate delegate;
    private MultiplayerState multiplayerState;
    private NotificationCenter notificationCenter;

    public GameEndDialog(Activity activity, GameEndDialogDelegate delegate) {
        super(activity, R.layout.game_end_dialog);

        this.canOverlapCards = false;
        this.canOverlapOnTableScores = true;
        // The vertical-centering flag is set only when the window is not a tablet.
        this.verticallyCenterInPermissableRect = !appWindow.isTablet();

        // setupForMultiplayer and close dereference multiplayerState and notificationCenter, so
        // these requests must have supplied both before either method runs.
        DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");

        this.delegate = delegate;

        this.playAgainButton = (GameButton) this.dialogContentsView.findViewById(R.id.buttonPlayAgain);
        this.playAgainButton.setStyle(GameButtonStyle.Blue);
        this.playAgainButton.setSize(GameButtonSize.Medium);
        this.playAgainButton.setOnClickListener(v -> GameEndDialog.this.delegate.gameEndDialogDidSelectPlayAgain(GameEndDialog.this));

        this.stopPlayingButton = (GameButton) this.dialogContentsView.findViewById(R.id.buttonStopPlaying);
        this.stopPlayingButton.setStyle(GameButtonStyle.Black);
        this.stopPlayingButton.setSize(GameButtonSize.Medium);
        // false marks a leave the user chose, as opposed to the true passed when the countdown
        // expires.
        this.stopPlayingButton.setOnClickListener(v -> GameEndDialog.this.delegate.gameEndDialogDidSelectStopPlaying(GameEndDialog.this, false));

        this.titleTextView = this.dialogContentsView.findViewById(R.id.textViewTitle);
        this.multiplayerExplanationTextView = this.dialogContentsView.findViewById(R.id.textViewMultiplayerExplanation);
        this.chatCountdownTextView = this.dialogContentsView.findViewById(R.id.textViewChatCountdown);
        this.singlePlayerSpacer = this.dialogContentsView.findViewById(R.id.singlePlayerSpacer);
    }

    @Override
    public void close() {
        // super.close() calls hide(), which this class overrides, so the countdown is already
        // cancelled and this call finds both handles null. Removing the observer stops a late
        // results notification from updating a closed dialog.
        super.close();
        stopChatCountdown();
        this.notificationCenter.removeObserver(this, "PlayerResultsUpdatedNotification");
    }

    @Override
    public void hide() {
        super.hide();

        // Cancels both a pending delayed start and a running tick timer, so no auto-leave fires
        // while the dialog is off screen.
        stopChatCountdown();
    }

    public void setupForSinglePlayer() {
        this.playAgainButton.setText("Play Again");
        this.stopPlayingButton.setText("Main Menu");

        this.singlePlayerSpacer.setVisibility(View.VISIBLE);
    }

    public void setupForMultiplayer(float chatCountdownDelaySeconds) {
        this.playAgainButton.setText("Play Again");
        this.stopPlayingButton.setText("Leave Game");

        // Single-player shows the spacer; multiplayer collapses it with GONE so it takes no layout
        // space.
        this.singlePlayerSpacer.setVisibility(View.GONE);

        // Only this branch shows rating results. The debug flag forces it even without
        // matchmaking, and results then come from the debug JSON list whenever that list is
        // non-empty.
        if (this.multiplayerState.isMatchmaking() || CardGameUIDebugConstants.FakeMultiplayerMatchmakingInSinglePlayer) {
            List<PlayerResultInfo> results = this.multiplayerState.getPlayerResults();

            if (CardGameUIDebugConstants.FakeMultiplayerMatchmakingInSinglePlayer && !CardGameUIDebugConstants.MatchmakingPlayerResults.isEmpty()) {
                results = new ArrayList<>();
                for (JsonObject o : CardGameUIDebugConstants.MatchmakingPlayerResults) {
                    results.add(PlayerResultInfo.fromJson(o));
                }
            }

            // Hide the "Play Again" button when there is no current table
            this.playAgainButton.setVisibility(this.multiplayerState.getCurrentTable() != null ? View.VISIBLE : View.INVISIBLE);

            this.dialogContentsView.findViewById(R.id.layoutRatingResults).setVisibility(View.VISIBLE);

            // A null list means results are not available yet. The dialog then subscribes, and
            // playerResultsUpdated fills the rows and resizes when the notification arrives. The
            // earlier registration is removed first so that a repeat setup call registers afresh.
            if (results != null) {
                this.updatePlayerResults(results);
            } else {
                this.notificationCenter.removeObserver(this, "PlayerResultsUpdatedNotification");
                this.notificationCenter.addObserver(this, "playerResultsUpdated", "PlayerResultsUpdatedNotification");
            }
        } else {
            // Outside matchmaking, the explanation and countdown stay invisible, keeping their
            // space, until startChatCountdown runs.
            this.multiplayerExplanationTextView.setVisibility(View.INVISIBLE);
            this.chatCountdownTextView.setVisibility(View.INVISIBLE);

            // Cancels any countdown from a previous setup before a new handler replaces the field,
            // so only one delayed start can be pending.
            this.stopChatCountdown();
            this.chatCountdownDelayHandler = new Handler(Looper.getMainLooper());
            // Seconds become milliseconds; for example, 2.5 posts the start 2500 ms later on the
            // main thread. The cast drops any fraction of a millisecond.
            this.chatCountdownDelayHandler.postDelayed(this::startChatCountdown, (long) (chatCountdownDelaySeconds * 1000));
        }
    }

    public void playerResultsUpdated(Notification notification) {
        // The user data is expected to hold the results list under this key. The unchecked cast is
        // not checked here, so a value of another type fails only when the list is iterated.
        List<PlayerResultInfo> playerResults = (List<PlayerResultInfo>) notification.getUserData().get("PlayerResultsUpdatedKey");

        this.updatePlayerResults(playerResults);
        // Row and bonus-line visibility may have changed, so the dialog is resized after the
        // update.
        resizeForContents();
    }

    protected void updatePlayerResults(List<PlayerResultInfo> playerResults) {
        // Self goes to index 0 so it lands in the textViewSelf row, and the others keep their
        // incoming order. If several entries report isSelf, the last of them ends up first.
        List<PlayerResultInfo> orderedResults = new ArrayList<>();
        for (PlayerResultInfo prInfo : playerResults) {
            if (prInfo.getPlayerInfo().isSelf()) {
                orderedResults.add(0, prInfo);
            } else {
                orderedResults.add(prInfo);
            }
        }

        TextView[] nameTextViews = new TextView[] {
                (TextView) this.dialogContentsView.findViewById(R.id.textViewSelfName),
                (TextView) this.dialogContentsView.findViewById(R.id.textViewPlayer1Name),
                (TextView) this.dialogContentsView.findViewById(R.id.textViewPlayer2Name),
                (TextView) this.dialogContentsView.findViewById(R.id.textViewPlayer3Name)
        };

        TextView[] ratingTextViews = new TextView[] {
                (TextView) this.dialogContentsView.findViewById(R.id.textViewSelfRating),
                (TextView) this.dialogContentsView.findViewById(R.id.textViewPlayer1Rating),
                (TextView) this.dialogContentsView.findViewById(R.id.textViewPlayer2Rating),
                (TextView) this.dialogContentsView.findViewById(R.id.textViewPlayer3Rating)
        };

        LinearLayout layout = (LinearLayout) this.dialogContentsView.findViewById(R.id.layoutRatingResults);

        layout.setVisibility(View.VISIBLE);
        // Every child of the results layout is collapsed first, so rows left over from an earlier,
        // longer result list disappear.
        for (int i = 0; i < layout.getChildCount(); i++) {
            layout.getChildAt(i).setVisibility(View.GONE);
        }

        PlayerResultInfo selfResult = null;
        // At most four rows exist, so with five results the fifth is ignored. Row i uses child i
        // of the layout and the ith entries of both arrays, so the layout's child order must match
        // those arrays.
        for (int i = 0; i < Math.min(4, orderedResults.size()); i++) {
            PlayerResultInfo prInfo = orderedResults.get(i);
            layout.getChildAt(i).setVisibility(View.VISIBLE);

            this.updatePlayerResult(prInfo, nameTextViews[i], ratingTextViews[i]);

            if (prInfo.getPlayerInfo().isSelf()) {
                selfResult = prInfo;
            }
        }

        TextView completeGameBonusTextView = (TextView) this.dialogContentsView.findViewById(R.id.textViewCompletedGameBonus);

        // The bonus line is shown only for the local player's result, e.g. "You earned +1 bonus
        // point for completing the game!". Only the "+1" is in the win color, and any amount other
        // than 1 reads "points".
        if (null != selfResult && selfResult.isCompleteGameBonus()) {
            completeGameBonusTextView.setVisibility(View.VISIBLE);
            int positiveTextColor = this.dialogContentsView.getResources().getColor(R.color.multiplayer_win_rating_change_color);

            String bonusString = "You earned ";

            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(bonusString);

            int start = builder.length();
            String pointBonusString = String.format("+%d", selfResult.getCompleteGameBonusAmount());
            builder.append(pointBonusString);
            builder.setSpan(new ForegroundColorSpan(positiveTextColor), start, start + pointBonusString.length(), 0);

            builder.append(" bonus point" + ((selfResult.getCompleteGameBonusAmount() == 1) ? "" : "s") + " for completing the game!");

            completeGameBonusTextView.setText(builder);
        }
    }

    protected void updatePlayerResult(PlayerResultInfo playerResultInfo, TextView nameTextView, TextView ratingTextView) {
        nameTextView.setText(playerResultInfo.getPlayerInfo().getName());

        // The finished text reads like ": 1500 (+12 +5)": current rating, rating change before the
        // bonus, optional bonus, then a closing parenthesis.
        String currentRatingFormat = ": %d (";

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(String.format(currentRatingFormat, playerResultInfo.getPlayerInfo().getRating()));

        // %d already prints a minus for a negative change, so the prefix is empty there and -8
        // shows "-8". A positive change gets "+". A zero change gets "+" on a win and "-" on a
        // loss, showing "+0" or "-0".
        String ratingDiffString = String.format("%s%d",
                (playerResultInfo.getPreBonusRatingChange() > 0) ? "+" : ((playerResultInfo.getPreBonusRatingChange() == 0 && playerResultInfo.isWonGame()) ? "+" : ((playerResultInfo.getPreBonusRatingChange() == 0 && !playerResultInfo.isWonGame()) ? "-" : "")),
                (playerResultInfo.getPreBonusRatingChange()));

        int start = builder.length();
        builder.append(ratingDiffString);
        int positiveTextColor = this.dialogContentsView.getResources().getColor(R.color.multiplayer_win_rating_change_color);
        // The change is colored by the game outcome, not by its sign, so a zero change after a
        // loss uses the lose color.
        builder.setSpan(new ForegroundColorSpan(playerResultInfo.isWonGame() ? positiveTextColor : this.dialogContentsView.getResources().getColor(R.color.multiplayer_lose_rating_change_color)), start, start + ratingDiffString.length(), 0);

        // The bonus always uses the win color and starts with a space.
        if (playerResultInfo.isCompleteGameBonus()) {
            start = builder.length();
            String ratingBonusString = String.format(" +%d", playerResultInfo.getCompleteGameBonusAmount());
            builder.append(ratingBonusString);
            builder.setSpan(new ForegroundColorSpan(positiveTextColor), start, start + ratingBonusString.length(), 0);
        }

        builder.append(")");

        ratingTextView.setText(builder);
    }

    protected void startChatCountdown() {
        // Cancels any running timer and clears the delay handler, whose posted callback is the one
        // now running, before a fresh timer is created.
        this.stopChatCountdown();

        this.chatCountdownStartTime = System.currentTimeMillis();

        this.chatCountdownTimer = new Timer();
        // The first tick comes 1000 ms after scheduling, then one follows every 1000 ms. Timer
        // runs on its own thread, so each tick moves to the UI thread before touching views.
        this.chatCountdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                GameEndDialog.this.activity.runOnUiThread(GameEndDialog.this::updateChatCountdown);
            }
        }, 1000, 1000);

        this.multiplayerExplanationTextView.setText("Tap 'Play Again' to stay in the game. Otherwise you'll be booted.");
        this.multiplayerExplanationTextView.setVisibility(View.VISIBLE);

        // Draws the first value, 00:30, at once instead of waiting a second for the first tick.
        this.updateChatCountdown();
    }

    protected void stopChatCountdown() {
        if (null != this.chatCountdownDelayHandler) {
            this.chatCountdownDelayHandler.removeCallbacksAndMessages(null);
            this.chatCountdownDelayHandler = null;
        }

        if (null != this.chatCountdownTimer) {
            this.chatCountdownTimer.cancel();
            this.chatCountdownTimer = null;
        }
    }

    protected void updateChatCountdown() {
        // Remaining seconds are 30 minus the rounded elapsed time; 12.4 s after the start gives
        // round(-12.4) + 30 = 18. The clamp below keeps the display from going under 00:00 when a
        // tick arrives late.
        int seconds = Math.round((this.chatCountdownStartTime - System.currentTimeMillis()) / 1e3f) + 30;

        seconds = Math.max(0, seconds);

        // Pads single digits, so 7 becomes "00:07", and below 10 the text also switches to the
        // warning color.
        this.chatCountdownTextView.setText(String.format("00:%s%d", seconds < 10 ? "0" : "", seconds));
        if (seconds < 10) {
            this.chatCountdownTextView.setTextColor(this.activity.getResources().getColor(R.color.chat_countdown_warning_text));
        } else {
            this.chatCountdownTextView.setTextColor(Color.WHITE);
        }
        this.chatCountdownTextView.setVisibility(View.VISIBLE);

        // Reaching zero cancels the timer before handing off to the delegate.
        if (seconds <= 0) {
            this.stopChatCountdown();

            // pass in "true" since leaving was triggered automatically by the countdown
            this.delegate.gameEndDialogDidSelectStopPlaying(this, true);
        }
    }

    public void setTitle(String title) {
        this.titleTextView.setText(title);
    }

    public void setMultiplayerState(MultiplayerState multiplayerState) {
        this.multiplayerState = multiplayerState;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }
}
