/*
 * Connects the multiplayer layer to the Android UI. Table join and leave requests go to the
 * lifecycle manager and nav controller. Player joins, chat messages and push payloads become
 * sounds, banners, in-app alerts or system notifications. The class also manages a modal progress
 * fragment and alert and confirm dialogs. Dialogs wait as runnables in pendingAlertRunnables and
 * run only while currentActivity is non-null: at once, after a delay, or when setCurrentActivity
 * supplies an activity. External push payloads are buffered the same way. Collaborators arrive
 * through DependencyInjector rather than the constructor, and a null currentActivity is treated as
 * the app being in the background.
 */
package com.ixdaria.cardgame.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixdaria.accountclient.AccountKeys;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.Resources;
import com.ixdaria.android.audio.SoundEffect;
import com.ixdaria.android.ui.notificationbanner.NotificationBanner;
import com.ixdaria.android.ui.notificationbanner.NotificationBannerManager;
import com.ixdaria.android.util.CompletionHandler;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.ui.useralert.UserAlertController;
import com.ixdaria.cardgame.ui.view.HelpActivity;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.ChatMessage;
import com.ixdaria.multiplayer.MultiplayerController;
import com.ixdaria.multiplayer.MultiplayerDialogType;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;
import com.ixdaria.multiplayer.state.PlayerInfo;
import com.ixdaria.multiplayer.state.TableInfo;
import com.ixdaria.multiplayer.ui.CardGamePlayerImageService;
import com.ixdaria.multiplayer.ui.MultiplayerChatMessageDisplayDelegate;
import com.ixdaria.multiplayer.ui.MultiplayerConnectionController;
import com.ixdaria.multiplayer.ui.MultiplayerGDPRConsentDialog;
import com.ixdaria.multiplayer.ui.MultiplayerMenuActivity;
import com.ixdaria.multiplayer.ui.MultiplayerNavController;
import com.ixdaria.multiplayer.ui.MultiplayerOutOfTokensDialog;
import com.ixdaria.multiplayer.ui.UserImageService;
import com.ixdaria.multiplayer.ui.invite.NotificationHandlerActivity;
import com.ixdaria.multiplayer.ui.login.MultiplayerLoginDialog;
import com.ixdaria.multiplayer.ui.login.MultiplayerModalProgressFragment;
import com.ixdaria.notification.NotificationCenter;
import com.janoside.util.RandomUtil;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardGameMultiplayerUIDelegate implements MultiplayerUiDelegate<CardGame<?, ?>> {

    private static final Logger logger = LoggerFactory.getLogger("CardGameMultiplayerUIDelegate");

    /**
     * Used both to add the progress fragment and to look it up again, so hideModalProgress can
     * find it through the FragmentManager even when the field no longer references it.
     */
    private static final String ModalProgressFragmentTag = "MultiplayerModalProgress";
    private static final String PushNotificationGroupName = "PushNotificationGroupName";

    /**
     * Fixed ids mean a later join or chat notification replaces the earlier one instead of
     * stacking, and let leaveMultiplayerTableAndRejoinPool cancel both. Push payloads without
     * their own notificationId all share DefaultPushNotificationId, so each replaces the previous
     * one.
     */
    private static final int PlayerJoinedNotificationId = -1;
    private static final int ChatMessageNotificationId = -2;
    private static final int DefaultPushNotificationId = -3;

    NotificationCenter notificationCenter;
    Context appContext;
    MainActivity mainActivity;
    MultiplayerConnectionController multiplayerConnectionController;
    MultiplayerNavController multiplayerNavController;
    MultiplayerController<?> multiplayerController;
    CardGameLifecycleManager<CardGame<?, ?>> cardGameLifecycleManager;
    MultiplayerChatMessageDisplayDelegate chatMessageDisplayDelegate;
    CardGamePlayerImageService cardGamePlayerImageService;
    MultiplayerState multiplayerState;
    UserAlertController userAlertController;
    /**
     * Null means no activity is in front. isAppInBackground reports that, alerts stay queued,
     * external push payloads are buffered, and pushes become system notifications instead of
     * in-app UI.
     */
    Activity currentActivity;
    /**
     * Set by displayModalProgress and cleared by hideModalProgress. Fragments are removed and the
     * menu re-shown only when this was true.
     */
    boolean modalProgressShowing;

    SoundEffect multiplayerAlertSound = new SoundEffect(R.raw.a3guitar);

    /**
     * External push payloads that arrived while currentActivity was null; setCurrentActivity
     * replays them in arrival order.
     */
    List<Map<String, Object>> pendingExternalPushNotifications = new ArrayList<>();

    /**
     * FIFO of dialog-showing tasks. Each task resolves the frontmost activity when it runs, not
     * when it is queued, so a dialog queued in the background appears on whatever activity is
     * current later.
     */
    Queue<Runnable> pendingAlertRunnables = new LinkedList<>();

    AppKeyValueStore appKeyValueStore;

    NotificationBannerManager notificationBannerManager;

    UserImageService userImageService;

    MultiplayerModalProgressFragment modalProgressFragment;

    /**
     * Maps a push notificationId to when it was last handled, for the one-minute duplicate window
     * in handlePushNotificationUserInfo; entries are overwritten, never removed here.
     */
    Map<Integer, Date> handledPushNotificationIds = new HashMap<>();

    /**
     * The vibration pattern means no delay, then 100 ms of vibration. On Android 8 and later the
     * channel's importance set in applyNotificationChannel governs instead of this builder
     * priority.
     */
    public void makeHighPriority(Notification.Builder builder) {
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setVibrate(new long[] { 0, 100 });
    }

    public void applyAccentColor(Notification.Builder builder) {
        builder.setColor(Resources.color(R.color.notification_accent_color));
    }

    /**
     * Every notification path calls this before build(), so all notifications from this class use
     * one high-importance channel. Re-creating a channel with an existing id does not reset the
     * user's settings for it.
     */
    public void applyNotificationChannel(Notification.Builder builder) {
        NotificationManager mNotificationManager = (NotificationManager) this.appContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // The id of the channel.
        String id = "ixdaria_notifications";

        NotificationChannel channel = new NotificationChannel(id, AndroidUtils.getAppName() + " Notifications", NotificationManager.IMPORTANCE_HIGH);

        channel.setVibrationPattern(new long[] { 0, 100 });
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        mNotificationManager.createNotificationChannel(channel);

        builder.setChannelId(id);
    }

    /**
     * Only names each dependency for the injector, so every field can still be null right after
     * construction. The instance registers under two names, so components that resolve either name
     * get this same delegate.
     */
    public CardGameMultiplayerUIDelegate() {
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "AndroidAppContext", "appContext");
        DependencyInjector.requestInjection(this, "MainActivity", "mainActivity");
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "UserImageService", "userImageService");
        DependencyInjector.requestInjection(this, "MultiplayerConnectionController", "multiplayerConnectionController");
        DependencyInjector.requestInjection(this, "CardGameLifecycleManager", "cardGameLifecycleManager");
        DependencyInjector.requestInjection(this, "MultiplayerNavController", "multiplayerNavController");
        DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
        DependencyInjector.requestInjection(this, "MultiplayerController", "multiplayerController");
        DependencyInjector.requestInjection(this, "CardGamePlayerImageService", "cardGamePlayerImageService");
        DependencyInjector.requestInjection(this, "UserAlertController", "userAlertController");
        DependencyInjector.requestInjection(this, "CurrentActivity", "currentActivity");
        DependencyInjector.requestInjection(this, MultiplayerChatMessageDisplayDelegate.class.getSimpleName(), "chatMessageDisplayDelegate");
        DependencyInjector.requestInjection(this, NotificationBannerManager.class);

        DependencyInjector.registerObject(this, "MultiplayerUIDelegate");
        DependencyInjector.registerObject(this, "AccountUIDelegate");
    }

    /**
     * The lifecycle manager starts the game first. A table is then joined only when none is
     * current or the current one is matchmaking; a specific table means the player is already
     * seated.
     */
    @Override
    public void startNewGame(CardGame game) {
        cardGameLifecycleManager.startNewGame(game);

        TableInfo table = multiplayerState.getCurrentTable();

        if (table == null || table.isMatchmaking()) {
            joinMultiplayerTable();
        }
    }

    @Override
    public void joinMultiplayerTable() {
        cardGameLifecycleManager.joinMultiplayerTable();
    }

    @Override
    public void leaveMultiplayerTable() {
        leaveMultiplayerTableAndRejoinPool(null);
    }

    /**
     * With a pool, the pool is joined before leaving so the menu can show the pool as awaiting,
     * and the lifecycle manager gets false. Without one it gets true. Either way, stale join and
     * chat notifications are cancelled so they cannot reopen an abandoned game.
     */
    @Override
    public void leaveMultiplayerTableAndRejoinPool(Map<String, Object> pool) {
        if (pool != null) {
            multiplayerController.joinPool(pool);

            cardGameLifecycleManager.leaveMultiplayerTable(false);
            multiplayerNavController.returnToMultiplayerMenuWithPoolAwaiting();
        } else {
            cardGameLifecycleManager.leaveMultiplayerTable(true);
        }

        NotificationManager notificationManager = (NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(PlayerJoinedNotificationId);
        notificationManager.cancel(ChatMessageNotificationId);
    }

    @Override
    public void leaveMultiplayerTableFromUI() {
        // Confirmation is asked only while a game exists; with no game the table is left
        // immediately.
        if (multiplayerState.getGame() != null) {
            String alertTitle = "Leave Game";
            String alertMessage;

            // If there's more than 1 player, assume the game is underway.
            if (multiplayerState.getPlayerInfos().size() > 1) {
                // Example: three players, still connected, on a public or matchmaking table gives
                // "Abandon Game". A disconnected player or a private table gives the "rude"
                // wording. A lone player sees the cannot-rejoin warning.
                if (!multiplayerState.isPlayerDisconnected() && multiplayerState.getCurrentTable() != null &&
                        (multiplayerState.getCurrentTable().isPublicGame() || multiplayerState.getCurrentTable().isMatchmaking())) {
                    alertTitle = "Abandon Game";
                    alertMessage = "You may be penalized if you abandon too many games.\n\nAre you sure you need to leave?";
                } else {
                    alertMessage = "Please avoid leaving games because it's rude to the other players in your game.\n\nAre you sure you need to leave?";
                }
            } else {
                alertMessage = "You can't re-join this game. Are you sure you want to leave?";
            }

            // Stay has no handler and dismissing also just closes the dialog; only the Leave
            // button calls leaveTable.
            displayConfirmDialog(alertTitle, alertMessage, "Stay", null, "Leave", () -> {
                multiplayerController.leaveTable();
            }, false);
        } else {
            multiplayerController.leaveTable();
        }
    }

    @Override
    public void playerDisconnected(Player disconnectedPlayer) {
        cardGameLifecycleManager.playerDisconnected(disconnectedPlayer);
    }

    @Override
    public void playersJoinedGame(List<PlayerInfo> playersInfo) {

        // Joins into matchmaking tables stay silent. Otherwise the result is a sound when the main
        // screen is showing, or a system notification when it is not.
        TableInfo table = multiplayerState.getCurrentTable();

        // We don't throw notifications when joining matchmaking games.
        if (table == null || table.isMatchmaking()) {
            return;
        }

        if (mainActivity.isMainActivityShowing()) {
            multiplayerAlertSound.play();
        } else {
            Intent intent = new Intent(mainActivity, mainActivity.getClass());
            // These flags bring the existing main activity to the top instead of stacking a new
            // instance.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Request code 0 with an identical intent each time, so the same PendingIntent is
            // reused for every join notification.
            PendingIntent pIntent = PendingIntent.getActivity(mainActivity, 0, intent,  PendingIntent.FLAG_IMMUTABLE);

            Notification.Builder builder = new Notification.Builder(mainActivity);
            builder.setSmallIcon(R.drawable.notification_icon);
            builder.setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), R.drawable.ic_launcher));
            builder.setContentTitle("A player joined your game!");
            builder.setContentIntent(pIntent);
            builder.setOnlyAlertOnce(false);
            builder.setTicker("A player joined your game!");
            builder.setSound(Uri.parse("android.resource://" + mainActivity.getPackageName() + "/raw/a3guitar"));

            makeHighPriority(builder);
            applyAccentColor(builder);
            applyNotificationChannel(builder);

            NotificationManager manager = (NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(PlayerJoinedNotificationId, builder.build());
        }
    }

    /**
     * The completion handler runs exactly once on every path: after the image is set, after a
     * failed load, or when the sender id is missing or not numeric. Example: "42" loads the image
     * for user 42, while "abc" is logged and completes with no image.
     */
    @Override
    public void updateSenderUserImageForChatMessage(ChatMessage chatMessage, CompletionHandler completionHandler) {
        if (chatMessage.getSenderId() != null) {
            try {
                long userId = Long.parseLong(chatMessage.getSenderId());
                userImageService.loadImage(userId, true, new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        chatMessage.setSenderUserImage(new BitmapDrawable(appContext.getResources(), bitmap));
                        completionHandler.onCompleted();
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        completionHandler.onCompleted();
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                });

                // Returns here so the shared completion at the end does not run before the
                // asynchronous load reports back.
                return;
            } catch (NumberFormatException e) {
                logger.warn("Could not parse sender id in chat message", e);
            }
        }

        completionHandler.onCompleted();
    }

    @Override
    public void receivedChatMessage(ChatMessage chatMessage) {
        // A notification is posted instead when the main activity is not showing or when its menu
        // is visible, even though the app is in front.
        if (mainActivity.isMainActivityShowing() && !mainActivity.isMenuVisible()) {
            // Example: chat panel open while not in matchmaking only plays the sound. In all other
            // cases on the game screen, showChatMessage is called.
            if (mainActivity.isChatVisible() && (!multiplayerController.isMultiplayerActive() || !multiplayerState.isMatchmaking())) {
                chatMessageDisplayDelegate.playChatMessageSound();
            } else {
                chatMessageDisplayDelegate.showChatMessage(chatMessage);
            }
        } else {
            if (chatMessage.isAIChatMessage()) {
                // AI chat messages don't trigger notifications.
                return;
            }

            Intent intent = new Intent(mainActivity, mainActivity.getClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent pIntent = PendingIntent.getActivity(mainActivity, 0, intent,  PendingIntent.FLAG_IMMUTABLE);

            // The notification title is whatever ChatMessage.toString() produces; chat
            // notifications use the default sound rather than the custom one.
            String title = chatMessage.toString();

            Notification.Builder builder = new Notification.Builder(mainActivity);
            builder.setSmallIcon(R.drawable.notification_icon);
            builder.setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), R.drawable.ic_launcher));
            builder.setContentTitle(title);
            builder.setContentIntent(pIntent);
            builder.setOnlyAlertOnce(false);
            builder.setTicker(title);
            builder.setDefaults(Notification.DEFAULT_SOUND);

            makeHighPriority(builder);
            applyAccentColor(builder);
            applyNotificationChannel(builder);

            NotificationManager manager = (NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(ChatMessageNotificationId, builder.build());
        }
    }

    @Override
    public void hideChatButton() {
        if (mainActivity != null) {
            mainActivity.hideChatButton(true);
        }
    }

    /**
     * Login is shown immediately; if there is no usable activity, connections are terminated
     * because the login cannot be presented. Out-of-tokens and consent dialogs are queued behind
     * the transition delay. Any other dialog type is ignored.
     */
    @Override
    public void displayDialog(MultiplayerDialogType dialogType) {
        if (dialogType == MultiplayerDialogType.Login) {
            Activity frontmostActivity = getFrontmostActivity();

            if (frontmostActivity == null || frontmostActivity.isFinishing()) {
                multiplayerConnectionController.terminateMultiplayerConnections();
                return;
            }

            new MultiplayerLoginDialog(frontmostActivity).show();
        } else if (dialogType == MultiplayerDialogType.OutOfTokens) {
            pendingAlertRunnables.add(() -> {
                new MultiplayerOutOfTokensDialog(getFrontmostActivity()).show();
            });

            processPendingAlertRunnablesAfterTransition();
        } else if (dialogType == MultiplayerDialogType.GDPRConsent) {
            pendingAlertRunnables.add(() -> {
                new MultiplayerGDPRConsentDialog(getFrontmostActivity()).show();
            });

            processPendingAlertRunnablesAfterTransition();
        }
    }

    @Override
    public void displayModalProgress(String message) {
        // mainActivity may be null if login occurs before MainActivity is launched.
        if (mainActivity != null && mainActivity.isMainActivityShowing()) {

            // The fragment is added only once; repeated calls just update its message.
            // commitAllowingStateLoss avoids an exception when the activity has already saved its
            // state.
            if (modalProgressFragment == null) {
                modalProgressFragment = new MultiplayerModalProgressFragment();

                FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(android.R.id.content, modalProgressFragment, ModalProgressFragmentTag);

                fragmentTransaction.commitAllowingStateLoss();

                mainActivity.hideMenu();
            }

            modalProgressShowing = true;

            modalProgressFragment.setMessage(message);
        }
    }

    @Override
    public void hideModalProgress() {
        // Fields are reset before any removal, so a second call does nothing until
        // displayModalProgress runs again.
        boolean shouldRemoveFragment = modalProgressShowing;

        MultiplayerModalProgressFragment fragmentToRemove = modalProgressFragment;
        modalProgressShowing = false;
        modalProgressFragment = null;

        if (shouldRemoveFragment && mainActivity != null) {
            if (!mainActivity.isMainActivityDestroyed()) {
                FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();

                Fragment currentFragment = fragmentManager.findFragmentByTag(ModalProgressFragmentTag);

                // Removes both the fragment found by tag and the tracked one when they differ. The
                // tag lookup still finds a fragment after setMainActivity nulled the reference.
                if (currentFragment != null || fragmentToRemove != null) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    if (currentFragment != null) {
                        fragmentTransaction.remove(currentFragment);
                    }

                    if (fragmentToRemove != null && fragmentToRemove != currentFragment) {
                        fragmentTransaction.remove(fragmentToRemove);
                    }

                    fragmentTransaction.commitAllowingStateLoss();
                }
            }

            // The menu is re-shown even when the activity was destroyed and no fragment was
            // removed.
            mainActivity.showMenu();
        }
    }

    /**
     * The shorter overloads default to no completion handler and immediate display.
     */
    @Override
    public void displayAlert(String title, String message) {
        displayAlert(title, message, false);
    }

    @Override
    public void displayAlert(String title, String message, boolean afterTransition) {
        displayAlert(title, message, null, afterTransition);
    }

    @Override
    public void displayAlert(String title, String message, Runnable completionHandler) {
        displayAlert(title, message, completionHandler, false);
    }

    @Override
    public void displayAlert(final String title, final String message, final Runnable completionHandler, boolean afterTransition) {
        pendingAlertRunnables.add(() -> {
            // If the user taps the OK button, we don't want to run the completion handler twice, so we use this to guard against that.
            final MutableBoolean completed = new MutableBoolean(false);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getFrontmostActivity());

            alertDialogBuilder.setTitle(title);
            alertDialogBuilder.setMessage(message);

            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    completed.setValue(true);

                    if (completionHandler != null) {
                        completionHandler.run();
                    }
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (!completed.booleanValue()) {
                        completed.setValue(true);

                        if (completionHandler != null) {
                            completionHandler.run();
                        }
                    }
                }
            });
            alertDialog.show();
        });

        // Immediate display still needs a current activity; otherwise the alert waits until
        // setCurrentActivity drains the queue.
        if (afterTransition) {
            processPendingAlertRunnablesAfterTransition();
        } else {
            processPendingAlertRunnables();
        }
    }

    /**
     * The activity dialogs are built on; protected so subclasses can pick a different one.
     */
    protected Activity getFrontmostActivity() {
        return currentActivity;
    }

    @Override
    public void displayConfirmDialog(String title, String message, String cancelTitle, Runnable cancelHandler, String confirmTitle, Runnable confirmHandler) {
        displayConfirmDialog(title, message, cancelTitle, cancelHandler, confirmTitle, confirmHandler, false);
    }

    /**
     * Closing without a button, for example by back press, counts as cancel and runs
     * cancelHandler. The flag keeps it from running after a button already ran its handler.
     */
    @Override
    public void displayConfirmDialog(String title, String message, String cancelTitle, Runnable cancelHandler, String confirmTitle, Runnable confirmHandler, boolean afterTransition) {
        // If the user taps the OK button, we don't want to run the completion handler twice, so we use this to guard against that.
        final MutableBoolean completed = new MutableBoolean(false);

        pendingAlertRunnables.add(() -> {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getFrontmostActivity());

            alertDialogBuilder.setTitle(title);
            alertDialogBuilder.setMessage(message);

            alertDialogBuilder.setPositiveButton(confirmTitle, (DialogInterface.OnClickListener) (dialog, which) -> {
                completed.setValue(true);

                if (confirmHandler != null) {
                    confirmHandler.run();
                }
            });

            alertDialogBuilder.setNegativeButton(cancelTitle, (DialogInterface.OnClickListener) (dialog, which) -> {
                completed.setValue(true);

                if (cancelHandler != null) {
                    cancelHandler.run();
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (!completed.booleanValue()) {
                        completed.setValue(true);

                        if (cancelHandler != null) {
                            cancelHandler.run();
                        }
                    }
                }
            });
            alertDialog.show();
        });

        if (afterTransition) {
            processPendingAlertRunnablesAfterTransition();
        } else {
            processPendingAlertRunnables();
        }
    }

    /**
     * Waits 1.5 (in the units runOnMainLooperAfterDelay uses) before draining; the drain still
     * does nothing if no activity is current by then.
     */
    protected void processPendingAlertRunnablesAfterTransition() {
        // The delay time should match the transition time.
        AndroidUtils.runOnMainLooperAfterDelay(this::processPendingAlertRunnables, 1.5f);
    }

    /**
     * Runs every queued dialog task in order on the calling thread and empties the queue. With no
     * current activity the queue is kept intact for later.
     */
    protected void processPendingAlertRunnables() {
        if (currentActivity != null) {
            while (pendingAlertRunnables.size() > 0) {
                pendingAlertRunnables.remove().run();
            }
        }
    }

    @Override
    public Activity getMainActivity() {
        return mainActivity;
    }


    @Override
    public void enterMultiplayer() {
        mainActivity.hideMenu();
    }

    @Override
    public void exitMultiplayer() {
        cardGameLifecycleManager.backToMenu();
    }

    @Override
    public void terminateMultiplayerConnections() {
        multiplayerConnectionController.terminateMultiplayerConnections();
    }

    @Override
    public void navigateMultiplayerToMainMenu() {
        multiplayerNavController.navigateMultiplayerToMainMenu();
    }

    @Override
    public void showAddTokens() {
        multiplayerNavController.showAddTokens();
    }

    @Override
    public void showInviteFriends() {
        multiplayerNavController.showInviteFriends();
    }

    @Override
    public void hideMultiplayerGameOptions() {
        mainActivity.hideMultiplayerGameOptions();
        multiplayerNavController.hideStandaloneActivities();
    }

    @Override
    public void handlePushNotificationUserInfo(Map<String, Object> userInfo) {
        // Invites are dropped while awaiting a table join, seated at a table, or in a game.
        if (userInfo.containsKey("invite") && (multiplayerState.getAwaitingJoinTableUuid() != null || multiplayerState.getCurrentTable() != null || multiplayerState.getGame() != null)) {
            logger.debug("Ignore invite push notification: player is at table");
            return;
        }

        int notificationId = DefaultPushNotificationId;
        // Example: id 7 handled at time t is ignored if it arrives again at t plus 30 s, but
        // handled at t plus 90 s, which also refreshes its timestamp. Payloads without an id skip
        // this check.
        if (userInfo.containsKey("notificationId")) {
            notificationId = ((Number)userInfo.get("notificationId")).intValue();

            // Make sure the same notification doesn't get handled twice within a minute.
            long oneMinuteAgo = new Date().getTime() - 60000;
            Date handledAt = handledPushNotificationIds.get(notificationId);
            if (handledAt != null && handledAt.getTime() > oneMinuteAgo) {
                logger.debug("Ignore push notification: duplicate notificationId");
                return;
            } else {
                handledPushNotificationIds.put(notificationId, new Date());
            }
        }

        // The payload must carry an "aps" map. The title comes from its alert, falling back to
        // localMessage.
        Map aps = (Map)userInfo.get("aps");

        String title = (String)aps.get("alert");
        if (title == null) {
            title = (String)userInfo.get("localMessage");
        }

        String sound = (String)aps.get("sound");
        if (sound != null) {
            // Keeps only the text before the first dot, for example "chime.wav" becomes "chime",
            // which is then used as a raw resource name.
            sound = sound.split("\\.")[0];
        }

        if (userInfo.containsKey("friendOnline") && title != null) {
            boolean inApp = currentActivity != null;

            // The stored int is used as the ordinal of the FriendNotificationsShown enum.
            int friendShow = appKeyValueStore.getInt("ASAccountFriendNotificationsShownKey");
            AccountKeys.FriendNotificationsShown friendNotificationsShown = AccountKeys.FriendNotificationsShown.values()[friendShow];
            boolean show = false;
            // Always shows everywhere, InApp only with an activity current, and InMultiplayer only
            // in app with multiplayer active. Any other value shows nothing. So in the background
            // only Always reaches the local notification.
            switch (friendNotificationsShown) {
                case Always: {
                    show = true;
                    break;
                }

                case InApp: {
                    if (inApp) {
                        show = true;
                    }
                    break;
                }

                case InMultiplayer: {
                    if (inApp && multiplayerController.isMultiplayerActive()) {
                        show = true;
                    }
                    break;
                }
            }

            if (show) {
                if (inApp) {
                    // Use in-app banner.
                    showNotificationBanner(title);
                } else {
                    // Trigger local notification since currentActivity == null.
                    showLocalNotificationFromPushNotificationUserInfo(notificationId, title, sound, userInfo);
                }
            }
        } else if (userInfo.containsKey("systemNotification") || userInfo.containsKey("friendRequestAccepted")) {
            // These should always be delivered.
            if (title != null) {
                showLocalNotificationFromPushNotificationUserInfo(notificationId, title, sound, userInfo);
            }
        } else {
            // In front, a nudge becomes an in-app alert with the multiplayer sound; every other
            // payload is broadcast as RemoteNotification for observers. In the background, only
            // payloads with a title produce a notification.
            if (currentActivity != null) {
                if (userInfo.containsKey("nudge")) {
                    userAlertController.showMessage(title, multiplayerAlertSound);
                } else {
                    notificationCenter.postNotification("RemoteNotification", userInfo);
                }

            } else if (title != null) {
                showLocalNotificationFromPushNotificationUserInfo(notificationId, title, sound, userInfo);
            }
        }
    }

    private void showNotificationBanner(final String message) {
        NotificationBanner notificationBanner = new NotificationBanner(message);
        notificationBannerManager.showNotificationBanner(notificationBanner);
    }

    /**
     * Tapping opens NotificationHandlerActivity with the whole payload as an extra, so the map
     * must be Serializable for the cast. The random request code below 1000000 keeps
     * PendingIntents for different payloads apart, since extras alone do not distinguish them.
     */
    private void showLocalNotificationFromPushNotificationUserInfo(final int notificationId, final String title, final String sound, final Map<String, Object> userInfo) {
        Intent intent = new Intent(appContext, NotificationHandlerActivity.class);
        intent.putExtra("NotificationUserInfo", (Serializable)userInfo);

        PendingIntent pIntent = PendingIntent.getActivity(appContext, RandomUtil.randomInt(1000000), intent,  PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = new Notification.Builder(appContext);
        builder.setSmallIcon(R.drawable.notification_icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), R.drawable.ic_launcher));
        builder.setContentTitle(title);
        builder.setContentIntent(pIntent);
        builder.setOnlyAlertOnce(false);
        builder.setTicker(title);

        makeHighPriority(builder);
        applyAccentColor(builder);
        applyNotificationChannel(builder);

        // Without a sound name, the channel's default sound applies.
        if (sound != null) {
            builder.setSound(Uri.parse("android.resource://" + appContext.getPackageName() + "/raw/" + sound));
        }

        NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notificationId, builder.build());
    }

    /**
     * In front, the payload is broadcast now; otherwise it is buffered and replayed by
     * setCurrentActivity.
     */
    @Override
    public void handleExternalPushNotificationUserInfo(Map<String, Object> userInfo) {
        if (currentActivity != null) {
            notificationCenter.postNotification("ExternalRemoteNotification", userInfo);
        } else {
            pendingExternalPushNotifications.add(userInfo);
        }
    }

    @Override
    public void showAppInAppStore() {
        Activity frontmostActivity = currentActivity;
        if (frontmostActivity != null) {
            // The store URL comes from a format string with the package name substituted; nothing
            // happens while in the background.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(appContext.getString(R.string.app_store_app_url_format), appContext.getPackageName())));
            frontmostActivity.startActivity(intent);
        }
    }

    @Override
    public boolean isAppInBackground() {
        // Matches the rule used throughout: no current activity means background.
        return currentActivity == null;
    }

    @Override
    public Drawable getRandomAvatarImage() {
        return cardGamePlayerImageService.getRandomAvatarImage();
    }

    @Override
    public void showCommunityPolicy() {
        if (currentActivity != null) {
            // Opens the help screen at the entry named by the extra, and only when an activity is
            // current to start it from.
            Intent intent = new Intent(currentActivity, HelpActivity.class);
            intent.putExtra("InitialIdExtrasKey", "community-policy-7705e49088");

            currentActivity.startActivity(intent);
        }
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setAppContext(Context appContext) {
        this.appContext = appContext;
    }

    public void setMainActivity(MainActivity mainActivity) {
        // If our activity is getting swapped, clear the modalProgressFragment -- we'll need to create a new one.
        if (this.mainActivity != mainActivity) {
            modalProgressFragment = null;
        }

        // modalProgressShowing is kept, so a later hideModalProgress still searches the new
        // activity's fragment manager by tag.
        this.mainActivity = mainActivity;
    }

    public void setMultiplayerConnectionController(MultiplayerConnectionController multiplayerConnectionController) {
        this.multiplayerConnectionController = multiplayerConnectionController;
    }

    public void setCardGameLifecycleManager(CardGameLifecycleManager<CardGame<?, ?>> cardGameLifecycleManager) {
        this.cardGameLifecycleManager = cardGameLifecycleManager;
    }

    public void setMultiplayerNavController(MultiplayerNavController multiplayerNavController) {
        this.multiplayerNavController = multiplayerNavController;
    }

    public void setCardGamePlayerImageService(CardGamePlayerImageService cardGamePlayerImageService) {
        this.cardGamePlayerImageService = cardGamePlayerImageService;
    }

    public void setChatMessageDisplayDelegate(MultiplayerChatMessageDisplayDelegate chatMessageDisplayDelegate) {
        this.chatMessageDisplayDelegate = chatMessageDisplayDelegate;
    }

    public void setMultiplayerState(MultiplayerState multiplayerState) {
        this.multiplayerState = multiplayerState;
    }

    public void setMultiplayerController(MultiplayerController<?> multiplayerController) {
        this.multiplayerController = multiplayerController;
    }

    public void setUserAlertController(UserAlertController userAlertController) {
        this.userAlertController = userAlertController;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;

        // Setting null only records the background state and leaves both buffers untouched.
        if (currentActivity != null) {
            // Snapshot and clear before posting, so each buffered payload is posted exactly once,
            // in arrival order.
            List<Map<String, Object>> pendingNotifications = new ArrayList<>(pendingExternalPushNotifications);
            pendingExternalPushNotifications.clear();

            for (Map<String, Object> userInfo : pendingNotifications) {
                notificationCenter.postNotification("ExternalRemoteNotification", userInfo);
            }

            // A MultiplayerMenuActivity that can't show alerts yet keeps them pending.
            if (!(this.currentActivity instanceof MultiplayerMenuActivity) || ((MultiplayerMenuActivity)this.currentActivity).canShowAlerts()) {
                processPendingAlertRunnables();
            }
        }
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    public void setNotificationBannerManager(NotificationBannerManager notificationBannerManager) {
        this.notificationBannerManager = notificationBannerManager;
    }

    public void setUserImageService(UserImageService userImageService) {
        this.userImageService = userImageService;
    }
}
