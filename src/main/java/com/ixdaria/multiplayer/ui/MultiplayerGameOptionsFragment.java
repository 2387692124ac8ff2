/*
 * Drives a full-screen options screen for a multiplayer card table: it shows the four seats, the
 * token count, the table name and options, and a start button or an auto-start countdown.
 * Dependencies arrive through the DependencyInjector, and screen updates are driven by
 * notifications registered in the constructor, chiefly updateTableInfo, which rebuilds the whole
 * screen from the shared MultiplayerState. Seat taps open a popup menu whose items act through the
 * MultiplayerController. A main-thread Handler delays changes to the ready-to-play button, and a
 * java.util.Timer posts countdown ticks back to the UI thread.
 */
package com.ixdaria.multiplayer.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.FragmentContainerView;

import com.ixdaria.accountclient.TokenService;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.AppWindow;
import com.ixdaria.android.AppWindowChangeObserver;
import com.ixdaria.android.view.AstarFullscreenFragment;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.cardgame.ui.view.GameButton;
import com.ixdaria.cardgame.ui.view.GameButtonStyle;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.multiplayer.MultiplayerController;
import com.ixdaria.multiplayer.MultiplayerDelegate;
import com.ixdaria.multiplayer.MultiplayerDialogType;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;
import com.ixdaria.multiplayer.state.PlayerInfo;
import com.ixdaria.multiplayer.state.TableInfo;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MultiplayerGameOptionsFragment extends AstarFullscreenFragment implements AppWindowChangeObserver {

    /**
     * The seat menu currently shown, or null; its dismiss listener clears this field, so
     * refreshPopupMenu only rebuilds a menu that is still open.
     */
    PopupMenu playerPopupMenu;
    /**
     * The player named in the "Report Abuse" item: the seated player, or else the last player
     * known at that seat.
     */
    PlayerInfo playerPopupMenuReportAbusePlayerInfo;
    PlayerPosition playerPopupMenuPosition;

    Handler handler;
    /**
     * False until the ready-to-play button has been set once after onStart; after that, button
     * changes wait 500 ms.
     */
    boolean hasUpdatedReadyToPlay;
    /**
     * Maps each on-screen slot to its child seat fragment; filled in onViewCreated and read by
     * updateTableInfo.
     */
    Map<RelativePlayerPosition, MultiplayerGameOptionsPlayerFragment> playerFragmentsByRelativePosition;
    AppWindow appWindow;
    TokenService tokenService;
    MultiplayerUiDelegate<?> multiplayerUIDelegate;
    MultiplayerDelegate<?,?> multiplayerDelegate;
    MultiplayerState multiplayerState;
    MultiplayerController<?> multiplayerController;
    NotificationCenter notificationCenter;
    AppKeyValueStore keyValueStore;
    Player localPlayer;
    /**
     * Non-null only while a countdown is running; startCountdown uses it to avoid starting a
     * second timer.
     */
    Timer countdownTimer;

    /**
     * Seconds left before the game starts; it keeps dropping below zero so the timer can stop
     * itself at -5.
     */
    int countdownValue;

    private final static String MultiplayerGameOptionsHasShownPrivateTableWarning = "MultiplayerGameOptionsHasShownPrivateTableWarning";

    public MultiplayerGameOptionsFragment() {
        // The addObserver calls below use notificationCenter right away, so the injection requests
        // must have filled it by then. Observers are named by method name, and each named method
        // takes a Notification.
        DependencyInjector.registerObjectInList(this, "AppWindowChangeObservers");

        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "MultiplayerController", "multiplayerController");
        DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
        DependencyInjector.requestInjection(this, "TokenService", "tokenService");
        DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");
        DependencyInjector.requestInjection(this, "MultiplayerDelegate", "multiplayerDelegate");
        DependencyInjector.requestInjection(this, "KeyValueStore", "keyValueStore");
        DependencyInjector.requestInjection(this, "LocalPlayer", "localPlayer");
        DependencyInjector.requestInjection(this, "AppWindow", "appWindow");

        // Bound to the main looper so the delayed button updates run on the UI thread.
        handler = new Handler(Looper.getMainLooper());

        notificationCenter.addObserver(this, "gameDidStart", "GameDidStartNotification");
        notificationCenter.addObserver(this, "multiplayerDidExit", "ExitMultiplayerNotification");
        notificationCenter.addObserver(this, "updateTokens", "TokenDataDidUpdateNotification");
        notificationCenter.addObserver(this, "gameFailedToStart", "MultiplayerGameFailedToStartNotification");
        notificationCenter.addObserver(this, "updateTableInfo", "MultiplayerCurrentTableUpdatedNotification");
        // Both a table change and a players change trigger the same full refresh.
        notificationCenter.addObserver(this, "updateTableInfo", "MultiplayerGamePlayersUpdatedNotification");
        notificationCenter.addObserver(this, "chatFragmentDidResume", "ChatFragmentDidResumeNotification");
        notificationCenter.addObserver(this, "chatFragmentDidPause", "ChatFragmentDidPauseNotification");

        playerFragmentsByRelativePosition = new HashMap<>();
    }

    @Override
    public int getLayoutId() {
        return R.layout.game_options_fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.buttonClose).setOnClickListener(view1 -> {
            hideFragment();
        });

        // This array and playerPositions are parallel; entry i of one must match entry i of the
        // other, or seats show in the wrong slots.
        int[] playerIds = new int[] {
                R.id.rightPlayerView,
                R.id.leftPlayerView,
                R.id.topPlayerView,
                R.id.bottomPlayerView
        };

        RelativePlayerPosition[] playerPositions = new RelativePlayerPosition[] {
                RelativePlayerPosition.Right,
                RelativePlayerPosition.Left,
                RelativePlayerPosition.Top,
                RelativePlayerPosition.Bottom
        };

        for (int i = 0; i < playerIds.length; i++) {
            FragmentContainerView playerView = getView().findViewById(playerIds[i]);
            MultiplayerGameOptionsPlayerFragment fragment = (MultiplayerGameOptionsPlayerFragment) playerView.getFragment();
            playerFragmentsByRelativePosition.put(playerPositions[i], fragment);
            // Copied into a final local because the lambda cannot capture the changing loop
            // variable.
            final int finalI = i;
            fragment.setOnClickListener(v -> {
                MultiplayerGameOptionsFragment.this.handlePlayerButtonClick(fragment.getMenuButton(), playerPositions[finalI]);
            });
        }

        view.findViewById(R.id.buttonAddTokens).setOnClickListener(view12 -> multiplayerUIDelegate.showAddTokens());
        Button buttonLeave = view.findViewById(R.id.buttonLeave);

        buttonLeave.setOnClickListener(v -> multiplayerUIDelegate.leaveMultiplayerTableFromUI());

        ImageButton buttonPublic = view.findViewById(R.id.buttonPublicGame);
        buttonPublic.setOnClickListener(view13 -> {
            // Taps do nothing during matchmaking. Outside matchmaking, the button shows only for
            // private tables.
            if (multiplayerState.isMatchmaking())
                return;

            multiplayerUIDelegate.displayConfirmDialog("Public Game",
                    "Would you like to make this a public game? It cannot be returned to private again.",
                    "Cancel",
                    null,
                    "Make Public", () -> {
                        multiplayerController.makePublicGame(true);
                    });
        });
        ImageButton buttonInviteFriends = view.findViewById(R.id.buttonInviteFriends);
        buttonInviteFriends.setOnClickListener(view14 -> multiplayerUIDelegate.showInviteFriends());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Cleared so the first ready-button update after a restart is applied at once instead of
        // after the delay.
        hasUpdatedReadyToPlay = false;
        updateTokens();
        // Asks for fresh token data. Its result comes back through the
        // TokenDataDidUpdateNotification observer, which refreshes the count again.
        tokenService.requestTokenData(null);
        updateTableInfo();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (playerPopupMenu != null)
            playerPopupMenu.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Undoes each registration made in the constructor and stops any countdown timer, so
        // nothing calls back into a destroyed fragment.
        DependencyInjector.removeObjectFromList(this, "AppWindowChangeObservers");
        notificationCenter.removeObserver(this);
        stopCountdown();
    }

    //
    // Event Handlers
    //

    public void hideFragment() {
        multiplayerUIDelegate.hideMultiplayerGameOptions();
    }

    /**
     * Notification entry point: refreshes the display first, then checks whether the player must
     * leave for lack of tokens.
     */
    public void updateTokens(Notification ignored) {
        updateTokens();
        showOutOfTokensIfNeeded();
    }

    protected void showOutOfTokensIfNeeded() {
        View view = getView();

        if (view == null)
            return;

        int tokens = tokenService.getServerTokenData().getAvailableTokens();
        TableInfo tableInfo = multiplayerState.getCurrentTable();
        CardGame game = multiplayerState.getGame();

        // When at a table with no game in progress and out of tokens,
        // leave the table and show the out-of-tokens dialog.
        if (tableInfo != null && (game == null || game.isGameOver()) && tokens == 0) {
            leaveTable();

            multiplayerUIDelegate.displayDialog(MultiplayerDialogType.OutOfTokens);
        }
    }

    protected void updateTokens() {
        View view = getView();

        if (view == null)
            return;

        // tokenCount is read but not used; the label text comes from getUserReadableTokenText.
        int tokenCount = tokenService.getServerTokenData().getAvailableTokens();
        TextView textView = (TextView) view.findViewById(R.id.tokenCountTextView);
        textView.setText(tokenService.getServerTokenData().getUserReadableTokenText());
        textView.setVisibility(View.VISIBLE);

        View buttonAddToken = view.findViewById(R.id.buttonAddTokens);
        // The add-tokens button is hidden but still takes up space when tokens are unlimited.
        buttonAddToken.setVisibility(tokenService.getServerTokenData().isUnlimitedTokens() ? View.INVISIBLE : View.VISIBLE);
    }

    public void gameDidStart(Notification ignored) {
        hideFragment();
    }

    public void gameFailedToStart(Notification ignored) {
        // Stops the countdown before refreshing; updateTableInfo starts it again if the table
        // still qualifies.
        stopCountdown();
        updateTableInfo();
    }

    public void multiplayerDidExit(Notification ignored) {
        hideFragment();
    }

    protected void leaveTable() {
        multiplayerUIDelegate.leaveMultiplayerTableFromUI();
    }

    protected void readyToPlay() {
        multiplayerController.readyToStart();
        // The button switches to its new state after the 500 ms delay, not before the controller
        // call takes effect.
        updateIsReadyToPlayAfterDelay(true);
    }

    protected void waitForPlayers() {
        multiplayerController.waitForPlayers();
        updateIsReadyToPlayAfterDelay(false);
    }

    protected void handlePlayerButtonClick(Button button, RelativePlayerPosition position) {
        if (multiplayerState.getSelfPlayerPosition() == null)
            return;

        // Turns the tapped on-screen slot into a table seat. Adding 4 keeps the value non-negative
        // before the modulo. Example: self ordinal 1, tapped ordinal 3 gives (1 - 3 + 4) % 4 = 2,
        // so PlayerPosition.values()[2].
        int diff = (multiplayerState.getSelfPlayerPosition().ordinal() - position.ordinal() + 4) % 4;
        playerPopupMenuPosition = PlayerPosition.values()[diff];

        // Only one seat menu is open at a time; an old one is closed before a new one is made.
        if (playerPopupMenu != null)
            playerPopupMenu.dismiss();

        playerPopupMenu = new PopupMenu(getActivity(), button);
        refreshPopupMenu();

        playerPopupMenu.show();
    }

    protected void refreshPopupMenu() {
        if (playerPopupMenu == null)
            return;

        TableInfo tableInfo = multiplayerState.getCurrentTable();
        // With no table, playerInfo stays null, so only the report item or the placeholder item
        // can appear.
        PlayerInfo playerInfo = tableInfo == null ? null : tableInfo.getPlayerForPosition(playerPopupMenuPosition);
        playerPopupMenuReportAbusePlayerInfo = playerInfo;
        if (playerPopupMenuReportAbusePlayerInfo == null)
            playerPopupMenuReportAbusePlayerInfo = multiplayerState.getLastPlayerForPosition(playerPopupMenuPosition);

        playerPopupMenu.getMenu().clear();
        // Sitting and inviting are offered only for an empty seat at a table with no game running.
        if (tableInfo != null && !tableInfo.isActiveGame() && playerInfo == null) {
            playerPopupMenu.getMenu().add(0, 1, 1, "Sit Here");
            playerPopupMenu.getMenu().add(0, 2, 2, "Invite Friend...");
        }

        if (playerPopupMenuReportAbusePlayerInfo != null) {
            playerPopupMenu.getMenu().add(0, 3, 3, "Report Abuse (" + playerPopupMenuReportAbusePlayerInfo.getName() + ")");
        }

        // Item 4 keeps the menu from opening empty; the click listener does nothing for it.
        if (playerPopupMenu.getMenu().size() == 0) {
            playerPopupMenu.getMenu().add(0, 4, 4, "(No Actions)");
        }

        playerPopupMenu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 1)
                multiplayerController.moveToTablePosition(playerPopupMenuPosition);
            else if (item.getItemId() == 2) {
                multiplayerUIDelegate.showInviteFriends();
            }
            else if (item.getItemId() == 3) {
                MultiplayerAbuseReportDialog dialog = new MultiplayerAbuseReportDialog(getActivity(), playerPopupMenuReportAbusePlayerInfo, multiplayerState.isMatchmaking());
                dialog.show();
            }

            // Returning true marks every click as handled, including the placeholder item.
            return true;
        });
        playerPopupMenu.setOnDismissListener(menu -> playerPopupMenu = null);
    }

    public void updateTableInfo(Notification ignored) {
        updateTableInfo();
    }

    protected void updateTableInfo() {
        TableInfo tableInfo = multiplayerState.getCurrentTable();

        View view = getView();

        if (view == null)
            return;

        // 0 when there is no table, so the later check that needs four players fails.
        int playerCount = tableInfo != null ? tableInfo.getPlayers().size() : 0;

        // Starts true and is cleared when any player is not ready to autoplay; with an empty list
        // it stays true until the four-player check.
        boolean canStartGame = true;
        PlayerInfo selfPlayerInfo = null;
        boolean humansAtTable = false;
        boolean hasAutoplaySet = false;
        if (tableInfo != null) {
            for (PlayerInfo playerInfo : tableInfo.getPlayers()) {
                if (!playerInfo.isReadyToAutoplay())
                    canStartGame = false;
                // Set when anyone other than the local user is listed.
                if (!playerInfo.isSelf())
                    humansAtTable = true;
                if (playerInfo.isSelf()) {
                    selfPlayerInfo = playerInfo;
                    hasAutoplaySet = playerInfo.isReadyToPlay();
                }
            }
        }

        boolean privateGame = tableInfo != null && !tableInfo.isMatchmaking() && !tableInfo.isPublicGame();
        ImageButton buttonPublic = getView().findViewById(R.id.buttonPublicGame);
        buttonPublic.setVisibility(privateGame ? View.VISIBLE : View.GONE);

        // At a table but not seated in it: only the public button is updated and the rest of the
        // screen is left as it is.
        if (tableInfo != null && selfPlayerInfo == null)
            return;

        PlayerPosition firstPlayerPosition;

        // The seat used to orient the view: the user's own seat at the table, or, with no table,
        // the local player's seat in a running game. If neither exists the update stops here.
        if (selfPlayerInfo != null) {
            firstPlayerPosition = selfPlayerInfo.getPosition();
        } else if (multiplayerState.getGame() == null) {
            return;
        } else {
            if (localPlayer == null)
                return;

            firstPlayerPosition = localPlayer.getPosition();
        }

        canStartGame = canStartGame && playerCount >= 4;

        Button buttonStartGame = (Button) view.findViewById(R.id.buttonStartGame);
        TextView textViewCountdown = (TextView)view.findViewById(R.id.textViewCountdown);
        ImageButton buttonInviteFriends = (ImageButton) view.findViewById(R.id.buttonInviteFriends);

        // Called on every refresh so the button follows the user's ready flag, with the delay once
        // the first update has happened.
        updateIsReadyToPlayAfterDelay(hasAutoplaySet);

        // The branches pick one of four states: no table or game running hides everything;
        // everyone ready with four players shows the countdown; other people present shows the
        // start and invite buttons; alone shows only invite.
        if (tableInfo == null || tableInfo.isActiveGame()) {
            buttonStartGame.setVisibility(View.INVISIBLE);
            textViewCountdown.setVisibility(View.INVISIBLE);
            buttonInviteFriends.setVisibility(View.INVISIBLE);

            stopCountdown();
        }
        else if (canStartGame) {
            buttonStartGame.setVisibility(View.INVISIBLE);
            textViewCountdown.setVisibility(View.VISIBLE);
            buttonInviteFriends.setVisibility(View.INVISIBLE);

            startCountdown();
        }
        else if (humansAtTable) {
            buttonStartGame.setVisibility(View.VISIBLE);
            textViewCountdown.setVisibility(View.INVISIBLE);
            buttonInviteFriends.setVisibility(View.VISIBLE);

            stopCountdown();
        }
        else {
            buttonStartGame.setVisibility(View.INVISIBLE);
            textViewCountdown.setVisibility(View.INVISIBLE);
            buttonInviteFriends.setVisibility(View.VISIBLE);

            stopCountdown();
        }

        // Rated only when the "rated" option is present and its number is non-zero; the cast
        // assumes the value is a Number.
        boolean isRated = tableInfo != null && tableInfo.getOptions().get("rated") != null && ((Number)tableInfo.getOptions().get("rated")).intValue() != 0;

        if (tableInfo != null) {
            TextView textView = view.findViewById(R.id.textViewTableName);
            if (tableInfo.isMatchmaking()) {
                if (isRated)
                    textView.setText("Rated Game");
                else
                    textView.setText("Casual Game");
            } else {
                // Falls back to an empty room name when there is no current room, which gives a
                // label such as " #12".
                String name = "";
                if (multiplayerState.getCurrentRoom() != null) {
                    name = multiplayerState.getCurrentRoom().getName();
                }

                if (privateGame)
                    textView.setText(String.format("%s #%d (Private)", name, tableInfo.getDisplayId()));
                else
                    textView.setText(String.format("%s #%d", name, tableInfo.getDisplayId()));
            }

            TextView textViewOptions = view.findViewById(R.id.textViewTableOptions);
            String options = multiplayerDelegate.createGameOptions(tableInfo.getOptions()).toString();
            options = summarizeGameOptions(options);
            textViewOptions.setText(options);
        }

        // Each table seat goes to the slot given by its position relative to firstPlayerPosition,
        // so the user's own seat is placed by the same relation every time.
        for (PlayerPosition position : PlayerPosition.values()) {
            PlayerInfo playerInfo = tableInfo != null ? tableInfo.getPlayerForPosition(position) : null;

            RelativePlayerPosition relativePlayerPosition = RelativePlayerPosition.positionRelativeToPosition(position, firstPlayerPosition);
            MultiplayerGameOptionsPlayerFragment fragment = playerFragmentsByRelativePosition.get(relativePlayerPosition);

            fragment.setPlayerPosition(position);
            fragment.setRelativePlayerPosition(relativePlayerPosition);
            fragment.setTableInfo(tableInfo);
            fragment.setPlayerInfo(playerInfo);
            fragment.setCardGame(multiplayerState.getGame());
            fragment.refresh();
        }

        updateTokens();
        updateCloseButton();
        // Rebuilds any open seat menu so its items match the new seating.
        refreshPopupMenu();
    }

    /**
     * Shortens the options text by plain text replacement; each replacement applies to every
     * match.
     */
    private String summarizeGameOptions(String str) {
        str = str.replace("Points", "Pts");
        str = str.replace("Jack of Diamonds", "J♦");
        str = str.replace("Q-Spade", "Q♠");
        return str;
    }

    protected void updateCloseButton() {
        // The close button shows only while a game exists; before that, the screen can only be
        // left through the leave button.
        if (getView() != null)
            getView().findViewById(R.id.buttonClose).setVisibility(multiplayerState.getGame() == null ? View.INVISIBLE : View.VISIBLE);
    }

    protected void updateIsReadyToPlayAfterDelay(boolean hasAutoplaySet) {
        // Any pending delayed update is cancelled first, so only the latest requested state is
        // applied.
        invalidateReadyToPlayDelayTimer();

        if (hasUpdatedReadyToPlay) {
            // Example: readyToPlay calls this with true; after 500 ms the button reads "Wait for
            // Players". A table refresh inside that window replaces the pending update with its
            // own value.
            handler.postDelayed(() -> updateIsReadyToPlay(hasAutoplaySet), 500);
        } else {
            updateIsReadyToPlay(hasAutoplaySet);
        }
    }

    protected void invalidateReadyToPlayDelayTimer() {
        // A null token removes every pending callback and message on this handler, and this
        // handler is used only for the ready-button updates.
        handler.removeCallbacksAndMessages(null);
    }

    protected void updateIsReadyToPlay(boolean hasAutoplaySet) {
        invalidateReadyToPlayDelayTimer();

        // Set before the view check, so later calls are delayed even if this one had no view to
        // update.
        hasUpdatedReadyToPlay = true;

        if (getView() == null)
            return;

        GameButton buttonStartGame = (GameButton) getView().findViewById(R.id.buttonStartGame);

        // The button toggles: when ready, it offers to withdraw; otherwise it offers to become
        // ready.
        if (hasAutoplaySet) {
            buttonStartGame.setText("Wait for Players");
            buttonStartGame.setOnClickListener(view -> waitForPlayers());
            buttonStartGame.setStyle(GameButtonStyle.Black);
        } else {
            buttonStartGame.setText("Ready to Play ✓");
            buttonStartGame.setOnClickListener(view -> readyToPlay());
            buttonStartGame.setStyle(GameButtonStyle.Blue);
        }
    }

    protected void startCountdown() {
        // Repeated refreshes while everyone is ready leave the running countdown alone instead of
        // restarting it at 10.
        if (countdownTimer != null)
            return;

        countdownValue = 10;
        // Shows "10 Seconds" at once. The timer then ticks every second after an initial
        // one-second delay.
        continueCountdown();

        countdownTimer = new Timer();
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // run executes on the Timer's background thread, so the tick is posted to the UI
                // thread; when the fragment has no activity, the tick is skipped.
                Activity activity = getActivity();
                if (activity == null)
                    return;

                activity.runOnUiThread(() -> MultiplayerGameOptionsFragment.this.continueCountdown());
            }
        }, 1000, 1000);
    }

    /**
     * Trace from 10: the first call shows 10, then ticks show 9 through 1 ("1 Second"), the tenth
     * tick shows "Starting Game…", ticks 11 to 14 change nothing, and the fifteenth tick, at -5,
     * stops the timer and clears the label.
     */
    protected void continueCountdown() {
        if (countdownValue == 0)
            setCountdownLabel("Starting Game…");
        else if (countdownValue > 0) {
            setCountdownLabel(String.format("Starting in %d Second%s", countdownValue, countdownValue == 1 ? "" : "s"));
        }

        // After about five quiet seconds past zero with no game start, the countdown ends on its
        // own.
        if (countdownValue <= -5) {
            invalidateAutoplayCountdownTimer();
            setCountdownLabel("");
            return;
        }

        countdownValue -= 1;
    }

    protected void setCountdownLabel(String str) {
        // Ticks can arrive after the view is gone; they are ignored then.
        if (getView() != null) {
            TextView textView = (TextView) getView().findViewById(R.id.textViewCountdown);
            textView.setText(str);
        }
    }

    protected void stopCountdown() {
        invalidateAutoplayCountdownTimer();
    }

    protected void invalidateAutoplayCountdownTimer() {
        // Cancelling the Timer also ends its thread; clearing the field lets startCountdown run
        // again.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }


    public void chatFragmentDidResume(Notification notification) {
        // During matchmaking, opening chat leaves this screen visible.
        if (multiplayerState.isMatchmaking())
            return;

        // Posted to the main looper even with no delay, so the fade runs on the UI thread after
        // the current work finishes.
        AndroidUtils.runOnMainLooperAfterDelay(() -> {
            if (getView() == null)
                return;

            getView().animate()
                    .setDuration(500)
                    .alpha(0.0f);
        }, 0);
    }

    @Override
    public void onAppWindowChanged(AppWindow appWindow) {
    }

    public void chatFragmentDidPause(Notification notification) {
        // Restores full opacity whether or not the fade-out ran, including during matchmaking.
        AndroidUtils.runOnMainLooperAfterDelay(() -> {
            if (getView() == null)
                return;

            getView().animate()
                    .setDuration(500)
                    .alpha(1.0f);
        }, 0);

    }


    @Override
    public void setAppWindow(AppWindow appWindow) {
        this.appWindow = appWindow;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setMultiplayerController(MultiplayerController<?> multiplayerController) {
        this.multiplayerController = multiplayerController;
    }

    public void setMultiplayerState(MultiplayerState multiplayerState){
        this.multiplayerState = multiplayerState;
    }

    public void setTokenService(TokenService tokenService) {
        this.tokenService = tokenService;
    }

    public void setMultiplayerUIDelegate(MultiplayerUiDelegate<?> multiplayerUIDelegate) {
        this.multiplayerUIDelegate = multiplayerUIDelegate;
    }

    public void setMultiplayerDelegate(MultiplayerDelegate multiplayerDelegate) {
        this.multiplayerDelegate = multiplayerDelegate;
    }

    public void setKeyValueStore(AppKeyValueStore keyValueStore) { this.keyValueStore = keyValueStore;
    }

    /**
     * localPlayer orients the seats when the user has no seat at the current table but a game
     * exists.
     */
    public void setLocalPlayer(Player localPlayer) {
        this.localPlayer = localPlayer;
    }
}
