/*
 * Shows a waiting screen while the player sits in a multiplayer pool, taking the pending or
 * current pool options from the shared multiplayer state and swapping in a random avatar every two
 * seconds. onResume checks that some pool options exist, subscribes to three notifications, sets
 * the status text and starts the avatar timer. onPause removes the subscriptions and the timer
 * and, unless the activity is only being recreated for a configuration change, leaves the pool.
 * The notification handlers either switch the screen to its starting state or tear down pool,
 * table and room and pop the screen. Collaborators are requested from the injector in the
 * constructor, and public setters also accept them.
 */
package com.ixdaria.multiplayer.ui;

import android.app.Activity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdaria.android.view.AvatarImageView;
import com.ixdaria.cardgame.ui.view.GameButton;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerController;
import com.ixdaria.multiplayer.MultiplayerDelegate;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PoolWaitingMenuFragment extends MultiplayerMenuFragment {

  protected MultiplayerController<?> multiplayerController;

  protected MultiplayerState multiplayerState;

  protected MultiplayerDelegate multiplayerDelegate;

  protected MultiplayerUiDelegate<?> multiplayerUIDelegate;

  protected NotificationCenter notificationCenter;

  /**
   * Created in onResume and cancelled and nulled in onPause, so ticks stop once the screen is
   * hidden.
   */
  private Timer changeImageTimer;
  /**
   * The avatar currently shown underneath: a new avatar fades in over it and then takes its place.
   */
  private ImageView bottomAvatarImageView;

  public PoolWaitingMenuFragment()
  {
    // Each call pairs an injector key with the name of the field it fills.
    DependencyInjector.requestInjection(this, "MultiplayerController", "multiplayerController");
    DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
    DependencyInjector.requestInjection(this, "MultiplayerDelegate", "multiplayerDelegate");
    DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");
    DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
  }

  @Override
  public String getTitle() {
    return "Finding Game";
  }

  @Override
  public int getLayoutId() {
    return R.layout.pool_waiting_fragment;
  }

  public void onResume() {
    super.onResume();

    // With neither pending nor current options there is nothing to wait for, so the screen fails
    // out before any observer or timer is set up.
    if (multiplayerState.getAwaitingJoinPoolOptions() == null && multiplayerState.getCurrentPoolOptions() == null) {
      // Got called in wrong state
      onFailure();
      return;
    }

    registerForNotifications();

    View parent = getView();
    GameButton button = parent.findViewById(R.id.buttonCancel);
    button.setOnClickListener(v -> cancel());

    TextView findingGameTextView = parent.findViewById(R.id.textViewFindingGame);
    TextView optionsTextView = parent.findViewById(R.id.textViewOptions);

    // A table already present means matching is done, so cancelling is disabled.
    if (multiplayerState.getCurrentTable() == null) {
      findingGameTextView.setText("Finding Game…");
      button.setEnabled(true);
    }
    else {
      findingGameTextView.setText("Starting Game…");
      button.setEnabled(false);
    }

    Map<String, Object> options;
    // Pending join options take precedence over the current ones.
    if (multiplayerState.getAwaitingJoinPoolOptions() != null) {
      options = multiplayerState.getAwaitingJoinPoolOptions();
    }
    else {
      options = multiplayerState.getCurrentPoolOptions();
    }
    if (options != null) {
      optionsTextView.setText(multiplayerDelegate.createGameOptions(options).toString());
    }
    else {
      optionsTextView.setText("");
    }

    // The first avatar appears at once, without a fade.
    changeImage(false);

    changeImageTimer = new Timer();
    // The task first fires after 2000 ms and then every 2000 ms on the timer's background thread.
    changeImageTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        // The fragment may already be detached, giving a null activity, and view changes must be
        // posted to the UI thread.
        Activity activity = getActivity();
        if (activity != null) {
          activity.runOnUiThread(() -> changeImage(true));
        }
      }
    }, 2000, 2000);
  }

  public void onPause() {
    super.onPause();

    unregisterForNotifications();
    if (changeImageTimer != null) {
      changeImageTimer.cancel();
      changeImageTimer = null;
    }

    Activity activity = getActivity();
    // A null activity also counts as a real leave; during a configuration change such as rotation,
    // pool membership is kept.
    if (activity == null || !activity.isChangingConfigurations())
    {
      multiplayerController.leavePool();
      // The options are kept when a table or game was reached, so the screens that follow can
      // still read them.
      if (multiplayerState.getCurrentTable() == null && multiplayerState.getGame() == null) {
        // No table or game was reached, clear the current pool options
        multiplayerState.setCurrentPoolOptions(null);
      }
    }
  }

  protected void registerForNotifications() {
    // Each observer method name matches a public handler below, and unregisterForNotifications
    // removes the same three notification names.
    notificationCenter.addObserver(this, "tableJoined", "MultiplayerTableJoinedNotification");
    notificationCenter.addObserver(this, "poolJoinFailed", "MultiplayerPoolJoinFailedNotification");
    notificationCenter.addObserver(this, "gameFailedToStart", "MultiplayerGameFailedToStartNotification");
  }

  protected void unregisterForNotifications() {
    notificationCenter.removeObserver(this, "MultiplayerTableJoinedNotification");
    notificationCenter.removeObserver(this, "MultiplayerPoolJoinFailedNotification");
    notificationCenter.removeObserver(this, "MultiplayerGameFailedToStartNotification");
  }

  /**
   * Each call adds a new avatar view filling the wrapper. When animate is true and a bottom view
   * exists, the new view fades in over 500 ms, then the old one is removed and the new one becomes
   * the bottom.
   */
  protected void changeImage(boolean animate) {
    View parent = getView();
    if (parent != null) {
      FrameLayout wrapper = parent.findViewById(R.id.imageViewWrapper);
      AvatarImageView view = new AvatarImageView(getContext());
      view.setImageDrawable(multiplayerUIDelegate.getRandomAvatarImage());
      view.setAlpha(1.0f);

      wrapper.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

      if (animate && bottomAvatarImageView != null) {
        view.setAlpha(0.0f);
        view.animate().alpha(1.0f).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(500).withEndAction(() -> {
          // The end action runs 500 ms later, so the field is read again at that point rather than
          // captured.
          if (bottomAvatarImageView != null) {
            bottomAvatarImageView.animate().cancel();
            wrapper.removeView(bottomAvatarImageView);
          }
          bottomAvatarImageView = view;
        }).start();
      }
      else {
        bottomAvatarImageView = view;
      }
    }
  }

  /**
   * Mirrors the table branch of onResume: once a table is joined, cancelling is no longer offered.
   */
  public void tableJoined(Notification notification) {
    View parent = getView();
    if (parent != null) {
      GameButton button = parent.findViewById(R.id.buttonCancel);
      button.setEnabled(false);

      TextView findingGameTextView = parent.findViewById(R.id.textViewFindingGame);
      findingGameTextView.setText("Starting Game…");
    }
  }

  public void poolJoinFailed(Notification notification) {
    // Something went wrong joining the game, cancel out
    onFailure();
  }

  public void gameFailedToStart(Notification notification) {
    onFailure();
  }

  /**
   * Observers are dropped before the back press pops the screen. The resulting onPause then leaves
   * the pool.
   */
  public void cancel() {
    unregisterForNotifications();
    getActivity().getOnBackPressedDispatcher().onBackPressed();
  }

  /**
   * Clears the options and leaves pool, table and room, in that order, before popping the screen,
   * so onPause finds no table or game.
   */
  protected void onFailure() {
    multiplayerState.setCurrentPoolOptions(null);
    multiplayerController.leavePool();
    multiplayerController.leaveTable(true);
    multiplayerController.leaveRoom();
    unregisterForNotifications();
    getActivity().getOnBackPressedDispatcher().onBackPressed(); // Pop the waiting menu
  }

  /**
   * Alerts are allowed only in the same state that onResume requires.
   */
  public boolean canShowAlerts() {
    return multiplayerState.getAwaitingJoinPoolOptions() != null || multiplayerState.getCurrentPoolOptions() != null;
  }

  public void setMultiplayerController(MultiplayerController<?> multiplayerController) {
    this.multiplayerController = multiplayerController;
  }

  public void setMultiplayerState(MultiplayerState multiplayerState) {
    this.multiplayerState = multiplayerState;
  }

  public void setMultiplayerDelegate(MultiplayerDelegate multiplayerDelegate) {
    this.multiplayerDelegate = multiplayerDelegate;
  }

  public void setMultiplayerUIDelegate(MultiplayerUiDelegate<?> multiplayerUIDelegate) {
    this.multiplayerUIDelegate = multiplayerUIDelegate;
  }

  public void setNotificationCenter(NotificationCenter notificationCenter) {
    this.notificationCenter = notificationCenter;
  }
}
